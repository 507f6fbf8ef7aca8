/*
 * Turns a clicked ad URL into an AdResult and, for phone, mail and market links, starts the
 * matching system activity at once. resolve picks a handler by URI scheme. Each static helper
 * stamps its ClickAction on the result it is given before launching an intent through start, so
 * the result carries the action even when no activity can take the intent. A scheme that is not
 * handled, or a rhythm command that yields null, ends as a clickUrl result holding the raw URL for
 * the caller to open.
 */
package com.qualara.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.qualara.sdk.display.AdView;

public class AdResolver {

	/**
	 * The codes are explicit and not contiguous: 3 and 15 are absent and adConnector is 110. Read
	 * them with getCode; ordinal() gives different numbers.
	 */
	public enum ClickAction {
		none(0), event(1), dismiss(2), showDone(4), hideDone(5), pinAd(6), unpinAd(7), videoPause(8), videoPlay(9),
		clickUrl(10), clickCall(11), clickVideo(12), clickAudio(13), clickMarketplace(14), clickEmail(16),
		clickInteractiveVideo(17), clickWebcal(18), expand(19), close(20), hide(21), show(22), adConnector(110);

		private final int code;

		ClickAction(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public AdResult resolve(String url, Context ctx, AdView adView, String appKey, String placementId) {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();
		AdResult result = null;
		// A rhythm: URL is a command from the ad's own script, and RhythmJsHandler builds the
		// whole result; a null from it falls through to the clickUrl default below.
		if ("rhythm".equals(scheme)) {
			result = RhythmJsHandler.dispatchCommand(uri, ctx, adView, appKey, placementId);
		} else if ("tel".equals(scheme)) {
			// The number is the scheme-specific part, so "tel:555" dials "555".
			call(result = new AdResult(), ctx, uri.getSchemeSpecificPart());
		} else if ("mailto".equals(scheme)) {
			final MailTo mail = MailTo.parse(url);
			sendMail(result = new AdResult(), ctx, mail.getTo(), mail.getSubject(), mail.getBody());
		} else if ("market".equals(scheme)) {
			openMarket(result = new AdResult(), ctx, url);
		}
		// Reached for http, https and any other scheme not listed, and when the rhythm dispatch
		// returned null.
		if (result == null) {
			result = new AdResult();
			result.setAction(ClickAction.clickUrl);
			result.url = url;
		}
		return result;
	}

	/**
	 * NEW_TASK lets a non-activity context start the activity. A RuntimeException, such as
	 * ActivityNotFoundException when nothing handles the intent, is logged and swallowed, so the
	 * caller's result still reports the action.
	 */
	private static void start(Context ctx, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			ctx.startActivity(intent);
		} catch (RuntimeException e) {
			Log2.logError(e, "No activity for %s", intent);
		}
	}

	public static void call(AdResult result, Context ctx, String tel) {
		result.setAction(ClickAction.clickCall);
		start(ctx, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tel, null)));
	}

	public static void playVideo(AdResult result, Context ctx, String url) {
		result.setAction(ClickAction.clickVideo);
		start(ctx, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*"));
	}

	public static void playAudio(AdResult result, Context ctx, String url) {
		result.setAction(ClickAction.clickAudio);
		start(ctx, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "audio/*"));
	}

	public static void openMarket(AdResult result, Context ctx, String url) {
		result.setAction(ClickAction.clickMarketplace);
		start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void sendMail(AdResult result, Context ctx, String to, String subject, String body) {
		result.setAction(ClickAction.clickEmail);
		// Building the data URI from parts keeps only the address in the mailto target; subject
		// and body travel as extras.
		final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		start(ctx, intent);
	}

	public static void interactiveVideo(AdResult result, Context ctx, String zoneId, String placementId, boolean autoclose, boolean autoplay) {
		result.setAction(ClickAction.clickInteractiveVideo);
	}

	public static void webcal(AdResult result, Context ctx, String url) {
		result.setAction(ClickAction.clickWebcal);
		start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * expand, close, hide and show record their action even when adView is null; only the view
	 * change is skipped.
	 */
	public static void expand(AdResult result, AdView adView, AdView.ExpandFrame frame, AdView.ExpandProperties props) {
		result.setAction(ClickAction.expand);
		if (adView != null)
			adView.expand(frame, props);
	}

	public static void close(AdResult result, AdView adView) {
		result.setAction(ClickAction.close);
		if (adView != null)
			adView.close();
	}

	public static void hide(AdResult result, AdView adView) {
		result.setAction(ClickAction.hide);
		if (adView != null)
			adView.hide();
	}

	public static void show(AdResult result, AdView adView) {
		result.setAction(ClickAction.show);
		if (adView != null)
			adView.show();
	}
}
