/*
 * Holds one device's record, and every field except code has a default.
 */
package com.example.screenx.manager.firebase

data class DeviceEntry(
    val code: String,
    val comment: String = "",
    val licensed: Boolean = false,
    val m3uUrl: String = "",
    val updatedAt: Long = 0L
)
