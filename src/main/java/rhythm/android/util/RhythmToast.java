/*
 * Builds standard Toasts placed by gravity and offsets, from either text or a string resource. The
 * centered variants also post a cancel to the toast's view, so the toast is taken down no later
 * than MAX_TOAST_TIME after it is created. The returned toast still has to be shown by the caller.
 */
package rhythm.android.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class RhythmToast extends Toast {

    /**
     * Delay in milliseconds before the centered toasts are cancelled.
     */
    private static final long MAX_TOAST_TIME = 7500L;
    
    public RhythmToast(Context context) {
        super(context);
    }

    /**
     * Wraps Toast.makeText and applies setGravity; the x and y offsets are in pixels and are
     * measured from the position the gravity selects.
     */
    public static Toast makeText(Context context, CharSequence text, int duration, int xOffset, int yOffset, int gravity) {
        Toast t = Toast.makeText(context, text, duration);
        t.setGravity(gravity, xOffset, yOffset);
        return t;
    }
    public static Toast makeText(Context context, int stringResId, int duration, int xOffset, int yOffset, int gravity) {
        Toast t = Toast.makeText(context, stringResId, duration);
        t.setGravity(gravity, xOffset, yOffset);
        return t;
    }

    /**
     * Centers the toast with zero offsets, then posts a cancel on its view after 7500 ms, which
     * caps how long it stays up whatever duration was passed.
     */
    public static Toast makeCenteredText(Context context,int stringResId, int duration) {
        final Toast t = RhythmToast.makeText(context, stringResId, duration, 0, 0, Gravity.CENTER);
        
        t.getView().postDelayed(new Runnable(){
            public void run() {
                t.cancel();
            }
        }, MAX_TOAST_TIME);
        return t;
    }
    public static Toast makeCenteredText(Context context,CharSequence text, int duration) {
        final Toast t = RhythmToast.makeText(context, text, duration, 0, 0, Gravity.CENTER);
        
        t.getView().postDelayed(new Runnable(){
            public void run() {
                t.cancel();
            }
        }, MAX_TOAST_TIME);
        return t;
    }
    
}
