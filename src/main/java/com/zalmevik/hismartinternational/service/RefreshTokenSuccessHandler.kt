package com.zalmevik.hismartinternational.service

/**
 * Does nothing on success; a refreshed token needs no follow-up.
 */
internal object RefreshTokenSuccessHandler : (Unit) -> Unit {
    override fun invoke(unit: Unit) {

    }
}
