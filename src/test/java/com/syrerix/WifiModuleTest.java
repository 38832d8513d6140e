/*
 * Runs both Wi-Fi modules through host script lines over Robolectric's shadowed WifiManager. The
 * scan, connected and deny lines set up scan results, the current network and denied permissions.
 * The module lines then answer on the page. Saved configurations are read back to check the key
 * management and key that each connect wrote.
 */
package com.syrerix;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both Wi-Fi modules as the page calls them, over Robolectric's WifiManager. */
public class WifiModuleTest extends PluginPage {

    private WifiManager wifiManager() {
        return (WifiManager) host.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
            // Saved configurations keep the SSID in double quotes, so the bare name is quoted
            // before comparing. The first match is returned, even after Home is connected twice.
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        throw new AssertionError("no saved " + ssid);
    }

    @Test
    public void scanGivesOneEntryPerNameStrongestFirst() throws Exception {
        // Each scan entry is a name, capabilities and a signal in dBm. The entry with an empty
        // name is dropped and the two Cafe entries become one. Home at level 4 comes before Cafe
        // at level 2.
        run("Syrerix-WifiModule.startScan", "scan Cafe,[ESS],-70;Home,[WPA2-PSK-CCMP][ESS],-50;Cafe,[ESS],-40;,[ESS],-30");
        assertEquals(Arrays.asList("callback Syrerix-WifiModule.startScan: {\"wifiList\":["
                + "{\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\",\"level\":\"4\",\"state\":0,\"wifiName\":\"Home\"},"
                + "{\"capabilities\":\"[ESS]\",\"level\":\"2\",\"state\":0,\"wifiName\":\"Cafe\"}]}"), page);
    }

    @Test
    public void scanWithWifiThatCannotBeSwitchedOnAnswersAtOnce() throws Exception {
        wifiManager().setWifiEnabled(false);
        // With Wi-Fi off and not switchable, the scan answers code -1 at once instead of waiting
        // for results.
        shadowOf(wifiManager()).setWifiModifiable(false); // as on Android 10 and later
        run("Syrerix-WifiModule.startScan");
        assertEquals(Arrays.asList("callback Syrerix-WifiModule.startScan: {\"msg\":\"wifi未打开\",\"code\":-1}"), page);
    }

    @Test
    public void connectWifiAddsAndEnablesTheNetwork() throws Exception {
        run("Syrerix-WifiModule.connectWifi {\"wifiName\":\"Cafe\",\"password\":\"\",\"capabilities\":\"[ESS]\"}",
                "Syrerix-WifiModule.connectWifi {\"wifiName\":\"Home\",\"password\":\"secret\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\"}",
                "Syrerix-WifiModule.connectWifi {\"wifiName\":\"Home\",\"password\":\"secret\",\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\"}",
                "Syrerix-WifiModule.connectWifi {\"wifiName\":\"Home\"}");
        // The first three calls each return true. The last, which lacks a password and
        // capabilities, first sends a -1 callback echoing its options and then returns false, so
        // four calls give five lines.
        assertEquals(Arrays.asList("return Syrerix-WifiModule.connectWifi: true", "return Syrerix-WifiModule.connectWifi: true",
                "return Syrerix-WifiModule.connectWifi: true",
                "callback Syrerix-WifiModule.connectWifi: {\"msg\":\"参数不合法\",\"code\":-1,\"options\":{\"wifiName\":\"Home\"}}",
                "return Syrerix-WifiModule.connectWifi: false"), page);
        assertTrue(saved("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // The pre-shared key is stored in quotes, as WifiConfiguration takes a passphrase.
        assertEquals("\"secret\"", saved("Home").preSharedKey);
        assertTrue(saved("Home").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertTrue(shadowOf(wifiManager()).getLastEnabledNetwork().second); // enabled and connecting
    }

    @Test
    public void wifiSwitchPermissionAndConnectionInfo() throws Exception {
        // closeWifi and openWifi write nothing to the page. Only the two isWifiEnable returns and
        // the later callbacks appear.
        run("Syrerix-WifiModule.closeWifi", "Syrerix-WifiModule.isWifiEnable", "Syrerix-WifiModule.openWifi",
                "Syrerix-WifiModule.isWifiEnable", "deny android.permission.ACCESS_COARSE_LOCATION",
                "Syrerix-WifiModule.checkLocationPermission", "connected Home", "Syrerix-WifiModule.connectedWifiInfo");
        assertEquals(Arrays.asList("return Syrerix-WifiModule.isWifiEnable: false", "return Syrerix-WifiModule.isWifiEnable: true",
                "callback Syrerix-WifiModule.checkLocationPermission: {\"code\":-1}",
                "callback Syrerix-WifiModule.connectedWifiInfo: {\"wifiName\":\"Home\"}"), page);

        page.clear();
        run("Syrerix-WifiModule.getWifiConfigure");
        assertTrue(page.get(0), page.get(0).startsWith("callback Syrerix-WifiModule.getWifiConfigure: {\"code\":0,\"data\":{"));
        // The SSID in the configure data keeps its quotes, escaped once for JSON and again for the
        // Java literal.
        assertTrue(page.get(0), page.get(0).contains("\"ssid\":\"\\\"Home\\\"\""));
    }

    @Test
    public void listModuleMarksTheConnectedNetworkFirst() throws Exception {
        run("scan Home,[WPA2-PSK-CCMP][ESS],-50;Cafe,[ESS],-70", "Zennora-Wifi.init", "Zennora-Wifi.getWifiList");
        // Both scanned networks start unconnected and are ordered by level, Home's 4 before Cafe's
        // 2.
        assertEquals("callback Zennora-Wifi.getWifiList: {\"wifiList\":["
                + "{\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\",\"wifiName\":\"Home\",\"level\":\"4\",\"state\":\"未连接\"},"
                + "{\"capabilities\":\"[ESS]\",\"wifiName\":\"Cafe\",\"level\":\"2\",\"state\":\"未连接\"}]}", page.get(0));

        page.clear();
        // No module call follows this line. Once Cafe is connected, the module pushes a fresh
        // getWifiList callback by itself, with Cafe moved to the front despite its lower level.
        // The test reads the last line.
        run("connected Cafe");
        assertEquals("callback Zennora-Wifi.getWifiList: {\"wifiList\":["
                + "{\"capabilities\":\"[ESS]\",\"wifiName\":\"Cafe\",\"level\":\"2\",\"state\":\"已连接\"},"
                + "{\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\",\"wifiName\":\"Home\",\"level\":\"4\",\"state\":\"未连接\"}]}", page.get(page.size() - 1));

        page.clear();
        // This connect has no password, yet the list module accepts it and saves an open network
        // with NONE key management.
        run("Zennora-Wifi.closeWifi", "Zennora-Wifi.isWifiEnable", "Zennora-Wifi.openWifi", "Zennora-Wifi.isWifiEnable",
                "Zennora-Wifi.connectWifi {\"wifiName\":\"Cafe\",\"capabilities\":\"[ESS]\"}", "Zennora-Wifi.connectedWifiInfo");
        List<String> expected = Arrays.asList("return Zennora-Wifi.isWifiEnable: false", "return Zennora-Wifi.isWifiEnable: true",
                "return Zennora-Wifi.connectWifi: true");
        // Only the prefix and the name of the connectedWifiInfo answer are fixed, so it is checked
        // by parts.
        assertEquals(expected, page.subList(0, 3));
        assertTrue(page.get(3), page.get(3).startsWith("callback Zennora-Wifi.connectedWifiInfo: {"));
        assertTrue(page.get(3), page.get(3).contains("\"wifiName\":\"Cafe\""));
        assertTrue(saved("Cafe").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void listModuleSendsEachUpdateOnceAfterThePermissionGrant() throws Exception {
        run("scan Cafe,[ESS],-70", "Zennora-Wifi.init", "Zennora-Wifi.getWifiList");
        page.clear();
        run("connected Cafe");
        // A single line here means the connection change produces one list update, not a repeat of
        // it.
        assertEquals(Arrays.asList("callback Zennora-Wifi.getWifiList: {\"wifiList\":["
                + "{\"capabilities\":\"[ESS]\",\"wifiName\":\"Cafe\",\"level\":\"2\",\"state\":\"已连接\"}]}"), page);
    }
}
