package nep.timeline.cirno.screen

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import nep.timeline.cirno.runtime.RuntimeState

@Composable
internal fun LazyItemScope.AppsTabItem(
    items: List<ApplicationInfo>,
    index: Int,
    packageManager: PackageManager,
    runtime: RuntimeState,
    onOpenApp: (ApplicationInfo) -> Unit,
    onLongPressApp: (ApplicationInfo) -> Unit,
) {
    // Throws IndexOutOfBoundsException unless index is within items; the click and long-press
    // callbacks both receive this same entry.
    val appInfo = items[index]
    AppItem(
        appInfo = appInfo,
        packageManager = packageManager,
        runtime = runtime,
        onClick = { onOpenApp(appInfo) },
        onLongPress = { onLongPressApp(appInfo) },
    )
}
