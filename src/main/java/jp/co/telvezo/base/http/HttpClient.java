/*
 * Connects a Java HTTP implementation to a native client object and drives that object through
 * static native calls. The constructor wraps the given IHttpClientImpl, passes the wrapper to
 * native create and keeps the returned object id. Every later public call passes that id to a
 * matching native method, and most turn the native int result into a boolean where zero means
 * success. Response events go the other way: ResponseHandler callbacks forward to the private
 * notify methods, which pass them to the same native object. close destroys the native object at
 * most once, and finalize calls close as a fallback.
 */
package jp.co.telvezo.base.http;

/*
 * HTTPクライアント処理の実行APIを提供します。
 */
public class HttpClient
{
    // バージョン
    
    /*
     * HTTPのメジャーバージョンのデフォルトです。
     */
    public static final int VERSION_MAJOR_DEFAULT = 1;
    
    /*
     * HTTPのマイナーバージョンのデフォルトです。
     */
    public static final int VERSION_MINOR_DEFAULT = 1;
    
    // ネイティブな内部情報
    
    // オブジェクトID
    private final long mObjectId;
    
    // 内部ID
    private final long mInternalId;
    
    // 内部実装のラッパーです。
    private final ClientImplWrapper mImpl;
    
    // 解放済みフラグ
    private boolean mClosed = false;
    
    /*
     * コンストラクター
     * 
     *@param impl HTTPクライアント処理の内部実装です。
     */
    public HttpClient(IHttpClientImpl impl)
    {
        // The wrapper exists before the native object does. mObjectId is final and is set only
        // from create's return value, so getInternalId can only run after create.
        ClientImplWrapper wrapper = new ClientImplWrapper(impl, this);
        mObjectId = create(wrapper);
        mInternalId = getInternalId(mObjectId);
        // Storing the wrapper in a field keeps it reachable from Java for as long as this client
        // is reachable.
        mImpl = wrapper;
    }
    
    /*
     * リソースの解放処理です。
     */
    public void close()
    {
        // The flag makes close idempotent. A second call, including the one from finalize after an
        // explicit close, does not destroy the same id twice.
        if (!mClosed)
        {
            // リソースの解放
            destroy(mObjectId);
            
            // destroy's int result is ignored, so the client counts as closed whatever the native
            // side reports.
            mClosed = true;
        }
    }
    
    /*
     * 解放漏れのリソースを解放します。
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // When the collector finalizes a client that was never closed, this releases the
            // native object. For a client already closed it does nothing.
            close();
        }
        finally
        {
            // This is in finally so the superclass finalizer runs even if close throws.
            super.finalize();
        }
    }
    
    /*
     * HTTPリクエストの条件を設定します。
     * 
     *@param versionMajor HTTPのメジャーバージョンです。
     *@param versionMinor HTTPのマイナーバージョンです。
     *@param method HTTPメソッドです。
     *@param url URLです。
     *@param proxyHost プロキシホスト名です。
     *@param proxyPort プロキシポートです。
     *@return 設定に成功したとき、true
     */
    public boolean setRequest(int versionMajor, int versionMinor,
            int method, String url, String proxyHost, int proxyPort)
    {
        // The values are passed through unchecked. Any nonzero native code becomes false, so the
        // caller cannot see which error occurred.
        int err = setRequest(mObjectId, versionMajor, versionMinor, method, url, proxyHost, proxyPort);
        return err == 0;
    }
    
    /*
     * HTTPリクエストの条件を設定します。
     * 
     *@param method HTTPメソッドです。
     *@param url URLです。
     *@param proxyHost プロキシホスト名です。
     *@param proxyPort プロキシポートです。
     *@return 設定に成功したとき、true
     */
    public boolean setRequest(int method, String url,
            String proxyHost, int proxyPort)
    {
        // Both defaults are 1, so this overload always requests HTTP 1.1.
        return setRequest(
                VERSION_MAJOR_DEFAULT, VERSION_MINOR_DEFAULT,
                method, url, proxyHost, proxyPort);
    }
    
    /*
     * GETリクエストの条件を設定します。
     * 
     *@param url URLです。
     *@param proxyHost プロキシホスト名です。
     *@param proxyPort プロキシポートです。
     *@return 設定に成功したとき、true
     */
    public boolean setGetRequest(String url,
            String proxyHost, int proxyPort)
    {
        // 0: GET
        return setRequest(0, url, proxyHost, proxyPort);
    }
    
    /*
     * GETリクエストの条件を設定します。
     * 
     *@param url URLです。
     *@return 設定に成功したとき、true
     */
    public boolean setGetRequest(String url)
    {
        // Passes null and -1 for the proxy host and port, the same pair ProxyConfiguration uses
        // for its disabled state.
        return setGetRequest(url, null, -1);
    }
    
    /*
     * POSTリクエストの条件を設定します。
     * 
     *@param url URLです。
     *@param proxyHost プロキシホスト名です。
     *@param proxyPort プロキシポートです。
     *@return 設定に成功したとき、true
     */
    public boolean setPostRequest(String url,
            String proxyHost, int proxyPort)
    {
        // 4: POST
        return setRequest(4, url, proxyHost, proxyPort);
    }
    
    /*
     * POSTリクエストの条件を設定します。
     * 
     *@param url URLです。
     *@return 設定に成功したとき、true
     */
    public boolean setPostRequest(String url)
    {
        return setPostRequest(url, null, -1);
    }
    
    /*
     * ヘッダーの項目を追加します。
     * 
     *@param key ヘッダーの項目名です。
     *@param value ヘッダーの値です。
     *@return 設定に成功したとき、true
     */
    public boolean addRequestHeader(String key, String value)
    {
        int err = addRequestHeader(mObjectId, key, value);
        return err == 0;
    }
    
    /*
     * 処理の開始をします。
     * 
     *@return 開始に成功したとき、true
     */
    public boolean start()
    {
        int err = start(mObjectId);
        return err == 0;
    }
    
    /*
     * 進捗度合いを確認するための関数です。
     * 
     *@return 進捗に成功したとき、true
     */
    public boolean progress()
    {
        // A nonzero native result is reported as false whatever it means, so the caller sees only
        // zero versus nonzero.
        int err = progress(mObjectId);
        return err == 0;
    }
    
    /*
     * ステータスコードを取得します。
     * 
     *@return ステータスコード
     */
    public int getStatusCode()
    {
        // Unlike the other calls, the native int is returned raw rather than mapped to a boolean.
        return getStatusCode(mObjectId);
    }
    
    /*
     * プロキシ認証を設定します。
     * 
     *@param userName ID
     *@param password パスワード
     *@return 設定に成功したとき、true
     */
    public boolean setProxyAuthentication(String userName, String password)
    {
        int err = setProxyAuthentication(mObjectId, userName, password);
        return err == 0;
    }
    
    /*
     * ヘッダーの項目を取得します。
     * 
     *@param key ヘッダーの項目名です。
     *@return ヘッダーの値です。
     */
    public String getResponseHeader(String key)
    {
        return getResponseHeader(mObjectId, key);
    }
    
    /**
     * Its only caller is ResponseHandler.onOpen. It hands the content length to this client's
     * native object.
     */
    private boolean notifyResponseOpen(long contentLength)
    {
        int err = notifyResponseOpen(mObjectId, contentLength);
        return err == 0;
    }
    
    /**
     * Each data chunk is passed on with the offset the handler received, unchanged.
     */
    private boolean notifyResponseData(long offset, byte[] data)
    {
        int err = notifyResponseData(mObjectId, offset, data);
        return err == 0;
    }
    
    private boolean notifyResponseClose()
    {
        int err = notifyResponseClose(mObjectId);
        return err == 0;
    }
    
    // ネイティブ関数のラッパーです。
    
    private static native long create(ClientImplWrapper impl);
    /**
     * Every native method except create takes the id that create returned.
     */
    private static native int destroy(long objectId);
    private static native long getInternalId(long objectId);
    
    private static native int setRequest(long objectId, int versionMajor, int versionMinor,
            int method, String url, String proxyHost, int proxyPort);
    private static native int addRequestHeader(long objectId, String key, String value);
    private static native int start(long objectId);
    private static native int progress(long objectId);
    private static native int getStatusCode(long objectId);
    private static native int setProxyAuthentication(long objectId, String userName, String password);
    private static native String getResponseHeader(long objectId, String key);
    
    private static native int notifyResponseOpen(long objectId, long contentLength);
    private static native int notifyResponseData(long objectId, long offset, byte[] data);
    private static native int notifyResponseClose(long objectId);
    
    /*
     * IHttpClientImplのラッパーです。
     */
    private class ClientImplWrapper implements IHttpClientImpl
    {
        /**
         * The wrapped implementation receives every call; the wrapper itself keeps no other state.
         */
        private final IHttpClientImpl mImpl;
        private final HttpClient mClient;
        
        private ClientImplWrapper(IHttpClientImpl impl, HttpClient client)
        {
            mImpl = impl;
            mClient = client;
        }
        
        /**
         * Each override forwards unchanged to mImpl. The wrapper adds only the link back to the
         * client, which createHandler uses.
         */
        @Override
        public boolean create()
        {
            return mImpl.create();
        }
        
        @Override
        public boolean destroy()
        {
            return mImpl.destroy();
        }
        
        @Override
        public boolean setRequest(int versionMajor, int versionMinor,
                int method, String url, String proxyHost, int proxyPort)
        {
            return mImpl.setRequest(versionMajor, versionMinor,
                    method, url, proxyHost, proxyPort);
        }
        
        @Override
        public boolean addRequestHeader(String key, String value)
        {
            return mImpl.addRequestHeader(key, value);
        }
        
        /**
         * The handler passed in here is how the implementation reports response open, data and
         * close back to the client.
         */
        @Override
        public boolean start(ResponseHandler handler)
        {
            return mImpl.start(handler);
        }
        
        @Override
        public int progress()
        {
            return mImpl.progress();
        }
        
        @Override
        public int getStatusCode()
        {
            return mImpl.getStatusCode();
        }
        
        @Override
        public boolean setProxyAuthentication(String userName, String password)
        {
            return mImpl.setProxyAuthentication(userName, password);
        }
        
        @Override
        public String getResponseHeader(String key)
        {
            return mImpl.getResponseHeader(key);
        }
        
        /*
         * レスポンスを直接受け取るハンドラを作成します。
         */
        private ResponseHandler createHandler()
        {
            // The handler is bound to mClient, so its callbacks reach that client's notify methods
            // and so its native object.
            return new ResponseHandler(mClient);
        }
    }
    
    /*
     * クライアントのレスポンスを直接受け取るハンドラです。
     */
    public class ResponseHandler
    {
        private final HttpClient mClient;
        
        /**
         * The constructor is private, so only code inside HttpClient, here createHandler, can
         * create handlers.
         */
        private ResponseHandler(HttpClient client)
        {
            mClient = client;
        }
        
        /*
         * レスポンスのオープンを通知します。
         * 
         *@param contentLength コンテンツの長さです。
         */
        public void onOpen(long contentLength)
        {
            // The boolean from notify is discarded. A failure on the native side is therefore
            // never reported back to the implementation that called this.
            mClient.notifyResponseOpen(contentLength);
        }
        
        /*
         * レスポンスのデータを通知します。
         * 
         *@param offset コンテンツのオフセットです。
         *@param data コンテンツのデータです。
         */
        public void onData(long offset, byte[] data)
        {
            mClient.notifyResponseData(offset, data);
        }
        
        /*
         * レスポンスのクローズを通知します。
         */
        public void onClose()
        {
            mClient.notifyResponseClose();
        }
    }
}
