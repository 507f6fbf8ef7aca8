package com.qualara.sdk;

import android.content.Context;
import android.net.Uri;

import com.qualara.sdk.display.AdView;
import com.qualara.sdk.util.Util;

public class RhythmJsHandler implements AdJsHandler {
	
	final AdResolver bridgeActions = ServiceRegistry.instance.get(AdResolver.class);

	@Override
	public String getReadyFunctionName() {
		return "RhythmReady";
	}

	@Override
	public void injectBridgeScript(final AdView adView) {
		// The script is embedded as a single-quoted string and holds a ' in urlEncode's list of
		// safe characters, so every ' is escaped. rhythmAPI drops parameters with falsy values;
		// urlEncode writes a space as '+', any character above 255 as '+', and any other character
		// outside the safe set as %XX. rhythmWebsite sets window.location directly instead of
		// going through the bridge.
		final String bridgeScript = "var scriptElement = document.createElement(\"script\");"
				+ "scriptElement.setAttribute(\"type\",\"text/javascript\");"
				+ "scriptElement.innerHTML = '"
				+ "var rhythm=window.rhythm||{};rhythm.urlEncode=function(e){var g=\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()\";var b=\"0123456789ABCDEF\";var f=\"\";for(var c=0;c<e.length;c++){var d=e.charAt(c);if(d==\" \"){f+=\"+\"}else{if(g.indexOf(d)!=-1){f+=d}else{var a=d.charCodeAt(0);if(a>255){f+=\"+\"}else{f+=\"%\";f+=b.charAt((a>>4)&15);f+=b.charAt(a&15)}}}}return f};rhythm.rhythmAPI=function(c,b){var d=\"rhythm://rhythm.sdk?cmd=\"+c;for(var a in b){if(b[a]){d+=\"&\"+a+\"=\"+rhythm.urlEncode(b[a])}}RhythmJSBridge.process(d);return false};rhythm.rhythmWebsite=function(b,a){var d;if(typeof(a)!=\"undefined\"){var c=b.indexOf(\"?\")>=0?\"&\":\"?\";d=b+c+\"label=\"+rhythm.urlEncode(a)}else{d=b}window.location=d;return false};rhythm.rhythmCall=function(b,a){return rhythm.rhythmAPI(\"call\",{tel:b,label:a})};rhythm.rhythmPlayVideo=function(b,a){return rhythm.rhythmAPI(\"video\",{url:b,label:a})};rhythm.rhythmMarketPlace=function(b,a){return rhythm.rhythmAPI(\"itunes\",{url:b,label:a})};rhythm.rhythmPlayAudio=function(b,a){return rhythm.rhythmAPI(\"audio\",{url:b,label:a})};rhythm.rhythmEmail=function(d,c,a,b){return rhythm.rhythmAPI(\"mail\",{to:d,subject:c,body:a,label:b})};rhythm.rhythmInteractiveVideo=function(b,a){return rhythm.rhythmAPI(\"ivideo\",{autoclose:b,autoplay:\"no\",label:a})};rhythm.autoplayInteractiveVideo=function(b,a){return rhythm.rhythmAPI(\"ivideo\",{autoclose:b,autoplay:\"yes\",label:a})};rhythm.rhythmWebcal=function(b,a){return rhythm.rhythmAPI(\"webcal\",{url:b,label:a})};rhythm.expand=function(a){return rhythm.rhythmAPI(\"expand\",{label:a})};rhythm.close=function(a){return rhythm.rhythmAPI(\"close\",{label:a})};rhythm.rhythmShowDoneBar=function(a){return rhythm.rhythmAPI(\"done\",{hide:\"no\",label:a})};rhythm.rhythmHideDoneBar=function(a){return rhythm.rhythmAPI(\"done\",{hide:\"yes\",label:a})};rhythm.rhythmDismiss=function(a){return rhythm.rhythmAPI(\"dismiss\",{label:a})};rhythm.rhythmVideoPause=function(a){return rhythm.rhythmAPI(\"pause\",{label:a})};rhythm.rhythmVideoPlay=function(a){return rhythm.rhythmAPI(\"play\",{label:a})};rhythm.rhythmReportEvent=function(a){return rhythm.rhythmAPI(\"event\",{label:a})};rhythm.rhythmPinAd=function(a){return rhythm.rhythmAPI(\"pin\",{label:a})};rhythm.rhythmUnpinAd=function(a){return rhythm.rhythmAPI(\"unpin\",{label:a})};"
				.replace("'", "\\'") + "';"
				+ "document.head.appendChild(scriptElement);";

		adView.injectJavascript(bridgeScript);
	}

	@Override
	public void injectReadyCall(final AdView adView) {
		adView.injectJavascript("RhythmReady();");
	}

	@Override
	public void injectVisibleCall(final AdView adView) {
		adView.injectJavascript("RhythmAdVisible();");
	}

	@Override
	public void injectStateChange(final AdView adView) {
	}

	@Override
	public AdResult handleUri(final Uri uri, final AdView adView,final String zoneId, final String placementId) {
		Context ctx = adView.getContext();
		return handleUriWithContext(uri, ctx, adView, zoneId, placementId);
	}
	
	/**
	 * Lets a caller supply the Context directly; a scheme other than rhythm returns null, leaving
	 * the URI unhandled here.
	 */
	public AdResult handleUriWithContext(final Uri uri,final Context ctx ,final AdView adView,final String zoneId, final String placementId) {
		if (!"rhythm".equals(uri.getScheme())) {
			return null;
		}
		return dispatchCommand(uri,ctx,adView,zoneId,placementId);
	}
	
	/**
	 * The command comes from the cmd query parameter rather than the host. Parameters other than
	 * tel are passed through Util.urlDecode before use. Commands that only set an action leave the
	 * work to whatever reads the returned AdResult.
	 */
	protected static AdResult dispatchCommand(final Uri uri,final Context context, final AdView adView,final String zoneId,final String placementId) {
		
		// Get the command
		final String cmd = uri.getQueryParameter("cmd");

		final AdResult adResult = new AdResult();
		
		if ("call".equals(cmd)) {
			final String tel = uri.getQueryParameter("tel");
			AdResolver.call(adResult, context, tel);
		} else if ("video".equals(cmd)) {
			final String url = Util.urlDecode(uri.getQueryParameter("url"));
			AdResolver.playVideo(adResult, context, url);
		} else if ("audio".equals(cmd)) {
			final String url = Util.urlDecode(uri.getQueryParameter("url"));
			AdResolver.playAudio(adResult, context, url);
		} else if ("itunes".equals(cmd)) {
			String market = uri.getQueryParameter("android-market-url");
			if (market == null) {// fall back to the url parameter
				market = uri.getQueryParameter("url");
			}
			AdResolver.openMarket(adResult, context, Util.urlDecode(market));
		} else if ("mail".equals(cmd)) {
			AdResolver.sendMail(adResult, context, Util.urlDecode(uri.getQueryParameter("to")),  Util.urlDecode(uri.getQueryParameter("subject")),  Util.urlDecode(uri.getQueryParameter("body")));
		} else if ("ivideo".equals(cmd)) {
			// Each flag is true only for the exact value 'yes'; 'no' or a missing parameter gives
			// false. This is the only command that receives the zone and placement ids.
			AdResolver.interactiveVideo(adResult, context, zoneId, placementId, "yes".equals(uri.getQueryParameter("autoclose")),"yes".equals(uri.getQueryParameter("autoplay")) );
		} else if ("webcal".equals(cmd)) {
			final String url = Util.urlDecode(uri.getQueryParameter("url"));
			AdResolver.webcal(adResult, context, url);
		} else if ("expand".equals(cmd)) {
			// No frame or expand properties are passed, since a Rhythm expand request carries only
			// a label.
			AdResolver.expand(adResult, adView,null, null);
		} else if ("close".equals(cmd)) {
			AdResolver.close(adResult, adView);
		} else if ("event".equals(cmd)) {
			adResult.setAction(AdResolver.ClickAction.event);
		} else if ("dismiss".equals(cmd)) {
			adResult.setAction(AdResolver.ClickAction.dismiss);
		} else if ("done".equals(cmd)) {
			final String hideDoneStr = uri.getQueryParameter("hide");
			// Only hide=yes hides the done bar; any other value, or none, shows it.
			if ("yes".equals(hideDoneStr)) {
				adResult.setAction(AdResolver.ClickAction.hideDone);
			} else {
				adResult.setAction(AdResolver.ClickAction.showDone);
			}
		} else if ("pin".equals(cmd)) {
			adResult.setAction(AdResolver.ClickAction.pinAd);
		} else if ("unpin".equals(cmd)) {
			adResult.setAction(AdResolver.ClickAction.unpinAd);
		} else if ("pause".equals(cmd)) {
			adResult.setAction(AdResolver.ClickAction.videoPause);
		} else if ("play".equals(cmd)) {
			adResult.setAction(AdResolver.ClickAction.videoPlay);
		} else {
			// An unknown or missing cmd still returns a result, marked not to inject state.
			adResult.shouldInjectState = false;
			Log2.format("Rhythm JS call with unknown command: %s", cmd);
		}
		return adResult;
	}
	/**
	 * Returns null unless the URI has the rhythm scheme and cmd=adConnector; past that check the
	 * result always carries the adConnector action, and its url is set from the named
	 * CreativeStandard value when the lookup succeeds.
	 */
	public static AdResult parseAdConnector(final Uri u) {
		AdResult r = null;
		if ("rhythm".equals(u.getScheme()) && "adConnector".equals(u.getQueryParameter("cmd"))) {
			r = new AdResult();
			r.setAction(AdResolver.ClickAction.adConnector);
			String name = u.getQueryParameter("name");
			try {
				r.url = CreativeStandard.valueOf(name).getValue();
				Log2.format("%s compliant creative detected", name);
			} catch (Exception ignore) {
				// unknown standard names leave the url unset
			}
		}
		return r;
	}
	@Override
	public boolean logMessage(String message, AdView adView) {
		// Logs the message sent from the page and reports it as handled.
		Log2.format("[JS LOG] %s", message);
		return true;
	}
}
