/*
 * Saved view state that adds one boolean to the state its base class parcels. Android rebuilds it
 * through CREATOR; the parcel constructor reads the base fields and then the flag, the same order
 * writeToParcel uses.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableState extends SavedStateBase {
    public static final Parcelable.Creator<ParcelableState> CREATOR = new StateCreator((byte) 1);
    public boolean flag;

    public ParcelableState(Parcel parcel, ClassLoader loader) {
        super(parcel, loader);
        if (loader == null) {
            ParcelableState.class.getClassLoader();
        }
        // Any int other than 1 reads as false.
        flag = parcel.readInt() == 1;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(flag ? 1 : 0);
    }

    /**
     * Built from a parent state, the flag keeps its default of false.
     */
    public ParcelableState(Parcelable superState) {
        super(superState);
    }
}
