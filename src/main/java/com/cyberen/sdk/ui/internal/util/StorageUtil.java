package com.cyberen.sdk.ui.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility for working with storage.
 */
public class StorageUtil {

    private static final String TAG = "StorageUtil";
    /**
     * MB is 1000 * 1024 = 1,024,000 bytes, so MIN_AVAILABLE is 51,200,000 bytes.
     */
    private static final long MB = 1000 * 1024;
    public static final long MIN_AVAILABLE = 50 * MB; //50MB

    private static final String BUNDLE_STORAGE_DIRECTORY = "bundle";
    private static final String BASE_STORAGE_DIRECTORY = ".cyberen/";

    static final String PREF_FILE_NAME = "sonic.prefs";
    static final String PREF_SAVED_STORAGE_PATH = "sonic.pref.storage.path";

    public static class StorageException extends Exception {
        static final long serialVersionUID = 1L;

        public StorageException(String message) {
            super(message);
        }
    }

    /**
     * Joins base, a separator and the hidden directory, for example "/sdcard" becomes
     * "/sdcard/.cyberen/". The trailing slash lets callers append names directly.
     */
    private static String completeBasePath(Context context, String base) {
        return new StringBuilder(base).append(File.separatorChar).append(BASE_STORAGE_DIRECTORY).toString();
    }

    /**
     * Get the Bundle directory inside the storage directory, creating it if needed.
     *
     * @param context Some context.
     * @return The absolute path of the bundle directory.
     * @throws StorageException If no storage is available or the directory can't be created.
     */
    public static String getBundleDirectory(Context context) throws StorageException {
        String baseDirectory = getStorageDirectory(context);

        File bundleDirectory = new File(baseDirectory, BUNDLE_STORAGE_DIRECTORY);
        if (!bundleDirectory.exists()) {
            if (!bundleDirectory.mkdir()) {
                throw new StorageException("Failed to create bundle directory: " + bundleDirectory.getAbsolutePath());
            }
        }
        return bundleDirectory.getAbsolutePath();
    }

    public static String getNoStorageAvailableError(Context context) {
        return "No Storage available";
    }

    private static String[] getPossibleDirectories(Context ctx) {
        return new String[] {
                Environment.getExternalStorageDirectory().getAbsolutePath(),
                ctx.getFilesDir().getAbsolutePath(),
                "/emmc",
                MediaStore.Images.Media.getContentUri("phoneStorage").toString()
        };
    }


    /**
     * Returns candidate roots in getPossibleDirectories order, keeping only those that exist, are
     * writable and pass testStorageDirectory.
     */
    private static List<String> getStorageDirectories(Context context) throws Exception {
        LinkedList<String> locations = new LinkedList<String>();
        String [] testPaths = getPossibleDirectories(context);
        for (int x = 0; x < testPaths.length; x++) {
            File directory = new File(testPaths[x]);
            if (directory.exists() && directory.canWrite()) {
                // A root that already holds the cyberen directory is moved to the front, and
                // scanning stops so that data keeps being used from where it already lives.
                File sonicDirectory = new File(completeBasePath(context, directory.getAbsolutePath()));
                if (sonicDirectory.exists()) {
                    Log.d(TAG, "Found an existing cyberen directory, using " + directory.getAbsolutePath());
                    locations.addFirst(directory.getAbsolutePath());
                    break;
                } else {
                    locations.add(directory.getAbsolutePath());
                }
            }
        }

        //validate that they're all really usable.
        for (String location : new ArrayList<String>(locations)) {
            if (!testStorageDirectory(location, true)) {
                locations.remove(location);
            }
        }

        return locations;
    }

    public static String getStorageDirectory(Context context) throws StorageException {
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        // Once a root has been saved, it is always used with no new search. If it fails the test,
        // a StorageException is thrown rather than trying another root.
        String base = prefs.getString(PREF_SAVED_STORAGE_PATH, "");
        boolean overridePath = (base != null && base.trim().length() > 0);

        if (overridePath) {
            // The test runs on the completed path, so the .cyberen directory must already
            // exist under the saved root.
            if (testStorageDirectory(completeBasePath(context, base), false)) {
                return completeBasePath(context, base);
            } else {
                throw new StorageException(getNoStorageAvailableError(context));
            }
        } else {
            base = null;
            try {
                List<String> availableStorageDirectories = getStorageDirectories(context);
                for (String path : availableStorageDirectories) {
                    try {
                        File cacheRoot = new File(completeBasePath(context, path));
                        // The first root where the directory and its .nomedia marker can both be
                        // ensured wins. Failures on one root are logged and the next root is
                        // tried.
                        if (cacheRoot.exists() || cacheRoot.mkdirs()) {
                            //check on the .nomedia
                            File nomedia = new File(cacheRoot, ".nomedia");
                            // A .nomedia file tells the Android media scanner not to index the
                            // files stored here.
                            if (nomedia.exists() || nomedia.createNewFile()) {
                                // new valid directory, save the result
                                base = path;
                                break;
                            }
                        } else {
                            Log.v(TAG, "Failed to create directory: "+cacheRoot.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to check: "+path, e);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to get available options");
            }
            if (base == null) {
                throw new StorageException(getNoStorageAvailableError(context));
            } else {
                // The raw root is saved rather than the completed path, because every read
                // re-appends the base directory.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(PREF_SAVED_STORAGE_PATH, base);
                editor.commit();

                Log.d(TAG, "Storage Root Directory = " + base);
                return completeBasePath(context, base);
            }
        }
    }


    public static String getTempStorageDirectory(Context context) throws StorageException {
        // getStorageDirectory ends with a separator, so this resolves to ".cyberen/temp". The
        // result of mkdirs is not checked.
        File tmpDirectory = new File(getStorageDirectory(context) + "temp");
        if (!tmpDirectory.exists()) {
            tmpDirectory.mkdirs();
        }
        Log.d(TAG, "Temp directory = " + tmpDirectory.getAbsolutePath());
        // A trailing slash is added so callers can append file names directly.
        return tmpDirectory.getAbsolutePath() + "/";
    }


    /**
     * Recursively delete a file or directory.
     *
     * @param fileOrDirectory File to delete.
     */
    public static void recursiveFileDelete(File fileOrDirectory) {
        // Children are deleted before their directory, because File.delete only removes empty
        // directories.
        if (fileOrDirectory.exists()) {
            Log.v(TAG, "Deleting Directory: " + fileOrDirectory.getAbsolutePath());
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    recursiveFileDelete(child);
                }
            }
            fileOrDirectory.delete();
        }
    }


    private static boolean testStorageDirectory(String location, boolean harsh) {
        // A throwaway probe file shows whether files can really be created here. If the file
        // already exists, createNewFile returns false and the location is rejected.
        File probe = new File(location, ".sntest");
        try {
            if (!probe.createNewFile()) {
                return false;
            }
        } catch (IOException ioe) {
            Log.v(TAG, "Directory is not viable storage: "+location, ioe);
            return false;
        }
        probe.delete();

        StatFs stat = new StatFs(location);
        // The block size is cast to long before multiplying so large volumes don't overflow int.
        // For example, 4096 * 20000 free blocks = 81,920,000 bytes, which is at least
        // MIN_AVAILABLE and passes.
        long available = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        Log.v(TAG, location+" has " + (available / MB) + "MB available");
        if (available < MIN_AVAILABLE) {
            Log.e(TAG, "No enough space, minimum required is: " + MIN_AVAILABLE);
            return false;
        }

        return true;
    }
}
