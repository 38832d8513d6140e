/*
 * Bridges JS calls to Android Wi-Fi: it checks location permissions, reads connection details,
 * scans for networks and connects through WifiSupport. A scan is asynchronous. startScan stores
 * the callback, makes sure Wi-Fi is on, registers the receiver and starts the scan. The receiver
 * turns the results into a sorted WifiBean list, replies once and unregisters itself. _callback is
 * shared by the permission flow and the scan flow, and each reply sets it to null. destroy
 * unregisters the receiver if a scan is still pending.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixConst;
import com.syrerix.SyrerixLog;
import com.syrerix.SyrerixUtils;
import com.syrerix.wifi.WifiBean;
import com.syrerix.wifi.WifiSupport;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 无线网模块
 *
 */
public class SyrerixWifiModule extends UniDestroyableModule {
    private static final String TAG = "SyreRix";

    /**
     * Pending JS callback for the permission request or the scan that is awaiting a reply. A new
     * call replaces any older one, and each reply path invokes it once and then sets it to null.
     */
    private UniJSCallback _callback;
    /**
     * Created once and registered on the application context per scan; it unregisters itself after
     * each scan-results broadcast, and destroy unregisters it while a scan is pending.
     */
    private WifiBroadcastReceiver wifiReceiver;
    /**
     * Rebuilt by sortScanResult on each results broadcast and sent as wifiList, so it holds only
     * the latest scan's beans.
     */
    private final List<WifiBean> list = new ArrayList<>();
    /**
     * Coarse and fine location are always requested together as one group.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * The result handler ignores any other request code.
     */
    private static final int REQUEST_CODE = 1;

    public SyrerixWifiModule() {
        // A single receiver instance lets each scan register it and lets destroy or onReceive
        // unregister that same object.
        wifiReceiver = new WifiBroadcastReceiver();
    }

    @Override
    public void destroy() {
        SyrerixLog.e(TAG, "wifi module destroy");
        try {
            mUniSDKInstance.getContext().getApplicationContext().unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered: no scan is pending.
        }
    }

    /**
     * 检查权限
     *
     * @param callback js回调
     */
    @UniJSMethod(uiThread = true)
    public void checkLocationPermission(UniJSCallback callback) {
        // Only the first missing permission decides the outcome. If no rationale is due, both
        // permissions are requested and the reply waits for the result handler; if a rationale is
        // due, code -1 is sent at once. Code 0 means both permissions are already granted.
        SyrerixLog.d(TAG, "wifi check location permission");

        Context context = mUniSDKInstance.getContext();
        // The instance context must be an Activity; the cast throws otherwise.
        Activity activity = (Activity) context;
        int nCode = 0;
        for (String permission : NEEDED_PERMISSIONS) {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, permission)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    ActivityCompat.requestPermissions(activity, NEEDED_PERMISSIONS, REQUEST_CODE);
                    //保存JS执行回调对象，授权结果返回后再回调
                    this._callback = callback;
                    return;
                } else {
                    nCode = -1;
                }
                // Stops at the first missing permission, so later entries are not inspected.
                break;
            }
        }

        if (callback != null) {
            //通过回调函数执行JS代码
            JSONObject result = new JSONObject();
            result.put("code", nCode);
            callback.invoke(result);
        }
    }


    /**
     * 获取当前链接wifi的信息
     *
     * @param callback js回调
     */
    @UniJSMethod(uiThread = true)
    public void connectedWifiInfo(final UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SyrerixLog.d(TAG, "wifi connected info: " + wifiInfo.toString());

        //通过回调函数执行JS代码
        JSONObject result = new JSONObject();
        // Android usually wraps the SSID in double quotes; replace drops every quote, so "Home" in
        // quotes becomes Home.
        if (wifiInfo.getSSID() != null)
            result.put("wifiName", wifiInfo.getSSID().replace("\"", "").replace("\"", ""));//wifi名称
        else
            result.put("wifiName", "<<None>>");

        if (callback != null)
            callback.invoke(result);
    }

    /**
     * 开始扫描wifi热点
     *
     * @param callback js回调
     */
    @UniJSMethod(uiThread = true)
    public void startScan(final UniJSCallback callback) {
        // Stored before the Wi-Fi check; if enabling Wi-Fi fails, the reply is code -1 at once.
        this._callback = callback;

        Context context = mUniSDKInstance.getContext();
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);

        // 必须打开系统wifi开关，不然有的手机无法扫描到wifi热点。
        if (!wifiManager.isWifiEnabled()) {
            // When setWifiEnabled reports failure, the scan is abandoned and the stored callback
            // is cleared after the error reply.
            boolean success = wifiManager.setWifiEnabled(true);
            if (!success) {
                SyrerixLog.e(TAG, "wifi enable system wifi switch failed");
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", "wifi未打开");
                if (callback != null) {
                    callback.invoke(result);
                }
                this._callback = null;
                return;
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        //let wifiModule receive wifi scan broadcast
        applicationContext.registerReceiver(wifiReceiver, intentFilter);
        // The return value of startScan is not read; the reply comes only from the receiver, and
        // nothing here waits or times out.
        wifiManager.startScan();
    }

    /**
     * 获取手机WIFI开关状态，返回状态true/false
     *
     * @return 手机WIFI开关状态，返回状态true/false
     */
    @UniJSMethod(uiThread = false)
    public boolean isWifiEnable() {
        Context context = mUniSDKInstance.getContext();
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        boolean enabled = wifiManager.isWifiEnabled();
        SyrerixLog.d(TAG, "wifi switch status:" + enabled);
        return enabled;
    }

    /**
     * 链接手机指定wifi，返回链接状态true/false
     *
     * @param options 链接wifi所需参数
     * @return 连接wifi状态，成功/第三方
     */
    @UniJSMethod(uiThread = false)
    public Boolean connectWifi(JSONObject options, final UniJSCallback callback) {
        // Maps the JS options onto WifiBean fields. A missing name or password is answered with
        // code -1 through the callback, which is invoked without a null check, so callback must be
        // non-null here.
        WifiBean wifiBean = JSONObject.toJavaObject(options, WifiBean.class);
        if (wifiBean.getWifiName() == null || wifiBean.getPassword() == null) {
            JSONObject result = new JSONObject();
            result.put("code", -1);//参数错误
            result.put("msg", "参数不合法");
            result.put("options", options);
            callback.invoke(result);
            return false;
        }

        Context context = mUniSDKInstance.getContext();
        // 已保存过的同名wifi直接复用其配置
        WifiConfiguration config = WifiSupport.isExsits(wifiBean.getWifiName(), context);
        if (config == null) {
            config = WifiSupport.createWifiConfig(wifiBean.getWifiName(), wifiBean.getPassword(),
                    WifiSupport.getWifiCipher(wifiBean.getCapabilities()));
        }
        // On this path the result is only the return value of addNetWork, and the callback is not
        // invoked.
        return WifiSupport.addNetWork(config, context);
    }

    @UniJSMethod(uiThread = false)
    public boolean disconnect() {
        return WifiSupport.disconnect(mUniSDKInstance.getContext());
    }

    /**
     * 获取wifi配置信息
     */
    @UniJSMethod(uiThread = true)
    public void getWifiConfigure(UniJSCallback callback) {
        // Always replies with code 0. rssi is the signal strength in dBm, and ip is the integer
        // address converted to text by SyrerixUtils.intToIp.
        SyrerixLog.d(TAG, "wifi get wifi configure");

        JSONObject jsResult = new JSONObject();
        JSONObject data = new JSONObject();

        Context context = mUniSDKInstance.getContext();
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        int rssi = wifiInfo.getRssi();
        String ip = SyrerixUtils.intToIp(wifiInfo.getIpAddress());
        String mac = wifiInfo.getMacAddress();
        data.put("ssid", ssid);
        data.put("rssi", rssi);
        data.put("ip", ip);
        data.put("mac", mac);

        jsResult.put("code", 0);
        jsResult.put("data", data);

        if (callback != null) {
            callback.invoke(jsResult);
        }
    }

    @UniJSMethod(uiThread = true)
    public void openWifi() {
        WifiSupport.openWifi(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = true)
    public void closeWifi() {
        WifiSupport.closeWifi(mUniSDKInstance.getContext());
    }

    private void sortScanResult(List<ScanResult> _list) {
        // Clearing first means an empty or duplicate-only scan leaves the list empty rather than
        // stale.
        list.clear();
        // 去掉重复的wifi名
        List<ScanResult> result = WifiSupport.noSameName(_list);
        if (SyrerixUtils.isNullOrEmpty(result)) {
            return;
        }

        for (int i = 0; i < result.size(); i++) {
            ScanResult scanResult = result.get(i);
            WifiBean bean = new WifiBean();
            bean.setWifiName(scanResult.SSID);
            bean.setState(SyrerixConst.WIFI_STATE_IDLE);
            bean.setCapabilities(scanResult.capabilities);
            // The level from WifiSupport.getLevel is stored as a string, built by appending an
            // empty string.
            bean.setLevel(WifiSupport.getLevel(scanResult.level) + "");
            list.add(bean);
            //排序
            Collections.sort(list);
        }
    }

    /**
     * Shows a dialog whose positive button opens the app's details page through openSettings; the
     * cancel button only closes it.
     */
    private void showSettingsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings(context);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    // navigating user to app settings
    private void openSettings(Context context) {
        // The context must be an Activity because of the cast below; request code 101 is not read
        // anywhere in this class.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        ((Activity) context).startActivityForResult(intent, 101);
    }

    //(wifi扫描结果)获取WIFI扫描结果的广播更新
    private class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            // Only scan-result broadcasts are handled; any other action is ignored and leaves the
            // receiver registered.
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                SyrerixLog.w(TAG, "wifi scan results available. List changed");
                List<ScanResult> scanResult = WifiSupport.getWifiScanResult(c);
                sortScanResult(scanResult);

                // With no pending callback the list is still rebuilt, but nothing is sent.
                if (_callback != null) {
                    //通过回调函数执行JS代码
                    JSONObject result = new JSONObject();
                    result.put("wifiList", list);
                    _callback.invoke(result);
                    _callback = null;
                }

                // After this, the next startScan must register again, and destroy's catch covers
                // the already-unregistered case.
                c.unregisterReceiver(wifiReceiver);
            }
        }
    }

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * isAvailable of the active network.
     */
    private boolean isNetworkConnected(Context context) {
        if (context == null) return false;
        final ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isAvailable();
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private void enableSystemWifiFunction(Context context, boolean isOn) {
        Context applicationContext = context.getApplicationContext();
        WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            boolean success = wifiManager.setWifiEnabled(isOn);
            if (!success)
                SyrerixLog.e(TAG, "wifi set system wifi enabled failed " + isOn);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (REQUEST_CODE != requestCode) {
            return;
        }

        // 0 when everything is granted, otherwise PERMISSION_DENIED (-1) for the first denied
        // entry, the same value checkLocationPermission uses. A cancelled request gives empty
        // arrays and reports PERMISSION_DENIED too.
        int nCode = permissions.length == 0 ? PackageManager.PERMISSION_DENIED : 0;
        // Stops at the first denied entry, so a single denial decides the code.
        for (int i = 0; i < permissions.length; i++) {
            int grantResult = grantResults[i];

            if (PackageManager.PERMISSION_DENIED == grantResult) {
                nCode = grantResult;
                break;
            }
        }

        // Sends the code once and clears the shared callback.
        if (this._callback != null) {
            //通过回调函数执行JS代码
            JSONObject result = new JSONObject();
            result.put("code", nCode);
            this._callback.invoke(result);
            this._callback = null;
        }
    }
}
