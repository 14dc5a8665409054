/*
 * Stand-in for Firebase's FirebaseOptions (not the real SDK): the four values the app's push
 * config gives, set through the builder.
 */
package com.google.firebase

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String,
    val gcmSenderId: String,
) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var projectId = ""
        private var gcmSenderId = ""

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setProjectId(value: String) = apply { projectId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        fun build() = FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId)
    }
}
