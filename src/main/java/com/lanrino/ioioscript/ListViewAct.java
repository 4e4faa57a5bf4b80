/*
 * Splits the extra list into an array that backs both the adapter and the result, so a tapped
 * position indexes it directly.
 */
package com.lanrino.ioioscript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * List picker started by ListViewLauncher (request 99). Shows the comma-separated items of extra
 * "string_list" under the title "string_title" and returns the tapped item as "string_result".
 */
public class ListViewAct extends Activity implements AdapterView.OnItemClickListener
{
	public String[] items;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String list = intent.getStringExtra("string_list");
		String title = intent.getStringExtra("string_title");
		if (title != null) setTitle(title);
		// "a,b,,c" gives four rows, one of them empty; a missing list gives one empty row.
		items = (list == null ? "" : list).split(",");

		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		listView.setOnItemClickListener(this);
		setContentView(listView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent result = new Intent();
		// items is the adapter's own array, so position points at the tapped text.
		result.putExtra("string_result", items[position]);
		setResult(RESULT_OK, result);
		finish();
	}
}
