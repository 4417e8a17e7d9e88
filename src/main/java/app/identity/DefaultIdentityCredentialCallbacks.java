/*
 * Gives every identity credential callback a default body that null-checks the status and then
 * throws UnsupportedOperationException. Subclasses override only the callbacks they expect to
 * receive, so a result that arrives on any other callback fails loudly instead of being silently
 * dropped. Transaction decoding is inherited from IdentityCredentialCallbacksStub, which reads the
 * binder call and invokes these methods.
 */
package app.identity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.identitycredentials.ClearRegistryResponse;
import com.google.android.gms.identitycredentials.PendingGetCredentialHandle;
import com.google.android.gms.identitycredentials.PendingImportCredentialsHandle;
import com.google.android.gms.identitycredentials.RegisterExportResponse;
import com.google.android.gms.identitycredentials.RegistrationResponse;

import annotation.NonNull;

import runtime.NullChecks;

import nullness.NullableAnnotation;

public abstract class DefaultIdentityCredentialCallbacks extends IdentityCredentialCallbacks.IdentityCredentialCallbacksStub {
    @Override
    public void onPendingGetCredential(@NonNull Status status, @NullableAnnotation PendingGetCredentialHandle pendingGetCredentialHandle) {
        // The status goes through the null check before the unconditional throw. None of these
        // defaults inspect the nullable response argument.
        NullChecks.checkNotNullParameter(status, "status");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRegistration(@NonNull Status status, @NullableAnnotation RegistrationResponse registrationResponse) {
        NullChecks.checkNotNullParameter(status, "status");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onClearRegistry(@NonNull Status status, @NullableAnnotation ClearRegistryResponse clearRegistryResponse) {
        NullChecks.checkNotNullParameter(status, "status");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onRegisterExport(@NonNull Status status, @NullableAnnotation RegisterExportResponse registerExportResponse) {
        NullChecks.checkNotNullParameter(status, "status");
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPendingImport(@NonNull Status status, @NullableAnnotation PendingImportCredentialsHandle pendingImportCredentialsHandle) {
        NullChecks.checkNotNullParameter(status, "status");
        throw new UnsupportedOperationException();
    }
}
