/*
 * Holds one optional success handler and one failure handler; create runs a builder block on a new
 * instance to set them, then returns it.
 */
package com.zalmevik.hismartsdk.service

class Callback<T> {
    internal var onSuccess: ((T) -> Unit)? = null
    internal var onFailure: ((FailureBean) -> Unit)? = null

    fun success(onSuccess: (T) -> Unit) {
        this.onSuccess = onSuccess
    }

    fun failure(onFailure: (FailureBean) -> Unit) {
        this.onFailure = onFailure
    }

    companion object {
        fun <T> create(init: Callback<T>.() -> Unit): Callback<T> {
            val callback = Callback<T>()
            callback.init()
            return callback
        }
    }
}
