package com.zalralor.events;

/**
 * Receives the result of a DataAccess request; the forms with type and arg follow the plain one.
 */
public interface OnDataReadyListener {
	void onDataReady(Object data);

	void onDataReady(Object data, String type);

	void onDataReady(Object data, String type, Object arg);

	void onDataError(Exception e);

	void onDataError(Exception e, String type);

	void onDataError(Exception e, String type, Object arg);
}
