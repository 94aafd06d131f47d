/*
 * Serializable pair of actual and feels-like temperature, matched to JSON keys by property name.
 */
package com.bravazo.sharedlibrary.weather

import kotlinx.serialization.Serializable

@Serializable
internal data class Main(
    val temp: Float,
    val feels_like: Float
)
