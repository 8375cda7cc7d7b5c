/*
 * Tests AdbCmdManager's splitting of the shell text stream into per-command results, and the
 * result readers of several AdbCmdItem subclasses, with no device attached. The manager is built
 * with null and fed text only through onReceiveMsg, while each reader is called with null for its
 * first two arguments and given raw shell output.
 */
package com.zenrilin.watchapkassistant.adb.adbbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.ui.listview.CommonListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on: how AdbCmdManager tells commands apart, and what each AdbCmdItem reads. */
public class AdbCmdRulesTest {

    @Test
    public void promptEndsEachCommandEchoIsStrippedAndQueueKeepsOrder() {
        AdbCmdManager manager = new AdbCmdManager(null);
        // Sets the manager's test flag with a result getter that returns an empty string.
        manager.setTestFlag(true, new GetAdbResultTest() {
            @Override
            public String getResult(AdbCmdManager adbCmdManager) {
                return "";
            }
        });
        final List<String> ended = new ArrayList<>();
        AdbCmdEndEvent collect = new AdbCmdEndEvent() {
            @Override
            public void onCmdEnd(String id, String command, String content, AdbCmdItem cmdItem) {
                ended.add(id + " " + content);
            }
        };
        manager.onReceiveMsg("\r\n");
        // Both commands are queued before any output arrives, and their results must end in queue
        // order.
        manager.doCommand("1", "getprop ro.product.model", collect, new AdbCmdSimple());
        manager.doCommand("2", "wm density", collect, new AdbCmdSimple());
        // The first prompt ends nothing, since no command output has come yet.
        manager.onReceiveMsg("watch:/ $ ");
        assertTrue(ended.isEmpty());
        // The echo of the command, with its trailing ^@, and the output line are still not enough;
        // a command ends only at the next prompt.
        manager.onReceiveMsg(" getprop ro.product.model\r\n^@");
        manager.onReceiveMsg("Watch W1\r\n");
        assertTrue(ended.isEmpty());
        manager.onReceiveMsg("watch:/ $ ");
        // The second prompt ends command 1 as "Watch W1", with the echo and \r\n removed. The next
        // chunk holds echo, output and prompt together and ends command 2 as "Physical density:
        // 320".
        manager.onReceiveMsg(" wm density\r\nPhysical density: 320\r\nwatch:/ $ ");
        assertEquals(Arrays.asList("1 Watch W1", "2 Physical density: 320"), ended);
    }

    @Test
    public void dirListingReadsFoldersFilesLinksAndNames() {
        // From this listing only three rows are kept: a folder name with a space, a file name
        // whose escaped space is unescaped, and a link shown by its target. The link row without a
        // date and the final readonly row without a line ending are not listed.
        String ls = "total 8\r\n"
                + "drwxrwx--x 2 root sdcard_rw 4096 2026-12-17 14:43 My Music\r\n"
                + "-rw-rw---- 1 root sdcard_rw 5 2026-12-17 14:43 my\\ notes.txt\r\n"
                + "lrwxrwxrwx 1 root root 21 2026-12-17 14:43 sdcard -> /storage/self/primary\r\n"
                + "lrwxrwxrwx 1 root root 21 sdcard -> /x\r\n"
                + "-r--r----- 1 root root 1 2026-12-17 14:43 readonly";
        List<String> rows = new ArrayList<>();
        for (Object row : (List<?>) new AdbCmdItemGetDir().getResultData(null, null, ls)) {
            CommonListView view = (CommonListView) row;
            rows.add(view.getType() + " " + view.getTitle() + " " + view.getImageId());
        }
        assertEquals(Arrays.asList("folder My Music " + R.drawable.icon_folder, "file my notes.txt " + R.drawable.icon_file,
                "link /storage/self/primary " + R.drawable.icon_link), rows);
        AdbCmdItemGetDir dir = new AdbCmdItemGetDir();
        // Missing-path and permission errors both read as N, while a normal listing reads as Y.
        assertEquals("N", dir.getResultState(null, null, "ls: /x: No such file or directory"));
        assertEquals("N", dir.getResultState(null, null, "ls: /data: Permission denied"));
        assertEquals("Y", dir.getResultState(null, null, ls));
    }

    @Test
    public void storagePackagesDownloadsInstallsAndFoldersAreRead() {
        // The result comes from the /storage/emulated row as Avail/Size, so 5.5G of 10G gives
        // "5.5G/10G"; output without a table gives 未知, meaning unknown.
        String df = "Filesystem Size Used Avail Use% Mounted on\r\n/dev/block/dm-2 10G 4G 6G 40% /data\r\n"
                + "/data/media 10G 4.5G 5.5G 45% /storage/emulated";
        assertEquals("5.5G/10G", new AdbCmdItemGetMem().getResultData(null, null, df));
        assertEquals("未知", new AdbCmdItemGetMem().getResultData(null, null, "df: not found"));
        // The package: prefix is cut off each line and the \r\n is split on.
        assertEquals(Arrays.asList("com.a", "com.b"), new AdbCmdItemGetSoft().getResultData(null, null, "package:com.a\r\npackage:com.b"));
        AdbCmdItemDownload download = new AdbCmdItemDownload();
        // Connection refused and timeout messages from curl read as N; empty curl output reads as
        // Y.
        assertEquals("N", download.getResultState(null, null, "curl: (7) Failed to connect to 127.0.0.1 port 1: Connection refused"));
        assertEquals("N", download.getResultState(null, null, "curl: (28) Connection timed out after 5000 milliseconds"));
        assertEquals("Y", download.getResultState(null, null, ""));
        // Success is Y for install, a Failure line is N, and mkdir is Y only on empty output.
        assertEquals("Y", new AdbCmdItemInstall().getResultState(null, null, "Success"));
        assertEquals("N", new AdbCmdItemInstall().getResultState(null, null, "Failure [INSTALL_FAILED_INVALID_APK]"));
        assertEquals("N", new AdbCmdItemMakeDir().getResultState(null, null, "mkdir: '/a/b': No such file or directory"));
        assertEquals("Y", new AdbCmdItemMakeDir().getResultState(null, null, ""));
    }
}
