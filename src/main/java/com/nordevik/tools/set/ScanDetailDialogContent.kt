/*
 * Renders the action area of a scan-result detail dialog as two rows of text buttons acting on a
 * single ScanResult. The top row starts an uninstall or freeze in the supplied coroutine scope and
 * closes the dialog at once. The bottom row only forwards whitelist and blacklist toggles to the
 * caller, and leaves the dialog open. The labels read the sets this instance was built with.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.nordevik.tools.ThemePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All state comes in through the constructor, and this class never changes it; the labels show
 * whatever whitelist and blacklist sets the caller passed.
 */
internal class ScanDetailDialogContent(
    private val scope: CoroutineScope,
    private val result: ScanResult,
    private val hasRoot: Boolean,
    private val hasShizuku: Boolean,
    private val onAction: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val palette: ThemePalette,
    private val onToggleWhitelist: (String) -> Unit,
    private val onToggleBlacklist: (String, Boolean) -> Unit,
    private val whitelist: Set<String>,
    private val blacklist: Set<String>,
) {
    @Composable
    fun Content() {
        Column {
            Row {
                TextButton(
                    onClick = {
                        scope.launch {
                            uninstallPackage(onAction, result, hasRoot, hasShizuku)
                        }
                        onDismiss()
                    },
                    content = {
                        UninstallLabel()
                    },
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            // Same order as uninstall: the freeze is started, then the dialog is
                            // dismissed without waiting for it.
                            freezePackage(onAction, result, hasRoot, hasShizuku)
                        }
                        onDismiss()
                    },
                    content = {
                        FreezeLabel(palette)
                    },
                )
            }
            Row {
                // The list toggles do not call onDismiss, so the dialog stays open after a tap.
                TextButton(
                    onClick = { onToggleWhitelist(result.packageName) },
                    content = {
                        WhitelistLabel(whitelist = whitelist, result = result)
                    },
                )
                TextButton(
                    onClick = {
                        onToggleBlacklist(result.packageName, result.isOfficial)
                    },
                    content = {
                        BlacklistLabel(blacklist = blacklist, result = result)
                    },
                )
            }
        }
    }
}

/**
 * Static uninstall label in a fixed red; needs a RowScope receiver to call, like FreezeLabel.
 */
@Composable
fun RowScope.UninstallLabel() {
    // TextButton's content lambda in material3 has a RowScope receiver, which is why this label
    // can be called from there.
    Text("卸载", color = Color(0xFFFF5252), fontWeight = FontWeight.SemiBold)
}
