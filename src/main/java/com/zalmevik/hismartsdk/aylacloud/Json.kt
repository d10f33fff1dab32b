/*
 * Gives a shared Gson toJson extension and a lookup of the current home's id.
 */
package com.zalmevik.hismartsdk.aylacloud

import com.aylanetworks.aylasdk.AylaCloud
import com.aylanetworks.aylasdk.AylaError
import com.google.gson.Gson

private val gson = Gson()

fun Any?.toJson(): String = gson.toJson(this)

/** The signed-in account's home, "" when signed out. */
val currentHomeId: String
    get() = try {
        // Any AylaError, including being signed out, yields "" instead of throwing.
        HiSmartSdkImpl.withSession { AylaCloud.home(it).homeId }
    } catch (e: AylaError) {
        ""
    }
