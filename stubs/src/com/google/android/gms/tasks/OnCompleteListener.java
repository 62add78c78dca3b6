// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services Tasks API, as the
// FirebaseMessaging stand-in returns it); only what the app calls: onComplete, used as a lambda by
// FirebaseTokenUpdater.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
