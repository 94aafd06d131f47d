/*
 * Serializable weather snapshot holding conditions, main readings and wind.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

@Serializable
internal data class CurrentWeather(
        val weather: Array<Weather>,
        val main: Main,
        val wind: Wind
)
