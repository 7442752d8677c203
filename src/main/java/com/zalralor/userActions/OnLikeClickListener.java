/*
 * Handles a like tapped on a view or an action-bar item, showing a progress bar in place of the
 * count while it works. saveLike POSTs guid and controller on a background thread. On a "true"
 * response it increments the stored count, marks the item liked and posts likeReady to show the
 * new count. share is posted in every case to hide the progress bar, show the count and pass the
 * raw response to the OnUserActionLiked callback. likes, liked, response and the two view
 * references are shared between the worker and the posted runnables.
 */
package com.zalralor.userActions;

import android.support.v4.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OnLikeClickListener extends MoroActionListener {

	public static final String TAG = OnLikeClickListener.class.getName();
	
	private ProgressBar likeProgressBar;
	private TextView likeCount;
	
	private String itemId;
	private String controller;
	private String likes;
	private String liked;
	private String response;
	
	public OnLikeClickListener(String itemId, String controller, OnUserActionLiked likeCallback) {
		this.itemId = itemId;
		this.controller = controller;
		callback = likeCallback;
	}
	
	@Override
	public void onClick(View v) {
		// Offline, neither the view swap nor the superclass handling happens.
		if (checkConnectivity()) {
			getView(v);
			
			super.onClick(v);
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (!checkConnectivity()) return false;
		
		View view = item.getActionView();
		getView(view);
		
		return super.onMenuItemClick(item);
	}
	
	/**
	 * share and likeReady dereference likeProgressBar and likeCount, so this has to run before
	 * either of them is posted. It also snapshots the label text into likes as the base for the
	 * increment.
	 */
	private void getView(View view) {
		likeProgressBar = (ProgressBar)view.findViewById(R.id.count_progress_bar);
		likeCount = (TextView)view.findViewById(R.id.count);
		likes = likeCount.getText().toString();
		
		likeProgressBar.setVisibility(View.VISIBLE);
		likeCount.setVisibility(View.GONE);
	}
	
	private boolean checkConnectivity() {
		boolean online = Utils.isNetworkUp();
		if (!online) MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
		
		return online;
	}
	
	@Override
	public void execute() {
		if (!checkConnectivity()) return;
		
		// A request is sent only for a non-empty liked value other than "1", for example "0". For
		// "1" or an empty value, share runs after 500 ms without any request, and response keeps
		// its previous value, which is null on first use.
		if (!Utils.isEmpty(liked) && !"1".equals(liked))
			saveLike();
		else
			handler.postDelayed(share, 500);
	}
	
	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}
	
	public void setLiked(String liked) {
		this.liked = liked;
	}
	
	private void saveLike()
	{
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				String dataSource = confMan.getLikeUrl("add", itemId, controller);
				
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("guid", itemId));
				params.add(new BasicNameValuePair("controller", controller));
				
				HttpClient httpClient = HttpClient.getInstance(AppContext.get());
				// Written on the worker thread and read later by share through the handler.
				response = httpClient.postRequest(dataSource, params);
				
				if (!Utils.isEmpty(response) && "true".equals(response)) {
					
					if (!Utils.isEmpty(likes)) {
						// The displayed text is turned back into a plain integer before adding
						// one. For example, if inflateFormattedCount yields "41", likeTot becomes
						// 42, and formatCount converts it back for display.
						int likeTot = Integer.parseInt(
								StringHelper.inflateFormattedCount(likes));
						likeTot += 1;
						likes = StringHelper.formatCount(Integer.toString(likeTot));
					}
					else
						likes = "1";
						
					// Marking the item as liked makes any later execute skip saveLike and post
					// only share.
					liked = "1";
					
					handler.post(likeReady);
				}
				// Posted once the request has ended, so share reports this request's response.
				handler.post(share);
			}
		}, StringHelper.build(TAG, "->", "saveLike()")).start();
	}

	private Runnable share = new Runnable() {
		@Override
		public void run() {
			likeProgressBar.setVisibility(View.GONE);
			likeCount.setVisibility(View.VISIBLE);
			
			if (callback != null)
				((OnUserActionLiked)callback).onLikedSuccess(response);
		}
	};
	
	private Runnable likeReady = new Runnable() {
		@Override
		public void run() {
			likeCount.setText(likes);
		}
	};
}
