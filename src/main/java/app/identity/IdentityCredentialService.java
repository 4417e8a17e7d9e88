/*
 * Describes the identity credential service and how a client calls it over binder. asInterface
 * turns a raw IBinder into a usable service. IdentityCredentialServiceProxy writes each call as a
 * transaction holding the caller's callbacks binder followed by the request object. The methods
 * return nothing, and results are delivered through the IdentityCredentialCallbacks passed in.
 */
package app.identity;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.identitycredentials.ClearRegistryRequest;
import com.google.android.gms.identitycredentials.GetCredentialRequest;
import com.google.android.gms.identitycredentials.RegistrationRequest;

import annotation.NonNull;

import binder.BaseProxy;
import binder.BaseStub;
import binder.ParcelCodec;

public interface IdentityCredentialService extends IInterface {
    void clearRegistry(@NonNull IdentityCredentialCallbacks identityCredentialCallbacks, @NonNull ClearRegistryRequest clearRegistryRequest) throws RemoteException;

    void getCredential(@NonNull IdentityCredentialCallbacks identityCredentialCallbacks, @NonNull GetCredentialRequest getCredentialRequest) throws RemoteException;

    void register(@NonNull IdentityCredentialCallbacks identityCredentialCallbacks, @NonNull RegistrationRequest registrationRequest) throws RemoteException;

    public static abstract class IdentityCredentialServiceStub extends BaseStub implements IdentityCredentialService {
        @NonNull
        public static IdentityCredentialService asInterface(@NonNull IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            if (queryLocalInterface instanceof IdentityCredentialService) {
                return (IdentityCredentialService) queryLocalInterface;
            }
            return new IdentityCredentialServiceProxy(iBinder);
        }

        protected IdentityCredentialServiceStub() {
            super(null);
        }

        /**
         * Each method obtains a data parcel from BaseProxy, writes the arguments and sends them
         * with a fixed transaction code. No reply values are read.
         */
        public static class IdentityCredentialServiceProxy extends BaseProxy implements IdentityCredentialService {
            public IdentityCredentialServiceProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialService");
            }

            @Override
            public void getCredential(@NonNull IdentityCredentialCallbacks identityCredentialCallbacks, @NonNull GetCredentialRequest getCredentialRequest) throws RemoteException {
                Parcel data = obtainData();
                // The callbacks binder is written before the request, so the receiving service
                // must read them in the same order.
                ParcelCodec.writeStrongInterface(data, identityCredentialCallbacks);
                ParcelCodec.writeTypedObject(data, getCredentialRequest);
                // Transaction codes do not follow declaration order: getCredential is 1, register
                // is 2 and clearRegistry is 3. They are also a separate numbering from the
                // callback codes 1 to 5.
                sendTransaction(1, data);
            }

            @Override
            public void clearRegistry(@NonNull IdentityCredentialCallbacks identityCredentialCallbacks, @NonNull ClearRegistryRequest clearRegistryRequest) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeStrongInterface(data, identityCredentialCallbacks);
                ParcelCodec.writeTypedObject(data, clearRegistryRequest);
                sendTransaction(3, data);
            }

            @Override
            public void register(@NonNull IdentityCredentialCallbacks identityCredentialCallbacks, @NonNull RegistrationRequest registrationRequest) throws RemoteException {
                Parcel data = obtainData();
                ParcelCodec.writeStrongInterface(data, identityCredentialCallbacks);
                ParcelCodec.writeTypedObject(data, registrationRequest);
                sendTransaction(2, data);
            }
        }
    }
}
