/*
 * Data class carrying a single mutable Boolean flag named isRefresh.
 */
package com.zalmevik.hismartinternational.entity

data class RefreshUserInfo(var isRefresh: Boolean)
