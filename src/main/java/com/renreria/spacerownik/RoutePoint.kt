/*
 * Holds a latitude, longitude and optional timestamp for one route point.
 */
package com.renreria.spacerownik

class RoutePoint(lat: Double, lng: Double, val timestamp: Long? = null) {
    val latitude = lat
    val longitude = lng
}
