package nep.timeline.cirno.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Entry order fixes each tab's ordinal and its position in entries, so reordering changes both.
 */
enum class MainTab(val label: String, val icon: ImageVector) {
    APPS("软件列表", Icons.AutoMirrored.Filled.List),
    SETTINGS("设置", Icons.Default.Settings),
    ABOUT("关于", Icons.Default.Info),
}
