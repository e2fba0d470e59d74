/*
 * Starts the shared service client and waits until it runs, on the loader thread. It returns
 * LIB_ERR when the terminal is not shareable, LOAD_NG when the start or the wait fails, and
 * LOAD_OK otherwise.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.util.Log;

import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.utils.ServiceClient;

public class OreServiceLoader extends HttpTaskLoader {
    public static final int LOAD_NG = 0;
    public static final int LOAD_OK = 1;

    public static final int LIB_ERR = 2;

    private static final String TAG= "OreServiceLoader";

    public OreServiceLoader(Context context) {
        super(context);
    }

    @Override
    public Integer loadInBackground() {
        clearCancelRequest();

        int result = LOAD_OK;

        // スレッド上でサ―ビスの起動待ち
        TerminalUtil util = TerminalUtil.getInstance(getContext());
        if (!util.isShareable()) {
            // 共有対象外
            result = LIB_ERR;
        } else {
            // サービス起動
            OreApplication app = OreApplication.getInstance();
            // Locking on the application object serializes this start-and-wait with any other code
            // that locks the same instance.
            synchronized (app) {
                ServiceClient client = app.getClient();
                if (!client.startService()) {
                    Log.d(TAG, "startService() failed.");
                    result = LOAD_NG;
                } else if (!client.waitForServiceStarted()) {
                    Log.d(TAG, "waitForServiceStarted() failed.");
                    result = LOAD_NG;
                }
            }
        }

        return result;
    }
}
