/*
 * Static checks that pass each value to a native validator and turn a rejection into
 * IllegalArgumentException, returning nothing on success. The reserve-parameter builder uses the
 * company-code and receipt-number checks before it stores those values.
 */
package jp.co.telvezo.orsdp1;

public class Orsdp1Validator {
    /**
     * 正しい baseUrl かチェックします。
     * IllegalArgumentException: baseUrl が不正です。
     */
    public static void validateBaseUrl(String baseUrl) {
        if (nativeValidateBaseUrl(baseUrl) == false) {
            throw new IllegalArgumentException("invalid baseUrl.");
        }
    }

    /**
     * 正しい companyCode かチェックします。
     * IllegalArgumentException: companyCode が不正です。
     */
    public static void validateCompanyCode(String companyCode) {
        // Unlike the other checks, this native call returns an int, and any value other than 0
        // counts as invalid.
        int result = nativeValidateComapnyCode(companyCode);
        if (result != 0) {
            throw new IllegalArgumentException("invalid companyCode.");
        }
    }

    /**
     * 正しい receiptNumber かチェックします。
     * IllegalArgumentException: receiptNumber が不正です。
     */
    public static void validateReceiptNumber(String receiptNumber) {
        if (nativeValidateReceiptNumber(receiptNumber) == false) {
            throw new IllegalArgumentException("invalid receiptNumber.");
        }
    }

    /**
     * 正しい hostname と port かチェックします。
     * IllegalArgumentException: hostname または port が不正です。
     */
    public static void validateProxyServer(String hostname, int port) {
        // hostname and port are checked together, and the message does not say which of them
        // failed.
        if (nativeValidateProxyServer(hostname, port) == false) {
            throw new IllegalArgumentException("invalid ProxyServer.");
        }
    }

    private static native boolean nativeValidateBaseUrl(String baseUrl);

    private static native int nativeValidateComapnyCode(String companyCode);

    private static native boolean nativeValidateReceiptNumber(String receiptNumber);

    private static native boolean nativeValidateProxyServer(String hostname, int port);
}
