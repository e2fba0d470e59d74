package jp.co.telvezo.oda;

/**
 * A screen access context that an installed add-on provides.
 */
public interface IOdaContext {
}
