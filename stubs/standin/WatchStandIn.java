// Stand-in for the smartwatch, a device that can't be had here; not part of the app. An ADB daemon on a
// loopback port (CNXN, AUTH, OPEN "shell:", OKAY, WRTE, CLSE) whose shell behaves like a watch's shell on a
// pty and works on a folder that stands for the watch's filesystem (/x is <folder>/x), on installed
// packages and on a screen density of its own. It logs each command it runs.
package standin;

import net.dongliu.apk.parser.ApkFile;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class WatchStandIn implements Closeable {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int AUTH_TOKEN = 1, AUTH_SIGNATURE = 2, AUTH_RSAPUBLICKEY = 3;
    static final String PROMPT = "watch:/ $ ";

    private final File root;
    private final Map<String, String> props = new TreeMap<>();
    private final Map<String, String> launchers = new TreeMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
    private int density;
    private int override;
    private ServerSocket server;

    public WatchStandIn(File root, String model, String release, int density) {
        this.root = root;
        this.density = density;
        props.put("ro.product.model", model);
        props.put("ro.build.version.release", release);
    }

    /** A third-party package that is on the watch already, with its launcher activity's class. */
    public void addPackage(String packageName, String launcherClass) {
        launchers.put(packageName, launcherClass);
    }

    /** Listens on a free loopback port and returns it. */
    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Connection connection = new Connection(server.accept());
                        connections.add(connection);
                        new Thread(connection, "watch-adb").start();
                    }
                } catch (IOException closed) {
                    // the stand-in was closed
                }
            }
        }, "watch-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public List<String> commands() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The watch ends every open shell, as when ADB is turned off on it. */
    public void closeStreams() throws IOException {
        for (Connection connection : new ArrayList<>(connections)) {
            connection.closeStreams();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Connection connection : new ArrayList<>(connections)) {
            connection.socket.close();
        }
    }

    /** One ADB connection: the handshake, then shell streams. */
    private class Connection implements Runnable {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, Integer> streams = new TreeMap<>();
        final Map<Integer, StringBuilder> lines = new TreeMap<>();
        int maxData = 4096;
        int nextId = 1;
        boolean authorized;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[24];
                while (true) {
                    in.readFully(header);
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
                    byte[] payload = new byte[length];
                    in.readFully(payload);
                    handle(command, arg0, arg1, payload);
                }
            } catch (IOException | InterruptedException closed) {
                // the phone went away
            } finally {
                connections.remove(this);
            }
        }

        void handle(int command, int arg0, int arg1, byte[] payload) throws IOException, InterruptedException {
            if (command == CNXN) {
                maxData = Math.min(arg1, 4096);
                send(AUTH, AUTH_TOKEN, 0, token());
            } else if (command == AUTH && arg0 == AUTH_SIGNATURE) {
                // no key is known yet, so no signature can be checked: ask again, for the public key
                send(AUTH, AUTH_TOKEN, 0, token());
            } else if (command == AUTH && arg0 == AUTH_RSAPUBLICKEY) {
                // the watch's user taps OK on "Allow USB debugging?"
                authorized = true;
                String banner = "device::ro.product.model=" + props.get("ro.product.model") + ";\0";
                send(CNXN, 0x01000000, 4096, banner.getBytes(StandardCharsets.UTF_8));
            } else if (command == OPEN && authorized) {
                String destination = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                // Only shell: destinations open a stream here; any other service, such as sync:,
                // is closed at once, where a real adbd would serve it.
                if (!destination.startsWith("shell:")) {
                    send(CLSE, 0, arg0, new byte[0]);
                    return;
                }
                int id = nextId++;
                synchronized (this) {
                    streams.put(id, arg0);
                    lines.put(id, new StringBuilder());
                }
                // adblib starts waiting for this OKAY only after it has sent OPEN: a shell takes a moment
                Thread.sleep(100);
                send(OKAY, id, arg0, new byte[0]);
                write(id, PROMPT);
            } else if (command == WRTE && streams.containsKey(arg1)) {
                send(OKAY, arg1, arg0, new byte[0]);
                input(arg1, new String(payload, StandardCharsets.UTF_8));
            } else if (command == CLSE) {
                synchronized (this) {
                    streams.remove(arg1);
                }
            }
        }

        /** Echoes what the pty receives, then runs each whole line and shows the prompt again. */
        void input(int id, String text) throws IOException {
            write(id, text.replace("\n", "\r\n").replace("\0", "^@"));
            StringBuilder line = lines.get(id);
            line.append(text.replace("\0", ""));
            int end;
            while ((end = line.indexOf("\n")) >= 0) {
                String commandLine = line.substring(0, end).trim();
                line.delete(0, end + 1);
                String output = commandLine.isEmpty() ? "" : WatchStandIn.this.run(commandLine);
                write(id, output.replace("\n", "\r\n") + PROMPT);
            }
        }

        void write(int id, String text) throws IOException {
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            for (int from = 0; from < data.length; from += maxData) {
                Integer remote;
                synchronized (this) {
                    remote = streams.get(id);
                }
                if (remote == null) {
                    return;
                }
                send(WRTE, id, remote, Arrays.copyOfRange(data, from, Math.min(data.length, from + maxData)));
            }
        }

        synchronized void closeStreams() throws IOException {
            for (Map.Entry<Integer, Integer> stream : streams.entrySet()) {
                send(CLSE, stream.getKey(), stream.getValue(), new byte[0]);
            }
            streams.clear();
        }

        void send(int command, int arg0, int arg1, byte[] payload) throws IOException {
            int checksum = 0;
            for (byte b : payload) {
                checksum += b & 0xff;
            }
            ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
            message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum)
                    .putInt(~command).put(payload);
            synchronized (out) {
                out.write(message.array());
                out.flush();
            }
        }

        byte[] token() {
            byte[] token = new byte[20];
            new SecureRandom().nextBytes(token);
            return token;
        }
    }

    /** Runs one shell line: a command, or commands joined by | into grep. Output lines end in "\n". */
    public synchronized String run(String commandLine) {
        log.add(commandLine);
        System.out.println("watch$ " + commandLine);
        List<List<String>> pipeline = parse(commandLine);
        String output = exec(pipeline.get(0));
        for (List<String> next : pipeline.subList(1, pipeline.size())) {
            // grep here takes its second word as a plain substring, with no regular expression, so
            // an option such as -i is used as the pattern itself, unlike real grep.
            if (!"grep".equals(next.get(0)) || next.size() < 2) {
                return "/system/bin/sh: " + next.get(0) + ": inaccessible or not found\n";
            }
            StringBuilder kept = new StringBuilder();
            for (String line : output.split("\n")) {
                if (line.contains(next.get(1))) {
                    kept.append(line).append('\n');
                }
            }
            output = kept.toString();
        }
        return output;
    }

    /** Splits a line into words as sh does: '...' and "..." quote, \ escapes, | separates commands. */
    static List<List<String>> parse(String line) {
        List<List<String>> pipeline = new ArrayList<>();
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        // Only quotes, backslashes and | are handled: there is no $ expansion, globbing, ;, && or
        // redirection as in sh, so such characters stay inside the words.
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\'' || c == '"') {
                int close = line.indexOf(c, i + 1);
                word = word == null ? new StringBuilder() : word;
                word.append(line, i + 1, close < 0 ? line.length() : close);
                i = close < 0 ? line.length() : close;
            } else if (c == '\\' && i + 1 < line.length()) {
                word = word == null ? new StringBuilder() : word;
                word.append(line.charAt(++i));
            } else if (c == ' ' || c == '\t' || c == '|') {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
                if (c == '|') {
                    pipeline.add(words);
                    words = new ArrayList<>();
                }
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        pipeline.add(words);
        return pipeline;
    }

    private String exec(List<String> args) {
        String name = args.get(0);
        List<String> rest = args.subList(1, args.size());
        switch (name) {
            // getprop with no name throws here on rest.get(0), where the real one prints every
            // property.
            case "getprop":
                return (props.containsKey(rest.get(0)) ? props.get(rest.get(0)) : "") + "\n";
            case "wm":
                // Any wm subcommand given an argument sets the density override, and that argument
                // must be a number, so wm density reset throws here while the real wm clears the
                // override; wm size is not told apart from wm density either.
                if (rest.size() > 1) {
                    override = Integer.parseInt(rest.get(1));
                    return "";
                }
                return "Physical density: " + density + "\n" + (override > 0 ? "Override density: " + override + "\n" : "");
            case "df":
                return df();
            case "ls":
                return ls(rest);
            // The working directory is always reported as /.
            case "pwd":
                return "/\n";
            case "mkdir":
                // mkdir uses only its first word and knows no -p, so mkdir -p a makes a folder
                // named -p; toybox makes parent folders with -p.
                return mkdir(rest.get(0));
            case "rm":
                // rm uses only its first word and knows no -r or -f, so rm -rf a looks for a file
                // named -rf.
                return rm(rest.get(0));
            case "curl":
                return curl(rest);
            case "pm":
                return pm(rest);
            case "am":
                return am(rest);
            case "dumpsys":
                return dumpsys(rest);
            default:
                return "/system/bin/sh: " + name + ": inaccessible or not found\n";
        }
    }

    private File file(String path) {
        return new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    private String df() {
        // Both mounts report the same figures, those of the disk that holds the folder, whatever
        // the arguments.
        long size = root.getTotalSpace(), avail = root.getUsableSpace(), used = size - root.getFreeSpace();
        StringBuilder sb = new StringBuilder("Filesystem       Size  Used Avail Use% Mounted on\n");
        String[][] mounts = {{"/dev/block/dm-2", "/data"}, {"/data/media", "/storage/emulated"}};
        for (String[] mount : mounts) {
            sb.append(String.format("%-15s %5s %5s %5s %3d%% %s\n", mount[0], human(size), human(used), human(avail),
                    size == 0 ? 0 : (used * 100 + size - 1) / size, mount[1]));
        }
        return sb.toString();
    }

    /** toybox's -h: 1024-based, one decimal below 10, such as 980K, 1.5G, 56G. */
    static String human(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1000 && unit < 5) {
            value /= 1024;
            unit++;
        }
        String suffix = unit == 0 ? "" : String.valueOf(" KMGTP".charAt(unit));
        return (unit > 0 && value < 10 ? String.format("%.1f", value) : String.valueOf(Math.round(value))) + suffix;
    }

    private String ls(List<String> args) {
        boolean longFormat = args.contains("-l");
        String path = "/";
        for (String arg : args) {
            if (!arg.startsWith("-")) {
                path = arg;
            }
        }
        File target = file(path);
        if (!Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "ls: " + path + ": No such file or directory\n";
        }
        if (Files.isSymbolicLink(target.toPath()) || !target.isDirectory()) {
            return (longFormat ? longLine(target, path) : path) + "\n";
        }
        String[] names = target.list();
        Arrays.sort(names);
        StringBuilder sb = new StringBuilder();
        long blocks = 0;
        for (String name : names) {
            if (name.startsWith(".")) {
                continue;
            }
            File child = new File(target, name);
            // The total sums file sizes rounded up to KiB, rather than the blocks allocated on
            // disk that the real ls counts.
            blocks += (child.length() + 1023) / 1024;
            sb.append(longFormat ? longLine(child, name) : name).append('\n');
        }
        return (longFormat ? "total " + blocks + "\n" : "") + sb;
    }

    /** A line of toybox's ls -l: mode, links, owner, group, size, date, time, name (and -> target). */
    private String longLine(File file, String name) {
        try {
            PosixFileAttributes attributes = Files.readAttributes(file.toPath(), PosixFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS);
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(attributes.lastModifiedTime().toMillis()));
            if (attributes.isSymbolicLink()) {
                String target = Files.readSymbolicLink(file.toPath()).toString();
                return "lrwxrwxrwx 1 root root " + target.length() + " " + date + " " + name + " -> " + target;
            }
            // Mode, link count, owner and group are fixed by file type here, not read from the
            // file.
            String mode = attributes.isDirectory() ? "drwxrwx--x" : "-rw-rw----";
            return mode + " " + (attributes.isDirectory() ? 2 : 1) + " root sdcard_rw " + attributes.size() + " " + date + " " + name;
        } catch (IOException e) {
            return "ls: " + name + ": Permission denied";
        }
    }

    private String mkdir(String path) {
        File dir = file(path);
        if (dir.exists()) {
            return "mkdir: '" + path + "': File exists\n";
        }
        return dir.mkdir() ? "" : "mkdir: '" + path + "': No such file or directory\n";
    }

    private String rm(String path) {
        File target = file(path);
        if (!Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return "rm: " + path + ": No such file or directory\n";
        }
        if (target.isDirectory() && !Files.isSymbolicLink(target.toPath())) {
            return "rm: " + path + ": Is a directory\n";
        }
        return target.delete() ? "" : "rm: " + path + ": Permission denied\n";
    }

    /** curl -o PATH [--url] URL [--connect-timeout N]: a real GET, saved in the folder. */
    private String curl(List<String> args) {
        String output = null, url = null;
        int timeout = 0;
        // Any word that is not one of the three options is taken as the URL, the last one winning,
        // so other curl flags are not understood here.
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if ("-o".equals(arg)) {
                output = args.get(++i);
            } else if ("--url".equals(arg)) {
                url = args.get(++i);
            } else if ("--connect-timeout".equals(arg)) {
                timeout = Integer.parseInt(args.get(++i)) * 1000;
            } else {
                url = arg;
            }
        }
        URL address;
        try {
            address = new URL(url);
        } catch (IOException e) {
            return "curl: (3) URL using bad/illegal format or missing URL\n";
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.setConnectTimeout(timeout);
            connection.connect();
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try (OutputStream out = new FileOutputStream(file(output))) {
                byte[] buffer = new byte[8192];
                int len;
                while (in != null && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } catch (IOException e) {
                return "Warning: Failed to create the file " + output + ": No such file or directory\n"
                        + "curl: (23) Failure writing output to destination\n";
            }
            return "";
        } catch (ConnectException e) {
            return "curl: (7) Failed to connect to " + address.getHost() + " port " + address.getPort() + ": Connection refused\n";
        } catch (SocketTimeoutException e) {
            return "curl: (28) Connection timed out after " + timeout + " milliseconds\n";
        } catch (IOException e) {
            return "curl: (56) Failure when receiving data from the peer\n";
        }
    }

    private String pm(List<String> args) {
        // pm list prints only the packages added or installed here, whatever follows list, and no
        // system packages, unlike the real pm, which filters by the rest of the line.
        if ("list".equals(args.get(0))) {
            StringBuilder sb = new StringBuilder();
            for (String packageName : launchers.keySet()) {
                sb.append("package:").append(packageName).append('\n');
            }
            return sb.toString();
        }
        if (!"install".equals(args.get(0))) {
            return "Unknown command: " + args.get(0) + "\n";
        }
        String path = args.get(args.size() - 1);
        try (ApkFile apk = new ApkFile(file(path))) {
            String packageName = apk.getApkMeta().getPackageName();
            if (launchers.containsKey(packageName) && !args.contains("-r")) {
                return "Failure [INSTALL_FAILED_ALREADY_EXISTS: Attempt to re-install " + packageName
                        + " without first uninstalling.]\n";
            }
            launchers.put(packageName, launcher(packageName, apk.getManifestXml()));
            return "Success\n";
        } catch (Exception e) {
            return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse " + path + "]\n";
        }
    }

    /** The class of the activity whose intent filter has MAIN and LAUNCHER. */
    private static String launcher(String packageName, String manifest) throws Exception {
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            String filters = "";
            NodeList names = activity.getElementsByTagName("*");
            for (int j = 0; j < names.getLength(); j++) {
                filters += ((Element) names.item(j)).getAttribute("android:name") + " ";
            }
            if (filters.contains("android.intent.action.MAIN ") && filters.contains("android.intent.category.LAUNCHER ")) {
                String name = activity.getAttribute("android:name");
                return name.startsWith(".") ? packageName + name : name.contains(".") ? name : packageName + "." + name;
            }
        }
        return null;
    }

    /** pkg/.Activity when the class is in the package, else pkg/class, as the framework prints it. */
    private String component(String packageName) {
        String activity = launchers.get(packageName);
        return packageName + "/" + (activity.startsWith(packageName + ".") ? activity.substring(packageName.length()) : activity);
    }

    private String am(List<String> args) {
        // force-stop does nothing here, and every other am subcommand is treated as a start.
        if ("force-stop".equals(args.get(0))) {
            return "";
        }
        String component = args.get(args.size() - 1);
        String packageName = component.substring(0, Math.max(component.indexOf('/'), 0));
        // Only the exact form that component() prints is accepted, so pkg/pkg.Activity is refused
        // here although the framework accepts it as well as pkg/.Activity.
        if (launchers.get(packageName) != null && component(packageName).equals(component)) {
            return "Starting: Intent { cmp=" + component + " }\n";
        }
        return "Error: Activity class {" + component + "} does not exist.\n";
    }

    private String dumpsys(List<String> args) {
        // The last word is taken as the package and any service name is ignored, so dumpsys always
        // gives package output.
        String packageName = args.get(args.size() - 1);
        if (!launchers.containsKey(packageName)) {
            return "Unable to find package: " + packageName + "\n";
        }
        StringBuilder sb = new StringBuilder("Activity Resolver Table:\n  Non-Data Actions:\n");
        if (launchers.get(packageName) != null) {
            sb.append("      android.intent.action.MAIN:\n        ")
                    .append(Integer.toHexString(component(packageName).hashCode())).append(' ')
                    .append(component(packageName)).append(" filter ")
                    .append(Integer.toHexString(packageName.hashCode())).append('\n');
        }
        return sb.append("\nPackages:\n  Package [").append(packageName).append("] (")
                .append(Integer.toHexString(packageName.hashCode())).append("):\n    codePath=/data/app/")
                .append(packageName).append("-1\n").toString();
    }
}
