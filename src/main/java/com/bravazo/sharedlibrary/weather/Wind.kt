/*
 * Wind speed and direction, each zero when the reply omits it.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

@Serializable
internal data class Wind(
    val speed: Float = 0f,
    val deg: Float = 0f
)
