package com.qualara.tvdotcom;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's text toast: on the Android versions the app was written for, Toast.makeText gives the toast a
 * TextView (RhythmToast posts its cancel on it); Robolectric's ShadowToast leaves it without a view.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		// The toast is built through ShadowToast so that lastToast still sees its text. The
		// TextView is added on top of that.
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		toast.setView(view);
		return toast;
	}

	@Implementation
	protected static Toast makeText(Context context, int resId, int duration) {
		// The resource form resolves the text and goes through the same path, so its toast also
		// gets a view.
		return makeText(context, context.getResources().getText(resId), duration);
	}
}
