/*
 * Serializable id and nickname pair, same shape as OnlineUser.
 */
package com.example.chat2android

import kotlinx.serialization.Serializable

@Serializable
data class SelfUser(val id: String, val nick: String)
