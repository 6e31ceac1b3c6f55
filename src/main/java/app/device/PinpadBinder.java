/*
 * Exposes the device's secure pinpad to JavaScript callers: loading master, work and protect keys,
 * encrypting, decrypting and MAC calculation through PedCommand, passing SM2 and SM3 commands
 * through to PosSecurityManager, and running online PIN entry. Keys addressed by area (1 to 60)
 * and master index (1 to 1000) are saved as hex strings through KeyStoreUtil and loaded again into
 * the device slots 0x3d, 0x3e and 0x3f before each use, and per-key owner lists decide which
 * package may use them. Area 0 hands off to the older index-based methods. PIN entry starts in an
 * inputOnlinePin method, which registers the inner PinpadCallback; the callback shows the
 * keyboard, forwards keys and the finished PIN block to the PinInputListener, then unregisters
 * itself. Several methods gate entry on RefCounter.isAvailable and pair that with
 * RefCounter.decrement calls.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.ArrayList;
import java.util.List;

import a1.PinInputListener;
import logging.Logger;
import app.pboc.PbocProcess;
import beldelio.ByteUtil;
import beldelio.ComService;
import beldelio.HexUtil;
import beldelio.KeyStoreUtil;
import beldelio.MacUtil;
import beldelio.PedCommand;
import beldelio.PedHelper;
import pos.security.ipc.PosSecurityManager;
import common.ApduResponse;

public class PinpadBinder 
{
	/**
	 * Receives keyboard, key, confirm, cancel and error events from PinpadCallback; it is only
	 * assigned through setOnPinInputListener, and the callback methods call it without a null
	 * check, so it must be set before any PIN entry starts.
	 */
	private PinInputListener pinListener = null;
	/**
	 * Shared command object behind most key loads, calcDes, calcMac, format and getRandom calls;
	 * the constructor runs init(10) on it before any of those can be used. The magnetic-track
	 * methods build their own PedCommand instead.
	 */
	private PedCommand trackCipher =  new PedCommand();
	/**
	 * Singleton device handle used for raw SM2/SM3 commands, keyboard mode, key layout, PIN entry,
	 * listener registration and alias deletion.
	 */
	private PosSecurityManager pinpadDevice  = PosSecurityManager.getInstance();
	/**
	 * Singleton service read for the current card number, the device model, the caller's package
	 * name and the params array that receives the PIN block.
	 */
	private ComService keyStore = ComService.getInstance();
	/**
	 * One callback instance is reused: every inputOnlinePin variant registers it and each
	 * finishing path in the callback unregisters this same object.
	 */
	private PinpadCallback pinCallback =  new PinpadCallback();
	/**
	 * Starts at 1 but the constructor replaces it with ComService's stored mode; setPinpadMode
	 * keeps both in step. Value 0 turns on the shuffled-key handling in onKeyboardShow and
	 * setPinpadLayout.
	 */
	private int pinpadMode = 1;
	/**
	 * Holds a copy of the raw KeyInfo from the last onKeyboardShow in mode 0; it is never cleared
	 * here, so setPinpadLayout can reuse an older key order until the next show replaces it.
	 */
	private byte[] shuffledKeys = null;										//当前下发的乱序按键信息
	private String beepAction = "android.intent.action.CLICK";

	/**
	 * Set from KeyInfo.length in onKeyboardShow and reset to 0 only by inputOnlinePin(String,
	 * byte[]); setPinpadLayout uses it to choose a 96-byte or 104-byte layout.
	 */
	private int keyboardLength = 0;													//当前按键盘的长度
	/**
	 * Cleared at the start of each inputOnlinePin variant and set by the first onKeyboardShow that
	 * follows, so repeated show events for the same entry are ignored.
	 */
	private boolean pinInputBusy = false;
	//每个主密钥索引占用的工作密钥位数
	private int keysPerArea = 6;
	/**
	 * Together with keysPerArea this yields maxKeyIndex just below: 64 / 6 truncates to 10, so
	 * getKeyIndexOfType accepts master indexes 1 to 10 and returns slots no higher than 6*9+5 =
	 * 59.
	 */
	private int keySlotCount = 64;
	//最大主密钥索引
	private int maxKeyIndex = 64 / 6;
	private Context context;

	/**
	 * Prepares trackCipher and copies the persisted pinpad mode; the context is kept for the
	 * package manager lookup and the beep broadcast.
	 */
	public PinpadBinder(Context contextIn) {
		context = contextIn;
		trackCipher.init(10);
		Logger.warn(PinpadBinder.class, "获取PinpadBinder");		    
		pinpadMode = ComService.getInstance().getPinpadMode();
	}

	/**
	 * Reports whether the platform declares the "com.pos.service.keypad" system feature; true
	 * selects the physical-keyboard branch, false the virtual one.
	 */
	@JavascriptInterface
	private boolean judgePhysicalKeyBoard(){
		Logger.info(PinpadBinder.class,"judgePhysicalKeyBoard1");
		PackageManager pm = context.getPackageManager();
		Logger.info(PinpadBinder.class,"judgePhysicalKeyBoard2");
		if(pm.hasSystemFeature("com.pos.service.keypad")){
			Logger.info(PinpadBinder.class,"judgePhysicalKeyBoard--physical");
			return true;//物理按键盘设备
		}else{                                                                                     
			Logger.info(PinpadBinder.class,"judgePhysicalKeyBoard--virtual");
			return false;//虚拟按键盘设备
		}
	}

	/**
	 * Checks that the calling package may use a stored key. Arguments are validated first: area
	 * must be non-negative, index at least 1 and key type one of 1 to 6; any failure returns
	 * false. The owner list comes from KeyStoreUtil under the id from getKeyId, so area 2, type 3,
	 * index 5 is looked up as 1005.
	 */
	@JavascriptInterface
	public boolean OwnerPermission(int areaIn, int indexIn ,int keytypeIn)
	{
		//判断调用方是否在此密钥的owner列表里，没有owner列表时也返回true
		if(areaIn < 0 
				|| indexIn<1 
				||(keytypeIn!=1 
				&&keytypeIn!=4
				&&keytypeIn!=5
				&&keytypeIn!=6
				&&keytypeIn!=2
				&&keytypeIn!=3))
		{
			Logger.warn(PinpadBinder.class,"传输参数异常");
			return false;
		}
		List<Object> ownerlist = KeyStoreUtil.getOwners(getKeyId(areaIn,keytypeIn,indexIn), keytypeIn);
		// A missing or empty owner list grants access to everyone; otherwise the caller's package
		// name must appear in it exactly.
		if(ownerlist==null||ownerlist.size()<=0||ownerlist.contains(ComService.getInstance().appInfo.packageName))
		{
			return true;
		}
		Logger.warn(PinpadBinder.class,"[area] "+areaIn+" [mkid] "+indexIn+" [keyType] "+keytypeIn+"密钥owner设置，不包含"+ComService.getInstance().appInfo.packageName);
		return false;
	}

	//获得工作区域各个密钥的方法
	/********************private接口******************************/
	private boolean loadTpkOfArea(int areaIn , int keyIndexIn)
	{
		// Loads the stored key of type 3 for an area into the device. The area TMK has to be
		// loaded first because both LoadKey calls below name source type 2 at index 62, which is
		// the slot loadTmkOfArea fills.
		Logger.info(PinpadBinder.class,"LoadTpkOfArea [area] = "+areaIn+" [mkid] = "+keyIndexIn);

		// Area 0 is not a stored area here; callers route area 0 to the index-based methods before
		// getting this far.
		if (areaIn == 0) return false;//错误的区域索引
		if (!loadTmkOfArea(areaIn, keyIndexIn)) return false;

		Logger.info(PinpadBinder.class,"载入TMK成功");

		// The stored value is the hex text saved by loadPinKeyByArea, looked up by the same
		// getKeyId formula, for example area 1, index 3 gives 3.
		int keyindex = getKeyId(areaIn,3,keyIndexIn);
		String strTpk = KeyStoreUtil.getKey(keyindex, 3);
		byte[] aucTMK = HexUtil.hexToBytes(strTpk, strTpk.length());
		Logger.info(PinpadBinder.class,"TPK = "+strTpk);

		// The first call places the same key at type 5, index 63, and its result is ignored; the
		// area encrypt, decrypt and track paths later call calcDes with index 63. Only the second
		// call, into type 3 at index 62, decides the return value.
		LoadKey(2,62,5,63,aucTMK.length,aucTMK,0x00,new byte[5]);
		boolean ret = LoadKey(2,62,3,62,aucTMK.length,aucTMK,0x00,new byte[5]);

		Logger.info(PinpadBinder.class,"ret = "+ret);
		if (!ret) return false;
		
		return true;
	}
	
	/**
	 * Same sequence as loadTpkOfArea but for the key saved by loadMacKeyByArea (type 4): area TMK
	 * into slot 62, then the stored key decrypted under it into type 5 slot 63 and type 4 slot 62,
	 * the latter deciding success.
	 */
	private boolean loadTakOfArea(int areaIn , int keyIndexIn)
	{
		Logger.info(PinpadBinder.class,"LoadTakOfArea [area] = "+areaIn+" [mkid] = "+keyIndexIn);

		if (areaIn == 0) return false;//错误的区域索引
		if (!loadTmkOfArea(areaIn, keyIndexIn)) return false;

		Logger.info(PinpadBinder.class,"载入TMK成功");

		int keyindex = getKeyId(areaIn,4,keyIndexIn);
		String strTak = KeyStoreUtil.getKey(keyindex, 4);
		byte[] aucTMK = HexUtil.hexToBytes(strTak, strTak.length());
		Logger.info(PinpadBinder.class,"TAK = "+strTak);

		// As in the PIN-key case, the type 5 slot 63 copy is what calcMACByArea and the area data
		// calls reach through index 63; its own result is not checked.
		LoadKey(2,62,5,63,aucTMK.length,aucTMK,0x00,new byte[5]);
		boolean ret = LoadKey(2,62,4,62,aucTMK.length,aucTMK,0x00,new byte[5]);

		Logger.info(PinpadBinder.class,"ret = "+ret);
		if (!ret) return false;
		
		return true;
	}

	/**
	 * Same sequence for the key saved by loadTDKeyByArea (type 6): area TMK into slot 62, then the
	 * stored key into type 5 slot 63 and type 6 slot 62, with only the type 6 load deciding the
	 * result.
	 */
	private boolean loadTekOfArea(int areaIn , int keyIndexIn)
	{
		Logger.info(PinpadBinder.class,"LoadTekOfArea [area] = "+areaIn+" [mkid] = "+keyIndexIn);

		if (areaIn == 0) return false;//错误的区域索引
		if (!loadTmkOfArea(areaIn, keyIndexIn)) return false;

		Logger.info(PinpadBinder.class,"载入TMK成功");

		int keyindex = getKeyId(areaIn,6,keyIndexIn);
		String strTdk = KeyStoreUtil.getKey(keyindex, 6);
		byte[] aucTMK = HexUtil.hexToBytes(strTdk, strTdk.length());
		Logger.info(PinpadBinder.class,"TEK = "+strTdk);

		LoadKey(2,62,5,63,aucTMK.length,aucTMK,0x00,new byte[5]);
		boolean ret = LoadKey(2,62,6,62,aucTMK.length,aucTMK,0x00,new byte[5]);

		Logger.info(PinpadBinder.class,"ret = "+ret);
		if (!ret) return false;
		
		return true;
	}
	//载入tlk密钥
	private boolean loadTlkOfArea(int areaIn)
	{
		// Loads the area's stored type 1 key in plain form into type 2, index 0x3d (61), which
		// loadTmkOfArea then names as the source when it decrypts a TMK saved with the "havetlk"
		// marker. Type 1 keys are stored under the bare area number, not the getKeyId formula.
		Logger.info(PinpadBinder.class,"LoadTlkOfArea [area] = "+areaIn);
    	if(areaIn == 0) return false;
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return false;
		}
		String strtlk = KeyStoreUtil.getKey(areaIn, 1);
		Logger.info(PinpadBinder.class,areaIn+"区域TLK = "+strtlk);
		// A missing stored key simply returns false; nothing is loaded and the slot keeps whatever
		// it held before.
		if(strtlk!=null)
		{
			byte[] aucTlk = HexUtil.hexToBytes(strtlk, strtlk.length());
			boolean bret = LoadKey(0x00,0x0,0x2,0x3d,aucTlk.length,aucTlk,0x00,new byte[5]);
			if(bret)
			{
				return true;
			}
		}
		return false;
	}
	//载入tmk密钥
	private boolean loadTmkOfArea(int areaIn, int keyindexIn)
	{
		// Loads the area TMK into type 2, index 0x3e (62), the source slot every area work-key
		// load uses. The stored string has two forms: plain hex, loaded with source 0/0, or text
		// starting with "havetlk" as written by loadMainKeyWithKcvByArea, which is decrypted under
		// the area's slot-61 key.
		Logger.info(PinpadBinder.class,"LoadTmkOfArea [area] = "+areaIn+" [mkid] = "+keyindexIn);
    	if(areaIn == 0) return false;
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return false;
		}
		if(keyindexIn<1||keyindexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+keyindexIn);
			return false;
		}
		int keyid = getKeyId(areaIn,2,keyindexIn);
		String strtmk = KeyStoreUtil.getKey(keyid,2);
		Logger.info(PinpadBinder.class,areaIn+"区域TMK = "+strtmk);
		if(strtmk!=null)
		{
			// Example of the tagged form: "havetlk&<encrypted tmk hex>&<kcv hex>" splits into 3
			// parts and is loaded with check mode 1; "havetlk&<encrypted tmk hex>" splits into 2
			// and uses mode 0.
			if(strtmk.startsWith("havetlk"))
			{
				//保护密钥的TMK
				loadTlkOfArea(areaIn);
				String[] tmklist = strtmk.split("&");
				int total = tmklist.length;
				Logger.info(PinpadBinder.class,"tmklist.length = "+total);
				String val = tmklist.toString();
				Logger.info(PinpadBinder.class,"tmklist.toString = "+val);
				if(tmklist.length ==3) //如果长度【0】是havetlk和【1】是enctmkvalue以及【2】是tmkkcv
				{
					val = tmklist[0];
					Logger.info(PinpadBinder.class,"tmklist[0] = "+val);
					val = tmklist[1];
					Logger.info(PinpadBinder.class,"tmklist[1] = "+val);
					val = tmklist[2];
					Logger.info(PinpadBinder.class,"tmklist[2] = "+val);
					byte[] aucTmk = HexUtil.hexToBytes(tmklist[1], tmklist[1].length());
					byte[] check = HexUtil.hexToBytes(tmklist[2], tmklist[2].length());
					// Mode 0x01 passes the parsed check value; LoadKey itself prefixes it with
					// 0x04 and keeps its first 4 bytes.
					boolean bret = LoadKey(2,0x3d,2,0x3e,aucTmk.length,aucTmk, 0x01,check);
					if(bret)
					{
						return true;
					}
				}
				else if(tmklist.length ==2)//如果长度是【0】havetlk【1】是tmkvalue
				{
					val = tmklist[0];
					Logger.info(PinpadBinder.class,"tmklist[0] = "+val);
					val = tmklist[1];
					Logger.info(PinpadBinder.class,"tmklist[1] = "+val);
					byte[] aucTmk = HexUtil.hexToBytes(tmklist[1], tmklist[1].length());
					boolean bret = LoadKey(2,0x3d,2,0x3e,aucTmk.length,aucTmk, 0x00,new byte[5]);
					if(bret)
					{
						return true;
					}	
				}
				else //非法的tmk包格式
				{
					// Any other part count, for example a string with an extra "&", is treated as
					// malformed and nothing is loaded.
					return false;
				}
			}
			else 
			{
				// Untagged values are the plain TMK saved by loadMainKeyByArea and go into slot
				// 0x3e with no decrypting key and no check.
				byte[] aucTmk = HexUtil.hexToBytes(strtmk, strtmk.length());
				boolean bret = LoadKey(0x00, 0x00, 2, 0x3e, aucTmk.length, aucTmk, 0x00,new byte[5]);
				if(bret)
				{
					return true;
				}
			}
		}
		return false;
	}
    //工作密钥在每组中的位置：TAK为1，TPK为3，TDK为5
    private int getKeyIndexOfType(int keytypeIn , int keyIndexIn)
    {
    	// Maps a master index of 1 to 10 to the device slot for a work key, six slots per master
    	// index: type 4 takes offset 1, type 3 offset 3, type 6 offset 5. Example: type 3 with
    	// index 2 gives 6*(2-1)+3 = 9; type 6 with index 10 gives 59. Any other type or an index
    	// outside 1 to maxKeyIndex returns -1.
    	Logger.info(PinpadBinder.class,"getKeyIndex");
    	int keyid = -1;
    	if(keytypeIn !=4 && keytypeIn !=3 &&  keytypeIn !=6 )
    	{
    		 Logger.warn(PinpadBinder.class,"工作密钥类型错误!");
    		 return -1;
    	}
    	if(keyIndexIn<1 || keyIndexIn>maxKeyIndex)
    	{
    		Logger.warn(PinpadBinder.class,"主密钥索引非法!" );
    		return -1;
    	}
    	switch (keytypeIn) {
		case 3:
		{
    		keyid=keysPerArea*(keyIndexIn-1)+3;
		}
			break;
		case 4:
		{
			keyid=keysPerArea*(keyIndexIn-1)+1;
		}
			break;
		case 6:
		{
			keyid=keysPerArea*(keyIndexIn-1)+5;
		}
			break;
		}
    	Logger.info(PinpadBinder.class,"mkid:"+keyIndexIn+" keytype:"+keytypeIn+" keyid:"+keyid);
		return keyid;
    }
    /**
     * 得到区域索引或主索引
     */
	private int getKeyId(int areaIn,int keytypeIn,int mkidIn)
	{
		// Turns area, key type and master index into the KeyStoreUtil id. Type 1 is stored once
		// per area, so its id is the area itself; types 2, 3, 4 and 6 take (area-1)*1000 + index,
		// for example area 3, index 25 gives 2025 and the largest id is 60000. Type 5 and any
		// out-of-range argument return -1.
		Logger.info(PinpadBinder.class,"getKeyIndex");
		int keyid = -1;//返回这个keyid;
		if(keytypeIn!=1&&keytypeIn!=2&&keytypeIn!=4&&
				keytypeIn!=3&&keytypeIn!=6
				)
		{
			Logger.warn(PinpadBinder.class,"密钥类型错误!");
			return keyid;
		}
		if(areaIn<1||areaIn>60 )
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return keyid;
		}
		if(mkidIn<1||mkidIn>1000)
		{
			Logger.warn(PinpadBinder.class,"主密钥索引非法!"+mkidIn );
			return keyid;
		}
		//类型1按区域存放，其他类型按 (areaIn-1)x1000+mkidIn 连续排列
		if(keytypeIn==1)
		{
			keyid = areaIn;
		}
		else
		{
			keyid = (areaIn-1)*1000+mkidIn;
		}
		Logger.info(PinpadBinder.class,"keyid:"+keyid);
		return keyid;
	}
	private int ownerKeyTypeOf(int keyidxIn)
	{
		if(keyidxIn==3) return 4;
		if(keyidxIn==1) return 3;
		if(keyidxIn==2) return 6;
		return keyidxIn;
	}
	/**********private接口****************/
	private boolean loadMainKeyWithKcvNewIndex(int keyIndexIgnoreIn,String keyValueIn,String kcvIn)
	{
		// Area-0 branch of loadMainKeyWithKcvByArea. It accepts indexes 0 to maxKeyIndex (10) and
		// loads the key through loadMainKeyWithCheck with an optional 5-byte check buffer; each
		// return after a successful RefCounter.isAvailable also calls RefCounter.decrement.
		Logger.info(PinpadBinder.class,"loadMainKeyNew");
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		if(keyIndexIgnoreIn<0 || keyIndexIgnoreIn>maxKeyIndex)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+maxKeyIndex+"]:"+keyIndexIgnoreIn);
			RefCounter.decrement();
			return false;
		}
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		byte[] kcvbyte =null;
		byte[] bufchk;
		// The check buffer is 0x04 followed by the first 4 bytes of the decoded KCV, so a KCV
		// shorter than 8 hex characters makes System.arraycopy throw; a null KCV passes null
		// instead of a buffer.
		if(kcvIn!=null)
		{
			kcvbyte = HexUtil.hexToBytes(kcvIn, kcvIn.length());
			bufchk=new byte[5];
			bufchk[0] = 0x04;
			System.arraycopy(kcvbyte, 0, bufchk, 1, 4);//组了校验值
		}
		else
		{
			bufchk = null;
		}
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyIndexIgnoreIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		String askeyvalue;
		Logger.info(PinpadBinder.class,"AIDL主密钥kcv为:"+kcvIn);
		if(kcvbyte!=null)
		{
			askeyvalue = HexUtil.bytesToHex(kcvbyte, 0, kcvbyte.length);
			Logger.info(PinpadBinder.class,"AIDL主密钥kcv byte为:"+askeyvalue);
		}
		int iRet = trackCipher.loadMainKeyWithCheck(keybyte,keyIndexIgnoreIn,keybyte.length,bufchk);
		if (iRet != 0) 
		{
			Logger.info(PinpadBinder.class,"载入主密钥失败");
			try 
			{
				// The keyboard mode is switched to 0x02 on failure and 0x00 on success; any
				// exception from that call is swallowed so the RefCounter release below still
				// runs.
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
	    return true;
	}

	private boolean loadTlk(int areaIn, String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadTlk");
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDLtlk索引为:"+areaIn);
		Logger.info(PinpadBinder.class,"AIDLtlk为:"+keyValueIn);
		String askeyvalue = HexUtil.bytesToHex(keybyte, 0, keybyte.length);
		Logger.info(PinpadBinder.class,"AIDLtlkbyte为:"+askeyvalue);
		int iRet = trackCipher.loadMainKey(keybyte,61,keybyte.length);
		if (iRet != 0) 
		{
			Logger.info(PinpadBinder.class,"载入主密钥失败 "+iRet);
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		KeyStoreUtil.saveKey(areaIn, 1, keyValueIn);
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
	    return true;
	}

	@JavascriptInterface
	private void switchFixToRandomBytes(byte[] output,byte[] input,byte[] random)
	{
		Logger.info(PinpadBinder.class,"switchFixToRandomBytes");
		
		String logbuff = HexUtil.toHexString(random, random.length);
		Logger.info(PinpadBinder.class,"random>>>"+logbuff);
		
		// The whole input is copied first, so slot 9 and any slot past 10 keep their fixed
		// entries; output must therefore be at least as long as input.
		System.arraycopy(input, 0, output, 0,input.length);
		logbuff = HexUtil.toHexString(output, output.length);
		Logger.info(PinpadBinder.class,"step1>>>"+logbuff);
		for(int i = 0; i<random.length; i++)
		{
			if(i == 9)
			{
				continue;
			}
			else if(i<=10) //只要前10个值了
			{
				Logger.info(PinpadBinder.class,"i = "+i+" random[i] = "+random[i]);
				//按键值为0时取最后一组
				int offset = random[i] - 0x30 != 0 ? (random[i] - 0x30 -1)*8 : 9*8;
				int pos = (random[i] - 0x30 -1)*8 ;
				Logger.info(PinpadBinder.class,"pos = "+pos);
				System.arraycopy(input, offset, output, i*8,8);
			}
		}

	}
	/*****************Transparent aidl 接口实现*********************/
	
	@JavascriptInterface
	public void ClosePinpad()
	{
		// Closes the PosSecurityManager handle shared by every instance that uses the singleton.
		pinpadDevice.close();
	}
	
	/**
	 * Sends a raw command to the device's SM chip. A non-zero result or any exception, such as a
	 * device without that interface, is reported as null rather than thrown.
	 */
	@JavascriptInterface
	public ApduResponse GM_RAW(byte[] apdu)
	{
		int ret = -1;
		ApduResponse respapdu = new ApduResponse();
		try
	    {
			ret = pinpadDevice.executeCommand(apdu, respapdu);
	    }
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
	    	ret = -1;
		}	
		return ret==0?respapdu:null;
	}
	/**
	 * Same pattern as GM_RAW for SM2 decryption: the response object is returned only when the
	 * device returns 0, otherwise null.
	 */
	@JavascriptInterface
	public ApduResponse GM_SM2_Decrypt(byte[] keyindex,byte[] baindex)
	{
		int ret = -1;
		ApduResponse respapdu = new ApduResponse();
		try
		{
			ret = pinpadDevice.sm2Decrypt(keyindex, baindex, respapdu);
		}
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
			ret = -1;
		}
		return ret==0?respapdu:null;
	}
	/**
	 * SM2 digest pass-through; null on any non-zero result or exception.
	 */
	@JavascriptInterface
	public ApduResponse GM_SM2_Digest(byte[] pkindex,byte[] dgstparam,byte[]sm2data)
	{
		int ret = -1;
		ApduResponse respapdu = new ApduResponse();
		try
		{
			ret = pinpadDevice.sm2Digest(pkindex, dgstparam, sm2data, respapdu);
		}
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
			ret = -1;
		}
		return ret==0?respapdu:null;
	}
	/**
	 * SM2 encryption pass-through; null on any non-zero result or exception.
	 */
	@JavascriptInterface
	public ApduResponse GM_SM2_Encrypt(byte[] pkindex,byte[]index)
	{
		int ret = -1;
		ApduResponse respapdu = new ApduResponse();
		try
		{
			ret = pinpadDevice.sm2Encrypt(pkindex, index, respapdu);
		}
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
			ret = -1;
		}
		return ret==0?respapdu:null;
	}
	/**
	 * SM2 signing pass-through; null on any non-zero result or exception.
	 */
	@JavascriptInterface
	public ApduResponse GM_SM2_Sign(byte[] pkindex , byte[] userid)
	{
		int ret = -1;
		ApduResponse respapdu = new ApduResponse();
		try
		{
			ret = pinpadDevice.sm2Sign(pkindex, userid, respapdu);
		}
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
			ret = -1;
		}
		return ret==0?respapdu:null;
	}
	/**
	 * SM2 verification has no response body, so the result is reduced to true only for a device
	 * return of 0; exceptions count as false.
	 */
	@JavascriptInterface
	public boolean GM_SM2_Verify(byte[] pkindex , byte[] signature , byte[] sm2data)
	{
		int ret = -1;
		try
		{
			ret = pinpadDevice.sm2Verify(pkindex, signature, sm2data);
		}
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
			ret = -1;
		}
		return ret==0;
	}
	/**
	 * SM3 digest pass-through; null on any non-zero result or exception.
	 */
	@JavascriptInterface
	public ApduResponse GM_SM3_Digest(byte[] sm3data)
	{
		int ret = -1;
		ApduResponse respapdu = new ApduResponse();
		try
		{
			ret = pinpadDevice.sm3Digest(sm3data, respapdu);
		}
		catch(Exception e)
		{
			Logger.warn(PinpadBinder.class,"GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
			ret = -1;
		}
		return ret==0?respapdu:null;
	} 
	/**
	 * Loads a key from a source slot into a destination slot through trackCipher.loadKey,
	 * returning true only for a result of 0. The area methods use it for every device load, for
	 * example source type 2 slot 0x3e into type 4 slot 0x3e for an area TAK.
	 */
	@JavascriptInterface
	public boolean LoadKey(int nSrcKeyType,int nSrcKeyIdx,int nDstKeyType,int nDstKeyIdx,int nDstKeyLen,byte[] aucBufIn ,int nMode,byte[]aucCheckBufIn)
	{
		byte[] aucBuf = new byte[5];
		
		Logger.info(PinpadBinder.class,"LoadKey:");
		String logbuff;
		Logger.info(PinpadBinder.class,"srcKeyType:"+nSrcKeyType+" srcKeyIdx:"+nSrcKeyIdx+" dstKeyType:"+nDstKeyType+" dstKeyIdx:"+nDstKeyIdx+" dstKeyLen:"+nDstKeyLen);
		Logger.info(PinpadBinder.class,"mode:"+nMode);
		
		
		// The check buffer is 0x04 followed by the first 4 bytes of aucCheckBufIn; a null argument
		// leaves all 5 bytes at zero, and fewer than 4 bytes makes System.arraycopy throw.
		if(aucCheckBufIn!=null)
		{
			logbuff = HexUtil.toHexString(aucCheckBufIn, aucCheckBufIn.length);
			Logger.info(PinpadBinder.class,"aucCheckBufIn:"+logbuff);
			aucBuf[0] = 0x04;
			System.arraycopy(aucCheckBufIn, 0, aucBuf, 1, 4);
		}
		
		// The fifth argument is 0 here; LoadKeySM4 passes 32 in this position and is otherwise
		// identical.
		int nret = trackCipher.loadKey(nSrcKeyType, nSrcKeyIdx, nDstKeyType, nDstKeyIdx, 0, nDstKeyLen, aucBufIn, nMode, aucBuf);

		if(nret==0)
		{
			Logger.info(PinpadBinder.class,"LoadKey:"+true);
			return true;
		}
		else
		{
			Logger.info(PinpadBinder.class,"LoadKey:"+false+" "+nret);
			return false;
		}
	}

	/**
	 * Same as LoadKey but returns the raw device code, which loadProtectKeyNew inspects for 65223
	 * and loadProtectKeyNew2 compares with 0.
	 */
	@JavascriptInterface
	public int LoadKeyI(int nSrcKeyType,int nSrcKeyIdx,int nDstKeyType,int nDstKeyIdx,int nDstKeyLen,byte[] aucBufIn ,int nMode,byte[]aucCheckBufIn)
	{
		byte[] aucBuf = new byte[5];
		
		Logger.info(PinpadBinder.class,"LoadKey:");
		String logbuff;
		Logger.info(PinpadBinder.class,"srcKeyType:"+nSrcKeyType+" srcKeyIdx:"+nSrcKeyIdx+" dstKeyType:"+nDstKeyType+" dstKeyIdx:"+nDstKeyIdx+" dstKeyLen:"+nDstKeyLen);
		Logger.info(PinpadBinder.class,"mode:"+nMode);
		
		
		if(aucCheckBufIn!=null)
		{
			logbuff = HexUtil.toHexString(aucCheckBufIn, aucCheckBufIn.length);
			Logger.info(PinpadBinder.class,"aucCheckBufIn:"+logbuff);
			aucBuf[0] = 0x04;
			System.arraycopy(aucCheckBufIn, 0, aucBuf, 1, 4);
		}
		
		return trackCipher.loadKey(nSrcKeyType, nSrcKeyIdx, nDstKeyType, nDstKeyIdx, 0, nDstKeyLen, aucBufIn, nMode, aucBuf);
	}
	//sm4专用接口
	@JavascriptInterface
	public boolean LoadKeySM4(int nSrcKeyType,int nSrcKeyIdx,int nDstKeyType,int nDstKeyIdx,int nDstKeyLen,byte[] aucBufIn ,int nMode,byte[]aucCheckBufIn)
	{
		// SM4 variant of LoadKey: the only difference in the device call is 32 as the fifth
		// argument; true only for a 0 result.
		byte[] aucBuf = new byte[5];
		
		Logger.info(PinpadBinder.class,"LoadKey:");
		String logbuff = HexUtil.toHexString(aucBufIn, aucBufIn.length);
		Logger.info(PinpadBinder.class,"srcKeyType:"+nSrcKeyType+" srcKeyIdx:"+nSrcKeyIdx+" dstKeyType:"+nDstKeyType+" dstKeyIdx:"+nDstKeyIdx+" dstKeyLen:"+nDstKeyLen+" bufIn:"+logbuff);
		Logger.info(PinpadBinder.class,"mode:"+nMode);
		
		
		if(aucCheckBufIn!=null)
		{
			logbuff = HexUtil.toHexString(aucCheckBufIn, aucCheckBufIn.length);
			Logger.info(PinpadBinder.class,"aucCheckBufIn:"+logbuff);
			aucBuf[0] = 0x04;
			System.arraycopy(aucCheckBufIn, 0, aucBuf, 1, 4);
		}
		
		int nret = trackCipher.loadKey(nSrcKeyType, nSrcKeyIdx, nDstKeyType, nDstKeyIdx, 32, nDstKeyLen, aucBufIn, nMode, aucBuf);

		if(nret==0)
		{
			Logger.info(PinpadBinder.class,"LoadKey:"+true);
			return true;
		}
		else
		{
			Logger.info(PinpadBinder.class,"LoadKey:"+false+" "+nret);
			return false;
		}
	}
	/**
	 * Sends the "android.intent.action.CLICK" broadcast held in beepAction; the callback calls it
	 * on each key press and when an entry ends.
	 */
	@JavascriptInterface
	public void PinBeepStart()
	{
		context.sendBroadcast(new Intent(beepAction));
	}
	/**
	 * Returns a MAC as hex for hex text input. Mode 3 uses the two-pass mac(String) built from
	 * encryptData; modes 0, 1 and 2 use the device calcMac with key index 0x2 and the mode passed
	 * through. Any other mode, or null input, returns null, and every return after isAvailable
	 * passes through RefCounter.decrement.
	 */
	@JavascriptInterface
	public String calcMAC(String pInData, int nKeyIdx)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(pInData == null)
		{
			RefCounter.decrement();
			return null;
		}
		if(!(nKeyIdx==0 || nKeyIdx==1 || nKeyIdx==2 || nKeyIdx==3))
		{
			Logger.error(PinpadBinder.class, new Exception("MAC加密模式错误"));
			RefCounter.decrement();
			return null;
		}
		
		if(nKeyIdx == 3)
		{
			try
			{
				byte[] dataBytes = mac(pInData);
				RefCounter.decrement();
				String string = HexUtil.toHexString(dataBytes, dataBytes.length);
				Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
				return HexUtil.bytesToHex(dataBytes, 0, dataBytes.length);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				RefCounter.decrement();
				return null;
			}
		}
		else
		{
			byte[]aucOut=new byte[16];
			byte[]aucBufIn=new byte[8];
			byte[]aucInData=new byte[pInData.length()/2+pInData.length()%2];
			byte[]aucMacOut = pInData.getBytes();
			// The hex text is converted from ASCII to packed bytes before the device call, for
			// example "1A2B" becomes 2 bytes.
			byte[]aucBufInPadded = ByteUtil.asciiToBcd(aucMacOut, 0,aucMacOut.length, false);
			trackCipher.calcMac(0x2, aucBufInPadded.length, aucBufInPadded, aucOut, nKeyIdx);
			// The device writes up to 16 bytes into aucOut; only the first 8 form the result, so
			// the returned hex is always 16 characters.
			System.arraycopy(aucOut, 0, aucBufIn, 0, 8);
			RefCounter.decrement();
			String string = HexUtil.toHexString(aucBufIn, aucBufIn.length);
			Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
			return HexUtil.bytesToHex(aucBufIn, 0, aucBufIn.length);
		}
	}

	/**
	 * Same as calcMAC(String, int) except that nDataLen is used as the key index: it selects the
	 * device calcMac key for modes 0 to 2 and the calcDes index for mode 3 through mac(String,
	 * int).
	 */
	@JavascriptInterface
	public String calcMAC(String pInData, int nKeyIdx,int nDataLen)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(pInData == null)
		{
			RefCounter.decrement();
			return null;
		}
		if(!(nKeyIdx==0 || nKeyIdx==1 || nKeyIdx==2 || nKeyIdx==3))
		{
			Logger.error(PinpadBinder.class, new Exception("MAC加密模式错误"));
			RefCounter.decrement();
			return null;
		}
		
		if(nKeyIdx == 3)
		{
			try
			{
				byte[] dataBytes = mac(pInData,nDataLen);
				RefCounter.decrement();
				return HexUtil.bytesToHex(dataBytes, 0, dataBytes.length);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				RefCounter.decrement();
				return null;
			}
		}
		else
		{
			byte[]aucOut=new byte[16];
			byte[]aucBufIn=new byte[8];
			byte[]aucInData=new byte[pInData.length()/2+pInData.length()%2];
			byte[]aucMacOut = pInData.getBytes();
			byte[]aucBufInPadded = ByteUtil.asciiToBcd(aucMacOut, 0,aucMacOut.length, false);
			trackCipher.calcMac(nDataLen, aucBufInPadded.length, aucBufInPadded, aucOut, nKeyIdx);
			System.arraycopy(aucOut, 0, aucBufIn, 0, 8);
			RefCounter.decrement();
			String string = HexUtil.toHexString(aucBufIn, aucBufIn.length);
			Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
			return HexUtil.bytesToHex(aucBufIn, 0, aucBufIn.length);
		}
	}

	/**
	 * Byte-array form: data is used as is without the ASCII-to-packed conversion; mode 3 goes
	 * through mac(byte[]) and modes 0 to 2 through calcMac with key index 0x2.
	 */
	@JavascriptInterface
	public String calcMAC(byte[] pInData, int nKeyIdx)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(pInData == null)
		{
			RefCounter.decrement();
			return null;
		}
		if(!(nKeyIdx==0 || nKeyIdx==1 || nKeyIdx==2 || nKeyIdx==3))
		{
			Logger.error(PinpadBinder.class, new Exception("MAC加密模式错误"));
			return null;
		}
		
		if(nKeyIdx == 3)
		{
			try
			{
				byte[] dataBytes = mac(pInData);
				String string = HexUtil.toHexString(dataBytes, dataBytes.length);
				Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
				return HexUtil.bytesToHex(dataBytes, 0, dataBytes.length);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			byte[]aucOut=new byte[16];
			byte[]aucBufIn=new byte[8];

			trackCipher.calcMac(0x2, pInData.length, pInData, aucOut, nKeyIdx);
			System.arraycopy(aucOut, 0, aucBufIn, 0, 8);
			RefCounter.decrement();
			String string = HexUtil.toHexString(aucBufIn, aucBufIn.length);
			Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
			return HexUtil.bytesToHex(aucBufIn, 0, aucBufIn.length);
		}
	}
	
	/**
	 * Index-based MAC: the master index is mapped through getKeyIndexOfType(4, ...) to the slot of
	 * that index's type 4 key, for example master 3 gives 6*2+1 = 13. The device path uses that
	 * slot number directly, while the mode-3 path passes slot+1 (14) to calcDes through
	 * mac(String, int).
	 */
	@JavascriptInterface
	public String calcMACNew(int keyIndexIn, String pInData, int nKeyIdx)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(pInData == null)
		{
			RefCounter.decrement();
			return null;
		}
		if(!(nKeyIdx==0 || nKeyIdx==1 || nKeyIdx==2 || nKeyIdx==3))
		{
			Logger.error(PinpadBinder.class, new Exception("MAC加密模式错误"));
			RefCounter.decrement();
			return null;
		}
		
		if(nKeyIdx == 3)
		{
			try
			{
				byte[] dataBytes = mac(pInData,getKeyIndexOfType(4, keyIndexIn)+1);
				RefCounter.decrement();
				return HexUtil.bytesToHex(dataBytes, 0, dataBytes.length);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				RefCounter.decrement();
				return null;
			}
		}
		else
		{
			byte[]aucOut=new byte[16];
			byte[]aucBufIn=new byte[8];
			byte[]aucInData=new byte[pInData.length()/2+pInData.length()%2];
			byte[]aucMacOut = pInData.getBytes();
			byte[]aucBufInPadded = ByteUtil.asciiToBcd(aucMacOut, 0,aucMacOut.length, false);
			trackCipher.calcMac(getKeyIndexOfType(4, keyIndexIn), aucBufInPadded.length, aucBufInPadded, aucOut, nKeyIdx);
			System.arraycopy(aucOut, 0, aucBufIn, 0, 8);
			RefCounter.decrement();
			String string = HexUtil.toHexString(aucBufIn, aucBufIn.length);
			Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
			return HexUtil.bytesToHex(aucBufIn, 0, aucBufIn.length);
		}
	}
	/**************ARRAY计算MAC***********************/
	@JavascriptInterface
	private byte[] mac(byte[] data) throws Exception
	{
		// Two-pass MAC built on encryptData(3): the input is cut into 8-byte blocks and XORed
		// together, the 8-byte result is written as 16 hex characters, the first 8 characters are
		// encrypted, that result is XORed with the last 8 characters and encrypted again. The
		// first 8 characters of the final hex text, as bytes, are the MAC.
		int bitYU = data.length % 8;// 获取余数
		// 下面截取数据
		int nLength = data.length / 8;
		// 分数据
		int nlast = 0;
		// Block count example: 13 bytes give 13/8 = 1 with remainder 5, so 2 blocks; 16 bytes give
		// exactly 2; 8 bytes give 1.
		if (bitYU != 0)
		{
			nlast = nLength + 1;

		}
		else
		{
			nlast = nLength;
		}
		// 总数据
		byte[] EdateMac = null;
		int nstart=0;
		// 解析数据计算TM2
		for (int i = 0; i < nlast; i++)
		{
			byte[] EdateMac1 = new byte[8];// 8个数据
											// 要是最后一个数据的话执行
			if (i != nlast - 1)
			{
				System.arraycopy(data, nstart, EdateMac1, 0, 8);
				nstart+=8;
			}
			else
			{
				// The final block copies only the remaining bytes, and the rest of its fresh
				// 8-byte array stays zero, so 13 bytes end with bytes 8 to 12 followed by 3 zero
				// bytes.
				System.arraycopy(data, nstart, EdateMac1, 0, data.length - nstart);  
			}
			if (i != 0)// 执行异或操作
			{
				EdateMac = MacUtil.xor(EdateMac, EdateMac1);
			}
			else
			{
				EdateMac = EdateMac1;
			}

		}
		System.out.println("TM2--edate:" + MacUtil.toHex(EdateMac));
		// EdateMac is always 8 bytes here, so this takes the whole XOR result; datavars then holds
		// its 16 hex characters as ASCII bytes.
		byte[] key = MacUtil.subBytes(EdateMac, (EdateMac.length - 8),EdateMac.length);
		byte[] datavars = MacUtil.toHex(key).getBytes();
		System.out.println("TM2:" + MacUtil.toHex(datavars));
		// TM3 is the hex of the first 8 ASCII characters, so it is 16 hex characters (8 bytes)
		// ready for encryptData.
		String TM3 = MacUtil.toHex(MacUtil.subBytes(datavars, 0, 8));// 这里获得8字节的key值
		System.out.println("TM3:" + TM3);

		// encryptData(3, ...) routes to calcDes index 11 in encrypt mode.
		String TM4 = encryptData(3,TM3);
		System.out.println("TM4--das:" + TM4);

		byte[] TM4variable = MacUtil.fromHex(TM4);
		System.out.println("TM4:" + MacUtil.toHex(TM4variable));

		// 在此处和从TM2中取出的后8个字节进行异或替换
		byte[] REDState = MacUtil.xor(TM4variable,MacUtil.subBytes(datavars, 8, 16));// TM2

		String TM5 = encryptData(3, MacUtil.toHex(REDState));

		System.out.println("TM5:" + TM5);
		// 转成8个字节
		byte[] MAC = MacUtil.subBytes(TM5.getBytes(), 0, 8);
		return MAC;
	}
	/**
	 * Identical to mac(byte[]) except that both encryptions use encryptDataByindex with the given
	 * calcDes index, for example 63 from calcMACByArea.
	 */
	@JavascriptInterface
	private byte[] mac(byte[] data,int index)
	{
		int bitYU = data.length % 8;// 获取余数
		// 下面截取数据
		int nLength = data.length / 8;
		// 分数据
		int nlast = 0;
		if (bitYU != 0)
		{
			nlast = nLength + 1;

		}
		else
		{
			nlast = nLength;
		}
		// 总数据
		byte[] EdateMac = null;
		int nstart=0;
		// 解析数据计算TM2
		for (int i = 0; i < nlast; i++)
		{
			byte[] EdateMac1 = new byte[8];// 8个数据
											// 要是最后一个数据的话执行
			if (i != nlast - 1)
			{
				System.arraycopy(data, nstart, EdateMac1, 0, 8);
				nstart+=8;
			}
			else
			{
				System.arraycopy(data, nstart, EdateMac1, 0, data.length - nstart);  
			}
			if (i != 0)// 执行异或操作
			{
				EdateMac = MacUtil.xor(EdateMac, EdateMac1);
			}
			else
			{
				EdateMac = EdateMac1;
			}

		}
		System.out.println("TM2--edate:" + MacUtil.toHex(EdateMac));
		byte[] key = MacUtil.subBytes(EdateMac, (EdateMac.length - 8),EdateMac.length);
		byte[] datavars = MacUtil.toHex(key).getBytes();
		System.out.println("TM2:" + MacUtil.toHex(datavars));
		String TM3 = MacUtil.toHex(MacUtil.subBytes(datavars, 0, 8));// 这里获得8字节的key值
		System.out.println("TM3:" + TM3);

		System.out.println("encryptDataByindex:[index] = "+index+" [data] = "+TM3);
		String TM4 = encryptDataByindex(index,TM3);
		System.out.println("TM4--das:" + TM4);

		byte[] TM4variable = MacUtil.fromHex(TM4);
		System.out.println("TM4:" + MacUtil.toHex(TM4variable));

		// 在此处和从TM2中取出的后8个字节进行异或替换
		byte[] REDState = MacUtil.xor(TM4variable,MacUtil.subBytes(datavars, 8, 16));// TM2

		String TM5 = encryptDataByindex(index, MacUtil.toHex(REDState));
		System.out.println("TM5:" + TM5);
		// 转成8个字节
		byte[] MAC = MacUtil.subBytes(TM5.getBytes(), 0, 8);
		return MAC;
	}
	/**************String计算MAC***********************/
	@JavascriptInterface
	private byte[] mac(String data) throws Exception
	{
		// Odd-length hex text gets a trailing '0' before conversion, so "ABC" becomes "ABC0", 2
		// bytes.
		if (data.length() % 2 != 0)
		{
			Logger.info(PinpadBinder.class,"传入计算mac的数据长度为 "+data.length()+"非整数，需要补齐");
			data += '0'; // 补齐为偶数长度
		}
		return mac(HexUtil.hexToBytes(data, data.length()));
	}
	//非默认索引
	@JavascriptInterface
	private byte[] mac(String data,int index)
	{
		// Same padding as mac(String), then the indexed two-pass MAC.
		if (data.length() % 2 != 0)
		{
			Logger.info(PinpadBinder.class,"传入计算mac的数据长度为 "+data.length()+"非整数，需要补齐");
			data += '0'; // 补齐为偶数长度
		}
		return mac(HexUtil.hexToBytes(data, data.length()), index);
	}

	/**
	 * Decrypts hex data with a fixed key chosen by keyIndexIn: 1 maps to calcDes index 10, 2 to 6,
	 * 3 to 11, 4 to 9, 5 to 12, all with mode 0; any other value throws. The output has the same
	 * length as the input and is returned as hex.
	 */
	@JavascriptInterface
	public String decryptData(int keyIndexIn, String data)throws Exception
	{
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		switch(keyIndexIn)
		{
		case 1:
		trackCipher.calcDes(10, aucBcdData.length, aucBcdData, aucBCDOut,0);
		break;
		case 2:
		trackCipher.calcDes(6, aucBcdData.length, aucBcdData, aucBCDOut,0);
		break;
		case 3:
		trackCipher.calcDes(11, aucBcdData.length, aucBcdData, aucBCDOut,0);
		break;
		case 4:
		trackCipher.calcDes(9, aucBcdData.length, aucBcdData, aucBCDOut,0);
		break;
		case 5:
		trackCipher.calcDes(12, aucBcdData.length, aucBcdData, aucBCDOut,0);
		break;
		default:
			throw new Exception("keyType不存在");
		}
		// The plain bytes are also rendered as a String for the log only; the return value is the
		// hex form.
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"解密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, aucBCDOut.length));
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}
	//指定索引
	@JavascriptInterface
	public String decryptDataByindex(int keyIndex, String data)
	{
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		trackCipher.calcDes(keyIndex,aucBcdData.length, aucBcdData,aucBCDOut,0);
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"解密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, aucBCDOut.length));
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}
	//sm4专用接口
	@JavascriptInterface
	public String decryptDataSM4(int keyIndex, String data)
	{
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		trackCipher.calcDes(keyIndex,aucBcdData.length, aucBcdData,aucBCDOut,0);
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"解密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, aucBCDOut.length));
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}

	//自定义索引
	@JavascriptInterface
	public String decryptDataNew(int mkid, int keyTypeIn, String data)throws Exception
	{
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		switch(keyTypeIn)
		{
		case 3://TAK
			trackCipher.calcDes(1+getKeyIndexOfType(4, mkid), aucBcdData.length, aucBcdData,aucBCDOut,0);
			break;
		case 1://TPK
			trackCipher.calcDes(1+getKeyIndexOfType(3, mkid), aucBcdData.length, aucBcdData, aucBCDOut,0);
			break;
		case 2://TEK
			trackCipher.calcDes(1+getKeyIndexOfType(6, mkid), aucBcdData.length, aucBcdData, aucBCDOut,0);
			break;
		default:
			throw new Exception("keyType不存在");
		}
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"解密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, aucBCDOut.length));
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}
	/**
	 * Removes one package from a key's owner list and saves the list; if no list is stored,
	 * nothing is saved and true is returned.
	 */
	@JavascriptInterface
	public boolean deleteKeyOwner(int areaIn, int indexIn, int keytypeIn,String appId)
	{
		/**
		 * 删除对应密钥的app Owner
		 */
		if(areaIn < 0 
				|| indexIn<1 
				|| appId == null
				|| (keytypeIn!=1 
				&& keytypeIn!=4
				&& keytypeIn!=5 
				&& keytypeIn!=6
				&& keytypeIn!=2
				&& keytypeIn!=3))
		{
			Logger.warn(PinpadBinder.class,"传输参数异常");
			return false;
		}
		int keyid = getKeyId(areaIn,keytypeIn,indexIn);
		List<Object> ownerlist = KeyStoreUtil.getOwners(keyid, keytypeIn);
		if(ownerlist!=null)
		{
			Logger.warn(PinpadBinder.class,"删除之前的owner "+ownerlist.toString());
			ownerlist.remove(appId);
			Logger.warn(PinpadBinder.class,"删除之后的owner "+ownerlist.toString());
			return KeyStoreUtil.saveOwners(keyid, keytypeIn, ownerlist);
		}
		return true;
	}
	/**
	 * Encrypt counterpart of decryptData with the same key table (1 to 10, 2 to 6, 3 to 11, 4 to
	 * 9, 5 to 12) and mode 1; mac(byte[]) relies on case 3 and loadMainKeyWithKcv on case 5.
	 */
	@JavascriptInterface
	public String encryptData(int keyIndexIn, String data)throws Exception
	{
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		switch(keyIndexIn)
		{
		case 1:
		trackCipher.calcDes(10, aucBcdData.length, aucBcdData, aucBCDOut,1);
		break;
		case 2:
		trackCipher.calcDes(6, aucBcdData.length, aucBcdData, aucBCDOut,1);
		break;
		case 3:
		trackCipher.calcDes(11, aucBcdData.length, aucBcdData, aucBCDOut,1);
		break;
		case 4:
		trackCipher.calcDes(9, aucBcdData.length, aucBcdData,aucBCDOut,1);
		break;
		case 5:
		trackCipher.calcDes(12, aucBcdData.length, aucBcdData, aucBCDOut,1);
		break;
		default:
			throw new Exception("keyType不存在");
		}
		String szdeout=HexUtil.toHexString(aucBCDOut, aucBCDOut.length);
		Logger.info(PinpadBinder.class,"加密后的数据:"+szdeout);
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}
	//指定索引
	@JavascriptInterface
	public String encryptDataByindex(int keyIndex, String data)
	{
		// Encrypts with the given calcDes index in mode 1; the indexed mac methods call it twice
		// per MAC.
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		trackCipher.calcDes(keyIndex,aucBcdData.length, aucBcdData,aucBCDOut,1);
		String szdeout=HexUtil.toHexString(aucBCDOut, aucBCDOut.length);
		Logger.info(PinpadBinder.class,"加密后的数据:"+szdeout);
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}
	//sm4专用接口
	@JavascriptInterface
	public String encryptDataSM4(int keyIndex, String data)
	{
		// Same device call as encryptDataByindex, calcDes mode 1 on the caller's index.
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		trackCipher.calcDes(keyIndex,aucBcdData.length, aucBcdData,aucBCDOut,1);
		String szdeout=HexUtil.toHexString(aucBCDOut, aucBCDOut.length);
		Logger.info(PinpadBinder.class,"加密后的数据:"+szdeout);
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}

	//自定义索引
	@JavascriptInterface
	public String encryptDataNew(int mkid, int keyTypeIn, String data)throws Exception
	{
		// Encrypt counterpart of decryptDataNew with the same slot arithmetic, for example mkid 1
		// with selector 2 gives 1 + 5 = 6.
		if(data==null) {
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		switch(keyTypeIn)
		{
		case 3://TAK
			trackCipher.calcDes(1+getKeyIndexOfType(4, mkid), aucBcdData.length, aucBcdData,aucBCDOut,1);
			break;
		case 1://TPK
			trackCipher.calcDes(1+getKeyIndexOfType(3, mkid), aucBcdData.length, aucBcdData, aucBCDOut,1);
			break;
		case 2://TEK
			trackCipher.calcDes(1+getKeyIndexOfType(6, mkid), aucBcdData.length, aucBcdData, aucBCDOut,1);
			break;
		default:
			throw new Exception("keyType不存在");
		}
		String szdeout=HexUtil.toHexString(aucBCDOut, aucBCDOut.length);
		Logger.info(PinpadBinder.class,"加密后的数据:"+szdeout);
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}

	/**
	 * Encrypts magnetic track text with calcDes index 6. '=' becomes 'D', the data is prefixed
	 * with its length and right-padded with '0' to a multiple of 16 hex characters (8 bytes), then
	 * converted to bytes and encrypted.
	 */
	@JavascriptInterface
	public String encryptMagTrack(String trackIn)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(trackIn==null)
		{
			RefCounter.decrement();
			return null;
		}
		String trackValue = new String(trackIn);
		Logger.info(PinpadBinder.class,"TrackValue = "+trackValue);
		PedCommand cipher = new PedCommand();
		String srcData = trackIn.replace('=', 'D');
		Logger.info(PinpadBinder.class,"等号替换为D以后的数据srcData"+srcData);
		int len = srcData.length();
		String lenData;
		// Lengths above 50 are prefixed through PedHelper.padLeft to 4 characters; shorter ones
		// use the plain decimal, so 21 characters get "21" and a 9-character track gets a single
		// "9".
		if(len>50)
		{
			String lenStr = PedHelper.padLeft(String.valueOf(len), 4);
			lenData = lenStr+srcData;
		}
		else
		{
			lenData = len+srcData;
		}
		Logger.info(PinpadBinder.class,"len:"+len);
		Logger.info(PinpadBinder.class,"加长度以后的数据srcData"+lenData);
		// Example: a 21-character track gives 23 characters with its prefix, 23 % 16 = 7, so 9
		// zeros are added for 32 characters, which is 16 bytes.
		int rest = lenData.length()%16;
		if(rest!=0)
		{
			lenData = lenData+"0000000000000000".substring(0, 16-rest);
		}
		Logger.info(PinpadBinder.class,"补0以后的数据srcData"+lenData);
		lenData.getBytes();
		byte[]aucAntiBCDIn=new byte[lenData.length()/2+lenData.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(lenData, lenData.length());
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+aucBcdData.length+"] :"+logstring);
		int outLen = aucBcdData.length;
		byte[]aucBCDOut=new byte[outLen];
		cipher.calcDes(6, aucBcdData.length, aucBcdData, aucBCDOut,1);
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"磁道加密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, outLen));
		return HexUtil.bytesToHex(aucBCDOut, 0, outLen);
	}

	/**
	 * Same track formatting as encryptMagTrack(String) but with the caller's calcDes index.
	 */
	@JavascriptInterface
	public String encryptMagTrack(String trackIn, int keyIndex)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(trackIn==null)
		{
			RefCounter.decrement();
			return null;
		}
		String trackValue = new String(trackIn);
		Logger.info(PinpadBinder.class,"TrackValue = "+trackValue);
		PedCommand cipher = new PedCommand();
		String srcData = trackIn.replace('=', 'D');
		Logger.info(PinpadBinder.class,"等号替换为D以后的数据srcData"+srcData);
		int len = srcData.length();
		String lenData;
		if(len>50)
		{
			String lenStr = PedHelper.padLeft(String.valueOf(len), 4);
			lenData = lenStr+srcData;
		}
		else
		{
			lenData = len+srcData;
		}
		Logger.info(PinpadBinder.class,"len:"+len);
		Logger.info(PinpadBinder.class,"加长度以后的数据srcData"+lenData);
		int rest = lenData.length()%16;
		if(rest!=0)
		{
			lenData = lenData+"0000000000000000".substring(0, 16-rest);
		}
		Logger.info(PinpadBinder.class,"补0以后的数据srcData"+lenData);
		lenData.getBytes();
		byte[]aucAntiBCDIn=new byte[lenData.length()/2+lenData.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(lenData, lenData.length());
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+aucBcdData.length+"] :"+logstring);
		int outLen = aucBcdData.length;
		byte[]aucBCDOut=new byte[outLen];
		cipher.calcDes(keyIndex, aucBcdData.length, aucBcdData, aucBCDOut,1);
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"磁道加密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, outLen));
		return HexUtil.bytesToHex(aucBCDOut, 0, outLen);
	}

	/**
	 * Area form of track encryption: area 0 goes to encryptMagTrackNew; otherwise the area and
	 * index are range-checked, the caller must own the area's type 6 key, and loadTekOfArea loads
	 * it so that the calcDes call with index 63 below uses it.
	 */
	@JavascriptInterface
	public String encryptMagTrackByArea(int areaIn, int mkid, String trackIn)
	{
		if(areaIn==0) return encryptMagTrackNew(mkid, trackIn);
		if(trackIn==null)
		{
			return null;
		}
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return null;
		}
		if(mkid<1||mkid>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+mkid);
			return null;
		}
		if(!OwnerPermission(areaIn, mkid,6))
		{
			Logger.warn(PinpadBinder.class,"用户非法，请添加owner列表");
			return null;
		}
		if(!loadTekOfArea(areaIn, mkid))
		{
			return null;
		}
		String trackValue = new String(trackIn);
		Logger.info(PinpadBinder.class,"TrackValue = "+trackValue);
		PedCommand cipher = new PedCommand();
		String srcData = trackIn.replace('=', 'D');
		Logger.info(PinpadBinder.class,"等号替换为D以后的数据srcData"+srcData);
		int len = srcData.length();
		String lenData;
		if(len>50)
		{
			String lenStr = PedHelper.padLeft(String.valueOf(len), 4);
			lenData = lenStr+srcData;
		}
		else
		{
			lenData = len+srcData;
		}
		Logger.info(PinpadBinder.class,"len:"+len);
		Logger.info(PinpadBinder.class,"加长度以后的数据srcData"+lenData);
		int rest = lenData.length()%16;
		if(rest!=0)
		{
			lenData = lenData+"0000000000000000".substring(0, 16-rest);
		}
		Logger.info(PinpadBinder.class,"补0以后的数据srcData"+lenData);
		lenData.getBytes();
		byte[]aucAntiBCDIn=new byte[lenData.length()/2+lenData.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(lenData, lenData.length());
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+aucBcdData.length+"] :"+logstring);
		int outLen = aucBcdData.length;
		byte[]aucBCDOut=new byte[outLen];
		cipher.calcDes(63, aucBcdData.length, aucBcdData, aucBCDOut,1);
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"磁道加密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, outLen));
		return HexUtil.bytesToHex(aucBCDOut, 0, outLen);
	}

	/**
	 * Track encryption with the type 6 work key of a master index, for example mkid 2 maps to slot
	 * 6*1+5 = 11.
	 */
	@JavascriptInterface
	public String encryptMagTrackNew(int mkid, String trackIn)
	{
		if(!RefCounter.isAvailable())
		{
			return null;
		}
		if(trackIn==null)
		{
			RefCounter.decrement();
			return null;
		}
		String trackValue = new String(trackIn);
		Logger.info(PinpadBinder.class,"TrackValue = "+trackValue);
		PedCommand cipher = new PedCommand();
		String srcData = trackIn.replace('=', 'D');
		Logger.info(PinpadBinder.class,"等号替换为D以后的数据srcData"+srcData);
		int len = srcData.length();
		String lenData;
		if(len>50)
		{
			String lenStr = PedHelper.padLeft(String.valueOf(len), 4);
			lenData = lenStr+srcData;
		}
		else
		{
			lenData = len+srcData;
		}
		Logger.info(PinpadBinder.class,"len:"+len);
		Logger.info(PinpadBinder.class,"加长度以后的数据srcData"+lenData);
		int rest = lenData.length()%16;
		if(rest!=0)
		{
			lenData = lenData+"0000000000000000".substring(0, 16-rest);
		}
		Logger.info(PinpadBinder.class,"补0以后的数据srcData"+lenData);
		lenData.getBytes();
		byte[]aucAntiBCDIn=new byte[lenData.length()/2+lenData.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(lenData, lenData.length());
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+aucBcdData.length+"] :"+logstring);
		int outLen = aucBcdData.length;
		byte[]aucBCDOut=new byte[outLen];
		cipher.calcDes(getKeyIndexOfType(6, mkid), aucBcdData.length, aucBcdData, aucBCDOut,1);
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"磁道加密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, outLen));
		return HexUtil.bytesToHex(aucBCDOut, 0, outLen);
	}

	/**
	 * Erases the device keys and then deletes every stored key alias except those whose name
	 * contains "SNK.key"; the alias deletion runs whatever format returns, and the result reflects
	 * only the device call.
	 */
	@JavascriptInterface
	public boolean format()
	{
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		int nret = trackCipher.format();
		deleteAllPersistFiles();
		RefCounter.decrement();
		if(nret==0)
		{
			Logger.info(PinpadBinder.class,"format() sucess");
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Asks the device for randomLen random bytes and returns the first randomLen of them as hex.
	 */
	@JavascriptInterface
	public String getRandom(int randomLen)
	{
		ApduResponse random = trackCipher.getRandom(randomLen);
		byte [] rand = random.data;
		Log.d("AIDLPinpad","获取随机数byte为："+HexUtil.bytesToHex(rand, 0, rand.length));
		return HexUtil.bytesToHex(random.data, 0, randomLen);
	}
	
	@JavascriptInterface
	public void inputOfflinePin()
	{
		
	}
	/**
	 * Starts online PIN entry with key index 1. Allowed lengths are joined with commas, the card
	 * number is turned into a 16-character block, and startPinEntry runs with a 60-second timeout.
	 * Unlike the other variants, this one also calls PedHelper.beginPinInput and resets
	 * keyboardLength.
	 */
	@JavascriptInterface
	public void inputOnlinePin(String pan, byte[] same_len)
	{
		Logger.info(PinpadBinder.class,"进入inputOnlinePin");
		Logger.info(PinpadBinder.class,"panBlock为 "+pan);
		pinInputBusy = false;
		PedHelper.beginPinInput();	
		pinpadDevice.registerListener(pinCallback);
		keyboardLength = 0;//恢复成默认按键盘长度
		//允许的密码长度列表
		String getstring = "";
		// Example: same_len {4, 6, 12} gives "4,6,12", each byte printed in decimal.
		for(int i = 0 ;i<same_len.length;i++)
		{
			getstring = getstring + same_len[i];
			if(i<same_len.length-1)
			{
				getstring = getstring+',';//按照，分割
			}
		}
		Logger.info(PinpadBinder.class,"设置长度为 "+getstring);
		String cardno = keyStore.cardInfo.getCardNo();
		Logger.info(PinpadBinder.class,"设置卡号为 "+cardno);
	    // A missing PAN becomes 16 zeros; one shorter than 13 digits is left-padded with zeros to
	    // 16, for example "12345" becomes eleven zeros plus "12345".
	    if(pan==null) 
	    {
	    	pan = "0000000000000000";
	    }
	    else if(pan.length()<13)
	    {
	    	String fmt = String.format("%%0%dd", 16 - pan.length());  
	    	String zeros = String.format(fmt, 0);  
	    	pan = zeros+ pan;   
	    }	
	    // Takes the 12 digits before the last one, for example "1234567890123456" gives
	    // "456789012345", which is then left-padded with four zeros to "0000456789012345".
	    String panBlock = pan.substring(pan.length()-13, pan.length()-1);
	    byte[] limitPwdBuffer = new byte[24];
	    
		int leng =16-panBlock.length();
		for(int i=0 ;i< leng ;i++)
		{
			panBlock = '0' + panBlock;
		}
		// The 24-byte buffer holds the 16 ASCII block characters followed by 8 zero bytes.
		System.arraycopy(panBlock.getBytes(), 0, limitPwdBuffer, 0, 16);
		
	    byte[] carNo = new byte[8];
		System.arraycopy(carNo, 0, limitPwdBuffer, 16, 8);
	    
		int timeout = 60*1000;
		int mod = 0x01;
		int wKeyIndex = 0x01;
		int iRet = pinpadDevice.startPinEntry(mod, wKeyIndex, 0, timeout, limitPwdBuffer, getstring);
		Logger.info(PinpadBinder.class,"setPinLengthLimit iRet = "+iRet);
		
	}
	//引入索引参数
	@JavascriptInterface
	public void inputOnlinePin(String pan, byte[] same_len,int indexIn)
	{
		Logger.info(PinpadBinder.class,"进入inputOnlinePin");
		Logger.info(PinpadBinder.class,"panBlock为 "+pan);
		pinInputBusy = false;
		pinpadDevice.registerListener(pinCallback);
		//允许的密码长度列表
		String getstring = "";
		for(int i = 0 ;i<same_len.length;i++)
		{
			getstring = getstring + same_len[i];
			if(i<same_len.length-1)
			{
				getstring = getstring+',';//按照，分割
			}
		}
		Logger.info(PinpadBinder.class,"设置长度为 "+getstring);
		String cardno = keyStore.cardInfo.getCardNo();
		Logger.info(PinpadBinder.class,"设置卡号为 "+cardno);
	    if(pan==null) 
	    {
	    	pan = "0000000000000000";
	    }
	    else if(pan.length()<13)
	    {
	    	String fmt = String.format("%%0%dd", 16 - pan.length());  
	    	String zeros = String.format(fmt, 0);  
	    	pan = zeros+ pan;   
	    }	
	    String panBlock = pan.substring(pan.length()-13, pan.length()-1);
	    byte[] limitPwdBuffer = new byte[24];
	    
		int leng =16-panBlock.length();
		for(int i=0 ;i< leng ;i++)
		{
			panBlock = '0' + panBlock;
		}
		System.arraycopy(panBlock.getBytes(), 0, limitPwdBuffer, 0, 16);
		
	    byte[] carNo = new byte[8];
		System.arraycopy(carNo, 0, limitPwdBuffer, 16, 8);
	    
		int timeout = 60*1000;
		int mod = 0x01;
		int wKeyIndex = indexIn;
		int iRet = pinpadDevice.startPinEntry(mod, wKeyIndex, 0, timeout, limitPwdBuffer, getstring);
		Logger.info(PinpadBinder.class,"setPinLengthLimit iRet = "+iRet);
		
	}
	/**
	 * Area form of PIN entry: area 0 goes to inputOnlinePinNew; otherwise area and index are
	 * range-checked, ownership of the type 3 key is required, and loadTpkOfArea places that key at
	 * slot 62, which is why entry below uses key index 62. Failures only log and return.
	 */
	@JavascriptInterface
	public void inputOnlinePinByArea(int area,int mkid,String pan,byte[] same_len)
	{
		if(area == 0)
		{
			inputOnlinePinNew(mkid, pan, same_len);
			return;
		}
		if(area<1||area>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+area);
			return;
		}
		if(mkid<1||mkid>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+mkid);
			return;
		}
		if(!OwnerPermission(area, mkid,3))
		{
			Logger.warn(PinpadBinder.class,"用户非法，请添加owner列表");
			return;
		}
   	    if(!loadTpkOfArea(area, mkid))//装载对应区域TPK
   	    {
   	    	return;
   	    }
		Logger.info(PinpadBinder.class,"进入inputOnlinePin");
		Logger.info(PinpadBinder.class,"panBlock为 "+pan);
		pinInputBusy = false;
		pinpadDevice.registerListener(pinCallback);
		//允许的密码长度列表
		String getstring = "";
		for(int i = 0 ;i<same_len.length;i++)
		{
			getstring = getstring + same_len[i];
			if(i<same_len.length-1)
			{
				getstring = getstring+',';//按照，分割
			}
		}
		Logger.info(PinpadBinder.class,"设置长度为 "+getstring);
		String cardno = keyStore.cardInfo.getCardNo();
		Logger.info(PinpadBinder.class,"设置卡号为 "+cardno);
	    if(pan==null) 
	    {
	    	pan = "0000000000000000";
	    }
	    else if(pan.length()<13)
	    {
	    	String fmt = String.format("%%0%dd", 16 - pan.length());  
	    	String zeros = String.format(fmt, 0);  
	    	pan = zeros+ pan;   
	    }	
	    String panBlock = pan.substring(pan.length()-13, pan.length()-1);
	    byte[] limitPwdBuffer = new byte[24];
	    
		int leng =16-panBlock.length();
		for(int i=0 ;i< leng ;i++)
		{
			panBlock = '0' + panBlock;
		}
		System.arraycopy(panBlock.getBytes(), 0, limitPwdBuffer, 0, 16);
		
	    byte[] carNo = new byte[8];
		System.arraycopy(carNo, 0, limitPwdBuffer, 16, 8);
	    
		int timeout = 60*1000;
		int mod = 0x01;
		int wKeyIndex = 62;
		Logger.info(PinpadBinder.class,"pinkeyindex = "+wKeyIndex);
		int iRet = pinpadDevice.startPinEntry(mod, wKeyIndex, 0, timeout, limitPwdBuffer, getstring);
		Logger.info(PinpadBinder.class,"setPinLengthLimit iRet = "+iRet);
		
	}
	/**
	 * PIN entry with the type 3 slot of a master index, for example mkid 1 gives slot 3; an index
	 * outside 1 to 10 yields -1, which is passed to startPinEntry as is.
	 */
	@JavascriptInterface
	public void inputOnlinePinNew(int mkid,String pan,byte[] same_len)
	{
		Logger.info(PinpadBinder.class,"进入inputOnlinePin");
		Logger.info(PinpadBinder.class,"panBlock为 "+pan);
		pinInputBusy = false;
		pinpadDevice.registerListener(pinCallback);
		//允许的密码长度列表
		String getstring = "";
		for(int i = 0 ;i<same_len.length;i++)
		{
			getstring = getstring + same_len[i];
			if(i<same_len.length-1)
			{
				getstring = getstring+',';//按照，分割
			}
		}
		Logger.info(PinpadBinder.class,"设置长度为 "+getstring);
		String cardno = keyStore.cardInfo.getCardNo();
		Logger.info(PinpadBinder.class,"设置卡号为 "+cardno);
	    if(pan==null) 
	    {
	    	pan = "0000000000000000";
	    }
	    else if(pan.length()<13)
	    {
	    	String fmt = String.format("%%0%dd", 16 - pan.length());  
	    	String zeros = String.format(fmt, 0);  
	    	pan = zeros+ pan;   
	    }	
	    String panBlock = pan.substring(pan.length()-13, pan.length()-1);
	    byte[] limitPwdBuffer = new byte[24];
	    
		int leng =16-panBlock.length();
		for(int i=0 ;i< leng ;i++)
		{
			panBlock = '0' + panBlock;
		}
		System.arraycopy(panBlock.getBytes(), 0, limitPwdBuffer, 0, 16);
		
	    byte[] carNo = new byte[8];
		System.arraycopy(carNo, 0, limitPwdBuffer, 16, 8);
	    
		int timeout = 60*1000;
		int mod = 0x01;
		int getPinkeyIndex = getKeyIndexOfType(3, mkid);
		Logger.info(PinpadBinder.class,"pinkeyindex = "+getPinkeyIndex);
		int iRet = pinpadDevice.startPinEntry(mod, getPinkeyIndex, 0, timeout, limitPwdBuffer, getstring);
		Logger.info(PinpadBinder.class,"setPinLengthLimit iRet = "+iRet);
	}

	/**
	 * Area MAC: area 0 goes to calcMACNew. Otherwise area, index and mode are checked, the caller
	 * must own the type 4 key, and loadTakOfArea loads it into slots 62 and 63 before either path
	 * runs.
	 */
	@JavascriptInterface
	public String calcMACByArea(int areaIn, int keyindexIn, String pInData, int nKeyIdx)
	{
		if(areaIn==0) return calcMACNew(keyindexIn, pInData, nKeyIdx);
		if(pInData==null) {
			return null;
		}
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return null;
		}
		if(keyindexIn<1||keyindexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+keyindexIn);
			return null;
		}
		if(!(nKeyIdx==0 || nKeyIdx==1 || nKeyIdx==2 || nKeyIdx==3))
		{
			Logger.error(PinpadBinder.class, new Exception("MAC加密模式错误"));
			return null;
		}
		if(!OwnerPermission(areaIn, keyindexIn,4))
		{
			Logger.warn(PinpadBinder.class,"用户非法，请添加owner列表");
			return null;
		}
		//初始化对应的TAK密钥
		if(!loadTakOfArea(areaIn, keyindexIn))
		{
			return null;
		}
		//计算mac
		if(nKeyIdx == 3)
		{
			try
			{
				// Mode 3 runs the two-pass mac with calcDes index 63, the type 5 copy loaded by
				// loadTakOfArea.
				byte[] dataBytes = mac(pInData,63);
				return HexUtil.bytesToHex(dataBytes, 0, dataBytes.length);
			} 
			catch(Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
		else
		{			
			byte[]aucOut=new byte[16];
			byte[]aucBufIn=new byte[8];
			byte[]aucInData=new byte[pInData.length()/2+pInData.length()%2];
			byte[]aucMacOut = pInData.getBytes();
			byte[]aucBufInPadded = ByteUtil.asciiToBcd(aucMacOut, 0,aucMacOut.length, false);
			// Modes 0 to 2 use the device calcMac on slot 0x3e (62), where loadTakOfArea placed
			// the type 4 key.
			trackCipher.calcMac(0x3e, aucBufInPadded.length, aucBufInPadded, aucOut, nKeyIdx);
			System.arraycopy(aucOut, 0, aucBufIn, 0, 8);
			String string = HexUtil.toHexString(aucBufIn, aucBufIn.length);
			Logger.info(PinpadBinder.class,"计算MAC后的数据："+string);
			return HexUtil.bytesToHex(aucBufIn, 0, aucBufIn.length);
		}
	}

	/**
	 * Area decryption: area 0 goes to decryptDataNew. Ownership is checked against the stored type
	 * that ownerKeyTypeOf gives, then the matching area loader runs and calcDes decrypts with
	 * index 63, the slot each loader fills with its type 5 copy.
	 */
	@JavascriptInterface
	public String decryptDataByArea(int areaIn, int keyindexIn, int keyidxIn, String data) throws Exception 
	{
		if(areaIn==0) return decryptDataNew(keyindexIn,keyidxIn,data);
		if(data == null) {
			return null;
		}
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return null;
		}
		if(keyindexIn<1||keyindexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+keyindexIn);
			return null;
		}
		// For an unknown selector ownerKeyTypeOf returns it unchanged; OwnerPermission then
		// decides, and if it passes, the switch below throws.
		if(!OwnerPermission(areaIn, keyindexIn,ownerKeyTypeOf(keyidxIn)))
		{
			Logger.warn(PinpadBinder.class,"用户非法，请添加owner列表");
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		//先载入对应区域的密钥
		switch (keyidxIn) 
		{
		case 3://TAK
			if(!loadTakOfArea(areaIn, keyindexIn))
			{
				return null;
			}
			trackCipher.calcDes(63, aucBcdData.length, aucBcdData,aucBCDOut,0);
			
			break;
		case 1://TPK
				if(!loadTpkOfArea(areaIn, keyindexIn))
				{
					return null;
				}
				trackCipher.calcDes(63, aucBcdData.length, aucBcdData, aucBCDOut,0);
				
				break;
		case 2://TEK
				if(!loadTekOfArea(areaIn, keyindexIn))
				{
					return null;
				}
				trackCipher.calcDes(63, aucBcdData.length, aucBcdData, aucBCDOut,0);
				
				break;
		default:
			throw new Exception("keyType不存在");
		}
		String szdeout=new String(aucBCDOut);
		Logger.info(PinpadBinder.class,"解密后的数据:"+szdeout);
		Logger.info(PinpadBinder.class,HexUtil.toHexString(aucBCDOut, aucBCDOut.length));
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}

	/**
	 * Encrypt counterpart of decryptDataByArea with the same checks, the same loader per selector
	 * and calcDes index 63 in mode 1.
	 */
	@JavascriptInterface
	public String encryptDataByArea(int areaIn, int keyindexIn, int keyidxIn, String data) throws Exception
	{
		if(areaIn==0) return encryptDataNew(keyindexIn, keyidxIn, data);
		if(data == null) {
			return null;
		}
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return null;
		}
		if(keyindexIn<1||keyindexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+keyindexIn);
			return null;
		}
		if(!OwnerPermission(areaIn, keyindexIn,ownerKeyTypeOf(keyidxIn)))
		{
			Logger.warn(PinpadBinder.class,"用户非法，请添加owner列表");
			return null;
		}
		byte[]aucAntiBCDIn=new byte[data.length()/2+data.length()%2];
		byte[] aucBcdData = HexUtil.hexToBytes(data, data.length());
		int len = aucBcdData.length;
		String logstring=HexUtil.toHexString(aucBcdData, aucBcdData.length);
		Logger.info(PinpadBinder.class,"bcdData["+len+"] :"+logstring);
		byte[]aucBCDOut=new byte[aucBcdData.length];
		//先载入对应区域的密钥
		switch(keyidxIn)
		{
		case 3://TAK
		{
			if(!loadTakOfArea(areaIn, keyindexIn))
			{
				return null;
			}
			trackCipher.calcDes(63, aucBcdData.length, aucBcdData,aucBCDOut,1);
		}
		break;
		case 1://TPK
		{
			if(!loadTpkOfArea(areaIn, keyindexIn))
			{
				return null;
			}
			trackCipher.calcDes(63, aucBcdData.length, aucBcdData, aucBCDOut,1);
		}
		break;
		case 2://TEK
		{
			if(!loadTekOfArea(areaIn, keyindexIn))
			{
				return null;
			}
			trackCipher.calcDes(63, aucBcdData.length, aucBcdData, aucBCDOut,1);
		}
		break;
		default:
			throw new Exception("keyType不存在");
		}
		String szdeout=HexUtil.toHexString(aucBCDOut, aucBCDOut.length);
		Logger.info(PinpadBinder.class,"加密后的数据:"+szdeout);
		return HexUtil.bytesToHex(aucBCDOut, 0, aucBCDOut.length);
	}

	/**
	 * Stores a plain area TMK: area 0 goes to loadMainKeyNew. The key is first loaded into type 2
	 * slot 0x3e and only saved to KeyStoreUtil under getKeyId(area, 2, index) when that load
	 * succeeds, so loadTmkOfArea later reloads the same plain value.
	 */
	@JavascriptInterface
	public boolean loadMainKeyByArea(int areaIn,int keyindexIn, String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadMainKeyByArea");
		if(areaIn == 0) return loadMainKeyNew(keyindexIn, keyValueIn);
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return false;
		}
		if(keyindexIn<1||keyindexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+keyindexIn);
			return false;
		}
		byte[] aucBcdData = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyindexIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+aucBcdData.length);
		
		boolean ret = LoadKey(0x00,0,2,0x3e,aucBcdData.length,aucBcdData,0x0,new byte[5]);
		if(!ret) return false;
		return KeyStoreUtil.saveKey(getKeyId(areaIn,2,keyindexIn), 2, keyValueIn);
	}
	//自定义索引存密钥
	@JavascriptInterface
	public boolean loadMainKeyNew(int keyIndexIn,String keyValueIn)
	{
		// Loads a main key at a caller-chosen index; on failure the keyboard mode becomes 0x02, on
		// success 0x00, with exceptions from that call ignored so the RefCounter release still
		// runs.
		Logger.info(PinpadBinder.class,"loadMainKeyNew");
		//防止多线程调用
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyIndexIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		
		int iRet = trackCipher.loadMainKey(keybyte,keyIndexIn,keybyte.length);
		if (iRet != 0) {
			Logger.info(PinpadBinder.class,"载入主密钥失败 "+iRet);
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
		return true;
		
	}
	//sm4专用接口
	@JavascriptInterface
	public boolean loadMainKeySM4New(int keyIndexIn,String keyValueIn)
	{
		// SM4 form of loadMainKeyNew using loadSm4MainKey, with the same keyboard-mode and
		// RefCounter handling.
		Logger.info(PinpadBinder.class,"loadMainKeyNew");
		//防止多线程调用
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyIndexIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		int iRet = trackCipher.loadSm4MainKey(keybyte,keyIndexIn,keybyte.length);
		if (iRet != 0) 
		{
			Logger.info(PinpadBinder.class,"载入主密钥失败");
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
	    return true;
	}
	/**
	 * Main-key load at an explicit index with the same failure and success handling as
	 * loadMainKeyNew.
	 */
	@JavascriptInterface
	public boolean loadMainKey(int keyidexIn, String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadMainKey");
		//防止多线程调用
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		
	    byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
	    Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyidexIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		int iRet = trackCipher.loadMainKey(keybyte,keyidexIn,keybyte.length);
		if (iRet != 0) 
		{
			Logger.info(PinpadBinder.class,"载入主密钥失败");
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
	    return true;
	}
	
	/**
	 * Loads the main key at fixed index 1; here the RefCounter release on failure happens before
	 * the keyboard mode is switched to 0x02.
	 */
	@JavascriptInterface
	public boolean loadMainKey(String keyValueIn) {
       Logger.info(PinpadBinder.class,"loadMainKey");
		// 防止多线程调用
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		int iRet = trackCipher.loadMainKey(keybyte,1,keybyte.length);
		if (iRet != 0) {
			Logger.info(PinpadBinder.class,"载入主密钥失败");
			RefCounter.decrement();
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		
		RefCounter.decrement();
	    return true;
	}
	/**
	 * Stores an area TMK that arrives encrypted under the area's protect key. Area 0 goes to
	 * loadMainKeyWithKcvNewIndex; otherwise area and index are checked, the area key is loaded
	 * into slot 0x3d, and the TMK is decrypted from it into slot 0x3e. The saved string carries
	 * the "havetlk" marker that loadTmkOfArea parses.
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcvByArea(int areaIn,int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadMainKeyWithKcvByArea");
			if(areaIn == 0)
			{
				return loadMainKeyWithKcvNewIndex(indexIn, keyValueIn, kcvIn);
			}
		    if(keyValueIn==null) return false;

		    if(areaIn<1||areaIn>60)
			{
				Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
				return false;
			}
		    if(indexIn<1||indexIn>1000)
			{
				Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+indexIn);
				return false;
			}
		    
		    // Puts the area's stored key into slot 0x3d before the decrypting LoadKey calls; its
		    // result is not checked.
		    loadTlkOfArea(areaIn);
			byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
			byte[] bufchk =null;
			if(kcvIn!=null)
			{
				bufchk = HexUtil.hexToBytes(kcvIn, kcvIn.length());
				byte[] aucChkBufIn=new byte[5];
				aucChkBufIn[0] = 0x04;
				System.arraycopy(bufchk, 0, aucChkBufIn, 1, 4);
			}
			byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+indexIn);
			Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
			String askeyvalue;
			Logger.info(PinpadBinder.class,"AIDL主密钥kcv为:"+kcvIn);
			if(bufchk!=null)
			{
				askeyvalue = HexUtil.bytesToHex(bufchk, 0, bufchk.length);
				Logger.info(PinpadBinder.class,"AIDL主密钥kcv byte为:"+askeyvalue);
			}
			String stradd;
			if(bufchk!=null)
			{	
				 Logger.info(PinpadBinder.class,"kcv不为null");
				 if(!LoadKey(2, 0x3d, 2, 0x3e, keybyte.length, keybyte, 0x01, bufchk))
				 {
					 return false;
				 }
				 // Saved as "havetlk&<key>&<kcv>" with a KCV or "havetlk&<key>" without, matching
				 // the 3-part and 2-part branches of loadTmkOfArea.
				 stradd = "havetlk"+"&"+keyValueIn+"&"+kcvIn;
			}
			else
			{
				Logger.info(PinpadBinder.class,"kcv为null");
				if(!LoadKey(2, 0x3d, 2, 0x3e, keybyte.length, keybyte, 0x00, new byte[5]))
				{
					return false;
				}
				stradd = "havetlk"+"&"+keyValueIn;
			}
		//写入本地配置文件
		return KeyStoreUtil.saveKey(getKeyId(areaIn,2,indexIn), 2, stradd);
	}
	/**
	 * Same as loadMainKeyWithKcvNewIndex, with range 0 to 10 and a 0x04-prefixed check buffer, but
	 * calls loadMainKeyWithCheckNew on the device.
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcvNew(int keyIndexIgnoreIn,String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadMainKeyNew");
		//防止多线程调用
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		if(keyIndexIgnoreIn<0 || keyIndexIgnoreIn>maxKeyIndex)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+maxKeyIndex+"]:"+keyIndexIgnoreIn);
			RefCounter.decrement();
			return false;
		}
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		byte[] kcvbyte =null;
		byte[] bufchk;
		if(kcvIn!=null)
		{
			kcvbyte = HexUtil.hexToBytes(kcvIn, kcvIn.length());
			bufchk=new byte[5];
			bufchk[0] = 0x04;
			System.arraycopy(kcvbyte, 0, bufchk, 1, 4);//组了校验值
		}
		else
		{
			bufchk = null;
		}
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyIndexIgnoreIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		String askeyvalue;
		Logger.info(PinpadBinder.class,"AIDL主密钥kcv为:"+kcvIn);
		if(kcvbyte!=null)
		{
			askeyvalue = HexUtil.bytesToHex(kcvbyte, 0, kcvbyte.length);
			Logger.info(PinpadBinder.class,"AIDL主密钥kcv byte为:"+askeyvalue);
		}

		int iRet = trackCipher.loadMainKeyWithCheckNew(keybyte,keyIndexIgnoreIn,keybyte.length,bufchk);
		if (iRet != 0) 
		{
			Logger.info(PinpadBinder.class,"载入主密钥失败");
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
	    return true;
	}
	//sm4专用接口
	@JavascriptInterface
	public boolean loadMainKeyWithKcvSM4New(int keyIndexIgnoreIn,String keyValueIn,String kcvIn)
	{
		// SM4 form of loadMainKeyWithKcvNew through loadSm4MainKeyWithCheck, with the same range,
		// check buffer and release handling.
		Logger.info(PinpadBinder.class,"loadMainKeyNew");
		//防止多线程调用
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		if(keyIndexIgnoreIn<0 || keyIndexIgnoreIn>maxKeyIndex)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+maxKeyIndex+"]:"+keyIndexIgnoreIn);
			RefCounter.decrement();
			return false;
		}
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		byte[] kcvbyte =null;
		byte[] bufchk;
		if(kcvIn!=null)
		{
			kcvbyte = HexUtil.hexToBytes(kcvIn, kcvIn.length());
			bufchk=new byte[5];
			bufchk[0] = 0x04;
			System.arraycopy(kcvbyte, 0, bufchk, 1, 4);//组了校验值
		}
		else
		{
			bufchk = null;
		}
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		Logger.info(PinpadBinder.class,"AIDL主密钥索引为:"+keyIndexIgnoreIn);
		Logger.info(PinpadBinder.class,"AIDL主密钥长度为:"+keybyte.length);
		String askeyvalue;
		Logger.info(PinpadBinder.class,"AIDL主密钥kcv为:"+kcvIn);
		if(kcvbyte!=null)
		{
			askeyvalue = HexUtil.bytesToHex(kcvbyte, 0, kcvbyte.length);
			Logger.info(PinpadBinder.class,"AIDL主密钥kcv byte为:"+askeyvalue);
		}

		int iRet = trackCipher.loadSm4MainKeyWithCheck(keybyte,keyIndexIgnoreIn,keybyte.length,bufchk);
		if (iRet != 0) 
		{
			Logger.info(PinpadBinder.class,"载入主密钥失败");
			try 
			{
				pinpadDevice.setKeyboardMode(0x02);
			}
			catch (Exception e) 
			{
				
			}
			RefCounter.decrement();
			return false;
		}
		try 
		{
			pinpadDevice.setKeyboardMode(0x00);
		}
		catch (Exception e) 
		{
			
		}
		RefCounter.decrement();
	    return true;
	}
	/**
	 * Accepts a main key encrypted under a fixed key: decryptData(4, ...) (calcDes index 9)
	 * recovers the plain key, which is then stored at index 1 through loadMainKey(String). With a
	 * KCV, the plain key is first placed in the temporary slot and checked.
	 */
	@JavascriptInterface
	public boolean loadMainKeyWithKcv(String keyValueIn,String kcvIn) throws Exception
	{
		Logger.info(PinpadBinder.class,"loadMainKeyWithKcv: key = "+keyValueIn+" kcv = "+kcvIn);
		
		if(keyValueIn==null) return false;
			
		String plainmainkey =  decryptData(4,keyValueIn);
		Logger.info(PinpadBinder.class,"使用protect密钥解密之后的主密钥为 = ");
		if(kcvIn!=null)
		{
		    byte[]bufIn=new byte[plainmainkey.length()/2+plainmainkey.length()%2];
			byte[] mainkeybyte = HexUtil.hexToBytes(plainmainkey, plainmainkey.length());
			//将主密钥明文写入tmp密钥区
			trackCipher.loadTmpKey(mainkeybyte,mainkeybyte.length);
			Logger.info(PinpadBinder.class,"将主密钥明文写入tmp密钥");
			String tmpzeroparams = "0000000000000000";//8组0
			String kcv = encryptData(5 , tmpzeroparams);
			Logger.info(PinpadBinder.class,"tmp密钥计算kcv为 = "+kcv);
			 
			// The comparison is a prefix match, so a 4-byte KCV given as 8 hex characters is
			// compared with the start of the 16-character result; a mismatch returns false before
			// anything is stored.
			if(kcv.startsWith(kcvIn)) 
			{
				Logger.info(PinpadBinder.class,"kcv比对正确");
			}
			else
			{
				Logger.info(PinpadBinder.class,"kcv比对错误");
				return false;
			}
				 
		}
		else
		{
			Logger.info(PinpadBinder.class,"kcv 为null,直接写入主密钥");
		}
		return loadMainKey(plainmainkey);
	}

	/**
	 * Loads work keys from packed records through loadKey(String); the record outcome is not
	 * passed back, so only the availability check and a null string can make this return false.
	 */
	@JavascriptInterface
	public boolean loadWorkKey(String tlvString) 
	{
		Logger.info(PinpadBinder.class,"loadWorkKey");
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(tlvString==null)
		{
			RefCounter.decrement();
			return false;
		}
		loadKey(tlvString);
		RefCounter.decrement();
	    return true;
	}
	
	//每条记录54个字符：类型标记后的32位密钥数据和16位校验数据
	@JavascriptInterface
	private boolean loadKey(String tlvString)
	{
		// Parses records of 54 characters: the first two give the type ("97", "98" or "99"),
		// characters 4 to 35 are 32 hex digits of key and 38 to 53 are 16 hex digits of check
		// value. Characters 2, 3, 36 and 37 are skipped. A 108-character string holds two records
		// at offsets 0 and 54.
		if(tlvString.length()<54)
		{
			return false;
		}
		Logger.info(PinpadBinder.class,"需要载入的密钥数据为 :"+tlvString);//最少要这么长
		String tlvData = tlvString;
		int usedLen = 0;
		int iRet = 0;
		while(usedLen < tlvString.length())//循环
		{
			String strData = tlvString.substring(usedLen + 4, usedLen + 4 + 32);
			String strChk = tlvString.substring(usedLen + 38, usedLen + 38 + 16);
			byte[] keyDataByte = HexUtil.hexToBytes(strData, strData.length());
			byte[] keyDataChkByte = HexUtil.hexToBytes(strChk, strChk.length());
			Logger.info(PinpadBinder.class,"strData :"+strData);
			Logger.info(PinpadBinder.class,"strChk :"+strChk);
			// The tag is read from tlvData, which is re-cut at each record start; a record with
			// none of the three tags loads nothing and keeps the previous iRet.
			if(tlvData.startsWith("97"))
			{
				Logger.info(PinpadBinder.class," 准备载入97密钥");
				iRet = trackCipher.loadTdKey(0x01, keyDataByte, 0x10, keyDataChkByte);
				Logger.info(PinpadBinder.class," iRet97>>>>>>>>>"+iRet);
			}
			if(tlvData.startsWith("98"))
			{
				Logger.info(PinpadBinder.class," 准备载入98密钥");
				iRet = trackCipher.loadPinKey(0x01, keyDataByte, 0x10, keyDataChkByte);
				Logger.info(PinpadBinder.class,"iRet98>>>>>>>>>"+iRet);
			}
			if(tlvData.startsWith("99"))
			{
				Logger.info(PinpadBinder.class," 准备载入99密钥");
				iRet = trackCipher.loadMacKey(0x01, keyDataByte, 0x10, keyDataChkByte);
				Logger.info(PinpadBinder.class,"iRet99>>>>>>>>>"+iRet);
			}	
			// The first non-zero device result stops the loop, so records after a failed one are
			// not loaded.
			if(iRet != 0)
			{
				return false;
			}
			usedLen += 54;//向前移动
			tlvData = tlvString.substring(usedLen, tlvString.length());
		}
		return true;
	}

	/**
	 * Loads a work key by type and master index. The RefCounter hold taken here is released before
	 * delegating, because loadWorkKeyBytes takes and releases its own; odd-length key text is
	 * rejected.
	 */
	@JavascriptInterface
	public boolean loadWorkKey(int tmkIdx,int mkbyType,int wkType,String keyValueIn,String kcvIn) 
	{
		Logger.info(PinpadBinder.class,"loadWorkKey tmkid = "+tmkIdx+" keytype = "+mkbyType+" keyid = "+wkType+" keyValue = "+keyValueIn+" kcv = "+kcvIn);
		
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		RefCounter.decrement();
		if(!(keyValueIn.length()%2<=0)) return false;
		
		if(kcvIn!=null)
		{
			return loadWorkKeyBytes(tmkIdx, mkbyType, wkType, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()), HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadWorkKeyBytes(tmkIdx, mkbyType, wkType, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()), null);
		}
	}

	/**
	 * Calls trackCipher.loadWorkKey with mode 1 and a 0x04-prefixed check buffer when a KCV is
	 * given, or mode 0 with null; true only for a 0 result.
	 */
	@JavascriptInterface
	private boolean loadWorkKeyBytes(int tmkIdx,int mkbyType,int wkType,byte[] keyValueIn, byte[] kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadWorkKeyBytes tmkid = "+tmkIdx+" keytype = "+mkbyType+" keyid = "+wkType);
		if(!RefCounter.isAvailable())
		{
			return false;
		}
		if(keyValueIn==null)
		{
			RefCounter.decrement();
			return false;
		}
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKeyBytes[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKeyBytes[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadWorkKey(mkbyType, wkType, tmkIdx, keyValueIn, 1, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKeyBytes[bufIn]:"+logbuff);

			iRet = trackCipher.loadWorkKey(mkbyType, wkType, tmkIdx, keyValueIn, 0, kcvIn);
		}
		Logger.info(PinpadBinder.class,"loadWorkKeyBytes[iRet]:"+iRet);
		RefCounter.decrement();
		return iRet == 0;
	}
	
	/**
	 * Loads a plain MAC key through loadMacKeyPlain; unlike most loaders here, a positive device
	 * result counts as success and 0 counts as failure.
	 */
	@JavascriptInterface
	public boolean loadMacKeyNotDecrpt(String keyValueIn) {
		Logger.info(PinpadBinder.class, "loadWorkKey");
		
	    boolean bret = false;
		if (keyValueIn == null) return bret;
		
		if (!(keyValueIn.length() % 2 <= 0)) return bret;
		
		byte[] keyvalueByte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		int iRet = trackCipher.loadMacKeyPlain(keyvalueByte, keyvalueByte.length);
		bret = iRet > 0 ? true : false;
		
		return bret;
	}
	
	/**
	 * Hex entry point for SM4 MAC keys: rejects null or odd-length text and passes keyType as the
	 * master index to loadMacKeyBytesSM4New.
	 */
	@JavascriptInterface
	public boolean loadMacKeySM4New(int keyType,String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadWorkKey");

		if (keyValueIn == null)
			return false;
		if (!(keyValueIn.length() % 2 <= 0))
			return false;

		if (kcvIn != null) 
		{
			return loadMacKeyBytesSM4New(keyType, HexUtil.hexToBytes(keyValueIn,
					keyValueIn.length()), HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		} 
		else 
		{
			return loadMacKeyBytesSM4New(keyType, HexUtil.hexToBytes(keyValueIn,
					keyValueIn.length()), null);
		}
	}

	/**
	 * 下载mac密钥
	 */
	@JavascriptInterface
	public boolean loadMacKey(String keyValueIn,String kcvIn)
	{
		// Hex entry point for the fixed MAC key: rejects null or odd-length text and decodes the
		// KCV only when present.
		Logger.info(PinpadBinder.class,"loadWorkKey");
	
	    if(keyValueIn==null) return false;
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadMacKeyBytes(HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadMacKeyBytes(HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);
		}
		
	}
	//新密钥结构,新增了索引值
	@JavascriptInterface
	public boolean loadMacKeyNew(int keyIndexIgnoreIn,String keyValueIn,String kcvIn)
	{
		// Hex entry point for an indexed MAC key; the index is later mapped to a type 4 slot by
		// loadMacKeyBytesNew.
		Logger.info(PinpadBinder.class,"loadWorkKey");
	
	    if(keyValueIn==null) return false;
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadMacKeyBytesNew(keyIndexIgnoreIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadMacKeyBytesNew(keyIndexIgnoreIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);
		}
		
	}

	/**
	 * Stores an area MAC key: area 0 goes to loadMacKeyNew. The area TMK is loaded into slot 0x3e,
	 * the new key is decrypted under it into type 4 slot 0x3e, and only after that succeeds is the
	 * caller added as owner and the encrypted hex saved for loadTakOfArea to replay.
	 */
	@JavascriptInterface
	public boolean loadMacKeyByArea(int areaIn,int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadWorkKey");
		if(areaIn == 0)
		{
			return loadMacKeyNew(indexIn, keyValueIn,kcvIn);
		}
		if(keyValueIn == null) return false;
		
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
	    
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return false;
		}
		if(indexIn<1||indexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+indexIn);
			return false;
		}
		
		if(!loadTmkOfArea(areaIn, indexIn))
		{
			return false;
		}
		
		if(kcvIn!=null)
		{
			byte[] bufIn = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			byte[] kcvbuf = HexUtil.hexToBytes(kcvIn, kcvIn.length());
			
			if(!LoadKey(2, 0x3e, 4, 0x3e, bufIn.length, bufIn, 0x01, kcvbuf))
			{
				return false;
			}
		}
		else 
		{
			byte[] bufIn = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			
			if(!LoadKey(2, 0x3e, 4, 0x3e, bufIn.length, bufIn, 0x00, new byte[5]))
			{
				return false;
			}
		}
		// The owner entry uses the caller's package name, so that package passes OwnerPermission
		// in calcMACByArea and the area data calls.
		addKeyOwner(areaIn, indexIn, 4, ComService.getInstance().appInfo.packageName);
		return KeyStoreUtil.saveKey(getKeyId(areaIn,4,indexIn), 4, keyValueIn);
	}
	/**
	 * Loads the MAC key at device index 0x01 with an optional 0x04-prefixed KCV buffer; true only
	 * for a 0 result.
	 */
	@JavascriptInterface
	public boolean loadMacKeyBytes(byte[] keyValueIn, byte[] kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadMacKeyBytes");
	
		if(keyValueIn==null) return false;
		
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadMacKey(0x01, keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadMacKey(0x01, keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadWorkKey[iRet]:"+iRet);
		if(iRet == 0x0)
		{
			return true;
		}
		return false;
	}
	/**
	 * 索引新版
	 */
	@JavascriptInterface
	public boolean loadMacKeyBytesNew(int keyIndexIgnoreIn,byte[] keyValueIn, byte[] kcvIn)
	{
		// Indexed MAC key load: both the master index and its type 4 slot (6*(index-1)+1, for
		// example 7 for index 2) go to loadMacKeyByIndex.
		Logger.info(PinpadBinder.class,"loadMacKeyBytes");
	
		if(keyValueIn==null) return false;
		
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadMacKeyByIndex(keyIndexIgnoreIn, getKeyIndexOfType(4, keyIndexIgnoreIn), keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadMacKeyByIndex(keyIndexIgnoreIn, getKeyIndexOfType(4, keyIndexIgnoreIn), keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadWorkKey[iRet]:"+iRet);
		if(iRet == 0x0)
		{
			return true;
		}
		return false;
	}
	//sm4专用
	@JavascriptInterface
	public boolean loadMacKeyBytesSM4New(int keyIndexIgnoreIn,byte[] keyValueIn, byte[] kcvIn)
	{
		// SM4 form of loadMacKeyBytesNew through loadSm4MacKeyByIndex, with the same slot
		// arithmetic.
		Logger.info(PinpadBinder.class,"loadMacKeyBytes");
	
		if(keyValueIn==null) return false;
		
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadSm4MacKeyByIndex(keyIndexIgnoreIn, getKeyIndexOfType(4, keyIndexIgnoreIn), keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadSm4MacKeyByIndex(keyIndexIgnoreIn, getKeyIndexOfType(4, keyIndexIgnoreIn), keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadWorkKey[iRet]:"+iRet);
		if(iRet == 0x0)
		{
			return true;
		}
		return false;
	}
	/**
	 * Hex entry point for the fixed PIN key: null or odd-length text returns false before any
	 * decoding.
	 */
	@JavascriptInterface
	public boolean loadPinKey(String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadPinKey");
	
		if(keyValueIn==null) return false;
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadPinKeyBytes(HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadPinKeyBytes(HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);
		}
		
	}
	/**
	 * Stores an area PIN key with the same sequence as loadMacKeyByArea but for type 3: TMK into
	 * 0x3e, the key into type 3 slot 0x3e, then owner entry and saved hex for loadTpkOfArea.
	 */
	@JavascriptInterface
	public boolean loadPinKeyByArea(int areaIn,int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadPinKeyByArea");
		if(areaIn == 0)
		{
			return loadPinKeyNew(indexIn, keyValueIn,kcvIn);
		}
		if(keyValueIn == null) return false;
		
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
	    
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return false;
		}
		if(indexIn<1||indexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+indexIn);
			return false;
		}
		
		if(!loadTmkOfArea(areaIn, indexIn))
		{
			return false;
		}
		
		if(kcvIn!=null)
		{
			byte[] bufIn = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			byte[] kcvbuf = HexUtil.hexToBytes(kcvIn, kcvIn.length());
			
			if(!LoadKey(2, 0x3e, 3, 0x3e, bufIn.length, bufIn, 0x01, kcvbuf))
			{
				return false;
			}
		}
		else 
		{
			byte[] bufIn = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			
			if(!LoadKey(2, 0x3e, 3, 0x3e, bufIn.length, bufIn, 0x00, new byte[5]))
			{
				return false;
			}
		}
		addKeyOwner(areaIn, indexIn, 3, ComService.getInstance().appInfo.packageName);
		return KeyStoreUtil.saveKey(getKeyId(areaIn,3,indexIn), 3, keyValueIn);
	}
	/**
	 * Loads the PIN key at device index 0x01 with an optional 0x04-prefixed KCV buffer; true only
	 * for a 0 result.
	 */
	@JavascriptInterface
	public boolean loadPinKeyBytes( byte[] keyValueIn, byte[] kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadPinKeyBytes");
		
		if(keyValueIn==null) return false;

		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadPinKey(0x01, keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadPinKey(0x01, keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadPinKey[iRet]:"+iRet);
		if(iRet == 0x0)
		{
			return true;
		}
		return false;
	}
	/**
	 * 索引新做
	 */
	@JavascriptInterface
	public boolean loadPinKeyBytesNew(int indexIn, byte[] keyValueIn, byte[] kcvIn)
	{
		// Indexed PIN key load: the type 3 slot is 6*(index-1)+3, for example 9 for index 2;
		// indexes outside 1 to 10 produce slot -1.
		Logger.info(PinpadBinder.class,"loadPinKeyBytes");
		
		if(keyValueIn==null) return false;

		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadPinKeyByIndex(indexIn, getKeyIndexOfType(3, indexIn), keyValueIn, keyValueIn.length,aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			
			iRet = trackCipher.loadPinKeyByIndex(indexIn, getKeyIndexOfType(3, indexIn), keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadPinKey[iRet]:"+iRet);
		if(iRet == 0x0)
		{
			return true;
		}
		return false;
	}
	//sm4专用
	@JavascriptInterface
	public boolean loadPinKeyBytesSM4New(int indexIn, byte[] keyValueIn, byte[] kcvIn)
	{
		// SM4 form of loadPinKeyBytesNew through loadSm4PinKeyByIndex.
		Logger.info(PinpadBinder.class,"loadPinKeyBytes");
		
		if(keyValueIn==null) return false;

		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadSm4PinKeyByIndex(indexIn, getKeyIndexOfType(3, indexIn), keyValueIn, keyValueIn.length,aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			
			iRet = trackCipher.loadSm4PinKeyByIndex(indexIn, getKeyIndexOfType(3, indexIn), keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadPinKey[iRet]:"+iRet);
		if(iRet == 0x0)
		{
			return true;
		}
		return false;
	}
	/**
	 * Hex entry point for an indexed PIN key, rejecting null or odd-length text.
	 */
	@JavascriptInterface
	public boolean loadPinKeyNew(int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadPinKey");
	
		if(keyValueIn==null) return false;
		//密钥长度必须为偶数
		if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadPinKeyBytesNew( indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadPinKeyBytesNew( indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);	
		}
		
	}
	/**
	 * Hex entry point for an indexed SM4 PIN key, rejecting null or odd-length text.
	 */
	@JavascriptInterface
	public boolean loadPinKeySM4New(int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadPinKey");
	
		if(keyValueIn==null) return false;
		//密钥长度必须为偶数
		
		if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadPinKeyBytesSM4New( indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadPinKeyBytesSM4New( indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);	
		}
		
	}

	/**
	 * Loads the protect key through trackCipher.loadProtectKey; the returned code must be 0.
	 */
	@JavascriptInterface
	public boolean loadProtectKey(String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadProtectKey");
		if(keyValueIn==null) return false;
		byte[]bufIn=new byte[keyValueIn.length()/2+keyValueIn.length()%2];
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		int iRet = trackCipher.loadProtectKey(keybyte, keybyte.length);
		Logger.info(PinpadBinder.class,"loadProtectKey "+iRet);
		return iRet == 0;
	}

	/**
	 * Area 0 goes to loadProtectKeyNew2; areas 1 to 60 go to loadTlk, which loads slot 61 and
	 * saves the key for that area; anything else is rejected.
	 */
	@JavascriptInterface
	public boolean loadProtectKeyByArea(int areaIn, String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadProtectKeyByArea");
		if(areaIn == 0)
		{
			return loadProtectKeyNew2(keyValueIn);
		}
		if(keyValueIn==null) return false;
		if(areaIn>=1&&areaIn<=60)
		{
			return loadTlk(areaIn, keyValueIn);
		}
		Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
		return false;
	}

	/**
	 * Loads the protect key plain into type 1 slot 1. It refuses to run when KeyStoreUtil holds a
	 * key under id 1 with type 16, pointing the caller at the area methods instead.
	 */
	@JavascriptInterface
	public boolean loadProtectKeyNew(String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadProtectKeyNew");
		if(keyValueIn==null) return false;
		if(KeyStoreUtil.getKey(1, 16)!=null)
		{
			Logger.info(PinpadBinder.class,"存在SN序列号密钥，无法使用此接口，请使用第三套ByArea密钥接口替代!");
			return false;
		}
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		int iRet = LoadKeyI(0,0,1,1,keybyte.length,keybyte,0,null);
		Logger.warn(PinpadBinder.class,"loadProtectKeyNew [ret] = "+iRet);
		if(iRet == 0)
		{
			return true;
		}
		// On result 65223 the whole store is formatted, removing stored aliases other than
		// "SNK.key", and the load is tried once more; that second result is final.
		if(iRet == 65223)
		{
			Logger.warn(PinpadBinder.class,"原来设备存在TLK，准备执行format操作");
			format();
			iRet = LoadKeyI(0,0,1,1,keybyte.length,keybyte,0,null);
			Logger.warn(PinpadBinder.class,"loadProtectKeyNew [ret] = "+iRet);
			return iRet == 0;
		}
		return false;
	}

	/**
	 * Area-0 protect key: loaded plain into type 2 slot 64 through LoadKeyI.
	 */
	@JavascriptInterface
	private boolean loadProtectKeyNew2(String keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadProtectKeyNew");
		if(keyValueIn==null) return false;
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		int iRet = LoadKeyI(0,0,2,64,keybyte.length,keybyte,0,null);
		Logger.warn(PinpadBinder.class,"loadProtectKeyNewTMK [ret] = "+iRet);
		return iRet == 0;
	}

	//sm4专用接口
	@JavascriptInterface
	public boolean loadProtectKeySM4New(String keyValueIn)
	{
		// SM4 protect key: loaded plain into type 1 slot 1 through LoadKeySM4, with no retry.
		Logger.info(PinpadBinder.class,"loadProtectKeyNew");
		if(keyValueIn==null) return false;
		byte[] keybyte = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
		return LoadKeySM4(0,0,1,1,keybyte.length,keybyte,0,null);
	}

	/**
	 * Loads a plain SM4 key at the caller's index; true only for a 0 result.
	 */
	@JavascriptInterface
	public boolean loadSM4KeyWithoutEncrypt(int keyIndex, byte[] keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadSM4KeyWithoutEncrypt");
		if(keyValueIn==null) return false;
		String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
		Logger.info(PinpadBinder.class,"loadSM4KeyWithoutEncrypt[bufIn]:"+logbuff);
		int iRet = trackCipher.loadSm4KeyPlain(keyIndex, keyValueIn, keyValueIn.length);
		Logger.info(PinpadBinder.class,"loadSM4KeyWithoutEncrypt[iRet]:"+iRet);
		return iRet == 0;
	}

	/**
	 * Hex entry point for the fixed type 6 key, rejecting null or odd-length text.
	 */
	@JavascriptInterface
	public boolean loadTDKey(String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadEncKey");
	
		if(keyValueIn==null) return false;
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadTDKeyBytes(HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadTDKeyBytes(HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);
		}
	}

	/**
	 * Stores an area type 6 key with the same sequence as the other area loaders: TMK into 0x3e,
	 * the key into type 6 slot 0x3e, owner entry, then saved hex for loadTekOfArea.
	 */
	@JavascriptInterface
	public boolean loadTDKeyByArea(int areaIn,int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadTDKeyByArea");
		if(areaIn == 0)
		{
			return loadTDKeyNew(indexIn, keyValueIn,kcvIn);
		}
		if(keyValueIn == null) return false;
		
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
	    
		if(areaIn<1||areaIn>60)
		{
			Logger.warn(PinpadBinder.class,"区域索引非法!"+areaIn);
			return false;
		}
		if(indexIn<1||indexIn>1000)
		{
			Logger.info(PinpadBinder.class,"主密钥索引超限[1-"+1000+"]:"+indexIn);
			return false;
		}
		
		if(!loadTmkOfArea(areaIn, indexIn))
		{
			return false;
		}
		
		if(kcvIn!=null)
		{
			byte[] bufIn = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			byte[] kcvbuf = HexUtil.hexToBytes(kcvIn, kcvIn.length());
			
			if(!LoadKey(2, 0x3e, 6, 0x3e, bufIn.length, bufIn, 0x01, kcvbuf))
			{
				return false;
			}
		}
		else 
		{
			byte[] bufIn = HexUtil.hexToBytes(keyValueIn, keyValueIn.length());
			
			if(!LoadKey(2, 0x3e, 6, 0x3e, bufIn.length, bufIn, 0x00, new byte[5]))
			{
				return false;
			}
		}
		addKeyOwner(areaIn, indexIn, 6, ComService.getInstance().appInfo.packageName);
		return KeyStoreUtil.saveKey(getKeyId(areaIn,6,indexIn), 6, keyValueIn);
	}

	/**
	 * Loads the type 6 key at device index 0x01 with an optional 0x04-prefixed KCV buffer; true
	 * only for a 0 result.
	 */
	@JavascriptInterface
	public boolean loadTDKeyBytes(byte[] keyValueIn, byte[] kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadTDKeyBytes");
	
		if(keyValueIn==null) return false;
		
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadTdKey(0x01, keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadTdKey(0x01, keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadTDKey[iRet]:"+iRet);
		return iRet == 0;
	}

	/**
	 * Indexed type 6 load: slot 6*(index-1)+5, for example 5 for index 1 and 59 for index 10.
	 */
	@JavascriptInterface
	public boolean loadTDKeyBytesNew(int indexIn, byte[] keyValueIn, byte[] kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadTDKeyBytes");
	
		if(keyValueIn==null) return false;
		
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadTdKeyByIndex(indexIn, getKeyIndexOfType(6, indexIn), keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadTdKeyByIndex(indexIn, getKeyIndexOfType(6, indexIn), keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadTDKey[iRet]:"+iRet);
		return iRet == 0;
	}

	//sm4专用
	@JavascriptInterface
	public boolean loadTDKeyBytesSM4New(int indexIn, byte[] keyValueIn, byte[] kcvIn)
	{
		// SM4 form of loadTDKeyBytesNew through loadSm4TdKeyByIndex.
		Logger.info(PinpadBinder.class,"loadTDKeyBytes");
	
		if(keyValueIn==null) return false;
		
		byte[] aucChkBufIn=new byte[5];
		int iRet;
		if(kcvIn!=null)
		{
			aucChkBufIn[0] = 0x04;
			System.arraycopy(kcvIn, 0, aucChkBufIn, 1, 4);
			
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);
			logbuff = HexUtil.toHexString(aucChkBufIn, aucChkBufIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufchk]:"+logbuff);
			
			iRet = trackCipher.loadSm4TdKeyByIndex(indexIn, getKeyIndexOfType(6, indexIn), keyValueIn, keyValueIn.length, aucChkBufIn);
		}
		else 
		{
			String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
			Logger.info(PinpadBinder.class,"loadWorkKey[bufIn]:"+logbuff);

			iRet = trackCipher.loadSm4TdKeyByIndex(indexIn, getKeyIndexOfType(6, indexIn), keyValueIn, keyValueIn.length, null);
		}
		Logger.info(PinpadBinder.class,"loadTDKey[iRet]:"+iRet);
		return iRet == 0;
	}

	/**
	 * Hex entry point for an indexed type 6 key, rejecting null or odd-length text.
	 */
	@JavascriptInterface
	public boolean loadTDKeyNew(int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadEncKey");
	
		if(keyValueIn==null) return false;
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadTDKeyBytesNew(indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadTDKeyBytesNew(indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);
		}
	}

	/**
	 * Hex entry point for an indexed SM4 type 6 key, rejecting null or odd-length text.
	 */
	@JavascriptInterface
	public boolean loadTDKeySM4New(int indexIn, String keyValueIn,String kcvIn)
	{
		Logger.info(PinpadBinder.class,"loadEncKey");
	
		if(keyValueIn==null) return false;
		//密钥长度必须为偶数
	    if(!(keyValueIn.length()%2<=0)) return false;
		if(kcvIn!=null)
		{
			return loadTDKeyBytesSM4New(indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),HexUtil.hexToBytes(kcvIn, kcvIn.length()));
		}
		else 
		{
			return loadTDKeyBytesSM4New(indexIn, HexUtil.hexToBytes(keyValueIn, keyValueIn.length()),null);
		}
	}

	/**
	 * Loads a plain key into type 6 through loadKeyPlain; true only for a 0 result.
	 */
	@JavascriptInterface
	public boolean loadTDKeyWithoutEncrypt(byte[] keyValueIn)
	{
		Logger.info(PinpadBinder.class,"loadTDKeyWithoutEncrypt");
		if(keyValueIn==null) return false;
		String logbuff = HexUtil.toHexString(keyValueIn, keyValueIn.length);
		Logger.info(PinpadBinder.class,"loadTDKeyWithoutEncrypt[bufIn]:"+logbuff);
		int iRet = trackCipher.loadKeyPlain(6, keyValueIn, keyValueIn.length);
		Logger.info(PinpadBinder.class,"loadTDKey[iRet]:"+iRet);
		return iRet == 0;
	}

	/**************KEYSTORE存储区域实现****************/
	@JavascriptInterface
	public boolean addKeyOwner(int areaIn, int indexIn, int keytypeIn,String appId)
	{
		// Adds a package to a key's owner list without duplicates, creating the list if none is
		// stored, and saves it; the area store methods call it after a successful device load.
		if(areaIn < 0 || indexIn<1 || appId == null || (keytypeIn!=1 && keytypeIn!=4 && keytypeIn!=5 && keytypeIn!=6 && keytypeIn!=2 && keytypeIn!=3))
		{
			Logger.warn(PinpadBinder.class,"传输参数异常");
			return false;
		}
		List<Object> ownerlist = KeyStoreUtil.getOwners(getKeyId(areaIn,keytypeIn,indexIn), keytypeIn);
		if(ownerlist!=null)
		{
			if(!ownerlist.contains(appId))
			{
				//不包含，需要添加
				ownerlist.add(appId);
			}
		}
		else
		{
			ownerlist = new ArrayList<Object>();
			ownerlist.add(appId);
		}
		return KeyStoreUtil.saveOwners(getKeyId(areaIn,keytypeIn,indexIn), keytypeIn, ownerlist);
	}

	/**
	 * Replaces the listener for later PIN events; null is rejected and the previous listener is
	 * kept.
	 */
	@JavascriptInterface
	public void setOnPinInputListener(PinInputListener listenerIn)
	{
		Logger.info(PinpadBinder.class,"setOnPinInputListener---0");
		if(listenerIn==null)
		{
			Logger.error(PinpadBinder.class, new Exception("AidlOnPinInputListener监听为null"));
			return;
		}
		String state = pinListener==null ? "pinpad_listener为空" : "pinpad_listener不为空";
		Logger.info(PinpadBinder.class,state);
		pinListener = listenerIn;
	}

	/**
	 * Sends the on-screen key layout to the device. The buffer size follows keyboardLength: 12
	 * keys require exactly 96 bytes, 13 keys take 96 or 104; when it is 0 or any other value, the
	 * device model decides (small keyboard: 96 only, otherwise 96 or 104). A wrong length only
	 * logs and returns.
	 */
	@JavascriptInterface
	public void setPinpadLayout(byte[] layoutIn)
	{
		int keyLen = keyboardLength;
		byte[] layout;
		if(keyLen == 0)
		{
			if(PedHelper.isSmallKeyboard(keyStore.deviceModel))
			{
				layout = new byte[96];
				if(layoutIn.length != 96)
				{
					Logger.info(PinpadBinder.class,"setPinpadLayout下送键值长度错误");
					return;
				}
			}
			else
			{
				layout = new byte[104];
				if(layoutIn.length != 96 && layoutIn.length != 104)
				{
					Logger.info(PinpadBinder.class,"setPinpadLayout下送键值长度错误");
					return;
				}
			}
		}
		else if(keyLen == 12)
		{
			layout = new byte[96];
			if(layoutIn.length != 96)
			{
				Logger.info(PinpadBinder.class,"setPinpadLayout下送键值长度错误");
				return;
			}
		}
		else if(keyLen == 13)
		{
			layout = new byte[104];
			if(layoutIn.length != 96 && layoutIn.length != 104)
			{
				Logger.info(PinpadBinder.class,"setPinpadLayout下送键值长度错误");
				return;
			}
		}
		else if(PedHelper.isSmallKeyboard(keyStore.deviceModel))
		{
			layout = new byte[96];
			if(layoutIn.length != 96)
			{
				Logger.info(PinpadBinder.class,"setPinpadLayout下送键值长度错误");
				return;
			}
		}
		else
		{
			layout = new byte[104];
			if(layoutIn.length != 96 && layoutIn.length != 104)
			{
				Logger.info(PinpadBinder.class,"setPinpadLayout下送键值长度错误");
				return;
			}
		}
		// A 96-byte input into a 104-byte buffer leaves the last 8 bytes zero.
		System.arraycopy(layoutIn, 0, layout, 0, layoutIn.length);
		int iRet;
		// In mode 0 the layout is reordered to match the shuffled key order from the last
		// onKeyboardShow before it is sent.
		if(pinpadMode == 0 && shuffledKeys != null)
		{
			//乱序模式下按乱序按键重新排列键位
			int len = layout.length;
			byte[] randomLayout = new byte[len];
			switchFixToRandomBytes(randomLayout, layout, shuffledKeys);
			String logbuff = HexUtil.toHexString(randomLayout, len);
			Logger.info(PinpadBinder.class,"inputOnlinePin:转换完成的乱序按键位置为 = "+logbuff);
			iRet = pinpadDevice.setKeyLayout(randomLayout, 0);
		}
		else
		{
			iRet = pinpadDevice.setKeyLayout(layout, 0);
		}
		Logger.info(PinpadBinder.class,"inputOnlinePin:PedSetKeyLayout iret = "+iRet);
	}

	/**
	 * Accepts only 0 or 1, persists it through ComService and updates the cached mode used by the
	 * keyboard callback and layout code.
	 */
	@JavascriptInterface
	public void setPinpadMode(int modeIn) throws Exception
	{
		if (modeIn != 0 && modeIn != 1) 
		{
			throw new Exception("pinpad模式出错");
		}
		ComService.getInstance().setPinpadMode(modeIn);
		pinpadMode = modeIn;
	}

	/**
	 * Device listener for one PIN entry: it shows the keyboard, forwards key presses, and on
	 * completion or error unregisters itself, ends PIN input and notifies pinListener.
	 */
	private class PinpadCallback implements PosSecurityManager.Listener 
	{

		/**
		 * Only error code 0x83 is handled; other codes are logged and leave the listener
		 * registered.
		 */
		@Override
		public void onError(PosSecurityManager posSecurityManager, int errorcodeIn,int errorDatIn) 
		{
			Logger.info(PinpadCallback.class,"onError:"+errorcodeIn+" "+errorDatIn);
			if(errorcodeIn == 0x83)
			{
				// Unregistering and ending input come before the listener call, so a
				// RemoteException from the listener still leaves the device released; the catch
				// repeats both calls.
				try {
					pinpadDevice.unregisterListener(pinCallback);
					PedHelper.endPinInput();
					// Code 0xfecf reaches onConfirm with no PIN data and true, 0xfc0c reaches
					// onCancel, and any other value goes to onError unchanged.
					if (errorDatIn == 0xfecf) {
						PinBeepStart();
						pinListener.onConfirm(null, true);
					} else if (errorDatIn == 0xfc0c) {
						PinBeepStart();
						pinListener.onCancel();
					} else {
						pinListener.onError(errorDatIn);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					pinpadDevice.unregisterListener(pinCallback);
					PedHelper.endPinInput();
				}
			}
		}
		@Override
		public void onPedKeyManageRet(PosSecurityManager posSecurityManager, 
				int updateKeyResultIn) 
		{
			Logger.info(PinpadCallback.class,"onPedKeyManageRet:"+updateKeyResultIn);
		}
		@Override
		public void onPedVerifyPin(PosSecurityManager posSecurityManager,
				int Padinfolen,byte[] PadinfoIn)
		{

		}
		/**
		 * Receives the finished PIN block: pwd[0] is the byte count and the block follows, for
		 * example {8, b1..b8} gives an 8-byte block. The block is stored in keyStore.params[52]
		 * and its hex text, as bytes, goes to onConfirm after the listener is unregistered.
		 */
		@Override
		public void onPedPinBlockRet(PosSecurityManager posSecurityManager,
				int pinPadResultContent,byte[] pwd)
		{
				Logger.info(PinpadCallback.class,"onPedPinBlockRet:"+pinPadResultContent);
				byte len = pwd[0];
				byte[] pinpadBuffer = new byte[len];
				System.arraycopy(pwd, 1, pinpadBuffer, 0,len);
				// The EMV kernel flag is cleared before the block is stored.
				PbocProcess.emvKernel.setFlag(0x00);
				//保存输入密码数据到公共区域
				keyStore.params[52].exists = true;
				keyStore.params[52].value = new byte[len];
				System.arraycopy(pinpadBuffer, 0, keyStore.params[52].value, 0, len);
				keyStore.params[52].length = len;
				String pinblock = HexUtil.bytesToHex(keyStore.params[52].value, 0, len);
				try 
				{
					pinpadDevice.unregisterListener(pinCallback);
					PedHelper.endPinInput();
	    			PinBeepStart();
					pinListener.onConfirm(pinblock.getBytes(),false);
				} 
				catch (RemoteException e) 
				{
					e.printStackTrace();
					pinpadDevice.unregisterListener(pinCallback);
					PedHelper.endPinInput();
				} 
		}

		/**
		 * Forwards key codes 0 to 36 with a beep; any other value is only logged.
		 */
		@Override
		public void onKeyboardInput(PosSecurityManager posSecurityManager,int keyboardInfoIn)
		{
			Logger.info(PinpadCallback.class,"onKeyboardInput:"+keyboardInfoIn);
			if(keyboardInfoIn>=0&&keyboardInfoIn<=36)
			{
				try {
					PinBeepStart();
					pinListener.onInputKey(keyboardInfoIn, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onHwSelfCheckRet(PosSecurityManager posSecurityManager,int errorCodeIn,
				int hwErrorCodeIn) 
		{
			Logger.info(PinpadCallback.class,"onHwSelfCheckRet:"+errorCodeIn);
		}

		@Override
		public void onInfo(PosSecurityManager posSecurityManager,int readKeyIn,
				int keyStatusIn) 
		{
			Logger.info(PinpadCallback.class,"onKeyboardonInfo:"+readKeyIn+" "+keyStatusIn);
		}

		/**
		 * Handles the first keyboard-show event after an inputOnlinePin call. It records the key
		 * count for setPinpadLayout; in mode 0 it keeps the raw shuffled order and shows the
		 * listener a copy with positions 0 to 8 set to '1' to '9' and position 10 to '0', so
		 * KeyInfo needs at least 11 bytes then.
		 */
		@Override
		public void onKeyboardShow(PosSecurityManager posSecurityManager,byte[] KeyInfo,
				int timeout) 
		{

			int Padinfolen = KeyInfo.length;
			String logstring = HexUtil.toHexString(KeyInfo, KeyInfo.length);
			Logger.info(PinpadCallback.class,"onKeyboardShow: "+"length = "+Padinfolen+" data = "+logstring);
			Logger.info(PinpadCallback.class,"onKeyboardShow: "+"timeout = "+timeout);//这个是底层返回的超时时间
			if(pinInputBusy==false)
			{
				pinInputBusy = true;
				try
				{
					keyboardLength = KeyInfo.length;//长度
					if(pinpadMode==0x00)
					{
					  shuffledKeys=new byte[KeyInfo.length];
					  int showLen = KeyInfo.length;
					  byte[]showPinpadbuff=new byte[showLen];
					  System.arraycopy(KeyInfo, 0, shuffledKeys, 0, KeyInfo.length);
					  System.arraycopy(KeyInfo, 0, showPinpadbuff, 0, KeyInfo.length);
					  // Positions 9 and from 11 onward keep their received values, matching
					  // switchFixToRandomBytes, which leaves slot 9 and slots past 10 in place.
					  showPinpadbuff[0] = 0x31;//1
					  showPinpadbuff[1] = 0x32;//2 
					  showPinpadbuff[2] = 0x33;//3
					  showPinpadbuff[3] = 0x34;//4
					  showPinpadbuff[4] = 0x35;//5
					  showPinpadbuff[5] = 0x36;//6
					  showPinpadbuff[6] = 0x37;//7
					  showPinpadbuff[7] = 0x38;//8
					  showPinpadbuff[8] = 0x39; //9
					  showPinpadbuff[10] = 0x30;//0
					  
					  logstring=HexUtil.toHexString(shuffledKeys, shuffledKeys.length);
					  Logger.info(PinpadCallback.class,"onKeyboardShow: 乱序按键 "+logstring);
					  logstring=HexUtil.toHexString(showPinpadbuff, showLen);
					  Logger.info(PinpadCallback.class,"onKeyboardShow: 顺序按键"+logstring);
					  
					  pinListener.onKeyboardShow(showPinpadbuff);
					}
					else
					{
					  pinListener.onKeyboardShow(KeyInfo);
					}
					
				}
				catch (RemoteException e) 
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onHwSensorTriggered(PosSecurityManager posSecurityManager,int senserNumIn,
				byte[] sensorDatIn, byte[] distanceIn) 
		{
			Logger.info(PinpadCallback.class,"onHwSensorTriggered:"+senserNumIn);
		}
	}
	/**
	 * 删除除SNK.key外的全部密钥文件
	 */
	private void deleteAllPersistFiles()
	{
		// Walks every alias listed under the empty prefix and deletes each one whose name does not
		// contain "SNK.key"; format calls it after erasing the device keys.
		for(String filepath : pinpadDevice.listAliases(""))
		{
			Logger.info(PinpadBinder.class,"deleteAllPersistFiles["+filepath+"]");
			
			if(!filepath.contains("SNK.key"))
			{
				pinpadDevice.deleteAlias(filepath);
			}
		}
	}
}
