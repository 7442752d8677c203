/*
 * Backs the content navigator list with the active content from the Sonic engine, using each
 * content id as item id and row tag. For each row the UI client may supply its own view. Otherwise
 * a default row is inflated or recycled from named layout resources and filled with the background
 * image, a colored title and the subtitle. reload fetches the list again and notifies observers,
 * so it must be called when content changes.
 */
package com.cyberen.sdk.ui.internal.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.util.ColorUtil;
import com.cyberen.sdk.ui.views.SonicCacheImageView;

import java.util.List;

public class ContentListAdapter extends BaseAdapter {
	
	private static final String TAG = "ActivationListAdapter";
	
	private static final String ID_BACKGROUND_IMAGE = "sonic_content_list_background_image";
	private static final String DRAWABLE_PLACEHOLDER = "icon";
	private static final String LAYOUT_LIST_ROW = "sonic_content_list_item_layout";
	private static final String ID_TITLE = "sonic_content_list_title";
	private static final String ID_DESCRIPTION = "sonic_content_list_description";
	
	private List<SonicContent> mContents;	
	private Context mContext;
	
	public ContentListAdapter(Context context) {
		// reload does not use mContext, so it can run before the field is set.
		reload();	
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null, which getItemId turns into id 0.
		return position >= getCount() ? null : mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		SonicContent content = (SonicContent) getItem(position);
		return (content == null) ? 0 : content.getId();
	}
			
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SonicContent content = (SonicContent) getItem(position);
		// A non-null view from the client is returned as is; the default row is built only when no
		// client is set or the client returns null.
		View view = SonicUI.get().getClient() != null ?
				SonicUI.get().getClient().getContentNavigatorRowView(convertView, parent, content) : null;
		if (view == null) {
			// A recycled convertView is reused; its image is reset to the placeholder when the new
			// content has no listBgImage.
			boolean createNew = convertView == null;
			SonicResources resources = SonicUIInternal.getInternal().getResources();
			// Checks that the row layout and its three views exist before any of them is looked
			// up.
			resources.confirmResourcesExist(LAYOUT_LIST_ROW, ID_TITLE, ID_DESCRIPTION, ID_BACKGROUND_IMAGE);
			View row = createNew ? View.inflate(mContext, 
					resources.getResourceLayout(LAYOUT_LIST_ROW), null) : convertView;
			row.setTag(content.getId());
			SonicCacheImageView backgroundImage = (SonicCacheImageView) 
					row.findViewById(resources.getResourceId(ID_BACKGROUND_IMAGE));
			TextView titleView = (TextView) row.findViewById(resources.getResourceId(ID_TITLE));
			TextView descriptionView = (TextView) row.findViewById(resources.getResourceId(ID_DESCRIPTION));
			
			String bgImageUrl = content.getField("listBgImage");
			String bgColor = content.getField("listBackgroundColor");
			String title = content.getField("listTitle");
			String description = content.getField("listSubtitle");
			// The color from listBackgroundColor is applied to the title's background, not to the
			// whole row.
			int color = ColorUtil.getColorFromCustomString(bgColor);		
			
			if (bgImageUrl != null && bgImageUrl.length() > 0) {
				backgroundImage.configure(bgImageUrl, 0, mContext);
			} else {
				backgroundImage.setImageResource(resources.getResourceDrawable(DRAWABLE_PLACEHOLDER));
			}
			titleView.setBackgroundColor(color);
			titleView.setText(title);
			descriptionView.setText(description);
			view = row;
		}
		return view;
	}
	
	public void reload() {
		List<SonicContent> contents = Sonic.get().getAllActiveContent();
		mContents = contents;
		notifyDataSetChanged();
	}

	@Override
	public boolean hasStableIds() {
		// Item ids are content ids, so a row keeps its id across reloads.
		return true;
	}
}
