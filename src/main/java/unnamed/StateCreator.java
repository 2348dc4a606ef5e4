/*
 * Rebuilds ParcelableState objects from a parcel, with or without a class loader, and makes arrays
 * of them for the platform's parcel machinery.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel creator of saved view states; kind 1 makes ParcelableState.
 */
public final class StateCreator implements Parcelable.ClassLoaderCreator {
    public final byte kind;

    public StateCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        return new ParcelableState(source, loader);
    }

    @Override
    public Object createFromParcel(Parcel source) {
        // Without a loader, null is passed on as the class loader.
        return new ParcelableState(source, null);
    }

    @Override
    public Object[] newArray(int size) {
        return new ParcelableState[size];
    }
}
