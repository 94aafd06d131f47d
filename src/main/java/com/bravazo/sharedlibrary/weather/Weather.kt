package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

/** One condition of an OpenWeather reply, e.g. id 800, "Clear". */
@Serializable
internal data class Weather(
    val id: Int,
    val main: String = "",
    val description: String = "",
    val icon: String = ""
)
