/*
 * Plays raw PCM audio by streaming it into an AudioTrack from a thread that acquire() starts.
 * Producers call write() to copy chunks into a ring of 16 slots, where a null slot is free. run()
 * takes the first filled slot from curBufIdx onward, writes it to the track and then frees it.
 * Slot access is guarded by the buf lock, and pause and close wake-ups use the thread object's
 * monitor. acquire() must come before pause, resume, reset and close, because they use the track
 * and thread it creates.
 */
package cn.talvizo.psychology.mind.music;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.Arrays;

/**
 * 实现对音频裸数据的播放处理
 */
public class MusicPlayer implements Runnable {
    public final static String TAG = "MusicPlayer";

    private AudioTrack audioTrack;
    private boolean paused;
    private boolean closed;
    private int mindId;
    private int sampleRate;
    private int stereo;
    private int audioFormat;
    private int bufferSize;
    private Thread audioPlayerThread;

    public final static int AFMT_U8 = 8;
    public final static int AFMT_S16_LE = 16;
    public final static int AFMT_S16_BE = 32;

    public final static int BUFFER_COUNT = 16;

    private byte[][] buf = new byte[BUFFER_COUNT][];
    /**
     * Start point of the circular scans in run(), write() and getBufferSize(). It moves to the
     * slot being played and advances only after that slot is freed.
     */
    private int curBufIdx = 0;

    public int acquire(int sampleRate, int channels, int bits){
        Log.v(TAG, "acquire() called "+sampleRate+" "+channels+" "+bits);
        int ret = -1;

        // A second acquire while a track exists returns 0 and keeps the earlier rate, channels and
        // format.
        if(audioTrack != null) return 0;
        closed = false;
        // Any bits value other than 8 selects 16-bit PCM. A channels value of 0 selects mono and
        // any other value selects stereo.
        audioFormat = bits==8? AudioFormat.ENCODING_PCM_8BIT:AudioFormat.ENCODING_PCM_16BIT;
        this.sampleRate = sampleRate;
        stereo = channels==0? AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO;

        bufferSize = AudioTrack.getMinBufferSize(this.sampleRate,stereo,audioFormat);
        // Twice the platform minimum, but never below 0x8040 bytes. For example, a minimum of 4096
        // doubles to 8192, so 0x8040 (32832) is used.
        bufferSize = Math.max(0x8040, bufferSize * 2);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                this.sampleRate,
                stereo,
                audioFormat,
                bufferSize,
                AudioTrack.MODE_STREAM);
        ret = 0;

        if(audioTrack.getState() != 3){
            audioTrack.play();
        }

        audioPlayerThread = new Thread(this);
        audioPlayerThread.start();
        return ret;
    }

    public void close(){
        // Set before join() so the run loop stops after its current pass, and wakes it from a
        // pause.
        closed = true;
        Log.v(TAG, "close() >>");
        synchronized(audioPlayerThread) {
            audioPlayerThread.notify();
        }
        try {
            audioPlayerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The thread has ended by this point, so no write() to the track can still be in progress
        // during flush and release.
        audioTrack.flush();
        audioTrack.release();

        for(int i=0;i<buf.length;i++){
            buf[i] = null;
        }
        audioTrack = null;
        audioPlayerThread = null;
        Log.v(TAG, "close() <<");
    }

    /**
     * Estimates free capacity as the number of empty slots times bufferSize, whatever size the
     * queued chunks are. For example, with 3 of 16 slots filled and bufferSize 32832, this gives
     * 13 × 32832 = 426816.
     */
    public int getBufferSize(){
        int size = 0;
        synchronized (buf) {
            for(int i=curBufIdx; i<curBufIdx+buf.length; i++){
                if(buf[i%BUFFER_COUNT] == null){
                    size += bufferSize;
                }
            }
        }
        return size;
    }

    public void pause(){
        paused = true;
        Log.v(TAG, "pause() called");
        // The track stops at once. run() sees the flag only before its next chunk, so a chunk
        // already being written finishes first.
        audioTrack.pause();
    }

    public void reset(){
        Log.v(TAG, "reset() >>");
        // Drops audio already queued in the track and every chunk still waiting in the slots;
        // curBufIdx is left where it is.
        audioTrack.flush();
        synchronized (buf) {
            for (int i = 0; i < buf.length; i++) {
                buf[i] = null;
            }
        }
        Log.v(TAG, "reset() <<");
    }

    public void resume(){
        Log.v(TAG, "resume() >>");
        paused = false;
        audioTrack.play();
        // Wakes run() from the untimed wait it enters while paused.
        synchronized(audioPlayerThread) {
            audioPlayerThread.notify();
        }
        Log.v(TAG, "resume() <<");
    }

    @Override
    public void run(){
        while(!closed){
            byte[] curBuf = null;
            synchronized (buf) {

                // Scans all 16 slots circularly, starting at curBufIdx. For example, if curBufIdx
                // is 14, slots 14 and 15 are empty and slot 0 is filled, then i reaches 16 and 16
                // % 16 selects slot 0.
                for(int i=curBufIdx; i<curBufIdx+buf.length; i++){
                    if(buf[i%BUFFER_COUNT] != null){
                        curBuf = buf[i%BUFFER_COUNT];
                        curBufIdx = i%BUFFER_COUNT;
                        break;
                    }
                }
            }

            synchronized (audioPlayerThread) {
                if (curBuf == null) {
                    try {
                        // With nothing queued, the loop polls: it waits up to 50 ms, or until
                        // notified, and then scans again.
                        audioPlayerThread.wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (paused) {
                    Log.v(TAG, "paused");
                    try {
                        // close() sets closed before it notifies, so a close already made is not
                        // waited for.
                        if (!closed) {
                            // An untimed wait; only resume() or close() notifies the thread out of
                            // it.
                            audioPlayerThread.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            // Called outside both locks so producers can fill slots while this call blocks in
            // streaming mode.
            audioTrack.write(curBuf,0,curBuf.length);
            // The slot is freed only after write() returns, so a writer cannot overwrite data that
            // is still playing. A slot that reset() cleared, and write() may have refilled, is kept.
            synchronized (buf) {
                if (buf[curBufIdx] == curBuf) {
                    buf[curBufIdx] = null;
                    if(++curBufIdx == BUFFER_COUNT) curBufIdx=0;
                }
            }
        }
    }

    public void setEngineDesc(int mindId){
        this.mindId = mindId;
    }

    /**
     * Copies the data into the first free slot from curBufIdx and returns the copied length. If
     * all 16 slots are full, it returns 0 and the data is not queued. A zero-length array also
     * returns 0 but takes a slot.
     */
    public int write(byte[] data){
        int ret = 0;

        synchronized (buf) {

            for(int i=curBufIdx; i<curBufIdx+BUFFER_COUNT; i++){
                if(buf[i%BUFFER_COUNT] == null){
                    buf[i%BUFFER_COUNT] = Arrays.copyOf(data, data.length);
                    ret = buf[i%BUFFER_COUNT].length;
                    break;
                }
            }
        }
        return ret;
    }
}
