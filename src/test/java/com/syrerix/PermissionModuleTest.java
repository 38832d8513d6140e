/*
 * Drives the permission module through the example host with script lines and compares what it
 * writes to the page. Each test sets Robolectric shadow state first, such as granted permissions,
 * a rationale flag, or a Bluetooth adapter that is on or missing. It then checks the JSON states
 * per numeric id, the permission asked of the activity, or the settings intent that was started.
 */
package com.syrerix;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The permission module as the page calls it. */
public class PermissionModuleTest extends PluginPage {

    @Test
    public void checkPermissionsReportsEachState() throws Exception {
        // Only fine location is granted, so id 0 reports flag 1 and ids 1 and 2 report flag 0. Id
        // 3 is asked for but gets no entry in the answer.
        shadowOf(host.getActivity().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An enabled adapter is what makes id 5 come back with flag 1.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The notification check answers with a return line, not a callback, so its result is the
        // method's direct value.
        run("Syrerix-PermissionModule.checkPermissions [0,1,2,3,5]", "Syrerix-PermissionModule.checkNotificationPermission");
        assertEquals(Arrays.asList(
                "callback Syrerix-PermissionModule.checkPermissions: {\"code\":1,\"states\":[{\"flag\":1,\"id\":0},"
                        + "{\"flag\":0,\"id\":1},{\"flag\":0,\"id\":2},{\"flag\":1,\"id\":5}]}",
                "return Syrerix-PermissionModule.checkNotificationPermission: true"), page);
    }

    @Test
    public void requestPermissionsAnswersWithTheUsersChoice() throws Exception {
        // With a rationale still to show, storage is a denial the system may ask about again. That
        // is why id 1 comes back without a denyFlag while the audio denial for id 2 has one.
        shadowOf(host.getActivity().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        run("deny android.permission.RECORD_AUDIO", "deny android.permission.WRITE_EXTERNAL_STORAGE",
                "Syrerix-PermissionModule.requestPermissions [0,1,2,5]");
        // denyFlag only where the system will not ask again; bluetooth is switched on at the request
        assertEquals(Arrays.asList("callback Syrerix-PermissionModule.requestPermissions: {\"states\":[{\"flag\":1,\"id\":5},"
                + "{\"flag\":1,\"id\":0},{\"flag\":0,\"id\":1},{\"denyFlag\":\"\",\"flag\":0,\"id\":2}]}"), page);

        page.clear();
        // Asking for id 5 alone yields only its own entry, and without the code field that
        // checkPermissions adds.
        run("Syrerix-PermissionModule.requestPermissions [5]");
        assertEquals(Arrays.asList("callback Syrerix-PermissionModule.requestPermissions: {\"states\":[{\"flag\":1,\"id\":5}]}"), page);
    }

    @Test
    public void bluetoothWithoutAnAdapterIsReportedOff() throws Exception {
        // The supported flag is static shadow state, so the finally block puts it back even when a
        // call throws.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            run("Syrerix-PermissionModule.checkPermissions [5]", "Syrerix-PermissionModule.requestPermissions [5]");
        } finally {
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
        assertEquals(Arrays.asList("callback Syrerix-PermissionModule.checkPermissions: {\"code\":1,\"states\":[{\"flag\":0,\"id\":5}]}",
                "callback Syrerix-PermissionModule.requestPermissions: {\"states\":[{\"flag\":0,\"id\":5}]}"), page);
    }

    @Test
    public void requestPermissionAsksForTheMappedPermission() throws Exception {
        ShadowActivity activity = shadowOf(host.getActivity());
        // Id 4 maps to no permission, so nothing reaches the activity.
        run("Syrerix-PermissionModule.requestPermission 4");
        assertNull(activity.getLastRequestedPermission());

        run("Syrerix-PermissionModule.requestPermission 2");
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, activity.getLastRequestedPermission().requestedPermissions);
        // The request code is the id itself, 2 here.
        assertEquals(2, activity.getLastRequestedPermission().requestCode);
    }

    @Test
    public void gotoNotificationSettingOpensTheAppsNotificationSettings() throws Exception {
        run("Syrerix-PermissionModule.gotoNotificationSetting");
        assertEquals(1, page.size());
        // The intent is recorded in URI form, so index 0 shows the line starts with the settings
        // action. The package travels as a string extra, which the URI marks with an S. prefix.
        assertEquals(0, page.get(0).indexOf("started #Intent;action=android.settings.APP_NOTIFICATION_SETTINGS;"));
        assertEquals(true, page.get(0).contains("S.android.provider.extra.APP_PACKAGE=" + host.getActivity().getPackageName() + ";"));
    }
}
