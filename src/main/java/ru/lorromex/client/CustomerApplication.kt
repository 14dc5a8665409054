/*
 * An Application subclass whose onCreate hands itself to CustomerAlerts.restoreFirebase when the
 * process starts.
 */
package ru.lorromex.client

import android.app.Application

class CustomerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        CustomerAlerts.restoreFirebase(this)
    }
}
