/*
 * Checks that ProxyUtils.getCurrentHttpProxyConfiguration returns null without throwing when Wi-Fi
 * reports a completed connection but the configured network list is null. The @Config annotation
 * installs the nested shadow in place of Robolectric's usual WifiManager shadow for every test in
 * this class. The test sets up enabled Wi-Fi and a COMPLETED supplicant state, so the null list is
 * the only unusual input.
 */
package jp.co.telvezo.net.proxy;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProxyUtilsTest.ShadowUnlistedWifiManager.class)
public class ProxyUtilsTest {

    /** A Wi-Fi whose configured networks the system does not list, as during a state change. */
    @Implements(WifiManager.class)
    public static class ShadowUnlistedWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // The tested case is null, not an empty list.
            return null;
        }
    }

    @Test
    public void unlistedNetworksGiveNoProxy() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Enabled Wi-Fi with a COMPLETED connection looks connected, so the null network list is
        // reached instead of an earlier not-connected exit.
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        assertNull(ProxyUtils.getCurrentHttpProxyConfiguration(context));
    }
}
