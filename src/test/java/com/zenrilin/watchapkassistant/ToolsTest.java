/*
 * Drives MainActivity end to end against the watch from Hosts: installing an APK picked from phone
 * storage and then opening it, rejecting a non-APK pick, failing to open a package the watch
 * lacks, choosing the watch folder the APK is pushed to, force-stopping third-party apps and
 * changing screen density. Each test acts through views and dialogs, then checks toasts, the
 * latest AlertDialog, the shell commands the watch recorded in watch.commands() and the live
 * output of watch.run. setUp takes the watch from Hosts before every test, and each test then
 * connects a MainActivity to it.
 */
package com.zenrilin.watchapkassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.leon.lfilepickerlibrary.ui.LFilePickerActivity;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.adb.task.AdbInstallApkTask;
import com.zenrilin.watchapkassistant.adb.task.AdbOpenAppTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest extends Hosts {
    WatchStandIn watch;

    @Before
    public void setUp() throws Exception {
        watch = Hosts.watch();
    }

    @Test
    public void installApkFromPhoneThenOpenIt() throws Exception {
        // Puts the bundled Clock.apk into Download on external storage so the picker can list it;
        // Files.copy without REPLACE_EXISTING throws if the file is already there, so the folder
        // must start without it.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.copy(getClass().getResourceAsStream("/apps/Clock.apk"), new File(download, "Clock.apk").toPath());
        MainActivity main = Hosts.connect(watch);

        main.findViewById(R.id.install).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Hosts.pick(main, "Download/", "Clock.apk");
        Hosts.toast("安装完成");
        // The folder of the picked file is stored under LAST_SELECT_FOLDER; the second pass at the
        // end relies on it as the picker's start path.
        assertEquals(download.getPath(), main.getSharedPre(MainActivity.LAST_SELECT_FOLDER));
        // The -3 flag lists only third-party packages, so the line proves the clock app got
        // installed, and the empty listing of /data/local/tmp shows the pushed APK did not stay
        // behind.
        assertTrue(watch.run("pm list packages -3").contains("package:com.example.watchclock\n"));
        assertEquals("", watch.run("ls /data/local/tmp"));
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        // trim drops any surrounding whitespace so only the message text of the result dialog is
        // compared.
        assertEquals("APK已成功安装！", ((TextView) shadowOf(result).getView()).getText().toString().trim());

        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Hosts.toast("启动成功");
        // The exact launch command, with the component quoted, must appear among the recorded
        // commands.
        assertTrue(watch.commands().contains("am start -n 'com.example.watchclock/.ClockActivity'"));

        main.findViewById(R.id.install).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(download.getPath(), Hosts.pickerRequest(main).getStringExtra(LFilePickerActivity.START_PATH));
    }

    @Test
    public void installMistakesAndUnknownAppAreTold() throws Exception {
        MainActivity main = Hosts.connect(watch);
        Intent picked = new Intent().putStringArrayListExtra("paths", new ArrayList<>(Arrays.asList("/sdcard/notes.txt")));
        // selectFile(null) opens the picker so that pickerRequest has an intent to answer; the
        // answer is a .txt path, which the app has to refuse with the "choose a correct apk file"
        // toast.
        main.selectFile(null);
        shadowOf(main).receiveResult(Hosts.pickerRequest(main), Activity.RESULT_OK, picked);
        Hosts.toast("请选择正确的apk文件");

        Hosts.Outcome open = new Hosts.Outcome();
        // Opening a package the watch does not have must end in the error text about failing to
        // get the launch class.
        new AdbOpenAppTask(AdbManager.getInstance().getAdbCmdManager(), open, "com.example.missing").start();
        assertEquals("启动类获取失败", open.await().error);
        // Neither failure above may reach the watch as a download (curl) or a start (am start).
        for (String command : watch.commands()) {
            assertFalse(command, command.startsWith("curl") || command.startsWith("am start"));
        }
    }

    @Test
    public void installFolderIsTmpElseSdcard0ElseAMadeTmp() throws Exception {
        // The test folds three cases into one: with no /data/local/tmp but an existing
        // /storage/sdcard0, the APK goes to sdcard0; with sdcard0 gone, /data/local/tmp/ is made
        // and used; with /data/local gone too, mkdir fails and its output ends up in the error.
        Hosts.serveApps(1, null);
        new File(Hosts.watchRoot, "data/local/tmp").delete();
        new File(Hosts.watchRoot, "storage/sdcard0").mkdirs();
        Hosts.connect(watch);
        AdbCmdManager manager = AdbManager.getInstance().getAdbCmdManager();
        String url = Hosts.base + "apps/Clock.apk";
        Hosts.Outcome sdcard = new Hosts.Outcome();
        new AdbInstallApkTask(manager, sdcard, null, null, "c.apk", url).start();
        assertEquals("安装完成", sdcard.await().success);
        assertTrue(watch.commands().contains("pm install -r '/storage/sdcard0/c.apk'"));

        // File.delete removes only an empty folder, so each delete here relies on the earlier
        // install having left the folder empty.
        new File(Hosts.watchRoot, "storage/sdcard0").delete();
        Hosts.Outcome made = new Hosts.Outcome();
        new AdbInstallApkTask(manager, made, null, null, "c.apk", url).start();
        assertEquals("安装完成", made.await().success);
        assertTrue(watch.commands().contains("mkdir /data/local/tmp/"));
        assertTrue(watch.commands().contains("pm install -r '/data/local/tmp/c.apk'"));

        new File(Hosts.watchRoot, "data/local/tmp").delete();
        new File(Hosts.watchRoot, "data/local").delete();
        Hosts.Outcome failed = new Hosts.Outcome();
        new AdbInstallApkTask(manager, failed, null, null, "c.apk", url).start();
        // The parent /data/local is missing, so mkdir cannot make tmp and the task reports the
        // mkdir message after the folder-creation prefix.
        assertEquals("文件夹创建失败：mkdir: '/data/local/tmp/': No such file or directory", failed.await().error);
    }

    @Test
    public void cleanStopsEveryThirdPartyApp() throws Exception {
        watch.addPackage("com.example.weather", "com.example.weather.WeatherActivity");
        watch.addPackage("com.example.steps", "com.example.steps.StepsActivity");
        MainActivity main = Hosts.connect(watch);
        // Every package added above must get its own quoted force-stop command.
        main.findViewById(R.id.cleanbg).performClick();
        Hosts.toast("清理完成");
        assertTrue(watch.commands().contains("am force-stop 'com.example.steps'"));
        assertTrue(watch.commands().contains("am force-stop 'com.example.weather'"));
    }

    /** Types the value into the DPI dialog and taps 确认. */
    static void dpi(MainActivity main, String value) {
        main.findViewById(R.id.modifyDpi).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void changeDpiWithinRangeOnly() throws Exception {
        final MainActivity main = Hosts.connect(watch);
        // 100 lies below the 120-320 range and is refused, "abc" is refused as not a number, and
        // only 240 is sent to the watch.
        dpi(main, "100");
        Hosts.toast("请输入120-320之间的数字");
        dpi(main, "abc");
        Hosts.toast("请输入数字");
        dpi(main, "240");
        Hosts.toast("DPI修改成功");
        // waitFor repeats the check until the description label reads DPI：240, so the label is not
        // read before it has changed.
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "DPI：240".equals(((TextView) main.findViewById(R.id.tvDesc2)).getText().toString());
            }
        });
        assertFalse(watch.commands().contains("wm density 100"));
        // Physical density stays 320 while the override is 240, matching what the watch reports
        // for wm density.
        assertEquals("Physical density: 320\nOverride density: 240\n", watch.run("wm density"));
    }
}
