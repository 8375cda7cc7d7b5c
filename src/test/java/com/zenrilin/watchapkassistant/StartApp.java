/*
 * Builds a complete scene and prints what the app shows. The web config serves version code 2 and
 * two apps, and the watch gets two extra packages and a few storage entries, including a link. It
 * then drives ConnectActivity to MainActivity, waiting at each step. A recursive walk prints every
 * visible text view.
 */
package com.zenrilin.watchapkassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrilin.watchapkassistant.activity.ConnectActivity;
import com.zenrilin.watchapkassistant.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import standin.WatchStandIn;

/**
 * The README's start command: the app as its host, Robolectric, runs it, against the watch and web
 * stand-ins on loopback. It prints what each screen shows: ConnectActivity with its update dialog, then
 * MainActivity once connected to the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // StartApp does not extend Hosts, so it has no before or after hooks and starts the
        // servers itself.
        Hosts.start();
        Hosts.serveApps(2, null);
        WatchStandIn watch = Hosts.watch();
        // Adds two packages to the watch before it starts, so MainActivity has installed apps to
        // show.
        watch.addPackage("com.example.weather", "com.example.weather.WeatherActivity");
        watch.addPackage("com.example.steps", "com.example.steps.StepsActivity");
        File storage = new File(Hosts.watchRoot, "storage/emulated/0");
        new File(storage, "Music").mkdirs();
        new File(storage, "Download").mkdirs();
        Files.write(new File(storage, "notes.txt").toPath(), "buy milk\n".getBytes("UTF-8"));
        // As in FilesTest, the link target is a path on the watch, under watchRoot.
        Files.createSymbolicLink(new File(storage, "Downloads").toPath(), Paths.get("/storage/emulated/0/Download"));
        // start returns the port the watch listens on; the same number is typed into the connect
        // form below.
        int port = watch.start();
        System.out.println("== the watch stand-in: ADB on 127.0.0.1:" + port);

        ConnectActivity connect = Hosts.launch();
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only an android.app.AlertDialog counts. A dialog of another class keeps the wait
                // going until the 20-second limit.
                return ShadowDialog.getLatestDialog() instanceof AlertDialog;
            }
        });
        print("ConnectActivity", connect.getWindow().getDecorView());
        print("its dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog is dismissed only after both dumps, so its text appears in the output.
        ShadowDialog.getLatestDialog().dismiss();

        System.out.println("== typing 127.0.0.1 and " + port + ", tapping 连接");
        Hosts.type(connect, "127.0.0.1", String.valueOf(port));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, Hosts.started(connect, MainActivity.class)).setup().get();
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the storage line has text and the app list has laid out the two rows
                // that serveApps lists. getChildCount counts laid-out child views, not adapter
                // items.
                return ((TextView) main.findViewById(R.id.tvDesc3)).getText().length() > 0
                        && ((ListView) main.findViewById(R.id.appList)).getChildCount() == 2;
            }
        });
        print("MainActivity", main.findViewById(android.R.id.content));
    }

    static void print(String screen, View root) {
        System.out.println("== " + screen + " shows:");
        print(root, "  ");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Prints the text if there is any, otherwise the hint in parentheses, otherwise
            // nothing. For example, an empty EditText with hint "port" prints "EditText: (port)".
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty()) {
                // Newlines become " / " so each view stays on one line; the about text prints as
                // "WatchApkAssistant / 版本：1.0".
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown.replace("\n", " / "));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the output is a flat list in tree order.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
