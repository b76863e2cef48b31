/*
 * Copies the pixels currently drawn by a GLSurfaceView into a Bitmap. The pixel read runs as an
 * event on the view's GL thread while the calling thread waits on a one-count latch. Once the
 * pixels are in the shared int array, the caller swaps the red and blue bytes and flips the row
 * order to build an ARGB_8888 bitmap.
 */
package cn.talvizo.psychology.utils;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class is used for taking screenshot of GlSurfaceview.
 */
public class ScreenShotTaker {

    /**
     * Captures currently shown GlSurfaceView
     *
     * @param v obtained view
     * @return captured and transformed Bitmap image.
     */
    public static Bitmap captureView(final GLSurfaceView v) {
        // A view that is not attached to a window has no token, and the method returns null
        // instead of a bitmap.
        if (v.getWindowToken() == null)
            return null;

        int screenshotSize = 0;
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        final int width = v.getWidth();
        final int height = v.getHeight();
        final int size = (height + screenshotSize) * width;
        final int bitmapBuffer[] = new int[size];
        final IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
        intBuffer.position(0);

        final CountDownLatch countDownLatch = new CountDownLatch(1);

        v.queueEvent(new Runnable() {
            @Override
            public void run() {
                final EGL10 egl = (EGL10) EGLContext.getEGL();
                egl.eglWaitGL();

                final GL10 gl = (GL10) egl.eglGetCurrentContext().getGL();
                gl.glFinish();

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int screenshotSize = 0;

                gl.glReadPixels(0, 0, width, height + screenshotSize,
                        GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);

                countDownLatch.countDown();
            }
        });

        try {
            // Blocks until the queued read counts down. This must therefore not be called on the
            // view's GL thread, where the queued event could never run while this waits.
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int bitmapBufferTransformed[] = new int[width * height];
        int offset = 0, offsetTransformed = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int pix = bitmapBuffer[offset + j];
                // 交换红蓝两个通道,保留透明度和绿色
                int pixRed = (pix << 16) & 0xff0000;
                // Worked example: 0xFF112233 becomes 0xFF332211. The low byte moves to bits 16–23,
                // bits 16–23 move to the low byte, and the 0xFF00FF00 mask keeps alpha and green
                // as they were.
                int pixBlue = (pix >> 16) & 0xff;
                int pixAlphaGreen = pix & ~0xff00ff;
                pix = pixAlphaGreen | pixRed | pixBlue;
                // 上下翻转
                bitmapBufferTransformed[(height - offsetTransformed - 1) * width + j] = pix;
            }
            // glReadPixels returns rows starting at the bottom, so source row i lands at
            // destination row height-1-i; with height 3, row 0 goes to row 2.
            offset += width;
            offsetTransformed++;
        }
        return Bitmap.createBitmap(bitmapBufferTransformed, width, height,
                Bitmap.Config.ARGB_8888);

    }

}
