/*
 * Singleton that serialises an object with ObjectOutputStream into a private file of the given
 * name in the app's files folder, replacing earlier content. Failures, such as an object that
 * can't be serialised, are logged rather than thrown.
 */
package com.zalralor.helpers;

import android.content.Context;

import java.io.ObjectOutputStream;

/**
 * Keeps serialised objects in the app's files folder.
 */
public class FileSystemAccessor {

	public static final String TAG = FileSystemAccessor.class.getName();
	private static final FileSystemAccessor INSTANCE = new FileSystemAccessor();

	public static FileSystemAccessor getInstance() {
		return INSTANCE;
	}

	public void putObjectToFile(Context context, String name, Object object) {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(object);
		} catch (Exception e) {
			Logger.loge(TAG, StringHelper.build("Could not write ", name, ": ", e.toString()));
		}
	}
}
