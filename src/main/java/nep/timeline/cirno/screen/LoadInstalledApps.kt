package nep.timeline.cirno.screen

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Returns the apps plus a package-name-to-label map; a repeated package name keeps its last label.
 */
internal suspend fun loadInstalledApps(context: Context): Pair<List<ApplicationInfo>, Map<String, String>> {
    val apps = getInstalledApps(context)
    val packageManager = context.packageManager
    // Falls back to the package name when the label cannot be loaded
    val labels = apps.associate { app ->
        app.packageName to runCatching { app.loadLabel(packageManager).toString() }
            .getOrElse { app.packageName }
    }
    return apps to labels
}
