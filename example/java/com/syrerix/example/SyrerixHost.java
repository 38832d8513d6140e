/*
 * Drives the plugin's modules and components from a text script inside Robolectric, taking the
 * place of both the uni-app runtime and the Android system. The constructor reads plugin names and
 * classes from package.json, runs the hooks class and builds an activity and a page instance. line
 * then turns each script line into either a host command or a module call. After every command,
 * system idles the main looper, answers any new permission request from the denied set and prints
 * started activities. Events, returns, callbacks and started intents all leave through the one out
 * consumer, one line each, and modules are made on first call and kept.
 */
package com.syrerix.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app runtime's part for this plugin under Robolectric: reads package.json, runs the
 * hooks class, gives the modules a page instance on an activity and calls them from a script of
 * page calls, one a line (see README). It answers for the system too: permission prompts, started
 * activities, Wi-Fi scans and connections, and a microphone that delivers audio in real time.
 */
public class SyrerixHost {
    /**
     * Receives every output line in the order things happen.
     */
    private final Consumer<String> out;
    private final Activity activity;
    private final UniSDKInstance instance;
    /**
     * Maps plugin name to class name from package.json; a repeated name keeps the last entry.
     */
    private final Map<String, String> classes = new HashMap<>();
    /**
     * Module instances by plugin name, made on first call and reused, so calls on one name share
     * state; only these receive permission results.
     */
    private final Map<String, Object> modules = new HashMap<>();
    /**
     * Permission names that later prompts answer with a denial; any other permission is granted. A
     * deny line affects only requests answered after it.
     */
    private final Set<String> denied = new HashSet<>();
    /**
     * Component host views in attach order, read back by getView(index).
     */
    private final List<View> views = new ArrayList<>();
    /**
     * The last permission request answered, compared by identity so each request is answered once
     * even though getLastRequestedPermission keeps returning it.
     */
    private ShadowActivity.PermissionsRequest answered;

    public SyrerixHost(Consumer<String> out) throws Exception {
        this.out = out;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Sleeping for the buffer's playing time paces reads like a live microphone: a
                    // 1280-byte read takes 80 ms. The bytes are left as they are and the full size
                    // is reported as read.
                    Thread.sleep(sizeInBytes / 16); // 8000 Hz, 16 bit: 16 bytes a millisecond
                } catch (InterruptedException ignored) {
                }
                return sizeInBytes;
            }
        });
        // package.json is read from the working directory; each entry of
        // _dp_nativeplugin.android.plugins gives a name and a class.
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        for (Object o : android.getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) o;
            classes.put(plugin.getString("name"), plugin.getString("class"));
        }
        Application application = RuntimeEnvironment.getApplication();
        ((UniAppHookProxy) Class.forName(android.getString("hooksClass")).getConstructor().newInstance()).onCreate(application);
        // setup takes the activity through create, start and resume, so components attach to a
        // running activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Global events from any module come out as "event name: json".
        instance = new UniSDKInstance(activity) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                out.accept("event " + eventName + ": " + JSON.toJSONString(params));
            }
        };
    }

    public Activity getActivity() {
        return activity;
    }

    public View getView(int index) {
        return views.get(index);
    }

    /** Runs one script line. */
    public void line(String line) throws Exception {
        // Splits at the first space only: "wait 300" gives command wait and rest 300; a line with
        // no arguments gets an empty rest.
        String[] words = line.trim().split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        switch (words[0]) {
            case "wait":
                // Polls every 10 ms, running system each time so callbacks and prompts are
                // answered while time passes; the body runs at least once even for "wait 0", which
                // is why this case returns before the final system call.
                long end = System.currentTimeMillis() + Long.parseLong(rest);
                do {
                    Thread.sleep(10);
                    system();
                } while (System.currentTimeMillis() < end);
                return;
            case "deny":
                denied.add(rest);
                return;
            case "component":
                // The name is looked up among package.json's plugins; an unknown name reaches
                // Class.forName(null) and throws.
                attach(Class.forName(classes.get(rest)));
                break;
            case "scan":
                List<ScanResult> results = new ArrayList<>();
                // rest holds "ssid,capabilities,level" entries joined by ";", e.g.
                // "home,[WPA2-PSK],-50;guest,[ESS],-80" gives two results with BSSIDs ending :00
                // and :01, both at 2412 MHz.
                for (String s : rest.split(";")) {
                    String[] f = s.split(",");
                    results.add(ShadowScanResult.newInstance(f[0], "02:00:00:00:00:0" + results.size(), f[1], Integer.parseInt(f[2]), 2412));
                }
                // Results are set before the broadcast so a receiver calling getScanResults sees
                // them.
                shadowOf(wifiManager()).setScanResults(results);
                activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                break;
            case "connected":
                // The connection info is set before the broadcast for the same reason; the
                // broadcast carries a connected Wi-Fi NetworkInfo.
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(rest);
                shadowOf(wifiManager()).setConnectionInfo(info);
                NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                        .putExtra(WifiManager.EXTRA_NETWORK_INFO, networkInfo));
                break;
            default:
                // Any other command is Module.method: the name is what precedes the first dot, and
                // rest is wrapped in brackets and parsed as a JSON array, so
                // Syrerix-AVModule.stopStream "DEV1" calls stopStream with ["DEV1"]. A command
                // with no dot throws StringIndexOutOfBoundsException.
                int dot = words[0].indexOf('.');
                call(words[0].substring(0, dot), words[0].substring(dot + 1), JSON.parseArray("[" + rest + "]"));
        }
        // Every command but wait ends by running the looper and answering the system, so its
        // effects print before the next line runs.
        system();
    }

    /**
     * Invokes the first public method found with this name that carries UniJSMethod or JSMethod,
     * and throws NoSuchMethodException when none does.
     */
    private void call(String name, String methodName, JSONArray values) throws Exception {
        Object module = modules.get(name);
        if (module == null) {
            // Uses the module's public no-argument constructor, then sets the page instance before
            // any method runs.
            module = Class.forName(classes.get(name)).getConstructor().newInstance();
            ((UniModule) module).mUniSDKInstance = instance;
            if (module instanceof WXSDKEngine.DestroyableModule) {
                ((WXSDKEngine.DestroyableModule) module).mWXSDKInstance = instance;
            }
            modules.put(name, module);
        }
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName)
                    || (!method.isAnnotationPresent(UniJSMethod.class) && !method.isAnnotationPresent(JSMethod.class))) {
                continue;
            }
            String tag = name + "." + methodName;
            Type[] types = method.getGenericParameterTypes();
            Object[] args = new Object[types.length];
            // i walks the parameters and v the JSON values; callback parameters take no value, so
            // for (String, UniJSCallback) with ["x"] the string gets "x" and the callback a
            // PageCallback. Values beyond the other parameters are ignored.
            for (int i = 0, v = 0; i < types.length; i++) {
                if (types[i] == UniJSCallback.class || types[i] == JSCallback.class) {
                    args[i] = new PageCallback(tag);
                } else {
                    // fastjson converts each value to the parameter's generic type, e.g. a JSON
                    // object into a bean or JSONObject.
                    args[i] = values.getObject(v++, types[i]);
                }
            }
            // An exception thrown by the method arrives wrapped in InvocationTargetException.
            Object ret = method.invoke(module, args);
            // Void methods print nothing; others print "return name.method: json", including a
            // null result.
            if (method.getReturnType() != void.class) {
                out.accept("return " + tag + ": " + JSON.toJSONString(ret));
            }
            return;
        }
        throw new NoSuchMethodException(name + "." + methodName);
    }

    /** Attaches the component's view to the activity, as the window would, and creates its surfaces. */
    private void attach(Class<?> componentClass) throws Exception {
        // Calls the first public constructor found with the page instance and two nulls.
        UniComponent<?> component = (UniComponent<?>) componentClass.getConstructors()[0].newInstance(instance, null, null);
        View view = component.getHostView();
        // setContentView replaces what the activity showed, but earlier views stay in views.
        activity.setContentView(view);
        views.add(view);
        surfaces(view, true);
    }

    /** Robolectric's window does not run the surface callbacks: created (with a size) or destroyed. */
    public static void surfaces(View view, boolean created) {
        // Depth-first: each SurfaceView's registered callbacks run, ViewGroups recurse into every
        // child, and other views are passed over.
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                if (created) {
                    callback.surfaceCreated(holder);
                    // A created surface always reports RGBA_8888 at 640 by 480.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    /** Runs the main looper and answers what the plugin asked of the system. */
    private void system() {
        // Runs the tasks queued on the main looper, so broadcasts and posted work happen now.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            // Each permission is also granted or denied on the application, so later permission
            // checks agree with the results; -1 and 0 are PackageManager's PERMISSION_DENIED and
            // PERMISSION_GRANTED.
            for (int i = 0; i < results.length; i++) {
                boolean deny = denied.contains(request.requestedPermissions[i]);
                if (deny) {
                    shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions[i]);
                } else {
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
                }
                results[i] = deny ? -1 : 0;
            }
            // Only modules already created hear the result.
            for (Object module : modules.values()) {
                ((UniModule) module).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            // Idled again so work posted while handling the result runs before started activities
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains every started intent in order, printing each one's URI.
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) { // the system's prompt, answered above
                out.accept("started " + intent.toUri(0));
            }
        }
    }

    private WifiManager wifiManager() {
        return (WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
    }

    /**
     * Given to module methods for each callback parameter; every invoke prints a line tagged with
     * module and method, so repeated calls print repeated lines.
     */
    private class PageCallback implements UniJSCallback, JSCallback {
        private final String tag;

        PageCallback(String tag) {
            this.tag = tag;
        }

        @Override
        public void invoke(Object data) {
            out.accept("callback " + tag + ": " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Keep-alive calls print the same way as one-off calls.
            invoke(data);
        }
    }

    /** The script runs inside Robolectric's sandbox, which its runner sets up. */
    @RunWith(RobolectricTestRunner.class)
    public static class Script {
        @Test
        public void run() throws Exception {
            SyrerixHost host = new SyrerixHost(System.out::println);
            // Lines run in order; the first exception fails the test and later lines do not run.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("syrerix.script")))) {
                host.line(line);
            }
        }
    }

    public static void main(String[] args) {
        // args[0] is the script path; the property carries it to Script, which JUnit constructs
        // itself.
        System.setProperty("syrerix.script", args[0]);
        Result result = new JUnitCore().run(Script.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits 0 only when the script ran without failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
