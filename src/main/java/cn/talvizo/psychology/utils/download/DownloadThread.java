/*
 * Worker thread that writes a file from a URL using HTTP Range requests, resuming at the offset it
 * was given. Each outer iteration opens a new connection from downloadedSize, writes at that
 * position in the file, and advances progress. On an IOException it waits 500 ms and reconnects
 * from where it stopped. It ends when the known size is reached, when an unknown size is
 * discovered at end of stream, or when cancel sets stopped.
 */
package cn.talvizo.psychology.utils.download;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread extends Thread {

    // 已下载的大小
    private int downloadedSize;
    // 文件开始下载的位置
    private int position;
    // 总大小
    private int fileSize;
    //下载的URL地址
    private URL url;
    private File file;
    // 下载的进度
    private int progress = 0;
    private boolean needsRetry = false;

    // 下载是否取消
    private boolean stopped = false;

    public DownloadThread(URL url, File file, int downloadedSize,
                          int fileSize) {
        this.url = url;
        this.file = file;
        this.downloadedSize = downloadedSize;
        this.progress = downloadedSize;
        this.position = downloadedSize;
        this.fileSize = fileSize;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void run() {
        while (!stopped) {
            BufferedInputStream bis = null;
            RandomAccessFile fos = null;
            byte[] buf = new byte[1024];
            URLConnection con = null;
            try {
                con = url.openConnection();
                con.setAllowUserInteraction(true);
                //设置读取超时为5秒
                con.setReadTimeout(5 * 1000);
                //设置连接超时为5秒
                con.setConnectTimeout(5 * 1000);
                //设置不适用缓存
                con.setUseCaches(false);

                //设置资源允许访问的范围
                con.setRequestProperty("Range", "bytes=" + downloadedSize + "-"
                        + (fileSize < 0 ? "" : fileSize));

                fos = new RandomAccessFile(file, "rw");

                // Seeking to the resume offset makes the bytes of the requested range land
                // directly after what is already on disk.
                fos.seek(downloadedSize);
                bis = new BufferedInputStream(con.getInputStream());

                while ((position < fileSize || fileSize < 0) && !stopped) {
                    int len = bis.read(buf);
                    if (len == -1) {
                        // 大小未知时读到末尾即下载完成
                        if (fileSize < 0) fileSize = position;
                        break;
                    }
                    fos.write(buf, 0, len);
                    // progress is the value DownloadTask polls, so it is updated after every
                    // chunk.
                    progress = position = position + len;
                    downloadedSize = position;
                }
                // 下载完成
                if (position >= fileSize) {
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null)
                    Log.e("DownloadThread Catch :", e.getMessage());
                // Once set, needsRetry stays true, so every later pass that does not finish or get
                // stopped also sleeps 500 ms before reconnecting.
                needsRetry = true;
            } finally {
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException ioee) {
                    ioee.printStackTrace();
                }
                if (stopped) {
                    break;
                } else if (needsRetry) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException iee) {
                        iee.printStackTrace();
                    }
                }
                // 未下载完成时重新连接继续下载
                if (fileSize >= 0 && position >= fileSize) {
                    break;
                }
            }
        }
    }

    public void cancel() {
        stopped = true;
    }
}
