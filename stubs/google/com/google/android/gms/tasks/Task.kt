// Stand-in for the Google Play services Task API: a task that is already complete when it is
// handed out, with either a result or an exception, and that calls its listeners at once.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val result: T?, private val exception: Exception? = null) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }

    /** Throws the task's exception as exceptionType where it is one, as the real API does. */
    fun <X : Throwable> getResult(exceptionType: Class<X>): T? {
        if (exception == null) return result
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception)!!
        throw RuntimeException(exception)
    }
}
