/*
 * Exposes Wi-Fi control and scan results to uniapp JavaScript as a Weex module. init checks
 * location permission, asking for it through the host Activity when Wi-Fi is on. It also registers
 * one receiver for Wi-Fi state, network state and scan-result broadcasts. Scan results are
 * deduplicated into WifiBean entries in realWifiList and sorted. outPutData sends that list as
 * JSON to the callback stored by getWifiList, which is kept alive so it fires again on every
 * refresh. Connection broadcasts rewrite entry states so that the current network moves to the
 * front.
 */
package com.zennora.list;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.syrerix.SyrerixConst;
import com.syrerix.SyrerixUtils;
import com.syrerix.wifi.WifiSupport;
import com.taobao.weex.bridge.JSCallback;
import com.zennora.list.bean.WifiBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 扩展uniapp的组件
 */
public class Wifi extends WXSDKEngine.DestroyableModule {
    private static final String TAG = "Wifi";
    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Set by getWifiList and reused by every later outPutData; until it is set, list updates are
     * sent nowhere.
     */
    private JSCallback mJsCallback;
    /**
     * Non-null once init has registered it; destroy unregisters only when it is set.
     */
    private WifiBroadcastReceiver wifiReceiver;
    private boolean mHasPermission;
    /**
     * Shared list of scanned networks. sortScaResult rebuilds it, and the receiver and wifiListSet
     * rewrite its state labels.
     */
    List<WifiBean> realWifiList = new ArrayList<>();
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Only the receiver changes it, to connected or connecting. wifiListChange reuses the last
     * value when it reapplies states after a scan.
     */
    private int connectType = SyrerixConst.WIFI_STATE_IDLE;  //0：初始状态   1：连接成功   2：正在连接


    @Override
    public void destroy() {

        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, so destroy skips it when init never ran.
        if (wifiReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(wifiReceiver);
        }


    }


    /**
     * 方法都需要JSMethod注解 uiThread是否执行在主线程
     */
    @JSMethod(uiThread = true)
    public void init() {
        checkWifiPermission();
        // Registered once: a later init (as after the permission grant) only re-runs the check.
        if (wifiReceiver != null) {
            return;
        }
        wifiReceiver = new WifiBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        //这个监听wifi的打开与关闭，与wifi的连接无关
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        //wifi连接上与否
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //wifi列表变化后广播
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mWXSDKInstance.getContext().registerReceiver(wifiReceiver, intentFilter);
    }


    /**
     * 扫描Wifi
     */
    @JSMethod(uiThread = true)
    public void startScan() {
        // This only starts a scan; the results arrive later through SCAN_RESULTS_AVAILABLE_ACTION
        // in the receiver.
        WifiSupport.startScan(mWXSDKInstance.getContext());
    }


    /**
     * 权限检查
     */
    public void checkWifiPermission() {
        mHasPermission = checkPermission();
        //没有权限且wifi已打开，申请权限
        if (!mHasPermission && WifiSupport.isWifiEnable(mWXSDKInstance.getContext())) {
            requestPermission();
            //已有权限且wifi已打开，读取扫描结果
        }else if(mHasPermission&&WifiSupport.isWifiEnable((mWXSDKInstance.getContext()))){
            sortScaResult();

        }

    }


    /**
     * 开启wifi
     */
    @JSMethod(uiThread = true)
    public void openWifi() {
        WifiSupport.openWifi(mWXSDKInstance.getContext());
    }

    /**
     * 关闭wifi
     */
    @JSMethod(uiThread = true)
    public void closeWifi() {
        WifiSupport.closeWifi(mWXSDKInstance.getContext());
    }

    /**
     * wifi是否开启
     */
    @JSMethod(uiThread = false)
    public boolean isWifiEnable() {
        return WifiSupport.isWifiEnable(mWXSDKInstance.getContext());
    }


    /**
     * 扫描结果
     */
    @JSMethod(uiThread = true)
    public void getWifiList(JSCallback callback) {
        // The callback is stored so that later refreshes reach it too; if realWifiList is still
        // empty, nothing is sent now.
        this.mJsCallback = callback;
        outPutData();
    }

    /**
     * Rebuilds realWifiList from the latest scan, with names made unique by
     * WifiSupport.noSameName. Every entry starts as "未连接", and its level is WifiSupport.getLevel's
     * result as a string. The list is sorted after every add, so it is in WifiBean's order before
     * outPutData sends it.
     */
    public void sortScaResult() {
        List<ScanResult> scanResultList = WifiSupport.noSameName(WifiSupport.getWifiScanResult(mWXSDKInstance.getContext()));
        realWifiList.clear();
        if (!SyrerixUtils.isNullOrEmpty(scanResultList)) {
            for (int i = 0; i < scanResultList.size(); i++) {
                WifiBean wifiBean = new WifiBean();
                wifiBean.setWifiName(scanResultList.get(i).SSID);
                wifiBean.setState("未连接");
                wifiBean.setCapabilities(scanResultList.get(i).capabilities);
                wifiBean.setLevel(WifiSupport.getLevel(scanResultList.get(i).level) + "");
                realWifiList.add(wifiBean);
                //每次都要先排序一下  实时刷新
                Collections.sort(realWifiList);
            }
        }
        outPutData();
    }


    /**
     * 数据输出
     */
    private void outPutData() {
        // Sends nothing for an empty list or before getWifiList has run. The payload is
        // {"wifiList": [{wifiName, capabilities, state, level}, ...]}, and invokeAndKeepAlive lets
        // the same callback receive each later update.
        if (realWifiList.size() > 0 && mJsCallback != null) {
            JSONObject jsonObjectRes = new JSONObject();
            List<JSONObject> tempList = new ArrayList<>();
            for (int i = 0; i < realWifiList.size(); i++) {
                WifiBean wifiBeanTemp = realWifiList.get(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("wifiName", wifiBeanTemp.getWifiName());
                jsonObject.put("capabilities", wifiBeanTemp.getCapabilities());
                jsonObject.put("state", wifiBeanTemp.getState());
                jsonObject.put("level", wifiBeanTemp.getLevel());
                tempList.add(jsonObject);
            }

            jsonObjectRes.put("wifiList", tempList);
            mJsCallback.invokeAndKeepAlive(jsonObjectRes);
        }
    }


    /**
     * 当前链接的wifi信息
     */
    @JSMethod(uiThread = true)
    public void connectedWifiInfo(JSCallback callback) {
        WifiInfo wifiInfo = WifiSupport.getConnectedWifiInfo(mWXSDKInstance.getContext());
        JSONObject res = new JSONObject();
        // WifiInfo reports the SSID wrapped in double quotes, and these are stripped for wifiName.
        // If the SSID is null, the callback receives an empty object.
        if (wifiInfo.getSSID() != null) {
            res.put("wifiName", wifiInfo.getSSID()
                    .replace("\"", "")
                    .replace("\"", ""));
            res.put("IpAddress", intToIp(wifiInfo.getIpAddress()));
            res.put("rssi", wifiInfo.getRssi());
            res.put("macAddress", wifiInfo.getMacAddress());
            res.put("networkId", wifiInfo.getNetworkId());
            res.put("linkSpeed", wifiInfo.getLinkSpeed());
        }
        callback.invokeAndKeepAlive(res);
    }

    /**
     * 转换 IP 地址
     */
    private String intToIp(int ipInt) {
        // The int holds the address with the first octet in the low byte. For example, 0x0100A8C0
        // gives 192.168.0.1. Masking with 0xFF discards the sign bits that >> carries in.
        return new StringBuilder().append(ipInt & 0xFF).append(".").append((ipInt >> 8) & 0xFF).append(".")
                .append((ipInt >> 16) & 0xFF).append(".").append((ipInt >> 24) & 0xFF).toString();
    }


    /**
     * 连接指定wifi
     */
    @JSMethod(uiThread = false)
    public Boolean connectWifi(JSONObject jsonObject, JSCallback callback) {
        // Keys that are absent leave empty strings.
        String wifiName = "";
        String capabilities = "";
        String level = "";
        String wifiPassword = "";
        if (jsonObject.containsKey("wifiName")) {
            wifiName = jsonObject.getString("wifiName");
        }
        if (jsonObject.containsKey("level")) {
            level = jsonObject.getString("level");
        }
        if (jsonObject.containsKey("capabilities")) {
            capabilities = jsonObject.getString("capabilities");
        }
        if (jsonObject.containsKey("password")) {
            wifiPassword = jsonObject.getString("password");
        }

        WifiBean wifiBean = new WifiBean();
        wifiBean.setWifiName(wifiName);
        wifiBean.setLevel(level);
        wifiBean.setCapabilities(capabilities);

        boolean ret = false;
        // Open networks get a configuration with no password; other networks get the cipher taken
        // from capabilities, plus the given password. In both branches a saved configuration with
        // the same name is passed to addNetWork as it is, so the password is then not used. The
        // result is addNetWork's return value, and the callback is not invoked.
        if (WifiSupport.getWifiCipher(wifiBean.getCapabilities()) == WifiSupport.WifiCipherType.WIFICIPHER_NOPASS) {
            WifiConfiguration tempConfig = WifiSupport.isExsits(wifiBean.getWifiName(), mWXSDKInstance.getContext());
            if (tempConfig == null) {
                WifiConfiguration wifiCon = WifiSupport.createWifiConfig(wifiBean.getWifiName(), null,
                        WifiSupport.WifiCipherType.WIFICIPHER_NOPASS);
                ret = WifiSupport.addNetWork(wifiCon, mWXSDKInstance.getContext());
            } else {
                ret = WifiSupport.addNetWork(tempConfig, mWXSDKInstance.getContext());
            }
        } else {
            WifiConfiguration tempConfig = WifiSupport.isExsits(wifiName, mWXSDKInstance.getContext());
            if (tempConfig == null) {
                WifiConfiguration wifiCon = WifiSupport.createWifiConfig(wifiName, wifiPassword,
                        WifiSupport.getWifiCipher(capabilities)
                );
                ret = WifiSupport.addNetWork(wifiCon, mWXSDKInstance.getContext());
            } else {
                ret = WifiSupport.addNetWork(tempConfig, mWXSDKInstance.getContext());
            }
        }
        return ret;
    }


    /**
     * 断开wifi连接
     */
    @JSMethod(uiThread = false)
    public boolean disconnect() {
        return WifiSupport.disconnect(mWXSDKInstance.getContext());
    }




    /*--------------------------------权限-----------------------------------*/


    /**
     * 申请位置权限
     */
    private void requestPermission() {
        // The module context is cast to Activity, so the module must be hosted by an Activity. The
        // answer arrives in onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
        ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                NEEDED_PERMISSIONS,
                PERMISSION_REQUEST_CODE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Permission counts as granted only when grantResults is not empty (a cancelled
            // request) and no entry in it is denied.
            boolean granted = grantResults.length > 0;
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                mHasPermission = true;
                // Calling init again re-runs the permission check and reads the scan results now
                // that access is granted; the receiver stays the one registered the first time.
                init();
            } else {
                mHasPermission = false;
            }
        }
    }


    /**
     * Returns true only if both location permissions are granted; a single denied permission fails
     * the whole check.
     */
    private boolean checkPermission() {
        // 检查需要的权限是否被授权
        for (String permission : NEEDED_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // 仅授权某个权限是失败
                return false;
            }
        }
        return true;
    }




    /**
     * Keeps realWifiList in step with the system. Enabling Wi-Fi or new scan results rebuild the
     * list; connection changes relabel its entries.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // 这个监听wifi的打开与关闭，与wifi的连接无关
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        Log.d(TAG, "已经关闭");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        Log.d(TAG, "正在关闭");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        Log.d(TAG, "已经打开");
                        // Once Wi-Fi is on, the latest scan results are read and sent out.
                        sortScaResult();
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        Log.d(TAG, "正在打开");
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        Log.d(TAG, "未知状态");
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.d(TAG, "--NetworkInfo--" + networkInfo.toString());
                if (NetworkInfo.State.DISCONNECTED == networkInfo.getState()) {//wifi没连接上
                    Log.d(TAG, "wifi没连接上");
                    // Only the labels change here; nothing is sent until the next outPutData.
                    for (int i = 0; i < realWifiList.size(); i++) {
                        realWifiList.get(i).setState("未连接");
                    }
                } else if (NetworkInfo.State.CONNECTED == networkInfo.getState()) {//wifi连接上了
                    Log.d(TAG, "wifi连接上了");
                    // The SSID is read from WifiSupport rather than from the broadcast.
                    // connectType records the state so that wifiListChange can reapply it after a
                    // later scan.
                    WifiInfo wifiInfo = WifiSupport.getConnectedWifiInfo(mWXSDKInstance.getContext());
                    connectType = SyrerixConst.WIFI_STATE_CONNECTED;
                    wifiListSet(wifiInfo.getSSID(), connectType);
                } else if (NetworkInfo.State.CONNECTING == networkInfo.getState()) {//wifi正在连接
                    Log.d(TAG, "wifi正在连接");



                    WifiInfo wifiInfo = WifiSupport.getConnectedWifiInfo(mWXSDKInstance.getContext());
                    connectType = SyrerixConst.WIFI_STATE_CONNECTING;
                    wifiListSet(wifiInfo.getSSID(), connectType);



                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                //只会监听wifi列表是否发生变化，数据改变才会有广播
                Log.d(TAG, "网络列表变化了");
                wifiListChange();
            }
        }
    }




    /**
     * Runs on each scan-results broadcast. It rebuilds the list, which marks every entry as not
     * connected, then reapplies the last connectType to the network the device reports as current.
     */
    public void  wifiListChange(){

        sortScaResult();
        WifiInfo info = WifiSupport.getConnectedWifiInfo(mWXSDKInstance.getContext());
        if (info != null) {
            wifiListSet(info.getSSID(), connectType);
        }
    }


    /**
     * 正在连接   ，连接成功   状态设置
     * @param SSID
     * @param connectType
     */
    public void wifiListSet(String SSID,int connectType){
        // Returns without output when the list is empty. A copy of the matching entry, labelled
        // "已连接" for WIFI_STATE_CONNECTED and "正在连接" for any other value, takes index 0, and then
        // the list is sent.
        WifiBean wifiBeanHave = new WifiBean();
        if(SyrerixUtils.isNullOrEmpty(realWifiList)){
            return;
        }
        for (int i = 0; i < realWifiList.size(); i++) {
            realWifiList.get(i).setState("未连接");

        }
        //状态先改为未连接，再排序，只有一个已连接或者正在连接在第一个位置
        Collections.sort(realWifiList);
        int index=-1;
        for (int i = 0; i < realWifiList.size(); i++) {
            WifiBean wifiBean = realWifiList.get(i);
            //第一个连接状态的   ，即连接我们真正的高亮显示和高亮排序
            if(index==-1){
                // The name is wrapped in quotes to match WifiInfo's form: the entry Home matches
                // the SSID "\"Home\"", while an unquoted SSID never matches.
                if (("\"" + wifiBean.getWifiName() + "\"").equals(SSID)) {
                    wifiBeanHave.setLevel(wifiBean.getLevel());
                    wifiBeanHave.setWifiName(wifiBean.getWifiName());
                    wifiBeanHave.setCapabilities(wifiBean.getCapabilities());
                    if (connectType == SyrerixConst.WIFI_STATE_CONNECTED) {
                        wifiBeanHave.setState("已连接");
                    } else {
                        wifiBeanHave.setState("正在连接");
                    }
                    index=i;
                }
            }
        }
        if(index!=-1){
            // The entry is removed before the insert, because index refers to positions before the
            // insert shifts the list.
            realWifiList.remove(index);
            realWifiList.add(0,wifiBeanHave);
        }
        outPutData();


    }


}
