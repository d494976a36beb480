// Stand-in for Google Play services tasks (com.google.android.gms.tasks), used because the Firebase it
// belongs to needs a push server that can't be had (see FirebaseInstanceId.kt). A task made complete,
// with a result or an exception; a listener added is called at once.
package com.google.android.gms.tasks

class Task<TResult>(val result: TResult?, val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
