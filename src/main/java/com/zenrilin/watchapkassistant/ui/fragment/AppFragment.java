/*
 * Shows a list of apps fetched over HTTP and installs the chosen one onto the adb-connected
 * device. onCreateView binds the list view to an adapter over appModels and then calls getData.
 * getData parses the JSON reply with fastjson and passes it to setAppList, which refills appModels
 * and refreshes the list. A tapped row opens a confirmation dialog. Confirming calls doInstall,
 * which shows a progress dialog and runs an AdbInstallApkTask whose callbacks update or dismiss
 * that dialog.
 */
package com.zenrilin.watchapkassistant.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.adb.task.AdbInstallApkTask;
import com.zenrilin.watchapkassistant.ui.listview.AppList;
import com.zenrilin.watchapkassistant.ui.listview.AppListView;
import com.zenrilin.watchapkassistant.ui.listview.AppListViewAdapter;
import com.zenrilin.watchapkassistant.ui.listview.OnAppListViewClickIf;
import com.zenrilin.watchapkassistant.util.HttpRequestUtil;
import com.zenrilin.watchapkassistant.util.MessageUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.xuexiang.xui.widget.dialog.materialdialog.DialogAction;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用列表
 */
public class AppFragment extends Fragment {
	/**
	 * Activity passed in by the constructor, used as the context for install toasts and as the
	 * source of the main looper for progress updates.
	 */
	MainActivity mainActivity;
	ListView listView;
	AppListViewAdapter adapter;
	/**
	 * Handed to the adapter when it is created, and refilled in place by setAppList. The item
	 * click handler indexes into it by row position, so it must stay in step with the rows shown.
	 */
	List<AppListView> appModels = new ArrayList<>();
	AppList applist;

	public AppFragment(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_fragment, container, false);
		listView = view.findViewById(R.id.appList);
		// Row taps are handled by the item click listener set below, which looks up the entry in
		// appModels by position.
		adapter = new AppListViewAdapter(getContext(), R.layout.listview_item_app, appModels, new OnAppListViewClickIf() {
			@Override
			public void onClick(AppListView view) {

			}
		});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppListView app = appModels.get(position);
				onViewSelect(app);
			}
		});

		// Runs only after the adapter exists, because the response path ends in setAppList, which
		// calls adapter.notifyDataSetChanged.
		getData();
		return view;
	}

	/**
	 * Replaces the shown rows with the entries from the parsed list. It needs onCreateView to have
	 * run first so that adapter is set. getData calls it from the HTTP success callback.
	 */
	public void setAppList(AppList applist) {
		this.applist = applist;
		appModels.clear();
		appModels.addAll(applist.getList());
		adapter.notifyDataSetChanged();
	}

	private void getData() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = HttpRequestUtil.BASE_URL + "config/json/applist";
		client.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.e("RESULT", response.toString());
				try {
					// The reply is turned back into text and mapped onto AppList by fastjson. Any
					// mapping error, or an error while refilling the list, lands in the catch,
					// which shows the failure toast and leaves the previous rows in place.
					AppList applistObj = com.alibaba.fastjson.JSONObject.parseObject(response.toString(),
							AppList.class);
					setAppList(applistObj);
				} catch (Exception e) {
					e.printStackTrace();
					MessageUtil.showToast(getContext(), "获取应用列表失败");
				}
			}

			// A reply shaped as a JSON array is only logged, so the list is filled only from an
			// object-shaped reply.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				Log.e("RESULT", response.toString());

			}
		});
	}

	/**
	 * Only the positive button leads to doInstall. The negative button just closes the dialog.
	 */
	private void onViewSelect(AppListView app) {
		new MaterialDialog.Builder(getContext())

				.content("是否确认安装" + app.getName())
				.positiveText("是")
				.negativeText("否")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						doInstall(app);
					}
				})
				.show();
	}

	private void doInstall(AppListView app) {
		AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
		// The dialog cannot be closed by touch or back, so it stays until the task's error or
		// success callback dismisses it.
		MaterialDialog dialog = new MaterialDialog.Builder(getContext())
				.iconRes(R.drawable.icon_tip)
				.limitIconToDefaultSize()
				.title(app.getName() + "安装中")
				.content("安装初始化中")
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.canceledOnTouchOutside(false)
				.cancelable(false)
				.show();
		// The device-side file name comes from the package name, e.g. "com.example.app" becomes
		// "com.example.app.apk". It is passed to the task with the entry's download URL.
		String apkname = app.getPackagename() + ".apk";
		AdbInstallApkTask installApkTask = new AdbInstallApkTask(adbManager, new AdbCmdCallback() {
			@Override
			public void error(Object msg) {
				dialog.dismiss();
				MessageUtil.showToast(mainActivity, "安装失败：" + msg, Toast.LENGTH_LONG);
			}

			@Override
			public void success(Object result) {
				dialog.dismiss();
				MessageUtil.showToast(mainActivity, "安装完成", Toast.LENGTH_LONG);
			}

			@Override
			public void onStateChange(Object msg) {
				String msgStr = String.valueOf(msg);
				// The state text is posted to the main looper so the dialog is updated on the UI
				// thread, whatever thread reports the state.
				new Handler(mainActivity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						dialog.setContent(msgStr);
					}
				});

			}

		}, null, null, apkname, app.getDownloadurl());
		installApkTask.start();
	}
}
