package com.zenrilin.watchapkassistant.activity;

import android.os.Bundle;

import com.zenrilin.watchapkassistant.R;

/**
 * How to connect: ADB over Wi-Fi on the watch, then its IP and port.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
