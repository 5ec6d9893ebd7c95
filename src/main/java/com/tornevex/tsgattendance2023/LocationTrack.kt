package com.tornevex.tsgattendance2023

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.provider.Settings
import android.support.v7.app.AlertDialog

/**
 * Listens to the GPS and network providers that are on; MainActivity creates it once the location
 * permissions are granted.
 */
@SuppressLint("MissingPermission")
class LocationTrack(private val mContext: Context) : LocationListener {

    private val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }

    init {
        for (provider in providers) {
            locationManager.requestLocationUpdates(provider, 1000L, 10f, this)
        }
    }

    fun canGetLocation(): Boolean = providers.isNotEmpty()

    fun showSettingsAlert() {
        AlertDialog.Builder(mContext)
                .setTitle("Location")
                .setMessage("No location yet. Open the location settings?")
                .setPositiveButton("Settings") { _, _ ->
                    mContext.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton("Cancel", null)
                .show()
    }

    fun stopListener() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {}
}
