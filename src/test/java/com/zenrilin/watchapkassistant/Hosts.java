package com.zenrilin.watchapkassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;

import com.zenrilin.watchapkassistant.activity.ConnectActivity;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.WatchStandIn;
import standin.WebStandIn;

/**
 * What the tests run the app against: the web and file server stand-in, one for the whole run since the
 * app reads its address once, and a watch stand-in for each test, on loopback. Tests that extend it
 * start and stop them around each test.
 */
public class Hosts {
    static File webRoot;
    static String base;
    static WebStandIn web;
    static File watchRoot;
    static WatchStandIn watch;

    /**
     * Before any app code: the app's server addresses point at the web stand-in, and the phone has
     * external storage as a device has.
     */
    static synchronized void start() throws IOException {
        ShadowEnvironment.addExternalDir(Files.createTempDirectory("sdcard").toString());
        if (web == null) {
            webRoot = Files.createTempDirectory("web").toFile();
            new File(webRoot, "apps").mkdirs();
            web = new WebStandIn(webRoot);
            base = "http://127.0.0.1:" + web.start() + "/";
            System.setProperty("watchapkassistant.base_url", base);
            System.setProperty("watchapkassistant.file_server_url", base);
        }
    }

    /**
     * The web server's config: app_version with the given code, and an applist of two apps whose
     * icons and APKs it serves from apps/ (the second app's download URL being the given one, if any).
     */
    static void serveApps(int versionCode, String secondDownload) throws IOException {
        File json = new File(webRoot, "config/json");
        json.mkdirs();
        Files.write(new File(json, "app_version").toPath(), ("{\"code\":" + versionCode + ",\"version\":\"2.0\",\"downloadurl\":\""
                + base + "apps/WatchApkAssistant.apk\"}").getBytes("UTF-8"));
        String[][] apps = {{"Clock", "com.example.watchclock", base + "apps/Clock.apk", "A clock face"},
                {"Notes", "com.example.watchnotes", secondDownload != null ? secondDownload : base + "apps/Notes.apk", "Quick notes"}};
        StringBuilder list = new StringBuilder("{\"list\":[");
        for (String[] app : apps) {
            Files.copy(Hosts.class.getResourceAsStream("/apps/" + app[0] + ".apk"), new File(webRoot, "apps/" + app[0] + ".apk").toPath(), REPLACE_EXISTING);
            Files.copy(Hosts.class.getResourceAsStream("/apps/" + app[0] + ".png"), new File(webRoot, "apps/" + app[0] + ".png").toPath(), REPLACE_EXISTING);
            list.append(list.length() > 9 ? "," : "").append("{\"name\":\"").append(app[0]).append("\",\"desc\":\"").append(app[3])
                    .append("\",\"icon\":\"").append(base).append("apps/")
                    .append(app[0]).append(".png\",\"type\":\"安装\",\"packagename\":\"").append(app[1])
                    .append("\",\"downloadurl\":\"").append(app[2]).append("\"}");
        }
        Files.write(new File(json, "applist").toPath(), list.append("]}").toString().getBytes("UTF-8"));
    }

    /** A watch (its folder in watchRoot) whose folder has /data/local/tmp and /storage/emulated/0. */
    static WatchStandIn watch() throws IOException {
        watchRoot = Files.createTempDirectory("watch").toFile();
        new File(watchRoot, "data/local/tmp").mkdirs();
        new File(watchRoot, "storage/emulated/0").mkdirs();
        watch = new WatchStandIn(watchRoot, "Watch W1", "8.1.0", 320);
        return watch;
    }

    /** After each test: the app lets go of the watch, and the watch stops. */
    static void stop() throws Exception {
        if (AdbManager.getInstance() != null && AdbManager.getInstance().isConnectFlag()) {
            AdbManager.getInstance().disconnect();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !AdbManager.getInstance().isConnectFlag();
                }
            });
        }
        if (watch != null) {
            watch.close();
            watch = null;
        }
    }

    /** The launcher, which opens ConnectActivity while there is no connection. */
    static ConnectActivity launch() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Robolectric.buildActivity(ConnectActivity.class, started(launcher, ConnectActivity.class)).setup().get();
    }

    /** Types the address into ConnectActivity and taps connect. */
    static void type(ConnectActivity connect, String ip, String port) {
        ((EditText) connect.findViewById(R.id.editTextAddress)).setText(ip);
        ((EditText) connect.findViewById(R.id.editTextPort)).setText(port);
        connect.findViewById(R.id.connect).performClick();
    }

    /** Connects to the watch as a user does and returns the MainActivity that opens. */
    static MainActivity connect(WatchStandIn watch) throws Exception {
        ConnectActivity connect = launch();
        type(connect, "127.0.0.1", String.valueOf(watch.start()));
        return Robolectric.buildActivity(MainActivity.class, started(connect, MainActivity.class)).setup().get();
    }

    /** Waits for the activity to start the given screen, passing over the others it starts. */
    static Intent started(final Activity activity, final Class<?> screen) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Opens the picker that the activity started for a result, taps its entries in turn (folders, then
     * a file) and hands its result back to the activity, as the host does.
     */
    static void pick(Activity activity, String... entries) {
        Intent request = pickerRequest(activity);
        LFilePickerActivity picker = Robolectric.buildActivity(LFilePickerActivity.class, request).setup().get();
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (String entry : entries) {
            for (int i = 0; i < list.getCount(); i++) {
                if (entry.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The picker that the activity started for a result, passing over the other screens it started. */
    static Intent pickerRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!LFilePickerActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        return request.intent;
    }

    @Before
    public void startHosts() throws IOException {
        start();
    }

    @After
    public void stopHosts() throws Exception {
        stop();
    }

    /** A task's callback that the test waits on. */
    static class Outcome implements AdbCmdCallback {
        volatile Object success;
        volatile Object error;

        @Override
        public void success(Object data) {
            success = data;
        }

        @Override
        public void error(Object data) {
            error = data;
        }

        @Override
        public void onStateChange(Object data) {
        }

        Outcome await() throws Exception {
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return success != null || error != null;
                }
            });
            return this;
        }
    }

    /** Waits for the toast to show. */
    static void toast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Runs the main looper until the condition holds, for up to 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
