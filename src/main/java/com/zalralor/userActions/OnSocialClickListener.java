/*
 * Turns a tap on a social-account row in a dialog into a login screen started for a result. The
 * tapped row's caption picks the activity and is also sent along as an extra, and then the dialog
 * is closed.
 */
package com.zalralor.userActions;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalralor.app_3280.DialogOptionsListAdapter;
import com.zalralor.app_3280.FacebookLogin;
import com.zalralor.app_3280.FoursquareLogin;
import com.zalralor.app_3280.RenrenLogin;
import com.zalralor.app_3280.SocialAccounts;
import com.zalralor.app_3280.WeiboLogin;
import com.zalralor.constants.IntentExtras;
import com.zalralor.helpers.AppContext;

public class OnSocialClickListener implements DialogInterface.OnClickListener{
	/**
	 * The 207 initializer is always replaced by the constructor argument, so only the caller's
	 * code reaches startActivityForResult.
	 */
	private int requestCode = 207;
	private DialogOptionsListAdapter optionsListAdapter;
	
    public OnSocialClickListener(DialogOptionsListAdapter optionsListAdapter, int requestCode) {
        this.optionsListAdapter = optionsListAdapter;
        this.requestCode = requestCode;
    }
    
    @Override
    public void onClick(DialogInterface d, int whichButton) {
    	Intent intent;
    	// whichButton is used as an adapter position, so it must be a valid index into the
    	// adapter's items.
    	DialogOptionsListAdapter.OptionItem option = (DialogOptionsListAdapter.OptionItem)optionsListAdapter.getItem(whichButton);
    	// The caption is sent lowercased, so "Facebook" arrives as "facebook"; any caption
    	// matching none of the four names falls back to SocialAccounts.
    	String caption = option.caption.toLowerCase();

    		if ("facebook".equalsIgnoreCase(caption)){
    			intent = new Intent(AppContext.get(), FacebookLogin.class);    	
    		} else if ("foursquare".equalsIgnoreCase(caption)) {
    			intent = new Intent(AppContext.get(), FoursquareLogin.class);
    		} else if ("weibo".equalsIgnoreCase(caption)) {
    			intent = new Intent(AppContext.get(), WeiboLogin.class);
    	    } else if ("renren".equalsIgnoreCase(caption)) {
    	    		intent = new Intent(AppContext.get(), RenrenLogin.class);
    		} else {
    			intent = new Intent(AppContext.get(), SocialAccounts.class);
    		}

    	intent.putExtra(IntentExtras.get("accountType"), caption);
		// The result is delivered to the current activity's onActivityResult under this
		// requestCode.
		AppContext.currentActivity().startActivityForResult(intent, this.requestCode); 
    	d.dismiss();
    }

}
