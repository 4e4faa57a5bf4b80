package unnamed;

import android.os.Parcelable;

/**
 * Limits on the dates a date picker offers. A Validator tells whether a date, in milliseconds
 * since the epoch, may be chosen (TimePoint allows those from its time on).
 */
public class DateConstraints {
    public interface Validator extends Parcelable {
        boolean isValid(long date);
    }
}
