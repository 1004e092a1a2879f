/*
 * Forwards location-service updates to the map screen, switching to the UI thread before
 * refreshing the views with speed and status and checking congratulations against
 * apiTraveledDistance.
 */
package com.renreria.spacerownik

class MapServiceLocationCallback(
    private val activity: MapActivity
) : LocationTrackingService.LocationUpdateCallback {
    override fun onLocationUpdated(
        distance: Double,
        speed: Double,
        status: String
    ) {
        activity.runOnUiThread {
            activity.updateUIFromService(speed, status)
            activity.checkCongratulations(activity.apiTraveledDistance)
        }
    }
}
