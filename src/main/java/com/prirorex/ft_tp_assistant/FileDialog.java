/*
 * Lets the user browse the device's folders and pick one file, then returns that file's absolute
 * path to the caller. onCreate chooses the start folder. ShowDir refills m_Items and a parallel
 * list of row names for the adapter, and onListItemClick uses the tapped position to index
 * m_Items, so both lists must be built in the same order. Tapping a folder calls ShowDir again;
 * tapping a file finishes the activity with its path.
 */
package com.prirorex.ft_tp_assistant;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File picker for FT_Upgrader. It lists the folder of the file in the extra "filepath" (else
 * external storage), goes into folders and up one level, and returns RESULT_OK with "filepath" set
 * to the picked file's full path. Back cancels.
 */
public class FileDialog extends ListActivity {
	/**
	 * Files behind the list rows, index for index with the names handed to the adapter; ShowDir
	 * clears and refills it for every folder shown.
	 */
	private List<File> m_Items = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra("filepath");
		File dir = (path == null || path.length() == 0) ? null : new File(path).getParentFile();
		ShowDir((dir != null && dir.isDirectory()) ? dir : Environment.getExternalStorageDirectory());
	}

	/**
	 * Folders first, then files, each sorted by name; the parent comes first as "up one level".
	 */
	private void ShowDir(File dir) {
		m_Items.clear();
		List<String> names = new ArrayList<String>();
		// At the file system root getParentFile is null, so no up row is added and row 0 is the
		// first entry.
		if (dir.getParentFile() != null) {
			m_Items.add(dir.getParentFile());
			names.add(getString(R.string.up_one_level));
		}
		// listFiles returns null when the folder cannot be listed; then only the up row, if any,
		// is shown.
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareTo(b.getName());
				}
			});
			for (File f : files) {
				m_Items.add(f);
				// The trailing slash marks folders in the shown name only; m_Items keeps the File
				// itself.
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		setTitle(dir.getAbsolutePath());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = m_Items.get(position);
		if (f.isDirectory()) {
			ShowDir(f);
		} else {
			Intent data = new Intent();
			data.putExtra("filepath", f.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
