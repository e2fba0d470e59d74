// Part of the native-library stand-in (see Engine): the natives of orsdp1.Orsdp1Validator, which
// check the ORSDP1 server's base URL, a 6-digit receipt number, a company code and a proxy.
package stub.engine;

import java.net.URI;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orsdp1.Orsdp1Validator;

@Implements(value = Orsdp1Validator.class, isInAndroidSdk = false)
public class ShadowOrsdp1Validator {
    private static final Pattern RECEIPT_NUMBER = Pattern.compile("[0-9]{6}");
    private static final Pattern COMPANY_CODE = Pattern.compile("[0-9A-Za-z]{1,32}");
    private static final Pattern HOSTNAME = Pattern.compile(
            "(?=.{1,253}$)[0-9A-Za-z]([0-9A-Za-z-]{0,61}[0-9A-Za-z])?(\\.[0-9A-Za-z]([0-9A-Za-z-]{0,61}[0-9A-Za-z])?)*");

    /** An absolute http or https URL with a host, and no query or fragment. */
    @Implementation
    protected static boolean nativeValidateBaseUrl(String baseUrl) {
        try {
            URI uri = new URI(baseUrl);
            String scheme = uri.getScheme();
            return ("http".equals(scheme) || "https".equals(scheme)) && uri.getHost() != null
                    && HOSTNAME.matcher(uri.getHost()).matches() && uri.getPort() <= 65535
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /** 0 for a code of 1 to 32 letters and digits. */
    @Implementation
    protected static int nativeValidateComapnyCode(String companyCode) {
        return companyCode != null && COMPANY_CODE.matcher(companyCode).matches() ? 0 : -1;
    }

    @Implementation
    protected static boolean nativeValidateReceiptNumber(String receiptNumber) {
        return receiptNumber != null && RECEIPT_NUMBER.matcher(receiptNumber).matches();
    }

    @Implementation
    protected static boolean nativeValidateProxyServer(String hostname, int port) {
        return hostname != null && HOSTNAME.matcher(hostname).matches() && port > 0 && port <= 65535;
    }
}
