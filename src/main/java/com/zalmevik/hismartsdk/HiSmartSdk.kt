/*
 * Front door of the SDK: init and the locale go through HiSmartSdkImpl, and top-level getters hand
 * out the AylaCloud-backed service objects behind their interfaces.
 */
package com.zalmevik.hismartsdk

import android.app.Application
import com.zalmevik.hismartsdk.aylacloud.AccountServiceImpl
import com.zalmevik.hismartsdk.aylacloud.DeviceServiceImpl
import com.zalmevik.hismartsdk.aylacloud.HiSmartSdkImpl
import com.zalmevik.hismartsdk.aylacloud.HomeServiceImpl
import com.zalmevik.hismartsdk.aylacloud.MessageServiceImpl
import com.zalmevik.hismartsdk.aylacloud.SceneServiceImpl
import com.zalmevik.hismartsdk.service.account.IAccountService
import com.zalmevik.hismartsdk.service.device.IDeviceService
import com.zalmevik.hismartsdk.service.home.IHomeService
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LocaleCountry
import com.zalmevik.hismartsdk.service.hiSmartSdk.bean.LogLevel
import com.zalmevik.hismartsdk.service.message.IMessageService
import com.zalmevik.hismartsdk.service.scene.ISceneService

/**
 * The SDK's entry: App starts it once with init.
 */
object hismartsdk {
    fun init(app: Application, appId: String, appSecret: String, logLevel: LogLevel, localeCountry: LocaleCountry, env: String) =
        HiSmartSdkImpl.init(app, appId, appSecret, logLevel, localeCountry, env)

    /** The country given to init; callback is handed it as well. */
    fun getLocaleCountry(callback: (LocaleCountry) -> Unit = {}): LocaleCountry =
        HiSmartSdkImpl.localeCountry.also(callback)
}

/**
 * Each getter returns the same singleton object on every call.
 */
val accountService: IAccountService get() = AccountServiceImpl
val deviceService: IDeviceService get() = DeviceServiceImpl
val sceneService: ISceneService get() = SceneServiceImpl
val messageService: IMessageService get() = MessageServiceImpl
fun getHomeService(): IHomeService = HomeServiceImpl
