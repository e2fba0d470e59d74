/*
 * Maps fixed command names to Android intents that open system settings screens, and launches the
 * named one on exec. The constructor fills the table through setup, which subclasses may override.
 * Every add overload funnels into add(command, Intent), which first lets decorateIntent adjust the
 * intent and then stores it, replacing any earlier entry with the same name. exec returns EOK when
 * an activity was started and EXEC_ERR_MAX when the name is unknown or no activity matches.
 */
package jp.co.telvezo.ore1.host.shell;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import jp.co.telvezo.android.OsVersion;
import jp.co.telvezo.orcp1.host.Shell;

public class ShellShortcut implements Shell.IShellShortcut {
	private static final String TAG = "ShortcutShell";

	private static final int EOK = 0;
	private static final int EXEC_ERR_MAX = 8;

	private final Context mContext;
	private final HashMap<String, Intent> mShortcutIntents;

	public ShellShortcut(Context context) {
		// The context is needed later by startActivity, so a null context fails at construction
		// rather than on the first exec.
		if (context == null) throw new NullPointerException("context is null.");

		mContext = context;
		mShortcutIntents = new HashMap<String, Intent>();
		// setup runs inside this constructor, so an overriding setup in a subclass executes before
		// that subclass's own fields are initialised.
		setup();
	}

	protected void setup() {
		add("[ANDROID]WirelessSettings", "android.settings.WIRELESS_SETTINGS");
		add("[ANDROID]CallFeaturesSetting", "com.android.phone", "com.android.phone.CallFeaturesSetting");
		add("[ANDROID]SoundSettings", "android.settings.SOUND_SETTINGS");
		add("[ANDROID]DisplaySettings", "android.settings.DISPLAY_SETTINGS");
		add("[ANDROID]SecuritySettings", "android.settings.SECURITY_SETTINGS");
		add("[ANDROID]ApplicationSettings", "android.settings.APPLICATION_SETTINGS");
		add("[ANDROID]ManageAccountsSettings", "android.settings.SYNC_SETTINGS");
		add("[ANDROID]PrivacySettings", "android.settings.PRIVACY_SETTINGS");
		add("[ANDROID]Memory", "android.settings.INTERNAL_STORAGE_SETTINGS");
		add("[ANDROID]AccessibilitySettings", "android.settings.ACCESSIBILITY_SETTINGS");
		add("[ANDROID]DateTimeSettings", "android.settings.DATE_SETTINGS");
		add("[ANDROID]DeviceInfoSettings", "android.settings.DEVICE_INFO_SETTINGS");

		// some classification does not exist in Honeycomb or newer
		if (OsVersion.isHoneycombOrNewer()) {
			add("[ANDROID]LanguageSettings", "com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
			add("[ANDROID]VoiceInputOutputSettings", "com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
		}
		else {
			add("[ANDROID]LanguageSettings", "com.android.settings", "com.android.settings.LanguageSettings");
			add("[ANDROID]VoiceInputOutputSettings", "com.android.settings", "com.android.settings.VoiceInputOutputSettings");
		}
	}

	protected void add(String command, String action) {
		// This builds an implicit intent by action alone; which activity handles it is resolved
		// only when exec starts it.
		add(command, new Intent(action));
	}

	protected void add(String command, String packageName, String className) {
		// This builds an explicit component with the MAIN action, so it fails with
		// ActivityNotFoundException if the device lacks that class.
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setClassName(packageName, className);
		add(command, intent);
	}

	protected void add(String command, Intent intent) {
		decorateIntent(command, intent);
		mShortcutIntents.put(command, intent);
	}

	// override this to apply individual decoration to each intent
	protected void decorateIntent(String command, Intent intent) {
		// NEW_TASK is required when starting an activity from a Context that is not an Activity,
		// and NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	/* 非 Javadoc)
	 * @see jp.co.telvezo.orcp1.host.Shell.IShellShortcut#exec(java.lang.String)
	 */
	@Override
	public int exec(String command) {
		// The result stays at the error value unless startActivity returns normally; only
		// ActivityNotFoundException is caught here.
		int result = EXEC_ERR_MAX;

		Log.d(TAG, String.format("exec(%s)", command));

		Intent intent = mShortcutIntents.get(command);
		if (intent != null) {
			try {
				mContext.startActivity(intent);
				result = EOK;
			}
			catch (ActivityNotFoundException e) {
				Log.e(TAG, "startActivity() failed." + e);
			}
		}

		return result;
	}
}
