/*
 * Static device and text helpers: clean carriage returns out of character arrays, label the
 * current network, read the package version and store links, read a stream into a UTF-8 string,
 * compare dotted version strings, and clear a stored message. Package lookups and stream reads
 * catch their own failures and return a fallback (0, an empty string, null or "id=" with nothing
 * after it) instead of throwing. The methods share no state and can be called in any order.
 */
package rhythm.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.InputStream;

public class HelperFunctions {

    public static final String _EDGE = "edge";
    public static final String _3G = "3G";
    public static final String _WIFI = "wifi";
    
    
    /**
     * Returns null for a null or empty array; otherwise returns a new array of the same length,
     * passing each character through charConverter and leaving the input unchanged.
     */
    public static char[] checkCharArray(char[] ch) {
        char[] newChar;
        if (ch == null || ch.length <= 0) {
            newChar = null;
        } else {
            newChar = new char[ch.length];
            for (int i = 0; i < ch.length; i++) {
                newChar[i] = HelperFunctions.charConverter(ch[i]);
            }
        }
        return newChar;
    }

    /**
     * Maps a carriage return to a space and returns every other character unchanged.
     */
    public static char charConverter(char in) {
        char out = in;
        switch (in) {
        case 0x000D:
            out = ' ';
            break;
        default:
            break;
        }
        return out;
    }
    
    /**
     * Returns "label/number", where the number is the raw telephony network type and the label is
     * chosen as follows. If Wi-Fi is enabled, a link speed above 1 gives "wifi" and any other
     * speed gives "3G". Otherwise the telephony type decides: UMTS gives "3G", and GPRS, EDGE and
     * any other type give "edge". For example, with Wi-Fi off on UMTS the result is "3G/" followed
     * by the UMTS constant.
     */
    public static String getNetworkTypeAndID(Context ctx) {
        String network_name = null;
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        int network_id = tm.getNetworkType();
        
        // Only tests whether Wi-Fi is switched on, not whether it is connected, so the link speed
        // decides between wifi and 3G.
        if (wifiManager.isWifiEnabled()) { 
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo.getLinkSpeed() > 1) {
                network_name = _WIFI;
            } else {
                network_name = _3G;
            }
        }
       
        if(network_name == null) {
            switch (network_id) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    network_name = _EDGE;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    network_name = _3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    network_name = _EDGE;
                    break;
                default:
                    network_name = _EDGE; // default=edge
                    break;
            }
        }
        return network_name + "/" + network_id;
    }
    
    /**
     * Returns the versionCode of the calling package, or 0 if the lookup throws.
     */
    public static int getVersionCode(Context ctx) {
        int v = 0;
        try {
            PackageManager manager = ctx.getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            v = info.versionCode; 
        } catch (Throwable t) {
            Log.e("HelperFunctions", "Error retrieving packagemanager", t);
        }
        return v;
        
    }
    /**
     * Returns the versionName of the calling package, or an empty string if the lookup throws.
     */
    public static String getVersionName(Context ctx) {
        String v = "";
        try {
            PackageManager manager = ctx.getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            v = info.versionName; 
        } catch (Throwable t) {
            Log.e("HelperFunctions", "Error retrieving packagemanager", t);
        }
        return v;
    }
    
    /**
     * Reads at most buff_size bytes, and any bytes after that are left unread. It stops when the
     * buffer is full or read returns -1, then decodes only the bytes actually read as UTF-8. For
     * example, with a size of 10 and a 4-byte stream, the loop reads 4 bytes, the next read
     * returns -1, and the string is built from those 4 bytes. The stream is closed in finally on
     * every path, and null is returned if reading or decoding fails.
     */
    public static String readTextFromIS(InputStream is, long buff_size) {
        int is_avail = 0;
        int read_offset = 0;
        // The long size is cast to int here and in the read length, so the size must fit in an
        // int.
        byte[] buff = new byte[(int) buff_size];
        
        try {
            while ((read_offset < buff_size) && ( (is_avail = is.read(buff, read_offset, (int)buff_size - read_offset)) != -1 ) ) {
                read_offset += is_avail;
            }
            return new String(buff, 0, read_offset, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception eee) {
                
            }
        }
        return null;
    }
    
    /**
     * Returns -1 when newVersion is greater, 1 when oldVersion is greater, and 0 when they are
     * equal. It also returns 0 when either is null or a segment is not an integer, because the
     * NumberFormatException is caught below. For example, "1.2" against "1.10" compares 1 with 1,
     * then 2 with 10, and returns -1. "1.2" against "1.2.1" matches both segments, then oldVersion
     * runs out first, so it returns -1.
     */
    public static int compareVersions( String oldVersion, String newVersion ) {
        try {
            if (oldVersion == null || newVersion == null) {
                return 0;
            }

            int nextPos = 0;

            int oldLen = oldVersion.length();
            int newLen = newVersion.length();

            // trivial case first ...
            if (oldVersion.trim().equalsIgnoreCase( newVersion.trim() )) {
                return 0;
            }

            // The loop continues while either string has characters left, so the first string to
            // run out is treated as the smaller one.
            while ( nextPos < oldLen || nextPos < newLen) {
                if ( nextPos >= oldLen) {
                    // old is shorter ... new must be greater
                    return -1;
                }

                if ( nextPos >= newLen) {
                    // new is shorter ... old must be greater
                    return 1;
                }

                int oldPos = oldVersion.indexOf( '.', nextPos );
                String oldStr = ( oldPos > -1 ) ? oldVersion.substring( nextPos, oldPos ) : oldVersion.substring( nextPos );
                int oldNum = Integer.parseInt( oldStr );

                int newPos = newVersion.indexOf( '.', nextPos );
                String newStr = ( newPos > -1 ) ? newVersion.substring( nextPos, newPos ) : newVersion.substring( nextPos );
                int newNum = Integer.parseInt( newStr );

                if ( oldNum < newNum ) {
                    // old is less
                    return -1;
                }
                if ( oldNum > newNum ) {
                    // new is less
                    return 1;
                }
                // One cursor serves both strings and moves past the dot found in newVersion, so
                // both strings are cut at the same offsets.
                nextPos = ( newPos > -1 ) ? newPos + 1 : newLen;
            }
        } catch (Exception x) {
            x.printStackTrace(); // debug
        }
        return 0;
    }
    
    /**
     * Removes the "geofailmsg" key from the private preferences file named after packageName;
     * commit writes synchronously, and nothing is written when the key is absent.
     */
    public static void clearGeoFailMessage(Context ctx, String packageName) {
        SharedPreferences settings = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        if (settings.contains("geofailmsg")) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("geofailmsg");
            editor.commit();
        }
    }
    /**
     * Builds a market-scheme details link for this package; if the lookup fails, the id after
     * "id=" is empty.
     */
    public static String getMarketUpgradeUri(Context ctx) {
        String packageName = "";
        try {
            PackageManager manager = ctx.getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            packageName = info.packageName; 
        } catch (Throwable t) {
            Log.e("HelperFunctions", "Error retrieving packagemanager", t);
        }
        return "market://details?id="+packageName;
    }
    /**
     * Same package lookup as getMarketUpgradeUri, but returns an http web link to the details
     * page.
     */
    public static String getClickableMarketUri(Context ctx) {
        String packageName = "";
        try {
            PackageManager manager = ctx.getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            packageName = info.packageName; 
        } catch (Throwable t) {
            Log.e("HelperFunctions", "Error retrieving packagemanager", t);
        }
        return "http://market.android.com/details?id="+packageName;
    }

}
