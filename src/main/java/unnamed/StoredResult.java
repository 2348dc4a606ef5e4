/*
 * Carries an activity result across a parcel. writeToParcel writes the result code, then a 0 or 1
 * saying whether there is an intent, then the intent if there is one. CREATOR reads these back in
 * the same order.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an activity returned to the one that launched it: the result code and the data.
 */
public final class StoredResult implements Parcelable {
    public static final Parcelable.Creator<StoredResult> CREATOR = new Parcelable.Creator<StoredResult>() {
        @Override
        public StoredResult createFromParcel(Parcel in) {
            int resultCode = in.readInt();
            // A 0 means no intent was written, so data stays null; any other value reads the
            // Intent that follows.
            Intent data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
            return new StoredResult(resultCode, data);
        }

        @Override
        public StoredResult[] newArray(int size) {
            return new StoredResult[size];
        }
    };

    public final int resultCode;
    public final Intent data;

    public StoredResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    @Override
    public int describeContents() {
        // No special contents, such as file descriptors, are flattened.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        // A leading 0 or 1 says whether the data follows.
        dest.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(dest, flags);
        }
    }
}
