/*
 * Runs the host side of a remote-control session as an Android service. onCreate builds the
 * session manager, the floating icon, the wake lock and the listener. The base service then gets a
 * callback object for the session, input, paint, point, text chat and echo channels. Their events
 * drive overlay views, are forwarded to the application's ICallback, or both. Creating a session
 * takes the wake lock and puts the service in the foreground with a notification, and destroying
 * it undoes both. Bound clients reach sessions through the same manager that the timeout paths use
 * to shut down session 0.
 */
package jp.co.telvezo.optia;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import jp.co.telvezo.oda.IOdaContext;
import jp.co.telvezo.optia.activity.ContactListActivity;
import jp.co.telvezo.optia.widget.FloatingIconView;
import jp.co.telvezo.orcp1.common.DesktopUint32ParamKey;
import jp.co.telvezo.orcp1.common.Echo;
import jp.co.telvezo.orcp1.common.Textchat;
import jp.co.telvezo.orcp1.host.Input;
import jp.co.telvezo.orcp1.host.SysInfo;
import jp.co.telvezo.ore1.host.service.HostEchoStub;
import jp.co.telvezo.ore1.host.service.HostInputStub;
import jp.co.telvezo.ore1.host.service.HostPaintStub;
import jp.co.telvezo.ore1.host.service.HostPointStub;
import jp.co.telvezo.ore1.host.service.HostService;
import jp.co.telvezo.ore1.host.service.HostSessionManagerStub;
import jp.co.telvezo.ore1.host.service.HostSessionStub;
import jp.co.telvezo.ore1.host.service.HostSysInfoStub;
import jp.co.telvezo.ore1.host.service.HostTextchatStub;
import jp.co.telvezo.ore1.host.service.IHostSession;
import jp.co.telvezo.ore1.host.widget.FloatingInputGLSurfaceView;
import jp.co.telvezo.ore1.host.widget.FloatingPaintViewPath;
import jp.co.telvezo.ore1.host.widget.FloatingPointView;
import jp.co.telvezo.ore1.host.widget.IInputView;
import jp.co.telvezo.ore1.host.widget.IPaintView;
import jp.co.telvezo.ore1.host.widget.IPointView;
import jp.co.telvezo.orsip.Scheme;
import jp.co.telvezo.orsip1.SessionDesc;

public class OreHostService extends HostService implements HostSessionManagerStub.ICallback {
    private static final String TAG = "OreHostService";
    /**
     * Receives every event the callbacks below forward. The instance used is the application
     * object, which is cast in onCreate.
     */
    public interface ICallback {
        /**
         * Called Session established.
         */
        void onSessionStarted();
        /**
         * Called Session Failed.
         */
        void onSessionFailed();
        /**
         * Called Session Disconnected.
         */
        void onSessionDisconnected();
        /**
         * Called Session Timeout.
         */
        void onSessionTimeout();
        /**
         * Called Input Permissions.
         */
        void onInputRequestedPerm();
        /**
         * Called Input Request. - by Touch
         */
        void onInputRequestedTemp();
        /**
         * Called Input Started.
         */
        void onInputStarted();
        /**
         * Called Input Finished.
         */
        void onInputFinished();
        /**
         * Called Chat Ready.
         */
        void onChatReady();
        /**
         * Called Chat Not Ready.
         */
        void onChatNotReady();
        /**
         * Called Chat Receive.
         * @param sessionId
         * @param message
         */
        void onChatReceive(int sessionId, String message);
        /**
         * Called Echo Timeout.
         */
        public void onEchoTimeout();
        /**
         * Called User Disconnect.
         */
        public void onUserDisconnect();
        /**
         * Called Update Chunk Throughput.
         */
        public void onUpdateChunkThroughput(float avgKbps, float maxKbps);
    }
    /**
     * Assigned once in onCreate by casting getApplication(). The application object must be an
     * OreApplication, or onCreate throws ClassCastException. Every callback reads this field when
     * its event fires.
     */
    private ICallback m_listener = null;

    /**
     * Acquired in each session callback's onCreate and released in its onDestroy. Wake locks from
     * newWakeLock are reference counted by default, so each acquire needs exactly one matching
     * release.
     */
    private PowerManager.WakeLock mWakeLock = null;
    /**
     * Floating icon overlay. onStart shows or hides it from the intent extra, and it receives
     * mOnResumeHandler, the runnable that forwards onUserDisconnect.
     */
    private FloatingIconView mViews = null;
    /**
     * Session manager used by the binder's get and start. Both timeout paths also use it to look
     * up session 0 and shut it down.
     */
    private HostSessionManagerStub mStub = null;
    /**
     * Decoded once and handed to every input view that createInputView builds. onDestroy recycles
     * it.
     */
    private Bitmap mInputViewBmp = null;

    /**
     * Boolean intent extra read by onStart: true shows the floating icon and false hides it. An
     * intent without it leaves the icon unchanged.
     */
    public static final String KEY_FLOATING_ICON_VISIBILITY = "floating_icon_visibility";

    @Override
    public void onCreate(){
        super.onCreate();

        // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while it is held. The tag
        // only labels the lock.
        mWakeLock = getPowerManager().newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        m_listener = (OreApplication)getApplication();
        // mOnResumeHandler is declared further down, but as a field initializer it is already set
        // when onCreate runs.
        mViews = new FloatingIconView(getFloatingViewManager(), this, mOnResumeHandler);
        // Passes this service as the manager's callback, so the manager exists before any binder
        // call reaches mStub.
        mStub = new HostSessionManagerStub(getApplicationContext(), this, getWindowManager(), 5L);
        mInputViewBmp = BitmapFactory.decodeResource(getResources(), R.drawable.input_preview);
    }

    @Override
    public void onStart(Intent intent, int startId){
        Log.d(TAG, "onStart");

        // Gets the visibility of the Floating Icon
        if(intent != null && intent.hasExtra(KEY_FLOATING_ICON_VISIBILITY)){
            // The false default never applies because hasExtra was checked first. A null intent or
            // a missing extra skips both branches.
            if(intent.getBooleanExtra(KEY_FLOATING_ICON_VISIBILITY, false)){
                mViews.show();
            }
            else{
                mViews.hide();
            }
        }
    }

    @Override
    public void onDestroy(){
        // The bitmap is recycled only if it is still live. The field is then nulled, so a repeated
        // call does nothing, and this happens before super.onDestroy.
        if(mInputViewBmp != null && !mInputViewBmp.isRecycled()){
            mInputViewBmp.recycle();
            mInputViewBmp = null;
        }
        super.onDestroy();
    }

    /**
     * Builds the overlay that shows remote input, using the shared preview bitmap and fade-out
     * timings from integer resources. Each input callback object gets its own instance.
     */
    private IInputView createInputView(){
        Resources res = getResources();

        int fadeOutOffsetMillis = res.getInteger(R.integer.orcp1_input_fade_out_offset_millis);
        int fadeOutDurationMillis = res.getInteger(R.integer.orcp1_input_fade_out_duration_millis);
        return new FloatingInputGLSurfaceView(this, getFloatingViewManager(), getHandler(),
                mInputViewBmp, fadeOutOffsetMillis, fadeOutDurationMillis);
    }
    private IPaintView createPaintView(){
        Resources res = getResources();

        int penColor = res.getColor(R.color.orcp1_paint_pen_color);
        int penStrokeWidth = res.getInteger(R.integer.orcp1_paint_pen_stroke_width);
        // The flag is stored as an integer resource, so any nonzero value enables anti-aliasing
        // and only 0 disables it.
        boolean antiAliasEnabled = res.getInteger(R.integer.orcp1_paint_anti_alias_enabled) != 0;
        int updateIntervalMillis = res.getInteger(R.integer.orcp1_paint_update_interval_millis);
        return new FloatingPaintViewPath(getFloatingViewManager(), this, getHandler(),
                penColor, penStrokeWidth, antiAliasEnabled, updateIntervalMillis);
    }

    private IPointView createPointView(){
        Resources res = getResources();

        final float alpha_raw = res.getInteger(R.integer.orcp1_point_alpha);
        // The raw resource value is clamped to [0, 256] and divided by 256, giving an opacity in
        // [0.0, 1.0]. For example, 128 gives 0.5, 300 clamps to 256 and gives 1.0, and -5 clamps
        // to 0 and gives 0.0.
        final float alpha = Math.max(Math.min(alpha_raw, 256.0f), 0.0f) / 256.0f;
        int updateIntervalMillis = res.getInteger(R.integer.orcp1_point_update_interval_millis);

        LayoutInflater li = getLayoutInflater();
        // Both layouts are inflated without a parent. They are passed to FloatingPointView in the
        // order normal, then good.
        final View viewNormal = li.inflate(R.layout.point_normal, null);
        final View viewGood = li.inflate(R.layout.point_good, null);

        final View[] views = { viewNormal, viewGood };
        return new FloatingPointView(getFloatingViewManager(), getHandler(),
                alpha, updateIntervalMillis, views);
    }

    /**
     * Builds the foreground notification. The SDK switch chooses between
     * Notification.Builder.build, Builder.getNotification, and the old constructor with
     * setLatestEventInfo, all called through reflection. Any exception caught by the outer try
     * leaves the result null, and that null is returned as is.
     */
    private Notification createResumeNotification(){
        Notification notification = null;

        final ClassLoader cl = getClassLoader();
        final String tickerText = getString(R.string.app_name);
        final String title = getString(R.string.app_name);
        final String message = getString(R.string.notigy_remote_controlled_message);
        // Tapping the notification starts ContactListActivity as a launcher main intent. NEW_TASK
        // is the flag an activity start needs from a non-activity context.
        final Intent intent = new Intent(getApplicationContext(), ContactListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 reuses any matching pending intent already registered; Android 12 and
        // later require the mutability flag.
        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        try {
            switch(Build.VERSION.SDK_INT) {
                // default shares this branch with the Jelly Bean cases, so every SDK level not
                // listed, including all later ones, takes the build() path.
                default:
                case Build.VERSION_CODES.JELLY_BEAN:
                case Build.VERSION_CODES.JELLY_BEAN_MR1:
                case Build.VERSION_CODES.JELLY_BEAN_MR2: {
                    // android.app.Notification.Builder notification
                    final Class<?> cBuilder = cl.loadClass("android.app.Notification$Builder");
                    final Constructor<?> constructor = cBuilder.getConstructor(new Class[]{Context.class});
                    final Object builder = constructor.newInstance(getApplicationContext());

                    final Class<?>[] sSetSmallIcon = {int.class};
                    cBuilder.getMethod("setSmallIcon", sSetSmallIcon).invoke(builder, R.drawable.ic_notify);

                    final Class<?>[] sSetTicker = {CharSequence.class};
                    cBuilder.getMethod("setTicker", sSetTicker).invoke(builder, tickerText);

                    final Class<?>[] sSetContentTitle = {CharSequence.class};
                    cBuilder.getMethod("setContentTitle", sSetContentTitle).invoke(builder, title);

                    final Class<?>[] sSetContentText = {CharSequence.class};
                    cBuilder.getMethod("setContentText", sSetContentText).invoke(builder, message);

                    final Class<?>[] sSetContentIntent = {PendingIntent.class};
                    cBuilder.getMethod("setContentIntent", sSetContentIntent).invoke(builder, contentIntent);

                    final Class<?>[] sSetAutoCancel = {boolean.class};
                    cBuilder.getMethod("setAutoCancel", sSetAutoCancel).invoke(builder, true);

                    // jelly_bean and later have build
                    final Class<?>[] sBuild = null;
                    final Object[] args= null;
                    // A null parameter-type array means a no-argument method to getMethod, and a
                    // null argument array means no arguments to invoke.
                    notification = (android.app.Notification) cBuilder.getMethod("build", sBuild).invoke(builder, args);
                    break;
                }
                case Build.VERSION_CODES.HONEYCOMB:
                case Build.VERSION_CODES.HONEYCOMB_MR1:
                case Build.VERSION_CODES.HONEYCOMB_MR2:
                case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
                case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
                {
                    // This makes the same builder calls as the branch above. Only the final call
                    // differs: getNotification instead of build.
                    final Class<?> cBuilder = cl.loadClass("android.app.Notification$Builder");
                    final Constructor<?> constructor = cBuilder.getConstructor(new Class[]{Context.class});
                    final Object builder = constructor.newInstance(getApplicationContext());

                    final Class<?>[] sSetSmallIcon = {int.class};
                    cBuilder.getMethod("setSmallIcon", sSetSmallIcon).invoke(builder, R.drawable.ic_notify);

                    final Class<?>[] sSetTicker = {CharSequence.class};
                    cBuilder.getMethod("setTicker", sSetTicker).invoke(builder, tickerText);

                    final Class<?>[] sSetContentTitle = {CharSequence.class};
                    cBuilder.getMethod("setContentTitle", sSetContentTitle).invoke(builder, title);

                    final Class<?>[] sSetContentText = {CharSequence.class};
                    cBuilder.getMethod("setContentText", sSetContentText).invoke(builder, message);

                    final Class<?>[] sSetContentIntent = {PendingIntent.class};
                    cBuilder.getMethod("setContentIntent", sSetContentIntent).invoke(builder, contentIntent);

                    final Class<?>[] sSetAutoCancel = {boolean.class};
                    cBuilder.getMethod("setAutoCancel", sSetAutoCancel).invoke(builder, true);

                    // honeycomb to ice_cream_sandwich have getNotification
                    final Class<?>[] sGetNotification = null;
                    final Object[] args= null;
                    notification = (android.app.Notification) cBuilder.getMethod("getNotification", sGetNotification).invoke(builder, args);
                    break;
                }
                case Build.VERSION_CODES.GINGERBREAD:
                case Build.VERSION_CODES.GINGERBREAD_MR1:
                    // android.app.Notification
                    notification = new Notification(R.drawable.ic_notify, tickerText, System.currentTimeMillis());
                    // If setLatestEventInfo cannot be called, the exception is dropped. The
                    // constructed notification is still returned, but without title, text, content
                    // intent or the auto-cancel flag.
                    try {
                        // gingerbread
                        final Class<?>[] sSetLatestEventInfo = {Context.class, CharSequence.class, CharSequence.class, PendingIntent.class};
                        notification.getClass().getMethod("setLatestEventInfo", sSetLatestEventInfo).invoke(notification, getApplicationContext(), title, message, contentIntent);

                        // gingerbread has no setAutoCancel
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    }
                    catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    }
                    break;
            }
        }
        catch (ClassNotFoundException | InstantiationException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }

        return notification;
    }

    @Override
    public IOdaContext[] createOdaContext(){
        // Delegates context creation to a static OreApplication method, passing this service.
        return OreApplication.createOdaContext(this);
    }
    @Override
    public HostSessionStub.ICallback onCreateSessionStub(){
        // A new callback object, with its own deadline and throughput peak, is made on each call
        // of this factory.
        return new HostSessionStub.ICallback() {
            private static final int DEFAULT_CODEC_VERSION = 3;
            private static final int DEFAULT_SCREEN_TRANSITION_BUFFERING_ENABLED = 1;
            private static final int DEFAULT_JPEG_QUALITY = 20;
            // Read once when the callback object is created. It is added to currentTimeMillis, so
            // it is treated as milliseconds.
            private final int SESSION_TIMEOUT = OreHostService.this.getResources().getInteger(R.integer.orc2c_session_timeout);

            // Peak chunk throughput seen by this callback object. Nothing resets it, so it only
            // rises.
            private float m_maxKbps = 0.0f;
            /** Session Connection TimoutTime **/
            private long mSessionTryTimeup = 0;

            // Each new session starts with no connect deadline, then takes the wake lock and
            // enters the foreground. R.string.app_name serves as the foreground id that onDestroy
            // passes back to stopForegroundCompat.
            @Override
            public void onCreate(int sessionId) {
                Log.d(TAG, String.format("onCreate(Session#%d)", sessionId));
                // Resets the session timeout
                mSessionTryTimeup = 0;
                // Keeps the device awake during the session
                mWakeLock.acquire();
                startForegroundCompat(R.string.app_name, createResumeNotification());
            }

            @Override
            public void onDestroy(int sessionId) {
                Log.d(TAG, String.format("onDestroy(Session#%d)", sessionId));

                stopForegroundCompat(R.string.app_name, true);
                // Releases the lock taken in onCreate. On a reference-counted lock, a release
                // without a matching acquire throws a RuntimeException.
                mWakeLock.release();
            }

            @Override
            public void onStateChanged(int sessionId, int prev, int next) {
                Log.d(TAG, String.format("onStateChanged(Session#%d, %d, %d)", sessionId, prev, next));

                switch(next){
                    case 2:
                        // State 2 acts as a connect-attempt clock. The first entry sets a deadline
                        // SESSION_TIMEOUT ms ahead, and later entries compare against it, so a
                        // timeout is noticed only when state 2 is reported again after the
                        // deadline. Example: with a timeout of 30000 and a first entry at t=1000,
                        // the deadline is 31000. An entry at 20000 does nothing, while one at
                        // 32000 shuts down and reports the timeout.
                        if(mSessionTryTimeup == 0){
                            mSessionTryTimeup = System.currentTimeMillis() + SESSION_TIMEOUT;
                        }
                        else if(mSessionTryTimeup < System.currentTimeMillis()){
                            try{
                                // The shutdown goes through the manager to session 0. A
                                // RemoteException is only logged, and the listener is still told
                                // of the timeout.
                                mStub.get(0).shutdown();
                            }
                            catch(RemoteException e){
                                Log.w(TAG, "onSessionTimeout:shutdown failed.");
                            }
                            // Session Timeout
                            m_listener.onSessionTimeout();
                        }
                        break;
                    case -1:
                        // A move to -1 counts as a failure only when it comes from state 3 or 4.
                        // From any other state it is ignored.
                        switch(prev){
                            case 3:
                            case 4:
                                // 接続失敗
                                m_listener.onSessionFailed();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        // 接続完了
                        m_listener.onSessionStarted();
                        break;
                    case 5:
                        // 接続解除
                        m_listener.onSessionDisconnected();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onUpdateChunkThroughput(int sessionId, int sumChunkMillis, int sumChunkBytes, int chunkMillis, int chunkBytes){
                // Bytes shifted right by 7 equals bytes*8/1024. Example: 256000 bytes over 2000 ms
                // gives 256000>>7 = 2000, divided by 2.0 s = 1000 Kbps. The shift truncates, so
                // fewer than 128 bytes count as 0, and a zero duration yields 0 instead of
                // dividing.
                final float sumSec = sumChunkMillis / 1000.0f; // msec -> sec
                final float chunkSec = chunkMillis / 1000.0f; // msec -> sec
                // "Kilobits/Per Second" = "Bytes/Second" * 8 / 1024
                final float avgKbps = (sumSec == 0.0f) ? 0.0f
                                      : ((sumChunkBytes >> 7) / sumSec); // "Kbps"
                final float chunkKbps = (chunkSec == 0.0f) ? 0.0f
                                      : ((chunkBytes  >> 7) / chunkSec); // "Kbps"

                // Keeps the larger of the current chunk rate and the previous peak. The listener
                // gets the overall average plus this running maximum.
                m_maxKbps = (chunkKbps > m_maxKbps) ? chunkKbps : m_maxKbps;

                m_listener.onUpdateChunkThroughput(avgKbps, m_maxKbps);
            }

            @Override
            public void onScheme(int sessionId, int scheme){
                // The scheme is only logged. Unknown values take the default branch and do not
                // change session handling.
                switch(scheme){
                    case Scheme.DIRECT_SECURE:
                        Log.d(TAG, String.format("onScheme(Session#%d, DIRECT_SECURE)", sessionId));
                        break;
                    case Scheme.RELAY_SECURE:
                        Log.d(TAG, String.format("onScheme(Session#%d, RELAY_SECURE)", sessionId));
                        break;
                    default:
                        Log.d(TAG, String.format("onScheme(Session#%d, UNKNOWN)", sessionId));
                        break;
                }
            }

            @Override
            public void onSetupDesktopDefaultUint32Params(SparseIntArray params){
                // Seeds the desktop parameters sent for the session. Only the scale depends on the
                // device. Codec version, transition buffering and JPEG quality are the fixed
                // constants declared above.
                params.append(DesktopUint32ParamKey.SCALE, getInitialScale());
                params.append(DesktopUint32ParamKey.CODEC_VERSION, DEFAULT_CODEC_VERSION);
                params.append(DesktopUint32ParamKey.SCREEN_TRANSITION_BUFFERING_ENABLED, DEFAULT_SCREEN_TRANSITION_BUFFERING_ENABLED);
                params.append(DesktopUint32ParamKey.JPEG_QUALITY, DEFAULT_JPEG_QUALITY);
            }
            // 画面の密度から初期の整数値による拡大境界を算出します。
            private int getInitialScale(){
               final DisplayMetrics outMetrics = new DisplayMetrics();                                                         // 画面の密度を格納する構造体
               OreHostService.this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics); // 画面のメトリックを取得
               final float density = Math.max(Math.min(outMetrics.density, 10.0f), 1.0f);                          // 画面の密度 [1.0, 10.0] 範囲外ならば丸め込む
               final float scalef = 1.0f / density;                                                                              // 画面に対する初期スケール [0.1, 1.0]
               // Example: density 2.0 gives scalef 0.5 and 32767 after truncation. Density 0.75
               // clamps to 1.0 and gives 65535. Density 12 clamps to 10.0 and gives 6553.
               final int scale = (int)(65535.0f * scalef);                                       // 16bit 符号無し整数値の倍率
               Log.d(TAG, String.format("getInitialScale(%f, %f, %f) -> %d", outMetrics.density, density, scalef, scale));
               return scale;
            }
        };
    }

    @Override
    public HostInputStub.ICallback onCreateInputStub(){
        return new HostInputStub.ICallback() {
            // The input view is created together with this callback object, each time the base
            // service calls onCreateInputStub.
            private final IInputView mView = createInputView();

            @Override
            public void onCreate(int inputId) {
                Log.d(TAG, String.format("onCreate(Input#%d)", inputId));

                // The view starts stopped and is started only when the state becomes STARTED.
                mView.stop();
            }

            @Override
            public void onDestroy(int inputId) {
                Log.d(TAG, String.format("onDestroy(Input#%d)", inputId));

                mView.close();
            }

            @Override
            public void onStateChanged(int inputId, int next) {
                Log.d(TAG, String.format("onStateChanged(Input#%d, %d)", inputId, next));
                // NOT-OPTIMIZED (due to side effect)
                if(next == Input.Status.STARTED){
                    mView.start();
                }
                else{
                    mView.stop();
                }

                switch(next){
                case Input.Status.REQUESTED_PERMANENT:
                    m_listener.onInputRequestedPerm();
                    break;
                case Input.Status.REQUESTED_TEMPORARY:
                    m_listener.onInputRequestedTemp();
                    break;
                case Input.Status.STARTED:
                    m_listener.onInputStarted();
                    break;
                case Input.Status.FINISHED:
                    m_listener.onInputFinished();
                    break;
                }
            }

            @Override
            public void onMouseEvent(int inputId, int action, int x, int y){
                // Mouse action and coordinates go to the view unchanged.
                mView.show(action, x, y);
            }

            @Override
            public void onTouchEventStarted(int inputId, int action, int index, int count){
                // Touch start, per-pointer progress and finish are forwarded unchanged, so the
                // view must receive them in the order the input channel reports them.
                mView.touchStart(action, index, count);
            }

            @Override
            public void onTouchEventProgress(int inputId, int ptrIndex, int x, int y){
                mView.touchProgress(ptrIndex, x, y);
            }

            @Override
            public void onTouchEventFinished(int inputId){
                mView.touchFinish();
            }
        };
    }

    @Override
    public HostPaintStub.ICallback onCreatePaintStub(){
        return new HostPaintStub.ICallback() {
            // Each paint callback object owns its own paint overlay, built by createPaintView.
            private final IPaintView mView = createPaintView();

            @Override
            public void onCreate(int paintId) {
                // The view starts stopped. onStarted and onStopped toggle it, and onDestroy closes
                // it.
                mView.stop();
            }

            @Override
            public void onDestroy(int paintId) {
                mView.close();
            }

            @Override
            public void onStateChanged(int paintId, int prev, int next) {
                // Paint state changes are only logged. Showing the view is driven by onStarted and
                // onStopped instead.
                Log.d(TAG, String.format("onStateChanged(Paint#%d, %d, %d)", paintId, prev, next));
            }

            @Override
            public void onStarted(int paintId) {
                mView.start();
            }

            @Override
            public void onStopped(int paintId) {
                mView.stop();
            }

            @Override
            public void onPress(int paintId, int x, int y) {
                // Press, move and release coordinates are passed unchanged, so the view receives
                // strokes in the order the remote side sends them. onClear wipes the drawing.
                mView.press(x, y);
            }

            @Override
            public void onMove(int paintId, int x, int y) {
                mView.move(x, y);
            }

            @Override
            public void onRelease(int paintId, int x, int y) {
                mView.release(x, y);
            }

            @Override
            public void onClear(int paintId) {
                mView.clear();
            }
        };
    }

    @Override
    public HostPointStub.ICallback onCreatePointStub(){
        return new HostPointStub.ICallback() {
            // Each point callback object owns its own pointer overlay, built by createPointView.
            private final IPointView mView = createPointView();

            @Override
            public void onCreate(int pointId) {
                // The view starts stopped until onStarted.
                mView.stop();
            }

            @Override
            public void onDestroy(int pointId) {
                mView.stop();
            }

            @Override
            public void onStateChanged(int pointId, int prev, int next) {
                Log.d(TAG, String.format("onStateChanged(Point#%d, %d, %d)", pointId, prev, next));
            }

            @Override
            public void onStarted(int pointId) {
                mView.start();
            }

            @Override
            public void onStopped(int pointId) {
                mView.stop();
            }

            @Override
            public void onShow(int pointId, int type, int x, int y) {
                // Type and coordinates are passed unchanged. onHide and onMove act on the same
                // view.
                mView.show(type, x, y);
            }

            @Override
            public void onHide(int pointId) {
                mView.hide();
            }

            @Override
            public void onMove(int pointId, int x, int y) {
                mView.move(x, y);
            }
        };
    }

    @Override
    public Textchat.TextchatParam onCreateTextchatParam(){
        // Message size limits in bytes, send limit first and receive limit second. They are read
        // from resources on each call.
        return new Textchat.TextchatParam(
                getResources().getInteger(R.integer.orcp1_textchat_send_message_bytes),
                getResources().getInteger(R.integer.orcp1_textchat_recv_message_bytes));
    }

    @Override
    public HostTextchatStub.ICallback onCreateTextchatStub(){
        return new HostTextchatStub.ICallback(){
            @Override
            public void onCreate(int textchatId){
                Log.d(TAG, String.format("onCreate(Textchat#%d)", textchatId));
            }
            @Override
            public void onDestroy(int textchatId){
                Log.d(TAG, String.format("onDestroy(Textchat#%d)", textchatId));
            }
            @Override
            public void onStateChanged(int textchatId, int prev, int next){
                // State 7 is the ready state for the listener. Entering it reports onChatReady,
                // and leaving it for any other state reports onChatNotReady. Changes between two
                // other states report nothing. For example, 7 to 3 reports not ready, while 3 to 5
                // reports nothing.
                switch(next){
                case 7:
                    m_listener.onChatReady();
                    break;
                default:
                    if(prev == 7){
                        m_listener.onChatNotReady();
                    }
                    break;
                }
            }
            @Override
            public void onMessage(int textchatId, String message){
                // The text chat id is passed as the listener's sessionId argument.
                m_listener.onChatReceive(textchatId, message);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return mBinder;
    }
    /**
     * Handed to the floating icon view in onCreate. Running it forwards onUserDisconnect to the
     * listener.
     */
    private final Runnable mOnResumeHandler = new Runnable() {
        @Override
        public void run() {
            m_listener.onUserDisconnect();
        }
    };
    /**
     * Both binder calls delegate to mStub, which onCreate sets. start passes the caller's token
     * and session description along with true as the third argument.
     */
    private final IBinder mBinder = new IOreHostService.Stub() {
        @Override
        public IHostSession get(int sessionId) throws RemoteException {
            return mStub.get(sessionId);
        }
        @Override
        public IHostSession start(int token, SessionDesc describe) throws RemoteException{
            return mStub.start(token, describe, true);
        }
    };
    @Override
    public Echo.EchoParam onCreateEchoParam(){
        // The echo timings are the interval, the timeout and the bye timeout, in that order, read
        // from the application's resources.
        final Resources res = getApplicationContext().getResources();
        return new Echo.EchoParam(
                res.getInteger(R.integer.orcp1_echo_interval_millis),
                res.getInteger(R.integer.orcp1_echo_timeout_millis),
                res.getInteger(R.integer.orcp1_echo_bye_timeout_millis));
    }
    @Override
    public HostEchoStub.ICallback onCreateEchoStub(){
        return new HostEchoStub.ICallback() {
            @Override
            public void onEcho(int echoId){
            }
            @Override
            public void onDone(int echoId, int reason){
                switch(reason){
                    // Only a timeout acts. The listener hears of the timeout first, then session 0
                    // is shut down, and a failed shutdown is only logged.
                    case Echo.Reason.TIMEOUT:
                        m_listener.onEchoTimeout();
                        try{
                            mStub.get(0).shutdown();
                        }
                        catch(RemoteException e){
                            Log.w(TAG, "onEchoTimeout:shutdown failed.");
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }
    @Override
    public SysInfo.IProvider onCreateSysInfoProvider(){
        // Both system-info hooks return null, so no provider or callback is supplied from this
        // service.
        return null;
    }
    @Override
    public HostSysInfoStub.ICallback onCreateSysInfoStub(){
        return null;
    }
}
