@file:Suppress("unused")

package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Back-button label. The accessor always returns this same stored lambda.
 */
@Suppress("FunctionName")
internal fun `lambda-1859387033`(): @Composable RowScope.() -> Unit = lambda1859387033

internal val lambda1859387033: @Composable RowScope.() -> Unit = {
    Text("返回")
}
