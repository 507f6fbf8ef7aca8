/*
 * Shows a panel between two clips: the previous clip's thumbnail, plus the next clip's title,
 * enlarged thumbnail and a progress indicator. show fills the child views and posts a message that
 * makes the panel visible and records the show time. The next layout pass then centers the first
 * child and plays the slide-in animation. nextStarted schedules a hide so the panel stays up for
 * at least SHOW_DELAY, and the hide plays the slide-out animation, whose end sets the view GONE.
 */
package com.qualara.android.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualara.android.cache.ImgFromCacheView;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.R;

@SuppressWarnings("boxing")
public class BumperView extends FrameLayout implements Animation.AnimationListener {
    /**
     * Minimum time in milliseconds the panel stays on screen after the show message runs;
     * nextStarted enforces it.
     */
    private static final long SHOW_DELAY = 3000;
    /**
     * Delay between consecutive RUN_SLIDING steps.
     */
    private static final int STEP_DURATION = 50;// 50 milliseconds

    private LinearLayout previous_box, next_box, next_progress;
    private ImgFromCacheView previous_img, next_img;
    private TextView next_title;

    /**
     * Pixel sizes read from dimension resources: init sizes the previous image with the thumb pair
     * and the next image with the enlarged pair.
     */
    private int thumbWidth, thumbHeight, enlargedHeight, enlargedWidth;

    protected Animation slideInAnimation;
    protected Animation slideOutAnimation;


    /**
     * Wall-clock time recorded when SHOW_CMD is handled; nextStarted measures the elapsed display
     * time from it.
     */
    protected long showTime;

    private MyHandler handler;

    /**
     * Pixels moved per RUN_SLIDING step; show resets it to -1, and sliding only proceeds while it
     * is positive.
     */
    private int incrementalDelta;

    /**
     * First child of this layout, captured in init; it is the view that gets centered and slid.
     */
    protected View firstWrapper;

    /**
     * Only the slide-out animation registers this listener, so only its end hides the panel.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    public BumperView(Context context) {
        this(context, null);
    }

    public BumperView(Context context, AttributeSet attrs) {
        super(context, attrs);

        thumbHeight = (int) context.getResources().getDimension(R.dimen.thumbnail_height);
        thumbWidth = (int) context.getResources().getDimension(R.dimen.thumbnail_width);

        enlargedHeight = (int) context.getResources().getDimension(R.dimen.enlarged_thumbnail_height);
        enlargedWidth = (int) context.getResources().getDimension(R.dimen.enlarged_thumbnail_width);

        // Handler() binds to the looper of the thread running the constructor, so every message
        // below is processed on that thread.
        handler = new MyHandler();

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_in);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_left_out);
        slideOutAnimation.setAnimationListener(this);
    }

    /**
     * initialized makes init do its lookups once; needToCenter asks the next onLayout to center
     * the first child and start the slide-in.
     */
    private boolean initialized = false;
    private boolean needToCenter;

    /**
     * next must be non-null; a null prev hides the previous box and clears its image. Synchronized
     * on this, like onLayout and centerTheView.
     */
    public synchronized void show(VideoClipBean prev, VideoClipBean next, boolean resuming) {
        init();
        incrementalDelta = -1;
        if (prev != null) {
            previous_box.setVisibility(View.VISIBLE);
            String url = prev.getThumbnailUrl();

            // Falls back to the parent's thumbnail only when prev's own url is null.
            if (url == null && prev.getParent() != null) {
                url = prev.getParent().getThumbnailUrl();
            }
            previous_img.recycle(url);
        } else {
            previous_box.setVisibility(View.GONE);
            previous_img.recycle(null);
        }

        next_box.setVisibility(View.VISIBLE);

        String name = next.getName();
        // A null name or the literal text "null" falls back to the parent's name, or to an empty
        // title when there is no parent.
        if (name == null || "null".equals(name))
            if (next.getParent() != null)
                name = next.getParent().getName();
            else
                name = "";
        next_title.setText(name);

        String url = next.getThumbnailUrl();
        // When url is null or "null" and there is no parent, it reaches recycle unchanged.
        if (url == null || "null".equals(url))
            if (next.getParent() != null)
                url = next.getParent().getThumbnailUrl();
        next_img.recycle(url);

        next_progress.setVisibility(View.VISIBLE);

        TextView upnext = (TextView) findViewById(R.id.clip_bumper_upnext);
        // The resuming label appears only when there is no previous clip and resuming is true;
        // with a previous clip it is always up next.
        if (prev != null || !resuming) {
            upnext.setText(R.string.up_next);
        } else {
            upnext.setText(R.string.resuming);
        }

        needToCenter = true;
        // Cancels a hide still pending from an earlier nextStarted so the new showing is not cut
        // short, then posts the show step.
        handler.removeMessages(MyHandler.HIDE_CMD);
        handler.sendEmptyMessage(MyHandler.SHOW_CMD);
    }

    private class MyHandler extends Handler {
        protected static final int HIDE_CMD = 1;
        protected static final int SHOW_CMD = 2;
        protected static final int RUN_SLIDING = 3;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HIDE_CMD:
                    startAnimation(slideOutAnimation);
                    break;
                case SHOW_CMD:
                    setVisibility(View.VISIBLE);
                    showTime = System.currentTimeMillis();
                    break;
                case RUN_SLIDING:
                    // Slides the wrapper left step by step until it reaches the left edge
                    if (incrementalDelta > 0 && firstWrapper.getLeft() > getLeft()) {
                        int delta = 0;
                        // Moves by a full step while more than incrementalDelta remains; otherwise
                        // the last step uses firstWrapper.getLeft(). Each step re-posts itself
                        // after STEP_DURATION until the condition above fails.
                        if (firstWrapper.getLeft() - getLeft() > incrementalDelta) {
                            delta = incrementalDelta;
                        } else {
                            delta = firstWrapper.getLeft();
                        }
                        firstWrapper.layout(firstWrapper.getLeft() - delta, firstWrapper.getTop(), firstWrapper.getRight() - delta,
                                firstWrapper.getBottom());
                        Message msg2 = obtainMessage(RUN_SLIDING);
                        sendMessageDelayed(msg2, STEP_DURATION);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    public void nextStarted() {
        // Does nothing unless the panel is shown, so no hide is scheduled before the show message
        // has made it visible.
        if (isShown()) {
            next_progress.setVisibility(View.INVISIBLE);

            // Keep the bumper visible for at least SHOW_DELAY before hiding it
            long delta = System.currentTimeMillis() - showTime;
            // E.g. a call 1200 ms after SHOW_CMD gives delta 1200, so HIDE_CMD is sent 1800 ms
            // later; at 3500 ms it is sent at once.
            if (delta < SHOW_DELAY) {
                Message msg = handler.obtainMessage(MyHandler.HIDE_CMD);
                handler.sendMessageDelayed(msg, SHOW_DELAY - delta);
            } else {
                handler.sendEmptyMessage(MyHandler.HIDE_CMD);
            }
        }
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        init();
        // Centering and slide-in happen only on the first layout after show or init; centerTheView
        // clears the flag, so later passes keep the position super.onLayout gives.
        if (needToCenter) {
            centerTheView();
            startAnimation(slideInAnimation);
        }
    }

    /**
     * Called from both show and onLayout, so whichever runs first does the lookups and sizes the
     * image views. It throws IllegalStateException if a required child is missing.
     */
    private void init() {
        if (!initialized) {
            initialized = true;

            previous_box = (LinearLayout) findViewById(R.id.bumper_prev_box);
            previous_img = (ImgFromCacheView) findViewById(R.id.bumper_prev_img);
            previous_img.recycle(null, thumbWidth, thumbHeight);

            next_box = (LinearLayout) findViewById(R.id.bumper_next_box);

            next_title = (TextView) findViewById(R.id.bumper_next_title);
            next_img = (ImgFromCacheView) findViewById(R.id.bumper_next_img);
            next_img.recycle(null, enlargedWidth, enlargedHeight);

            next_progress = (LinearLayout) findViewById(R.id.bumper_next_progress);

            firstWrapper = getChildAt(0);

            needToCenter = true;

            if (previous_box == null || previous_img == null || next_box == null || next_img == null || next_title == null) {
                throw new IllegalStateException(BumperView.class.getSimpleName() + " initialization failed.");
            }
        }
    }

    public synchronized void centerTheView() {
        needToCenter = false;

        // Lay out the first child horizontally centered at its natural width
        firstWrapper.measure(0, 0);
        // measure(0, 0) passes unspecified specs, so the measured width is the child's natural
        // width. E.g. a width of 800 and a measured width of 300 give left 250 and right 550, with
        // top and bottom kept.
        int left = getWidth() / 2 - firstWrapper.getMeasuredWidth() / 2;
        firstWrapper.layout(left, firstWrapper.getTop(), left + firstWrapper.getMeasuredWidth(), firstWrapper.getBottom());
    }

}
