/*
 * Robolectric tests of connecting to a watch, run against a WatchStandIn on loopback. They cover
 * the saved address being filled in, the help link, the header that describes the connected watch,
 * validation toasts, the tabs, and the two kinds of disconnect. Because the class extends Hosts,
 * each test first gets the shared web server, and afterwards any open connection is dropped and
 * the watch is closed.
 */
package com.zenrilin.watchapkassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrilin.watchapkassistant.activity.ConnectActivity;
import com.zenrilin.watchapkassistant.activity.HelpActivity;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.ui.fragment.AboutFragment;
import com.google.android.material.tabs.TabLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends Hosts {
    @Test
    public void launchWithoutConnectionOpensConnectWithSavedAddress() {
        // The address must be committed to the "adb" preferences before any activity is built,
        // because the connect form shows it once it is set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("adb", Context.MODE_PRIVATE).edit()
                .putString("IP", "127.0.0.1").putString("PORT", "5555").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no connection, MainActivity starts ConnectActivity. That same intent is used to
        // build the connect screen, as the app would.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());

        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, next).setup().get();
        assertEquals("127.0.0.1", ((EditText) connect.findViewById(R.id.editTextAddress)).getText().toString());
        assertEquals("5555", ((EditText) connect.findViewById(R.id.editTextPort)).getText().toString());
    }

    @Test
    public void helpOpensHelpActivity() {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        connect.findViewById(R.id.textViewHelp).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectSavesAddressAndHeaderShowsTheWatch() throws Exception {
        final MainActivity main = Hosts.connect(Hosts.watch());
        // The success toast is checked right after Hosts.connect returns, because the app has
        // already started MainActivity by then.
        assertTrue(ShadowToast.showedToast("连接成功"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("127.0.0.1", app.getSharedPreferences("adb", Context.MODE_PRIVATE).getString("IP", null));
        // The header is filled from commands that run off the main thread. The test polls until
        // the storage line holds its "used/total" slash, and only then reads the other lines.
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) main.findViewById(R.id.tvDesc3)).getText().toString().contains("/");
            }
        });
        assertEquals("Watch W1", ((TextView) main.findViewById(R.id.tvName)).getText().toString());
        assertEquals("安卓版本：8.1.0", ((TextView) main.findViewById(R.id.tvDesc)).getText().toString());
        assertEquals("DPI：320", ((TextView) main.findViewById(R.id.tvDesc2)).getText().toString());
        // Accepts sizes with an optional unit letter on both sides, for example "存储容量：1.2G/7.8G"
        // or "存储容量：512/2048".
        assertTrue(((TextView) main.findViewById(R.id.tvDesc3)).getText().toString().matches("存储容量：[0-9.]+[KMGT]?/[0-9.]+[KMGT]?"));
    }

    @Test
    public void connectMistakesAreToldAndNothingConnects() throws Exception {
        ConnectActivity connect = Hosts.launch();
        // The checks come in order: empty IP, empty port, then a port with a non-digit. Each case
        // waits for its own toast before the next one is typed.
        Hosts.type(connect, "", "5555");
        Hosts.toast("请输入IP地址");
        Hosts.type(connect, "127.0.0.1", "");
        Hosts.toast("请输入端口号");
        Hosts.type(connect, "127.0.0.1", "55a");
        Hosts.toast("端口号不正确");
        // Binding to port 0 lets the system pick a free port. Closing the socket straight away
        // leaves a port with nothing listening, so the connect attempt is refused.
        ServerSocket free = new ServerSocket(0);
        free.close();
        Hosts.type(connect, "127.0.0.1", String.valueOf(free.getLocalPort()));
        Hosts.toast("连接失败，请检查连接地址是否正确");
        // A failed connect must leave the flag false and save no IP. The "" default tells "not
        // saved" apart from any real address.
        assertFalse(AdbManager.getInstance().isConnectFlag());
        assertEquals("", connect.getSharedPreferences("adb", Context.MODE_PRIVATE).getString("IP", ""));
    }

    @Test
    public void tabsShowTheirPagesAndAboutShowsNameAndVersion() throws Exception {
        MainActivity main = Hosts.connect(Hosts.watch());
        TabLayout tabs = main.findViewById(R.id.mTabs);
        ViewPager pager = main.findViewById(R.id.mViewPager);
        // The order matters: getItem(3) below expects 关于 to be the fourth tab.
        String[] titles = {"实用工具", "精选应用", "文件管理", "关于"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // Idling the main looper lets the tab selection reach the pager before its current
            // item is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
        }
        assertTrue(pager.getAdapter() instanceof FragmentPagerAdapter);
        Fragment about = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3);
        assertTrue(about instanceof AboutFragment);
        assertEquals("WatchApkAssistant\n版本：1.0", ((TextView) about.getView().findViewById(R.id.tvAbout)).getText().toString());

        // a rotation recreates the screen with its tabs
        MainActivity rotated = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(titles.length, ((TabLayout) rotated.findViewById(R.id.mTabs)).getTabCount());
    }

    @Test
    public void disconnectReturnsToConnectAndWatchClosingIsToldApart() throws Exception {
        WatchStandIn watch = Hosts.watch();
        MainActivity main = Hosts.connect(watch);
        // Tapping disconnect starts ConnectActivity at once, but the flag drops asynchronously, so
        // the test waits for it.
        main.findViewById(R.id.disconnect).performClick();
        Hosts.started(main, ConnectActivity.class);
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !AdbManager.getInstance().isConnectFlag();
            }
        });

        // The same watch object is connected again; Hosts.connect calls its start once more.
        Hosts.connect(watch);
        // Toasts are cleared so that ones left over from the first session cannot satisfy the wait
        // below.
        ShadowToast.reset();
        // Here the watch closes its side of the streams. That produces its own toast, "连接已关闭",
        // which differs from the user tapping disconnect.
        watch.closeStreams();
        Hosts.toast("连接已关闭");
        assertFalse(AdbManager.getInstance().isConnectFlag());
    }
}
