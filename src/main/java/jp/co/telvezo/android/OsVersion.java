package jp.co.telvezo.android;

import android.os.Build;

public class OsVersion {
	
	/**
	 * Each check is inclusive: true on the named level and on every later one.
	 */
	public static boolean isJellyBeanOrNewer() {
		return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isIcsOrNewer() {
		return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isHoneycombOrNewer() {
		return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isGingerbreadOrNewer() {
		return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD;
	}
	
	/**
	 * Returns a one-letter tag per release family. CUR_DEVELOPMENT shares "c" with CUPCAKE.
	 */
	public static String getFamilyPrefix() {
		String suffix;
		
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.CUR_DEVELOPMENT:
		case android.os.Build.VERSION_CODES.CUPCAKE:
			suffix = "c";
			break;
		case android.os.Build.VERSION_CODES.DONUT:
			suffix = "d";
			break;
		case android.os.Build.VERSION_CODES.ECLAIR:
		case android.os.Build.VERSION_CODES.ECLAIR_0_1:
		case android.os.Build.VERSION_CODES.ECLAIR_MR1:
			suffix = "e";
			break;
		case android.os.Build.VERSION_CODES.FROYO:
			suffix = "f";
			break;
		case android.os.Build.VERSION_CODES.GINGERBREAD:
		case android.os.Build.VERSION_CODES.GINGERBREAD_MR1:
			suffix = "g";
			break;
		case android.os.Build.VERSION_CODES.HONEYCOMB:
		case android.os.Build.VERSION_CODES.HONEYCOMB_MR1:
		case android.os.Build.VERSION_CODES.HONEYCOMB_MR2:
			suffix = "h";
			break;
		case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			suffix = "i";
			break;
		case android.os.Build.VERSION_CODES.JELLY_BEAN:
			suffix = "j";
			break;
		case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1:
			suffix = "j42";
			break;
		// Any level not listed, including every release after JELLY_BEAN_MR1, falls here and gets
		// the same "j42" as JELLY_BEAN_MR1.
		default:
			suffix = "j42";
			break;
		}
		
		return suffix;
	}
}
