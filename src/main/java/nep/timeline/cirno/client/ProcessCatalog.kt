/*
 * Builds the list of process names that a package's activities, services, receivers, providers and
 * application declare. Each raw name goes through normalize(), and the package name itself is
 * always present.
 */
package nep.timeline.cirno.client

import android.content.pm.PackageManager

object ProcessCatalog {
    fun declaredProcesses(packageManager: PackageManager, packageName: String): List<String> {
        val values = linkedSetOf<String>()
        values.add(packageName)
        // Any exception from the lookup, such as an unknown package, is swallowed, leaving just
        // the package name.
        runCatching {
            val info = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_ACTIVITIES or
                    PackageManager.GET_SERVICES or
                    PackageManager.GET_PROVIDERS or
                    PackageManager.GET_RECEIVERS
            )
            info.activities?.forEach { addProcess(packageName, values, it.processName) }
            info.services?.forEach { addProcess(packageName, values, it.processName) }
            info.receivers?.forEach { addProcess(packageName, values, it.processName) }
            info.providers?.forEach { addProcess(packageName, values, it.processName) }
            info.applicationInfo?.processName?.let { addProcess(packageName, values, it) }
        }
        // Main process first, then the rest alphabetically.
        return values.sortedWith(compareBy<String> { it != packageName }.thenBy { it })
    }

    private fun addProcess(packageName: String, values: LinkedHashSet<String>, raw: String?) {
        val process = normalize(packageName, raw)
        // normalize() falls back to packageName for empty input, so this check only drops entries
        // when packageName itself is blank.
        if (process.isNotBlank()) values.add(process)
    }

    /**
     * With package "com.a", ":push" becomes "com.a:push", null or "  " becomes "com.a", and
     * "other.proc" is returned unchanged.
     */
    fun normalize(packageName: String, raw: String?): String {
        val process = raw?.trim().orEmpty()
        if (process.isEmpty()) return packageName
        return if (process.startsWith(":")) "$packageName$process" else process
    }
}
