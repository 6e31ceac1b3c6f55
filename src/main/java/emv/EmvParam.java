/*
 * Holds merchant and terminal parameters as raw byte fields, with hex rendering for logging, so
 * they can be passed to the EMV service over Binder. The default constructor gives each array a
 * fixed size. writeToParcel and CREATOR must read and write the thirteen fields in exactly the
 * same order and with the same types.
 */
package emv;

import android.os.Parcel;
import android.os.Parcelable;

import common.PrinterUtils;

public class EmvParam
  implements Parcelable
{
  /**
   * Public arrays with no length checks. The sizes below come only from the no-argument
   * constructor, and other code may assign arrays of any length.
   */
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
  /**
   * Reads fields in the same order and with the same types as writeToParcel. A byte array is read
   * with its length prefix, so its size on arrival is whatever the sender wrote, not the default
   * size.
   */
  public static final Parcelable.Creator<EmvParam> CREATOR = new Parcelable.Creator()
  {
    public EmvParam createFromParcel(Parcel in)
    {
      byte[] merchName = in.createByteArray();
      byte[] merchCateCode = in.createByteArray();
      byte[] merchId = in.createByteArray();
      byte[] termId = in.createByteArray();
      byte terminalType = in.readByte();
      byte[] capability = in.createByteArray();
      byte[] exCapability = in.createByteArray();
      byte transCurrExp = in.readByte();
      byte referCurrExp = in.readByte();
      byte[] referCurrCode = in.createByteArray();
      byte[] countryCode = in.createByteArray();
      byte[] transCurrCode = in.createByteArray();
      long referCurrCon = in.readLong();
      return new EmvParam(merchName, merchCateCode, merchId, termId, terminalType, capability, exCapability, transCurrExp, referCurrExp, referCurrCode, countryCode, transCurrCode, referCurrCon);
    }

    public EmvParam[] newArray(int size)
    {
      return new EmvParam[size];
    }
  };

  /**
   * Default lengths: merchName 256, merchCateCode 2, merchId 15, termId 8, capability 3,
   * exCapability 5, and 2 each for the three currency and country codes. Every array starts
   * zero-filled.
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
   * Stores the given array references as they are, so later changes to the caller's arrays show
   * through this object.
   */
  public EmvParam(byte[] merchName, byte[] merchCateCode, byte[] merchId, byte[] termId, byte terminalType, byte[] capability, byte[] exCapability, byte transCurrExp, byte referCurrExp, byte[] referCurrCode, byte[] countryCode, byte[] transCurrCode, long referCurrCon)
  {
    this.merchName = merchName;
    this.merchCateCode = merchCateCode;
    this.merchId = merchId;
    this.termId = termId;
    this.terminalType = terminalType;
    this.capability = capability;
    this.exCapability = exCapability;
    this.transCurrExp = transCurrExp;
    this.referCurrExp = referCurrExp;
    this.referCurrCode = referCurrCode;
    this.countryCode = countryCode;
    this.transCurrCode = transCurrCode;
    this.referCurrCon = referCurrCon;
  }

  /**
   * Returns 0 because the parcel carries only primitive values and byte arrays, with no file
   * descriptors.
   */
  public int describeContents()
  {
    return 0;
  }

  public String toString()
  {
    return "" + "PosEmvParam:" + "MerchName= " + PrinterUtils.toHex(this.merchName) + ", " + "MerchCateCode= " + PrinterUtils.toHex(this.merchCateCode) + ", " + "MerchId= " + PrinterUtils.toHex(this.merchId) + ", " + "TermId= " + PrinterUtils.toHex(this.termId) + ", " + "TerminalType= " + this.terminalType + ", " + "Capability= " + PrinterUtils.toHex(this.capability) + "ExCapability= " + PrinterUtils.toHex(this.exCapability) + "TransCurrExp= " + this.transCurrExp + ", " + "ReferCurrExp= " + this.referCurrExp + ", " + "ReferCurrCode= " + PrinterUtils.toHex(this.referCurrCode) + "CountryCode= " + PrinterUtils.toHex(this.countryCode) + "TransCurrCode= " + PrinterUtils.toHex(this.transCurrCode) + "ReferCurrCon= " + this.referCurrCon;
  }

  /**
   * Writes nine length-prefixed arrays, three single bytes and one long, interleaved in field
   * order. Changing this order without changing createFromParcel shifts every later field.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeByteArray(this.merchName);
    dest.writeByteArray(this.merchCateCode);
    dest.writeByteArray(this.merchId);
    dest.writeByteArray(this.termId);
    dest.writeByte(this.terminalType);
    dest.writeByteArray(this.capability);
    dest.writeByteArray(this.exCapability);
    dest.writeByte(this.transCurrExp);
    dest.writeByte(this.referCurrExp);
    dest.writeByteArray(this.referCurrCode);
    dest.writeByteArray(this.countryCode);
    dest.writeByteArray(this.transCurrCode);
    dest.writeLong(this.referCurrCon);
  }
}
