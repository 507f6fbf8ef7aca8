package com.qualara.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;

import com.qualara.sdk.display.AdView;

public class OrmmaJsHandler implements AdJsHandler {

	final AdResolver bridgeActions = ServiceRegistry.instance.get(AdResolver.class);

	@Override
	public final String getReadyFunctionName() {
		return "ORMMAReady";
	}

	@Override
	public final void injectBridgeScript(AdView adView) {
		// The ORMMA library goes into a new script element's innerHTML as a single-quoted JS
		// string, so every ' inside it is escaped; String.replace replaces all occurrences, not
		// just the first. Inside the library, a call made while another is still in flight may be
		// queued until nativeCallComplete runs. expand merges its frame, its url and the stored
		// expand properties into one query string.
		final String bridgeScript = "var scriptElement = document.createElement(\"script\");"
				+ "scriptElement.setAttribute(\"type\",\"text/javascript\");"
				+ "scriptElement.innerHTML = '"
				+ "(function(){var s=window.ormma={};s.internal=s.internal={};var r=s.STATE={UNKNOWN:\"unknown\",DEFAULT:\"default\",RESIZED:\"resized\",EXPANDED:\"expanded\",HIDDEN:\"hidden\"};var x=s.FEATURE={LEVEL1:\"level-1\",LEVEL2:\"level-2\",LEVEL3:\"level-3\",SCREEN:\"screen\",ORIENTATION:\"orientation\",HEADING:\"heading\",LOCATION:\"location\",SHAKE:\"shake\",TILT:\"tilt\",NETWORK:\"network\",SMS:\"sms\",PHONE:\"phone\",EMAIL:\"email\",CALENDAR:\"calendar\",CAMERA:\"camera\"};var g=r.UNKNOWN;var m={width:0,height:0};var e={x:0,y:0,width:0,height:0};var c={width:0,height:0};var d={useBackground:false,backgroundColor:16777215,backgroundOpacity:1,isModal:false};var t={\"level-1\":false,\"level-2\":false,\"level-3\":false,screen:false,orientation:false,heading:false,location:false,shake:false,tilt:false,network:false,sms:false,phone:false,email:false,calendar:false,camera:false};var o=null;var j=function(A,B){for(var z in B){if(B[z]==A){return true}}return false};var w=function(A){var z=function(){};z.prototype=A;return new z()};if(!Array.prototype.indexOf){Array.prototype.indexOf=function(A,B){var z;if(!B){B=0}for(z=B;z<this.length;z++){if(this[z]==A){return z}}return -1}}var v=function(z,A){l.error.handlerFunction(z,A)};var p=function(z){l.info.handlerFunction(z)};var b=function(z){f(\"activate\",{event:z})};var a=function(z){f(\"deactivate\",{event:z})};var h={x:function(z){return !isNaN(z)},y:function(z){return !isNaN(z)},width:function(z){return !isNaN(z)&&z>=0},height:function(z){return !isNaN(z)&&z>=0}};var q={width:function(z){return !isNaN(z)&&z>=0&&z<=c.width},height:function(z){return !isNaN(z)&&z>=0&&z<=c.height}};var i={useBackground:function(z){return(z===true||z===false)},backgroundColor:function(z){return(typeof z==\"string\"&&z.substr(0,1)==\"#\"&&!isNaN(parseInt(z.substr(1),16)))},backgroundOpacity:function(z){return !isNaN(z)&&z>=0&&z<=1},isModal:function(z){return(z===true||z===false)}};var n=function(E,z,D,C){if(C){if(E===undefined){v(\"Required object missing.\",D);return false}else{for(var B in z){if(E[B]===undefined){v(\"Object missing required property \"+B,D);return false}}}}for(var A in E){if(!z[A]){v(\"Invalid property specified - \"+A+\".\",D)}else{if(!z[A](E[A])){v(\"Value of property \"+A+\"<\"+E[A]+\"> is not valid type.\",D);return false}}}return true};var y=[];var u=false;var f=function(){if(arguments.length<1){v(\"No command specified\",\"nativeCall\");return}var C=arguments[0];var E=\"ormma://\"+C;var A=\"?\";for(var B=1;B<arguments.length;B++){var D=arguments[B];if(typeof(D)===\"object\"){for(var z in D){if(D.hasOwnProperty(z)){E+=A+z+\"=\"+encodeURIComponent(D[z]);A=\"&\"}}}}if(u&&typeof console===\"undefined\"){y.push(E)}else{u=true;s.internal.doNativeCall(E)}return false};s.internal.nativeCallComplete=function(){if(y.length===0){u=false}else{var z=y.pop();s.internal.doNativeCall(z)}};s.internal.doNativeCall=function(z){RhythmJSBridge.process(z)};var k=function(A){this.handlerFunction=A;var z=[];this.countListeners=function(){return z.length};this.callListeners=function(B){for(var C=0;C<z.length;C++){z[C].apply({},B)}};this.addListener=function(B){var C=z.indexOf(B);if(C==-1){z.push(B)}};this.removeListener=function(C){var B=z.indexOf(C);if(B!=-1){z.splice(B,1)}};this.removeAllListeners=function(){z.length=0}};var l={error:new k(function(z,A){this.callListeners([z,A])}),info:new k(function(z){this.callListeners([z])}),stateChange:new k(function(z){g=z;this.callListeners([g])}),sizeChange:new k(function(z){m=z;this.callListeners([m.width,m.height])}),screenChange:new k(function(z){o=z;this.callListeners([o.width,o.height])}),defaultPosition:new k(function(z){e=z}),maxSize:new k(function(z){c=z}),expandProperties:new k(function(A){for(var z in A){if(A.hasOwnProperty(z)){d[z]=A[z]}}}),supports:new k(function(A){t={};for(var z in x){if(x.hasOwnProperty(z)){t[x[z]]=j(x[z],A)}}})};s.internal.getEventHandler=function(z){return l[z]};s.internal.fireEvents=function(z){for(var B in z){if(z.hasOwnProperty(B)){var A=l[B];if(typeof A===\"undefined\"){v(\"Unknown event: \"+B,\"fireEvents\")}else{try{A.handlerFunction(z[B])}catch(C){v(C.name+\":\"+C.message,\"fireEvents\")}}}}};s.addEventListener=function(A,B){if(!A||!B){v(\"Both event and listener are required.\",\"addEventListener\")}else{var z=l[A];if(z===null){v(\"Unknown event: \"+A,\"addEventListener\")}else{if(z.countListeners()===0){b(A)}z.addListener(B)}}};s.close=function(){if((g!=r.EXPANDED)&&(g!=r.RESIZED)){v(\"Ad is not in expanded or resized state\",\"close\")}else{f(\"close\")}};s.expand=function(A,z){if((g!=r.DEFAULT)&&(g!=r.RESIZED)){v(\"Ad is not in default or resized state\",\"expand\")}else{if((typeof A===\"undefined\")||(n(A,h,\"expand\",true))){f(\"expand\",A,{url:z},d)}}};s.getDefaultPosition=function(){return w(e)};s.getExpandProperties=function(){return w(d)};s.getMaxSize=function(){return w(c)};s.getResizeProperties=function(){};s.getSize=function(){return w(m)};s.getState=function(){return g};s.hide=function(){if(g!=r.DEFAULT){v(\"Ad is not in default state\",\"hide\")}else{f(\"hide\")}};s.open=function(A,z){f(\"open\",{url:A,controls:z})};s.playAudio=function(z,A){f(\"audio\",{url:z,properties:A})};s.playVideo=function(z,A){f(\"video\",{url:z,properties:A})};s.removeEventListener=function(z,A){if(!z){v(\"Must specify an event.\",\"removeEventListener\")}else{if(A){if(!l[z].removeListener(A)){v(\"Listener not currently registered for event\",\"removeEventListener\")}}else{l[z].removeAllListeners()}if(l[z].countListeners()===0){a(z)}}};s.resize=function(A,z){};s.setExpandProperties=function(z){if(n(z,i,\"setExpandProperties\")){d=z}};s.setResizeProperties=function(z){};s.show=function(){if(g!=r.HIDDEN){v(\"Ad is already visible\",\"show\")}else{f(\"show\")}};s.supports=function(z){if(t[z]){return true}else{return false}};s.getScreenSize=function(){return w(o)}})();"
				.replace("'", "\\'") + "';"
				+ "document.head.appendChild(scriptElement);";

		// injectReadyCall's fireEvents call relies on the ormma object this script defines.
		adView.injectJavascript(bridgeScript);
	}

	@Override
	public final void injectReadyCall(final AdView adView) {
		// Sizes taken from these metrics are raw pixels; only the default position is later
		// converted to density-independent units.
		final DisplayMetrics metrics = adView.getContext().getResources().getDisplayMetrics();
		// getLocationOnScreen fills location[0] with x and location[1] with y, both in pixels from
		// the screen's top-left corner.
		final int[] location = new int[2];
		adView.getLocationOnScreen(location);

		int windowHeight = metrics.heightPixels;

		int statusbarHeight = 0;
		// With an Activity the status bar height can be measured, because the top of the content
		// view is the space above it.
		if (adView.getContext() instanceof Activity) {
			final View v = ((Activity) adView.getContext()).getWindow().findViewById(android.R.id.content);
			statusbarHeight = v.getTop();
			Log2.format("@@@@@ statusBarHeight is %s", statusbarHeight);
			if (statusbarHeight == 0) {
				// Fall back to the visible frame of the decor view
				final Rect rectangle = new Rect();
				((Activity) adView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);

				statusbarHeight = rectangle.top;
			}
			Log2.format("@@@@@ statusBarHeight is %s", statusbarHeight);
			// Example: heightPixels 1920 with a 75 px status bar leaves 1845, the height later
			// reported as maxSize.
			windowHeight -= statusbarHeight;
		} else {
			// Estimate the status bar height from the screen density
			switch (metrics.densityDpi) {
			// These pixel guesses per density bucket only shift the reported y position; in this
			// branch windowHeight keeps the full heightPixels.
			case DisplayMetrics.DENSITY_HIGH:
				statusbarHeight = 38;
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				statusbarHeight = 25;
				break;
			case DisplayMetrics.DENSITY_LOW:
				statusbarHeight = 19;
				break;
			// Any other density, such as xhigh, gives 0, so y is left unadjusted.
			default:
				statusbarHeight = 0;
				Log2.format("display", "Unknown density");
			}

			Log2.format("@@@@@ in else statusBarHeight is %s", statusbarHeight);
		}
		// Makes y measured from below the status bar rather than from the top of the screen.
		location[1] -= statusbarHeight;
		// The position is divided by density to give dp: a view at x 100 px, y 300 px with a 50 px
		// status bar on a 2.0 density screen reports x 50, y 125. Width and height come from
		// getAdWidth and getAdHeight without conversion; screenChange uses the full metrics while
		// maxSize uses windowHeight, and stateChange is always 'default' here.
		final String deviceDims = String
				.format("ormma.internal.fireEvents({ stateChange: '%s', sizeChange: {width: %d, height: %d}, screenChange: {width: %d, height: %d}, maxSize: {width: %d, height: %d}, defaultPosition: {x: %d, y: %d, width: %d, height: %d}, supports: ['audio', 'video']});",
						AdView.AdState.DEFAULT.name().toLowerCase(),
						adView.getAdWidth(),
						adView.getAdHeight(),
						metrics.widthPixels,
						metrics.heightPixels,
						metrics.widthPixels,
						windowHeight,
						(int) (location[0] / metrics.density),
						(int) (location[1] / metrics.density),
						adView.getAdWidth(),
						adView.getAdHeight()
						);
		Log2.format("Default Dimensions **********" + deviceDims);
		// Each fireEvents key is routed to the script's handler of that name, which stores the
		// value that the ormma getters later return.
		adView.injectJavascript(deviceDims);
		// The ready function runs after the data is injected, so the ad's ready handler can
		// already read state and sizes.
		adView.injectJavascript(getReadyFunctionName() + "();");
	}

	@Override
	public final void injectVisibleCall(final AdView adView) {
	}

	@Override
	public final void injectStateChange(final AdView adView) {
		// The lowercased enum name has to match the script's STATE strings, e.g. DEFAULT gives
		// 'default'; the script's close, expand, hide and show check this state before sending a
		// command.
		adView.injectJavascript(String.format("ormma.internal.fireEvents({'stateChange': '%s'});", adView
				.getState().name().toLowerCase()));
	}

	@Override
	public final AdResult handleUri(final Uri uri, final AdView adView, final String zoneId, final String placementId) {
		// A null result means the URI is not acted on here; neither this path nor the scheme check
		// below injects nativeCallComplete.
		if (adView == null) {
			Log2.logWarning("Attempted ORMMA command with null adView");
			return null;
		}
		if (!"ormma".equals(uri.getScheme())) {
			return null;
		}
		// Get the ORMMA command
		final String command = uri.getHost();

		final Context context = adView.getContext();
		final AdResult adResult = new AdResult();
		if ("activate".equals(command)) {
			;
		} else if ("deactivate".equals(command)) {
			;
		} else if ("close".equals(command)) {
			AdResolver.close(adResult, adView);
		} else if ("expand".equals(command)) {
			AdView.ExpandFrame f = null;
			// A frame is built only when all four of x, y, width and height are present; otherwise
			// f stays null. Values are parsed as floats and truncated, so '12.7' becomes 12, and a
			// non-numeric value throws NumberFormatException out of this method.
			if ((uri.getQueryParameter("x") != null) && (uri.getQueryParameter("y") != null) && (uri.getQueryParameter("width") != null) && uri.getQueryParameter("height") != null) {
				f = new AdView.ExpandFrame();
				f.x = (int) Float.parseFloat(uri.getQueryParameter("x"));
				f.y = (int) Float.parseFloat(uri.getQueryParameter("y"));
				f.width = (int) Float.parseFloat(uri.getQueryParameter("width"));
				f.height = (int) Float.parseFloat(uri.getQueryParameter("height"));
			}
			// The script appends the expand properties to the same query string as the frame and
			// url, so they are read from this same URI.
			final AdView.ExpandProperties props = AdView.ExpandProperties.fromUri(uri);
			AdResolver.expand(adResult, adView, f, props);
		} else if ("hide".equals(command)) {
			AdResolver.hide(adResult, adView);
			// The state is pushed back to the script only when the resolver asks for it through
			// shouldInjectState.
			if (adResult.shouldInjectState) {
				injectStateChange(adView);
			}
		} else if ("open".equals(command)) {
			// No resolver call here: the action and url are handed back in the result, and a
			// missing url parameter leaves url null.
			adResult.setAction(AdResolver.ClickAction.clickUrl);
			final String openUrl = uri.getQueryParameter("url");
			adResult.url = openUrl;
		} else if ("audio".equals(command)) {
			final String url = uri.getQueryParameter("url");
			AdResolver.playAudio(adResult, context, url);
		} else if ("video".equals(command)) {
			final String url = uri.getQueryParameter("url");
			AdResolver.playVideo(adResult, context, url);
		} else if ("show".equals(command)) {
			AdResolver.show(adResult, adView);
			if (adResult.shouldInjectState) {
				injectStateChange(adView);
			}
		} else if ("call".equals(command)) {
			final String tel = uri.getQueryParameter("tel");
			AdResolver.call(adResult, context, tel);
		} else if ("mail".equals(command)) {
			AdResolver.sendMail(adResult, context, uri.getQueryParameter("to"),  uri.getQueryParameter("subject"),  uri.getQueryParameter("body"));
		} else if ("webcal".equals(command)) {
			final String url = uri.getQueryParameter("url");
			AdResolver.webcal(adResult, context, url);
		} else {
			// Unknown commands still return a result, marked not to inject state, and still get
			// the completion call below.
			adResult.shouldInjectState = false;
			Log2.format("ORMMA JS call with unknown command: %s", command);
		}
		// Runs for every command that passes the checks above, clearing the script's busy flag or
		// sending its next queued call; leaving it out could keep later calls waiting.
		adView.injectJavascript("ormma.internal.nativeCallComplete();");
		return adResult;
	}

	@Override
	public final boolean logMessage(final String message, final AdView adView) {
		// Reports the message as handled without logging it.
		return true;
	}
}
