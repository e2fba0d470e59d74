/*
 * Handles the app's own broadcast asking this device to control another device or be controlled by
 * one. Each Activity registers its own instance with a callback through getRegistedReceiver and
 * removes it with unregistReceiver. onReceive checks the requester against the contacts provider,
 * turns the screen on and disables the keyguard. It then calls the Activity's callback, or
 * launches ConnectActivity when there is none. Rejected requests start SupportRequestCancel. A
 * shared preference flag lets only one receiver act on a request, and the static keyguard lock
 * stays disabled until reenableKeyguard runs.
 */
package jp.co.telvezo.optia.receiver;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.PowerManager;
import android.util.Log;

import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.SupportRequestCancel;
import jp.co.telvezo.optia.activity.ConnectActivity;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.TerminalUtil;
import jp.co.telvezo.optia.model.ContactProvider;

public class ControlRequestReceiver extends BroadcastReceiver{
    private static final String TAG = "ControlRequestReceiver";

    // payloadのキー
    public static final String EXTRA_KEY_TYPE			 = "type";
    public static final String EXTRA_KEY_SESSION_ID		 = "session_id";
    public static final String EXTRA_KEY_DEVICE_ID		 = "device_id";
    public static final String EXTRA_KEY_NICKNAME 		 = "nickname";
    // payloadのタイプ
    public static final int EXTRA_TYPE_REQUEST_CONTROL	  		= 1;
    /**
     * Values carried in the "type" extra. A missing extra reads as 0, which matches neither.
     */
    public static final int EXTRA_TYPE_REQUEST_CONTROLLED 		= 2;

    /**
     * Next IntentFilter priority to hand out, shared by all instances. It is incremented on
     * register and decremented on unregister.
     */
    private static int m_priority = 1;
    /** 受信時に解除したスクリーンロック(reenableKeyguardで元に戻す) */
    private static KeyguardManager.KeyguardLock m_keyguardLock = null;
    /**
     * Null unless set by getRegistedReceiver. An instance without a callback starts
     * ConnectActivity instead.
     */
    private IRequestCallback m_callback = null;
    /**
     * Activity brought to the front before the callback runs, so its UI shows after wakeUp.
     */
    private Activity m_resumeActivity = null;

    /** ContentProviderコントラクトの取得 */
    private static final ContactProvider.Contract CONTACT = ContactProvider.Contract.CONTACT;
    /** デバイスID指定 */
    private static final String BY_DEVICE_ID = "contact_id" + " = ?";

    @Override
    public void onReceive(Context context, Intent rcvIntent) {
        Log.d("to5570", "ControlRequestReceiver : onReceive");
        OrePreference pref = OrePreference.getInstance(context);
        // The preference flag is shared across receivers. The first one to handle a request sets
        // it, and receivers that see it set skip all handling.
        boolean isReceived = pref.isControlRequestReceived();
        if (!isReceived) {
            String sRequesterDeviceId = rcvIntent.getStringExtra(EXTRA_KEY_DEVICE_ID);
            String sSessionId = rcvIntent.getStringExtra(EXTRA_KEY_SESSION_ID);
            // Defaults to 0 when absent, which reaches no case in either switch but still passes
            // the contact check.
            int iType = rcvIntent.getIntExtra(EXTRA_KEY_TYPE, 0);
            if (isValidRequest(context, sRequesterDeviceId, iType)) {
                wakeUp(context);
                if (m_callback != null) {
                    Log.d("#5570", String.format("GCMCallback to Activity Cnt:%d", m_priority));
                    TerminalUtil.moveActivityToFront(m_resumeActivity);
                    switch (iType) {
                        case EXTRA_TYPE_REQUEST_CONTROL:
                            m_callback.onRequestControl(sSessionId, sRequesterDeviceId, rcvIntent.getStringExtra(EXTRA_KEY_NICKNAME));
                            break;
                        case EXTRA_TYPE_REQUEST_CONTROLLED:
                            m_callback.onRequestControlled(sSessionId, sRequesterDeviceId, rcvIntent.getStringExtra(EXTRA_KEY_NICKNAME));
                            break;
                        default:
                            break;
                    }

                } else {
                    Log.d("#5570", String.format("GCMCallback to ConnectActivity Cnt:%d", m_priority));
                    switch (iType) {
                        case EXTRA_TYPE_REQUEST_CONTROL:
                            callConnectActivity(context, true, rcvIntent);
                            break;
                        case EXTRA_TYPE_REQUEST_CONTROLLED:
                            callConnectActivity(context, false, rcvIntent);
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // サポートリクエストキャンセル送信サービス
                Intent i = new Intent(context, SupportRequestCancel.class);
                // The cancel service receives only the session ID. It is sent for every rejected
                // request, including one from an unknown requester.
                i.putExtra(EXTRA_KEY_SESSION_ID, sSessionId);
                context.startService(i);
            }
            // Set for rejected requests too, so no other receiver handles that broadcast again.
            pref.setControlRequestReceived(true);
        }
        // A receiver without a callback clears the flag at once, so the next request is processed
        // afresh. After a receiver with a callback handles a request, the flag stays true when
        // this method returns.
        if (m_callback == null) {
            pref.setControlRequestReceived(false);
        }
    }

    /**
     * スクリーンロックを解除する
     * @param context コンテキスト
     */
    private void wakeUp(Context context) {
        // 画面をONにする
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is acquired and released at once. ACQUIRE_CAUSES_WAKEUP turns the screen
        // on when acquired, and ON_AFTER_RELEASE keeps it on briefly after release.
        PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, TAG);
        wl.acquire();
        wl.release();

        // スクリーンロックの解除
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        // A single static lock is reused across requests, so reenableKeyguard restores the same
        // lock that was disabled.
        if (m_keyguardLock == null) {
            m_keyguardLock = km.newKeyguardLock(TAG);
        }
        m_keyguardLock.disableKeyguard();
    }

    /**
     * サポートリクエストが有効かどうかをチェックする
     *
     * @param context コンテキスト
     * @param requesterDeviceId
     * @param requestType
     * @return true: サポートリクエスト有効、false: 無効
     */
    private boolean isValidRequest(Context context, String requesterDeviceId, int requestType) {

        boolean enabled = false;

        // 連絡先に含まれているかどうかをチェックする
        Cursor cursor = context.getContentResolver().query(CONTACT.CONTENT_URI, null, BY_DEVICE_ID, new String[]{requesterDeviceId}, null);
        // One matching row is enough. The cursor is closed on both paths, and a null cursor counts
        // as not a contact.
        if (cursor != null && cursor.moveToFirst()) {
            enabled = true;
        }
        if (cursor != null) {
            cursor.close();
        }

        // 含まれている場合
        if (enabled) {

            // Example: a known contact sending type 2 is valid only if TerminalUtil reports the
            // device shareable. Type 1, or any other type from a contact, stays valid.
            switch (requestType) {
                // この端末が共有可能でない場合は無効とする
                case EXTRA_TYPE_REQUEST_CONTROLLED:
                    enabled = TerminalUtil.getInstance(context).isShareable();
                    break;

                // Falls through to default, so a control request from a contact needs no further
                // check.
                case EXTRA_TYPE_REQUEST_CONTROL:
                    // ここでは特に処理なし
                default:
                    break;
            }
        }

        return enabled;
    }

    /**
     * ConnectActivityを起動する
     * @param context コンテキスト
     * @param isControlRequest trueの場合コントロールリクエスト、falseの場合コントロールリクエスト受信
     * @param rcvIntent 受信したインテント
     */
    private void callConnectActivity(Context context, boolean isControlRequest, Intent rcvIntent) {
        Intent i = new Intent(context, ConnectActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's Context is not an Activity.
        // EXCLUDE_FROM_RECENTS keeps this launch out of the recents list.
        i.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // true maps to MODE_PASSIVE_INQUIRE_CONTROL and false to MODE_PASSIVE_INQUIRE_CONTROLLED.
        // The received extras are copied under ConnectActivity's own key names.
        i.putExtra("mode", isControlRequest ? ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROL : ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROLLED);
        i.putExtra("session_id", rcvIntent.getStringExtra(EXTRA_KEY_SESSION_ID));
        i.putExtra("device_id", rcvIntent.getStringExtra(EXTRA_KEY_DEVICE_ID));
        i.putExtra("opponent", rcvIntent.getStringExtra(EXTRA_KEY_NICKNAME));
        i.putExtra("is_interrupted_root", true);
        context.startActivity(i);
    }

    /**
     * リクエストを受け取るコールバックインターフェース
     */
    public interface IRequestCallback{

        /**
         * コントロールリクエスト受信時のコールバック
         * @param sessionId セッションID
         * @param opponent 相手のデバイスID
         * @param nickname 相手の名前
         */
        void onRequestControl(String sessionId, String opponent, String nickname);

        /**
         * 被コントロールリクエスト受信時のコールバック
         * @param sessionId セッションID
         * @param opponent 相手のデバイスID
         * @param nickname 相手の名前
         */
        void onRequestControlled(String sessionId, String opponent, String nickname);
    }

    /**
     * Registers on the application context, so the registration outlives the Activity unless
     * unregistReceiver is called. RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
     * app.
     */
    public static ControlRequestReceiver getRegistedReceiver(Activity activity, IRequestCallback callback){
        Context context = activity.getApplicationContext();
        ControlRequestReceiver ret = new ControlRequestReceiver();
        ret.m_callback = callback;
        ret.m_resumeActivity = activity;

        String sAction = context.getString(R.string.intent_action_request_control);
        IntentFilter filter = new IntentFilter(sAction);
        // Post-increment: the first registration gets priority 1 and the second gets 2, so newer
        // registrations outrank older ones.
        filter.setPriority(m_priority ++);
        context.registerReceiver(ret, filter, Context.RECEIVER_NOT_EXPORTED);
        return ret;
    }

    /**
     * Decrements the shared counter whichever receiver is passed. After registering A (1) and B
     * (2) the counter is 3; unregistering A sets it to 2, so the next registration also gets 2.
     */
    public static void unregistReceiver(Context context, ControlRequestReceiver receiver){
        context.unregisterReceiver(receiver);
        m_priority --;
    }

    /**
     * 受信時に解除したスクリーンロックを元に戻す(セッションまたは要求の終了時)
     */
    public static void reenableKeyguard() {
        // Does nothing if no lock was disabled. Clearing the field makes the next wakeUp create a
        // fresh lock.
        if (m_keyguardLock != null) {
            m_keyguardLock.reenableKeyguard();
            m_keyguardLock = null;
        }
    }
}
