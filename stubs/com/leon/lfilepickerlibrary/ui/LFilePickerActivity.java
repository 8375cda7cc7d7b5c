// Stand-in for the LFilePicker library (com.leon), which no registry here serves: its picker screen.
package com.leon.lfilepickerlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder (the start path, else external storage): ".." first, then its folders, then its files
 * that end in one of the filter's extensions. A folder opens; a file is returned as RESULT_OK with its
 * path in the "paths" string-list extra.
 */
public class LFilePickerActivity extends Activity {
    public static final String TITLE = "title";
    public static final String FILE_FILTER = "fileFilter";
    public static final String START_PATH = "startPath";

    private final List<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private String[] filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(TITLE));
        filter = getIntent().getStringArrayExtra(FILE_FILTER);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(files.get(position));
            }
        });
        setContentView(list);
        String start = getIntent().getStringExtra(START_PATH);
        show(start != null ? new File(start) : Environment.getExternalStorageDirectory());
    }

    private void show(File folder) {
        files.clear();
        adapter.clear();
        if (folder.getParentFile() != null) {
            files.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] children = folder.listFiles();
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                files.add(child);
                adapter.add(child.getName() + "/");
            }
        }
        for (File child : children) {
            if (child.isFile() && accepts(child.getName())) {
                files.add(child);
                adapter.add(child.getName());
            }
        }
    }

    private boolean accepts(String name) {
        if (filter == null) {
            return true;
        }
        for (String extension : filter) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private void onPick(File file) {
        if (file.isDirectory()) {
            show(file);
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(file.getAbsolutePath());
        setResult(RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
        finish();
    }
}
