/*
 * Runs the contact list screen as a table-driven state machine. Clicks, dialog answers, the Back
 * key, pushed or polled connection requests and HTTP loader results each become an event number.
 * stm runs the handler stored for that event and the current phase, and does nothing when that
 * cell is null. Start-up in onResume leaves P00 for nickname registration (P01, P02) or a restore
 * check (P03 to P05), then settles in the list phase P11; a row tap moves to P12 while the action
 * dialog is open. Loader results are not handled where they arrive: AsyncLoaderCallback posts a
 * Message to finishCallbackHandler, which closes the progress dialog and dispatches the event.
 * Contacts are rows of a content provider, shown by the embedded ContactListFragment, while peer,
 * session and restore data pass through OrePreference.
 */
package jp.co.telvezo.optia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gcm.GCMRegistrar;

import jp.co.telvezo.optia.FeatureConfig;
import jp.co.telvezo.optia.FriendReceiptCancel;
import jp.co.telvezo.optia.FriendRequestCancel;
import jp.co.telvezo.optia.GoogleAnalytics;
import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.optia.UpdateSupportAvailable;
import jp.co.telvezo.optia.ctrl.ErrMsgUtil;
import jp.co.telvezo.optia.ctrl.Installation;
import jp.co.telvezo.optia.ctrl.OrePreference;
import jp.co.telvezo.optia.ctrl.ServerClient;
import jp.co.telvezo.optia.fragment.ActionDialogFragment;
import jp.co.telvezo.optia.fragment.InformationDialogFragment;
import jp.co.telvezo.optia.fragment.InquireDialogFragment;
import jp.co.telvezo.optia.fragment.ProgressDialogFragment;
import jp.co.telvezo.optia.fragment.RegistDialogFragment;
import jp.co.telvezo.optia.fragment.SupportCheckDialogFragment;
import jp.co.telvezo.optia.loader.ConnectRequestLoader;
import jp.co.telvezo.optia.loader.FaildRestoreLoader;
import jp.co.telvezo.optia.loader.FaildRestoreStatusLoader;
import jp.co.telvezo.optia.loader.HttpTaskLoader;
import jp.co.telvezo.optia.model.ContactProvider;
import jp.co.telvezo.optia.receiver.ControlRequestReceiver;

/**
 * Implements the callbacks of every dialog it shows, so each dialog answer comes back here and is
 * turned into a state machine event. The View.OnClickListener method is empty because the buttons
 * get their own listeners in setViewCondition.
 */
public class ContactListActivity extends FragmentActivity implements View.OnClickListener,
        RegistDialogFragment.IRegistDialogActionListener,
        ActionDialogFragment.IactionDlgCancelListener,
        ActionDialogFragment.IactionDlgBtnClickListener, InquireDialogFragment.ICallback,
        DialogInterface.OnCancelListener, SupportCheckDialogFragment.ICallback {

    private static final String TAG = "ContactListActivity";

    /**
     * Sent as both the screen name and the event name to analytics, in onCreate and again after a
     * successful registration.
     */
    private static final String TRAC_LABEL = "ContactList";

    /**
     * Fragment tags that let the shared callbacks onAccept and onReject tell which question was
     * answered; the delete and all-delete questions share m_inquireDlg, the restore question uses
     * m_restoreInquireDlg.
     */
    private static final String DELETE_DLG_TAG = "delete";
    private static final String ALL_DELETE_DLG_TAG = "all_delete";
    private static final String RESTORE_DLG_TAG = "restore";
    private static final String PROGRESS_TAG = "progress_tag";
    private static final String INFO_TAG = "info_tag";

    private static final ContactProvider.Contract CONTACT = ContactProvider.Contract.CONTACT;

    /**
     * Selection matching one contact row by its contact_id column, always used with the contact id
     * as its only argument for the lookup, update and delete of a single contact.
     */
    private static final String BY_DEVICE_ID = "contact_id" + " = ?";

    /**
     * Assigned in onCreateOptionsMenu and compared in onOptionsItemSelected; it stays null until
     * the menu has been built once.
     */
    private MenuItem m_allDeleteMenuItem;

    /**
     * Holds the nickname EditText that P01E03 reads, so that handler needs this dialog to be
     * showing.
     */
    private RegistDialogFragment m_registNicknameDlg;

    /**
     * Each dialog fragment is created once in onCreate and reused for every show;
     * dismissDlgFragment skips any of them whose dialog was never created.
     */
    private ActionDialogFragment m_actionDlg;
    private ProgressDialogFragment m_progressDlg;
    private InquireDialogFragment m_inquireDlg;
    private InquireDialogFragment m_restoreInquireDlg;
    private InformationDialogFragment m_infoDlg;
    private SupportCheckDialogFragment m_supportCheckDlg;

    /**
     * One callback object serves all four Integer-result HTTP loaders; onCreateLoader chooses the
     * loader class from the loader id.
     */
    private AsyncLoaderCallback m_loaderCallbacks;
    /**
     * Kept because P03E42 reads the parsed restore status from this loader after it has finished;
     * it is replaced each time the restore-status loader is created.
     */
    private FaildRestoreStatusLoader m_loaderFaildRestoreStatus;

    private OrePreference m_pref;

    private LinearLayout m_btnAddContact;
    /**
     * Set by checkGCMIsAvailable during onCreate and read by onResume; false makes start-up end
     * with E8x, which closes the screen.
     */
    private boolean m_isGCMSupported = false;

    // action dlg
    private String m_targetId = "";
    /**
     * Together with m_targetId above, identifies the contact from the last row tap;
     * ContactListFragment writes both before dispatching E08, and the P11E08 and P12 handlers read
     * them.
     */
    private String m_targetNickName = "";
    /**
     * Raw connection_state integer parsed from the tapped row; P11E08 reduces it to a yes or no
     * with ContactListInformation.isShareable.
     */
    private int m_supportAvailable;
    /**
     * Session, device and nickname of the peer behind an incoming request, filled either by the
     * receiver callbacks or, for polling, from preferences; the startConnectActivityRcv methods
     * copy them into the ConnectActivity intent, so they must be set before E81 or E82 is
     * dispatched.
     */
    private String m_rcvSessionId;
    private String m_rcvDeviceId;
    private String m_rcvNickName;

    /**
     * E03 is handled only in P01, where it reads the nickname and starts the registration request.
     */
    @Override
    public void onRegistOkClicked() {
        stm(STM.E03);
    }

    @Override
    public void onRegistCanceled() {
        // E30 is the common cancel event; its effect depends on the phase, from closing the screen
        // in P01 to only closing the action dialog in P12.
        stm(STM.E30);
    }

    @Override
    public void onActionDlgActiveClicked() {
        // E06 and E07 are handled only in P12, where they start an active session in control or
        // controlled mode.
        stm(STM.E06);
    }

    @Override
    public void onActionDlgPassiveClicked() {
        stm(STM.E07);
    }

    /**
     * Dispatches no event: the phase stays P12 while the user confirms, and the answer comes back
     * through onAccept or onReject with DELETE_DLG_TAG.
     */
    @Override
    public void onActionDlgRemoveClicked() {
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.delete_confirm_title));
        args.putString("message", getString(R.string.contact_list_delete_confirm,
                m_actionDlg.getNickName()));
        // The nickname is read from the action dialog at this moment, so the action dialog must
        // still exist.
        m_inquireDlg.show(getSupportFragmentManager(), DELETE_DLG_TAG, args);
    }

    @Override
    public void onActionDlgCanceled() {
        stm(STM.E30);
    }

    /**
     * Refusing the restore question becomes E10, which in P04 tells the server to drop the restore
     * data; refusing either delete question only closes the question and leaves the phase
     * unchanged.
     */
    @Override
    public void onReject(String tag) {
        if (TextUtils.equals(RESTORE_DLG_TAG, tag)) {
            // 復帰時のキャンセル時
            stm(STM.E10);
        } else {
            dismissDlgFragment(m_inquireDlg);
        }
    }

    @Override
    public void onDismiss(String tag) {
        // no action.
    }

    @Override
    public void onAccept(String tag) {
        // Accepting the all-delete question deletes rows straight through the content resolver
        // without an event, so it works in any phase, while a single delete goes through E05 and
        // needs P12.
        if (TextUtils.equals(ALL_DELETE_DLG_TAG, tag)) {
            // 全削除
            getContentResolver().delete(CONTACT.CONTENT_URI, "", null);
        } else if (TextUtils.equals(DELETE_DLG_TAG, tag)) {
            stm(STM.E05);
        } else if (TextUtils.equals(RESTORE_DLG_TAG, tag)) {
            stm(STM.E09);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every event it dispatches runs where views and fragments may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler finishCallbackHandler = new Handler() {

        // Message protocol: arg1 0 means nothing to dispatch, arg1 2 marks a polling result with
        // arg2 1 for a received request, and any other arg1 means arg2 is an event number passed
        // on to stm.
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed first for every message, whatever its kind.
            dismissDlgFragment(m_progressDlg);

            if (msg.arg1 == 0) {
                return;
            }

            // On a failed polling round polling is restarted at once; a successful round
            // dispatches an event and is not restarted here.
            if (msg.arg1 == 2) {
                // pollingの結果
                if (msg.arg2 == 1) {
                    // For polling the peer details come from preferences, not from the message,
                    // and are stored in the fields the E81 and E82 handlers read.
                    m_rcvSessionId = m_pref.getSessionId();
                    m_rcvDeviceId = m_pref.getRelayTargetId();
                    m_rcvNickName = m_pref.getRelayTargetNickname();

                    // A stored true sends E81, which opens ConnectActivity in
                    // MODE_PASSIVE_INQUIRE_CONTROL; false sends E82 for
                    // MODE_PASSIVE_INQUIRE_CONTROLLED.
                    if (m_pref.getIsPeerRequestedSupport()) {
                        stm(STM.E81);
                    } else {
                        stm(STM.E82);
                    }
                } else {
                    // ERROR
                    restartConnectRequestLoader();
                }
            } else {
                stm(msg.arg2);
            }
        }
    };

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_pref = OrePreference.getInstance(getApplicationContext());

        String uuid = Installation.id(getApplicationContext());
        Log.d(TAG, String.format("UUID:%s", uuid));
        GoogleAnalytics.sendViewAndEvent(this, TRAC_LABEL, TRAC_LABEL);
        // When this activity is not the root of its task it finishes at once and skips all setup,
        // leaving the dialog fragments, the receiver and the loader callbacks unset.
        if (!isTaskRoot()) {
            finish();
        } else {
            OreApplication app = ((OreApplication) getApplication());
            app.resetHost();
            m_registNicknameDlg = new RegistDialogFragment();
            m_actionDlg = new ActionDialogFragment();
            m_progressDlg = new ProgressDialogFragment();
            m_inquireDlg = new InquireDialogFragment();
            m_restoreInquireDlg = new InquireDialogFragment();
            m_infoDlg = new InformationDialogFragment();
            m_supportCheckDlg = new SupportCheckDialogFragment();
            // The layout must be set before setViewCondition, which looks up the buttons and adds
            // the list fragment to a container in this layout.
            setContentView(R.layout.contact_list);
            setViewCondition();

            // Must run before the first onResume, which decides between E8x and the normal
            // start-up events from its result.
            checkGCMIsAvailable();

            // interceptor setting
            m_receiver = ControlRequestReceiver.getRegistedReceiver(this,
                    new ControlRequestReceiver.IRequestCallback() {
                        @Override
                        public void onRequestControl(String sSessionId, String sDeviceId,
                                String sNickname) {
                            m_rcvSessionId = sSessionId;
                            m_rcvDeviceId = sDeviceId;
                            m_rcvNickName = sNickname;

                            stm(STM.E81);
                        }

                        @Override
                        public void onRequestControlled(String sSessionId, String sDeviceId,
                                String sNickname) {
                            m_rcvSessionId = sSessionId;
                            m_rcvDeviceId = sDeviceId;
                            m_rcvNickName = sNickname;

                            stm(STM.E82);
                        }
                    });

            // loader setting
            m_loaderCallbacks = new AsyncLoaderCallback();
        }
    }

    /**
     * With GCM in use, GCMRegistrar.checkDevice throws UnsupportedOperationException on a device
     * that cannot use it, which turns into false here. Without GCM the flag is forced true because
     * polling replaces push, so no device check applies.
     */
    private void checkGCMIsAvailable() {
        if (FeatureConfig.usesGCM(getApplicationContext())) {
            try {
                GCMRegistrar.checkDevice(getApplicationContext());
                m_isGCMSupported = true;
            } catch (UnsupportedOperationException ex) {
                m_isGCMSupported = false;
            }
        } else {
            m_isGCMSupported = true;
        }
    }

    /**
     * Start-up runs only in P00, so coming back to the screen in any later phase does not restart
     * it. The handlers that finish the activity set P00 first.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (m_phase == STM.P00) {
            if (!m_isGCMSupported) {
                // [因子]GCMのデバイスチェックがNG
                stm(STM.E8x);
            } else {
                // No stored sender ids sends E01, which leads to nickname registration; stored ids
                // send E02, which leads to the restore check.
                if (TextUtils.isEmpty(m_pref.getSenderIds())) {
                    // [因子]SenderIdが未設定である。
                    stm(STM.E01);
                } else {
                    // [因子]SenderIdが設定済みである。
                    stm(STM.E02);
                }
            }
            // Shown on every P00 resume, even before registration; displayNickName leaves the view
            // alone when the nickname is null.
            displayNickName();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.trackActivityStart(this);
        // m_phase >= P11 covers P11, P12 and P13. Without GCM, polling therefore resumes on every
        // restart once start-up has reached the list; onStop destroys it again.
        if (!FeatureConfig.usesGCM(getApplicationContext()) && (m_phase >= STM.P11)) {
            restartConnectRequestLoader();
        }
    }

    /**
     * restartLoader rather than initLoader, so each call drops any running request and starts a
     * fresh one; this both starts polling and repeats it after a failed round.
     */
    private void restartConnectRequestLoader() {
        Log.d(TAG, "start polling.");
        getSupportLoaderManager().restartLoader(R.id.loader_connect_request, null, m_loaderCallbacks);
    }

    @Override
    protected void onStop() {
        // Polling is destroyed before the activity stops so no result is delivered while it is
        // stopped; onStart restarts it. With GCM, requests come through the receiver instead and
        // nothing is stopped here.
        if (!FeatureConfig.usesGCM(getApplicationContext())) {
            Log.d(TAG, "stop polling.");
            getSupportLoaderManager().destroyLoader(R.id.loader_connect_request);
        }
        super.onStop();
        GoogleAnalytics.trackActivityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contact_list, menu);
        m_allDeleteMenuItem = menu.findItem(R.id.menuitem_all_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the all-delete item is handled; after showing the question every item still goes on
        // to the default handling.
        if (item.equals(m_allDeleteMenuItem)) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.delete_confirm_title));
            args.putString("message", getString(R.string.contact_list_all_delete_confirm));
            m_inquireDlg.show(getSupportFragmentManager(), ALL_DELETE_DLG_TAG, args);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The receiver is released both here and in finish, covering an activity closed by finish
        // and one destroyed by the system; unregistReceiver clears the field, so the second call
        // does nothing.
        unregistReceiver();
        super.onDestroy();
    }

    @Override
    public void finish() {
        unregistReceiver();
        super.finish();
    }

    private ControlRequestReceiver m_receiver = null;

    /**
     * The null check keeps a second call, or a call on an instance that never registered, from
     * unregistering twice.
     */
    private void unregistReceiver() {
        if (m_receiver != null) {
            ControlRequestReceiver.unregistReceiver(getApplicationContext(), m_receiver);
            m_receiver = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and turned into E30, so the activity never closes by default
        // handling. In P00 and P13 the cell is null and Back does nothing; in P04 it declines the
        // restore exactly like the No button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // キャンセル
            stm(STM.E30);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void setViewCondition() {
        // After a recreation the fragment manager has already restored the list fragment.
        if (getSupportFragmentManager().findFragmentByTag("listfragment") == null) {
            ContactListFragment c = new ContactListFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_contact_list, c, "listfragment").commit();
        }

        // Tapping the add-contact area dispatches E04, which is handled only in P11.
        m_btnAddContact = (LinearLayout) findViewById(R.id.button_add_contact);
        m_btnAddContact.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stm(STM.E04);
            }
        });

        // The on-screen options button opens the same menu a hardware menu key would.
        ImageButton btnOption = (ImageButton) findViewById(R.id.btn_options);
        btnOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        // On Gingerbread releases the button is always hidden; on later releases it shows only
        // when the device lacks a permanent menu key.
        switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.GINGERBREAD:
            case Build.VERSION_CODES.GINGERBREAD_MR1:
                btnOption.setVisibility(View.GONE);
                break;
            default:
                if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
                    btnOption.setVisibility(View.GONE);
                } else {
                    btnOption.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Calls the fragment's onDismiss with its dialog instead of dismiss(). When the fragment has
     * no dialog, because it was never shown, nothing happens, so it can be called for any dialog
     * field.
     */
    private void dismissDlgFragment(DialogFragment df) {
        Dialog dlg = df.getDialog();
        if (dlg != null) {
            df.onDismiss(dlg);
        }
    }

    /**
     * Fills the own-nickname label from preferences and keeps the old text when no nickname is
     * stored.
     */
    private void displayNickName() {
        String nickName = m_pref.getNickname();
        if (nickName != null) {
            TextView v = ((TextView) findViewById(R.id.text_self_nickname));
            v.setText(nickName);
        }
    }

    /**
     * These three helpers only start a service with an empty intent; no result comes back to this
     * activity.
     */
    private void cancelFriendRequest() {
        startService(new Intent(getApplicationContext(), FriendRequestCancel.class)); // XXX 代理START
    }

    private void cancelFriendReceipt() {
        startService(new Intent(getApplicationContext(), FriendReceiptCancel.class)); // XXX 代理START
    }

    private void updateSupportAvailable() {
        startService(new Intent(getApplicationContext(), UpdateSupportAvailable.class)); // XXX 代理START
    }

    /**
     * Works as an insert-or-update keyed on contact_id: a row with the same id is updated,
     * otherwise a row is inserted, so calling it twice with one id leaves a single row.
     * shareable_cd is stored in connection_state, and the toast says updated or added.
     */
    private void addContact(String id, String nickName, String shareable_cd) {

        ContentValues values = new ContentValues();
        values.put("contact_id", id);
        values.put("nickname", nickName);
        values.put("connection_state", shareable_cd);
        if (hasContact(id)) {
            getContentResolver().update(CONTACT.CONTENT_URI, values, BY_DEVICE_ID, new String[] {
                id
            });
            String sMsg = getString(R.string.msg_friend_updated, nickName);
            Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
        } else {
            getContentResolver().insert(CONTACT.CONTENT_URI, values);
            String sMsg = getString(R.string.msg_friend_added, nickName);
            Toast.makeText(getApplicationContext(), sMsg, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * True only when the query returns a cursor with at least one row; a null cursor counts as no
     * contact, and the cursor is closed in both cases.
     */
    private boolean hasContact(String id) {
        boolean b = false;
        Cursor c = getContentResolver().query(CONTACT.CONTENT_URI, null, BY_DEVICE_ID, new String[] {
            id
        }, null);
        if (c != null && c.moveToFirst()) {
            b = true;
        }
        if (c != null) {
            c.close();
        }
        return b;
    }

    private void showProgress(String sMessage) {
        // The reused progress fragment is dismissed before it is shown again, so it appears only
        // once, with the new message.
        dismissDlgFragment(m_progressDlg);
        m_progressDlg.show(getSupportFragmentManager(), PROGRESS_TAG, sMessage);
    }

    /**
     * If the information dialog is already on screen its title and message are replaced in place
     * instead of showing the fragment a second time.
     */
    private void showInformation(String sTitle, String sMessage) {
        Dialog dlg = m_infoDlg.getDialog();
        if ((dlg != null) && (dlg.isShowing())) {
            // already.
            ((AlertDialog) dlg).setTitle(sTitle);
            ((AlertDialog) dlg).setMessage(sMessage);
        } else {
            // new
            m_infoDlg.show(getSupportFragmentManager(), INFO_TAG, sTitle, sMessage);
        }
    }

    /**
     * Opens an incoming session in MODE_PASSIVE_INQUIRE_CONTROL with the stored peer details; the
     * m_rcv fields must already be set.
     */
    private void startConnectActivityRcvSupportRequest() {
        Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
        intent.putExtra("mode", ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROL);
        intent.putExtra("session_id", m_rcvSessionId);
        intent.putExtra("device_id", m_rcvDeviceId);
        intent.putExtra("opponent", m_rcvNickName);
        startActivity(intent);
    }

    /**
     * Same as the method above but in MODE_PASSIVE_INQUIRE_CONTROLLED, used for E82.
     */
    private void startConnectActivityRcvSupporttedRequest() {
        Intent intent = new Intent(getApplicationContext(), ConnectActivity.class);
        intent.putExtra("mode", ConnectActivity.MODE_PASSIVE_INQUIRE_CONTROLLED);
        intent.putExtra("session_id", m_rcvSessionId);
        intent.putExtra("device_id", m_rcvDeviceId);
        intent.putExtra("opponent", m_rcvNickName);
        startActivity(intent);
    }

    /**
     * Cancelling a dialog is treated like the Back key and sends E30.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // RegistDialogのキャンセル
        stm(STM.E30);
    }

    /**
     * Called by SupportCheckDialogFragment and directly by P00E01 and P00E02, after the phase is
     * already P13. It sends the start-up event again so it reaches the P13 column: E01 shows the
     * nickname dialog, anything else runs E02 and the restore check. m_event holds the last event
     * passed to stm, so the choice follows the most recent dispatch.
     */
    @Override
    public void onOk() {
        if (m_event == STM.E01) {
            stm(STM.E01);
        } else {
            stm(STM.E02);
        }
    }

    /**
     * m_event is the last event passed to stm; m_phase is the current column of stmTable and
     * starts at P00, which is 0.
     */
    private int m_event;
    private int m_phase = 0;

    /**
     * Base of the anonymous handlers below; they inherit the constants, so they can write P13
     * without a class name. Phases run 0 to 8 (P11 is 6, P12 7, P13 8) and events 0 to 17, and
     * these values are the column and row indexes of stmTable, so adding a constant shifts every
     * later one and the table rows or columns must move with it.
     */
    private abstract static class STM implements IStm {
        public static final int P00 = 0;
        public static final int P01 = P00 + 1;
        public static final int P02 = P01 + 1;
        public static final int P03 = P02 + 1;
        public static final int P04 = P03 + 1;
        public static final int P05 = P04 + 1;
        public static final int P11 = P05 + 1;
        public static final int P12 = P11 + 1;
        public static final int P13 = P12 + 1;

        /**
         * The E numbers are consecutive, not the digits of their names: E30 is 10, E40 11, E42 12,
         * E43 13, E70 14, E81 15, E82 16 and E8x 17.
         */
        public static final int E01 = 0;
        public static final int E02 = E01 + 1;
        public static final int E03 = E02 + 1;
        public static final int E04 = E03 + 1;
        public static final int E05 = E04 + 1;
        public static final int E06 = E05 + 1;
        public static final int E07 = E06 + 1;
        public static final int E08 = E07 + 1;
        public static final int E09 = E08 + 1;
        public static final int E10 = E09 + 1;
        public static final int E30 = E10 + 1;
        public static final int E40 = E30 + 1;
        public static final int E42 = E40 + 1;
        public static final int E43 = E42 + 1;
        public static final int E70 = E43 + 1;
        public static final int E81 = E70 + 1;
        public static final int E82 = E81 + 1;
        public static final int E8x = E82 + 1;
    }

    /**
     * Every handler that changes the phase goes through here, so the one-time entry to P11 is
     * caught whichever route start-up ends on.
     */
    private void phaseChange(int newPhase) {
        // This block runs only when P11 is entered from a start-up phase (P00..P05). Returning to
        // P11 from P12 skips it, so polling is not restarted and the error is not re-checked.
        if (m_phase < STM.P11 && newPhase == STM.P11) {
            if (FeatureConfig.usesGCM(getApplicationContext())) {
                // エラーがあるかもしれないのでチェック
                String sMessage = m_pref.getGCMRegisteredError();
                m_pref.clearGCMRegisteredError();
                if (!TextUtils.isEmpty(sMessage)) {
                    // The stored registration error is cleared before it is shown, so it is
                    // reported once only.
                    showInformation(getString(R.string.err_gcm_register_failed), sMessage);
                }
            } else {
                // start polling.
                restartConnectRequestLoader();
            }
        }
        // Assigned last so the check above compares against the old phase.
        m_phase = newPhase;
    }

    /**
     * m_event is set before the lookup because onOk reads it later. The handler runs at once on
     * the caller's thread, and an event value outside 0 to 17 would throw
     * ArrayIndexOutOfBoundsException.
     */
    private void stm(int iEvent) {
        m_event = iEvent;
        IStm stm = stmTable[m_event][m_phase];

        if (stm != null) {
            stm.execute();
        }
    }

    /**
     * Static column mapping and state helpers shared by the list fragment and the activity.
     */
    public static class ContactListInformation {
        private static final int CURSOR_LOADER = 0;

        /**
         * Used as a bit mask, not as a single value: any state with the 2 bit or the 4 bit set
         * counts as shareable.
         */
        private static final int SHAREABLE_OK = 6;

        private static final ContactProvider.Contract CONTACT = ContactProvider.Contract.CONTACT;
        /**
         * Compared with the cursor column index passed to the view binder; because the
         * CursorLoader asks for every column, this requires connection_state to be the provider's
         * fourth column.
         */
        private static final Integer SWITCHER_CURSOR_INDEX = 3;

        /**
         * FROM and TO pair up by position; connection_state is bound twice, as text that
         * onListItemClick parses later and as the state icon.
         */
        private static final String[] FROM = new String[] {
                "contact_id", "nickname", "connection_state",
                "connection_state"
        };
        private static final int[] TO = {
                R.id.text_contact_code, R.id.text_nickname, R.id.text_support_available,
                R.id.img_support_available
        };

        private static final Integer[] SWITCHER_HASH = new Integer[] {
                R.drawable.host_state_available, R.drawable.host_state_not_available,
                R.drawable.host_state_unknown
        };

        /**
         * Mask first, then the exact value 1: 2 gives 2 & 6 = 2 and the available icon; 3 also
         * gives 2 and is available; 1 gives 0, matches 1 and is not available; 0 or 8 give the
         * unknown icon.
         */
        private static Integer getSwitcherDrawable(int value) {
                return ((value & SHAREABLE_OK) != 0) ? SWITCHER_HASH[0] : (value == 1)
                        ? SWITCHER_HASH[1]
                        : SWITCHER_HASH[2];
        }

        /**
         * Same mask as the icon choice, so any state that shows the available icon is shareable; 1
         * and 0 are not.
         */
        private static boolean isShareable(int supportStatus) {
            return ((supportStatus & SHAREABLE_OK) != 0) ? true : false;
        }
    }

    /**
     * Shows every contact row through a CursorLoader whose life follows the fragment's view, and
     * passes row taps to the activity as E08.
     */
    public static class ContactListFragment extends ListFragment
            implements LoaderManager.LoaderCallbacks<Cursor> {

        private SimpleCursorAdapter m_sca = null;
        private ContactListActivity m_called_activity;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // The cast requires the fragment to be hosted by ContactListActivity and throws
            // otherwise; the reference is used to write the target fields and dispatch E08.
            m_called_activity = (ContactListActivity) activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.contact_listfragment, container, false);

            // The adapter starts with no cursor; onLoadFinished swaps the loaded one in.
            m_sca = new SimpleCursorAdapter(getActivity(), R.layout.contact_row, null,
                    ContactListInformation.FROM, ContactListInformation.TO,
                    CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            m_sca.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, final int columnIndex) {
                    // Both views bound to connection_state receive column index 3; only the
                    // ImageSwitcher is handled here, and returning false lets the adapter set the
                    // text view the usual way.
                    if (columnIndex == ContactListInformation.SWITCHER_CURSOR_INDEX
                            && view instanceof ImageSwitcher) {
                        int mode = cursor.getInt(ContactListInformation.SWITCHER_CURSOR_INDEX);
                        ImageSwitcher switcher = (ImageSwitcher) view
                                .findViewById(R.id.img_support_available);
                            // setFactory adds the switcher's child views, so it is set only while
                            // the switcher is still empty; recycled rows skip it.
                            if (switcher.getChildCount() == 0) {
                                switcher.setFactory(new ViewSwitcher.ViewFactory() {

                                    @Override
                                    public View makeView() {
                                        ImageView im = new ImageView(
                                                getActivity().getApplicationContext());
                                        FrameLayout.LayoutParams l =
                                                new FrameLayout.LayoutParams(
                                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                        l.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                                        im.setLayoutParams(l);
                                        im.setScaleType(ImageView.ScaleType.CENTER);
                                        return im;
                                    }
                                });
                            }
                            // Chooses the state icon from the raw value read from column 3.
                            Integer resId =
                                    ContactListInformation
                                            .getSwitcherDrawable(mode);
                            switcher.setImageResource(resId);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            setListAdapter(m_sca);

            return v;
        }

        @Override
        public void setEmptyText(CharSequence text) {
            // Assumes the list view has an empty view and that it is a TextView.
            TextView tv = (TextView) getListView().getEmptyView();
            tv.setText(text);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // initLoader reconnects to a running loader after a restart instead of querying again.
            getLoaderManager().initLoader(ContactListInformation.CURSOR_LOADER, null, this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Destroyed with the view because the adapter it feeds is rebuilt in onCreateView.
            getLoaderManager().destroyLoader(ContactListInformation.CURSOR_LOADER);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // No projection, selection or sort order, so every column of every contact row is
            // loaded in the provider's order.
            return new CursorLoader(getActivity(), ContactListInformation.CONTACT.CONTENT_URI,
                    null, null, null, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
            m_sca.swapCursor(c);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            m_sca.swapCursor(null);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            // The values are read back from the row's views rather than the cursor; parseInt needs
            // the support text view to hold a plain integer, which the text binding of
            // connection_state gives.
            TextView contact_code = (TextView) v.findViewById(R.id.text_contact_code);
            TextView text_nickname = (TextView) v.findViewById(R.id.text_nickname);
            TextView supportAvailable =
                    (TextView) v.findViewById(R.id.text_support_available);

            m_called_activity.m_targetId = contact_code.getText().toString();
            m_called_activity.m_targetNickName = text_nickname.getText().toString();
            m_called_activity.m_supportAvailable =
                    Integer.parseInt(supportAvailable.getText().toString());

            // The target fields are written first because P11E08 reads them; outside P11 the event
            // is ignored and the fields simply hold the last tap.
            m_called_activity.stm(STM.E08);
        }
    }

    private class AsyncLoaderCallback implements LoaderManager.LoaderCallbacks<Integer> {

        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            // An unknown id returns null.
            HttpTaskLoader loader = null;
            switch (id) {
                case R.id.loader_regist_nickname:
                    loader = new RegistNicknameLoader(getApplicationContext(), args);
                    break;
                case R.id.loader_failed_restore_status:
                    m_loaderFaildRestoreStatus = new FaildRestoreStatusLoader(getApplicationContext());
                    loader = m_loaderFaildRestoreStatus;
                    break;
                case R.id.loader_failed_restore:
                    loader = new FaildRestoreLoader(getApplicationContext());
                    break;
                case R.id.loader_connect_request:
                    loader = new ConnectRequestLoader(getApplicationContext());
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer result) {
            int id = loader.getId();
            // arg1 1 is the default and means arg2 will carry an event number for stm.
            Message msg = new Message();
            msg.arg1 = 1;
            switch (id) {
                case R.id.loader_regist_nickname:
                    // Push re-registration runs whatever the registration result was.
                    reregisterPush();

                    dismissDlgFragment(m_progressDlg);
                    // A valid result becomes E40; otherwise the switch is left and the code below
                    // reports E70.
                    if (ErrMsgUtil.isValid(result)) {
                        msg.arg2 = STM.E40;
                        finishCallbackHandler.sendMessage(msg);
                        return;
                    }
                    break;
                case R.id.loader_failed_restore_status:
                    FaildRestoreStatusLoader.FaildRestoreMsgStatus msgObject =
                            m_loaderFaildRestoreStatus.getMsg();
                    // An error message code becomes E70, any other code E42, so this loader never
                    // falls through to the shared error path.
                    if (FaildRestoreStatusLoader.FaildRestoreMsgStatus.isError(msgObject.getMsgCd())) {
                        msg.arg2 = STM.E70;
                        finishCallbackHandler.sendMessage(msg);
                        return;
                    }
                    msg.arg2 = STM.E42;
                    finishCallbackHandler.sendMessage(msg);
                    return;
                case R.id.loader_failed_restore:
                    // A valid result becomes E43; otherwise the code below reports E70.
                    if (ErrMsgUtil.isValid(result)) {
                        msg.arg2 = STM.E43;
                        finishCallbackHandler.sendMessage(msg);
                        return;
                    }
                    break;

                case R.id.loader_connect_request:
                    // arg1 2 routes the message to the polling branch of the handler; arg2 1 means
                    // a valid result and 0 anything else.
                    msg.arg1 = 2;
                    msg.arg2 = (!ErrMsgUtil.isValid(result)) ? 0 : 1;
                    break;
            }

            // error
            if (id != R.id.loader_connect_request) {
                // Loaders that left the switch failed and are reported as E70, which only P02, P03
                // and P05 handle.
                msg.arg2 = STM.E70;
            }

            finishCallbackHandler.sendMessage(msg);
        }

        @Override
        public void onLoaderReset(Loader<Integer> arg0) {
            // Not Implements
        }
    }

    /**
     * The nickname comes from the "nickname" key of the loader bundle; with no bundle it stays
     * empty.
     */
    public static class RegistNicknameLoader extends HttpTaskLoader {

        private String m_nickname = "";

        public RegistNicknameLoader(Context context, Bundle bundle) {
            super(context);

            if (bundle != null) {
                m_nickname = bundle.getString("nickname");
            }
        }

        @Override
        public Integer loadInBackground() {
            ServerClient s =
                    new ServerClient(getContext());
            int auth_msg = s.getAuth();
            if (!ErrMsgUtil.isValid(auth_msg)) {
                // error
                return Integer.valueOf(auth_msg);
            }
            int regist_msg = s.registDevice(m_nickname);
            return Integer.valueOf(regist_msg);
        }

        /**
         * On cancellation the stored device id and sender ids are cleared; the sender ids are what
         * onResume checks to choose between E01 and E02.
         */
        @Override
        public void onCanceled(Integer data) {
            OrePreference pref =
                    OrePreference.getInstance(getContext().getApplicationContext());

            // キャンセル時はデバイスIDとSenderIdsをクリアする
            pref.clearDeviceId();
            pref.clearSenderIds();
            super.onCanceled(data);
        }
    }

    /**
     * With GCM the device is unregistered and registered again with the stored sender ids; without
     * GCM the support-state update service is started instead.
     */
    private void reregisterPush() {
        if (FeatureConfig.usesGCM(getApplicationContext())) {
            // start stop
            GCMRegistrar.unregister(getApplicationContext());
            GCMRegistrar.register(getApplicationContext(), m_pref.getSenderIds());
        } else {
            startService(new Intent(getApplicationContext(), UpdateSupportAvailable.class)); // XXX 代理START
        }
    }

    /**
     * Reached from onResume with E01. Moving to P13 first makes the event that onOk sends again
     * land in the P13 column, whether it is sent now or after the support check dialog.
     */
    private final STM P00E01 = new STM() {
        @Override
        public void execute() {
            phaseChange(P13);

            // 確認ダイアログ表示
            if (m_supportCheckDlg.isShowRequired(getApplicationContext())) {
                m_supportCheckDlg.show(getSupportFragmentManager(), null);
            } else {
                onOk();
            }

        }
    };

    /**
     * Same as P00E01; here m_event is E02, so onOk sends E02 again and P13E02 starts the restore
     * check.
     */
    private final STM P00E02 = new STM() {
        @Override
        public void execute() {
            phaseChange(P13);

            // 確認ダイアログ表示
            if (m_supportCheckDlg.isShowRequired(getApplicationContext())) {
                m_supportCheckDlg.show(getSupportFragmentManager(), null);
            } else {
                onOk();
            }
        }
    };

    /**
     * Device failed the GCM check: only a message, then the screen closes.
     */
    private final STM P00E8x = new STM() {
        @Override
        public void execute() {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_device_not_supported), Toast.LENGTH_LONG).show();
            finish();
        }
    };

    private final STM P01E03 = new STM() {
        @Override
        public void execute() {
            // Read before the phase changes; the registration dialog must be showing, or getDialog
            // returns null.
            EditText nickName =
                    ((EditText) m_registNicknameDlg.getDialog().findViewById(
                            R.id.edit_nickname));

            // nickNameのサーバへの送信
            phaseChange(P02); // HTTP Pending

            // The phase is already P02, so a cancel from here on reaches P02E30, which destroys
            // the loader.
            Bundle args = new Bundle();
            showProgress(getString(R.string.during_request));
            args.putString("nickname", nickName.getText().toString());
            getSupportLoaderManager().restartLoader(R.id.loader_regist_nickname, args, m_loaderCallbacks);
        }
    };

    /**
     * Cancel during the registration request: destroying the loader keeps its result from arriving
     * after the screen closes.
     */
    private final STM P02E30 = new STM() {
        @Override
        public void execute() {
            // ニックネーム入力画面でキャンセルを選択
            phaseChange(P00);
            getSupportLoaderManager().destroyLoader(R.id.loader_regist_nickname);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_register_nickname_dlg_cancel), Toast.LENGTH_LONG).show();
            finish();
        }
    };

    /**
     * Cancel in the nickname dialog before any request: nothing is running, so the screen closes
     * without stopping anything.
     */
    private final STM P01E30 = new STM() {
        @Override
        public void execute() {
            // ニックネーム入力画面でキャンセルを選択
            phaseChange(P00);

            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_register_nickname_dlg_cancel), Toast.LENGTH_LONG).show();
            // キャンセルだったので色々通信を止めたりせずに終了
            finish();
        }
    };

    /**
     * Registration succeeded: the push id is registered if still missing, then moving to P11 runs
     * the one-time entry check in phaseChange before the dialogs close.
     */
    private final STM P02E40 = new STM() {
        @Override
        public void execute() {
            GoogleAnalytics.sendViewAndEvent(ContactListActivity.this,
                    TRAC_LABEL, TRAC_LABEL);

            // GCM IDが空な場合、PUSHの登録の手続きを実行する
            String gcm_id = m_pref.getGcmId();
            if (TextUtils.isEmpty(gcm_id)) {
                reregisterPush();
            }

            // nickNameをセット後の処理
            phaseChange(P11);
            m_pref.clearIsInputFlg();
            dismissDlgFragment(m_progressDlg);
            dismissDlgFragment(m_registNicknameDlg);
            displayNickName();
        }
    };

    /**
     * Registration failed: back to P00 and close, so the next launch starts registration again.
     */
    private final STM P02E70 = new STM() {
        @Override
        public void execute() {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_register_nickname_failed), Toast.LENGTH_LONG).show();
            dismissDlgFragment(m_progressDlg);
            phaseChange(P00);
            finish();
        }
    };

    /**
     * Cancel during the restore-status request: the loader is destroyed so its late result is not
     * handled, and the list phase P11 begins.
     */
    private final STM P03E30 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);

            getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore_status);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_restore_status_cancel), Toast.LENGTH_SHORT).show();
            updateSupportAvailable();
        }
    };

    /**
     * Three outcomes: no restore data clears the input flag; restorable data is stored and the
     * restore question moves to P04; data that cannot be restored notifies the server with a
     * request cancel or a receipt cancel, chosen by the input flag.
     */
    private final STM P03E42 = new STM() {
        @Override
        public void execute() {
            // 復帰データ確認画面で有効な情報を確認

            FaildRestoreStatusLoader.FaildRestoreMsgStatus msg = m_loaderFaildRestoreStatus.getMsg();
            // Cleared first, so a restore URL is stored only in the restorable branch.
            m_pref.clearRestoreUrl();

            if (!FaildRestoreStatusLoader.FaildRestoreMsgStatus.isExistRestoreData(msg.getMsgCd())) {
                // 復帰するものはないんだなぁ。
                m_pref.clearIsInputFlg();
                updateSupportAvailable();

            } else {
                String receipts = msg.getReceipts();
                String url = msg.getUrl();
                String requestId = msg.getRequestId();

                m_pref.setMyReceiptNumber(receipts);
                m_pref.setFriendRequestId(requestId);
                if (msg.isRestore()) {
                    // 復帰できる状態
                    // url設定
                    m_pref.setTargetReceiptNumber(receipts);
                    m_pref.setRestoreUrl(url);
                    // 「復帰したいですか」確認ダイアログ
                    phaseChange(P04);
                    Bundle args = new Bundle();
                    args.putString("title", getString(R.string.title_restore_dlg));
                    args.putString("message",
                            getString(R.string.msg_restore_information_dlg));
                    m_restoreInquireDlg.show(getSupportFragmentManager(),
                            RESTORE_DLG_TAG, args);
                    // Returns while still in P04 so the restore question's answer is handled
                    // there; every other branch ends in P11 below.
                    return;

                } else {
                    // 復帰できない状態
                    if (m_pref.getIsInputFlg()) {
                        // 友達要求したが、復帰できなかった場合
                        // サーバに復帰データを破棄して貰うために、受領書番号を
                        // 通知
                        cancelFriendRequest(); // XXX 代理START
                    }
                    else {
                        // 友達要求を受けたが、復帰できなかった場合
                        // サーバに復帰データを破棄して貰う為に、キャンセルを通知
                        cancelFriendReceipt(); // XXX 代理START
                    }
                    m_pref.clearIsInputFlg();
                    updateSupportAvailable();
                }
            }
            phaseChange(P11);
        }
    };

    /**
     * The restore-status request failed: the list phase begins anyway and only a message is shown.
     */
    private final STM P03E70 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);
            // 復帰データうんぬんを受信するphaseでHTTP系エラー
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_http_relay_restore_status_failed), Toast.LENGTH_LONG)
                    .show();
            updateSupportAvailable();
        }
    };

    /**
     * An incoming request while the restore check runs wins: the check's loader is destroyed and
     * its progress closed before ConnectActivity opens.
     */
    private final STM P03E81 = new STM() {
        @Override
        public void execute() {
            getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore_status);
            dismissDlgFragment(m_progressDlg);
            phaseChange(P11);
            startConnectActivityRcvSupportRequest();
            updateSupportAvailable();
        }
    };

    /**
     * Same as P03E81 but for E82, opening ConnectActivity in the controlled mode.
     */
    private final STM P03E82 = new STM() {
        @Override
        public void execute() {
            getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore_status);
            dismissDlgFragment(m_progressDlg);
            phaseChange(P11);
            startConnectActivityRcvSupporttedRequest();
            updateSupportAvailable();
        }
    };

    /**
     * The progress dialog is shown after the request starts; the result comes back as E43 or E70
     * in P05.
     */
    private final STM P04E09 = new STM() {
        @Override
        public void execute() {
            // 復帰データうんぬんの画面で「はい」を選択

            phaseChange(P05); // HTTP Pending GET／受信以外のイベントではP11に
            getSupportLoaderManager().restartLoader(R.id.loader_failed_restore, null, m_loaderCallbacks);
            showProgress(getString(R.string.progress_restore_information));
        }
    };

    /**
     * Reached by the No button (E10) and by Back (E30): the server is told to drop the restore
     * data and the list phase begins.
     */
    private final STM P04E10 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);
            // 復帰しない選択をした場合。
            // サーバに復帰データを破棄して貰うために、キャンセルを通知
            cancelFriendRequest(); // XXX 代理START
            // 友達要求するがキャンセルだったので画面更新を促す
            updateSupportAvailable();
        }
    };

    /**
     * An incoming request while the restore question is open closes that question and opens
     * ConnectActivity.
     */
    private final STM P04E81 = new STM() {
        @Override
        public void execute() {
            dismissDlgFragment(m_restoreInquireDlg);
            phaseChange(P11);
            startConnectActivityRcvSupportRequest();
            updateSupportAvailable();
        }
    };

    /**
     * Same as P04E81 but opens ConnectActivity in the controlled mode.
     */
    private final STM P04E82 = new STM() {
        @Override
        public void execute() {
            dismissDlgFragment(m_restoreInquireDlg);
            phaseChange(P11);
            startConnectActivityRcvSupporttedRequest();
            updateSupportAvailable();
        }
    };

    /**
     * Cancel during the restore download shows the same message as a failed download, after
     * destroying the loader.
     */
    private final STM P05E30 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);

            getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore);
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_http_relay_restore_information_failed),
                    Toast.LENGTH_LONG).show();
            updateSupportAvailable();
        }
    };

    /**
     * Restore data arrived: the contact stored in preferences is added or updated, then the server
     * is told to drop its copy.
     */
    private final STM P05E43 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);
            // 復帰データを取得できた場合。
            // 友達を登録し、サーバに復帰データを破棄して貰うために、キャンセルを通知
            addContact(m_pref.getTargetId(), m_pref.getTargetNickname(),
                    m_pref.getTargetSharableCd());
            cancelFriendRequest(); // XXX 代理START
            updateSupportAvailable();
        }
    };

    /**
     * Restore download failed; the list phase begins with a message.
     */
    private final STM P05E70 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);

            // 復帰データ取得ができないというシステムエラー
            Toast.makeText(getApplicationContext(),
                    getString(R.string.err_http_relay_restore_information_failed),
                    Toast.LENGTH_LONG).show();
            updateSupportAvailable();
        }
    };

    /**
     * An incoming request during the restore download ends it, as in P03E81.
     */
    private final STM P05E81 = new STM() {
        @Override
        public void execute() {
            getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore);
            dismissDlgFragment(m_progressDlg);
            phaseChange(P11);
            startConnectActivityRcvSupportRequest();
            updateSupportAvailable();
        }
    };

    /**
     * Same as P05E81 but for E82, opening ConnectActivity in the controlled mode.
     */
    private final STM P05E82 = new STM() {
        @Override
        public void execute() {
            getSupportLoaderManager().destroyLoader(R.id.loader_failed_restore);
            dismissDlgFragment(m_progressDlg);
            phaseChange(P11);
            startConnectActivityRcvSupporttedRequest();
            updateSupportAvailable();
        }
    };

    /**
     * Only the list phase opens the add-contact screen; the phase does not change.
     */
    private final STM P11E04 = new STM() {
        @Override
        public void execute() {
            // [アクション]友達追加クリック
            // 友達追加の画面に遷移

            Intent intent = new Intent(getApplicationContext(),
                    AddContactActivity.class);
            startActivity(intent);
        }
    };

    /**
     * The action dialog is shown before the phase becomes P12, where its buttons and Back are
     * handled.
     */
    private final STM P11E08 = new STM() {
        @Override
        public void execute() {
            Bundle args = new Bundle();
            args.putString("targetNickName", m_targetNickName);
            args.putBoolean("targetSupportAvailable",
                    ContactListInformation.isShareable(m_supportAvailable));
            m_actionDlg.show(getSupportFragmentManager(), "action_dlg", args);
            phaseChange(P12);
        }
    };

    /**
     * Back in the list closes the screen and resets the phase so the next onResume would start
     * over.
     */
    private final STM P11E30 = new STM() {
        @Override
        public void execute() {
            phaseChange(P00);
            finish();
        }
    };

    /**
     * In P11 and P13 an incoming request only opens ConnectActivity and keeps the phase.
     */
    private final STM P11E81 = new STM() {
        @Override
        public void execute() {
            startConnectActivityRcvSupportRequest();
        }
    };

    private final STM P11E82 = new STM() {
        @Override
        public void execute() {
            startConnectActivityRcvSupporttedRequest();
        }
    };

    /**
     * Deletes only the row whose contact_id equals the tapped row's id, then closes the action
     * dialog.
     */
    private final STM P12E05 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);

            getContentResolver().delete(CONTACT.CONTENT_URI,
                    BY_DEVICE_ID, new String[] {
                        m_targetId
                    });
            dismissDlgFragment(m_actionDlg);
        }
    };

    /**
     * Active session in control mode with the tapped contact; unlike the incoming modes no session
     * id is passed.
     */
    private final STM P12E06 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);
            dismissDlgFragment(m_actionDlg);
            Intent intent = new Intent(getApplicationContext(),
                    ConnectActivity.class);
            intent.putExtra("mode", ConnectActivity.MODE_ACTIVE_CONTROL);
            intent.putExtra("device_id", m_targetId);
            intent.putExtra("opponent", m_targetNickName);
            startActivity(intent);
        }
    };

    /**
     * Same as P12E06 but in the controlled mode.
     */
    private final STM P12E07 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);
            dismissDlgFragment(m_actionDlg);
            Intent intent = new Intent(getApplicationContext(),
                    ConnectActivity.class);
            intent.putExtra("mode", ConnectActivity.MODE_ACTIVE_CONTROLLED);
            intent.putExtra("device_id", m_targetId);
            intent.putExtra("opponent", m_targetNickName);
            startActivity(intent);
        }
    };

    /**
     * Cancelling the action dialog only returns to the list.
     */
    private final STM P12E30 = new STM() {
        @Override
        public void execute() {
            phaseChange(P11);
            dismissDlgFragment(m_actionDlg);
        }
    };

    /**
     * Both dialogs are closed because a delete question may be open over the action dialog when
     * the request arrives.
     */
    private final STM P12E81 = new STM() {
        @Override
        public void execute() {
            dismissDlgFragment(m_actionDlg);
            dismissDlgFragment(m_inquireDlg);
            phaseChange(P11);

            startConnectActivityRcvSupportRequest();
        }
    };

    /**
     * Same as P12E81 but opens ConnectActivity in the controlled mode.
     */
    private final STM P12E82 = new STM() {
        @Override
        public void execute() {
            dismissDlgFragment(m_actionDlg);
            dismissDlgFragment(m_inquireDlg);
            phaseChange(P11);

            startConnectActivityRcvSupporttedRequest();
        }
    };

    /**
     * The dialog is shown before the phase becomes P01, where its OK (E03) and cancel (E30) are
     * handled.
     */
    private final STM P13E01 = new STM() {
        @Override
        public void execute() {
            m_registNicknameDlg.show(getSupportFragmentManager(), null);
            phaseChange(P01); // HTTP PUSH実施後にP11に遷移
        }
    };

    /**
     * The phase becomes P03 before the request starts so its result, a cancel or an incoming
     * request reaches the P03 handlers.
     */
    private final STM P13E02 = new STM() {
        @Override
        public void execute() {
            // GCM IDが空な場合、PUSHの登録の手続きを実行する
            String gcm_id = m_pref.getGcmId();
            if (TextUtils.isEmpty(gcm_id)) {
                reregisterPush();
            }

            phaseChange(P03);
            // 「アプリ再インストール」の復帰チェック
            // (アプリ復帰のためにHTTP通信するフラグをチェックする)
            getSupportLoaderManager().restartLoader(R.id.loader_failed_restore_status,
                    null, m_loaderCallbacks);
            showProgress(getString(R.string.progress_restore_status));
        }
    };

    private final STM P13E81 = new STM() {
        @Override
        public void execute() {
            startConnectActivityRcvSupportRequest();
        }
    };

    private final STM P13E82 = new STM() {
        @Override
        public void execute() {
            startConnectActivityRcvSupporttedRequest();
        }
    };

    // rows: events (E01 ... E8x), columns: phases (P00 P01 P02 P03 P04 P05 P11 P12 P13)
    private final IStm[][] stmTable = {
            { P00E01, null, null, null, null, null, null, null, P13E01 },
            { P00E02, null, null, null, null, null, null, null, P13E02 },
            { null, P01E03, null, null, null, null, null, null, null },
            { null, null, null, null, null, null, P11E04, null, null },
            { null, null, null, null, null, null, null, P12E05, null },
            { null, null, null, null, null, null, null, P12E06, null },
            { null, null, null, null, null, null, null, P12E07, null },
            { null, null, null, null, null, null, P11E08, null, null },
            { null, null, null, null, P04E09, null, null, null, null },
            { null, null, null, null, P04E10, null, null, null, null },
            { null, P01E30, P02E30, P03E30, P04E10, P05E30, P11E30, P12E30, null },
            { null, null, P02E40, null, null, null, null, null, null },
            { null, null, null, P03E42, null, null, null, null, null },
            { null, null, null, null, null, P05E43, null, null, null },
            { null, null, P02E70, P03E70, null, P05E70, null, null, null },
            { null, null, null, P03E81, P04E81, P05E81, P11E81, P12E81, P13E81 },
            { null, null, null, P03E82, P04E82, P05E82, P11E82, P12E82, P13E82 },
            { P00E8x, null, null, null, null, null, null, null, null },
    };

}
