/*
 * Base loader for one-shot server tasks: it keeps the delivered result, so a restart redelivers it
 * instead of loading again. It also passes cancellation to polling loops through a flag that
 * clears when read.
 */
package jp.co.telvezo.optia.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class HttpTaskLoader extends AsyncTaskLoader<Integer> {
	protected Integer		m_resultCode = null;
	private boolean			m_isCancelRequested = false;
	private boolean			mIsLoading = false;

	public HttpTaskLoader(Context context) {
		super(context);
	}

	/* (非 Javadoc)
	 * 処理結果を保持してから配信する
	 * @see android.content.Loader#deliverResult(java.lang.Object)
	 */
	@Override
	public void deliverResult(Integer data) {
		m_resultCode = data;
		super.deliverResult(data);
	}

	/*
	 * (非 Javadoc)
	 * 実行済みの場合は直前の結果が返される(onLoadFinishedが再び呼ばれる)
	 * @see android.support.v4.content.Loader#onStartLoading()
	 */
	@Override
	protected void onStartLoading() {
		// A cached result always takes priority; a new load starts only when none is cached and
		// none has been started.
		if (m_resultCode != null) {
			deliverResult(m_resultCode);
		} else if (!mIsLoading) {
			forceLoad();
			mIsLoading = true;
		}
	}

	/*
	 * (非 Javadoc)
	 * 実行中であればキャンセルしてからリセットする
	 * @see android.support.v4.content.Loader#onReset()
	 */
	@Override
	protected void onReset() {
		if(mIsLoading) {
			cancelLoad();
		}
		super.onReset();
	}

	// ポーリング中の処理へキャンセル要求を通知する
	@Override
	public boolean cancelLoad() {
		// Besides the framework cancel, this sets the flag that polling loops check, so a loop
		// blocked in sleep stops at its next check.
		if(mIsLoading) {
			mIsLoading = false;
		}
		setCancelRequest();
		return super.cancelLoad();
	}

	// 読み出すとキャンセル要求はクリアされる
	protected synchronized boolean isCancelRequested() {
		// Reading the flag resets it, so only the first check after a cancel sees true; loops must
		// exit on that first true.
		boolean bRet = m_isCancelRequested;
		m_isCancelRequested = false;
		return bRet;
	}

	private synchronized void setCancelRequest() {
		m_isCancelRequested = true;
	}

	protected synchronized void clearCancelRequest() {
		m_isCancelRequested = false;
	}

}
