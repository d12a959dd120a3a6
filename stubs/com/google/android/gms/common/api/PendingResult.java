// Stand-in for Google Play services' PendingResult: a Result handed to its callback on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
