/*
 * Lists every row of the chat log provider in a list fragment. The rows come from a CursorLoader
 * whose cursor is swapped into a LogCursorAdapter when loading finishes and removed on reset.
 */
package jp.co.telvezo.optia.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.ctrl.LogCursorAdapter;
import jp.co.telvezo.optia.model.ChatLogProvider;

public class ChatLogFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{
    /** Loader ID */
    private static final int CURSOR_LOADER = 0x00;

    /** コンテントURI */
    private static final ChatLogProvider.Contract CHAT_LOG =  ChatLogProvider.Contract.CHAT_LOG;
    /** ログ表示アダプタ */
    private LogCursorAdapter m_ca = null;

    /**
     * The custom layout holds a list with id android.R.id.list, which ListFragment needs when
     * onCreateView is overridden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_log, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //ログ表示アダプタ生成
        m_ca = new LogCursorAdapter(getActivity());
        // The adapter is set before the loader starts, so onLoadFinished always has m_ca to fill;
        // initLoader reuses the loader with the same ID after recreation.
        setListAdapter(m_ca);
        //Loaderの生成
        getLoaderManager().initLoader(CURSOR_LOADER, null, this);
    }
    // ----implements LoaderCallbacks----------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Loaderの作成
        return new CursorLoader(getActivity(), 
                CHAT_LOG.CONTENT_URI, 
                null, 
                null,
                null, 
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        //アダプタに設定
        m_ca.swapCursor(cursor);
    }

    /**
     * The loader keeps ownership of the cursor, and clearing the adapter here releases its hold
     * before the cursor is closed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        //アダプタのCursor解除
        m_ca.swapCursor(null);
    }
    // ---------------------------------------
}
