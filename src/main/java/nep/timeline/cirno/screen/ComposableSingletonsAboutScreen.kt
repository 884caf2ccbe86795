@file:Suppress("unused")

package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Returns the one stored lambda, so every call gets the same instance instead of building a new
 * composable.
 */
@Suppress("FunctionName")
internal fun `lambda-2085089716`(): @Composable (ColumnScope.() -> Unit) = lambda2085089716

/**
 * Acknowledgements card. The 16.dp padding keeps its text clear of the card edges.
 */
internal val lambda2085089716: @Composable (ColumnScope.() -> Unit) = {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "开源与致谢",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        // Vertical padding puts 8.dp above and below the divider, the same gap the Spacers use.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(
            text = "基于 Sample-Group / Sample-Dev 的 Cirno 二次修改，遵循 GPL-3.0。\n" +
                "界面使用 Jetpack Compose + Material 3；毛玻璃使用 Haze；在线图库示例来自 Lorem Picsum。",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.size(8.dp))
        // The muted colour marks this privacy note as secondary to the credits above.
        Text(
            text = "应用不上传任何使用数据；背景图片只保存在本机。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Suppress("FunctionName")
internal fun `lambda-1924741677`(): @Composable (ColumnScope.() -> Unit) = lambda1924741677

/**
 * Compatibility card. Each section puts its heading and body in one Text, split by "\n".
 */
internal val lambda1924741677: @Composable (ColumnScope.() -> Unit) = {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "兼容性说明",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        Text(
            text = "小米 / Redmi / POCO\n" +
                "MIUI / HyperOS 自带的 millet（Greeze）冻结服务可能和本模块互相抢进程，" +
                "表现为反复冻结 / 解冻和功耗升高。v1.3.1 起刷入时会自动检测并禁用，" +
                "也可以在「设置 → 小米 millet 兼容」里一键禁用 / 恢复，恢复会按安装时备份还原。",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.size(8.dp))
        // This says the whitelist overrides the freeze switch, so keep it in step with the
        // whitelist section.
        Text(
            text = "Google 服务\n" +
                "GMS / GSF / Play 商店默认受保护，避免切断 FCM 推送。" +
                "不使用谷歌推送时，可在应用详情里打开「允许冻结 Google 服务」；" +
                "如果同时加入了白名单，白名单优先。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.size(8.dp))
        Text(
            text = "白名单\n" +
                "白名单是绝对保护：整个应用（包括所有子进程）不会被自动或手动冻结，也不参与内存回收。",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
