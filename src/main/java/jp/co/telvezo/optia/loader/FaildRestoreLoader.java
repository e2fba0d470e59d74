/*
 * Sends one restore-failure call to the server, built from the restore URL and target receipt
 * number in the preferences, and returns the server's code as the load result.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;

import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;

public class FaildRestoreLoader extends HttpTaskLoader {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public FaildRestoreLoader(Context context) {
        super(context);
    }
    /* (非 Javadoc)
     * @see android.support.v4.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public Integer loadInBackground() {
        ServerClient server = new ServerClient(getContext());
        OrePreference pref = OrePreference.getInstance(getContext());

        // Both values are read from the preferences at load time, so they must be stored before
        // the loader starts.
        return server.faildRestore(pref.getRestoreUrl(),
                                   pref.getTargetReceiptNumber());
    }
}
