/*
 * Checks the app's web-backed features against the server that Hosts serves: the update check when
 * ConnectActivity launches, the featured-app list on MainActivity's second tab and an install from
 * it, a download from an address where nothing listens, and UploadFileToWf copying a local file to
 * the watch through the server's downloadFile path with curl. serveApps is called with a version
 * number first, and the dialog only appears when 2 is served, while 1 produces none.
 */
package com.zenrilin.watchapkassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.zenrilin.watchapkassistant.activity.ConnectActivity;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.adb.task.UploadFileToWf;
import com.zenrilin.watchapkassistant.util.MD5Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebTest extends Hosts {
    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        Hosts.serveApps(2, null);
        ConnectActivity connect = Hosts.launch();
        // The update dialog shows up asynchronously, so the test waits until any AlertDialog
        // exists.
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("发现新版本2.0,是否安装？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, so the started activity
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(connect).getNextStartedActivity();
        // Other intents may have been started first; getNextStartedActivity is drained until the
        // ACTION_VIEW one comes up.
        while (!Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(connect).getNextStartedActivity();
        }
        // Accepting the update opens a view intent on the APK address served by Hosts.
        assertEquals(Hosts.base + "apps/WatchApkAssistant.apk", view.getDataString());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        Hosts.serveApps(1, null);
        Hosts.launch();
        // Fifty rounds of a 20 ms sleep plus a looper idle give the update check about one second
        // to finish before the test asserts that no dialog appeared.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Opens 精选应用, waits for its rows, taps the row and confirms the install. */
    static ListView install(MainActivity main, int row) throws Exception {
        ((TabLayout) main.findViewById(R.id.mTabs)).getTabAt(1).select();
        final ListView list = main.findViewById(R.id.appList);
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two rows with an image in the second row mean that the list and its icons have
                // loaded, so tapping and reading row text is meaningful.
                return list.getChildCount() == 2 && ((ImageView) list.getChildAt(1).findViewById(R.id.ivImage)).getDrawable() != null;
            }
        });
        list.performItemClick(null, row, row);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message is built from the tapped row's name after the "confirm install"
        // prefix.
        assertEquals("是否确认安装" + ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText(), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return list;
    }

    @Test
    public void featuredAppInstallsOnTheWatch() throws Exception {
        Hosts.serveApps(1, null);
        WatchStandIn watch = Hosts.watch();
        MainActivity main = Hosts.connect(watch);
        ListView list = install(main, 0);
        // Row 1 is the Notes entry with its description and install button, while installing row 0
        // puts com.example.watchclock on the watch.
        assertEquals("Notes", ((TextView) list.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        assertEquals("Quick notes", ((TextView) list.getChildAt(1).findViewById(R.id.tvDesc)).getText().toString());
        assertEquals("安装", ((TextView) list.getChildAt(1).findViewById(R.id.eventBtn)).getText().toString());
        Hosts.toast("安装完成");
        assertTrue(watch.run("pm list packages -3").contains("package:com.example.watchclock\n"));
        assertEquals("", watch.run("ls /data/local/tmp"));
    }

    @Test
    public void unreachableDownloadInstallsNothing() throws Exception {
        // Binding port 0 picks a free port, and closing it again leaves nothing listening there,
        // so downloading the Notes address gets a refused connection.
        ServerSocket free = new ServerSocket(0);
        free.close();
        Hosts.serveApps(1, "http://127.0.0.1:" + free.getLocalPort() + "/Notes.apk");
        WatchStandIn watch = Hosts.watch();
        MainActivity main = Hosts.connect(watch);
        install(main, 1);
        Hosts.toast("安装失败：文件推送失败，请关闭蓝牙后重试");
        // After the failed push no third-party package is present, so the listing is empty.
        assertEquals("", watch.run("pm list packages -3"));
    }

    @Test
    public void withoutPhoneAddressTheFileGoesThroughTheFileServer() throws Exception {
        WatchStandIn watch = Hosts.watch();
        Hosts.connect(watch);
        File file = new File(Hosts.webRoot, "upload.bin");
        // The bytes include 0, 0xfe and a newline, so any text conversion along the way would show
        // up in the byte comparison below.
        byte[] bytes = {0, 1, (byte) 0xfe, 'a', '\n'};
        Files.write(file.toPath(), bytes);
        BluetoothAdapter.getDefaultAdapter().disable();
        // With Bluetooth off, upload succeeds by having the watch run curl on the server's
        // downloadFile address keyed by the file's MD5 hash, with a 5-second connect timeout.
        assertTrue(new UploadFileToWf().upload(AdbManager.getInstance().getAdbCmdManager(), file.getPath(),
                "/data/local/tmp/upload.bin", null, null, null));
        assertArrayEquals(bytes, Files.readAllBytes(new File(Hosts.watchRoot, "data/local/tmp/upload.bin").toPath()));
        assertTrue(watch.commands().contains("curl -o '/data/local/tmp/upload.bin' '" + Hosts.base + "downloadFile/"
                + MD5Util.getFileMD5(file.getPath()) + "' --connect-timeout 5"));

        // With Bluetooth on again, the same upload to another path returns false.
        BluetoothAdapter.getDefaultAdapter().enable();
        assertFalse(new UploadFileToWf().upload(AdbManager.getInstance().getAdbCmdManager(), file.getPath(),
                "/data/local/tmp/other.bin", null, null, null));
    }
}
