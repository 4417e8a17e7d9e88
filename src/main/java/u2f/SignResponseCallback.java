/*
 * Receives the sign outcome from the service and settles the pending task. Each result hands the
 * status and the returned intent, wrapped in a PendingIntentResult, to TaskUtil, which either
 * completes the task with that result or fails it.
 */
package u2f;

import android.app.PendingIntent;
import android.os.RemoteException;

import apicall.TaskUtil;

import com.google.android.gms.common.api.Status;

import tasks.TaskCompletionSource;

import u2fservice.PendingIntentResult;
import u2fservice.U2fCallback;

/**
 * {@link U2fCallback} implementation for a Fido U2F sign response.
 */
public final class SignResponseCallback
        extends U2fCallback {

    public final TaskCompletionSource<U2fPendingResult>
            completer;

    public SignResponseCallback(
            FidoU2fClient client,
            TaskCompletionSource<U2fPendingResult> completer) {
        this.completer = completer;
    }

    @Override
    public final void onResult(Status status,
                        PendingIntent pendingIntent)
            throws RemoteException {
        // The wrapper is built before the status is examined, so it exists even when TaskUtil ends
        // up failing the task.
        TaskUtil.setResultOrApiException(status, new PendingIntentResult(pendingIntent), completer);
    }
}
