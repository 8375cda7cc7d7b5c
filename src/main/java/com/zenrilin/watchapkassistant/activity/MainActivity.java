/*
 * MainActivity is the home screen shown once an ADB connection exists; without a connection it
 * only opens ConnectActivity. When connected, it builds four tab pages, starts shell-command tasks
 * that fill four device-info strings (model, Android version, density, storage), and asks for
 * storage and install permissions. Installing runs selectFile → file picker → onActivityResult →
 * doinstallsoft, which names the remote copy after the file's MD5 and starts an install task. A
 * successful install shows a dialog whose open button reads the package name from installApkPath
 * and launches that app. Task callbacks write the shared info fields and call refreshUI, which
 * repaints all labels on the main looper.
 */
package com.zenrilin.watchapkassistant.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bihe0832.packageinfo.bean.ApkInfo;
import com.bihe0832.packageinfo.utils.ApkUtil;
import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetMem;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.adb.http.HttpManager;
import com.zenrilin.watchapkassistant.adb.task.AdbCleanTask;
import com.zenrilin.watchapkassistant.adb.task.AdbInstallApkTask;
import com.zenrilin.watchapkassistant.adb.task.AdbOpenAppTask;
import com.zenrilin.watchapkassistant.adb.task.AdbSimpleCmdTask;
import com.zenrilin.watchapkassistant.ui.fragment.AboutFragment;
import com.zenrilin.watchapkassistant.ui.fragment.AppFragment;
import com.zenrilin.watchapkassistant.ui.fragment.FileFragment;
import com.zenrilin.watchapkassistant.ui.fragment.ToolsFragment;
import com.zenrilin.watchapkassistant.util.MessageUtil;
import com.google.android.material.tabs.TabLayout;
import com.leon.lfilepickerlibrary.LFilePicker;
import com.xuexiang.xui.XUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Assigned 1024 in onCreate; used as the request code for both the all-files-access settings
     * screen and the legacy read/write permission request.
     */
    int REQUEST_CODE;
    /**
     * This and the next three strings are written only by initData's task callbacks and stay null
     * until a result arrives; refreshUI shows the unknown text for null or empty values.
     */
    String deviceName;
    String androidVersion;
    String dpi;
    String mem;
    /**
     * Set by doinstallsoft just before an install starts, after the .apk check passes; openApk
     * reads it later to find the package name to launch.
     */
    String installApkPath;

    ViewPager viewpager;
    FileFragment fileFragment;
    AppFragment appFragment;
    TabLayout mytab;
    List<Fragment> mFragment;
    List<String> mTitle;
    /**
     * onActivityResult checks this code before FileFragment's own request code, so an install pick
     * is matched first.
     */
    int FILE_SELECT_REQUESTCODE_FROM_ACTIVITY = 1000;
    int INSTALL_PERMISS_CODE = 1002;
    int PERMISSION_REQUEST_COARSE_LOCATION = 1003;

    TextView tvName;
    TextView tvDesc;
    TextView tvDesc2;
    TextView tvDesc3;
    public static final String LAST_SELECT_FOLDER = "LAST_SELECT_FOLDER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XUI.initTheme(this);

        // The fragments are not restored from a saved state: initUI makes them anew, handing them
        // this activity, and they have no constructor the framework could call.
        super.onCreate(null);
        REQUEST_CODE = 1024;
        setContentView(R.layout.activity_main);
        //1.初始化adb
        AdbManager.init(this);

        //2.检查adb连接
        AdbManager adbManager = AdbManager.getInstance();
        // Views, fragments and data are only set up on the connected path; otherwise the fields
        // such as tvName and fileFragment stay null.
        if (adbManager.isConnectFlag()) {
            initUI();
            initData();
            requestPermission();
        } else {
            gotoConect();
        }
    }

    private void gotoConect() {
        // Only starts the connect screen; this activity is not finished, so it stays in the back
        // stack.
        Intent connectIntent = new Intent(this, ConnectActivity.class);
        startActivity(connectIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, so nothing is installed or uploaded.
        if (resultCode == RESULT_OK) {
            //安装apk文件
            if (requestCode == FILE_SELECT_REQUESTCODE_FROM_ACTIVITY) {
                // The picker returns the chosen files under "paths"; with a limit of one file only
                // the first entry is used, and an empty list does nothing.
                List<String> list = data.getStringArrayListExtra("paths");
                if (list.size() > 0) {
                    String selectFilePath = list.get(0);
                    // Remembers the picked file's folder under LAST_SELECT_FOLDER, e.g.
                    // "/sdcard/Download/a.apk" stores "/sdcard/Download".
                    super.setSharePre(LAST_SELECT_FOLDER, new File(selectFilePath).getParent());
                    doinstallsoft(selectFilePath);
                }
            } else if (requestCode == FileFragment.FILE_SELECT_REQUESTCODE_FROM_ACTIVITY) {//上传文件
                List<String> list = data.getStringArrayListExtra("paths");
                if (list.size() > 0) {
                    String selectFilePath = list.get(0);
                    super.setSharePre(LAST_SELECT_FOLDER, new File(selectFilePath).getParent());
                    // Upload picks are handed to the file page, which was created in initUI.
                    fileFragment.doUpload(selectFilePath);
                }
            }
        }
    }

    private void initUI() {
        findViewById(R.id.disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disconnect();
            }
        });
        viewpager = findViewById(R.id.mViewPager);

        mFragment = new ArrayList<>();
        // Fragment order must match mTitle order below, because the adapter and the tab loop pair
        // page i with title i.
        mFragment.add(new ToolsFragment(MainActivity.this));
        appFragment = new AppFragment(MainActivity.this);
        mFragment.add(appFragment);
        fileFragment = new FileFragment(MainActivity.this);
        mFragment.add(fileFragment);
        mFragment.add(new AboutFragment());

        mTitle = new ArrayList<>();
        mTitle.add("实用工具");
        mTitle.add("精选应用");
        mTitle.add("文件管理");
        mTitle.add("关于");

        mytab = findViewById(R.id.mTabs);
        // The adapter hands back the same fragment instances held in mFragment rather than
        // creating new ones per position.
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mFragment.get(position);
            }

            @Override
            public int getCount() {
                return mFragment.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return mTitle.get(position);
            }
        });

        // setupWithViewPager builds tabs from the page titles; the next line clears them, and the
        // loop recreates one tab per title at the same index, so tab i still selects page i.
        mytab.setupWithViewPager(viewpager);
        mytab.removeAllTabs();

        for (int i = 0; i < mTitle.size(); i++) {
            TabLayout.Tab tt = mytab.newTab();
            tt.setText(mTitle.get(i));
            mytab.addTab(tt, i);
        }

        tvName = findViewById(R.id.tvName);
        tvDesc = findViewById(R.id.tvDesc);
        tvDesc2 = findViewById(R.id.tvDesc2);
        tvDesc3 = findViewById(R.id.tvDesc3);
    }

    private void requestPermission() {

        // 申请读写权限
        String pRead = "android.permission.READ_EXTERNAL_STORAGE";
        String pWrite = "android.permission.WRITE_EXTERNAL_STORAGE";
        // On API 30 and later, without all-files access it opens that settings page for this
        // package and also requests the legacy read/write permissions under the same code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_CODE);
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{pRead, pWrite}, REQUEST_CODE);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23–29, the first missing permission triggers a single request for both, and
            // the break keeps it from being sent twice.
            final int REQUEST_CODE_CONTACT = 101;
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
            //验证是否许可权限
            for (String str : permissions) {
                if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    requestPermissions(permissions, REQUEST_CODE_CONTACT);
                    break;
                }
            }
        }

        // On API 26 and later, unknown-source installs need per-app approval. The settings result
        // comes back with INSTALL_PERMISS_CODE, which onActivityResult has no branch for, so
        // returning from settings triggers nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = getPackageManager().canRequestPackageInstalls();
            //获取未知来源的安装权限
            if (!haveInstallPermission) {
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("安装权限")
                        .setMessage("需要允许安装未知来源权限，请去设置中开启此权限")
                        .setIcon(R.mipmap.ic_launcher)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Uri packageURI = Uri.parse("package:" + getPackageName());
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                                startActivityForResult(intent, INSTALL_PERMISS_CODE);
                            }
                        }).create();
                dialog.show();
            }
        }

    }

    /**
     * Opens a single-choice picker for .apk or .APK files; the result arrives in onActivityResult
     * with FILE_SELECT_REQUESTCODE_FROM_ACTIVITY.
     */
    public void selectFile(String path) {
        LFilePicker tt = new LFilePicker()
                .withActivity(this)
                .withTitle("选择安装文件")
                .withFileFilter(new String[]{".apk", ".APK"})
                .withRequestCode(FILE_SELECT_REQUESTCODE_FROM_ACTIVITY)
                .withMaxNum(1)
                .withMutilyMode(false);


        // The start folder is applied only when the path exists and is a directory; otherwise the
        // picker uses its own default location.
        if (null != path && new File(path).exists() && new File(path).isDirectory()) {
            tt.withStartPath(path);
        }
        tt.start();
    }

    private void disconnect() {
        // Drops the ADB connection first, so the connect screen opens with no live session.
        AdbManager.getInstance().disconnect();
        gotoConect();
    }


    //安装apk文件
    private void doinstallsoft(String file) {
        // The check ignores case, so "Game.APK" passes and "game.zip" is rejected with a toast.
        if (!file.toLowerCase().endsWith(".apk")) {
            MessageUtil.showToast(this, "请选择正确的apk文件");
            return;
        }
        installApkPath = file;
        //1.计算文件MD5
        String md5 = HttpManager.getInstance().getFileMd5(file);
        //2.启用安装流程
        String ipaddress = null;
        // If the address lookup throws, ipaddress stays null and is passed to the install task as
        // is.
        try {
            ipaddress = getLocalIpAddress(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e("doinstallsoft", "file=" + file);
        Log.e("doinstallsoft", "MD5=" + md5);

        String apkname = md5 + ".apk";

        AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
        AdbInstallApkTask installTask = new AdbInstallApkTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
                hideLoading();
                MessageUtil.showToast(MainActivity.this, "安装失败：" + msg, Toast.LENGTH_LONG);
            }

            @Override
            public void success(Object result) {
                hideLoading();
                MessageUtil.showToast(MainActivity.this, "安装完成");
                // The result dialog is posted to the main looper so it is built on the UI thread,
                // whichever thread delivers success.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onInstallSuccess();
                    }
                });

            }

            @Override
            public void onStateChange(Object msg) {
                // Progress messages from the install task replace the loading text shown below.
                setLoadingText(String.valueOf(msg));
            }
        }, ipaddress, file, apkname, null);
        // The loading view is shown before start so the task's error or success callback can hide
        // it.
        showLoading("安装初始化中，请稍候");
        installTask.start();
    }

    public void cleanbg() {
        AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
        // The clean task reports no progress, so the loading text stays fixed until error or
        // success.
        AdbCleanTask task = new AdbCleanTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
                hideLoading();
                MessageUtil.showToast(MainActivity.this, "清理失败：" + msg, Toast.LENGTH_LONG);
            }

            @Override
            public void success(Object result) {
                hideLoading();
                MessageUtil.showToast(MainActivity.this, "清理完成");
            }

            @Override
            public void onStateChange(Object msg) {

            }

        });
        showLoading("清理中，请稍候");
        task.start();
    }


    public void modifyDpi() {
        final EditText dpiInput = new EditText(this);
        dpiInput.setHint("默认DPI为320，支持修改的范围120-320");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("修改DPI").setIcon(android.R.drawable.ic_dialog_info).setView(dpiInput).setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = dpiInput.getText().toString();
                try {
                    // Non-numeric input such as "abc" makes parseInt throw, and the catch shows
                    // the "enter a number" toast.
                    int value = Integer.parseInt(input);
                    // Bounds are inclusive: 120 and 320 are accepted, 119 and 321 are rejected.
                    if (value < 120 || value > 320) {
                        MessageUtil.showToast(MainActivity.this, "请输入120-320之间的数字");
                        return;
                    }
                    doModifyDpi(value);
                    dialog.dismiss();
                } catch (Exception e) {
                    MessageUtil.showToast(MainActivity.this, "请输入数字");
                }
            }
        });
        builder.show();
    }

    private void doModifyDpi(int value) {
        // The range is checked again so this method enforces 120–320 even when called without the
        // dialog.
        if (value < 120 || value > 320) {
            MessageUtil.showToast(this, "DPI范围不正常");
            return;
        }
        AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
        showLoading("操作中，请稍候");
        AdbSimpleCmdTask task1 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
                hideLoading();
                MessageUtil.showToast(MainActivity.this, "DPI修改失败");
            }

            @Override
            public void success(Object result) {
                hideLoading();
                MessageUtil.showToast(MainActivity.this, "DPI修改成功");
                // Success re-runs initData, which re-queries all four values so the DPI label
                // shows the new density.
                initData();
            }

            @Override
            public void onStateChange(Object msg) {

            }

        }, "wm density " + value);
        task1.start();
    }

    // 获取设备IP
    public static String getLocalIpAddress(Context context) {
        // Used for the install task's address: first this device's Wi-Fi address, with a fallback
        // when Wi-Fi reports none.
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int i = wifiInfo.getIpAddress();
        String ipadress = int2ip(i);
        if ("0.0.0.0".equals(ipadress)) {
            AdbManager adbManager = AdbManager.getInstance();
            ipadress = adbManager.currentIp;
            ipadress = ipadress.substring(0, ipadress.lastIndexOf(".")) + ".1";
        }
        return ipadress;
    }

    public static String int2ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    //屏蔽返回键
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both Back's down and up events are consumed, so Back never leaves this screen; the
        // disconnect button is the way out.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
        return super.dispatchKeyEvent(event);
    }

    public void initData() {
        // Four independent tasks start at once, and their callbacks can arrive in any order. Each
        // success sets one field and repaints all labels, and an error leaves its field unchanged,
        // so that label keeps its old value or the unknown text.
        AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();

        //设备型号
        AdbSimpleCmdTask task1 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
            }

            @Override
            public void success(Object result) {
                deviceName = String.valueOf(result);
                refreshUI();
            }

            @Override
            public void onStateChange(Object msg) {

            }

        }, "getprop ro.product.model");
        task1.start();

        //安卓版本
        AdbSimpleCmdTask task2 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
            }

            @Override
            public void success(Object result) {
                androidVersion = String.valueOf(result);
                refreshUI();
            }

            @Override
            public void onStateChange(Object msg) {

            }

        }, "getprop ro.build.version.release");
        task2.start();

        //DPI
        AdbSimpleCmdTask task3 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
            }

            @Override
            public void success(Object result) {
                // "wm density" prints a line like "Physical density: 320", followed by one like
                // "Override density: 240" once it was changed; the last line's number is shown.
                String density = String.valueOf(result);
                // If the output has no colon, lastIndexOf returns -1, the substring starts at 0,
                // and the whole trimmed output is shown.
                dpi = density.substring(density.lastIndexOf(":") + 1).trim();
                refreshUI();
            }

            @Override
            public void onStateChange(Object msg) {

            }

        }, "wm density");
        task3.start();

        //mem
        AdbSimpleCmdTask task4 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
            }

            @Override
            public void success(Object result) {
                String resultStr = String.valueOf(result);
                AdbCmdItemGetMem adbBase = new AdbCmdItemGetMem();
                // The raw "df -h" output is reduced to a storage summary by AdbCmdItemGetMem, and
                // the cast expects that result to be a String.
                mem = (String) adbBase.getResultData(null, null, resultStr);
                refreshUI();
            }

            @Override
            public void onStateChange(Object msg) {

            }

        }, "df -h");
        task4.start();
    }

    /**
     * This is posted to the main looper so task callbacks can call it from any thread. A label
     * shows the unknown text while its result is null or empty.
     */
    public void refreshUI() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (deviceName == null || "".equals(deviceName)) {
                    tvName.setText("未知的设备");
                } else {
                    tvName.setText(deviceName);
                }


                if (androidVersion == null || "".equals(androidVersion)) {
                    tvDesc.setText("安卓版本：未知");
                } else {
                    tvDesc.setText("安卓版本：" + androidVersion);
                }


                if (dpi == null || "".equals(dpi)) {
                    tvDesc2.setText("DPI：未知");
                } else {
                    tvDesc2.setText("DPI：" + dpi);
                }


                if (mem == null || "".equals(mem)) {
                    tvDesc3.setText("存储容量：未知");
                } else {
                    tvDesc3.setText("存储容量：" + mem);
                }

            }
        });

    }

    public void onInstallSuccess() {
        final TextView textView = new TextView(this);
        // Only the leading spaces indent the message, because the TextView is set as the dialog's
        // custom view.
        textView.setText("      APK已成功安装！");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("安装结果").setIcon(android.R.drawable.ic_dialog_info).setView(textView).setNegativeButton("确定",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // "Open now" dismisses the dialog and launches the app installed from installApkPath.
        builder.setPositiveButton("立即打开", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openApk();
            }
        });
        builder.show();
    }

    private void openApk() {
        try {
            ApkInfo apkinfo = new ApkInfo();
            // Reads the package name from the local APK file, not from the device. Any exception
            // here ends in a toast saying the app cannot be opened.
            ApkUtil.getApkInfo(installApkPath, apkinfo);
            String packageName = apkinfo.packageName;
            Log.e("PackageName", packageName);
            openAPP(packageName);
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.showToast(this, "获取APP包名失败，无法打开");
        }
    }

    private void openAPP(String packageName) {

        AdbManager adbManager = AdbManager.getInstance();
        // The open task launches the app on the connected device by package name and reports the
        // result only through toasts.
        AdbOpenAppTask openTask = new AdbOpenAppTask(adbManager.getAdbCmdManager(), new AdbCmdCallback() {
            @Override
            public void error(Object msg) {
                MessageUtil.showToast(MainActivity.this, "启动APP失败：" + msg, Toast.LENGTH_LONG);
            }

            @Override
            public void success(Object result) {
                MessageUtil.showToast(MainActivity.this, "启动成功");
            }

            @Override
            public void onStateChange(Object msg) {
            }
        }, packageName);
        openTask.start();
    }
}
