package com.zalmevik.hismartinternational.service

import com.zalmevik.hismartsdk.service.Callback

internal object RefreshTokenCallback : (Callback<Unit>) -> Unit {
    override fun invoke(callback: Callback<Unit>) {
        // Registers both handlers; the Callback decides which one runs.
        callback.success(RefreshTokenSuccessHandler)
        callback.failure(RefreshTokenFailureHandler)
    }
}
