/*
 * Immutable, parcelable validator holding one millisecond instant; isValid accepts any tick at or
 * after it. Equality and hashing use only that value. The parcel stores just this one long, which
 * CREATOR reads back.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class TimePoint implements DateConstraints.Validator {

  public static final Parcelable.Creator<TimePoint> CREATOR = new Parcelable.Creator() {
    public TimePoint createFromParcel(Parcel in) {
      return new TimePoint(in.readLong());
    }

    public TimePoint[] newArray(int size) {
      return new TimePoint[size];
    }
  };
  public final long timeMillis;

  public TimePoint(long timeMillis) {
    this.timeMillis = timeMillis;
  }

  public int describeContents() {
    return 0;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TimePoint)) {
      return false;
    }
    TimePoint other = (TimePoint) o;
    return this.timeMillis == other.timeMillis;
  }

  public int hashCode() {
    return Arrays.hashCode(new Object[] { Long.valueOf(this.timeMillis) });
  }

  /**
   * Inclusive bound: with timeMillis 1000, a tick of 1000 is valid and 999 is not.
   */
  public boolean isValid(long tickTimeMillis) {
    return tickTimeMillis >= this.timeMillis;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(this.timeMillis);
  }
}
