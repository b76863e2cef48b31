/*
 * Callback for ProgressRequestBody, called after each chunk of the upload is written.
 */
package cn.talvizo.psychology;

/**
 * Told how much of a request body has been written: bytesWritten bytes of total, done once all are out.
 */
public interface ProgressRequestListener {
    void onProgress(long bytesWritten, long total, boolean done);
}
