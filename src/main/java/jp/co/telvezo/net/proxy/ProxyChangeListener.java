/*
 * Listens for the system proxy-change broadcast and turns each one into a ProxyProperties for a
 * caller-supplied listener. start registers a private BroadcastReceiver on the stored Context,
 * stop unregisters it, and mReceiver records whether one is registered. On each broadcast the
 * receiver looks up the proxy extra, whose key is read by reflection from android.net.Proxy. It
 * then reads host, port and exclusion list from the hidden android.net.ProxyProperties class, also
 * by reflection. Missing data or a reflection failure gives a disabled ProxyProperties, so any
 * value passed to the listener is non-null.
 */
package jp.co.telvezo.net.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
 * プロキシ変更通知を受け取ります。
 */
public class ProxyChangeListener
{
    // 通知を受け取った時に使用するレシーバーです。
    private ProxyChangeReceiver mReceiver = null;
    
    // コンテキストです。
    private final Context mContext;
    
    /*
     * コンストラクタです。
     *@param context コンテキストです。
     */
    public ProxyChangeListener(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context must be not null.");
        }
        
        mContext = context;
    }
    
    /*
     * プロキシ変更通知の待受けを開始します。
     * @param listener プロキシ変更通知を受け取るリスナーです。
     * @return 開始に成功したとき、true
     */
    public boolean start(IProxyChangeListener listener)
    {
        // The receiver is built before the already-started check, so a null listener throws
        // IllegalArgumentException even when a receiver is already registered.
        ProxyChangeReceiver receiver = new ProxyChangeReceiver(listener);
        
        // Only one receiver per instance. A second start returns false and the first listener
        // stays in place.
        if (mReceiver != null)
        {
            // すでに開始済み
            return false;
        }
        
        // This action string must match the one onReceive compares against; otherwise every
        // delivered broadcast would be ignored.
        IntentFilter intentFilter = new IntentFilter("android.intent.action.PROXY_CHANGE");
        mContext.registerReceiver(receiver, intentFilter);
        
        // mReceiver is assigned only after registerReceiver returns. If registration throws, the
        // listener stays in the not-started state.
        mReceiver = receiver;
        
        return true;
    }
    
    /*
     * プロキシ変更通知の待受けを終了します。
     * @return 停止に成功したとき、true
     */
    public boolean stop()
    {
        if (mReceiver == null)
        {
            // まだ開始していない
            return false;
        }
        
        // This unregisters the exact instance registered in start. Because of the null check
        // above, it is never called twice for the same receiver.
        mContext.unregisterReceiver(mReceiver);
        
        // Clearing the field lets start register a fresh receiver later.
        mReceiver = null;
        
        return true;
    }
    
    /*
     * プロキシ変更通知を実際に受け取るレシーバーです。
     */
    private class ProxyChangeReceiver extends BroadcastReceiver
    {
        // 内部的なリスナーです。
        private final IProxyChangeListener mListener;
        
        /*
         * コンストラクタです。
         *@param listener プロキシ変更通知を受け取るリスナーです。
         */
        public ProxyChangeReceiver(IProxyChangeListener listener)
        {
            if (listener == null)
            {
                throw new IllegalArgumentException("listener must be not null.");
            }
            
            mListener = listener;
        }
        
        /*
         * プロキシ変更通知を受け取ります。
         *@param context コンテキストです。
         *@param intent インテントです。
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This is a second check on top of the IntentFilter, so an intent with any other
            // action is dropped without calling the listener.
            if (!"android.intent.action.PROXY_CHANGE".equals(action))
            {
                return;
            }
            
            // プロキシ通知の変換をする
            ProxyProperties prop = extractProxyProperties(intent);
            
            // リスナーに通知する
            mListener.onProxyChanged(prop);
        }
    }
    
    /*
     * プロキシ通知リスナーです。
     */
    public static interface IProxyChangeListener
    {
        /*
         * プロキシ変更を通知します。
         *@param prop プロキシ設定
         */
        public void onProxyChanged(ProxyProperties prop);
    }
    
    /*
     * プロキシ設定を取り出します。
     *@param intent インテントです。
     *@return プロキシ設定
     */
    private ProxyProperties extractProxyProperties(Intent intent)
    {
        // A null intent, or one without the proxy extra, is reported as a disabled proxy rather
        // than an error.
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            // The key comes from getExtraName. If that lookup fails it is null, and the lookup
            // simply finds no extra under it.
            Object proxyProperties = bundle.get(getExtraName());
            
            if (proxyProperties != null)
            {
                // ProxyPropertiesオブジェクトがあった
                return parseProxyProperties(proxyProperties);
            }
        }
        
        // プロキシ無効
        return new ProxyProperties();
    }
    
    /*
     * プロキシ設定をパースします。
     *@param proxyProperties プロキシ設定です。
     *@return プロキシ設定
     */
    private ProxyProperties parseProxyProperties(Object proxyProperties)
    {
        // Every caught exception ends in the disabled result below. IllegalArgumentException,
        // which the ProxyProperties constructors throw for an invalid host, port or list, is the
        // only one not printed.
        try
        {
            Class<?> c = Class.forName("android.net.ProxyProperties");
            Method getHost = c.getDeclaredMethod("getHost");
            Method getPort = c.getDeclaredMethod("getPort");
            Method getExclusionList = c.getDeclaredMethod("getExclusionList");
            String host = (String)getHost.invoke(proxyProperties);
            int port = ((Integer)getPort.invoke(proxyProperties)).intValue();
            String exclusionList = (String)getExclusionList.invoke(proxyProperties);
            // A null or empty exclusion string uses the two-argument constructor, which stores an
            // empty array. Otherwise the string is parsed into a filtered array.
            return TextUtils.isEmpty(exclusionList) ?
                    new ProxyProperties(host, port) :
                    new ProxyProperties(host, port, extractProxyExclusionList(exclusionList));
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            // 故意に無視
        }
        
        // プロキシ無効
        return new ProxyProperties();
    }
    
    /*
     * 除外する Host を取り出します。
     * @param exclusionList Intent 経由で通知された除外 Host です。
     * @return 除外 Host を入れた配列です。
     */
    private String[] extractProxyExclusionList(String exclusionList)
    {
        List<String> ret = new ArrayList<String>();
        if (!TextUtils.isEmpty(exclusionList))
        {
            // Example: " a.com , .b.org" splits into " a.com " and " .b.org ". These trim to
            // "a.com" and ".b.org", and both pass isValidHost.
            String[] exclusions = exclusionList.split(",");
            for (String exclusion : exclusions)
            {
                exclusion = exclusion.trim();
                // Entries that fail isValidHost, such as the empty piece from "a.com,,b.com", are
                // dropped silently rather than rejecting the whole list.
                if (ProxyProperties.isValidHost(exclusion))
                {
                    ret.add(exclusion);
                }
            }
        }
        
        // The result is an empty array, never null, when no entry survives.
        return ret.toArray(new String[ret.size()]);
    }
    
    /*
     * プロキシの拡張名を取得します。
     */
    private String getExtraName()
    {
        try
        {
            Class<?> c = Class.forName("android.net.Proxy");
            Field field = c.getDeclaredField("EXTRA_PROXY_INFO");
            // The field is static, so it is read with a null receiver.
            return (String)field.get(null);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        
        // A failed lookup yields null, which extractProxyProperties passes straight to Bundle.get.
        return null;
    }
}
