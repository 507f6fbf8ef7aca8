/*
 * Builds the Bundles of string keys and flags that each screen type reads as its attributes, with
 * one static builder per screen. It also formats network names, durations and compact timestamps
 * for display. Each builder returns a fresh Bundle, so a caller may add keys without affecting
 * other screens. Both buildNetworkAndDuration overloads use the same layout and call
 * secondsToTimeString for the duration part.
 */
package com.qualara.tvdotcom.ui;

import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.qualara.db.CursorWrapperDataElement;
import com.qualara.db.bean.VideoClipBean;
import com.qualara.tvdotcom.TVDotComConstants;

/**
 * Builds the attribute Bundles handed to the ViewControllers ({@link BaseViewController} subclasses)
 * and provides utilities for formatting data on the UI.
 */
public class UiUtilities {

	public static Bundle buildFeaturedAttributes() {
	    Bundle bundle = new Bundle();
	    // The featured list alone sets SORTTYPE and DESCEND, sorting by the section video id in
	    // descending order.
	    bundle.putString( "CONTENTALIAS", "featured" );
	    bundle.putBoolean( "INCLUDE_CHANNELS_GALLERY", true );
	    bundle.putBoolean( "PARTITIONLIST", true );
        bundle.putString( "SORTTYPE", "sect_vid._id" );
        bundle.putBoolean( "DESCEND", true);
	    return bundle;
	}
	
	public static Bundle buildMostPopularAttributes() {
	    Bundle bundle = new Bundle();
	    bundle.putString( "SPECIALLIST", "POPULAR" );
	    bundle.putBoolean( "INCLUDE_CHANNELS_GALLERY", true );
	    bundle.putBoolean( "PARTITIONLIST", true );
	    return bundle;
	}
	
	/**
     * @param elementId id of the element whose details are shown
     * @param fromsearchresult true if the element was opened from search results
     */
    public static Bundle buildBasicDetailsAttributes( final String elementId,
            final boolean fromsearchresult ) {
        final Bundle bundle = new Bundle();
        bundle.putString( "ELEMENTID", elementId );
        bundle.putBoolean( "SEARCHRESULT", fromsearchresult );
        return bundle;
    }
    
    public static Bundle buildFullEpisodeAttributes() {
        Bundle bundle = new Bundle();
        bundle.putString( "SPECIALLIST", "FULLEPISODES");
        bundle.putBoolean( "HIDEANDDURATION", true );
        bundle.putBoolean( "SHOWVIDEOBUTTON", true ); // it's a video
        bundle.putBoolean( "PARTITIONLIST", true );
        return bundle;
    }
    
    public static Bundle buildMyShowsAttributes() {
        Bundle bundle = new Bundle();
        bundle.putString( "SPECIALLIST", "MYSHOWS" );
        // MYSHOWS alone adds a context view type, and unlike the other list builders it sets no
        // PARTITIONLIST.
        bundle.putInt( "CONTEXTVIEWTYPE", TVDotComConstants.CONTEXT_VIEW_TYPE_MY_SHOWS );
        bundle.putBoolean( "HIDEANDDURATION", true );
        return bundle;
    }
    
    public static Bundle buildMyFeedAttributes() {
        Bundle bundle = new Bundle();
        bundle.putString( "SPECIALLIST", "MYFEED" );
        bundle.putBoolean( "PARTITIONLIST", true );
        return bundle;
    }
    
    public static Bundle buildStaticViewAttributes(final int id) {
        Bundle bundle = new Bundle();
        bundle.putInt( "RESID", id);
        return bundle;
    }
    
    public static Bundle buildWebViewAttributes(final String url, boolean supportsHeaderBar) {
        Bundle bundle = new Bundle();
        bundle.putString("WEBVIEWURL", url);
        bundle.putBoolean( "SHOWHEADERBAR", supportsHeaderBar );
        return bundle;
    }
    /**
     * Convenience overload that keeps the header bar shown; WebViewController also defaults
     * SHOWHEADERBAR to true when the key is absent.
     */
    public static Bundle buildWebViewAttributes(final String url) {
       return buildWebViewAttributes(url, true);
    }
    
    public static Bundle buildSearchAttributes() {
        Bundle bundle = new Bundle();
        // Records an analytics event on every call, so building this bundle also counts a visit to
        // the search page.
        FlurryAgent.onEvent("Search Page");
        bundle.putBoolean( "HIDEPAGEBANNER", true );
        bundle.putBoolean( "INCLUDE_CHANNELS_GALLERY", false );
        bundle.putBoolean( "SHOWSEARCH", true );
        bundle.putBoolean( "PARTITIONLIST", true );
        return bundle;
    }
    
    public static Bundle buildChannelAttributes(final String alias) {
        Bundle bundle = new Bundle();
        bundle.putString( "CONTENTALIAS", alias);
        bundle.putBoolean( "INCLUDE_CHANNELS_GALLERY", true );
        bundle.putBoolean("SETCHANGALLERY", true);
        bundle.putBoolean( "HIDEPAGEBANNER", true );
        bundle.putBoolean( "PARTITIONLIST", true );
        return bundle;
    }
    
    /**
     * Produces exactly the same keys and values as buildChannelAttributes(String); only the method
     * name differs.
     */
    public static Bundle buildShowAttributes(final String alias) {
        Bundle bundle = new Bundle();
        bundle.putString( "CONTENTALIAS", alias);
        bundle.putBoolean( "INCLUDE_CHANNELS_GALLERY", true );
        bundle.putBoolean("SETCHANGALLERY", true);
        bundle.putBoolean( "HIDEPAGEBANNER", true );
        bundle.putBoolean( "PARTITIONLIST", true );
        return bundle;
    }
    
    public static Bundle buildChannelAttributes(final VideoClipBean channelBean) {
        Bundle bundle = new Bundle();
        // channelBean must not be null, since its alias is read right after. LOADCHILDVIDS is set
        // only by this overload.
        bundle.putParcelable( "ROOT_CHANNEL", channelBean );
        bundle.putString( "CONTENTALIAS", channelBean.getAlias() );
        bundle.putBoolean( "INCLUDE_CHANNELS_GALLERY", true );
        bundle.putBoolean( "SETCHANGALLERY", true );
        bundle.putBoolean( "HIDEPAGEBANNER", true );
        bundle.putBoolean( "PARTITIONLIST", true );
        bundle.putBoolean( "LOADCHILDVIDS", true );
        return bundle;
    }
    
    public static void startOrUpdateService(final Context context, long inUpdateInterval) {
    }
    
    public static CharSequence buildNetworkAndDuration( final String  network,
                                                        final long duration,
                                                        final boolean hideduration ) {
        final StringBuilder sb = new StringBuilder();
        boolean foundNetwork = false;
        
        // A network counts only when it is non-null, non-empty and not the literal text null;
        // otherwise only the duration is written.
        if (network != null && !network.equals("") && !network.equals("null")) {
            foundNetwork = true;
            sb.append(network);
        }
        
        // When a network is present, the duration is wrapped in parentheses. For example, network
        // News with 125 seconds gives "News (02:05)", and with no network the result is just
        // "02:05".
        if (!hideduration) {
            if (foundNetwork) {
                sb.append(" (");
            }
            
            sb.append(secondsToTimeString((int)duration));
            
            if (foundNetwork) {
                sb.append(')');
            }
        }
        
        return sb.toString();
    }
    
    /**
     * Gives the same output as the other overload but reads from a cursor element. showDuration
     * has the opposite sense of hideduration, and a null element yields an empty string.
     */
    public static String buildNetworkAndDuration( final CursorWrapperDataElement cwde,
                                                        final boolean showDuration){
        StringBuilder sb = new StringBuilder();
        if (cwde != null) {
            boolean foundNetwork = false;
            final String network = cwde.getNetwork();
            if (network != null && !network.equals("null") && !network.equals("")) {
                sb.append(cwde.getNetwork());
                foundNetwork = true;
            }
            
            // Returns early with only the network, which may be empty, when the duration is not
            // wanted.
            if (!showDuration){
                return sb.toString();
            }
            if (foundNetwork) {
                sb.append(" (");
            }
            sb.append(secondsToTimeString(cwde.getDuration()));
            if (foundNetwork) {
                sb.append(')');
            }
        }
        return sb.toString();
    }
    
    /**
     * Round a given number of seconds into a short digital clock string.
     *
     * @param timeSeconds How many seconds to format?
     * @return The formatted time string as MM:SS (or H:MM:SS for times >= 1 hour).
     */
    public static String secondsToTimeString(final int timeSeconds) {
        // Whole hours, minutes and seconds come from integer division. For example, 3725 gives
        // hours 1, remainder 125, minutes 2 and seconds 5, formatted as "1:02:05".
        final int hours = timeSeconds / 3600;
        final int remainder = timeSeconds - ( hours * 3600 );
        final int minutes = remainder / 60;
        final int seconds = remainder - ( minutes * 60 );

        final StringBuilder result = new StringBuilder();

        // Only show hours if 1 or more
        if (hours > 0) {
            // Hours are not padded, so 3600 seconds gives "1:00:00" and 36000 gives "10:00:00".
            result.append( hours ).append( ':' );
        }

        // All other fields zero-padded to 2 digits
        if (minutes < 10) {
            result.append('0');
        }
        
        result.append( minutes ).append( ':' );
        if (seconds < 10) {
            result.append( '0' );
        }
        
        result.append( seconds );
        return result.toString();
    }

    // format a YYYYMMDDhhmmss timestamp as M/D/YYYY
    public static String formatDate(long date) {
        // Dividing by 1000000 drops the hhmmss digits, leaving the eight-digit YYYYMMDD value.
        long d = date / 1000000;
        // The cast binds to d before the division, so d must fit in an int, which eight-digit
        // values do.
        int year = (int) d / 10000;
        // Subtracting year*10000 leaves MMDD, and dividing by 100 keeps MM. The day is what
        // remains after also removing month*100. No zero padding is added, so single-digit months
        // and days print as one digit.
        int month = (int) (d - (year * 10000)) / 100;
        int day = (int) (d - (year * 10000) - (month * 100));
        return month + "/" + day + "/" + year;
    }
}
