/*
 * Carries an int level and a String message across Binder. asInterface gives callers either the
 * same-process object directly or a Proxy, which packs the descriptor token, level and message
 * into a Parcel and sends it one-way. The receiving Stub's onTransact checks the token and unpacks
 * the values into onEvent. When the remote side reports the transaction unhandled, Proxy falls
 * back to a shared default set once through setDefaultImpl.
 */
package intf.xrdi.arborinsightsclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IArborInsightsCallback extends IInterface
{

  void onEvent(int level, String message) throws RemoteException;

  public static abstract class Stub extends Binder implements IArborInsightsCallback
  {
    private static final String DESCRIPTOR = "intf.xrdi.arborinsightsclient.IArborInsightsCallback";

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    public static IArborInsightsCallback asInterface(IBinder binder)
    {
      // A null binder gives a null interface rather than a Proxy.
      if (binder == null) {
        return null;
      }
      // Non-null only when the Stub lives in this process, so calls skip parceling.
      IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
      if (iin != null && iin instanceof IArborInsightsCallback) {
        return (IArborInsightsCallback)iin;
      }
      return new Proxy(binder);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
      switch (code) {
        case INTERFACE_TRANSACTION: reply.writeString(DESCRIPTOR); return true;
        case TRANSACTION_onEvent:
          // Rejects a parcel whose leading token differs; the reads then take the int before the
          // String, the order Proxy writes them.
          data.enforceInterface(DESCRIPTOR);
          onEvent(data.readInt(), data.readString());
          return true;
  
      }
      return super.onTransact(code, data, reply, flags);
    }
  
    static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION + 0;
    
    public static boolean setDefaultImpl(IArborInsightsCallback impl) {
      // A second call throws even with null; a first call with null stores nothing and returns
      // false.
      if (Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      } 
      if (impl != null) {
        Proxy.sDefaultImpl = impl;
        return true;
      } 
      return false;
    }
    
    public static IArborInsightsCallback getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }
    
    private static class Proxy implements IArborInsightsCallback {
        private IBinder mRemote;
        public static IArborInsightsCallback sDefaultImpl;
        
        Proxy(IBinder remote) {
          mRemote = remote;
        }
        
        public IBinder asBinder() {
          return mRemote;
        }
        
        public String getInterfaceDescriptor() {
          return DESCRIPTOR;
        }

        public void onEvent(int level, String message) throws RemoteException {
          Parcel parcel = Parcel.obtain();
          try {
              parcel.writeInterfaceToken(DESCRIPTOR);
              parcel.writeInt(level);
              parcel.writeString(message);
              // One-way with no reply parcel, so this returns without waiting for the receiver to
              // run onEvent.
              boolean handled = mRemote.transact(Stub.TRANSACTION_onEvent, parcel, null, FLAG_ONEWAY);
              if(!handled){
                  if(getDefaultImpl() != null) {
                      getDefaultImpl().onEvent(level, message);
                      return;
                  }
              }
          } finally {
            // Runs on every exit, including the fallback return, so the obtained parcel is always
            // recycled.
            parcel.recycle();
          }
        }
    }
  }

  public static class Default implements IArborInsightsCallback
  {

    public void onEvent(int level, String message) throws RemoteException
    {
    }

    public IBinder asBinder() {
      return null;
    }
  }
}
