/*
 * Shows one app's settings in its own activity. It reads the package name, user id and display
 * name from the launching intent, puts the name in a top bar whose back button finishes the
 * activity, and passes the values to AppSettingsContent.
 */
package nep.timeline.cirno.screen

import android.app.Activity
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

/**
 * One app's settings page. The opener passes "packageName", "userId" and "appName" as intent
 * extras.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApplicationScreen(activity: Activity) {
    val intent = activity.intent
    // A missing extra becomes an empty package name rather than null.
    val packageName = intent.getStringExtra("packageName").orEmpty()
    // A missing userId defaults to 0.
    val userId = intent.getIntExtra("userId", 0)
    // 没有名称时显示包名
    val appName = intent.getStringExtra("appName") ?: packageName
    // Scaffold's padding keeps the settings content clear of the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(appName, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    // Back-button label.
                    TextButton(onClick = { activity.finish() }) { Text("返回") }
                },
            )
        },
    ) { padding ->
        AppSettingsContent(
            appName = appName,
            packageName = packageName,
            userId = userId,
            modifier = Modifier.padding(padding),
        )
    }
}
