/*
 * Binder that keeps a weak reference to a service, stored by onBind and read back by getService.
 */
package com.bd.android.shared.services

import android.os.Binder
import java.lang.ref.WeakReference

class ServiceBinder<T> : Binder() {
    private var weakService: WeakReference<T>? = null

    fun onBind(service: T) {
        weakService = WeakReference(service)
    }

    fun getService(): T? {
        // Returns null if onBind was never called or the service has been garbage collected.
        return weakService?.get()
    }
}
