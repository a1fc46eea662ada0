/*
 * Renders one row of a lazy app list, where a tap runs the freeze action and a long press runs the
 * uninstall action. The constructor holds the shared list, scope, access flags and toast state
 * that each row uses.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/** DefenseOverlayContent 中列表 items 的 content lambda。 */
class DefenseOverlayItemContent(
    private val items: List<AppBrief>,
    private val scope: CoroutineScope,
    private val hasRoot: Boolean,
    private val hasShizuku: Boolean,
    private val toast: MutableState<Int?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items, or the lookup throws.
        val app = items[index]
        
        // The keys leave out toast, so the callback is rebuilt only when the scope, the app or an
        // access flag changes.
        val onClick = remember(scope, app, hasRoot, hasShizuku) { defenseFreezeAction(scope, app, hasRoot, hasShizuku, toast) }
        val onLongClick = remember(scope, app, hasRoot, hasShizuku) { defenseUninstallAction(scope, app, hasRoot, hasShizuku, toast) }

        DefenseAppRow(
            app = app,
            onClick = onClick,
            onLongClick = onLongClick
        )
    }
}
