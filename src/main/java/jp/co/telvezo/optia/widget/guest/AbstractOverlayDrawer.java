/*
 * Base class for overlay drawers that runs a subclass's onDrawerDraw on a background thread. The
 * canvas, the base rectangle and the final draw call all come from the IOverlayOwner passed to the
 * constructor. The scale comes from the stored remote-scale percentage. draw starts a new thread
 * only when no earlier draw thread is still alive, and stopForced sets the stop flag and then
 * blocks until the current thread ends.
 */
package jp.co.telvezo.optia.widget.guest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.telvezo.optia.ctrl.OrePreference;

/**
 * 
 * @class　AbstractOverlayDrawer.java
 * @brief　オーバーレイを描写するクラスを抽象化した共通クラスです。
 * 
 */
public abstract class AbstractOverlayDrawer {
	// レンダリング倍率値 定義(単位は%)
	private final float PARCENT_FORMAT = 0.01F;
    protected boolean                   mStopRequest = true;
    private Thread      mDrawThread;
    private final OrePreference         mPref;
    private IOverlayOwner               mOwner;
    
    public AbstractOverlayDrawer(Context context, IOverlayOwner overlayOwner){
        mPref = OrePreference.getInstance(context);
        mOwner = overlayOwner;
    }

	/**
	 * 
	 * @brief　描画処理（描画スレッドから呼ばれる）
	 * 
	 */
    abstract void onDrawerDraw();

    public interface IOverlayOwner{
        void doDraw();
        Canvas getOverlayCanvas();
        Rect getBaseRect();
    }
    
    protected Canvas getCanvas(){
        return mOwner.getOverlayCanvas();
    }
    
    /**
     * 
     * @brief　描画スレッドで実行する処理
     * 
     */
    private Runnable mDrawer = new Runnable() {
		
		@Override
		public void run() {
            onDrawerDraw();
		}
	};

	/**
	 * 
	 * @brief　描画の実行
	 * 
	 */
    protected void doDraw(){
        mOwner.doDraw();
    }
    
    protected float getCanvasScale(){
        // 描画倍率は100%が基準のため、100で除算して倍率に変換
        int scalePercent = mPref.getRemoteScale();
        // A stored 150 becomes 1.5F and a stored 100 becomes 1.0F.
        return scalePercent * PARCENT_FORMAT;
    }
    
    protected Rect getBaseRect(){
        return mOwner.getBaseRect();
    }
	
	/**
	 * 
	 * @brief　描画スレッドの停止命令
	 * 
	 */
	public void stop(){
		mStopRequest = true;
	}
    public void stopForced(){
        mStopRequest = true;
        // Checks every millisecond until the draw thread has ended; an interrupt during the sleep
        // is ignored and the checking goes on.
        while(true){
            if(!isDrawing())break;
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
        }
    }
    
	/**
	 * 
	 * @brief　描画スレッドの開始
	 * 
	 */
    protected void draw(){
		// A call made while a draw thread is still alive starts nothing, so such requests are
		// dropped rather than queued.
		if(!isDrawing()){
 			mDrawThread = new Thread(mDrawer);
			mDrawThread.start();
		}
    }
	/**
	 * 
	 * @brief　描画スレッドの実行確認
	 * 
	 * @return　実行中:true 停止中:false
	 * 
	 */
	private boolean isDrawing(){
		return mDrawThread != null ? mDrawThread.isAlive():false;
	}
}
