package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Being an object, each lambda is built once per process, so callers always get the same instance
 * and Compose can skip content that has not changed.
 */
internal object ComposableSingletonsMemoryScreen {
    // Composable lambda 缓存，避免每次重组重新创建闭包。
    private val lambda1747434146: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    private val lambda_766295559: @Composable RowScope.() -> Unit = {
        Text("刷新状态")
    }

    private val lambda_2022848312: @Composable RowScope.() -> Unit = {
        Text("立即回收一次")
    }

    private val lambda1623285481: @Composable RowScope.() -> Unit = {
        Text("仍要写入（覆盖损坏的配置）")
    }

    private val lambda932755804: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * The RowScope-free type suits slots that are not laid out in a Row.
     */
    private val lambda_1822585289: @Composable () -> Unit = {
        Text("恢复默认设置")
    }

    private val lambda461399454: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    private val lambda_1586907114: @Composable () -> Unit = {
        Text("会把所有内存回收参数（总开关、回收强度、前台压制、高级设置）重置为默认值，此操作无法撤销。")
    }

    /**
     * The error colour is read during composition, so it follows the active theme.
     */
    private val lambda_1445590928: @Composable RowScope.() -> Unit = {
        Text(
            "恢复默认设置",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * Each getter returns the stored instance, never a new lambda.
     */
    val `lambda$1747434146$app_release`: @Composable RowScope.() -> Unit
        get() = lambda1747434146

    val `lambda$_766295559$app_release`: @Composable RowScope.() -> Unit
        get() = lambda_766295559

    val `lambda$_2022848312$app_release`: @Composable RowScope.() -> Unit
        get() = lambda_2022848312

    val `lambda$1623285481$app_release`: @Composable RowScope.() -> Unit
        get() = lambda1623285481

    val `lambda$932755804$app_release`: @Composable RowScope.() -> Unit
        get() = lambda932755804

    val `lambda$_1822585289$app_release`: @Composable () -> Unit
        get() = lambda_1822585289

    val `lambda$461399454$app_release`: @Composable RowScope.() -> Unit
        get() = lambda461399454

    val `lambda$_1586907114$app_release`: @Composable () -> Unit
        get() = lambda_1586907114

    val `lambda$_1445590928$app_release`: @Composable RowScope.() -> Unit
        get() = lambda_1445590928
}
