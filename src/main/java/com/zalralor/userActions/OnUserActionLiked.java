package com.zalralor.userActions;

public interface OnUserActionLiked {
	/** response is the server's answer, or null when it gave none. */
	void onLikedSuccess(String response);
}
