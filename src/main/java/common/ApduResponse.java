/*
 * A Parcelable pair of a byte array and a count, written in that order and read back in the same
 * order. CREATOR builds an empty response and fills it through readFromParcel, which is public so
 * that an existing instance can also be refilled from a parcel.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A response buffer that a service fills: the bytes and how many of them count.
 */
public class ApduResponse implements Parcelable {
    public byte[] data;
    /**
     * The number of bytes in data that count, which can be fewer than data.length.
     */
    public int length;

    public ApduResponse() {
    }

    public ApduResponse(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public void readFromParcel(Parcel in) {
        // This order must match writeToParcel, or the count would be read from the array's bytes.
        data = in.createByteArray();
        length = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
        dest.writeInt(length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApduResponse> CREATOR = new Creator<ApduResponse>() {
        @Override
        public ApduResponse createFromParcel(Parcel in) {
            ApduResponse response = new ApduResponse();
            response.readFromParcel(in);
            return response;
        }

        @Override
        public ApduResponse[] newArray(int size) {
            return new ApduResponse[size];
        }
    };
}
