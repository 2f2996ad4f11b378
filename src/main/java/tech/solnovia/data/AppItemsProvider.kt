package tech.solnovia.data

import android.content.Context
import android.content.pm.PackageManager
import tech.solnovia.dto.AppItem

internal class AppItemsProvider(private val appContext: Context) {
    /**
     * The installed packages visible to the app, with their requested permissions.
     */
    fun getAppItems(): Set<AppItem> {
        val packageManager = appContext.packageManager
        // GET_PERMISSIONS is needed for requestedPermissions to be filled. Packages without
        // applicationInfo are dropped, and equal items collapse in the set.
        return packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS).mapNotNull { info ->
            val app = info.applicationInfo ?: return@mapNotNull null
            AppItem(
                adId = "",
                packageName = info.packageName,
                flags = app.flags,
                permissions = info.requestedPermissions?.toList().orEmpty(),
                enabled = app.enabled,
                category = app.category,
                name = app.loadLabel(packageManager).toString()
            )
        }.toSet()
    }
}
