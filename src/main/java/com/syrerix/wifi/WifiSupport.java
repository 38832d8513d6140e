/*
 * Static helpers over the system WifiManager, each fetching the manager again from the application
 * context. They cover scanning and reading results, switching Wi-Fi, reading the current
 * connection, and building, adding and enabling network configurations. Scan results can go
 * through noSameName and getLevel for display. getWifiCipher maps a capabilities string to the
 * cipher type that createWifiConfig takes, and addNetWork registers and connects the result.
 * Failures are logged under the SyreRix tag and, where a method returns a value, reported as false
 * or null instead of thrown.
 */
package com.syrerix.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.syrerix.SyrerixLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * wifi工具类，封装WifiManager的常用操作
 */
@SuppressWarnings("deprecation")
public class WifiSupport {
    private static final String TAG = "SyreRix";

    /**
     * The three kinds createWifiConfig builds a configuration for.
     */
    public enum WifiCipherType {
        WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
    }

    private static WifiManager getWifiManager(Context context) {
        // Uses the application context, whatever context the caller passes.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 开始扫描wifi，结果通过SCAN_RESULTS_AVAILABLE_ACTION广播通知
     */
    public static boolean startScan(Context context) {
        boolean success = getWifiManager(context).startScan();
        if (!success) {
            SyrerixLog.w(TAG, "wifi start scan failed");
        }
        return success;
    }

    /**
     * wifi开关是否打开
     */
    public static boolean isWifiEnable(Context context) {
        return getWifiManager(context).isWifiEnabled();
    }

    /**
     * 打开wifi，已打开时不做处理
     */
    public static void openWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // When Wi-Fi is already on, setWifiEnabled is not called and nothing is logged.
        if (!wifiManager.isWifiEnabled()) {
            // From Android 10 apps cannot toggle Wi-Fi and this returns false.
            if (!wifiManager.setWifiEnabled(true)) {
                SyrerixLog.e(TAG, "wifi open failed");
            }
        }
    }

    /**
     * 关闭wifi，已关闭时不做处理
     */
    public static void closeWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager.isWifiEnabled()) {
            if (!wifiManager.setWifiEnabled(false)) {
                SyrerixLog.e(TAG, "wifi close failed");
            }
        }
    }

    /**
     * 获取wifi扫描结果
     */
    public static List<ScanResult> getWifiScanResult(Context context) {
        return getWifiManager(context).getScanResults();
    }

    /**
     * 去掉重复和空名称的wifi，同名保留第一个；null或空列表返回空列表
     */
    public static List<ScanResult> noSameName(List<ScanResult> oldSr) {
        List<ScanResult> newSr = new ArrayList<>();
        if (oldSr == null || oldSr.isEmpty()) {
            return newSr;
        }
        Set<String> names = new HashSet<>();
        for (ScanResult result : oldSr) {
            // TextUtils.isEmpty also rejects a null SSID, and names.add returns false for a
            // repeat, so [A, B, A, ""] becomes [A, B].
            if (!TextUtils.isEmpty(result.SSID) && names.add(result.SSID)) {
                newSr.add(result);
            }
        }
        return newSr;
    }

    /**
     * 信号强度等级 0~4，越大越强
     */
    public static int getLevel(int rssi) {
        // Thresholds are strict: -54 gives 4 but -55 gives 3, and -88 gives 1 but -89 gives 0.
        if (rssi > -55) {
            return 4;
        } else if (rssi > -67) {
            return 3;
        } else if (rssi > -78) {
            return 2;
        } else if (rssi > -89) {
            return 1;
        }
        return 0;
    }

    /**
     * 当前连接的wifi信息
     */
    public static WifiInfo getConnectedWifiInfo(Context context) {
        return getWifiManager(context).getConnectionInfo();
    }

    /**
     * 根据capabilities判断加密方式
     */
    public static WifiCipherType getWifiCipher(String capabilities) {
        // WEP is tested first, so a string naming both WEP and WPA gives WEP;
        // "[WPA2-PSK-CCMP][ESS]" gives WPA and "[ESS]" gives no password.
        if (TextUtils.isEmpty(capabilities)) {
            return WifiCipherType.WIFICIPHER_NOPASS;
        } else if (capabilities.contains("WEP")) {
            return WifiCipherType.WIFICIPHER_WEP;
        } else if (capabilities.contains("WPA") || capabilities.contains("PSK")) {
            return WifiCipherType.WIFICIPHER_WPA;
        } else {
            return WifiCipherType.WIFICIPHER_NOPASS;
        }
    }

    /**
     * 查找已保存的同名wifi配置，没有返回null
     */
    public static WifiConfiguration isExsits(String ssid, Context context) {
        // null when Wi-Fi is off; empty for ordinary apps from Android 10.
        List<WifiConfiguration> configs = getWifiManager(context).getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        // Saved SSIDs are stored inside double quotes, so home is compared as "\"home\"".
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * 创建wifi配置，SSID和密码需要加引号
     */
    public static WifiConfiguration createWifiConfig(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (type == WifiCipherType.WIFICIPHER_NOPASS) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == WifiCipherType.WIFICIPHER_WEP) {
            // Quotes mark the WEP key as a text passphrase rather than hex; it goes in slot 0,
            // which is also the transmit key.
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (type == WifiCipherType.WIFICIPHER_WPA) {
            // Quoted for the same reason as the WEP key; any other type, null included, leaves key
            // management unset.
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /**
     * 添加并连接wifi，两步都成功返回true
     */
    public static boolean addNetWork(WifiConfiguration config, Context context) {
        WifiManager wifiManager = getWifiManager(context);
        // addNetwork returns -1 on failure, and then enableNetwork is not tried.
        int netId = wifiManager.addNetwork(config);
        if (netId == -1) {
            SyrerixLog.e(TAG, "wifi add network failed " + config.SSID);
            return false;
        }
        // true asks the system to connect to this network, disabling the others.
        boolean enabled = wifiManager.enableNetwork(netId, true);
        if (!enabled) {
            SyrerixLog.e(TAG, "wifi enable network failed " + config.SSID);
        }
        return enabled;
    }

    /**
     * 断开当前wifi连接
     */
    public static boolean disconnect(Context context) {
        return getWifiManager(context).disconnect();
    }
}
