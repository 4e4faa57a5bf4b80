/*
 * Saved view state that carries, besides the parent state held by the base class, a map from
 * string keys to Bundles. Writing puts the parent state first, then the entry count, the keys
 * array and the bundles array. The parcel constructor reads these back in the same order after the
 * base class has consumed the parent state, so both sides must change together. Keys and bundles
 * are paired by index.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class ExtendableSavedState extends SavedStateBase {
	public final IndexedArrayMap<String, Bundle> states;
	public ExtendableSavedState(Parcel parcel, ClassLoader classLoader, ClassLoaderHolder classLoaderHolder) {
		super(parcel, classLoader);
		// The count must be read first, because readStringArray and readTypedArray fill arrays
		// that already have the written length.
		int n = parcel.readInt();
		String[] keys = new String[n];
		parcel.readStringArray(keys);
		Bundle[] bundles = new Bundle[n];
		parcel.readTypedArray(bundles, Bundle.CREATOR);
		this.states = new IndexedArrayMap<String, Bundle>(n);
		for (int i = 0; i < n; ++i) this.states.put(keys[i], bundles[i]);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeParcelable(superState, flags);
		int n = this.states.size;
		parcel.writeInt(n);
		String[] keys = new String[n];
		Bundle[] bundles = new Bundle[n];
		for (int i = 0; i < n; ++i) {
			keys[i] = this.states.keyAt(i);
			bundles[i] = this.states.valueAt(i);
		}
		parcel.writeStringArray(keys);
		// Bundles are written with flags 0, and only the parent state receives the caller's flags.
		parcel.writeTypedArray(bundles, 0);
	}

	public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>(){

		@Override
		public ExtendableSavedState createFromParcel(Parcel parcel) {
			return new ExtendableSavedState(parcel, null, null);
		}

		@Override
		public ExtendableSavedState createFromParcel(Parcel parcel, ClassLoader classLoader) {
			return new ExtendableSavedState(parcel, classLoader, null);
		}


		@Override
		public ExtendableSavedState[] newArray(int n) {
			return new ExtendableSavedState[n];
		}
	};

	public ExtendableSavedState(Parcelable parcelable) {
		super(parcelable);
		// A freshly saved state starts with an empty map.
		this.states = new IndexedArrayMap();
	}

	@Override
	public String toString() {
		return "ExtendableSavedState{" + Integer.toHexString(System.identityHashCode(this)) + " states=" + this.states + "}";
	}
}
