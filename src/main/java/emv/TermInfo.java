/*
 * Holds terminal transaction settings and flags so they can be passed to the EMV service over
 * Binder. Each value is a raw byte, a byte array or an int, and toString renders it for logging.
 * The no-argument constructor zeroes every flag and sizes the amount and authorization arrays. The
 * 32-argument constructor and the Parcel creator rebuild the object from explicit values.
 * writeToParcel and createFromParcel must keep one shared field order, because the parcel holds
 * only values with no field names.
 */
package emv;

import android.os.Parcel;
import android.os.Parcelable;

import common.PrinterUtils;

public class TermInfo
  implements Parcelable
{
  public byte bLanguage;
  public byte bBatchCapture;
  public byte bShowRandNum;
  public byte posEntryMode;
  /**
   * Amounts are held as raw bytes, 6 by default, with no length check on assignment.
   */
  public byte[] amtNet;
  public byte[] amtAuthBin;
  public byte[] amtTrans;
  /**
   * These two are the only int fields, so in the parcel they take four bytes each where the flags
   * around them take one.
   */
  public int batchTransNum;
  public int transSeqCount;
  public byte[] authorCode;
  public byte[] authRespCode;
  public byte bAppSelFlag;
  public byte bCardRefer;
  public byte bForcedOnline;
  public byte bBypassPin;
  public byte bEquippedPinpad;
  public byte bEnterAmtSamePad;
  public byte bHolderConfirm;
  public byte bIssuerRefer;
  public byte bSupportAdvices;
  public byte bSupportTac;
  public byte bExceptionFile;
  public byte bDefaultTdol;
  public byte bDefaultDdol;
  public byte magFailToIc;
  public byte bActionRequired;
  public byte bTransType;
  public byte bGetDataPin;
  public byte bSupportPseSel;
  public byte bLimitCheckAmtAll;
  public byte bTermEcSpt;
  public byte rfu;
  /**
   * Rebuilds a TermInfo from a parcel produced by writeToParcel. A mismatch in order or type
   * shifts all later values.
   */
  public static final Parcelable.Creator<TermInfo> CREATOR = new Parcelable.Creator()
  {
    // Local variables are read strictly in write order. bAppSelFlag to rfu are the 21 trailing
    // flags.
    public TermInfo createFromParcel(Parcel in)
    {
      byte bLanguage = in.readByte();
      byte bBatchCapture = in.readByte();
      byte bShowRandNum = in.readByte();
      byte posEntryMode = in.readByte();
      byte[] amtNet = in.createByteArray();
      byte[] amtAuthBin = in.createByteArray();
      byte[] amtTrans = in.createByteArray();
      // These are read with readInt to match writeInt. Reading them as bytes would misalign every
      // flag that follows.
      int batchTransNum = in.readInt();
      int transSeqCount = in.readInt();
      byte[] authorCode = in.createByteArray();
      byte[] authRespCode = in.createByteArray();
      byte bAppSelFlag = in.readByte();
      byte bCardRefer = in.readByte();
      byte bForcedOnline = in.readByte();
      byte bBypassPin = in.readByte();
      byte bEquippedPinpad = in.readByte();
      byte bEnterAmtSamePad = in.readByte();
      byte bHolderConfirm = in.readByte();
      byte bIssuerRefer = in.readByte();
      byte bSupportAdvices = in.readByte();
      byte bSupportTac = in.readByte();
      byte bExceptionFile = in.readByte();
      byte bDefaultTdol = in.readByte();
      byte bDefaultDdol = in.readByte();
      byte magFailToIc = in.readByte();
      byte bActionRequired = in.readByte();
      byte bTransType = in.readByte();
      byte bGetDataPin = in.readByte();
      byte bSupportPseSel = in.readByte();
      byte bLimitCheckAmtAll = in.readByte();
      byte bTermEcSpt = in.readByte();
      byte rfu = in.readByte();
      return new TermInfo(bLanguage, bBatchCapture, bShowRandNum, posEntryMode, amtNet, amtAuthBin, amtTrans, batchTransNum, transSeqCount, authorCode, authRespCode, bAppSelFlag, bCardRefer, bForcedOnline, bBypassPin, bEquippedPinpad, bEnterAmtSamePad, bHolderConfirm, bIssuerRefer, bSupportAdvices, bSupportTac, bExceptionFile, bDefaultTdol, bDefaultDdol, magFailToIc, bActionRequired, bTransType, bGetDataPin, bSupportPseSel, bLimitCheckAmtAll, bTermEcSpt, rfu);
    }

    public TermInfo[] newArray(int size)
    {
      return new TermInfo[size];
    }
  };

  /**
   * Every single-byte field starts at 0. amtNet, amtAuthBin, amtTrans and authorCode start as 6
   * zero bytes, and authRespCode as 2.
   */
  public TermInfo()
  {
    this.bLanguage = 0;
    this.bBatchCapture = 0;
    this.bShowRandNum = 0;
    this.posEntryMode = 0;
    this.amtNet = new byte[6];
    this.amtAuthBin = new byte[6];
    this.amtTrans = new byte[6];
    this.batchTransNum = 0;
    this.transSeqCount = 0;
    this.authorCode = new byte[6];
    this.authRespCode = new byte[2];
    this.bAppSelFlag = 0;
    this.bCardRefer = 0;
    this.bForcedOnline = 0;
    this.bBypassPin = 0;
    this.bEquippedPinpad = 0;
    this.bEnterAmtSamePad = 0;
    this.bHolderConfirm = 0;
    this.bIssuerRefer = 0;
    this.bSupportAdvices = 0;
    this.bSupportTac = 0;
    this.bExceptionFile = 0;
    this.bDefaultTdol = 0;
    this.bDefaultDdol = 0;
    this.magFailToIc = 0;
    this.bActionRequired = 0;
    this.bTransType = 0;
    this.bGetDataPin = 0;
    this.bSupportPseSel = 0;
    this.bLimitCheckAmtAll = 0;
    this.bTermEcSpt = 0;
    this.rfu = 0;
  }

  /**
   * Takes all 32 fields in the same order as the parcel layout and stores the arrays without
   * copying. Most parameters are bytes, so swapping two of them still compiles and silently puts
   * values into the wrong fields.
   */
  public TermInfo(byte bLanguage, byte bBatchCapture, byte bShowRandNum, byte posEntryMode, byte[] amtNet, byte[] amtAuthBin, byte[] amtTrans, int batchTransNum, int transSeqCount, byte[] authorCode, byte[] authRespCode, byte bAppSelFlag, byte bCardRefer, byte bForcedOnline, byte bBypassPin, byte bEquippedPinpad, byte bEnterAmtSamePad, byte bHolderConfirm, byte bIssuerRefer, byte bSupportAdvices, byte bSupportTac, byte bExceptionFile, byte bDefaultTdol, byte bDefaultDdol, byte magFailToIc, byte bActionRequired, byte bTransType, byte bGetDataPin, byte bSupportPseSel, byte bLimitCheckAmtAll, byte bTermEcSpt, byte rfu)
  {
    this.bLanguage = bLanguage;
    this.bBatchCapture = bBatchCapture;
    this.bShowRandNum = bShowRandNum;
    this.posEntryMode = posEntryMode;
    this.amtNet = amtNet;
    this.amtAuthBin = amtAuthBin;
    this.amtTrans = amtTrans;
    this.batchTransNum = batchTransNum;
    this.transSeqCount = transSeqCount;
    this.authorCode = authorCode;
    this.authRespCode = authRespCode;
    this.bAppSelFlag = bAppSelFlag;
    this.bCardRefer = bCardRefer;
    this.bForcedOnline = bForcedOnline;
    this.bBypassPin = bBypassPin;
    this.bEquippedPinpad = bEquippedPinpad;
    this.bEnterAmtSamePad = bEnterAmtSamePad;
    this.bHolderConfirm = bHolderConfirm;
    this.bIssuerRefer = bIssuerRefer;
    this.bSupportAdvices = bSupportAdvices;
    this.bSupportTac = bSupportTac;
    this.bExceptionFile = bExceptionFile;
    this.bDefaultTdol = bDefaultTdol;
    this.bDefaultDdol = bDefaultDdol;
    this.magFailToIc = magFailToIc;
    this.bActionRequired = bActionRequired;
    this.bTransType = bTransType;
    this.bGetDataPin = bGetDataPin;
    this.bSupportPseSel = bSupportPseSel;
    this.bLimitCheckAmtAll = bLimitCheckAmtAll;
    this.bTermEcSpt = bTermEcSpt;
    this.rfu = rfu;
  }

  /**
   * Returns 0 because nothing in this object needs file descriptor handling.
   */
  public int describeContents()
  {
    return 0;
  }

  /**
   * Byte arrays are shown through PrinterUtils.toHex and single bytes as signed decimal values, so
   * a stored 0xFF appears as -1.
   */
  public String toString()
  {
    return "" + "PosTermInfo:" + "bLanguage= " + this.bLanguage + ", " + "bBatchCapture= " + this.bBatchCapture + ", " + "bShowRandNum= " + this.bShowRandNum + ", " + "POSEntryMode= " + this.posEntryMode + ", " + "AmtNet= " + PrinterUtils.toHex(this.amtNet) + ", " + "AmtAuthBin= " + PrinterUtils.toHex(this.amtAuthBin) + ", " + "AmtTrans= " + PrinterUtils.toHex(this.amtTrans) + ", " + "BatchTransNum= " + this.batchTransNum + ", " + "TransSeqCount= " + this.transSeqCount + ", " + "AuthorCode= " + PrinterUtils.toHex(this.authorCode) + "AuthRespCode= " + PrinterUtils.toHex(this.authRespCode) + "bAppSelFlag= " + this.bAppSelFlag + ", " + "bCardRefer= " + this.bCardRefer + ", " + "bForcedOnline= " + this.bForcedOnline + ", " + "bBypassPIN= " + this.bBypassPin + ", " + "bEquippedPINPAD= " + this.bEquippedPinpad + ", " + "bEnterAmtSamePAD= " + this.bEnterAmtSamePad + ", " + "bHolderConfirm= " + this.bHolderConfirm + ", " + "bIssuerRefer= " + this.bIssuerRefer + ", " + "bSurportAdvices= " + this.bSupportAdvices + ", " + "bSurportTAC= " + this.bSupportTac + ", " + "bExceptionFile= " + this.bExceptionFile + ", " + "bDefaultTDOL= " + this.bDefaultTdol + ", " + "bDefaultDDOL= " + this.bDefaultDdol + ", " + "MagFailtoIC= " + this.magFailToIc + ", " + "bActionRequired= " + this.bActionRequired + ", " + "bTransType= " + this.bTransType + ", " + "bGetDataPIN= " + this.bGetDataPin + ", " + "bSurportPSESel= " + this.bSupportPseSel + ", " + "bLimitCheckAmtAll= " + this.bLimitCheckAmtAll + ", " + "bTermEcSpt= " + this.bTermEcSpt + ", " + "RFU= " + this.rfu;
  }

  /**
   * Layout: four bytes, three length-prefixed arrays, two ints, two arrays, then the 21 trailing
   * flag bytes. createFromParcel depends on exactly this sequence.
   */
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeByte(this.bLanguage);
    dest.writeByte(this.bBatchCapture);
    dest.writeByte(this.bShowRandNum);
    dest.writeByte(this.posEntryMode);
    dest.writeByteArray(this.amtNet);
    dest.writeByteArray(this.amtAuthBin);
    dest.writeByteArray(this.amtTrans);
    dest.writeInt(this.batchTransNum);
    dest.writeInt(this.transSeqCount);
    dest.writeByteArray(this.authorCode);
    dest.writeByteArray(this.authRespCode);
    dest.writeByte(this.bAppSelFlag);
    dest.writeByte(this.bCardRefer);
    dest.writeByte(this.bForcedOnline);
    dest.writeByte(this.bBypassPin);
    dest.writeByte(this.bEquippedPinpad);
    dest.writeByte(this.bEnterAmtSamePad);
    dest.writeByte(this.bHolderConfirm);
    dest.writeByte(this.bIssuerRefer);
    dest.writeByte(this.bSupportAdvices);
    dest.writeByte(this.bSupportTac);
    dest.writeByte(this.bExceptionFile);
    dest.writeByte(this.bDefaultTdol);
    dest.writeByte(this.bDefaultDdol);
    dest.writeByte(this.magFailToIc);
    dest.writeByte(this.bActionRequired);
    dest.writeByte(this.bTransType);
    dest.writeByte(this.bGetDataPin);
    dest.writeByte(this.bSupportPseSel);
    dest.writeByte(this.bLimitCheckAmtAll);
    dest.writeByte(this.bTermEcSpt);
    // rfu is written last, so any new field added after it must be added at the same point in
    // createFromParcel.
    dest.writeByte(this.rfu);
  }
}
