/*
 * Answers JS calls about runtime permissions by mapping the plugin's small permission ids to
 * Android permission strings and back. checkPermissions reports current grant states and an
 * overall code, and adds a Bluetooth entry that reflects whether the adapter is on.
 * requestPermissions clears the shared state list, asks the system for the mapped permissions
 * under request code 888, and may try to switch Bluetooth on. The system's answer arrives in
 * onRequestPermissionsResult for any request code. That handler appends one state per permission
 * and sends the whole list once through the stored callback.
 */
package com.syrerix.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syrerix.SyrerixLog;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限模块，获取系统权限信息，申请权限
 *
 */
public class SyrerixPermissionModule extends UniModule {
    private static final String TAG = "SyrerixPermission";
    /**
     * Reply JSON keys: states holds one object per entry with id and flag (FLAG_TRUE granted,
     * FLAG_FALSE not). denyFlag is added only when a denied permission needs no rationale
     * according to shouldShowRequestPermissionRationale.
     */
    private static final String KEY_STATES = "states";
    private static final String KEY_PERMISSION_ID = "id";
    private static final String KEY_PERMISSION_FLAG = "flag";
    private static final String KEY_PERMISSION_DENY_FLAG = "denyFlag";
    private static final String KEY_CODE = "code";
    private static final int FLAG_TRUE = 1;
    private static final int FLAG_FALSE = 0;

    /// 定义权限id
    private static final int PERMISSION_LOCATION = 0;       /// 定位信息
    /**
     * Only ids 0 to 2 map to Android permissions in getNativePermissionStringById. Id 5 is handled
     * as Bluetooth adapter state, and ids 3 and 4 map to no permission, so they produce no state
     * entries.
     */
    private static final int PERMISSION_STORAGE = 1;        /// 存储卡
    private static final int PERMISSION_MICROPHONE = 2;     /// 麦克风
    private static final int PERMISSION_GALLERY = 3;        /// 相册
    private static final int PERMISSION_NOTICE = 4;         /// 通知
    private static final int PERMISSION_BLUETOOTH = 5;      /// 蓝牙

    /**
     * Request code used by requestPermissions; requestPermission passes the permission id instead,
     * and the result handler reads neither.
     */
    private static final int REQUEST_CODE = 888;

    /**
     * Shared by requestPermissions and the result handler, which hold the module's lock while they
     * use it; requestPermissions clears it first, so a reply carries only the latest request's
     * states plus anything the result handler appends. checkPermissions builds its own list.
     */
    private final JSONArray permissionStates = new JSONArray();
    /**
     * Replaced by each requestPermissions call; the result handler invokes it once and then sets
     * it to null, while the Bluetooth-only reply keeps it alive.
     */
    private UniJSCallback requestCallback;

    /**
     * Builds a state per permission: the id comes from getIndexByPermission (-1 for a string
     * outside the three mapped ones), and the flag is 1 or 0. Example: RECORD_AUDIO denied with no
     * rationale appends {id:2, flag:0, denyFlag}.
     */
    @Override
    public synchronized void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a length mismatch nothing is appended and the stored callback stays pending.
        if (permissions.length != grantResults.length) {
            SyrerixLog.e(TAG, "权限列表长度跟授权结果列表长度不一致");
            return;
        }

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            JSONObject state = new JSONObject();
            state.put(KEY_PERMISSION_ID, getIndexByPermission(permission));

            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                state.put(KEY_PERMISSION_FLAG, FLAG_TRUE);
            } else {
                state.put(KEY_PERMISSION_FLAG, FLAG_FALSE);

                // Requires the instance context to be an Activity; the cast throws otherwise.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mUniSDKInstance.getContext(), permission)) {
                    SyrerixLog.d(TAG, "好好教育下用户，不给权限的结果");
                } else {
                    state.put(KEY_PERMISSION_DENY_FLAG, "");
                }
            }

            permissionStates.add(state);
        }

        // The whole shared list is sent, so a Bluetooth state that requestPermissions added
        // earlier is included.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_STATES, permissionStates);
        if (requestCallback != null) {
            requestCallback.invoke(jsonObject);
            // Clearing makes the reply one-shot; a later result without a new requestPermissions
            // call only appends to the list.
            requestCallback = null;
        }
    }

    /**
     * Reports states without asking the user. Example: ids [0, 5] with location granted and
     * Bluetooth off give code 1 and states [{id:0, flag:1}, {id:5, flag:0}]; the Bluetooth entry
     * always comes last.
     */
    @UniJSMethod(uiThread = false)
    public void checkPermissions(List<Integer> permissionIds, UniJSCallback callback) {
        JSONArray permissionStates = new JSONArray();

        // 总的授权结果码，
        // 0 --- 要授权的权限全部授权成功
        // 1 --- 有部分权限授权失败
        int code = 0;
        List<String> permissionList = new ArrayList<>();

        boolean needCheckBluetooth = false;
        for (int i = 0; i < permissionIds.size(); i++) {
            int permissionId = permissionIds.get(i);
            if (PERMISSION_BLUETOOTH == permissionId) {
                needCheckBluetooth = true;
            } else {
                permissionList.addAll(Arrays.asList(getNativePermissionStringById(permissionId)));
            }
        }

        for (int i = 0; i < permissionList.size(); i++) {
            String permission = permissionList.get(i);

            JSONObject state = new JSONObject();
            state.put(KEY_PERMISSION_ID, getIndexByPermission(permission));

            // Below API 23 permissions are granted at install, so each one is reported as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                    state.put(KEY_PERMISSION_FLAG, FLAG_TRUE);
                } else {
                    state.put(KEY_PERMISSION_FLAG, FLAG_FALSE);
                    code = 1;
                }
            } else {
                state.put(KEY_PERMISSION_FLAG, FLAG_TRUE);
            }

            permissionStates.add(state);
        }

        if (needCheckBluetooth) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            JSONObject state = new JSONObject();
            state.put(KEY_PERMISSION_ID, PERMISSION_BLUETOOTH);
            // A device without Bluetooth has no adapter and reports it off.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                state.put(KEY_PERMISSION_FLAG, FLAG_TRUE);
            } else {
                state.put(KEY_PERMISSION_FLAG, FLAG_FALSE);
                code = 1;
            }

            permissionStates.add(state);
        }

        JSONObject jsonObject = new JSONObject();
        // code is 1 when any state carries flag 0; per-permission results are in states.
        jsonObject.put(KEY_CODE, code);
        jsonObject.put(KEY_STATES, permissionStates);
        if (callback != null) {
            // invokeAndKeepAlive leaves the JS callback usable for further calls.
            callback.invokeAndKeepAlive(jsonObject);
        }
    }

    /**
     * Reads whether notifications are enabled for the app, apart from the permission ids.
     */
    @UniJSMethod(uiThread = false)
    public boolean checkNotificationPermission() {
        return NotificationManagerCompat.from(mUniSDKInstance.getContext()).areNotificationsEnabled();
    }

    /**
     * Where the reply comes from: with at least one mapped permission it arrives later from
     * onRequestPermissionsResult; with only Bluetooth it is sent at the end of this method; with
     * neither, no reply is sent.
     */
    @UniJSMethod(uiThread = false)
    public synchronized void requestPermissions(List<Integer> permissionIds, UniJSCallback callback) {
        requestCallback = callback;

        permissionStates.clear();

        List<String> permissionList = new ArrayList<>();

        boolean needCheckBluetooth = false;

        for (Integer permissionId : permissionIds) {
            if (PERMISSION_BLUETOOTH == permissionId) {
                needCheckBluetooth = true;
            } else {
                permissionList.addAll(Arrays.asList(getNativePermissionStringById(permissionId)));
            }
        }

        // The system request runs only when there is at least one permission to ask for.
        String[] p = new String[permissionList.size()];
        if (p.length > 0) {
            permissionList.toArray(p);
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), p, REQUEST_CODE);
        }

        // The result handler waits for the module's lock, so the bluetooth state is already in the
        // list when it appends to it and sends it, even when the result comes at once.
        if (needCheckBluetooth) {
            JSONObject state = new JSONObject();
            state.put(KEY_PERMISSION_ID, PERMISSION_BLUETOOTH);

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // enable() reports that turning the adapter on has started, not that it is already on.
            // A device without Bluetooth has no adapter and reports it off.
            if (bluetoothAdapter != null && bluetoothAdapter.enable()) {
                state.put(KEY_PERMISSION_FLAG, FLAG_TRUE);
            } else {
                state.put(KEY_PERMISSION_FLAG, FLAG_FALSE);
            }
            permissionStates.add(state);
        }

        // Without a system request no result will arrive, so the Bluetooth-only reply is sent
        // here.
        if (p.length == 0 && needCheckBluetooth) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_STATES, permissionStates);
            if (callback != null) {
                callback.invokeAndKeepAlive(jsonObject);
            }
        }
    }

    /**
     * Asks again for one permission and has no callback of its own. The permission id doubles as
     * the request code, and ids with no mapped permission return at once.
     */
    @UniJSMethod(uiThread = false)
    public void requestPermission(int permissionId) {
        String[] p = getNativePermissionStringById(permissionId);
        if (p.length == 0) {
            return;
        }

        Activity activity = (Activity) mUniSDKInstance.getContext();

        SyrerixLog.d(TAG, "继续提醒用户是否允许");
        ActivityCompat.requestPermissions(activity, p, permissionId);
    }

    /**
     * On API 26 and up this opens the app's notification settings. On API 21 to 25 only the
     * package and uid extras are set, with no action. Any exception from startActivity falls back
     * to the app details screen, reusing the same intent with its extras.
     */
    @UniJSMethod(uiThread = false)
    public void gotoNotificationSetting() {
        Context context = mUniSDKInstance.getContext();
        ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();
        String pkg = context.getPackageName();
        int uid = appInfo.uid;

        Intent intent = new Intent();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra("app_uid", uid);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra("app_package", pkg);
                intent.putExtra("app_uid", uid);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // setAction replaces any earlier action, and setData points the intent at this
            // package's details page.
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.putExtra("package", context.getPackageName());
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        }
    }

    /**
     * Returns an array so one id could map to several permissions; unmapped ids give an empty
     * array, which callers treat as nothing to request.
     */
    private String[] getNativePermissionStringById(int permissionId) {
        String[] permissions;
        switch (permissionId) {
            case PERMISSION_LOCATION:
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                break;
            case PERMISSION_STORAGE:
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                break;
            case PERMISSION_MICROPHONE:
                permissions = new String[]{Manifest.permission.RECORD_AUDIO};
                break;
            default:
                permissions = new String[0];
                break;
        }
        return permissions;
    }

    /**
     * Inverse of getNativePermissionStringById for the three mapped strings; returns -1 for
     * anything else.
     */
    private int getIndexByPermission(String permission) {
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            return PERMISSION_LOCATION;
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return PERMISSION_STORAGE;
        } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return PERMISSION_MICROPHONE;
        }

        return -1;
    }
}
