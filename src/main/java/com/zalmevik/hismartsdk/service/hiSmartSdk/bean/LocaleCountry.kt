package com.zalmevik.hismartsdk.service.hiSmartSdk.bean

/**
 * The cloud region the app is built for.
 */
enum class LocaleCountry { USA, Europe }
