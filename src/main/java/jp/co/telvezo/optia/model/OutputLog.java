/*
 * Wraps android.util.Log so that messages are written only when debugging is enabled. Instance
 * methods check m_debugFlag. Each constructor fills that flag from the app's FLAG_DEBUGGABLE bit,
 * and setDebugFlag can overwrite it later. Static methods take the tag as a parameter and read
 * that bit from the PackageManager again on every call. The output(type, ...) overloads route one
 * TYPE_ constant to the matching level method. Format overloads call String.format only after the
 * check passes, so disabled logging costs no formatting.
 */
package jp.co.telvezo.optia.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class OutputLog {
    // ログ出力種類定数
    public static final int TYPE_NONE    = 0x0000;             // 出力しない
    /**
     * Each value is a single bit, but output() compares type with == in a switch. A combined value
     * such as TYPE_ERROR | TYPE_WARN (0x0018) matches no case and logs nothing, and so does
     * TYPE_NONE.
     */
    public static final int TYPE_VERBOSE = 0x0001;
    public static final int TYPE_DEBUG   = 0x0002;
    public static final int TYPE_INFO    = 0x0004;
    public static final int TYPE_WARN    = 0x0008;
    public static final int TYPE_ERROR   = 0x0010;
    /**
     * Short aliases with the same values, so output(TYPE_E, ...) and output(TYPE_ERROR, ...)
     * behave identically.
     */
    public static final int TYPE_V = TYPE_VERBOSE;
    public static final int TYPE_D = TYPE_DEBUG;
    public static final int TYPE_I = TYPE_INFO;
    public static final int TYPE_W = TYPE_WARN;
    public static final int TYPE_E = TYPE_ERROR;

    /**
     * Every constructor replaces this with the debuggable bit, so logging starts out on only for
     * debuggable builds.
     */
    private boolean m_debugFlag = false; // デバッグモードフラグ
    /**
     * Stays empty with the one-argument constructor and is passed to Log as it stands.
     */
    private String  m_tag = ""; // ログ用タグ

    /**
     * コンストラクタ
     */
    public OutputLog(Context context){
        m_tag = "";
        // Reads the debuggable bit through context, so context must be non-null when constructing.
        setSystemDebugFlag(context);
    }

    /**
     * コンストラクタ
     * @param tag ログ用タグ
     */
    public OutputLog(Context context, String tag){
        m_tag = tag;
        setSystemDebugFlag(context);
    }

    /**
     * Overrides the package-derived value, for example to force logging on. A later
     * setSystemDebugFlag call replaces it again.
     */
    public void setDebugFlag(boolean flag) {m_debugFlag = flag;}

    public boolean getDebugFlag(){
        return m_debugFlag;
    }

    /**
     * Returns the same value as getDebugFlag; isNoDebug returns its negation.
     */
    public boolean isDebug(){
        return m_debugFlag;
    }

    public boolean isNoDebug(){
        return !m_debugFlag;
    }

    public void setTag(String tag){
        m_tag = tag;
    }

    public String getTag(){
        return m_tag;
    }

    public void outputError(String msg){
        if(m_debugFlag) Log.e(m_tag, msg);
    }

    public void outputError(String format, Object... args){
        if(m_debugFlag){
            // String.format uses the default locale, so number formatting follows the device
            // settings. A format that does not match its arguments throws only when logging is on.
            String message = String.format(format, args);
            Log.e(m_tag, message);
        }
    }

    public void outputWarn(String msg){
        if(m_debugFlag) Log.w(m_tag, msg);
    }

    public void outputWarn(String format, Object... args){
        if(m_debugFlag){
            String message = String.format(format, args);
            Log.w(m_tag, message);
        }
    }

    public void outputInfo(String msg){
        if(m_debugFlag) Log.i(m_tag, msg);
    }

    public void outputInfo(String format, Object... args){
        if(m_debugFlag){
            String message = String.format(format, args);
            Log.i(m_tag, message);
        }
    }

    public void outputDebug(String msg){
        if(m_debugFlag) Log.d(m_tag, msg);
    }

    public void outputDebug(String format, Object... args){
        if(m_debugFlag){
            String message = String.format(format, args);
            Log.d(m_tag, message);
        }
    }

    public void outputVerbose(String msg){
        if(m_debugFlag) Log.v(m_tag, msg);
    }

    public void outputVerbose(String format, Object... args){
        if(m_debugFlag){
            String message = String.format(format, args);
            Log.v(m_tag, message);
        }
    }

    /**
     * A type that is not one of the five level constants falls through the switch, producing no
     * output and no exception.
     */
    public void output(int type, String msg){
        if(m_debugFlag){
            switch(type){
                case TYPE_ERROR:   outputError(msg);   break;
                case TYPE_WARN:    outputWarn(msg);    break;
                case TYPE_INFO:    outputInfo(msg);    break;
                case TYPE_DEBUG:   outputDebug(msg);   break;
                case TYPE_VERBOSE: outputVerbose(msg); break;
            }
        }
    }

    /**
     * args is forwarded as the varargs array, so the format overloads, not the single-string ones,
     * are called.
     */
    public void output(int type, String format, Object... args){
        if(m_debugFlag){
            switch(type){
                case TYPE_ERROR:   outputError(format, args);   break;
                case TYPE_WARN:    outputWarn(format, args);    break;
                case TYPE_INFO:    outputInfo(format, args);    break;
                case TYPE_DEBUG:   outputDebug(format, args);   break;
                case TYPE_VERBOSE: outputVerbose(format, args); break;
            }
        }
    }

    /**
     * Static form that ignores any instance flag. The debuggable bit is looked up through
     * PackageManager on each call, so every message costs one package lookup.
     */
    public static void outputError(Context context, String tag, String msg){
        if(getSystemDebugFlag(context)) Log.e(tag, msg);
    }

    public static void outputError(Context context, String tag, String format, Object... args) {
        if(getSystemDebugFlag(context)){
            String message = String.format(format, args);
            Log.e(tag, message);
        }
    }

    public static void outputWarn(Context context, String tag, String msg) {
        if(getSystemDebugFlag(context)) Log.w(tag, msg);
    }

    public static void outputWarn(Context context, String tag, String format, Object... args) {
        if(getSystemDebugFlag(context)){
            String message = String.format(format, args);
            Log.w(tag, message);
        }
    }

    public static void outputInfo(Context context, String tag, String msg) {
        if(getSystemDebugFlag(context)) Log.i(tag, msg);
    }

    public static void outputInfo(Context context, String tag, String format, Object... args) {
        if(getSystemDebugFlag(context)){
            String message = String.format(format, args);
            Log.i(tag, message);
        }
    }

    public static void outputDebug(Context context, String tag, String msg) {
        if(getSystemDebugFlag(context)) Log.d(tag, msg);
    }

    public static void outputDebug(Context context, String tag, String format, Object... args) {
        if(getSystemDebugFlag(context)){
            String message = String.format(format, args);
            Log.d(tag, message);
        }
    }

    public static void outputVerbose(Context context, String tag, String msg) {
        if(getSystemDebugFlag(context)) Log.v(tag, msg);
    }

    public static void outputVerbose(Context context, String tag, String format, Object... args) {
        if(getSystemDebugFlag(context)){
            String message = String.format(format, args);
            Log.v(tag, message);
        }
    }

    /**
     * Both this instance's m_debugFlag and the static debuggable check must pass. If
     * setDebugFlag(true) was forced in a non-debuggable build, these overloads still log nothing.
     */
    public void output(int type, Context context, String tag, String msg){
        if(m_debugFlag){
            switch(type){
                case TYPE_ERROR:   outputError(context, tag, msg);   break;
                case TYPE_WARN:    outputWarn(context, tag, msg);    break;
                case TYPE_INFO:    outputInfo(context, tag, msg);    break;
                case TYPE_DEBUG:   outputDebug(context, tag, msg);   break;
                case TYPE_VERBOSE: outputVerbose(context, tag, msg); break;
            }
        }
    }

    public void output(int type, Context context, String tag, String format, Object... args){
        if(m_debugFlag){
            switch(type){
                case TYPE_ERROR:   outputError(context, tag, format, args);   break;
                case TYPE_WARN:    outputWarn(context, tag, format, args);    break;
                case TYPE_INFO:    outputInfo(context, tag, format, args);    break;
                case TYPE_DEBUG:   outputDebug(context, tag, format, args);   break;
                case TYPE_VERBOSE: outputVerbose(context, tag, format, args); break;
            }
        }
    }

    /**
     * Also called by both constructors; calling it again discards any value set through
     * setDebugFlag.
     */
    public void setSystemDebugFlag(Context context) {
        m_debugFlag = getSystemDebugFlag(context);
    }

    /**
     * Requests this app's own ApplicationInfo with flags 0 and tests the FLAG_DEBUGGABLE bit. A
     * flags value with that bit set gives true, otherwise false.
     */
    private static boolean getSystemDebugFlag(Context context){
        boolean ret = false;
        PackageManager packageManager = context.getPackageManager();
        String applicationName = context.getPackageName();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(applicationName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Masking isolates the single bit, so other ApplicationInfo flags cannot change the
        // result.
        if((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE){
            ret = true;
        }
        return ret;
    }
}
