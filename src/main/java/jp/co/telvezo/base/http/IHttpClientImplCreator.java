package jp.co.telvezo.base.http;

/**
 * Makes a new {@link IHttpClientImpl} for each {@link HttpClient}.
 */
public interface IHttpClientImplCreator {
    IHttpClientImpl create();
}
