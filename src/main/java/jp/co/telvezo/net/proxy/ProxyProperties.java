/*
 * Immutable holder for the proxy settings delivered with the proxy-change broadcast. It uses the
 * same validation and URL-matching rules as ProxyConfiguration but stores the exclusion list as an
 * array. The no-argument constructor gives the disabled state. The two-argument constructor gives
 * an enabled proxy whose exclusion array is empty, and the three-argument one also validates the
 * given array. ProxyChangeListener builds these from reflected values and hands them to its
 * listener.
 */
package jp.co.telvezo.net.proxy;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

/*
 * プロキシ設定情報を保持します。
 * 
 * <p>
 * プロキシ変更通知で渡される android.net.ProxyProperties (非公開クラス)の内容を保持します。
 * </p>
 */
public class ProxyProperties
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
        
        // Uri needs a scheme to treat the text as an authority. Only the presence of a parsed host
        // decides validity.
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
    public static boolean isValidExclusionList(String[] exclusionList)
    {
        // An empty array is accepted; only null, an empty entry or an invalid host fails.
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
            // A leading dot marks a suffix pattern. Only the remainder is checked, so ".b.org" is
            // accepted when "b.org" is a valid host.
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
    public final String[] exclusionList;
    
    /*
     * コンストラクタです。
     * 
     * <p>
     * プロキシ無効状態のコンフィギュレーションを構築する場合に使用します。
     * </p>
     */
    public ProxyProperties()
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
     */
    public ProxyProperties(String host, int port)
    {
        if (!isValidHost(host))
        {
            throw new IllegalArgumentException("host is invalid.");
        }
        if (!isValidPort(port))
        {
            throw new IllegalArgumentException("port is invalid.");
        }
        
        this.host = host;
        this.port = port;
        // An empty array rather than null keeps isEnabled true, and shouldPassProxy's exclusion
        // loop simply runs zero times.
        this.exclusionList = new String[0];
    }
    
    /*
     * コンストラクタです。
     * 
     *@param host ホストです。
     *@param port ポートです。
     *@param exclusionList 除外ホスト名のリストです。
     */
    public ProxyProperties(String host, int port, String[] exclusionList)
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
        // The caller's array is stored as given, so later changes to it through that reference
        // show up here.
        this.exclusionList = exclusionList;
    }
    
    /*
     * プロキシが有効の場合、trueを返します。
     * 
     *@return プロキシが有効のとき、true
     */
    public boolean isEnabled()
    {
        // The constructors guarantee all three are set or all three are empty, so this separates
        // the disabled instance from the others.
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
        
        // This check comes after the disabled check, so a disabled instance returns false even for
        // an empty url.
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
            // Example: ".b.org" matches host "x.b.org" by suffix. "b.org" matches only the host
            // "b.org" exactly.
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
        
        // Example: host "proxy", port 8080 and list {"a.com", ".b.org"} give "[proxy] 8080
        // xl=a.com,.b.org".
        return String.format(Locale.getDefault(), "[%s] %d xl=%s",
                host, port, TextUtils.join(",", exclusionList));
    }
}
