package com.zalrovel.mobile.host

/** White-label brand shown for this host. */
data class Brand(
    val name: String,
    val logoUrl: String?,
    val accent: String,
    val whiteLabel: Boolean,
)
