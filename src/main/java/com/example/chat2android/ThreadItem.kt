/*
 * Immutable thread summary: id, title, last time and preview text.
 */
package com.example.chat2android

data class ThreadItem(
    val id: String,
    val title: String,
    val lastTime: Long,
    val lastPreview: String,
)
