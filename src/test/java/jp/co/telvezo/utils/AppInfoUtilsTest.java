/*
 * Checks under Robolectric that getDisplayLabel throws NameNotFoundException for uid 54321 and a
 * package name that the test application's package manager has not installed.
 */
package jp.co.telvezo.utils;

import android.content.pm.PackageManager.NameNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoUtilsTest {

    /** A process whose uid has no package, as the running apps list may show. */
    @Test(expected = NameNotFoundException.class)
    public void labelOfAUidWithoutPackagesIsNotFound() throws Exception {
        new AppInfoUtils(RuntimeEnvironment.getApplication()).getDisplayLabel(54321, "com.example.gone");
    }
}
