package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

/** A place found by the OpenWeather geocoding search. */
@Serializable
data class Geolocation(
    val name: String,
    val lat: Double,
    val lon: Double,
    val country: String = "",
    val state: String = ""
) {
    override fun toString(): String = SnapWeatherOperations.cityName(this)
}
