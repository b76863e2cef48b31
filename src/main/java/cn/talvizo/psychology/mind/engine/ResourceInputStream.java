/*
 * Reads an engine resource file through native calls while acting as an InputStream. The
 * constructor stores the engine handle and opens the named file natively, keeping the returned
 * descriptor. Reading, skipping, seeking and position queries all go to native methods. close
 * releases the native side and zeroes the descriptor, position and size.
 */
package cn.talvizo.psychology.mind.engine;

import java.io.IOException;
import java.io.InputStream;

public class ResourceInputStream extends InputStream {
    private static final int SEEK_CUR = 0;
    private static final int SEEK_SET = 1;
    private static final int SEEK_END = 2;

    private long mindHandle;
    private long fileDescriptor;
    private int curPos;
    private int totalSize;


    /**
     * file stream
     * @param filename file name 文件名
     * @param mindHandle 心理句柄
     */
    public ResourceInputStream(String filename,long mindHandle) {
        super();
        this.mindHandle = mindHandle;
        this.fileDescriptor = open(filename);
    }

    /**native method
     *
     * @param filename
     * @return
     */
    private native long open(String filename);

    @Override
    public int available() {
        curPos = getPosition();
        return totalSize - curPos;
    }

    @Override
    public void close() {
        close0();
        this.fileDescriptor = 0;
        this.curPos = 0;
        this.totalSize = 0;
    }

    private native void close0();

    @Override
    public int read() {
        // Reads through read(byte[]); a count below 1 gives -1. The 0xFF mask makes bytes 128 to
        // 255 come back as those values rather than negative numbers, for example byte -1 returns
        // 255.
        byte b[] = new byte[1];
        if (read(b) < 1) {
            return -1;
        }
        return b[0] & 0xFF;
    }

    @Override
    public synchronized void reset()
            throws IOException
    {
        super.reset();
        seek(0,SEEK_SET);
    }

    @Override
    public long skip(long byteCount) {
        // Seeks relative to the current position and returns the native seek result as the skipped
        // count.
        return seek(byteCount,SEEK_CUR);
    }
    @Override
    public int read(byte[] buffer) {
        return read(buffer,0,buffer.length);
    }
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) {
        return read0(buffer,byteOffset,byteCount);
    }

    private native int getPosition();

    private native int read0(byte[] buffer, int byteOffset, int byteCount);

    private native long seek(long offset, int whence);
}
