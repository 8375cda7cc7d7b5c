/*
 * Base activity for screens such as ConnectActivity, giving them a shared loading dialog and
 * string storage in the private "adb" preferences file. onCreate removes the title bar and opens
 * the preferences, so getSharedPre and setSharePre work only after it has run. The dialog is
 * created by the first showLoading call and then reused; setLoadingText and hideLoading do nothing
 * until it exists.
 */
package com.zenrilin.watchapkassistant.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrilin.watchapkassistant.ui.ShapeLoadingDialog;

public class BaseActivity extends AppCompatActivity {

    private SharedPreferences mSharedPreferences;
    /**
     * Created on the first showLoading call and kept, so later calls only change its text and show
     * it again.
     */
    ShapeLoadingDialog shapeLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSharedPreferences = this.getSharedPreferences("adb", Context.MODE_PRIVATE);
    }

    public void showLoading() {
        // Uses the default loading caption.
        showLoading("加载中...");
    }

    public void showLoading(String text) {
        if (shapeLoadingDialog == null) {
            shapeLoadingDialog = new ShapeLoadingDialog(this);
        }
        shapeLoadingDialog.setLoadingText(text);
        shapeLoadingDialog.show();
    }

    /**
     * Posts to the main looper, so unlike showLoading it can be called from a background thread;
     * the null check runs on the caller's thread before posting.
     */
    public void setLoadingText(final String text) {
        if (shapeLoadingDialog == null) {
            return;
        }
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shapeLoadingDialog.setLoadingText(text);
            }
        });
    }

    public void hideLoading() {
        if (shapeLoadingDialog != null) {
            shapeLoadingDialog.dismiss();
        }
    }

    /**
     * 沉浸状态栏
     */
    private void fullScreen(Activity activity, boolean blackStatusBarText) {
        // On Lollipop and later the layout extends under a transparent status bar, with dark
        // status bar icons when asked; on KitKat only the translucent-status window flag is set;
        // below KitKat nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final Window window = activity.getWindow();
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (blackStatusBarText) {
                    // 黑/深色字体
                    option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(option);

                //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色为透明
                window.setStatusBarColor(Color.TRANSPARENT);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                int flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                //需要设置这个 flag 才能设置透明状态栏
                attributes.flags |= flagTranslucentStatus;
                window.setAttributes(attributes);
            }
        }
    }

    // 在当前线程的消息队列中延迟执行
    public void delayMethod(final Runnable r, long l) {
        // The no-argument Handler binds to the calling thread's Looper, so a thread without one
        // cannot use this method.
        Handler handler = new Handler();
        handler.postDelayed(r, l);
    }

    public String getSharedPre(String key) {
        // A key that was never stored yields the empty string.
        return mSharedPreferences.getString(key, "");
    }

    public void setSharePre(String key, String value) {
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is dropped.
        edit.commit();
    }
}
