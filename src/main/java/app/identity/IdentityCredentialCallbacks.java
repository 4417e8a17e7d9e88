/*
 * Declares the five callbacks through which identity credential results come back over binder,
 * each carrying a Status and a response that may be null. IdentityCredentialCallbacksStub is the
 * receiving side. Its dispatchTransaction reads the two arguments for the given transaction code
 * from the incoming Parcel, calls enforceNoDataAvail, and then invokes the matching abstract
 * method. A subclass such as DefaultIdentityCredentialCallbacks supplies those methods.
 */
package app.identity;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.identitycredentials.ClearRegistryResponse;
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle;
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle;
import com.google.android.gms.identitycredentials.RegisterExportResponse;
import com.google.android.gms.identitycredentials.RegistrationResponse;

import annotation.NonNull;
import annotation.Nullable;

import binder.BaseStub;
import binder.ParcelCodec;

public interface IdentityCredentialCallbacks extends IInterface {
    void onClearRegistry(@NonNull Status status, @Nullable ClearRegistryResponse clearRegistryResponse) throws RemoteException;

    void onPendingGetCredential(@NonNull Status status, @Nullable PendingGetCredentialHandle pendingGetCredentialHandle) throws RemoteException;

    void onPendingImport(@NonNull Status status, @Nullable PendingImportCredentialsHandle pendingImportCredentialsHandle) throws RemoteException;

    void onRegisterExport(@NonNull Status status, @Nullable RegisterExportResponse registerExportResponse) throws RemoteException;

    void onRegistration(@NonNull Status status, @Nullable RegistrationResponse registrationResponse) throws RemoteException;

    /**
     * Subclasses implement the five callbacks. The stub itself only maps transaction codes to them
     * and passes the interface descriptor to BaseStub.
     */
    public static abstract class IdentityCredentialCallbacksStub extends BaseStub implements IdentityCredentialCallbacks {
        // Routes incoming transaction codes 1-5 to the matching callback
        @Override
        public boolean dispatchTransaction(int code, @NonNull Parcel parcel, @NonNull Parcel reply, int flags) throws RemoteException {
            // Code mapping: 1 is pending get credential, 2 is registration, 3 is clear registry, 4
            // is pending import and 5 is register export. Any other code, such as 6, falls through
            // every check and returns false without reading the parcel.
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != 5) {
                                return false;
                            }
                            // Arguments must be read in the order the sender wrote them, Status
                            // first and then the response, because each read advances the parcel
                            // position.
                            Status status = (Status) ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                            RegisterExportResponse registerExportResponse = (RegisterExportResponse) ParcelCodec.readTypedObject(parcel, RegisterExportResponse.CREATOR);
                            // enforceNoDataAvail runs after both reads and before the callback, so
                            // the callback is only invoked once decoding of this transaction is
                            // complete.
                            enforceNoDataAvail(parcel);
                            onRegisterExport(status, registerExportResponse);
                        } else {
                            Status status2 = (Status) ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                            PendingImportCredentialsHandle pendingImportCredentialsHandle = (PendingImportCredentialsHandle) ParcelCodec.readTypedObject(parcel, PendingImportCredentialsHandle.CREATOR);
                            enforceNoDataAvail(parcel);
                            onPendingImport(status2, pendingImportCredentialsHandle);
                        }
                    } else {
                        Status status3 = (Status) ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                        ClearRegistryResponse clearRegistryResponse = (ClearRegistryResponse) ParcelCodec.readTypedObject(parcel, ClearRegistryResponse.CREATOR);
                        enforceNoDataAvail(parcel);
                        onClearRegistry(status3, clearRegistryResponse);
                    }
                } else {
                    Status status4 = (Status) ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                    RegistrationResponse registrationResponse = (RegistrationResponse) ParcelCodec.readTypedObject(parcel, RegistrationResponse.CREATOR);
                    enforceNoDataAvail(parcel);
                    onRegistration(status4, registrationResponse);
                }
            } else {
                Status status5 = (Status) ParcelCodec.readTypedObject(parcel, Status.CREATOR);
                PendingGetCredentialHandle pendingGetCredentialHandle = (PendingGetCredentialHandle) ParcelCodec.readTypedObject(parcel, PendingGetCredentialHandle.CREATOR);
                enforceNoDataAvail(parcel);
                onPendingGetCredential(status5, pendingGetCredentialHandle);
            }
            // Every handled code reaches this line. Nothing is written to reply.
            return true;
        }

        /**
         * Identifies this binder as the identity credential callbacks interface. The string must
         * stay identical to the one the other process uses for the same interface.
         */
        public IdentityCredentialCallbacksStub() {
            super("com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks");
        }
    }
}
