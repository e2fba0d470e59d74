/*
 * Integer codes for connection schemes, where 0 means unknown.
 */
package jp.co.telvezo.orsip;

public class Scheme
{
    public static final int UNKNOWN = 0;

    public static final int DIRECT_SECURE = 1;
    public static final int RELAY_SECURE  = 2;
}
