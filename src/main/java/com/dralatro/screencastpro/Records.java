/*
 * Lists the .mp4 files in the records directory by name and sorts them. A tap starts
 * activity_cut_video with the tapped file's full path as FILE and the directory as DIRECTORY.
 */
package com.dralatro.screencastpro;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

// The library: the recordings in utils.recordsDirectory. Picking one opens the cut screen.
public class Records extends ListActivity
{
	private ArrayList<String> names = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		File[] files = new File(utils.recordsDirectory).listFiles();

		// listFiles gives null when the directory is missing or unreadable, and the list then
		// stays empty.
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile() && file.getName().endsWith(".mp4"))
				{
					names.add(file.getName());
				}
			}
		}
		// Plain string order. The recorder's screencast_yyyyMMdd_HHmmss names therefore sort
		// oldest first.
		Collections.sort(names);

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		Intent intent = new Intent(this, activity_cut_video.class);
		// The position indexes names, which the adapter shows in the same order.
		intent.putExtra("FILE", new File(utils.recordsDirectory, names.get(position)).getPath());
		intent.putExtra("DIRECTORY", utils.recordsDirectory);
		startActivity(intent);
	}
}
