package tech.solnovia.sdk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/**
 * Only ACCESS_FINE_LOCATION counts; coarse location alone reads as not granted.
 */
internal class PermissionChecker(private val context: Context) {
    /**
     * Precise location, which the cell and Wi-Fi readings need as well. Read on each access, so a
     * permission granted later is seen without a restart.
     */
    val hasLocationPermissions: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
