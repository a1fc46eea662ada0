/*
 * Renders the body of a dialog for managing a set of package names: a search field, an optional
 * list of matching apps, and the packages already in the set, each with a remove action. The
 * composable holds no state of its own. It reads searchQuery and current and reports changes only
 * through onAdd and onRemove. The caller must therefore update current and recompute searchResults
 * for anything on screen to change.
 */
package com.nordevik.tools.set

import android.content.pm.PackageManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nordevik.tools.ThemePalette

/**
 * searchResults is shown exactly as passed, so any filtering by searchQuery has to be done by the
 * caller.
 */
@Composable
internal fun ListManagerDialogContent(
    palette: ThemePalette,
    accentColor: Color,
    searchResults: List<AppBrief>,
    current: Set<String>,
    searchQuery: MutableState<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    pm: PackageManager
) {
    // The outer column is capped at 500dp, and each inner list has its own smaller cap (180dp and
    // 220dp), so both sections can stay on screen together.
    Column(modifier = Modifier.fillMaxWidth().heightIn(max = 500.dp)) {
        // Each keystroke writes straight into the caller's MutableState, which recomposes this
        // dialog and every other reader of that state.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = { searchFieldPlaceholder(palette) },
            leadingIcon = { searchFieldIcon(palette) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = palette.primaryText,
                unfocusedTextColor = palette.primaryText,
                cursorColor = accentColor,
                focusedBorderColor = accentColor,
                unfocusedBorderColor = palette.divider
            )
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The results section needs both non-whitespace query text and at least one result. A
        // blank query hides leftover results, and a query with no matches shows no empty header.
        if (searchQuery.value.isNotBlank() && searchResults.isNotEmpty()) {
            Text(
                text = "搜索结果",
                color = palette.secondaryText,
                fontSize = 12.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            // This scroll state is remembered inside the if branch, so its scroll position is
            // forgotten whenever the results section leaves the composition.
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp).verticalScroll(rememberScrollState())) {
                // inList lets each row choose between offering add and remove, and both callbacks
                // receive this row's package name.
                searchResults.forEach { brief ->
                    val inList = brief.packageName in current
                    AppAddRow(
                        brief,
                        inList,
                        { onAdd(brief.packageName) },
                        { onRemove(brief.packageName) }
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp),
                color = palette.divider
            )
        }
        // Because current is a Set, the count can never include duplicates.
        Text(
            text = "已加入 (${current.size})",
            color = palette.secondaryText,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        if (current.isEmpty()) {
            Text(text = "暂无", color = palette.secondaryText, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))
        } else {
            Column(modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
                // Rows appear in the iteration order of whatever Set implementation the caller
                // passed.
                current.forEach { pkg: String ->
                    // Fall back to the package name when the app label can't be resolved
                    val name = try {
                        // This lookup runs for every entry on each recomposition. Any exception,
                        // such as one for a package that is no longer installed, shows the raw
                        // name: for example, "com.example.gone" would appear as both title and
                        // subtitle.
                        val ai = pm.getApplicationInfo(pkg, 0)
                        pm.getApplicationLabel(ai).toString()
                    } catch (e: Exception) { pkg }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) takes all remaining width, which keeps the remove label
                        // pinned to the right edge.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = name,
                                color = palette.primaryText,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                            Text(
                                text = pkg,
                                color = palette.secondaryText,
                                fontSize = 10.sp,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                        // clickable comes before padding, so the touch area includes the padding
                        // around the label.
                        Text(
                            text = "移除",
                            color = Color(0xFFFF5252),
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { onRemove(pkg) }.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                    // A divider follows every entry, including the last one.
                    HorizontalDivider(color = palette.divider)
                }
            }
        }
    }
}
