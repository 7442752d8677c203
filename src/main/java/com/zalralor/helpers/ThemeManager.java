/*
 * Builds the tab bar's background drawables from colour resources: one fixed colour for a given
 * state, or a StateListDrawable that switches between the pressed and unpressed colour while it is
 * drawn.
 */
package com.zalralor.helpers;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.actionbarsherlock.R;

/**
 * The tab bar's backgrounds, in the colours of colors.xml.
 */
public class ThemeManager {

	public static Drawable getNavigationBackground(boolean current, int alpha, boolean pressed) {
		// Pressed takes priority over current, so pressed=true with current=true still picks
		// navigation_pressed.
		int colorId = pressed ? R.color.navigation_pressed : current ? R.color.navigation_current : R.color.navigation_normal;
		ColorDrawable background = new ColorDrawable(AppContext.get().getResources().getColor(colorId));
		background.setAlpha(alpha);
		return background;
	}

	public static Drawable getNavigationColorStates(int alpha, boolean current) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_pressed}, getNavigationBackground(current, alpha, true));
		// An empty state set matches every state, and the list uses the first entry that matches.
		// This entry must therefore come after the pressed one, or the pressed colour would never
		// show.
		states.addState(new int[] {}, getNavigationBackground(current, alpha, false));
		return states;
	}
}
