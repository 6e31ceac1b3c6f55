package emv;

import android.os.Parcel;
import android.os.Parcelable;

import common.PrinterUtils;

/**
 * Merchant and terminal parameters exchanged with the service over Binder. The field sequence in
 * writeToParcel and createFromParcel must stay identical. A new field has to go at the same
 * position in both, and the positional constructor must follow that order too.
 */
public class EmvParam
  implements Parcelable
{
  public byte[] merchName;
  public byte[] merchCateCode;
  public byte[] merchId;
  public byte[] termId;
  public byte terminalType;
  public byte[] capability;
  public byte[] exCapability;
  public byte transCurrExp;
  public byte referCurrExp;
  public byte[] referCurrCode;
  public byte[] countryCode;
  public byte[] transCurrCode;
  public long referCurrCon;
  public static final Parcelable.Creator<EmvParam> CREATOR = new Parcelable.Creator()
  {
    // Reads in exactly the order of writeToParcel. Each byte array carries its own length, so
    // arrays of any size, and null arrays, come back as they were written.
    public EmvParam createFromParcel(Parcel paramAnonymousParcel)
    {
      byte[] arrayOfByte1 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte2 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte3 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte4 = paramAnonymousParcel.createByteArray();
      byte b1 = paramAnonymousParcel.readByte();
      byte[] arrayOfByte5 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte6 = paramAnonymousParcel.createByteArray();
      byte b2 = paramAnonymousParcel.readByte();
      byte b3 = paramAnonymousParcel.readByte();
      byte[] arrayOfByte7 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte8 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte9 = paramAnonymousParcel.createByteArray();
      long l = paramAnonymousParcel.readLong();
      return new EmvParam(arrayOfByte1, arrayOfByte2, arrayOfByte3, arrayOfByte4, b1, arrayOfByte5, arrayOfByte6, b2, b3, arrayOfByte7, arrayOfByte8, arrayOfByte9, l);
    }

    public EmvParam[] newArray(int paramAnonymousInt)
    {
      return new EmvParam[paramAnonymousInt];
    }
  };

  /**
   * Defaults are zero-filled buffers: merchName 256 bytes, merchId 15, termId 8, capability 3,
   * exCapability 5, and each currency or country code 2. These sizes are not enforced by the other
   * constructor or by parceled data.
   */
  public EmvParam()
  {
    this.merchName = new byte[256];
    this.merchCateCode = new byte[2];
    this.merchId = new byte[15];
    this.termId = new byte[8];
    this.terminalType = 0;
    this.capability = new byte[3];
    this.exCapability = new byte[5];
    this.transCurrExp = 0;
    this.referCurrExp = 0;
    this.referCurrCode = new byte[2];
    this.countryCode = new byte[2];
    this.transCurrCode = new byte[2];
    this.referCurrCon = 0L;
  }

  /**
   * Arguments follow parcel order. The arrays are stored by reference, not copied.
   */
  public EmvParam(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, byte[] paramArrayOfByte4, byte paramByte1, byte[] paramArrayOfByte5, byte[] paramArrayOfByte6, byte paramByte2, byte paramByte3, byte[] paramArrayOfByte7, byte[] paramArrayOfByte8, byte[] paramArrayOfByte9, long paramLong)
  {
    this.merchName = paramArrayOfByte1;
    this.merchCateCode = paramArrayOfByte2;
    this.merchId = paramArrayOfByte3;
    this.termId = paramArrayOfByte4;
    this.terminalType = paramByte1;
    this.capability = paramArrayOfByte5;
    this.exCapability = paramArrayOfByte6;
    this.transCurrExp = paramByte2;
    this.referCurrExp = paramByte3;
    this.referCurrCode = paramArrayOfByte7;
    this.countryCode = paramArrayOfByte8;
    this.transCurrCode = paramArrayOfByte9;
    this.referCurrCon = paramLong;
  }

  public int describeContents()
  {
    return 0;
  }

  public String toString()
  {
    return "" + "PosEmvParam:" + "MerchName= " + PrinterUtils.toHex(this.merchName) + ", " + "MerchCateCode= " + PrinterUtils.toHex(this.merchCateCode) + ", " + "MerchId= " + PrinterUtils.toHex(this.merchId) + ", " + "TermId= " + PrinterUtils.toHex(this.termId) + ", " + "TerminalType= " + this.terminalType + ", " + "Capability= " + PrinterUtils.toHex(this.capability) + "ExCapability= " + PrinterUtils.toHex(this.exCapability) + "TransCurrExp= " + this.transCurrExp + ", " + "ReferCurrExp= " + this.referCurrExp + ", " + "ReferCurrCode= " + PrinterUtils.toHex(this.referCurrCode) + "CountryCode= " + PrinterUtils.toHex(this.countryCode) + "TransCurrCode= " + PrinterUtils.toHex(this.transCurrCode) + "ReferCurrCon= " + this.referCurrCon;
  }

  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeByteArray(this.merchName);
    paramParcel.writeByteArray(this.merchCateCode);
    paramParcel.writeByteArray(this.merchId);
    paramParcel.writeByteArray(this.termId);
    paramParcel.writeByte(this.terminalType);
    paramParcel.writeByteArray(this.capability);
    paramParcel.writeByteArray(this.exCapability);
    paramParcel.writeByte(this.transCurrExp);
    paramParcel.writeByte(this.referCurrExp);
    paramParcel.writeByteArray(this.referCurrCode);
    paramParcel.writeByteArray(this.countryCode);
    paramParcel.writeByteArray(this.transCurrCode);
    // referCurrCon is the only 8-byte value and is written last. createFromParcel reads it last
    // with readLong.
    paramParcel.writeLong(this.referCurrCon);
  }
}
