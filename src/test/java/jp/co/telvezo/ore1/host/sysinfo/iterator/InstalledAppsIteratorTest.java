/*
 * Installs the test app, an app with a styled label and an app that is later uninstalled into
 * Robolectric's package manager. It lets InstalledAppsIterator collect the list on its background
 * thread and then deletes one app before the list is read. The iteration must then give two
 * entries and end normally, one of them the styled app in its formatted form.
 */
package jp.co.telvezo.ore1.host.sysinfo.iterator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsIteratorTest {
    /** An app uninstalled before its sizes come, and one with a styled label, end the list as others do. */
    @Test
    public void listEndsWithGoneAndStyledApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The size permission is granted so the iterator can ask for package sizes.
        shadowOf(app).grantPermissions("android.permission.GET_PACKAGE_SIZE");
        PackageManager pm = app.getPackageManager();
        install(pm, pm.getPackageInfo(app.getPackageName(), 0));
        install(pm, app("a.styled", new SpannedString("Styled")));
        install(pm, app("a.gone", "Gone"));

        InstalledAppsIterator apps = new InstalledAppsIterator(app);
        assertTrue(apps.update());
        // update() collects on a thread kept in mThread, which becomes null once that thread has
        // finished.
        while (getField(apps, "mThread") != null) {
            Thread.sleep(10);
        }
        shadowOf(pm).deletePackage("a.gone");
        // Running the main looper delivers what is pending for the deleted package before the list
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> values = new ArrayList<String>();
        while (apps.hasNext()) {
            values.add(apps.next().getValue());
        }
        // Three apps were installed and one was deleted, so two remain. The styled label comes out
        // as its plain text, and the empty PackageStats gives data_size 0.
        assertEquals(2, values.size());
        assertTrue(values.contains("label=\"Styled\" package_name=\"a.styled\" data_size=\"0\""));
    }

    private static PackageInfo app(String name, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Marks the app as installed.
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    private static void install(PackageManager pm, PackageInfo info) {
        // Each package is registered with a PackageStats for its own name, which is where the
        // sizes come from.
        shadowOf(pm).addPackage(info, new PackageStats(info.packageName));
    }
}
