/*
 * An immutable pair of an optional millisecond value and a time zone; EMPTY has both set to null.
 */
package unnamed;

import java.util.TimeZone;

public class TimeSettings {
    public static final TimeSettings EMPTY = new TimeSettings(null, null);
    public final TimeZone timeZone;
    public final Long timeMillis;

    public TimeSettings(Long timeMillis, TimeZone timeZone) {
        this.timeZone = timeZone;
        this.timeMillis = timeMillis;
    }
}
