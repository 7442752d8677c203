/*
 * Stand-in for the sonic SDK core's zip helper (the core can't be had): unpacks with java.util.zip.
 */
package com.cyberen.sdk.core.internal.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipHelper {

	/**
	 * Unpacks zip into folder; clean first empties a folder left by an earlier bundle, create
	 * makes the folder when missing. Returns false when anything fails.
	 */
	public static boolean extractZipFile(File zip, File folder, boolean clean, boolean create) {
		if (clean) {
			delete(folder);
		}
		if (create) {
			folder.mkdirs();
		}
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			boolean any = false;
			while ((entry = in.getNextEntry()) != null) {
				any = true;
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(target)) {
						copy(in, out);
					}
				}
			}
			return any;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > -1) {
			out.write(buffer, 0, count);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
