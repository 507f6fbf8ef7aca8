/*
 * Integer codes for mobile network types, named by their Javadoc labels; as interface fields they
 * are implicitly public, static and final.
 */
package rhythm.android.util;

public interface NetworkConstants {

    /**
     * EVDO revision 0
     */
    static final int NETWORK_TYPE_EVDO_0 = 5;

    /**
     * EVDO "A"
     */
    static final int NETWORK_TYPE_EVDO_A = 6;

    /**
     * HSDPA
     */
    static final int NETWORK_TYPE_HSDPA = 8;

    /**
     * HSUPA
     */
    static final int NETWORK_TYPE_HSUPA = 9;

    /**
     * HSPA
     */
    static final int NETWORK_TYPE_HSPA = 10;

}
