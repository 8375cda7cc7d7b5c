/*
 * Browses the file system of the adb-connected device, uploads a local file into the folder being
 * shown, and deletes device files. On view creation a background thread runs getInitPath, which
 * probes a storage path with a blocking ls and otherwise falls back to the output of pwd. Every
 * folder change goes through refreshFileList, which runs "ls -l" asynchronously; dealFolderPath
 * then parses the output and posts the new rows and currentPath to the main thread. currentPath is
 * the shared state: onViewSelect, doUpload, showList and delFile all build device paths from it.
 * uploadFile opens a picker that reports to the activity, and doUpload takes the chosen local
 * path.
 */
package com.zenrilin.watchapkassistant.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdCallback;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdItemGetDir;
import com.zenrilin.watchapkassistant.adb.adbbase.AdbCmdManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskManager;
import com.zenrilin.watchapkassistant.adb.adbbase.FutureTaskResult;
import com.zenrilin.watchapkassistant.adb.adbmanager.AdbManager;
import com.zenrilin.watchapkassistant.adb.task.AdbSimpleCmdTask;
import com.zenrilin.watchapkassistant.adb.task.AdbUploadFileTask;
import com.zenrilin.watchapkassistant.ui.listview.CommonListView;
import com.zenrilin.watchapkassistant.ui.listview.CommonListViewAdapter;
import com.zenrilin.watchapkassistant.ui.listview.OnListViewClickIf;
import com.zenrilin.watchapkassistant.util.MessageUtil;
import com.leon.lfilepickerlibrary.LFilePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment {

	CommonListViewAdapter adapter;
	ListView fileList;
	TextView path;

	List<CommonListView> fileModels = new ArrayList<>();
	/**
	 * Request code under which the picker started by uploadFile returns its result to the hosting
	 * activity.
	 */
	public static final int FILE_SELECT_REQUESTCODE_FROM_ACTIVITY = 1009;
	/**
	 * Holds "/" until the first listing is parsed. Child paths are built by appending "/" and the
	 * entry name, e.g. "/sdcard" plus folder "DCIM" gives "/sdcard/DCIM".
	 */
	String currentPath = "/";
	MainActivity mainActivity;
	/**
	 * Last dialog created by showList, kept so the cancel item can dismiss it.
	 */
	AlertDialog alertDialog;
	/**
	 * Full device path set by showList and read by delFile when building the rm command.
	 */
	String currentSelectFile;
	public FileFragment(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.file_fragment, container, false);
		path = view.findViewById(R.id.tv_path);
		fileList = view.findViewById(R.id.fileList);
		adapter = new CommonListViewAdapter(getContext(), R.layout.listview_item, fileModels, new OnListViewClickIf() {
			@Override
			public void onClick(CommonListView view) {
				MessageUtil.showToast(getContext(), view.getContent());
			}
		});
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CommonListView item = fileModels.get(position);
				onViewSelect(item);
			}
		});
		// FutureTaskManager.doCommand returns its result directly instead of through a callback,
		// so getInitPath runs on a plain thread rather than the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getInitPath();
			}
		}).start();
		view.findViewById(R.id.uploadBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadFile();
			}
		});
		return view;
	}

	public void getInitPath() {
		String basePath = "/storage/emulated/0";
		AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
		FutureTaskResult taskResult = FutureTaskManager.doCommand(adbManager, "1", "ls " + basePath, new AdbCmdItemGetDir());
		// Any result state other than "Y" takes the pwd branch.
		if ("Y".equals(taskResult.getResultState())) {
			//先检测sdcard是否存在
			refreshFileList(basePath);
		} else {
			//否则还是使用pwd
			AdbSimpleCmdTask task1 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
				@Override
				public void error(Object msg) {
					MessageUtil.showToast(getContext(), "读取目录失败：" + msg);
				}

				@Override
				public void success(Object result) {
					// The pwd output is used as the starting folder exactly as returned.
					String path = String.valueOf(result);
					refreshFileList(path);
				}

				@Override
				public void onStateChange(Object msg) {

				}
			}, "pwd");
			task1.start();
		}
	}

	/**
	 * 把参数放进单引号里，避免被 shell 解析
	 *
	 * @param arg
	 */
	private static String quoteShellArg(String arg) {
		// Closes the quote, adds an escaped quote and reopens it, e.g. it's becomes 'it'\''s', so
		// spaces and quotes in file names reach ls or rm as one argument.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * 刷新列表
	 *
	 * @param path
	 */
	private void refreshFileList(String path) {
		AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
		AdbSimpleCmdTask task1 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
			@Override
			public void error(Object msg) {
				MessageUtil.showToast(getContext(), "读取目录失败：" + msg);
			}

			@Override
			public void success(Object result) {
				// Passes the requested path rather than currentPath, so currentPath changes only
				// when a listing succeeds. On error the view stays on the previous folder.
				dealFolderPath(path, String.valueOf(result));

			}

			@Override
			public void onStateChange(Object msg) {

			}
		}, "ls -l " + quoteShellArg(path));
		task1.start();
	}

	/**
	 * 处理文件列表展示
	 *
	 * @param folderPath
	 * @param result
	 */
	private void dealFolderPath(String folderPath, String result) {
		// The parsed rows may be null or empty. Either way the folder is still shown, with only
		// the parent row when there is one.
		List<CommonListView> results = (List<CommonListView>) (new AdbCmdItemGetDir()).getResultData(null, null, result);
		// The adapter's list changes on the main thread only, where the list view reads it.
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fileModels.clear();
				// Every folder except "/" gets a synthetic "Parent" row at position 0 as the way
				// up.
				if (!"/".equals(folderPath)) {
					CommonListView viewParent = new CommonListView();
					viewParent.setImageId(R.drawable.icon_parent2);
					viewParent.setTitle("上一级");
					viewParent.setType("Parent");
					fileModels.add(viewParent);
				}
				if (results != null && !results.isEmpty()) {
					fileModels.addAll(results);
				}

				// currentPath is set in the same posted step as the rows, so taps always build
				// paths from the folder whose entries are on screen.
				currentPath = folderPath;
				adapter.notifyDataSetChanged();
				path.setText(currentPath);
			}
		});

	}

	/**
	 * 选中文件夹后
	 *
	 * @param item
	 */
	private void onViewSelect(CommonListView item) {
		// Dispatches on the row type. Folders are appended to currentPath. Links use their title
		// as the target path, and "Back" rows use their title with the prefix stripped. Files open
		// the action dialog, and any other type is ignored.
		if ("folder".equals(item.getType())) {
			String path = currentPath + "/" + item.getTitle();
			refreshFileList(path);
		} else if ("file".equals(item.getType())) {
			showList(item.getTitle());
		} else if ("link".equals(item.getType())) {
			String path = item.getTitle();
			refreshFileList(path);
		} else if ("Back".equals(item.getType())) {
			String path = item.getTitle();
			path = path.replace("返回：", "");
			refreshFileList(path);
		} else if ("Parent".equals(item.getType())) {
			String path = currentPath;
			// Cuts at the last "/": "/storage/emulated" becomes "/storage", and "/storage" becomes
			// "", which the next check turns into "/".
			path = path.substring(0, path.lastIndexOf("/"));
			if ("".equals(path)) {
				path = "/";
			}
			refreshFileList(path);
		}
	}


	/**
	 * 上传文件
	 */
	private void uploadFile() {
		// Allows a single file, and starts in the last selected folder only if that folder still
		// exists as a directory on this device.
		LFilePicker picker = new LFilePicker()
				.withActivity(getActivity())
				.withTitle("选择要上传的文件")
				.withRequestCode(FILE_SELECT_REQUESTCODE_FROM_ACTIVITY)
				.withMaxNum(1)
				.withMutilyMode(false);
		String last = mainActivity.getSharedPre(MainActivity.LAST_SELECT_FOLDER);
		if (last != null && !"".equals(last) && new File(last).exists() && new File(last).isDirectory()) {
			picker.withStartPath(last);//指定初始显示路径
		}
		picker.start();
	}

	/**
	 * The upload target is currentPath plus the local file name, e.g. local "/sdcard/a.txt" with
	 * currentPath "/data/local/tmp" gives "/data/local/tmp/a.txt". The loading overlay stays until
	 * a callback hides it, and success relists the current folder.
	 */
	public void doUpload(String path) {
		String ip = MainActivity.getLocalIpAddress(getContext());
		mainActivity.showLoading("上传中，请稍候");
		AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
		AdbUploadFileTask uploadFileTask = new AdbUploadFileTask(adbManager, new AdbCmdCallback() {
			@Override
			public void error(Object msg) {
				mainActivity.hideLoading();
				MessageUtil.showToast(getContext(), "上传失败：" + msg, Toast.LENGTH_LONG);
			}

			@Override
			public void success(Object result) {
				mainActivity.hideLoading();
				MessageUtil.showToast(getContext(), "上传成功", Toast.LENGTH_LONG);
				refreshFileList(currentPath);
			}

			@Override
			public void onStateChange(Object msg) {

			}

		}, ip, path, currentPath + "/" + (new File(path)).getName());
		uploadFileTask.start();
	}

	/**
	 * Item 0 deletes the file and item 1 dismisses the dialog. currentSelectFile is set before the
	 * dialog appears, so delFile removes the file whose row was tapped.
	 */
	public void showList(String fileName) {
		currentSelectFile = currentPath + "/" + fileName;
		String[] items = {"删除", "取消"};
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
		alertBuilder.setTitle("请选择操作"); // 标题
		alertBuilder.setItems(items, new DialogInterface.OnClickListener() { //content
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if (i == 0) {
					delFile();
				} else if (i == 1) {
					alertDialog.dismiss();
				}
			}
		});
		alertDialog = alertBuilder.create(); // 创建对话框
		alertDialog.show(); // 显示对话框
	}

	/**
	 * Removes currentSelectFile with a quoted rm. Success relists currentPath, and errors show a
	 * toast without the error message.
	 */
	private void delFile() {
		AdbCmdManager adbManager = AdbManager.getInstance().getAdbCmdManager();
		mainActivity.showLoading("删除中，请稍候");
		AdbSimpleCmdTask task1 = new AdbSimpleCmdTask(adbManager, new AdbCmdCallback() {
			@Override
			public void error(Object msg) {
				mainActivity.hideLoading();
				MessageUtil.showToast(mainActivity, "删除失败");
			}

			@Override
			public void success(Object result) {
				mainActivity.hideLoading();
				MessageUtil.showToast(mainActivity, "删除成功");
				refreshFileList(currentPath);
			}

			@Override
			public void onStateChange(Object msg) {

			}
		}, "rm " + quoteShellArg(currentSelectFile));
		task1.start();
	}
}
