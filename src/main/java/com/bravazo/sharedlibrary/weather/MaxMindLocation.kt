/*
 * Serializable latitude and longitude pair; both fields lack defaults, so decoding requires each
 * key.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

@Serializable
internal data class MaxMindLocation(
    val latitude: Double,
    val longitude: Double
)
