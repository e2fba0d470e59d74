/*
 * Collects device facts once into a process-wide singleton and offers static helpers for time
 * stamps, IP lookup and bringing this app's task to the foreground. getInstance builds the
 * instance on its first call from the given Context. The constructor reads the device ID, model,
 * phone number, scaled density, app version and whether sharing through Host or RealVNC is
 * possible, and none of these change afterward. The network methods instead ask
 * ConnectivityManager on each call, so they follow the live connection. getMineSharableCd and
 * isShareable combine the two cached sharing flags into the values that callers such as the action
 * dialog use.
 */
package jp.co.telvezo.optia.ctrl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.telvezo.android.permission.PermissionUtil;
import jp.co.telvezo.oda.OdaContextWrappter;
import jp.co.telvezo.optia.OreApplication;
import jp.co.telvezo.optia.R;
import jp.co.telvezo.ore1.host.Host;

public class TerminalUtil {
	/**
	 * Subtype codes compared against NetworkInfo.getSubtype() in isHighSpeedNetwork, alongside
	 * TelephonyManager's own constants.
	 */
	static final private int NETWORK_TYPE_LTE = 13;
	static final private int NETWORK_TYPE_EHRPD = 14;
	static final private int NETWORK_TYPE_HSPAP = 15;
	static final private int TYPE_ETHERNET = 9;
	/**
	 * Returned by getNetworkType when there is no active network, so it must differ from every
	 * ConnectivityManager type.
	 */
	public static final int TYPE_INVALID_NETWORK = -1;

	// メンバ領域(インタンス)
	private static TerminalUtil m_instance = null;

	/**
	 * Captured once at class load, so the shared formats below use the locale current at that time
	 * and ignore later locale changes.
	 */
	static final private Locale m_locale = Locale.getDefault();
	/**
	 * Shared formatter instances; every static time-stamp helper except getSystemYmd formats
	 * through one of these.
	 */
	public static final SimpleDateFormat BASE_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", m_locale);
	public static final SimpleDateFormat FULL_DATETIME_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS z Z", m_locale);
	public static final SimpleDateFormat FILE_DATETIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", m_locale);
	public static final SimpleDateFormat BASE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd", m_locale);

	/**
	 * Speed threshold in Mbps from the high_speed_boundry_mbps integer resource;
	 * isHighSpeedNetwork treats a link as fast when its assumed rate is at or above this value.
	 */
	private final int HIGH_SPEED_BOUNDRY;
	private final String m_deviceId;
	private final String m_modelName;
	private final String m_telNumber;
	private final ConnectivityManager m_cm;
	/**
	 * Scaled density of the default display, read once in the constructor and returned by
	 * getScaledDensity.
	 */
	private final float m_sd;

	// HOST利用可否判定用
	private final boolean m_isHostAvailable;
	private final boolean m_isRealVncAvailable;
	private final String m_versionName;

	// コンストラクタ
	private TerminalUtil(Context context) {
		// Every field is filled here once, and getInstance keeps the first instance for good, so
		// the sharing flags or phone number are not re-read if permissions change later.
		HIGH_SPEED_BOUNDRY = context.getResources().getInteger(R.integer.high_speed_boundry_mbps);
		ContentResolver contentResolver = context.getContentResolver();
		String did = Settings.Secure.getString(contentResolver, android.provider.Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(did)) {
			// エミュレーター環境ではandroidIdが無いためデフォルト値を設定
			m_deviceId = "emulator";
		} else {
			m_deviceId = did;
		}

		m_modelName = android.os.Build.MODEL;
		m_cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// getLine1Number may return null, and getTelNumber passes that on. The empty string is
			// used only when there is no TelephonyManager. Without the phone number permission
			// (API 26+) it throws, and the number is unknown (null) too.
			String telNumber = null;
			try {
				telNumber = tm.getLine1Number();
			} catch (SecurityException e) {
				Log.w("TerminalUtil", "No phone number permission.");
			}
			m_telNumber = telNumber;
		} else {
			m_telNumber = "";
		}

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Metrics come from the default display of this Context's WindowManager; because the value
		// is cached, later display or font-scale changes are not seen.
		Display disp = wm.getDefaultDisplay();
		disp.getMetrics(metrics);
		m_sd = metrics.scaledDensity;

		m_isHostAvailable = _isHostAvailable(context);
		m_isRealVncAvailable = _isRealVncAvailable(context);
		m_versionName = _getVersionName(context);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 * @return
	 */
	static public TerminalUtil getInstance(Context context) {
		// Only the first caller's Context is used; later calls ignore their argument and return
		// the cached instance.
		if (m_instance == null) {
			m_instance = new TerminalUtil(context);
		}
		return m_instance;
	}

	// return DEVICE_ID
	public String getDeviceId() {
		return m_deviceId;
	}

	/** return MODEL_NAME */
	public String getModelName() {
		return m_modelName;
	}

	/** return TEL_NUMBER */
	public String getTelNumber() {
		return m_telNumber;
	}

	/** return IP */
	public static String getIP() {
		// Holds the last non-loopback IPv6 address seen, used as the fallback when no IPv4 address
		// exists; it stays empty when no interface has a usable address.
		String ipV6Address = "";
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						// IPv4アドレスを優先して返す
						if (inetAddress instanceof Inet4Address) {
							return inetAddress.getHostAddress();
						}
						ipV6Address = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
		}
		// A SocketException ends the scan silently, and the method returns whatever IPv6 address
		// was recorded before it, or an empty string.
		return ipV6Address;
	}

	/**
	 * 現在の通信形態（wifi,3Gなど）の取得
	 * 通信が接続されていない場合TYPE_INVALID_NETWORKが返ってくる
	 *
	 * @return 通信形態
	 */
	public int getNetworkType() {
		// The type comes from the active network only, for example ConnectivityManager.TYPE_WIFI;
		// with no active network the result is TYPE_INVALID_NETWORK rather than an exception.
		NetworkInfo ni = m_cm.getActiveNetworkInfo();
		return (ni != null ? ni.getType() : TYPE_INVALID_NETWORK);
	}

	/**
	 * 高速通信（WiFi、LTE、3.5Gなど）であるか
	 * 20Mbps以上、10Mbps以上、5Mbps以上、1Mbps以上の指定を設定ファイルより設定可能
	 * 
	 * @return true(高速通信)、false（低速通信）
	 */
	public boolean isHighSpeedNetwork() {
		// Each link type gets an assumed rate in Mbps and counts as fast when HIGH_SPEED_BOUNDRY
		// is at or below that rate; Wi-Fi is always fast and unlisted types never are. With a
		// boundary of 10, WiMAX (20) and LTE (10) are fast while UMTS (5) and HSPA (1) are not.
		// With no active network the result is false.
		boolean ret = false;
		NetworkInfo ni = m_cm.getActiveNetworkInfo();
		if (ni != null) {
			switch (ni.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					ret = true;
					break;
				case ConnectivityManager.TYPE_WIMAX:
					// WiMAXは20Mbps相当として判定する
					ret = (HIGH_SPEED_BOUNDRY <= 20);
					break;
				case ConnectivityManager.TYPE_MOBILE:
					switch (ni.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case NETWORK_TYPE_HSPAP:
							// HSUPA、HSPA+は20Mbps相当として判定する
							ret = (HIGH_SPEED_BOUNDRY <= 20);
							break;
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case NETWORK_TYPE_LTE:
							// HSDPA、LTEは10Mbps相当として判定する
							ret = (HIGH_SPEED_BOUNDRY <= 10);
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							// UMTS、EVDO Rev.Bは5Mbps相当として判定する
							ret = (HIGH_SPEED_BOUNDRY <= 5);
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case NETWORK_TYPE_EHRPD:
							// EVDO、HSPA、eHRPDは1Mbps相当として判定する
							ret = (HIGH_SPEED_BOUNDRY <= 1);
							break;
						default:
							ret = false;
							break;
					}
					break;
				default:
					ret = false;
					break;
			}
		}
		return ret;
	}

	/**
	 * 現在の通信形態の取得
	 *
	 * @return 通信形態名（wifi,3Gなど）
	 */
	public String getNetworkTypeName() {
		// Returns the framework's type name, such as WIFI or MOBILE, or an empty string when no
		// network is active.
		NetworkInfo ni = m_cm.getActiveNetworkInfo();
		return (ni != null ? ni.getTypeName() : "");
	}

	/**
	 * 端末が接続されているかフラグ（true:接続、false:切断）
	 * 文字通り接続できているかのフラグのため通信速度による接続不可、データ受信禁止は考慮しない
	 * 
	 * @return 接続されているか
	 */
	public boolean isConnected() {
		NetworkInfo ni = m_cm.getActiveNetworkInfo();
		// An active network can exist while it is still connecting, so both checks are needed
		// before reporting true.
		return (ni != null && ni.isConnected());
	}

	/**
	 * デバイスの拡大比率を取得
	 * 
	 * @return scaledDensity
	 */
	public float getScaledDensity() {
		return m_sd;
	}

	/**
	 * タイムゾーンの取得
	 *
	 * @return タイムゾーンID
	 */
	public static String getTimezoneId() {
		TimeZone timezone = TimeZone.getDefault();
		return timezone.getID();
	}

	/**
	 * システム日付の取得
	 *
	 * @return システム日付
	 */
	public static Date getSystemDate() {
		long currentTimeMillis = System.currentTimeMillis();
		return new Date(currentTimeMillis);
	}

	/**
	 * 現在日付のフォーマット（YYYY/MM/DD）の取得
	 *
	 * @return フォーマット日付
	 */
	public static String getSystemYmd() {
		// Builds its own formatter on each call, with the same pattern as BASE_DATE_FORMAT.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", m_locale);
		return simpleDateFormat.format(getSystemDate());
	}

	/**
	 * 現在日時のフォーマット（基本形）の取得
	 *
	 * @return フォーマット日時
	 */
	public static String getSystemDateString() {
		return BASE_DATETIME_FORMAT.format(getSystemDate());
	}

	/**
	 * 現在日時のフォーマット（フル形式）の取得
	 * 
	 * @return フォーマット日時
	 */
	public static String getFullSystemDateString() {
		return FULL_DATETIME_FORMAT.format(getSystemDate());
	}

	/**
	 * ファイル情報タイムスタンプの取得
	 *
	 * @return フォーマット日時（YYYYMMDDHHMMSS）
	 */
	public static String getSystemDateStringForFile() {
		return FILE_DATETIME_FORMAT.format(getSystemDate());
	}

	/**
	 * 現在日時のJAVA時間（UNIX時間）の取得
	 *
	 * @return UNIX日時(秒)
	 */
	public static String getSystemUDateString() {
		// Milliseconds are divided down to whole seconds and the remainder is dropped:
		// 1500000123456 becomes "1500000123".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Activityをフォアグランドへ
	 * 指定のActivityをフォアグランドへ移動
	 *
	 * @param activity アクティビティ
	 */
	public static void moveActivityToFront(Activity activity) {
		// Uses the activity's own task ID with its application context, so no search of running
		// tasks is needed.
		moveTaskToFront(activity.getApplicationContext(), activity.getTaskId());
	}

	/**
	 * タスクをフォアグランドへ
	 *
	 * @param context コンテキスト
	 */
	public static void moveTaskToFront(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Looks at no more than the ten most recent tasks and picks the first whose top activity
		// class name contains the app's activity package; if none matches, nothing moves.
		List<RunningTaskInfo> rt_list = am.getRunningTasks(10);
		for (RunningTaskInfo rti : rt_list) {
			if (rti.topActivity.getClassName().contains("jp.co.telvezo.optia.activity")) {
				moveTaskToFront(context, rti.id);
				break;
			}
		}
	}

	/**
	 * タスクをフォアグランドへ
	 *
	 * @param context コンテキスト
	 * @param iTaskId タスクID
	 */
	@SuppressLint("InlinedApi")
	private static void moveTaskToFront(Context context, int iTaskId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// ActivityManagerNative is gone from Android 10; the public call needs REORDER_TASKS.
			((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).moveTaskToFront(iTaskId, 0);
			return;
		}
		try {
			// Before Android 10 the system's activity manager proxy is fetched by reflection, and
			// the moveTaskToFront signature is chosen by SDK level: one int on Gingerbread, two
			// ints on Honeycomb through Ice Cream Sandwich, and an extra Bundle after that.
			// Reflection failures are caught and ignored, so a failed move leaves the task where
			// it was and reports nothing.
			Class<?> amn = context.getClassLoader().loadClass("android.app.ActivityManagerNative"); //$NON-NLS-N$
			Method m = amn.getMethod("getDefault", (Class[]) null); //$NON-NLS-N$
			Object amp = m.invoke(null, (Object[]) null);
			Class<?> iam = amp.getClass();
			switch (Build.VERSION.SDK_INT) {
				case Build.VERSION_CODES.GINGERBREAD:
				case Build.VERSION_CODES.GINGERBREAD_MR1:
					m = iam.getMethod("moveTaskToFront", int.class); //$NON-NLS-N$
					m.invoke(amp, iTaskId);
					break;
				case Build.VERSION_CODES.HONEYCOMB:
				case Build.VERSION_CODES.HONEYCOMB_MR1:
				case Build.VERSION_CODES.HONEYCOMB_MR2:
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
				case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
					m = iam.getMethod("moveTaskToFront", int.class, int.class); //$NON-NLS-N$
					m.invoke(amp, iTaskId, 0);
					break;
				default:
					m = iam.getMethod("moveTaskToFront", int.class, int.class, Bundle.class); //$NON-NLS-N$
					m.invoke(amp, iTaskId, 0, null);
					break;
			}
		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
	}

	private String _getVersionName(Context context) {
		// Falls back to "0.0" only when the package lookup fails; a package that declares no
		// versionName yields null instead.
		String version = "0.0";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	// アプリのバージョン名を返す
	public String getVersionName() {
		return m_versionName;
	}

	private boolean _isHostAvailable(Context context) {
		// Starts true and is cleared at the first failing check, in this order: unsupported OS,
		// then missing standard permissions, then missing system permissions. The system check
		// runs only when the standard ones passed, so at most one warning is logged.
		boolean ret = true;
		if (!Host.isAvailable()) {
			Log.w("isHostAvailable", "Not supported OS version.");
			ret = false;
		} else {
			String[] permission = Host.getStandardPermissionNames();
			if (!PermissionUtil.check(context, permission)) {
				ret = false;
				Log.w("isHostAvailable", "No standard permissions.");
			}
			permission = Host.getSystemPermissionNames();
			if (ret && !PermissionUtil.check(context, permission)) {
				ret = false;
				Log.w("isHostAvailable", "No system permissions.");
			}
		}

		return ret;
	}

	// HOST:2、RealVNC:4、どちらも利用不可:1
	public int getMineSharableCd() {
		// Host takes priority, so when both are available only the Host bit is set and the result
		// is a single value, never a combination; with neither, SHAREABLE_NG replaces the zero.
		int targetHostAttr = 0;
		if (isHostAvailable()) {
			targetHostAttr |= FriendsManager.SHAREABLE_HOST;
		} else if (isRealVncAvailable()) {
			targetHostAttr |= FriendsManager.SHAREABLE_REAL_VNC;
		}
		if (targetHostAttr == 0) {
			targetHostAttr = FriendsManager.SHAREABLE_NG;
		}
		return targetHostAttr;
	}

	public boolean isShareable() {
		// True when either cached flag is set; ActionDialogFragment uses this to enable its
		// passive-connect button.
		return (isHostAvailable() || isRealVncAvailable());
	}

	public boolean isHostAvailable() {
		return m_isHostAvailable;
	}

	private boolean _isRealVncAvailable(Context context) {
		// Decided once, through a context that OreApplication builds, and then kept in
		// m_isRealVncAvailable.
		return OdaContextWrappter.hasAvailable(OreApplication.createOdaContext(context));
	}

	public boolean isRealVncAvailable() {
		return m_isRealVncAvailable;
	}

}
