/*
 * Holds one station's id, name, stream and YouTube links, region flag and logo.
 */
package com.dallatia.worldwave

data class Station(
    val id: String,
    val name: String,
    val urls: List<String>,
    val youtube: List<String>,
    val geo: Boolean,
    val logo: String? = null,
)
