/*
 * Offers three tool buttons whose work is done by the hosting activity. cleanbg and modifyDpi are
 * forwarded directly. The install button first opens a list of common starting folders, and the
 * chosen folder (or null) is passed to the activity's selectFile.
 */
package com.zenrilin.watchapkassistant.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrilin.watchapkassistant.R;
import com.zenrilin.watchapkassistant.activity.MainActivity;
import com.xuexiang.xui.widget.dialog.materialdialog.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能及指令
 */
public class ToolsFragment extends Fragment {
	/**
	 * Receives every action from this fragment. The fragment keeps no other state.
	 */
	MainActivity mainActivity;

	public ToolsFragment(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
	                         @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tools_fragment, container, false);
		view.findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseFile();
			}
		});
		view.findViewById(R.id.cleanbg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.cleanbg();
			}
		});
		view.findViewById(R.id.modifyDpi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.modifyDpi();
			}
		});
		return view;
	}

	/**
	 * Maps the chosen row to a start folder. Row 0 gives null. Row 1 gives the stored last folder,
	 * but only if it still exists as a directory; otherwise it also gives null, the same as row 0.
	 * Rows 2 and 3 give fixed folders under /storage/emulated/0. selectFile is called for every
	 * selection, including when the path is null.
	 */
	private void chooseFile() {
		List<String> itemList = new ArrayList<>();
		itemList.add("根目录");
		itemList.add("上次选择路径");
		itemList.add("QQ接收文件路径");
		itemList.add("浏览器默认下载路径");
		new MaterialDialog.Builder(getContext())
				.title("常用路径")
				.items(itemList)
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
						String path = null;
						if (position == 0) {
							path = null;
						} else if (position == 1) {

							String last = mainActivity.getSharedPre(MainActivity.LAST_SELECT_FOLDER);
							if (last != null && !"".equals(last) && new File(last).exists() && new File(last).isDirectory()) {
								path = last;
							}
						} else if (position == 2) {
							path = "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/";
						} else if (position == 3) {
							path = "/storage/emulated/0/Download/";
						}
						mainActivity.selectFile(path);
					}
				})
				.show();
	}

}
