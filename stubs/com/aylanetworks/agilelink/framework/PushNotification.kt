// Stand-in for the vendor framework's push registration: keeps this phone's push token and the
// accounts registered on it, and hands the cloud's push messages for them to the app's receiver.
package com.aylanetworks.agilelink.framework

import java.util.concurrent.CopyOnWriteArraySet

object PushNotification {
    @JvmField
    var _registrationId: String = ""

    /** Accounts whose device notifications go to this phone. */
    val registeredEmails = CopyOnWriteArraySet<String>()

    /** Where this phone's push messages are delivered (the app's push service). */
    @Volatile
    var receiver: ((Map<String, String>) -> Unit)? = null

    fun storeRegistrationToken(token: String) {
        _registrationId = token
    }

    fun send(emails: Set<String>, data: Map<String, String>) {
        val signedIn = AMAPCore.sharedInstance().currentUser.email
        if (signedIn in emails && signedIn in registeredEmails) receiver?.invoke(data)
    }
}
