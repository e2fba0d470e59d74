// Part of the native-library stand-in (see Engine): the natives of orcp1.Codepage.
package stub.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.telvezo.orcp1.Codepage;

@Implements(value = Codepage.class, isInAndroidSdk = false)
public class ShadowCodepage {
    /** MS932 and UTF-8 are the codepages the chat carries. */
    @Implementation
    protected static boolean verifyCodepage(int codepage) {
        return codepage == Codepage.MS932 || codepage == Codepage.UTF_8;
    }
}
