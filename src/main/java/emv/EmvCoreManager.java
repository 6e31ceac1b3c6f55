/*
 * Gives one process-wide access point to the EMV core system service found under the name
 * "com.pos.service.emvcore", and forwards card-event callbacks from that service to local
 * listeners. Most public methods fetch the service proxy afresh and make one remote call. When a
 * call throws RemoteException, the method prints the stack trace and returns a sentinel: -1, -1L,
 * null, or nothing for void methods. Events reach CallbackStub on the service side, are turned
 * into Handler messages, and are fanned out by EventHandler on a looper thread to the EmvListener
 * list. That list is guarded by its own monitor.
 */
package emv;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;

import logging.BuildConfig;
import logging.Logger;
import policy.SecurityPolicy;
import common.PrinterUtils;

import java.util.ArrayList;

public class EmvCoreManager
{
  /**
   * Distinct single-bit values (1, 2, 4), so several can be OR-ed into one int and tested with &.
   * They are public and not final, so any caller can reassign them.
   */
  public static int FLAG_INFO = 1;
  public static int FLAG_ERROR = 2;
  public static int FLAG_CARD = 4;
  /**
   * Fixed once at class load from BuildConfig.DEBUG. It only gates the debug log lines in listener
   * registration and event dispatch.
   */
  private static final boolean DEBUG;
  private static EmvCoreManager INSTANCE;
  /**
   * Created once in the constructor and used only as the token passed to unregisterCallback.
   */
  private IBinder binder;
  /**
   * Stays null when the constructing thread has no looper and there is no main looper. In that
   * case every incoming service event is dropped in CallbackStub.
   */
  private EventHandler handler;
  /**
   * Every read and write synchronizes on this list object, both in registration and in
   * EventHandler dispatch.
   */
  private ArrayList<EmvListener> listeners;
  private CallbackStub callback;

  /**
   * DEBUG is assigned before INSTANCE is built, so the constructor and anything it triggers
   * already see the final flag. The constructor runs on whichever thread first initializes the
   * class, and that thread decides which looper receives events.
   */
  static
  {
    DEBUG = BuildConfig.DEBUG;

    INSTANCE = new EmvCoreManager();
  }

  private EmvCoreManager()
  {
    this.listeners = new ArrayList<EmvListener>();

    // Prefers the looper of the initializing thread and falls back to the main looper. The
    // listener callbacks later run on the thread of the chosen looper.
    Looper looper = Looper.myLooper();
    if (looper != null)
      this.handler = new EventHandler(this, looper);
    else
    {
      Looper mainLooper = Looper.getMainLooper();
      if (mainLooper != null)
        this.handler = new EventHandler(this, mainLooper);
      else
        this.handler = null;
    }

    this.binder = new Binder();
    this.callback = new CallbackStub();
    // Registers the callback with the service as soon as the singleton exists. If the service is
    // not found yet, registration is skipped here and happens again in registerListener once the
    // listener list reaches one entry.
    try
    {
      EmvService localService = getService();
      if (localService != null)
        localService.registerCallback(this.callback);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }

    PrinterUtils.init("PosEmvCoreManager");
  }

  /**
   * The instance is created eagerly in the static block, so this never returns null and needs no
   * locking.
   */
  public static EmvCoreManager getInstance()
  {
    return INSTANCE;
  }

  /**
   * Looks the service up by name on every call instead of caching it, so each call uses the binder
   * currently registered under that name. The generated asInterface returns null when the lookup
   * yields null.
   */
  private EmvService getService()
  {
    return EmvService.Stub.asInterface(ServiceManager.getService("com.pos.service.emvcore"));
  }

  /**
   * Typical wrapper: it forwards to the remote method and returns -1 if the call throws
   * RemoteException. A caller must therefore treat -1 as a possible transport failure as well as a
   * service result.
   */
  public int getState()
  {
    try
    {
      return getService().getState();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Returns null both when the remote call fails and when the service itself returns null.
   */
  public byte[] readData(int paramInt)
  {
    try
    {
      return getService().readData(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public int getStatus()
  {
    try
    {
      return getService().getStatus();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * A failed remote reset is only printed, so the caller gets no signal that it did not happen.
   */
  public void reset()
  {
    try
    {
      getService().reset();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int queryParam(int paramInt1, int paramInt2)
  {
    try
    {
      return getService().queryParam(paramInt1, paramInt2);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int checkParam(int paramInt1, int paramInt2, int paramInt3)
  {
    try
    {
      return getService().checkParam(paramInt1, paramInt2, paramInt3);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public void setOption(int paramInt)
  {
    try
    {
      getService().setOption(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public void setMode(int paramInt)
  {
    try
    {
      getService().setMode(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public void setFlag(int paramInt)
  {
    try
    {
      getService().setFlag(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public void setLevel(int paramInt)
  {
    try
    {
      getService().setLevel(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The TermInfo is sent across the process boundary through its writeToParcel layout, so both
   * sides must agree on that field order.
   */
  public void setTermInfo(TermInfo paramTermInfo)
  {
    try
    {
      getService().setTermInfo(paramTermInfo);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int setParam(EmvParam paramEmvParam)
  {
    try
    {
      return getService().setParam(paramEmvParam);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public void setTimeout(int paramInt)
  {
    try
    {
      getService().setTimeout(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int getVersion()
  {
    try
    {
      return getService().getVersion();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getCount()
  {
    try
    {
      return getService().getCount();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getResult()
  {
    try
    {
      return getService().getResult();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * The failure sentinel here is -1L, matching the long return type.
   */
  public long getTimestamp()
  {
    try
    {
      return getService().getTimestamp();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1L;
  }

  public byte[] getBuffer()
  {
    try
    {
      return getService().getBuffer();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public int getTag()
  {
    try
    {
      return getService().getTag();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getType()
  {
    try
    {
      return getService().getType();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getSlot()
  {
    try
    {
      return getService().getSlot();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public void sendData(byte[] paramArray)
  {
    try
    {
      getService().sendData(paramArray);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int getErrorCode()
  {
    try
    {
      return getService().getErrorCode();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getIndex()
  {
    try
    {
      return getService().getIndex();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Hands the listener straight to the service. It does not touch the local EmvListener list used
   * by registerListener.
   */
  public int bindListener(EmvServiceListener paramEmvListener)
  {
    try
    {
      return getService().bindListener(paramEmvListener);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int addApplication(ByteDump paramByteDump)
  {
    try
    {
      return getService().addApplication(paramByteDump);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getCapacity()
  {
    try
    {
      return getService().getCapacity();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getSlotCount()
  {
    try
    {
      return getService().getSlotCount();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Adds a local listener unless it is null or already present, with equality judged by
   * contains/equals. When the policy forbids multiple listeners, the new one replaces all others.
   * For example, with [A] and B registered under a single-listener policy, the list becomes [B].
   * Because the size is then 1, the callback is registered with the service again.
   */
  public void registerListener(EmvListener paramEmvListener)
  {
    if (DEBUG)
      Logger.debug("PosEmvCoreManager", "registerListener listener= " + paramEmvListener);
    synchronized (this.listeners)
    {
      if ((paramEmvListener != null) && (!this.listeners.contains(paramEmvListener)))
      {
        if (!SecurityPolicy.getInstance().isMultiListenerAllowed())
            this.listeners.clear();

        this.listeners.add(paramEmvListener);

        // Registration with the service happens only when the list holds exactly one entry after
        // the add. That covers the first listener and every replacement under the single-listener
        // policy.
        if (this.listeners.size() == 1)
        {
          try
          {
            getService().registerCallback(this.callback);
          }
          catch (RemoteException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
  }

  public int getFlags()
  {
    try
    {
      return getService().getFlags();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Removes by equals and silently ignores a listener that is not present. The service-side
   * callback registration is left as it is, even when the list becomes empty.
   */
  public void unregisterListener(EmvListener paramEmvListener)
  {
    synchronized (this.listeners)
    {
      if (DEBUG)
        Logger.debug("PosEmvCoreManager", "unregisterListener listener= " + paramEmvListener);
      this.listeners.remove(paramEmvListener);
    }
  }

  public int getRecordCount(int paramInt)
  {
    try
    {
      return getService().getRecordCount(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public void clearCache()
  {
    try
    {
      getService().clearCache();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int getPinState()
  {
    try
    {
      return getService().getPinState();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int setRange(int mode, int timeout)
  {
    try
    {
      return getService().setRange(mode, timeout);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public void flush()
  {
    try
    {
      getService().flush();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int getLength()
  {
    try
    {
      return getService().getLength();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Sends the manager's own Binder token, created in the constructor, to the service.
   */
  public void unregisterCallback()
  {
    try
    {
      getService().unregisterCallback(this.binder);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
  }

  public int getCounter()
  {
    try
    {
      return getService().getCounter();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public String getName(int paramInt)
  {
    try
    {
      return getService().getName(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public int verify(byte[] paramArray)
  {
    try
    {
      return getService().verify(paramArray);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getIndexCount()
  {
    try
    {
      return getService().getIndexCount();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Returns null on RemoteException or when the service returns null.
   */
  public ByteDump[] getApplications()
  {
    try
    {
      return getService().getApplications();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public byte[] getOutput()
  {
    try
    {
      return getService().getOutput();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public TermInfo getTermInfo()
  {
    try
    {
      return getService().getTermInfo();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public EmvParam getMerchParam()
  {
    try
    {
      return getService().getMerchParam();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public byte[] readTlv(int paramInt)
  {
    try
    {
      return getService().readTlv(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public int setKeyValue(String key, String value)
  {
    try
    {
      return getService().setKeyValue(key, value);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Forwards all eight arguments unchanged and in the same order to the service. On
   * RemoteException it returns -1.
   */
  public int processTransaction(int type, byte[] amount, byte[] otherAmount, int paramInt2, byte[] paramArrayOfByte3, int paramInt3, byte[] paramArrayOfByte4, int paramInt4)
  {
    try
    {
      return getService().processTransaction(type, amount, otherAmount, paramInt2, paramArrayOfByte3, paramInt3, paramArrayOfByte4, paramInt4);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int selectApp(String paramString)
  {
    try
    {
      return getService().selectApp(paramString);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public int getRemaining()
  {
    try
    {
      return getService().getRemaining();
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return -1;
  }

  public String getLabel(int paramInt)
  {
    try
    {
      return getService().getLabel(paramInt);
    }
    catch (RemoteException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Receives events from the service and only posts messages, so listener code runs on the
   * handler's looper thread, not on the thread that delivered the call. It uses message codes 1, 2
   * and 3, and if handler is null every event is discarded.
   */
  private class CallbackStub extends EmvCallback.CallbackBase
  {
    private CallbackStub()
    {
    }

    @Override
    public void onInfo(int info, int arg)
    {
      if (EmvCoreManager.this.handler != null)
        EmvCoreManager.this.handler.sendMessage(EmvCoreManager.this.handler.obtainMessage(1, info, arg));
    }

    @Override
    public void onError(int error, int arg)
    {
      if (EmvCoreManager.this.handler != null)
      {
        EmvCoreManager.this.handler.sendMessage(EmvCoreManager.this.handler.obtainMessage(2, error, arg));
      }
    }

    @Override
    public void onCardDetected(int event)
    {
      if (EmvCoreManager.this.handler != null)
        EmvCoreManager.this.handler.sendMessage(EmvCoreManager.this.handler.obtainMessage(3, event, 0));
    }
  }

  /**
   * owner is the manager instance given to each listener callback as its first argument.
   */
  private class EventHandler extends Handler
  {
    private EmvCoreManager owner;

    public EventHandler(EmvCoreManager owner, Looper looper)
    {
      super(looper);
      this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // 1 = info, 2 = error, 3 = card detected, as sent by CallbackStub
      switch (msg.what)
      {
      case 1:
        synchronized (EmvCoreManager.this.listeners)
        {
          // Iterates over a copy, so a listener that calls unregisterListener or registerListener
          // from inside its callback does not change the list being iterated. That is possible
          // because the monitor is reentrant on this thread.
          for (EmvListener localEmvListener : new ArrayList<EmvListener>(EmvCoreManager.this.listeners))
            try
            {
              if (EmvCoreManager.DEBUG)
                Logger.debug("PosEmvCoreManager", "onInfo listener= " + localEmvListener);
              localEmvListener.onInfo(this.owner, msg.arg1, msg.arg2);
            }
            catch (Exception localException1)
            {
              // Catching per listener means one throwing listener is logged and the rest are still
              // notified.
              Logger.error("PosEmvCoreManager", "Listener for onInfo failed", localException1);
            }
        }
        break;
      case 2:
        synchronized (EmvCoreManager.this.listeners)
        {
          for (EmvListener localEmvListener : new ArrayList<EmvListener>(EmvCoreManager.this.listeners))
            try
            {
              if (EmvCoreManager.DEBUG)
                Logger.debug("PosEmvCoreManager", "onError listener= " + localEmvListener);
              localEmvListener.onError(this.owner, msg.arg1, msg.arg2);
            }
            catch (Exception localException2)
            {
              Logger.error("PosEmvCoreManager", "Listener for onError failed", localException2);
            }
        }
        break;
      case 3:
        synchronized (EmvCoreManager.this.listeners)
        {
          for (EmvListener localEmvListener : new ArrayList<EmvListener>(EmvCoreManager.this.listeners))
            try
            {
              if (EmvCoreManager.DEBUG)
                Logger.debug("PosEmvCoreManager", "onCardDetected listener= " + localEmvListener);
              localEmvListener.onCardDetected(this.owner, msg.arg1);
            }
            catch (Exception localException3)
            {
              Logger.error("PosEmvCoreManager", "Listener for onCardDetected failed", localException3);
            }
        }
        break;
      }
    }
  }

  /**
   * Callbacks run on the looper thread chosen in the constructor, one message at a time, while the
   * listener list lock is held.
   */
  public static abstract interface EmvListener
  {
    public abstract void onInfo(EmvCoreManager paramEmvCoreManager, int paramInt1, int paramInt2);

    public abstract void onError(EmvCoreManager paramEmvCoreManager, int paramInt1, int paramInt2);

    public abstract void onCardDetected(EmvCoreManager paramEmvCoreManager, int paramInt);
  }
}
