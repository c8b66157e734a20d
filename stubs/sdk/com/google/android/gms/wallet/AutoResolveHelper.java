// Stand-in for Google Pay (com.google.android.gms:play-services-wallet): AutoResolveHelper. When the
// task ends, its result (RESULT_OK with the result in the intent), a failure (RESULT_ERROR with the
// status) or a cancel (RESULT_CANCELED) is delivered to the activity's onActivityResult through
// Activity.createPendingResult, as the real helper does.
package com.google.android.gms.wallet;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class AutoResolveHelper {
    public static final int RESULT_ERROR = 1;
    private static final String EXTRA_STATUS = "com.google.android.gms.common.api.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    public static <TResult extends AutoResolvableResult> void resolveTask(Task<TResult> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            Intent data = new Intent();
            int resultCode;
            if (done.isCanceled()) {
                resultCode = Activity.RESULT_CANCELED;
            } else if (done.isSuccessful()) {
                resultCode = Activity.RESULT_OK;
                TResult result = done.getResult();
                if (result != null) {
                    result.putIntoIntent(data);
                }
            } else {
                // A failed task always comes back as RESULT_ERROR with its status here; the real
                // helper would first start the resolution of a ResolvableApiException and show its
                // screen.
                resultCode = RESULT_ERROR;
                Exception error = done.getException();
                Status status = error instanceof ApiException
                        ? new Status(((ApiException) error).getStatusCode(), error.getMessage())
                        : new Status(CommonStatusCodes.INTERNAL_ERROR, error == null ? null : error.getMessage());
                putStatusIntoIntent(data, status);
            }
            try {
                PendingIntent pending = activity.createPendingResult(requestCode, new Intent(), PendingIntent.FLAG_ONE_SHOT);
                pending.send(activity, resultCode, data);
            } catch (PendingIntent.CanceledException ignored) {
            }
        });
    }

    public static void putStatusIntoIntent(Intent data, Status status) {
        if (status != null) {
            data.putExtra(EXTRA_STATUS, status);
        }
    }

    public static Status getStatusFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getParcelableExtra(EXTRA_STATUS);
    }
}
