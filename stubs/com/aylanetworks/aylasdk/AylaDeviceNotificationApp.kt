// Stand-in for the vendor SDK's notification-app registration: asks that the signed-in
// account's device notifications be pushed to the given registration id on this phone.
package com.aylanetworks.aylasdk

import com.aylanetworks.agilelink.framework.AMAPCore
import com.aylanetworks.agilelink.framework.PushNotification

class AylaDeviceNotificationApp {
    var registrationId = ""
        private set

    fun configureAsPushFCM(registrationId: String, message: String, sound: String?, metaData: String?): AylaDeviceNotificationApp {
        this.registrationId = registrationId
        val email = AMAPCore.sharedInstance().currentUser.email
        if (email.isNotEmpty() && registrationId.isNotEmpty() && registrationId == PushNotification._registrationId) {
            PushNotification.registeredEmails.add(email)
        }
        return this
    }
}
