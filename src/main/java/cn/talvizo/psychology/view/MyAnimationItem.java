/*
 * One frame: drawable resource id and its delay in milliseconds.
 */
package cn.talvizo.psychology.view;

public class MyAnimationItem {
    public int getResId() {
        return resId;
    }

    public int getDuration() {
        return duration;
    }

    private int resId;
    private int duration; // 毫秒
}
