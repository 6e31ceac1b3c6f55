package emv;

import android.os.Parcel;
import android.os.Parcelable;

import common.PrinterUtils;

/**
 * Terminal and transaction settings exchanged with the service over Binder. writeToParcel and
 * createFromParcel depend on one fixed field sequence. First come four single bytes, then three
 * amount arrays, two ints and two code arrays, then 21 single-byte flags ending with rfu. Any
 * change to this sequence must be made in both methods and in the positional constructor.
 * Otherwise every later field is read shifted and receives another field's value.
 */
public class TermInfo
  implements Parcelable
{
  public byte bLanguage;
  public byte bBatchCapture;
  public byte bShowRandNum;
  public byte posEntryMode;
  public byte[] amtNet;
  public byte[] amtAuthBin;
  public byte[] amtTrans;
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
  public static final Parcelable.Creator<TermInfo> CREATOR = new Parcelable.Creator()
  {
    // Local variables are read strictly in write order. b5 to b25 are the 21 trailing flags, from
    // bAppSelFlag to rfu.
    public TermInfo createFromParcel(Parcel paramAnonymousParcel)
    {
      byte b1 = paramAnonymousParcel.readByte();
      byte b2 = paramAnonymousParcel.readByte();
      byte b3 = paramAnonymousParcel.readByte();
      byte b4 = paramAnonymousParcel.readByte();
      byte[] arrayOfByte1 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte2 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte3 = paramAnonymousParcel.createByteArray();
      // batchTransNum and transSeqCount are written as full 4-byte ints, unlike the surrounding
      // single-byte fields. Replacing readInt with readByte here would misalign everything after
      // it.
      int i = paramAnonymousParcel.readInt();
      int j = paramAnonymousParcel.readInt();
      byte[] arrayOfByte4 = paramAnonymousParcel.createByteArray();
      byte[] arrayOfByte5 = paramAnonymousParcel.createByteArray();
      byte b5 = paramAnonymousParcel.readByte();
      byte b6 = paramAnonymousParcel.readByte();
      byte b7 = paramAnonymousParcel.readByte();
      byte b8 = paramAnonymousParcel.readByte();
      byte b9 = paramAnonymousParcel.readByte();
      byte b10 = paramAnonymousParcel.readByte();
      byte b11 = paramAnonymousParcel.readByte();
      byte b12 = paramAnonymousParcel.readByte();
      byte b13 = paramAnonymousParcel.readByte();
      byte b14 = paramAnonymousParcel.readByte();
      byte b15 = paramAnonymousParcel.readByte();
      byte b16 = paramAnonymousParcel.readByte();
      byte b17 = paramAnonymousParcel.readByte();
      byte b18 = paramAnonymousParcel.readByte();
      byte b19 = paramAnonymousParcel.readByte();
      byte b20 = paramAnonymousParcel.readByte();
      byte b21 = paramAnonymousParcel.readByte();
      byte b22 = paramAnonymousParcel.readByte();
      byte b23 = paramAnonymousParcel.readByte();
      byte b24 = paramAnonymousParcel.readByte();
      byte b25 = paramAnonymousParcel.readByte();
      return new TermInfo(b1, b2, b3, b4, arrayOfByte1, arrayOfByte2, arrayOfByte3, i, j, arrayOfByte4, arrayOfByte5, b5, b6, b7, b8, b9, b10, b11, b12, b13, b14, b15, b16, b17, b18, b19, b20, b21, b22, b23, b24, b25);
    }

    public TermInfo[] newArray(int paramAnonymousInt)
    {
      return new TermInfo[paramAnonymousInt];
    }
  };

  /**
   * All flags and counters start at 0. amtNet, amtAuthBin and amtTrans get 6 zero bytes each,
   * authorCode 6 and authRespCode 2. These lengths are only defaults and nothing checks them
   * later.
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
   * Takes 32 arguments in parcel order (4 bytes + 3 arrays + 2 ints + 2 arrays + 21 flags = 32).
   * The arrays are stored by reference, not copied.
   */
  public TermInfo(byte paramByte1, byte paramByte2, byte paramByte3, byte paramByte4, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, byte[] paramArrayOfByte3, int paramInt1, int paramInt2, byte[] paramArrayOfByte4, byte[] paramArrayOfByte5, byte paramByte5, byte paramByte6, byte paramByte7, byte paramByte8, byte paramByte9, byte paramByte10, byte paramByte11, byte paramByte12, byte paramByte13, byte paramByte14, byte paramByte15, byte paramByte16, byte paramByte17, byte paramByte18, byte paramByte19, byte paramByte20, byte paramByte21, byte paramByte22, byte paramByte23, byte paramByte24, byte paramByte25)
  {
    this.bLanguage = paramByte1;
    this.bBatchCapture = paramByte2;
    this.bShowRandNum = paramByte3;
    this.posEntryMode = paramByte4;
    this.amtNet = paramArrayOfByte1;
    this.amtAuthBin = paramArrayOfByte2;
    this.amtTrans = paramArrayOfByte3;
    this.batchTransNum = paramInt1;
    this.transSeqCount = paramInt2;
    this.authorCode = paramArrayOfByte4;
    this.authRespCode = paramArrayOfByte5;
    this.bAppSelFlag = paramByte5;
    this.bCardRefer = paramByte6;
    this.bForcedOnline = paramByte7;
    this.bBypassPin = paramByte8;
    this.bEquippedPinpad = paramByte9;
    this.bEnterAmtSamePad = paramByte10;
    this.bHolderConfirm = paramByte11;
    this.bIssuerRefer = paramByte12;
    this.bSupportAdvices = paramByte13;
    this.bSupportTac = paramByte14;
    this.bExceptionFile = paramByte15;
    this.bDefaultTdol = paramByte16;
    this.bDefaultDdol = paramByte17;
    this.magFailToIc = paramByte18;
    this.bActionRequired = paramByte19;
    this.bTransType = paramByte20;
    this.bGetDataPin = paramByte21;
    this.bSupportPseSel = paramByte22;
    this.bLimitCheckAmtAll = paramByte23;
    this.bTermEcSpt = paramByte24;
    this.rfu = paramByte25;
  }

  public int describeContents()
  {
    return 0;
  }

  public String toString()
  {
    return "" + "PosTermInfo:" + "bLanguage= " + this.bLanguage + ", " + "bBatchCapture= " + this.bBatchCapture + ", " + "bShowRandNum= " + this.bShowRandNum + ", " + "POSEntryMode= " + this.posEntryMode + ", " + "AmtNet= " + PrinterUtils.toHex(this.amtNet) + ", " + "AmtAuthBin= " + PrinterUtils.toHex(this.amtAuthBin) + ", " + "AmtTrans= " + PrinterUtils.toHex(this.amtTrans) + ", " + "BatchTransNum= " + this.batchTransNum + ", " + "TransSeqCount= " + this.transSeqCount + ", " + "AuthorCode= " + PrinterUtils.toHex(this.authorCode) + "AuthRespCode= " + PrinterUtils.toHex(this.authRespCode) + "bAppSelFlag= " + this.bAppSelFlag + ", " + "bCardRefer= " + this.bCardRefer + ", " + "bForcedOnline= " + this.bForcedOnline + ", " + "bBypassPIN= " + this.bBypassPin + ", " + "bEquippedPINPAD= " + this.bEquippedPinpad + ", " + "bEnterAmtSamePAD= " + this.bEnterAmtSamePad + ", " + "bHolderConfirm= " + this.bHolderConfirm + ", " + "bIssuerRefer= " + this.bIssuerRefer + ", " + "bSurportAdvices= " + this.bSupportAdvices + ", " + "bSurportTAC= " + this.bSupportTac + ", " + "bExceptionFile= " + this.bExceptionFile + ", " + "bDefaultTDOL= " + this.bDefaultTdol + ", " + "bDefaultDDOL= " + this.bDefaultDdol + ", " + "MagFailtoIC= " + this.magFailToIc + ", " + "bActionRequired= " + this.bActionRequired + ", " + "bTransType= " + this.bTransType + ", " + "bGetDataPIN= " + this.bGetDataPin + ", " + "bSurportPSESel= " + this.bSupportPseSel + ", " + "bLimitCheckAmtAll= " + this.bLimitCheckAmtAll + ", " + "bTermEcSpt= " + this.bTermEcSpt + ", " + "RFU= " + this.rfu;
  }

  /**
   * Must mirror the read sequence in CREATOR exactly.
   */
  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeByte(this.bLanguage);
    paramParcel.writeByte(this.bBatchCapture);
    paramParcel.writeByte(this.bShowRandNum);
    paramParcel.writeByte(this.posEntryMode);
    // writeByteArray prefixes each array with its length, so amounts of a different size, or null,
    // still read back as written.
    paramParcel.writeByteArray(this.amtNet);
    paramParcel.writeByteArray(this.amtAuthBin);
    paramParcel.writeByteArray(this.amtTrans);
    paramParcel.writeInt(this.batchTransNum);
    paramParcel.writeInt(this.transSeqCount);
    paramParcel.writeByteArray(this.authorCode);
    paramParcel.writeByteArray(this.authRespCode);
    paramParcel.writeByte(this.bAppSelFlag);
    paramParcel.writeByte(this.bCardRefer);
    paramParcel.writeByte(this.bForcedOnline);
    paramParcel.writeByte(this.bBypassPin);
    paramParcel.writeByte(this.bEquippedPinpad);
    paramParcel.writeByte(this.bEnterAmtSamePad);
    paramParcel.writeByte(this.bHolderConfirm);
    paramParcel.writeByte(this.bIssuerRefer);
    paramParcel.writeByte(this.bSupportAdvices);
    paramParcel.writeByte(this.bSupportTac);
    paramParcel.writeByte(this.bExceptionFile);
    paramParcel.writeByte(this.bDefaultTdol);
    paramParcel.writeByte(this.bDefaultDdol);
    paramParcel.writeByte(this.magFailToIc);
    paramParcel.writeByte(this.bActionRequired);
    paramParcel.writeByte(this.bTransType);
    paramParcel.writeByte(this.bGetDataPin);
    paramParcel.writeByte(this.bSupportPseSel);
    paramParcel.writeByte(this.bLimitCheckAmtAll);
    paramParcel.writeByte(this.bTermEcSpt);
    // rfu is the last field on the wire. Anything appended must come after it in both directions.
    paramParcel.writeByte(this.rfu);
  }
}
