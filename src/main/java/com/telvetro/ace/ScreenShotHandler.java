/*
 * Watches MediaStore's internal and external image tables and reports newly added images whose
 * path looks like a screenshot. Both observers run on one dedicated HandlerThread. Each change
 * queries the newest row by DATE_ADDED, reads its path and DATE_TAKEN, matches the path against
 * keywords, and reports each path at most once to the listener. Observation starts in the
 * constructor, and WhenHostActivityDestroy must be called to unregister the observers and stop the
 * thread.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import java.util.HashSet;

/**
 * Utility to handle screenshot capture events.
 */
class ScreenShotHandler {
    private static final String TAG = ScreenShotHandler.class.getSimpleName();

    /**
     * Each keyword is matched as a substring of the lowercased path, so entries must be lowercase.
     * The two Chinese terms are unaffected by lowercasing.
     */
    private static final String[] KEYWORDS = {
            // Common
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap",
            // Combination
            "共享文件夹", "截屏"

    };
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
    };


    private Activity hostActivity;
    private ScreenShotHandler.IListener listener;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private ContentObserver mInternalObserver;
    private ContentObserver mExternalObserver;

    // File paths already reported, to skip duplicate events
    private HashSet<String> handledOkFilePathNameSet = new HashSet<String>();

    /**
     * Passing mHandler to the observers makes onChange, the query and the listener callback all
     * run on the worker thread, not the main thread.
     */
    public ScreenShotHandler(Activity hostActivity, IListener iListener) {
        this.hostActivity = hostActivity;
        this.listener = iListener;

        // Start observation
        mHandlerThread = new HandlerThread(ScreenShotHandler.class.getSimpleName() + " " + HandlerThread.class.getSimpleName());
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper());
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mHandler);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mHandler);

        // With notifyForDescendants false, only notifications on the table URI itself or its
        // ancestors reach the observer, not those on individual row URIs.
        hostActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, mInternalObserver);
        hostActivity.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mExternalObserver);
    }

    public void WhenHostActivityDestroy() {
        hostActivity.getContentResolver().unregisterContentObserver(mInternalObserver);
        hostActivity.getContentResolver().unregisterContentObserver(mExternalObserver);
        // quit() discards any change events still queued, so a late change after this point is
        // never reported.
        mHandlerThread.quit();
    }



    private class MediaContentObserver extends ContentObserver {
        private Uri mContentUri;

        public MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG,"mContentUri: "+ mContentUri.toString());

            handleMediaContentChange(mContentUri);
        }

    }


    private void handleMediaContentChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Appending "limit 1" to the sort order asks for just the most recently added image,
            // so only that row is examined on each change.
            cursor = hostActivity.getContentResolver().query(contentUri, MEDIA_PROJECTIONS, null, null, MediaStore.Images.ImageColumns.DATE_ADDED+" desc limit 1");

            // An unavailable provider (null cursor) and an empty table both end quietly without a
            // report.
            if (cursor == null) {
                return;
            }

            if (!cursor.moveToFirst()) {
                return;
            }

            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            String data = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);

            handleMediaRowData(data, dateTaken);

        } catch (Exception e) {
            // Any exception, including one thrown by the listener, is printed and swallowed so
            // that the observer keeps working.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns above, so the cursor is closed each
            // time.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void handleMediaRowData(String data, long dateTaken) {
        String print = "data: " + data + ", dateTaken: " + dateTaken;
        if (checkScreenShot(data, dateTaken)) {
            // Duplicates are detected by path alone, so the same path seen again is dropped even
            // if dateTaken differs. The set is touched only from the single handler thread.
            if (!handledOkFilePathNameSet.contains(data)) { // 判断有否重复
                handledOkFilePathNameSet.add(data);
                Log.i(TAG, "Report New Event: " + print);
                listener.OnNewScreenShot(data, dateTaken);
            } else {
                Log.d(TAG, "Reduce Duplicated Event: " + print);
            }
        } else {
            Log.d(TAG, "Not screenshot event: " + print);
        }
    }

    /**
     * Decides by path only. For example, "/DCIM/Screenshots/a.png" lowercases to a string
     * containing "screenshot" and returns true. A null path throws here, and that exception is
     * caught in handleMediaContentChange.
     */
    private boolean checkScreenShot(String data, long dateTaken) {

        /// check name
        String lowerCasePath = data.toLowerCase();
        for (String keyWord : KEYWORDS) {
            if (lowerCasePath.contains(keyWord)) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////
    //INTERFACE
    public interface IListener {
        /**
         * Called on the handler thread with the image path and its DATE_TAKEN value, which
         * MediaStore gives in milliseconds since the epoch.
         */
        void OnNewScreenShot(String shotPicFilePathname, long timestamp);
    }


}
