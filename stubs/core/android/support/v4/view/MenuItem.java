/*
 * Stand-in for the action-bar support library's menu item, which no registry serves: only the
 * member that OnLikeClickListener calls.
 */
package android.support.v4.view;

import android.view.View;

public interface MenuItem {
	View getActionView();
}
