/*
 * Download supervisor thread. It reads the content length and prepares the target file, then
 * starts a DownloadThread to do the transfer and polls its progress once a second. Each tick
 * reports progress to the listener, checks for completion, and tracks stalls through lastSize and
 * stallCount. A fileSize of -1 means the server sent no length; the total is then taken from the
 * worker's progress once the worker exits. cancel only sets a flag, which the polling loop checks
 * and forwards to the worker.
 */
package cn.talvizo.psychology.utils.download;

import android.util.Log;

import cn.talvizo.psychology.utils.FileUtils;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends Thread {
    public interface DownloadListener {
        /**
         * 文件下载完成
         */
        public void onComplete();

        /**
         * 下载进度
         *
         * @param downedSize 已下载大小
         * @param totalSize  文件总大小
         */
        public void onProgress(int downedSize, int totalSize);

        /**
         * 文件下载大小
         *
         * @param size 文件大小
         */
        public void onFileLength(int size);

        /**
         * 文件下载发生错误
         */
        public void onError(String error);

        /**
         * 下载进度长时间没有变化
         */
        void onStalled();

        void onRetry();
    }

    private int fileSize = 0;
    private int downloadedSize = 0;

    private String url;
    private String path;
    private DownloadListener listener;

    private boolean paused = false;

    public DownloadTask(String url, String filePath) {
        this.url = url;
        this.path = filePath;
        Log.d("TAG","准备下载>>"+this.path);
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        paused = true;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(this.url);
            URLConnection connection = url.openConnection();
            //设置读取超时为10秒
            connection.setReadTimeout(10 * 1000);
            //设置连接超时为10秒
            connection.setConnectTimeout(10 * 1000);
            //获取数据大小
            fileSize = connection.getContentLength();
            if (listener != null)
                listener.onFileLength(fileSize);
            File file = new File(path);
            // A missing file has length 0, so a fresh download starts at offset 0. An existing
            // non-APK file keeps its current length as the resume offset.
            if (!file.exists()) {
                file = new File(path);
                downloadedSize = (int) file.length();

            } else {
                downloadedSize = (int) file.length();
                // Partial APK files are never resumed. The file and any .tmp sibling are deleted
                // and the offset is re-read, which normally gives 0.
                if (downloadedSize > 0 && path.contains(".apk")) {
                    Log.d("XADAX.DownloadTask", "APK文件存在, 先删除文件");
                    boolean ret = FileUtils.deleteFile(file.getPath());
                    if (FileUtils.fileExists(path + ".tmp")) {
                        FileUtils.deleteFile(path + ".tmp");
                    }
                    file = new File(path);

                    downloadedSize = (int) file.length();

                    Log.d("XADAX.DownloadTask", "APK文件删除：：" + file.getPath() + (ret ? "成功！" : "失败！"));
                }
            }

            Log.d("", "fileSize -> " + fileSize + "\ndownloadedSize ->" + downloadedSize);
            DownloadThread downloadThread = new DownloadThread(url, file, downloadedSize, fileSize);
            downloadThread.setName("zipThread");
            downloadThread.start();

            int progressTicks = 0;
            boolean finished = false;
            while (!finished) {
                //判断是否已经暂停
                if (paused) {
                    downloadThread.cancel();
                    break;
                }
                // 没有内容长度时，工作线程读到末尾后才知道文件大小
                if (fileSize == -1 && !downloadThread.isAlive()) fileSize = downloadThread.getProgress();
                downloadedSize = downloadThread.getProgress();
                // Finishes only once the size is known. For example, fileSize 1000 with progress
                // 1000 ends the loop, while any progress under an unknown size does not.
                finished = downloadedSize >= fileSize && fileSize != -1;
                Log.d("", "onDownloadProgress -> " + downloadedSize);
                if (null != listener) {
                    listener.onProgress(downloadedSize, fileSize);
                    // onComplete fires only when the two counts are exactly equal, so progress
                    // past fileSize is reported without a completion call.
                    if (downloadedSize == fileSize) {
                        listener.onComplete();
                    }
                }
                Thread.sleep(1000);
                // After 11 consecutive unchanged ticks (stallCount counts 0 to 10 before firing),
                // onStalled is called and both stall counters restart.
                if (lastSize == downloadedSize) {
                    if (stallCount == 10) {
                        lastSize = 0;
                        stallCount = 0;
                        if(null!=listener)
                            listener.onStalled();
                    }
                    stallCount++;
                } else {
                    // Every fifth tick with changed progress calls onRetry and clears the stall
                    // counter. Unchanged ticks never reset progressTicks.
                    progressTicks++;
                    if (progressTicks > 4) {
                        stallCount = 0;
                        if(null!=listener)
                            listener.onRetry();
                        progressTicks = 0;
                    }
                }
                lastSize = downloadedSize;

            }
            if (paused) {
                downloadThread.cancel();
            }
        } catch (Exception e) {
            Log.w("XADAX.DownloadTask", "run: ---> Exception " + e.getMessage());
            e.printStackTrace();
            if (null != listener)
                listener.onError(e.getMessage());
        }
    }
    int lastSize = 0;
    int stallCount = 0;

}
