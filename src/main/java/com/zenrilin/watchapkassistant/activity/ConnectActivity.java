/*
 * Lets the user enter a watch's IP address and port, checks them and starts an ADB connection
 * through the AdbManager singleton, with this activity registered as the callback. A loading
 * dialog stays up until one of the three connection callbacks hides it; on success the address is
 * saved to preferences to prefill the fields on the next launch, and MainActivity is opened. On
 * creation it also asks for storage permission and fetches version information over HTTP, offering
 * to open a download link when the server's version code is higher than the installed one.
 */
package com.zenrilin.watchapkassistant.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManagerIf;
import com.zenrilin.watchapkassistant.pojo.UpdateInfo;
import com.zenrilin.watchapkassistant.util.HttpRequestUtil;
import com.zenrilin.watchapkassistant.util.MessageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.xuexiang.xui.XUI;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectActivity extends BaseActivity implements AdbManagerIf {

    EditText ipET;
    EditText portET;
    Button connectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 必须放在 super.onCreate 之前
        XUI.initTheme(this);
        // BaseActivity.onCreate opens the preferences, so the cache read below depends on this
        // call coming first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        this.setTitle("连接手表");
        ipET = findViewById(R.id.editTextAddress);
        portET = findViewById(R.id.editTextPort);
        connectBtn = findViewById(R.id.connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });

        findViewById(R.id.textViewHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoHelp();
            }
        });

        // 6.0 动态获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int REQUEST_CODE_CONTACT = 101;
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            //验证是否许可权限
            for (String str : permissions) {
                // With a single permission in the array, at most one request is made, using
                // request code 101.
                if (this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    //申请权限
                    this.requestPermissions(permissions, REQUEST_CODE_CONTACT);
                }
            }
        }


        // 读取缓存
        try {
            // Values written by onConnectSuccess; when nothing is stored both are empty strings,
            // so the fields are set to blank text.
            String ip = super.getSharedPre("IP");
            String port = super.getSharedPre("PORT");
            if (ip != null) {
                ipET.setText(ip);
            }
            if (port != null) {
                portET.setText(port);
            }
        } catch (Exception e) {

        }
        // Runs asynchronously, so the screen is usable while the version request is in flight.
        checkupdate();
    }

    /**
     * Checks in order that the IP is non-empty, the port is non-empty and the port parses as an
     * int, stopping at the first failure with a toast; for example "5555" becomes 5555, while
     * "55a" shows the invalid-port message.
     */
    public void connect() {
        String ip = ipET.getText().toString();
        if (ip == null || "".equals(ip)) {
            MessageUtil.showToast(this, "请输入IP地址", Toast.LENGTH_SHORT);
            return;
        }

        String port = portET.getText().toString();
        if (port == null || "".equals(port)) {
            MessageUtil.showToast(this, "请输入端口号", Toast.LENGTH_SHORT);
            return;
        }
        int portInt = 0;
        try {
            portInt = Integer.parseInt(port);
        } catch (Exception ex) {
            MessageUtil.showToast(this, "端口号不正确", Toast.LENGTH_SHORT);
            return;
        }

        AdbManager adbManager = AdbManager.getInstance();
        // Must be set before connect so the outcome callbacks reach this activity.
        adbManager.setAdbManagerIf(this);
        // The caption asks the user to confirm the connection on the watch; the dialog stays open
        // until a callback hides it.
        super.showLoading("连接中，请在手表上点击确定按钮");
        adbManager.connect(ip, portInt);
    }

    public void gotoHelp() {
        Intent help = new Intent(this, HelpActivity.class);
        startActivity(help);
    }

    @Override
    public void onConnectError() {
        super.hideLoading();
        MessageUtil.showToast(this, "连接失败，请检查连接地址是否正确");
    }

    @Override
    public void onConnectClose() {
        super.hideLoading();
        MessageUtil.showToast(this, "连接已关闭");
    }

    @Override
    public void onConnectSuccess() {
        super.hideLoading();
        MessageUtil.showToast(this, "连接成功");
        // 缓存
        try {
            // Saves the text currently in the fields, which onCreate reads back to prefill them
            // next time.
            super.setSharePre("IP", ipET.getText().toString());
            super.setSharePre("PORT", portET.getText().toString());
        } catch (Exception e) {
        }
        Intent mainIntent = new Intent(this, MainActivity.class);
        startActivity(mainIntent);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and the up events of the back key are consumed, so back never leaves this
        // screen; all other keys are dispatched normally.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 检查版本升级
     */
    private void checkupdate() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = HttpRequestUtil.BASE_URL + "config/json/app_version";
        // Only a JSON object response is used; an array response is just logged.
        client.get(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.e("RESULT", response.toString());
                try {
                    // fastjson maps the response into UpdateInfo; a parse failure, or the
                    // NameNotFoundException that judgeUpdate can throw, ends in the catch below
                    // and shows a toast.
                    UpdateInfo updateInfo = com.alibaba.fastjson.JSONObject.parseObject(response.toString(), UpdateInfo.class);
                    judgeUpdate(updateInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                    MessageUtil.showToast(getApplicationContext(), "检查更新失败");
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.e("RESULT", response.toString());
            }
        });
    }

    /**
     * Compares the installed version code with the server's code and shows an install dialog only
     * when the installed one is lower; for example installed 12 against server 13 shows the
     * dialog, while 13 against 13 only logs.
     */
    private void judgeUpdate(final UpdateInfo updateInfo) throws PackageManager.NameNotFoundException {
        // 获取应用程序版本
        PackageInfo packageInfo = getApplicationContext().getPackageManager()
                .getPackageInfo(this.getPackageName(), 0);
        long appVersionCode;
        // getLongVersionCode exists from API 28; older versions read the int versionCode field,
        // which widens to long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            appVersionCode = packageInfo.getLongVersionCode();
        } else {
            appVersionCode = packageInfo.versionCode;
        }
        if (appVersionCode < updateInfo.getCode()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("版本更新")
                    .setMessage("发现新版本" + updateInfo.getVersion() + ",是否安装？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The confirm button hands the download URL to openUrl, which opens it
                            // through ACTION_VIEW.
                            openUrl(updateInfo.getDownloadurl());
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            alertDialog.show();
        } else {
            Log.e("Update", "已是最新版本");
        }
    }


    /**
     * Any exception from parsing or starting the ACTION_VIEW intent, such as no app being able to
     * handle the URI, is caught and replaced by a toast suggesting a manual update.
     */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtil.showToast(getApplicationContext(), "打开链接失败，请在酷安搜索腕间应用助手更新");
        }
    }

}
