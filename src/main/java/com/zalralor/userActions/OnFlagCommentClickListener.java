/*
 * Asks the user to confirm flagging a comment, then flags it with a GET request on a background
 * thread and shows a toast afterwards. execute() checks the network, stores the comment id and
 * shows the confirmation dialog. The yes button dismisses the dialog and calls flagComment. The
 * worker reads commentId, requests the flag URL from confMan and posts commentFlagged through the
 * inherited handler. Each dialog built is also recorded in the inherited dialogs map under its id.
 */
package com.zalralor.userActions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.actionbarsherlock.R;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.views.MoroToast;

public class OnFlagCommentClickListener extends MoroActionListener {
	
	public static final String TAG 	= OnFlagCommentClickListener.class.getName();
	
	private static final int DIALOG_CONFIRM = 1;
	
	private String commentId;
	
	/**
	 * Posted through handler once the request returns, so the toast is not made directly on the
	 * worker thread.
	 */
	private Runnable commentFlagged = new Runnable() {
		@Override
		public void run() {
			MoroToast.makeText(R.string.comment_flagged, Toast.LENGTH_SHORT, 215132);
		}
	};
	
	public OnFlagCommentClickListener(String commentId) {
		this.commentId = commentId;
	}

	@Override
	public void execute() {
		execute(commentId);
	}
	
	/**
	 * When offline this returns before assigning commentId, so the listener keeps whatever id it
	 * held before.
	 */
	public void execute(String commentId) {
		if (!Utils.isNetworkUp()) {
			MoroToast.makeText(R.string.not_available_offline, Toast.LENGTH_SHORT, 215132);
			return;
		}
		
		this.commentId = commentId;
		createDialog(DIALOG_CONFIRM).show();
	}
	
	/**
	 * Only DIALOG_CONFIRM builds a dialog; any other id leaves dialog null, and that null is both
	 * stored in dialogs and returned.
	 */
	public Dialog createDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
		case DIALOG_CONFIRM:
			dialog = new AlertDialog.Builder(AppContext.currentActivity())
				.setMessage(R.string.flag_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.dismiss();
	                    
	                    flagComment();
	                }
	            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.dismiss();
	                }
	            }).create();
		}
		
		dialogs.put(id, dialog);
		return dialog;
	}
	
	private void flagComment() {
		ThreadFactory.newThread(new Runnable() {
			public void run() {
				
				// commentId is read when the worker runs, not when the yes button is pressed.
				String dataSource = confMan.getFlagCommentUrl(commentId);
				HttpClient httpClient = HttpClient.getInstance(AppContext.get());
				// The returned string is ignored, so the confirmation toast is posted whatever the
				// server answers.
				httpClient.makeHttpGetRequestGetString(dataSource);
				
				handler.post(commentFlagged);
			}
		}, StringHelper.build(TAG, "->", "flagComment()")).start();
	}
}
