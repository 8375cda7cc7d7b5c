/*
 * Tests the 文件管理 tab against a watch whose file system is a temporary folder, Hosts.watchRoot. A
 * host file at watchRoot/storage/emulated/0/x appears on the watch as /storage/emulated/0/x. setUp
 * makes a fresh watch, openFiles connects and selects tab 2, and then expect and tap name list
 * rows by the same "type title" label. Because expect and tap both read main, openFiles must run
 * before either of them.
 */
package com.zenrilin.watchapkassistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.ui.listview.CommonListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.WatchStandIn;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends Hosts {
    /**
     * A new watch for each test, created in setUp before any files are written into its folder.
     */
    WatchStandIn watch;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        watch = Hosts.watch();
    }

    /** Connects and opens the 文件管理 tab. */
    void openFiles() throws Exception {
        main = Hosts.connect(watch);
        ((TabLayout) main.findViewById(R.id.mTabs)).getTabAt(2).select();
        // Idling the main looper lets the selected tab create its fragment and start the first
        // listing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until tv_path shows the folder and the list shows the rows, as "type title". */
    void expect(final String folder, String... rows) throws Exception {
        // The list comparison is order-sensitive, so rows must be given in the order the app shows
        // them.
        final List<String> expected = Arrays.asList(rows);
        Hosts.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> shown = new ArrayList<>();
                ListView list = main.findViewById(R.id.fileList);
                for (int i = 0; i < list.getCount(); i++) {
                    CommonListView row = (CommonListView) list.getItemAtPosition(i);
                    shown.add(row.getType() + " " + row.getTitle());
                }
                // The path and the rows must both match in the same poll, so a stale list shown
                // under the new path does not count.
                return folder.equals(((TextView) main.findViewById(R.id.tv_path)).getText().toString()) && expected.equals(shown);
            }
        });
    }

    void tap(String row) throws Exception {
        ListView list = main.findViewById(R.id.fileList);
        for (int i = 0; i < list.getCount(); i++) {
            CommonListView item = (CommonListView) list.getItemAtPosition(i);
            if (row.equals(item.getType() + " " + item.getTitle())) {
                // No view is passed; the position is also used as the row id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // If no row has the label, the test fails with that label as the message.
        throw new AssertionError(row);
    }

    @Test
    public void browseFoldersLinksAndParent() throws Exception {
        File storage = new File(Hosts.watchRoot, "storage/emulated/0");
        new File(storage, "Music").mkdirs();
        new File(storage, "Download").mkdirs();
        Files.write(new File(storage, "Music/song.mp3").toPath(), new byte[3]);
        Files.write(new File(storage, "a.txt").toPath(), "a".getBytes());
        Files.write(new File(storage, "b.log").toPath(), "b".getBytes());
        // The link target is a watch path, not a host path. The row shows the link by its target,
        // right after Download, because "Downloads" sorts next.
        Files.createSymbolicLink(new File(storage, "Downloads").toPath(), Paths.get("/storage/emulated/0/Download"));
        openFiles();
        expect("/storage/emulated/0", "Parent 上一级", "folder Download", "link /storage/emulated/0/Download",
                "folder Music", "file a.txt", "file b.log");
        ListView list = main.findViewById(R.id.fileList);
        // Row 2 is the link, and it must carry the link icon rather than a folder icon.
        assertEquals(R.drawable.icon_link, ((CommonListView) list.getItemAtPosition(2)).getImageId());

        tap("folder Music");
        // the listing changes the adapter's rows on the main thread only, where the list view counts them
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertEquals(list.getCount(), list.getAdapter().getCount());
            Thread.sleep(1);
        }
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Music holds only song.mp3, so there is one file row under Parent.
        expect("/storage/emulated/0/Music", "Parent 上一级", "file song.mp3");
        tap("Parent 上一级");
        expect("/storage/emulated/0", "Parent 上一级", "folder Download", "link /storage/emulated/0/Download",
                "folder Music", "file a.txt", "file b.log");
        // Tapping a link opens its target. Download is empty, so only Parent is left.
        tap("link /storage/emulated/0/Download");
        expect("/storage/emulated/0/Download", "Parent 上一级");
    }

    @Test
    public void watchWithoutStorageListsPwd() throws Exception {
        // watch() created this folder empty, so delete removes it. The app then lists / itself,
        // with no Parent row and just the two folders watch() made.
        new File(Hosts.watchRoot, "storage/emulated/0").delete();
        openFiles();
        expect("/", "folder data", "folder storage");
    }

    @Test
    public void deleteFile() throws Exception {
        File file = new File(Hosts.watchRoot, "storage/emulated/0/a.txt");
        Files.write(file.toPath(), "a".getBytes());
        openFiles();
        expect("/storage/emulated/0", "Parent 上一级", "file a.txt");
        tap("file a.txt");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Hosts.toast("删除成功");
        assertFalse(file.exists());
        expect("/storage/emulated/0", "Parent 上一级");
    }

    @Test
    public void uploadFileIntoCurrentFolder() throws Exception {
        // Hosts.start gave the phone external storage, so the picker finds photo.jpg at its top
        // level.
        File picked = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        // These bytes include 0xff, 0x80 and 0, which are not plain text. The byte-for-byte
        // compare at the end requires them to arrive unchanged.
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 0, 1, 2, (byte) 0x80, 'x'};
        Files.write(picked.toPath(), bytes);
        openFiles();
        expect("/storage/emulated/0", "Parent 上一级");
        main.findViewById(R.id.uploadBtn).performClick();
        Hosts.pick(main, "photo.jpg");
        Hosts.toast("上传成功");
        // The upload lands in the folder on show, and the list refreshes to include it.
        expect("/storage/emulated/0", "Parent 上一级", "file photo.jpg");
        assertArrayEquals(bytes, Files.readAllBytes(new File(Hosts.watchRoot, "storage/emulated/0/photo.jpg").toPath()));
    }
}
