package com.zalmevik.hismartinternational.service

import com.zalmevik.hismartsdk.service.FailureBean

/**
 * Ignores the failure; nothing is retried or reported from here.
 */
internal object RefreshTokenFailureHandler : (FailureBean) -> Unit {
    override fun invoke(failure: FailureBean) {

    }
}
