// Stand-in for the vendor framework's core object: holds who is signed in on this phone.
package com.aylanetworks.agilelink.framework

class AMAPCore private constructor() {
    /** The signed-in user; an empty user (email "") when nobody is signed in. */
    @Volatile
    var currentUser: AylaUser = AylaUser()

    class AylaUser(val email: String = "", val userId: String = "")

    companion object {
        private val instance = AMAPCore()

        @JvmStatic
        fun sharedInstance(): AMAPCore = instance
    }
}
