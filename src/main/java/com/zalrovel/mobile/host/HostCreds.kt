package com.zalrovel.mobile.host

/** Credentials this host got from enrollment. */
data class HostCreds(
    val persistentId: String,
    val deviceSecret: String,
    val password: String,
    val nickname: String,
    val workspaceId: Int,
)
