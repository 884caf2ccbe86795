/*
 * Holds fixed composable text labels as top-level lambdas, created once and reused on every
 * recomposition; the ones with a RowScope receiver fit button content slots.
 */
package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val customLambda: @Composable RowScope.() -> Unit = {
    Text("自定义")
}

internal val applyLambda: @Composable RowScope.() -> Unit = {
    Text("应用")
}

internal val cancelLambda: @Composable RowScope.() -> Unit = {
    Text("取消")
}

/**
 * No RowScope receiver here, so this fits plain slots such as a title or a field label.
 */
internal val customThemeColorLambda: @Composable () -> Unit = {
    Text("自定义主题色")
}

internal val colorValueLambda: @Composable () -> Unit = {
    Text("颜色值")
}

internal val restoreLambda: @Composable RowScope.() -> Unit = {
    Text("恢复 millet")
}
