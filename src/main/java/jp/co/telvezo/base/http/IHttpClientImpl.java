package jp.co.telvezo.base.http;

/**
 * The HTTP transport under {@link HttpClient}. The native side drives it: create, setRequest,
 * addRequestHeader, start with a handler that takes the response body, then progress until done.
 */
public interface IHttpClientImpl {
    boolean create();

    boolean destroy();

    boolean setRequest(int versionMajor, int versionMinor,
            int method, String url, String proxyHost, int proxyPort);

    boolean addRequestHeader(String key, String value);

    boolean start(HttpClient.ResponseHandler handler);

    int progress();

    int getStatusCode();

    boolean setProxyAuthentication(String userName, String password);

    String getResponseHeader(String key);
}
