package nep.timeline.cirno.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3

// Shared composable lambdas used by AppSettingsSheet.
internal object `ComposableSingletons$AppSettingsSheetKt` {
    /**
     * Each lambda here is built once, when the object loads, and then shared. Every composition of
     * the sheet hands the same instance to its caller, so an equality check on that content
     * parameter never sees a change. The false argument leaves the lambda untracked, which fits
     * bodies that read no state of their own. This one shows the locked-write warning: a title in
     * the error color above an explanation, stacked in a column.
     */
    internal var `lambda$1030800308`: Function3<ColumnScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1030800308,
        false,
        fun(
            columnScope: ColumnScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C290@10980L506:AppSettingsSheet.kt#luyal7")
            // The body is skipped only when shouldExecute returns false, which needs the masked
            // flags to equal 16 with bit 0 clear; bit 0 set always forces the body to run.
            // skipToGroupEnd must follow the skip, otherwise the composer's position would stay
            // inside this group and later groups would be read out of step.
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            // Tracing is paired: traceEventStart runs only while a trace is in progress, and the
            // exit below calls traceEventEnd under the same check, so no event is left open.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1030800308, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$1030800308.<anonymous> (AppSettingsSheet.kt:290)")
            }
            // Padding on the column itself insets both texts by 16dp on every side.
            val modifier: Modifier = PaddingKt.padding_3ABfNKs(
                Modifier.Companion_2,
                Dp.constructor_impl(16f)
            )
            // Every sourceInformationMarkerStart from here on must be closed by a
            // sourceInformationMarkerEnd in reverse order. Five open here and five close around
            // endNode below, so adding or removing one without its partner leaves the markers
            // unbalanced.
            ComposerKt.sourceInformationMarkerStart(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            // Children stack from the top and align to the start edge, so the shorter title stays
            // flush left above the wrapped body text.
            val measurePolicy: MeasurePolicy = ColumnKt.columnMeasurePolicy(Arrangement.INSTANCE.getTop(), Alignment.Companion_2.getStart(), composer, 0)
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val hashCode: Int = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
            // Composed modifiers are resolved against this composer before they can be set on the
            // node.
            val materializeModifier: Modifier = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor: Function0<ComposeUiNode> = ComposeUiNode.Companion_2.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.getApplier() !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            // startReusableNode opens the node that endNode closes below; all node setup and both
            // children go between them.
            composer.startReusableNode()
            // On the first composition a fresh node is created. On recomposition the existing node
            // is reused, so the setters below must work for both cases.
            if (composer.getInserting()) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val nodeComposer = Updater.constructor_impl(composer)
            val setMeasurePolicy: Function2<ComposeUiNode, MeasurePolicy, Unit> = ComposeUiNode.Companion_2.getSetMeasurePolicy()
            // set_impl writes the value only when it differs from the stored one, so an unchanged
            // measure policy, locals map or modifier costs no node update on recomposition.
            Updater.set_impl_2(nodeComposer, measurePolicy, setMeasurePolicy)
            val setResolvedCompositionLocals: Function2<ComposeUiNode, CompositionLocalMap, Unit> = ComposeUiNode.Companion_2.getSetResolvedCompositionLocals()
            Updater.set_impl_2(nodeComposer, currentCompositionLocalMap, setResolvedCompositionLocals)
            val setCompositeKeyHash: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.Companion_2.getSetCompositeKeyHash()
            // init_impl writes the hash only when the node is created; a reused node keeps the
            // value it got then.
            Updater.init_impl_2(nodeComposer, hashCode, setCompositeKeyHash)
            val applyOnDeactivatedNodeAssertion: Function2<ComposeUiNode, Applier<*>, Unit> = ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion()
            // reconcile runs its block on every pass, not only when a value changes.
            Updater.reconcile_impl(nodeComposer, applyOnDeactivatedNodeAssertion)
            val setModifier: Function2<ComposeUiNode, Modifier, Unit> = ComposeUiNode.Companion_2.getSetModifier()
            Updater.set_impl_2(nodeComposer, materializeModifier, setModifier)
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            val columnScopeInstance: ColumnScope = ColumnScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(composer, 740367890, "C293@11146L11,294@11211L10,291@11045L209,298@11426L10,296@11275L193:AppSettingsSheet.kt#luyal7")
            // Title: "Failed to parse the config file; writing is locked", in the theme's error
            // color and the titleSmall style.
            TextKt.Text_Nvy7gAk(
                "配置文件解析失败，写入已锁定",
                null,
                MaterialTheme.INSTANCE.getColorScheme(
                    composer,
                    MaterialTheme.`$stable`
                ).getError_0d7_KjU(),
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                MaterialTheme.INSTANCE.getTypography(
                    composer,
                    MaterialTheme.`$stable`
                ).getTitleSmall(),
                composer,
                6,
                0,
                131066
            )
            // The body text gets no color, so it uses the default, with the bodySmall style. It
            // explains that changes are blocked so a config that might still be repaired by hand
            // is not overwritten. To overwrite anyway, the user must first tap "Write anyway
            // (overwrite broken config)" on the memory reclaim settings page. Keep that quoted
            // label matching the label on that page.
            TextKt.Text_Nvy7gAk(
                "为避免把可能还能手工修复的配置覆盖掉，这里暂时不能修改。确认要覆盖时，请先到「内存回收设置」页点「仍要写入（覆盖损坏的配置）」。",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                MaterialTheme.INSTANCE.getTypography(
                    composer,
                    MaterialTheme.`$stable`
                ).getBodySmall(),
                composer,
                6,
                0,
                131070
            )
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            // endNode sits between the two inner marker ends and the three outer ones; moving it
            // across either group breaks the nesting opened above.
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<ColumnScope, Composer, Int, Unit>
        private set

    /**
     * Shown when no config file exists yet: "The config file has not been generated yet (the
     * module may not be running in system_server yet). Changing settings now will create a new
     * config." A single Text carries the 16dp padding itself, so no layout node wraps it. The
     * bodySmall style is read into a local before the call.
     */
    internal var `lambda$_24185301`: Function3<ColumnScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -24185301,
        false,
        fun(
            columnScope: ColumnScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C309@11823L10,310@11887L11,306@11638L295:AppSettingsSheet.kt#luyal7")
            // Same skip rule as the lock warning: skipped only when the masked flags equal 16 with
            // bit 0 clear.
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-24185301, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$-24185301.<anonymous> (AppSettingsSheet.kt:306)")
            }
            val modifier: Modifier = PaddingKt.padding_3ABfNKs(
                Modifier.Companion_2,
                Dp.constructor_impl(16f)
            )
            val bodySmall: TextStyle = MaterialTheme.INSTANCE.getTypography(
                composer,
                MaterialTheme.`$stable`
            ).getBodySmall()
            // Colored onSurfaceVariant, unlike the error-colored lock warning.
            TextKt.Text_Nvy7gAk(
                "配置文件还没有生成（模块可能还没在 system_server 里运行）。现在修改会创建一份新配置。",
                modifier,
                MaterialTheme.INSTANCE.getColorScheme(
                    composer,
                    MaterialTheme.`$stable`
                ).getOnSurfaceVariant_0d7_KjU(),
                null,
                0L,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                bodySmall,
                composer,
                54,
                0,
                131064
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<ColumnScope, Composer, Int, Unit>
        private set

    /**
     * Loading row: a 20dp spinner, a 12dp gap and "Reading config…", all centered vertically on
     * one line.
     */
    internal var `lambda$225093100`: Function3<ColumnScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        225093100,
        false,
        fun(
            columnScope: ColumnScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C317@12053L440:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(225093100, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$225093100.<anonymous> (AppSettingsSheet.kt:317)")
            }
            // fillMaxWidth comes before padding, so the row spans the full width and its contents
            // are inset 16dp inside it. For example, in a 360dp-wide parent the content gets 360 -
            // 2 × 16 = 328dp.
            val modifier: Modifier = PaddingKt.padding_3ABfNKs(
                SizeKt.`fillMaxWidth$default`(Modifier.Companion_2, 0f, 1, null),
                Dp.constructor_impl(16f)
            )
            val centerVertically: Alignment.Vertical = Alignment.Companion_2.getCenterVertically()
            ComposerKt.sourceInformationMarkerStart(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            // Children are placed from the start edge with no extra spacing; the 12dp Spacer gives
            // the only gap between spinner and text.
            val measurePolicy: MeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.getStart(), centerVertically, composer, 48)
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143, "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh")
            val hashCode: Int = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
            val currentCompositionLocalMap: CompositionLocalMap = composer.getCurrentCompositionLocalMap()
            val materializeModifier: Modifier = ComposedModifierKt.materializeModifier(composer, modifier)
            val constructor: Function0<ComposeUiNode> = ComposeUiNode.Companion_2.getConstructor()
            ComposerKt.sourceInformationMarkerStart(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp")
            if (composer.getApplier() !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            composer.startReusableNode()
            if (composer.getInserting()) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val nodeComposer = Updater.constructor_impl(composer)
            val setMeasurePolicy: Function2<ComposeUiNode, MeasurePolicy, Unit> = ComposeUiNode.Companion_2.getSetMeasurePolicy()
            Updater.set_impl_2(nodeComposer, measurePolicy, setMeasurePolicy)
            val setResolvedCompositionLocals: Function2<ComposeUiNode, CompositionLocalMap, Unit> = ComposeUiNode.Companion_2.getSetResolvedCompositionLocals()
            Updater.set_impl_2(nodeComposer, currentCompositionLocalMap, setResolvedCompositionLocals)
            val setCompositeKeyHash: Function2<ComposeUiNode, Int, Unit> = ComposeUiNode.Companion_2.getSetCompositeKeyHash()
            Updater.init_impl_2(nodeComposer, hashCode, setCompositeKeyHash)
            val applyOnDeactivatedNodeAssertion: Function2<ComposeUiNode, Applier<*>, Unit> = ComposeUiNode.Companion_2.getApplyOnDeactivatedNodeAssertion()
            Updater.reconcile_impl(nodeComposer, applyOnDeactivatedNodeAssertion)
            val setModifier: Function2<ComposeUiNode, Modifier, Unit> = ComposeUiNode.Companion_2.getSetModifier()
            Updater.set_impl_2(nodeComposer, materializeModifier, setModifier)
            ComposerKt.sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScopeInstance: RowScope = RowScopeInstance.INSTANCE
            ComposerKt.sourceInformationMarkerStart(composer, -96184618, "C323@12286L58,324@12365L29,325@12453L10,325@12415L60:AppSettingsSheet.kt#luyal7")
            // A fixed 20dp size replaces the indicator's default size; the remaining zero and null
            // arguments leave its other parameters at their defaults.
            ProgressIndicatorKt.CircularProgressIndicator_4lLiAd8(
                SizeKt.size_3ABfNKs(
                    Modifier.Companion_2,
                    Dp.constructor_impl(20f)
                ),
                0L,
                0f,
                0L,
                0,
                0f,
                composer,
                6,
                62
            )
            SpacerKt.Spacer(
                SizeKt.width_3ABfNKs(
                    Modifier.Companion_2,
                    Dp.constructor_impl(12f)
                ),
                composer,
                6
            )
            TextKt.Text_Nvy7gAk(
                "正在读取配置…",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                MaterialTheme.INSTANCE.getTypography(
                    composer,
                    MaterialTheme.`$stable`
                ).getBodyMedium(),
                composer,
                6,
                0,
                131070
            )
            // Same closing rule as the column: the two inner markers end, then endNode, then the
            // three outer markers.
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            composer.endNode()
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            ComposerKt.sourceInformationMarkerEnd(composer)
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<ColumnScope, Composer, Int, Unit>
        private set

    /**
     * Label "All processes". This lambda takes no scope, so its flags are masked differently from
     * the scoped lambdas above.
     */
    internal var `lambda$1529289863`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1529289863,
        false,
        fun(
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C470@19054L12:AppSettingsSheet.kt#luyal7")
            // Without a scope parameter the flags are masked with 3 instead of 17, and the body is
            // skipped only when they equal 2 with bit 0 clear.
            if (!composer.shouldExecute((i and 3) != 2, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1529289863, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$1529289863.<anonymous> (AppSettingsSheet.kt:470)")
            }
            TextKt.Text_Nvy7gAk(
                "全部进程",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function2<Composer, Int, Unit>
        private set

    /**
     * Label "Freeze only selected".
     */
    internal var `lambda$1178476286`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1178476286,
        false,
        fun(
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C476@19365L12:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 3) != 2, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1178476286, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$1178476286.<anonymous> (AppSettingsSheet.kt:476)")
            }
            TextKt.Text_Nvy7gAk(
                "只冻选中",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function2<Composer, Int, Unit>
        private set

    /**
     * Label "Exclude selected".
     */
    internal var `lambda$1724868927`: Function2<Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        1724868927,
        false,
        fun(
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C482@19680L12:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 3) != 2, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1724868927, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$1724868927.<anonymous> (AppSettingsSheet.kt:482)")
            }
            TextKt.Text_Nvy7gAk(
                "排除选中",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function2<Composer, Int, Unit>
        private set

    /**
     * Row-scoped label "Refresh"; the scope parameter is not read, and the skip rule is the same
     * 17/16 mask as the column lambdas.
     */
    internal var `lambda$_887299384`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        -887299384,
        false,
        fun(
            rowScope: RowScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C513@20966L10:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-887299384, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$-887299384.<anonymous> (AppSettingsSheet.kt:513)")
            }
            TextKt.Text_Nvy7gAk(
                "刷新",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
        private set

    /**
     * Row-scoped label "Freeze the whole app".
     */
    internal var `lambda$928188105`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        928188105,
        false,
        fun(
            rowScope: RowScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C593@24454L14:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(928188105, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$928188105.<anonymous> (AppSettingsSheet.kt:593)")
            }
            TextKt.Text_Nvy7gAk(
                "冻结整个应用",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
        private set

    /**
     * Row-scoped label "Unfreeze the whole app".
     */
    internal var `lambda$700468480`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        700468480,
        false,
        fun(
            rowScope: RowScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C599@24677L14:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(700468480, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$700468480.<anonymous> (AppSettingsSheet.kt:599)")
            }
            TextKt.Text_Nvy7gAk(
                "解冻整个应用",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
        private set

    /**
     * Row-scoped label "Unfreeze".
     */
    internal var `lambda$776033720`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        776033720,
        false,
        fun(
            rowScope: RowScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C745@29822L10:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(776033720, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$776033720.<anonymous> (AppSettingsSheet.kt:745)")
            }
            TextKt.Text_Nvy7gAk(
                "解冻",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
        private set

    /**
     * Row-scoped label "Freeze".
     */
    internal var `lambda$2038510593`: Function3<RowScope, Composer, Int, Unit> = ComposableLambdaKt.composableLambdaInstance(
        2038510593,
        false,
        fun(
            rowScope: RowScope,
            composer: Composer,
            i: Int
        ) {
            ComposerKt.sourceInformation(composer, "C747@29932L10:AppSettingsSheet.kt#luyal7")
            if (!composer.shouldExecute((i and 17) != 16, i and 1)) {
                composer.skipToGroupEnd()
                return
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2038510593, i, -1, "nep.timeline.cirno.screen.ComposableSingletons\$AppSettingsSheetKt.lambda\$2038510593.<anonymous> (AppSettingsSheet.kt:747)")
            }
            TextKt.Text_Nvy7gAk(
                "冻结",
                null,
                0,
                null,
                0,
                null,
                null,
                null,
                0,
                null,
                null,
                0,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                6,
                0,
                262142
            )
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
                return
            } else {
                return
            }
        }
    ) as Function3<RowScope, Composer, Int, Unit>
        private set
}
