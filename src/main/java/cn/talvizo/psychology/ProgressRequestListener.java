package cn.talvizo.psychology;

/**
 * Told how much of a request body has been written: num bytes of total, done once all are out.
 */
public interface ProgressRequestListener {
    void onProgress(long num, long total, boolean done);
}
