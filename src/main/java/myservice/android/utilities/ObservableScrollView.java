/*
 * Detects when scrolling stops by polling: startScrollerTask saves the scroll offset and checks
 * again 100 ms later, restarting the cycle if the offset moved, or notifying the listener once it
 * holds still. Nothing polls until startScrollerTask is called.
 */
package myservice.android.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

// A scroll view that tells its listener when a scroll has come to rest
public class ObservableScrollView extends ScrollView {
    private static final int CHECK_DELAY = 100;
    /**
     * While null, stops are still detected but nobody is told.
     */
    private OnScrollStoppedListener listener = null;
    private int lastScrollY;

    public static interface OnScrollStoppedListener {
        public void onScrollStopped();
    }

    private Runnable scrollerTask = new Runnable() {
        @Override
        public void run() {
            // still moving: look again a moment later
            if(lastScrollY != getScrollY()) {
                startScrollerTask();
            } else if(listener != null) {
                listener.onScrollStopped();
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        this.listener = listener;
    }

    public void startScrollerTask() {
        // Baseline for the delayed check; an offset of 300 both times counts as stopped.
        lastScrollY = getScrollY();
        postDelayed(scrollerTask, CHECK_DELAY);
    }
}
