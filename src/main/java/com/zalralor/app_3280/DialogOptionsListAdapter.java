/*
 * BaseAdapter over a list of OptionItem held by reference. Each row is a TextView inflated from
 * the platform's simple_list_item_1 layout and shows the item's caption.
 */
package com.zalralor.app_3280;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The options of a dialog list, each shown by its caption.
 */
public class DialogOptionsListAdapter extends BaseAdapter {

	public static class OptionItem {
		public String caption;

		public OptionItem(String caption) {
			this.caption = caption;
		}
	}

	private final Context context;
	private final List<OptionItem> options;

	public DialogOptionsListAdapter(Context context, List<OptionItem> options) {
		this.context = context;
		this.options = options;
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int position) {
		return options.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow the list's current order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it is a TextView; otherwise a fresh row is inflated
		// without a parent.
		TextView view = convertView instanceof TextView ? (TextView) convertView
				: (TextView) View.inflate(context, android.R.layout.simple_list_item_1, null);
		view.setText(options.get(position).caption);
		return view;
	}
}
