/*
 * Declares the binder contract for reading device, organization and token strings from a remote
 * service. Both sides share one descriptor and numeric transaction codes. Stub is the receiving
 * side: it dispatches each incoming code to an abstract getter and writes the result into the
 * reply. asInterface gives callers either the local Stub or a SdkServiceProxy, which turns each
 * getter into a transaction with the same code. Default answers every getter with null and has no
 * binder.
 */
package app.eldalia.sdk.external;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkService extends IInterface {
    /**
     * Every proxy call writes this as the interface token, and the stub checks it before dispatch.
     * Both sides must use the identical string, or enforceInterface rejects the call.
     */
    String DESCRIPTOR = "app.eldalia.sdk.external.ISdkService";

    String getDeviceId() throws RemoteException;

    String getDeviceSerial() throws RemoteException;

    String getDeviceTitle() throws RemoteException;

    String[] getDeviceTags() throws RemoteException;

    String getOrgId() throws RemoteException;

    String getOrgTitle() throws RemoteException;

    String getOrgSlug() throws RemoteException;

    String getMacAddressFixed() throws RemoteException;

    String getMacAddressRandom() throws RemoteException;

    String getIsAuthenticated() throws RemoteException;

    String getAccessToken() throws RemoteException;

    String getRefreshToken() throws RemoteException;

    String getExpiresDateUtc() throws RemoteException;

    String getIsInitialized() throws RemoteException;

    String getFingerprint() throws RemoteException;

    abstract class Stub extends Binder implements ISdkService {
        public Stub() {
            // Registers this object as the local implementation for the descriptor. That is what
            // lets queryLocalInterface return it directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder; SdkServiceConnection treats that as an invalid service
         * and answers by starting retries.
         */
        public static ISdkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so calls go straight to
            // the object without parcels. Otherwise a proxy is built that marshals each call
            // through transact.
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof ISdkService) {
                return (ISdkService) iInterface;
            }
            return new SdkServiceProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only app-defined transaction codes carry the interface token. System codes such as
            // INTERFACE_TRANSACTION fall outside this range and arrive without one, so checking
            // them would fail.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                // Answers a descriptor query by writing the descriptor, which lets a client
                // confirm which interface the binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                // Each case mirrors one proxy method by code: the getter runs, writeNoException
                // marks success, then the result follows. This order matters because the proxy
                // reads the exception header before the value; for example, getDeviceId is code 2
                // on both sides.
                case 2: {
                    String _result = this.getDeviceId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 3: {
                    String _result = this.getDeviceSerial();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 4: {
                    String _result = this.getDeviceTitle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 5: {
                    // The tags array is written with writeStringArray to match the proxy's
                    // createStringArray; a null array travels as null.
                    String[] _result = this.getDeviceTags();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case 6: {
                    String _result = this.getOrgId();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 7: {
                    String _result = this.getOrgTitle();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 8: {
                    String _result = this.getOrgSlug();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 9: {
                    String _result = this.getMacAddressFixed();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 10: {
                    String _result = this.getMacAddressRandom();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 11: {
                    String _result = this.getIsAuthenticated();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 12: {
                    String _result = this.getAccessToken();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 13: {
                    String _result = this.getRefreshToken();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 14: {
                    String _result = this.getExpiresDateUtc();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Each getter's code must stay the same as in SdkServiceProxy. Changing one side
                // alone sends calls to the wrong getter or into the default branch.
                case 16: {
                    String _result = this.getIsInitialized();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 17: {
                    String _result = this.getFingerprint();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                // Unknown codes go to Binder.onTransact, which handles the platform's own codes
                // and otherwise reports the call as not handled.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }

    /**
     * A no-op implementation: every getter returns null, and asBinder returns null, so it has no
     * binder to hand to another process.
     */
    class Default implements ISdkService {
        
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getDeviceId() throws RemoteException {
            return null;
        }

        @Override
        public String getDeviceSerial() throws RemoteException {
            return null;
        }

        @Override
        public String getDeviceTitle() throws RemoteException {
            return null;
        }

        @Override
        public String[] getDeviceTags() throws RemoteException {
            return null;
        }

        @Override
        public String getOrgId() throws RemoteException {
            return null;
        }

        @Override
        public String getOrgTitle() throws RemoteException {
            return null;
        }

        @Override
        public String getOrgSlug() throws RemoteException {
            return null;
        }

        @Override
        public String getMacAddressFixed() throws RemoteException {
            return null;
        }

        @Override
        public String getMacAddressRandom() throws RemoteException {
            return null;
        }

        @Override
        public String getIsAuthenticated() throws RemoteException {
            return null;
        }

        @Override
        public String getAccessToken() throws RemoteException {
            return null;
        }

        @Override
        public String getRefreshToken() throws RemoteException {
            return null;
        }

        @Override
        public String getExpiresDateUtc() throws RemoteException {
            return null;
        }

        @Override
        public String getIsInitialized() throws RemoteException {
            return null;
        }

        @Override
        public String getFingerprint() throws RemoteException {
            return null;
        }
    }
}
