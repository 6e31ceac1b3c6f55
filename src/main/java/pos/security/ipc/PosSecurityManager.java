/*
 * Acts as a process-wide singleton client for a system service that it looks up by name through
 * ServiceManager. Each service operation fetches the service proxy, forwards its arguments and
 * returns the service's result; on RemoteException it returns -1, null for the alias list, or
 * nothing for void calls. Events travel the other way. The service calls one SecurityCallback,
 * which packs each event into a Message with a numeric code and posts it to an EventHandler. That
 * handler runs on the looper picked at construction and delivers the event to every registered
 * Listener. The listener list is guarded by its own monitor, and the callback is attached to the
 * service at construction and again whenever the list grows to one entry.
 */
package pos.security.ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.util.ArrayList;

import logging.BuildConfig;
import logging.Logger;
import policy.SecurityPolicy;
import common.ApduResponse;
import common.PrinterUtils;

/**
 * Client for the POS security service.
 */
public class PosSecurityManager {
	private final static String TAG = "PosSecurityManager";
	/**
	 * Only the per-listener debug lines depend on this flag; a listener failure is logged as an
	 * error either way.
	 */
	private final static boolean DEBUG = BuildConfig.DEBUG;
	
	/**
	 * Created eagerly when the class is initialized, so the constructor runs on whichever thread
	 * first touches the class, and that thread's looper, if it has one, becomes the dispatch
	 * looper.
	 */
	private static PosSecurityManager INSTANCE = new PosSecurityManager();
	
	/**
	 * The listener interface for receiving events from the security service.
	 */
	public interface Listener {
		/**
		 * On hw sensor triggered.
		 *
		 * @param psamMng  the manager
		 * @param triggered the triggered
		 * @param sensorValue the sensor value
		 * @param triggerTime  the trigger time
		 */
		void onHwSensorTriggered(PosSecurityManager psamMng, int triggered, byte[] sensorValue, byte[] triggerTime);
		
		/**
		 * On keyboard show.
		 *
		 * @param psamMng     the manager
		 * @param keyValueArray the key value array
		 * @param layoutType     the layout type
		 */
		void onKeyboardShow(PosSecurityManager psamMng, byte[] keyValueArray, int layoutType);
		
		/**
		 * On keyboard input.
		 *
		 * @param psamMng the manager
		 * @param keyValue  the key value
		 */
		void onKeyboardInput(PosSecurityManager psamMng, int keyValue);
		
		/**
		 * On hw self check ret.
		 *
		 * @param psamMng the manager
		 * @param status  the status
		 * @param retCode  the ret code
		 */
		void onHwSelfCheckRet(PosSecurityManager psamMng, int status, int retCode);
		
		/**
		 * On pin block ret.
		 *
		 * @param psamMng the manager
		 * @param retCode    the ret code
		 * @param pinBlock   the pin block
		 */
		void onPedPinBlockRet(PosSecurityManager psamMng, int retCode, byte[] pinBlock);
		
		/**
		 * On verify pin.
		 *
		 * @param psamMng the manager
		 * @param retCode    the ret code
		 * @param pinBlock   the pin block
		 */
		void onPedVerifyPin(PosSecurityManager psamMng, int retCode, byte[] pinBlock);
		
		/**
		 * On key management ret.
		 *
		 * @param psamMng the manager
		 * @param retCode  the ret code
		 */
		void onPedKeyManageRet(PosSecurityManager psamMng, int retCode);
		
		/**
		 * On info.
		 *
		 * @param psamMng the manager
		 * @param event    the event
		 * @param status  the status
		 */
		void onInfo(PosSecurityManager psamMng, int event, int status);
		
		/**
		 * On error.
		 *
		 * @param psampMng the manager
		 * @param error   the error
		 * @param status  the status
		 */
		void onError(PosSecurityManager psampMng, int error, int status);
	}
	
	/**
	 * Serves both as the registration list and as the lock that registerListener,
	 * unregisterListener and every dispatch loop synchronize on; entries keep registration order
	 * and the contains check keeps them free of duplicates.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	/**
	 * Created once per instance; the same object is passed to the service by close, startPinEntry
	 * and setSecureMode.
	 */
	private IBinder token;
	/**
	 * One callback instance is reused for every setListener call, so attaching again hands the
	 * service the same object.
	 */
	private SecurityCallback callback;
	
	/**
	 * Dispatches service events to the registered listeners.
	 */
	private class EventHandler extends Handler {
		
		/** The manager. */
		private PosSecurityManager manager;
		
		/**
		 * Instantiates a new event handler.
		 *
		 * @param manager  the manager
		 * @param mainLooper the looper events are handled on
		 */
		public EventHandler(PosSecurityManager manager, Looper mainLooper) {
			super(mainLooper);
			this.manager = manager;
		}
		

		/**
		 * Message codes are produced only by SecurityCallback: 1 comes from onStatusChanged, 2
		 * from onProgress, 3 from onDataReceived, 4 from onError, 5 from onResult, 6 from
		 * onResponse, 7 from onEvent, 8 from onComplete and 9 from onFinished.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle;
			switch (msg.what) {
				case 1:
					synchronized (listeners) {
						// Iterating a copy means a listener that registers or unregisters from
						// inside its callback (the monitor is reentrant) changes the real list
						// without breaking this loop with a ConcurrentModificationException.
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onInfo listener= " + listener+", msg.arg1= "+msg.arg1+", msg.arg2="+msg.arg2);
								listener.onInfo(manager, msg.arg1,msg.arg2);
							} catch (Exception e) {
								// Catching per listener lets the remaining listeners still receive
								// the event when one of them throws.
								Logger.error(TAG, "Listener for onInfo failed", e);
							}
						}
					};
					break;
					
				case 2:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onError listener= " + listener+", msg.arg1= "+msg.arg1+", msg.arg2="+msg.arg2);
								listener.onError(manager, msg.arg1,msg.arg2);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onError failed", e);
							}
						}
					};
					break;
					
				case 3:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onKeyboardShow listener= " + listener+", msg.arg1= "+msg.arg1);
								// arg1 here is the keyIndex given to onDataReceived, and the
								// listener receives it as layoutType.
								listener.onKeyboardShow(manager, (byte[])msg.obj, msg.arg1);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onKeyboardShow failed", e);
							}
						}
					};
					break;
					
				case 4:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onKeyboardInput listener= " + listener+", msg.arg1= "+msg.arg1);
								// arg1 is the errCode that SecurityCallback.onError posted under
								// code 4.
								listener.onKeyboardInput(manager, msg.arg1);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onKeyboardInput failed", e);
							}
						}
					};
					break;
					
				case 5:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onPedPinBlockRet listener= " + listener+", msg.arg1= "+msg.arg1);
								listener.onPedPinBlockRet(manager, msg.arg1, (byte[])msg.obj);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onPedPinBlockRet failed", e);
							}
						}
					};
					break;
					
				case 6:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onPedVerifyPin listener= " + listener+", msg.arg1= "+msg.arg1);
								listener.onPedVerifyPin(manager, msg.arg1, (byte[])msg.obj);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onPedVerifyPin failed", e);
							}
						}
					};
					break;
					
				case 7:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onHwSelfCheckRet listener= " + listener+", msg.arg1= "+msg.arg1);
								// arg1 and arg2 are the what and arg1 values from
								// SecurityCallback.onEvent, in that order.
								listener.onHwSelfCheckRet(manager, msg.arg1, msg.arg2);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onHwSelfCheckRet failed", e);
							}
						}
					};
					break;
					
				case 8:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onHwSensorTriggered listener= " + listener+", triggered= "+msg.arg1);
								// The bundle is unpacked inside the try for each listener, so a
								// missing or wrongly typed obj is logged once per listener instead
								// of escaping the handler.
								bundle = (Bundle)msg.obj;
								byte[] psamHwValue = bundle.getByteArray("sensorValue");
								byte[] psamHwTime = bundle.getByteArray("triggerTime");
								listener.onHwSensorTriggered(manager, msg.arg1, psamHwValue, psamHwTime);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onHwSensorTriggered failed", e);
							}
						}
					};
					break;
					
				case 9:
					synchronized (listeners) {
						for (Listener listener : new ArrayList<Listener>(listeners)) {
							try {
								if (DEBUG)
									Logger.debug(TAG, "onPedKeyManageRet listener= " + listener+", triggered= "+msg.arg1);
								// arg1 is the retValue from onFinished; arg2 is always 0 for this
								// code and is not read.
								listener.onPedKeyManageRet(manager, msg.arg1);
							} catch (Exception e) {
								Logger.error(TAG, "Listener for onPedKeyManageRet failed", e);
							}
						}
					};
					break;
					
				// Any other code is dropped silently.
				default:
					break;
			}
		}
	}

	
	/** The handler. */
	private PosSecurityManager.EventHandler handler;
	
	/**
	 * Every wrapper below follows the same pattern: a fresh proxy from service(), a direct
	 * forward, and -1 after printing the stack trace on RemoteException. A caller therefore cannot
	 * tell a failed remote call from a service that itself returned -1.
	 */
	public int sm2Sign(byte[] p1Input,byte[] p2Input,ApduResponse p3Input) {
		try {
			return service().signData(p1Input, p2Input, p3Input);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int sm2Digest(byte[] p1Input,byte[] p2Input,byte[] p3Input,ApduResponse p4Input) {
		try {
			// Forwards to the service's verifyMac with all four arguments in the order given.
			return service().verifyMac(p1Input, p2Input, p3Input, p4Input);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int sm2Decrypt(byte[] p1Data,byte[] p2Data, ApduResponse p3Data) {
		try {
			return service().verifySignature(p1Data, p2Data, p3Data);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int sm2Encrypt(byte[] inArr, byte[] arr2, ApduResponse arr3) {
		try {
			return service().calcMac(inArr, arr2, arr3);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int sm2Verify(byte[] p1Input,byte[] p2Input,byte[] p3Input) {
		try {
			return service().importKey(p1Input, p2Input, p3Input);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int sm3Digest(byte[] p1Input,ApduResponse p2Input) {
		try {
			return service().decryptBlock(p1Input, p2Input);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int executeCommand(byte[] p1Input,ApduResponse p2Input) {
		try {
			return service().encryptBlock(p1Input, p2Input);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int processPinBlock(int p1Input,int p2Input,byte[] coreArr,ApduResponse p2Data) {
		try {
			// The two ints and the array go out unchanged; the result is whatever readKeyBlock
			// returns.
			return service().readKeyBlock(p1Input, p2Input, coreArr, p2Data);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int close() {
		try {
			// Sends the shared token to checkBinder; no local state such as listeners or the
			// callback is changed.
			return service().checkBinder(token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int deleteAlias(String inData) {
		try {
			return service().removeKey(inData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int getVersion() {
		try {
			return service().getState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int loadCertificate(String inStr,ApduResponse resp) {
		try {
			return service().deleteKey(inStr, resp);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int computeHash(int cmdId,int algo,byte[] input,ApduResponse api) {
		try {
			return service().encryptData(cmdId, algo, input, api);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int startPinEntry(int inType,int inTimeout,int inFlag,int inLength,byte[] minant,String maxName) {
		try {
			// The shared token is appended after the caller's six arguments.
			return service().sendKeyData(inType, inTimeout, inFlag, inLength, minant, maxName,token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public int getSensorInfo(int patchFlag,ApduResponse install) {
		try {
			return service().queryKey(patchFlag, install);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public	int installKey(String inType,byte[] keyData) {
		try {
			return service().storeData(inType, keyData);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public	String[] listAliases(String installFlag) {
		try {
			return service().getNames(installFlag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Null here means the remote call failed; a successful call returns whatever array
		// getNames gives back.
		return null;
	}
	
	public int setKeyLayout(byte[] inType,int inTimeout) {
		try {
			return service().loadKey(inType, inTimeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int setTamperLevel(int inIndex,int inSpeed) {
		try {
			return service().setKeyIndex(inIndex,inSpeed);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	

	public int bindCallback(PedKeyInfo inType,PedKcvInfo inTimeout) {
		try {
			// Passes the two info objects straight to exchangeKeyInfo without inspecting them.
			return service().exchangeKeyInfo(inType,inTimeout);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	public void setSecureMode(boolean flag) {
		try {
			// Calls the service's own registerListener with the flag and the shared token; this is
			// separate from this class's Listener registration.
			service().registerListener(flag, token);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public void setKeyboardMode(int level) {
		try {
			// Returns nothing, so a RemoteException is visible only in the printed stack trace.
			service().setMode(level);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards service callbacks to the handler, which delivers them to the listeners.
	 */
	private class SecurityCallback extends IPosSecurityListener.ListenerStub {
		
		/**
		 * Each callback method checks handler because it stays null when no looper was found, and
		 * in that case the event is dropped.
		 */
		@Override
		public void onEvent(int what, int arg1) {
			if (handler!= null) {
				// Sent as code 7, which the handler delivers as onHwSelfCheckRet.
				handler.sendMessage(handler.obtainMessage(
						7, what, arg1));
			}
		}

		@Override
		public void onFinished(int retValue) {
			if (handler!= null) {
				handler.sendMessage(handler.obtainMessage(
						9, retValue, 0));
			}
		}

		@Override
		public void onResponse(int inprotIndex, byte[] stub) {
			if (handler!= null) {
				handler.sendMessage(handler.obtainMessage(
						6, inprotIndex, 0, stub));
			}
		}

		@Override
		public void onProgress(int inprotIndex, int what) {
			if (handler!= null) {
				// Code 2 reaches listeners through onError, with inprotIndex as error and what as
				// status.
				handler.sendMessage(handler.obtainMessage(
						2, inprotIndex, what));
			}
		}

		@Override
		public void onStatusChanged(int stat, int ret) {
			if (handler!= null) {
				handler.sendMessage(handler.obtainMessage(
						1, stat, ret));
			}
		}

		@Override
		public void onComplete(int psamHwStatus, byte[] psamHwValue, byte[] psamHwTime) {
			if (handler != null) {
				// A Message has one obj slot, so the two arrays travel in a Bundle. The keys must
				// match the ones read back under code 8.
				Bundle bundle = new Bundle();
				bundle.putByteArray("sensorValue", psamHwValue);
				bundle.putByteArray("triggerTime", psamHwTime);
				handler.sendMessage(handler.obtainMessage(8, psamHwStatus, 0, bundle));
			}
		}

		@Override
		public void onDataReceived(byte[] keyValueArray, int keyIndex) {
			if (handler!= null) {
				handler.sendMessage(handler.obtainMessage(
						3, keyIndex, 0, keyValueArray));
			}
		}

		@Override
		public void onError(int errCode) {
			if (handler!= null) {
				handler.sendMessage(handler.obtainMessage(
						4, errCode, 0));
			}
		}

		@Override
		public void onResult(int resMillis, byte[] arr) {
			if (handler != null) {
				// resMillis is carried in arg1 and later handed to onPedPinBlockRet as retCode.
				handler.sendMessage(handler.obtainMessage(
						5, resMillis, 0, arr));
			}
		}

		
	}
	
	private PosSecurityService service(){
		// The lookup runs on every call with no caching, so each operation uses whatever binder is
		// registered under that name at the time.
		return PosSecurityService.ServiceStub.asInterface(ServiceManager.getService("com.pos.service.security"));
	}
	
	private PosSecurityManager() {
		Looper looper;
		// Prefers the calling thread's looper, falls back to the main looper, and otherwise leaves
		// handler null, in which case callbacks drop events.
		if ((looper = Looper.myLooper()) != null) {
			handler = new PosSecurityManager.EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			handler = new PosSecurityManager.EventHandler(this, looper);
		} else {
			handler = null;
		}
		
		// The handler is assigned before the callback is attached, so events arriving during
		// setListener find a handler already in place.
		this.token = new Binder();
		this.callback = new SecurityCallback();
		try {
			// The callback is attached at construction even with no listeners, when the service
			// is available. Events that arrive while the list is empty are posted and then
			// ignored by the dispatch loops.
			PosSecurityService s = service();
			if (s != null) {
				// The null check lets construction finish when the service is not registered yet;
				// the callback is attached again once the first listener registers.
				s.setListener(callback);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		PrinterUtils.setTag("PosSecurityManager");
	}
	
	
	/**
	 * Gets the single instance of PosSecurityManager.
	 *
	 * @return single instance of PosSecurityManager
	 */
	public static PosSecurityManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Register a listener to receive security service events
	 *
	 * @param listener the listener
	 * @sa unregisterListener(Listener)
	 */
	public void registerListener(Listener listener) {
		synchronized(listeners){
			if (DEBUG)
				Logger.debug(TAG, "registerListener listener= "+listener);
			// A null listener or one already present is ignored; contains compares with equals.
			if (listener != null && !listeners.contains(listener)) {
				SecurityPolicy policy = SecurityPolicy.getInstance();
				// Without multi-listener support only the newest listener is kept
				if (!policy.isMultiListenerAllowed()) {
					// With a single-listener policy every registration replaces the previous one.
					// For example, after A then B the list holds only B, and its size of 1
					// triggers a reattach each time.
					listeners.clear();
				}

				// If the reattach below throws, the listener stays in the list; the failure is
				// only printed.
				listeners.add(listener);
				// The first listener (re)attaches the callback to the service
				if(listeners.size() == 1){
					try {
						service().setListener(callback);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Remove the supplied <code>listener</code> from the receiver's Listener
	 * list.
	 *
	 * @param listener the listener
	 * @sa registerListener(Listener)
	 */
	public void unregisterListener(Listener listener) {
		if (DEBUG)
			Logger.debug(TAG, "unregisterListener listener= "+listener);
		synchronized (listeners) {
			// An absent or null listener leaves the list unchanged. The callback stays attached to
			// the service, so later events are still posted and reach an empty loop.
			listeners.remove(listener);
		}
	}
	
}
