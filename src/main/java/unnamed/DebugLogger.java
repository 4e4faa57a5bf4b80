/*
 * Static debug logging helper: messages go to a java.util.logging logger at FINE, and also to
 * standard output when the debug system property is set.
 */
package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugLogger
{
    public static boolean debugEnabled = false;
    
    public static final Level debugLevel = Level.FINE;
    public static Logger logger = null;
    
    static 
    {
        logger = Logger.getLogger("javax.activation");
        try
        {
            // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
            // case. Any failure while reading it, such as a SecurityException, leaves debugging
            // off.
            debugEnabled = Boolean.getBoolean("javax.activation.debug");
        }
        catch (Throwable ex)
        {
            debugEnabled = false;
        }
    }


    public static boolean isLoggable()
    {
        return debugEnabled || logger.isLoggable(debugLevel);
    }
    
    public static void log(String msg)
    {
        if (debugEnabled) System.out.println(msg);
        // Sent to the logger even when debugging is off; the logger's own level decides whether it
        // is recorded.
        logger.log(debugLevel, msg);
    }
    
    public static void logException(String msg, Throwable overallThrowable)
    {
        if (debugEnabled) System.out.println(msg+"; Exception: " + overallThrowable);
        logger.log(debugLevel, msg, overallThrowable);
    }
}
