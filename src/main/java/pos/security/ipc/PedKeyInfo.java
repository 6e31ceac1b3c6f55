/*
 * Carries a key transfer description between processes as a Parcelable: a source key type and
 * index, a destination key type, index, algorithm and length, and the destination key bytes.
 * writeToParcel writes the six ints and then the byte array. CREATOR rebuilds an object through
 * the private Parcel constructor, which reads the values in the same order. PosSecurityService's
 * proxy sends one inside exchangeKeyInfo.
 */
package pos.security.ipc;

import android.os.Parcel;
import android.os.Parcelable;

import common.PrinterUtils;

public class PedKeyInfo implements Parcelable{
    public int srcKeyType;
    public int srcKeyIdx;
    public int dstKeyType;
    public int dstKeyIdx;
    public int dstAlgorithm;
    /**
     * Sent exactly as given; it is not computed from dstKeyData.length.
     */
    public int dstKeyLen;
    public byte[] dstKeyData;

    public PedKeyInfo(int srcKeyType, int srcKeyIdx, int dstKeyType, int dstKeyIdx, int dstAlgorithm, int dstKeyLen, byte[] dstKeyData) {
        this.srcKeyType = srcKeyType;
        this.srcKeyIdx = srcKeyIdx;
        this.dstKeyType = dstKeyType;
        this.dstKeyIdx = dstKeyIdx;
        this.dstAlgorithm = dstAlgorithm;
        this.dstKeyLen = dstKeyLen;
        this.dstKeyData = dstKeyData;
    }

    /**
     * This field order is the wire format shared with writeToParcel. A new field has to be added
     * at the same position in both, or every later value shifts.
     */
    private PedKeyInfo(Parcel in){
        this.srcKeyType = in.readInt();
        this.srcKeyIdx = in.readInt();
        this.dstKeyType = in.readInt();
        this.dstKeyIdx = in.readInt();
        this.dstAlgorithm = in.readInt();
        this.dstKeyLen = in.readInt();
        this.dstKeyData = in.createByteArray();
    }

    public static final Creator<PedKeyInfo> CREATOR = new Creator<PedKeyInfo>() {
        @Override
        public PedKeyInfo createFromParcel(Parcel in) {
            return new PedKeyInfo(in);
        }

        @Override
        public PedKeyInfo[] newArray(int size) {
            return new PedKeyInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flags are ignored. exchangeKeyInfo passes 0 and writes its own presence marker before
     * calling this.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.srcKeyType);
        dest.writeInt(this.srcKeyIdx);
        dest.writeInt(this.dstKeyType);
        dest.writeInt(this.dstKeyIdx);
        dest.writeInt(this.dstAlgorithm);
        dest.writeInt(this.dstKeyLen);
        dest.writeByteArray(this.dstKeyData);
    }


    @Override
    public String toString() {
        String strSinfo = "srcKeyType= " + srcKeyType +  ", ";
        String strSidx = "srcKeyIdx= " + srcKeyIdx +  ", ";
        String strDinfo = "dstKeyType= "  + dstKeyType + ", ";
        String strDidx = "dstKeyIdx= "  + dstKeyIdx + ", ";
        String strDalg = "dstAlgorithm= "  + dstAlgorithm + ", ";
        String strDlen = "dstKeyLen= " + dstKeyLen + ", ";
        String strRet = "dstKeyData= " + PrinterUtils.bytesToHex(dstKeyData) ;

        return "PedKeyInfo:" + strSinfo + strSidx + strDinfo + strDidx + strDalg + strDlen + strRet;
    }
}
