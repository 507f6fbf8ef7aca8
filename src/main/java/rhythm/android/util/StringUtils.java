/*
 * String helpers for a "Posted:" date label, for extracting an HTML body, and for replacing
 * carriage returns.
 */
package rhythm.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtils {

    /**
     * Returns null for a null date. Otherwise the result is "Posted: " followed by an abbreviated
     * month name, the day without padding and a four-digit year, in the default locale. A new
     * formatter is created on each call.
     */
    public static String formatDate(Date d) {
        if(d==null) {
            return null;
        }
        
       SimpleDateFormat dateformat = new SimpleDateFormat("MMM d, yyyy");
        
       return "Posted: "+dateformat.format(d);         
    }


    /**
     * Returns the text between the first "<body>" and the first "</body>", matched
     * case-sensitively. If either tag is missing, the whole input is returned. If "</body>" comes
     * before "<body>", substring throws and the catch also returns the input. A null input is
     * returned as null.
     */
    public static String parseBody(String in) {
        String body = null;
        try {
            int start = in.indexOf("<body>");
            if (start != -1) {
                int end = in.indexOf("</body>");
                if (end != -1) {
                    body = in.substring(start + "<body>".length(), end);
                }
            }
            if (body == null) {
                body = in;
            }
        } catch (Exception e) {
            body = in;
        }
        return body;
    }
    /**
     * Replaces each carriage return with a space; a null string throws.
     */
    public static String removeWinNewLines(String s) {
        return s.replace('\r', ' ');
    }
    
}
