/*
 * Acts as the user and the Android system in Robolectric tests by moving the paused main looper on
 * by hand. await polls a condition and dialog waits for a visible AlertDialog. press clicks a
 * dialog button and lets its handlers run. runStartedServices drains the services the app queued
 * and runs IntentServices on the test thread. Each helper idles the looper after acting, so posted
 * work lands before the next check.
 */
package jp.co.telvezo.optia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What a person and the system do to the app in the tests. */
public class Ui {
    /**
     * Runs the main looper until the condition holds, while loaders work on their threads (10 s at
     * most); its clock moves on with the wait, so delayed messages and paused frames run too.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms, 10 s in all; looper time and real time both move 50 ms per
        // round, so background threads also get to run.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Checks once more, so a timeout fails the test instead of returning quietly.
        assertTrue(condition.call());
    }

    /** The alert dialog on top, once one is showing (progress dialogs are passed by). */
    public static AlertDialog dialog() throws Exception {
        // Idles first, so a dialog shown by a just-posted message counts as the latest one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Passes the notice that the launcher shows on a phone that cannot be supported. */
    public static void passSupportNotice() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicks only a showing dialog that contains the skip view; otherwise nothing happens.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.support_check_dlg_skip) != null) {
            press(dialog, AlertDialog.BUTTON_POSITIVE);
        }
    }

    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the IntentServices the app started, in order, as the system would; returns their class names. */
    @SuppressWarnings("unchecked")
    public static String runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StringBuilder names = new StringBuilder();
        // Each call takes the next intent off the queue; services started while earlier ones run
        // are picked up too, and the loop ends when the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            names.append(service.getSimpleName()).append(' ');
            // Other services are only named, not run.
            if (IntentService.class.isAssignableFrom(service)) {
                // create then handleIntent runs onHandleIntent on the calling thread, so its work
                // is done when this returns.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
        }
        // Names are separated by spaces and the string ends with a trailing space.
        return names.toString();
    }
}
