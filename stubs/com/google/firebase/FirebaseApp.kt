/*
 * Stand-in for Firebase's FirebaseApp (not the real SDK, which can't be had here): keeps the
 * default app that initializeApp configured, in memory, for this process.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp = synchronized(apps) {
            apps.firstOrNull() ?: FirebaseApp(options).also { apps += it }
        }

        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps.firstOrNull() ?: throw IllegalStateException("Default FirebaseApp is not initialized")
        }
    }
}
