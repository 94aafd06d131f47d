/*
 * Serializable wrapper whose single required field holds the nested location object during
 * decoding.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

@Serializable
internal data class MaxMindGeolocation(
    val location: MaxMindLocation
)
