/*
 * Holds app name strings, which stay empty until something assigns them.
 */
package com.zalmevik.baseutils

class AppConfig {

    companion object {
        var appName: String = ""
        var appNameSub: String = ""
    }
}
