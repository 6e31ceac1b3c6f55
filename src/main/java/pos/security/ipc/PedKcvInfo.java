/*
 * Carries a check mode and a check buffer between processes as a Parcelable. writeToParcel writes
 * the int and then the byte array, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that order.
 */
package pos.security.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import common.PrinterUtils;

public class PedKcvInfo  implements Parcelable {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo(int checkMode, byte[] checkBuf){
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }
    /**
     * Must read fields in the same order writeToParcel writes them, because the parcel carries raw
     * values only.
     */
    private PedKcvInfo(Parcel in){
        this.checkMode = in.readInt();
        this.checkBuf = in.createByteArray();
    }

    public static final Creator<PedKcvInfo> CREATOR = new Creator<PedKcvInfo>() {
        @Override
        public PedKcvInfo createFromParcel(Parcel in) {
            return new PedKcvInfo(in);
        }

        @Override
        public PedKcvInfo[] newArray(int size) {
            return new PedKcvInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.checkMode);
        dest.writeByteArray(this.checkBuf);
    }
    @Override
    public String toString() {
        String strIndex = "checkMode= " + checkMode +", ";
        String strMode = "checkBuf= " + PrinterUtils.bytesToHex(checkBuf);
        return "PedKcvInfo:"+strIndex+strMode;
    }
}
