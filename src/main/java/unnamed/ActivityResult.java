/*
 * Holds an activity result code and an optional Intent and carries them across a Parcel.
 * writeToParcel writes the code, then a 0/1 presence flag, then the Intent only when it is
 * present. The Parcel constructor reads them back in that same order, and CREATOR sends
 * unparceling to that constructor.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint({"BanParcelableUsage"})
public final class ActivityResult implements Parcelable {
   public final Intent data;
   public final int resultCode;

   public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>() {
      public final ActivityResult createFromParcel(Parcel parcel) {
         return new ActivityResult(parcel);
      }

      public final ActivityResult[] newArray(int i) {
         return new ActivityResult[i];
      }
   };

   public int describeContents() {
      return 0;
   }

   public String toString() {
      StringBuilder builder = StringUtils.newBuilder("ActivityResult{resultCode=");
      int code = this.resultCode;
      // Example: code -1 prints RESULT_OK, 0 prints RESULT_CANCELED, and 5 prints 5.
      String codeName = (code == Activity.RESULT_OK) ? "RESULT_OK" : ((code == Activity.RESULT_CANCELED) ? "RESULT_CANCELED" : String.valueOf(code));
      return builder.append(codeName).append(", data=").append(this.data).append('}').toString();
   }

   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.resultCode);
      Intent intent = this.data;
      // The flag lets the reader recognise a null Intent; without it the reader could not know
      // whether Intent bytes follow.
      parcel.writeInt(intent == null ? 0 : 1);
      if (intent != null) {
         intent.writeToParcel(parcel, flags);
      }
   }

   public ActivityResult(int resultCode, Intent data) {
      this.resultCode = resultCode;
      this.data = data;
   }

   public ActivityResult(Parcel parcel) {
      this.resultCode = parcel.readInt();
      this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
   }
}
