/*
 * Inflates the about page and fills its single text view with the app's name and, on a second
 * line, the version name that the package manager reports for this package.
 */
package com.zenrilin.watchapkassistant.ui.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrilin.watchapkassistant.R;

/**
 * 关于：应用名称及版本
 */
public class AboutFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		TextView about = view.findViewById(R.id.tvAbout);
		Context context = getContext();
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package manager cannot find this package, the page shows a fixed placeholder
			// instead of failing to build the view.
			version = "未知";
		}
		// With the test build this gives "WatchApkAssistant\n版本：1.0". ConnectionTest checks for
		// exactly that text.
		about.setText(getString(R.string.app_name) + "\n版本：" + version);
		return view;
	}
}
