/*
 * Reads the HTTP proxy set on the Wi-Fi network the device is connected to.
 * getCurrentHttpProxyConfiguration checks the SDK level, whether Wi-Fi is enabled and whether the
 * connection is complete. It then finds the WifiConfiguration whose network id and SSID match the
 * connection and reads its proxy fields by reflection. The reflection helpers throw
 * ReflectionException for a missing field, a null value or a wrong type. readProxyConfiguration
 * turns that, and values the ProxyConfiguration constructor rejects, into null. So null means the
 * setting is unavailable, while a disabled ProxyConfiguration means the network has no static
 * proxy.
 */
package jp.co.telvezo.net.proxy;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/*
 * プロキシ関連の便利機能を提供します。
 */
public class ProxyUtils
{
    /*
     * 現在のHTTPのプロキシ設定を取得します。
     * 
     * <p>
     * このAPIはHTTPによるプロキシ設定のみを対象としています。
     * </p>
     * 
     *@param context コンテキストです。
     *@return プロキシ設定です。Wi-Fi経由の通信状態にない場合や取得できなかった場合は、null。
     */
    public static ProxyConfiguration getCurrentHttpProxyConfiguration(Context context)
    {
        // SDK 12未満の場合は、プロキシ設定に対応していない
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
        {
            // Below API 12 the method returns null without touching the Wi-Fi service.
            System.err.println("Proxy is not supported");
            return null;
        }
        
        // Wi-Fiマネージャを取得する
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        
        // Wi-Fiは有効になっているか？
        if (!wm.isWifiEnabled())
        {
            System.err.println("Wi-Fi is not enabled");
            return null;
        }
        
        // 現在の接続状態のWi-Fi情報
        WifiInfo info = wm.getConnectionInfo();
        if (info == null)
        {
            // 見つからなかった
            System.err.println("not found WifiInfo");
            return null;
        }
        
        // 接続が完了した状態か？
        if (info.getSupplicantState() != SupplicantState.COMPLETED)
        {
            // 非接続時などWi-Fiに問題が発生している
            System.err.println("not found completed WifiInfo");
            // Any supplicant state other than COMPLETED, such as one still associating, is treated
            // as not connected.
            return null;
        }
        
        // Wi-Fi設定情報を読み取る
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        // The list is null while Wi-Fi changes state or without permission; matchWifiConfiguration
        // would throw on it, so it counts as no match.
        WifiConfiguration activeConfig = (configs == null) ? null : matchWifiConfiguration(configs, info);
        if (activeConfig == null)
        {
            // 見つからなかった
            System.err.println("not found active Wi-Fi configration");
            return null;
        }
        
        // プロキシ設定を取得する
        return readProxyConfiguration(activeConfig);
    }
    
    /*
     * WifiInfoに対応するWi-Fi設定を取得します。
     * 
     *@param configs Wi-Fi設定のリストです。
     *@param info WifiInfo
     *@return WifiInfoにマッチした設定。見つからなかった場合は、null。
     */
    public static WifiConfiguration matchWifiConfiguration(
            List<WifiConfiguration> configs, WifiInfo info)
    {
        if (configs == null)
        {
            throw new IllegalArgumentException("configs must be not null.");
        }
        if (info == null)
        {
            throw new IllegalArgumentException("info must be not null.");
        }
        
        for (WifiConfiguration config : configs)
        {
            // A configuration must match on both network id and SSID, and the SSID comparison is
            // exact.
            if (info.getNetworkId() != config.networkId)
            {
                continue;
            }
            if (!info.getSSID().equals(config.SSID))
            {
                continue;
            }
            
            // The first configuration that matches wins, so later entries are never examined.
            return config;
        }
        
        // 見つからない
        return null;
    }
    
    /*
     * Wi-Fi設定からプロキシ設定を取り出します。
     * 
     *@param config Wi-Fi設定です。
     *@return プロキシ設定です。取得に失敗した場合は、nullを返します。
     */
    public static ProxyConfiguration readProxyConfiguration(WifiConfiguration config)
    {
        try
        {
            // Only ReflectionException is turned into null here. An IllegalArgumentException from
            // the constructor is already handled inside the Impl method.
            return readProxyConfigurationImpl(config);
        }
        catch (ReflectionException e)
        {
            // リフレクションに失敗した場合は、ログを出力して null を返す
            e.printStackTrace();
            return null;
        }
    }
    
    /*
     * Wi-Fi設定からプロキシ設定を取り出します。
     * 
     * <p>
     * リフレクションとネストした非公開クラスのプロパティへのアクセスが行われるので、
     * エラーが出る可能性がある処理をこのメソッドに集約しています。
     * 利用側では読み出し結果が不正な場合も考慮してください。
     * </p>
     * 
     *@param config Wi-Fi設定です。
     *@return プロキシ設定です。
     */
    private static ProxyConfiguration readProxyConfigurationImpl(WifiConfiguration config)
    {
        // readProxySetting can itself throw ReflectionException, which readProxyConfiguration
        // catches.
        if (!hasStaticProxySetting(config))
        {
            // 静的なプロキシ設定がされていない場合、プロキシが無効とみなして処理する
            return new ProxyConfiguration();
        }
        
        // linkProperties.mHttpProxyでHttpにおけるプロキシの設定を取得する
        Object linkProperties     = getNotNullFieldValue(config, "linkProperties");
        // The path is config.linkProperties.mHttpProxy. Each step must be non-null, or
        // ReflectionException ends the read.
        Object httpProxy          = getNotNullFieldValue(linkProperties, "mHttpProxy");
        Object host          = getTypedFieldValue(httpProxy, "mHost", String.class);
        // Field.get boxes an int field, so mPort arrives as Integer. That makes the Integer.class
        // check and the later unboxing valid.
        Object port               = getTypedFieldValue(httpProxy, "mPort", Integer.class);
        Object exclusionListString = getTypedFieldValue(httpProxy, "mExclusionList", String.class);
        
        // A value the constructor rejects, for example port 0, is logged and yields null, the same
        // result as a reflection failure.
        try
        {
            // 各種情報をプロキシ設定に反映する
            return new ProxyConfiguration(
                    (String)host, (Integer)port,
                    parseProxyExclusionList((String)exclusionListString));
        }
        catch (IllegalArgumentException e)
        {
            // パラメータチェックに失敗した
            // エラーに対しては、一貫して null を返す
            System.err.println("Invalid proxy configuration");
            System.err.println("  host: " + host);
            System.err.println("  port: " + port);
            System.err.println("  exclusionList: " + exclusionListString);
            e.printStackTrace();
            return null;
        }
    }
    
    /*
     * 静的なプロキシ設定がされているかどうか判断します。
     * 
     *@param config Wi-Fi設定です。
     *@return 静的なプロキシ設定がされている場合、true
     */
    private static boolean hasStaticProxySetting(WifiConfiguration config)
    {
        // The setting object is compared by its toString, so any value other than "STATIC" is
        // treated as no proxy.
        return readProxySetting(config).equals("STATIC");
    }
    
    /*
     * プロキシ設定の種別を文字列で読み取ります。
     * 
     *@param config Wi-Fi設定です。
     *@return プロキシ設定の種別の文字列表現です。
     */
    private static String readProxySetting(WifiConfiguration config)
    {
        Object proxySettings = getNotNullFieldValue(config, "proxySettings");
        return proxySettings.toString();
    }
    
    /*
     * 除外するHostをパースします。
     * 
     *@param exclusionListString 除外するHostを「,」でつないだ文字列です。
     *@return 除外するHostのリストです。
     */
    private static List<String> parseProxyExclusionList(String exclusionListString)
    {
        List<String> ret = new ArrayList<String>();
        if (!TextUtils.isEmpty(exclusionListString))
        {
            String[] exclusions = exclusionListString.split(",");
            for (String exclusion : exclusions)
            {
                // Unlike ProxyChangeListener, entries are not trimmed here, and empty pieces from
                // ",," are dropped because isValidHost rejects empty strings.
                if (ProxyConfiguration.isValidHost(exclusion))
                {
                    ret.add(exclusion);
                }
            }
        }
        
        return ret;
    }
    
    /*
     * フィールドの値を取得します。
     * 
     * リフレクションによる値を取得します。
     * 
     *@param object 値を取得するオブジェクトです。
     *@param fieldName フィールド名です。
     *@return フィールドの値
     */
    public static Object getFieldValue(Object object, String fieldName)
    {
        try
        {
            // getDeclaredField looks only at the runtime class itself. A field declared in a
            // superclass is not found and ends as ReflectionException.
            Field field = object.getClass().getDeclaredField(fieldName);
            // The fields read here are non-public, so access checks are turned off before the
            // read.
            field.setAccessible(true);
            return field.get(object);
        }
        catch (NoSuchFieldException e)
        {
            // All three reflection failures are wrapped in one unchecked type, so callers need a
            // single catch.
            throw new ReflectionException(e);
        }
        catch (IllegalArgumentException e)
        {
            throw new ReflectionException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new ReflectionException(e);
        }
    }
    
    /*
     * フィールドの値を取得します。
     * 
     * リフレクションによる値を取得します。
     * フィールドの値が取得できない場合、例外が発生します。
     * 
     *@param object 値を取得するオブジェクトです。
     *@param fieldName フィールド名です。
     *@return フィールドの値
     */
    public static Object getNotNullFieldValue(Object object, String fieldName)
    {
        Object fieldValue = getFieldValue(object, fieldName);
        if (fieldValue == null)
        {
            // A null value is reported with the field name in the cause, in the same
            // ReflectionException as a missing field.
            Throwable cause = new NullPointerException(fieldName + " is null");
            throw new ReflectionException(cause);
        }
        
        return fieldValue;
    }
    
    /*
     * フィールドの値を取得します。
     * 
     * リフレクションによる値を取得します。
     * フィールドの値が取得できない場合、あるいは型が一致しない場合、
     * 例外が発生します。
     * 
     *@param object 値を取得するオブジェクトです。
     *@param fieldName フィールド名です。
     *@param type フィールドの型です。
     *@return フィールドの値
     */
    public static Object getTypedFieldValue(Object object, String fieldName, Class<?> type)
    {
        Object fieldValue = getNotNullFieldValue(object, fieldName);
        // isInstance is also false for null, but null has already been rejected above, so this
        // fails only on a real type mismatch.
        if (!type.isInstance(fieldValue))
        {
            Throwable cause = new NoSuchFieldException(
                    fieldName + " is not a " + type.getName());
            throw new ReflectionException(cause);
        }
        
        return fieldValue;
    }
    
    /*
     * リフレクションに失敗したことを通知する例外です。
     */
    public static class ReflectionException extends RuntimeException
    {
        /*
         * コンストラクタです。
         * 
         *@param throwable 発生した例外です。
         */
        public ReflectionException(Throwable throwable)
        {
            // The original exception is kept as the cause so printStackTrace shows what failed.
            super(throwable);
        }
    }
}
