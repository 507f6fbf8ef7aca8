/*
 * Declares a shared command identifier; as an interface field it is implicitly public, static and
 * final.
 */
package rhythm.android.util;

public interface CommonConstants {
    
    int CMD_BACK = 9000; 
    
}
