/*
 * Shows a ListView backed by ContentListAdapter. Tapping a row passes that row's id to
 * SonicUI.showContent, and an optional long extra preselects the row whose id matches.
 */
package com.cyberen.sdk.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.internal.adapters.ContentListAdapter;

/**
 * Lists all active content; a tap shows it. EXTRA_CONTENT_ID selects that content's row.
 */
public class SonicContentNavigatorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		ContentListAdapter adapter = new ContentListAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's item id is used directly as the content id.
				SonicUI.get().showContent(id);
			}
		});
		// The default is -1 when the extra is absent, so nothing is selected unless an item's id
		// is -1; if several rows match, the last one stays selected.
		long selectedId = getIntent().getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", -1);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == selectedId) {
				list.setSelection(i);
			}
		}
		setContentView(list);
	}
}
