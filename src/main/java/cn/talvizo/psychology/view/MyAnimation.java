/*
 * Plays a list of image frames on an ImageView by chaining delayed posts, looping unless oneShot
 * is set; running reflects whether a chain is in progress.
 */
package cn.talvizo.psychology.view;

import android.widget.ImageView;

import java.util.List;

public class MyAnimation {

    private boolean oneShot;

    private boolean running;

    private ImageView imageView;
    private List<MyAnimationItem> items;
    private Runnable frameRunnable;

    // 逐帧显示图片，到最后一帧时若oneShot为true则停止，否则从第一帧重新开始
    private void showFrame(final int index) {
        if (index >= items.size()) {
            running = false;
            return;
        }

        running = true;
        frameRunnable = new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(items.get(index).getResId());

                if (index >= items.size() - 1) {
                    if (oneShot) {
                        running = false;
                        return;
                    }
                    showFrame(0);
                } else {
                    showFrame(index + 1);
                }
            }
        };
        // A frame's image is set only after its own duration has elapsed, and its runnable then
        // schedules the next; an index past the end, as with an empty list, stops at once.
        imageView.postDelayed(frameRunnable, items.get(index).getDuration());
    }
}
