/*
 * Wraps the system download service: download enqueues a request through the adapter, stores it in
 * a map keyed by the returned id, and starts a timer that queries the service once per second for
 * every tracked id and reports progress, success, failure or timeout to that request's listener.
 * An entry leaves the map when it finishes, fails, times out, is cancelled or stops being returned
 * by the service, and the timer is cancelled once the map is empty. When the DownloadManager class
 * cannot be loaded, download opens the URI in a browsable activity and returns 0. One shared
 * instance comes from getInstance.
 */
package cn.talvizo.psychology.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DownloadManagerCompat {
    private Context context;
    /**
     * True only when the DownloadManager class loads; adapter is created only in that case, so
     * every public path checks this flag before using it.
     */
    private final boolean supported;
    private static DownloadManagerCompat instance;
    /**
     * Tracked downloads keyed by the id the service returned; the polling timer runs only while
     * this map is non-empty.
     */
    private Map<Long, Request> pendingRequests;
    private DownloadManagerAdapter adapter;
    /**
     * Null whenever no polling runs; start and stop are synchronized, so two callers cannot both
     * create a timer.
     */
    private CountDownTimer timer;

    private DownloadManagerCompat(Context context) {
        supported = findDownloadManagerClass() != null;
        pendingRequests = CollectionUtils.newConcurrentHashMap();
        Log.v("DownloadManagerCompat", "isSupportDownloadManager=" + supported);
        // Only the application context is kept, so the long-lived singleton holds no reference to
        // a caller's activity.
        this.context = context.getApplicationContext();
        if (supported) {
            this.adapter = new DownloadManagerAdapter(this.context);
        }
    }

    private void trackDownload(long downloadId, Request request) {
        pendingRequests.put(downloadId, request);
        // The size is at least 1 right after the put, so every tracked download asks for the
        // timer; startTimer ignores the call when one is already running.
        if (pendingRequests.size() >= 1) {
            startTimer();
        }
    }

    /**
     * Returns null when the lookup throws, which switches the whole object to the browser
     * fallback.
     */
    private static Class findDownloadManagerClass() {
        Class clazz = null;
        try {
            clazz = Class.forName("android.app.DownloadManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clazz;
    }

    /**
     * Lazy creation with a second check under the lock; only the first caller's context is used
     * and later contexts are ignored.
     */
    public static DownloadManagerCompat getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadManagerCompat.class) {
                if (instance == null) {
                    instance = new DownloadManagerCompat(context);
                }
            }
        }
        return instance;
    }

    private synchronized void startTimer() {
        if (timer == null) {
            // Long.MAX_VALUE as the total keeps the countdown from finishing in practice, so it
            // ticks every 1000 ms until stopTimer cancels it.
            timer = new DownloadTimer(Long.MAX_VALUE, 1000);
            timer.start();
        }
    }

    private void removeDownload(long downloadId, boolean removeDownloadItem) {
        Request request = pendingRequests.get(downloadId);
        // The service entry, and with it the file, is deleted only for a request still tracked
        // here and only when removeDownloadItem is set; a success with removeOnComplete false
        // keeps both.
        if (request != null && removeDownloadItem) {
            adapter.remove(downloadId);
        }
        pendingRequests.remove(downloadId);
        // Stopping at zero means nothing is polled while idle; the next download starts a new
        // timer.
        if (pendingRequests.size() == 0) {
            stopTimer();
        }
    }

    private synchronized void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void cancelDownload(long downloadId) {
        Log.v("DownloadManagerCompat", "cancelDownload(); downloadId=" + downloadId);
        // Only positive ids are ever tracked by download, so zero and negative ids are ignored.
        if (supported && downloadId > 0) {
            removeDownload(downloadId, true);
        }
    }

    public long download(final Request request) {
        Log.v("DownloadManagerCompat", "download(); uri=" + request.uri);
        if (supported) {
            // -1 is returned unchanged when enqueue throws or the adapter refuses the destination;
            // no listener call is made in that case.
            long downloadId = -1L;
            try {
                downloadId = adapter.enqueue(request.uri, request.showNotification, request.completedNotification);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // onStarted fires after tracking, so the listener can receive this id's updates from
            // the next tick on.
            if (downloadId > 0) {
                trackDownload(downloadId, request);
                request.listener.onStarted(downloadId);
            }
            return downloadId;
        } else {
            // NEW_TASK is needed because context is the application context rather than an
            // activity.
            Intent toBrowser = new Intent(Intent.ACTION_VIEW);
            toBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
            toBrowser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            toBrowser.setData(request.uri);
            context.startActivity(toBrowser);
        }
        // Reached only on the browser path, where 0 means the URI was handed off and no id exists.
        return 0L;
    }

    /**
     * Each tick runs one query for all tracked ids and dispatches every returned row by status.
     */
    private class DownloadTimer extends CountDownTimer {

        //  重写 CountDownTimer 及其函数
        private DownloadTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        //  定时过程
        @Override
        public void onTick(long millisUntilFinished) {
            if (pendingRequests.size() > 0) {
                // The query is filtered to exactly the tracked ids, and gone starts as that same
                // set so any id without a row can be found after the loop.
                long[] ids = CollectionUtils.toLongArray(pendingRequests.keySet());
                // Ids the cursor does not return lost their row: the download was cancelled, e.g.
                // from the system's notification.
                Set<Long> gone = new HashSet<>(pendingRequests.keySet());
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ids);
                Cursor cursor = adapter.query(query);
                try {
                    while (cursor.moveToNext()) {
                        long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        gone.remove(downloadId);
                        int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        Request request = pendingRequests.get(downloadId);
                        // A row whose request was removed meanwhile, for example by
                        // cancelDownload, is skipped.
                        if (request == null) {
                            continue;
                        }
                        DownloadListener listener = request.listener;
                        // Timeout is checked before status: any unsuccessful download past
                        // createTime plus timeoutMillis is reported and removed even while still
                        // running; e.g. a request made at 0 ms is dropped on the first tick after
                        // 180000 ms.
                        if (System.currentTimeMillis() > request.getDeadline() && downloadStatus != DownloadManager.STATUS_SUCCESSFUL) {
                            //  超时
                            listener.onTimeout(downloadId);
                            removeDownload(downloadId, true);
                            continue;
                        }
                        switch (downloadStatus) {
                            //  成功完成
                            case DownloadManager.STATUS_SUCCESSFUL:
                                //  获取下载文件的本地路径
                                String path = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                listener.onSuccess(downloadId, path);
                                //  下载结束从链表中移除
                                removeDownload(downloadId, request.removeOnComplete);
                                break;
                            //  正在下载
                            case DownloadManager.STATUS_RUNNING:
                                //  获取当前下载字节数
                                int currentBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                //  获取总共字节数
                                int totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // A running row whose downloaded bytes reach a positive total is
                                // treated as done, e.g. 5000 of 5000 gives onSuccess without
                                // waiting for the status to change; totalBytes > 0 skips rows
                                // whose size is not yet known.
                                if (currentBytes >= totalBytes && totalBytes > 0) {
                                    //  获取下载文件的本地路径
                                    String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                    listener.onSuccess(downloadId, localUri);
                                    removeDownload(downloadId, request.removeOnComplete);
                                    continue;
                                }
                                // Byte counts are read as int, so the listener receives int
                                // values.
                                listener.onProgress(downloadId, currentBytes, totalBytes);
                                break;
                            // A failed download's reason is reported and its entry is removed.
                            // Pending and paused downloads get no callback: the system resumes
                            // them.
                            case DownloadManager.STATUS_FAILED: {
                                //  获取错误原因
                                int reasonId = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                listener.onFailed(downloadId, reasonId);
                                removeDownload(downloadId, true);
                            }
                            break;
                        }
                    }
                    // Ids left in gone had no row; each is reported as ERROR_UNKNOWN and removed
                    // only from the map, since the service no longer holds it.
                    for (long downloadId : gone) {
                        pendingRequests.get(downloadId).listener.onFailed(downloadId, DownloadManager.ERROR_UNKNOWN);
                        removeDownload(downloadId, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closed on every path, so each tick releases its cursor.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Settings for one download; the setters return this so they can be chained before download.
     */
    public static final class Request {
        private Uri uri;
        private DownloadListener listener;
        private boolean showNotification;
        private boolean completedNotification;
        private long createTime;
        private boolean removeOnComplete;
        private long timeoutMillis;

        public Request(Uri uri, DownloadListener listener) {
            // The timeout counts from building the Request, not from enqueueing it.
            this.createTime = System.currentTimeMillis();
            // By default a successful download also deletes its service entry.
            this.removeOnComplete = true;
            // 180000 ms, three minutes; nothing here changes it.
            this.timeoutMillis = 180000;
            this.uri = uri;
            this.listener = listener;
        }

        public Request setRemoveOnComplete(boolean removeOnComplete) {
            this.removeOnComplete = removeOnComplete;
            return this;
        }

        /**
         * e.g. createTime 1000 and the default timeout give a deadline of 181000.
         */
        public long getDeadline() {
            return createTime + timeoutMillis;
        }

        public Request setCompletedNotification(boolean completedNotification) {
            this.completedNotification = completedNotification;
            return this;
        }

        public Request setShowNotification(boolean showNotification) {
            this.showNotification = showNotification;
            return this;
        }
    }

    public interface DownloadListener {
        void onProgress(long downloadId, int currentBytes, int totalBytes);

        void onTimeout(long downloadId);

        void onStarted(long downloadId);

        void onFailed(long downloadId, int reasonId);

        void onSuccess(long downloadId, String localUri);
    }

    /**
     * Thin layer over the system service that also picks destination and notification mode.
     */
    public static final class DownloadManagerAdapter {
        private final DownloadManager manager;

        public DownloadManagerAdapter(Context context) {
            manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        public long enqueue(Uri uri, boolean showNotification, boolean completedNotification) {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);         //  网络状态
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The public Downloads directory must exist or be creatable; otherwise -1 is returned
            // and nothing is enqueued.
            if (dir != null && (dir.exists() || dir.mkdirs())) {
                // The file name is the current millis followed by the URI's last path segment,
                // e.g. segment a.apk at 12345 ms gives 12345a.apk, so repeated downloads of one
                // URI don't share a name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, System.currentTimeMillis() + uri.getLastPathSegment());
            } else {
                return -1;
            }
            // The four flag combinations choose the four visibility modes, so this initial value
            // is always overwritten.
            int visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION;
            if (showNotification && completedNotification) {
                visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED;
            } else if (!showNotification && completedNotification) {
                visibility = DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION;
            } else if (showNotification && !completedNotification) {
                visibility = DownloadManager.Request.VISIBILITY_VISIBLE;
            } else {
                visibility = DownloadManager.Request.VISIBILITY_HIDDEN;

            }
            // A failure here is only logged, and the request is still enqueued.
            try {
                request.setNotificationVisibility(visibility);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return manager.enqueue(request);
        }

        public Cursor query(DownloadManager.Query query) {
            return manager.query(query);
        }

        /**
         * Returns the number of entries the service removed.
         */
        public int remove(long... downloadIds) {
            return manager.remove(downloadIds);
        }
    }
}
