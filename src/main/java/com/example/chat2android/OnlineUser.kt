/*
 * Serializable user record pairing an id with a nickname.
 */
package com.example.chat2android

import kotlinx.serialization.Serializable

@Serializable
data class OnlineUser(val id: String, val nick: String)
