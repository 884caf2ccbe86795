/*
 * Keeps an update prompt's two button labels, download and later, as shared RowScope lambdas for
 * button content.
 */
package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val downloadLambda: @Composable RowScope.() -> Unit = {
    Text("去下载")
}

internal val laterLambda: @Composable RowScope.() -> Unit = {
    Text("稍后")
}
