/*
 * Stand-in for Firebase's RemoteMessage (not the real SDK): the data map of one delivered message.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
