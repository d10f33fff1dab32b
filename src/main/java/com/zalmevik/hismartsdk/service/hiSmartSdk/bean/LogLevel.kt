package com.zalmevik.hismartsdk.service.hiSmartSdk.bean

/**
 * The least severe level the SDK writes to the log.
 */
enum class LogLevel { Verbose, Debug, Info, Warning, Error, None }
