package jp.co.telvezo.net.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/*
 * プロキシ設定情報を保持します。
 * 
 * <p>
 * このクラスは、Wi-Fi設定から読み取った情報を利用して、プロキシの使用判定を行います。
 * </p>
 */
public class ProxyConfiguration
{
    /*
     * 指定したホストが有効かどうかチェックします。
     * 
     * <p>
     * "example.com" のようなホスト名を全体でチェックします。
     * また、ここではIPアドレスの書式はチェックされません
     * （"192.168.0" などもすべて有効とみなされる点に注意してください）。
     * </p>
     * 
     *@param host ホスト名です。
     *@return ホストが有効であるとき、true
     */
    public static boolean isValidHost(String host)
    {
        if (TextUtils.isEmpty(host))
        {
            return false;
        }
        
        Uri uri = Uri.parse("http://" + host);
        String parsed = uri.getHost();
        return parsed != null;
    }
    
    /*
     * 指定したポートが有効かどうかチェックします。
     * 
     *@param port ポートです。
     *@return ポートが有効であるとき、true
     */
    public static boolean isValidPort(int port)
    {
        if (port <= 0)
        {
            return false;
        }
        // 1 << 16 is 65536, so valid ports are 1 to 65535.
        if (port >= (1 << 16))
        {
            return false;
        }
        
        return true;
    }
    
    /*
     * 指定した除外リストが有効かどうかチェックします。
     * 
     *@param exclusionList 除外ホスト名のリストです。
     *@return 除外リストが有効であるとき、true
     */
    public static boolean isValidExclusionList(List<String> exclusionList)
    {
        // A null list is invalid, but an empty list is valid and means nothing is excluded.
        if (exclusionList == null)
        {
            return false;
        }
        
        for (String exclusion : exclusionList)
        {
            if (TextUtils.isEmpty(exclusion))
            {
                return false;
            }
            
            final String host;
            // One leading dot is removed before the host check. For example, ".example.com" is
            // validated as "example.com".
            if (exclusion.startsWith("."))
            {
                host = exclusion.substring(1);
            }
            else
            {
                host = exclusion;
            }
            if (!isValidHost(host))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /*
     * ホストです。
     * 
     * <p>
     * プロキシが無効状態の場合、null になります。
     * </p>
     */
    public final String host;
    
    /*
     * ポートです。
     * 
     * <p>
     * プロキシが無効状態の場合、-1 になります。
     * </p>
     */
    public final int port;
    
    /*
     * プロキシを使わない対象のホストのリストです。
     * 
     * <p>
     * "example.com" の完全一致か "." で始まる場合、トップレベルドメインを含むようにして比較をしてください。
     * プロキシが無効状態の場合、null になります。
     * </p>
     */
    public final List<String> exclusionList;
    
    /*
     * コンストラクタです。
     * 
     * <p>
     * プロキシ無効状態のコンフィギュレーションを構築する場合に使用します。
     * </p>
     */
    public ProxyConfiguration()
    {
        host = null;
        port = -1;
        exclusionList = null;
    }
    
    /*
     * コンストラクタです。
     * 
     *@param host ホストです。
     *@param port ポートです。
     *@param exclusionList 除外ホスト名のリストです。
     */
    public ProxyConfiguration(String host, int port, List<String> exclusionList)
    {
        if (!isValidHost(host))
        {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!isValidPort(port))
        {
            throw new IllegalArgumentException("port is invalid.");
        }
        if (!isValidExclusionList(exclusionList))
        {
            throw new IllegalArgumentException("exclusionList is invalid.");
        }
        
        this.host = host;
        this.port = port;
        this.exclusionList = exclusionList;
    }
    
    /*
     * プロキシが有効の場合、trueを返します。
     * 
     *@return プロキシが有効のとき、true
     */
    public boolean isEnabled()
    {
        // Both constructors set these fields consistently, so this is false only for the
        // no-argument constructor's values.
        return (host != null) && (port != -1) && (exclusionList != null);
    }
    
    /*
     * 指定したURLに対する処理にプロキシを通すかどうか判断します。
     * 
     *@param url URLです。
     *@return 指定したURLに対してプロキシを通す場合、true
     */
    public boolean shouldPassProxy(String url)
    {
        if (!isEnabled())
        {
            return false;
        }
        
        // This check comes after the disabled check, so a disabled configuration returns false
        // even for an empty or null url.
        if (TextUtils.isEmpty(url))
        {
            throw new IllegalArgumentException("url must be not empty.");
        }
        Uri parsed = Uri.parse(url);
        String host = parsed.getHost();
        if (host == null)
        {
            throw new IllegalArgumentException("url must contain host.");
        }
        
        // localhost などローカルへの接続はプロキシを無視する
        if (host.equals("localhost") || host.equals("127.0.0.1"))
        {
            return false;
        }
        
        for (String exclusion : exclusionList)
        {
            // endsWith keeps the dot. ".example.com" matches "a.example.com" but not "example.com"
            // itself, which needs a separate exact entry.
            if (exclusion.startsWith("."))
            {
                // ドットで始まっている場合は、末尾が一致するホストを除外する。
                // 例）".example.com"の場合、"xxx.example.com"などのホストを除外する
                if (host.endsWith(exclusion))
                {
                    return false;
                }
            }
            else
            {
                // ドットで始まっていない場合は、該当のホストだけ無視する
                if (host.equals(exclusion))
                {
                    return false;
                }
            }
        }
        
        // プロキシを使用する
        return true;
    }
    
    /*
     * このオブジェクトの文字列表現を取得します。
     * 
     *@return 文字列表現
     */
    @Override
    public String toString()
    {
        if (!isEnabled())
        {
            return "disabled";
        }
        
        // Example: host "proxy" and port 8080 give "proxy:8080". The exclusion list is not shown.
        return String.format(Locale.getDefault(), "%s:%d", host, port);
    }
}
