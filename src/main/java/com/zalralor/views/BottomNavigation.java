/*
 * Builds a bottom tab bar from the configured tab rows. init lays out up to four tab buttons,
 * marking the one whose controller maps to currentSection, and adds a fifth More button when there
 * are more tabs than that. makeButton inflates each button, wraps it in an equal-weight container
 * and labels it from configuration. Tab buttons launch their tab by position, and the More button
 * opens the More screen. init must run before any button is built, because it loads the
 * configuration that makeButton reads.
 */
package com.zalralor.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.R;
import com.zalralor.app_3280.More;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.launcher.OnLauncherClickListener;
import com.zalralor.models.DataRow;

import java.util.Hashtable;
import java.util.List;

public class BottomNavigation extends LinearLayout {
	public static final String TAG = BottomNavigation.class.getName();
	
	private Context context;
	private LayoutInflater mInflater;
	private ConfigurationManager confMan;

	public BottomNavigation(Context context) {
		super(context);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public BottomNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void init(String currentSection) {
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(layout);

		confMan = ConfigurationManager.getConfig(context);
		Hashtable<String, String> sections = confMan.getControllerToSectionMap();
		
		int index = 0;
		final int maxMenuItems = 4;
	
		List<DataRow> tabsData = confMan.getTabData();
		for (DataRow data : tabsData) {
			String controller = data.getValue("kTabController");
			String iconText = data.getValue("kTabDisplayName").trim();

			// currentSection must not be null; a controller missing from the map gives null, and
			// that tab is simply not marked current.
			if (currentSection.equals(sections.get(controller))) {
				makeButton(index++, controller, iconText, false, true);
			} else {
				makeButton(index++, controller, iconText, false, false);			
			}

			// Menu with more than 4 items gets the "More..." button in the 5th
			if (index == maxMenuItems) {
				// With six tabs, buttons 0 to 3 are built here and the More button takes index 4;
				// with exactly four tabs no More button is added.
				break;
			}
		}
		if (tabsData.size() > maxMenuItems) {
			makeButton(index++, "", "", true, false);
		}
	}

	/**
	 * index is the tab's position in the configured list and is handed to OnLauncherClickListener;
	 * for the More button it is not used.
	 */
	private void makeButton(final int index, final String controller, final String iconText, boolean isMoreButton, boolean isCurrent) {
		LinearLayout buttonView = (LinearLayout) mInflater.inflate(R.layout.navbar_button, this,false);

        TextView text = (TextView)buttonView.findViewById(R.id.text);
        ImageView image = (ImageView)buttonView.findViewById(R.id.icon);
        
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		image.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Weight 1.0 on every container splits the bar width equally, so five buttons each get a
		// fifth.
		LinearLayout.LayoutParams containerLayout = new LinearLayout.LayoutParams(
			LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		LinearLayout container = new LinearLayout(context);
		
		text.setTextColor(Color.parseColor("#FFDDDDDD"));
		text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		text.setLines(1);
	    text.setSingleLine(true);
	    text.setTextSize(10.5f);
	    container.setLayoutParams(containerLayout);
	    
		if (isMoreButton) {
			text.setText(R.string.more);
			image.setImageResource(R.drawable.more);
			buttonView.setOnClickListener(new MoreButtonClickListener());	
		} else {
			int sectionNameResId = confMan.getSectionTitleResId(iconText);
			// A negative id means there is no localized title resource, so the raw display name is
			// shown instead.
			if (sectionNameResId > -1) {
				text.setText(sectionNameResId);
			} else {
				text.setText(iconText);
			}
			int resId = confMan.getSectionIconResId(controller);
			// A negative id means no icon is configured for this controller, so the generic app
			// icon is used.
			if (resId < 0) {
				resId = R.drawable.icon;
			}
			image.setImageResource(resId);
			buttonView.setOnClickListener(new OnLauncherClickListener(context, index));	
		}

		if (isCurrent) {
			buttonView.setBackgroundDrawable(ThemeManager.getNavigationBackground(true, 170, false));
		} else {
			buttonView.setBackgroundDrawable(ThemeManager.getNavigationColorStates(170, false));
		}
		
		container.addView(buttonView);
		addView(container);
	}
	
	/**
	 * Starts More with a plain startActivity, so unlike the social login flow no result comes
	 * back.
	 */
	private class MoreButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, More.class);
			context.startActivity(intent); 			
		}
	}
}
