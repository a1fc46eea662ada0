/*
 * Builds the app manager screen in Compose. From top to bottom it shows a header with back and
 * reload buttons, a search field with a filter dropdown, a two-tab row, and the body of the
 * selected tab. AppManagerPageContent receives state holders its caller owns and writes user input
 * straight back into them. filteredApps arrives as a finished plain list and is only read here, so
 * the query and filter reach the tabs only through the list the caller passes in. Both reload
 * paths launch reloadApps on the same scope with loading, context and apps.
 */
package com.nordevik.tools.set

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevik.tools.ThemePalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Most parameters are MutableState references, so every assignment here changes state held outside
 * the instance. filteredApps, hasRoot and hasShizuku are fixed for the life of one instance.
 */
internal class AppManagerPageContent(
    private val palette:          ThemePalette,
    private val filteredApps:     List<AppEntry>,
    private val hasRoot:          Boolean,
    private val hasShizuku:       Boolean,
    private val scope:            CoroutineScope,
    private val context:          Context,
    private val onBack:           () -> Unit,
    private val loading:          MutableState<Boolean>,
    private val apps:             MutableState<List<AppEntry>>,
    private val searchQuery:      MutableState<String>,
    private val filterMenuOpen:   MutableState<Boolean>,
    private val filter:           MutableState<AppFilter>,
    private val selectedTab:      MutableIntState,
    private val selectedApp:      MutableState<AppEntry?>,
    private val toast:            MutableState<String?>
) {
    /**
     * Because this is a BoxScope extension, it can only be called inside a Box content lambda. The
     * Column fills that box and stacks the header, search row, tabs and tab body in that order.
     */
    @Composable
    fun BoxScope.Content() {
        Column(modifier = Modifier.fillMaxSize()) {

            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The trailing () invokes the value returned by BackIconContent(palette) inside
                // the button content.
                IconButton(onClick = onBack) { BackIconContent(palette)() }
                // weight(1f) takes all leftover width, which pushes the refresh button to the
                // row's end.
                Text(
                    "应用管理",
                    color = palette.primaryText, fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(start = 4.dp).weight(1f)
                )
                // The reload runs in a coroutine on scope, so the click returns at once.
                // FreezeTab's onReload launches the same call.
                IconButton(onClick = {
                    scope.launch { reloadApps(loading, context, apps) }
                }) { refreshIconContent(palette) }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each keystroke writes searchQuery directly. No filtering happens in this class.
                OutlinedTextField(
                    value = searchQuery.value, onValueChange = { searchQuery.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { searchFieldPlaceholder(palette) },
                    leadingIcon = { searchFieldIcon(palette) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor      = palette.primaryText,
                        unfocusedTextColor    = palette.primaryText,
                        focusedBorderColor    = palette.accentColor,
                        unfocusedBorderColor  = palette.divider,
                        cursorColor           = palette.accentColor
                    )
                )
                Spacer(Modifier.width(8.dp))

                // The Box gives DropdownMenu a parent to anchor to, so the menu opens beside the
                // chip.
                Box(modifier = Modifier) {
                    // clip comes before background and clickable, so both the fill and the ripple
                    // follow the rounded shape. padding comes after clickable, so the padded area
                    // is part of the touch target.
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(palette.cardColor)
                            .clickable { filterMenuOpen.value = true }
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            filter.value.label,
                            color = palette.primaryText, fontSize = 13.sp
                        )
                        Icon(
                            Icons.Filled.ArrowDropDown, null,
                            modifier = Modifier.size(18.dp),
                            tint = palette.secondaryText
                        )
                    }
                    // Visibility depends only on filterMenuOpen. The chip sets it to true, and a
                    // dismiss or a chosen item sets it to false.
                    DropdownMenu(
                        expanded = filterMenuOpen.value,
                        onDismissRequest = { filterMenuOpen.value = false }
                    ) {
                        filterMenuContent(palette, filter, filterMenuOpen)
                    }
                }
            }

            // selectedTabIndex must use the same numbering as tabRowContent's list positions, or
            // the indicator and the body below will disagree.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = palette.cardColor,
                contentColor   = palette.accentColor
            ) {
                tabRowContent(palette, selectedTab)
            }

            // Any index other than 0 or 1 shows nothing below the tabs. tabRowContent only ever
            // writes 0 or 1.
            when (selectedTab.intValue) {
                // Tapping an app only stores it in selectedApp. Any further action depends on
                // whoever observes that state.
                0 -> AppInfoTab(
                    list = filteredApps,
                    loading = loading.value,
                    onSelect = { selectedApp.value = it }
                )
                // Freeze tab only lists disabled apps
                1 -> {
                    // This list is rebuilt on every recomposition. For example, five filtered apps
                    // with two whose isEnabled is false give FreezeTab those two, in their
                    // original order.
                    val disabledApps = filteredApps.filter { !it.isEnabled }
                    // The root and Shizuku flags pass through unchanged. Messages land in toast,
                    // which the caller displays.
                    FreezeTab(
                        list = disabledApps,
                        loading = loading.value,
                        hasRoot = hasRoot,
                        hasShizuku = hasShizuku,
                        onToast = { toast.value = it },
                        onReload = {
                            scope.launch { reloadApps(loading, context, apps) }
                        }
                    )
                }
                else -> {}
            }
        }
    }
}

@Composable
internal fun refreshIconContent(palette: ThemePalette) {
    // The content description gives the refresh button its accessibility label.
    Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = palette.primaryText)
}

/** One item per AppFilter; choosing one sets the filter and closes the menu. */
@Composable
internal fun filterMenuContent(palette: ThemePalette, filter: MutableState<AppFilter>, open: MutableState<Boolean>) {
    // entries follows AppFilter's declaration order, so the menu lists filters in that order. The
    // current filter is highlighted by comparing each entry with filter.value.
    AppFilter.entries.forEach { f ->
        DropdownMenuItem(
            text = {
                Text(f.label, color = if (f == filter.value) palette.accentColor else palette.primaryText, fontSize = 13.sp)
            },
            onClick = {
                filter.value = f
                open.value = false
            }
        )
    }
}

/** Tab 0 is 应用信息, tab 1 is 应用冻结. */
@Composable
internal fun tabRowContent(palette: ThemePalette, selectedTab: MutableIntState) {
    // Each tab's index is its position in this list, so reordering the titles changes which body
    // the when in Content shows.
    listOf("应用信息", "应用冻结").forEachIndexed { index, title ->
        val selected = selectedTab.intValue == index
        Tab(
            selected = selected,
            onClick = { selectedTab.intValue = index },
            text = { Text(title, color = if (selected) palette.accentColor else palette.secondaryText) }
        )
    }
}

/** Shared by the app manager's and the list manager's search fields. */
@Composable
internal fun searchFieldPlaceholder(palette: ThemePalette) {
    // OutlinedTextField shows the placeholder only while the field is empty.
    Text("搜索应用...", color = palette.secondaryText, fontSize = 13.sp)
}

@Composable
internal fun searchFieldIcon(palette: ThemePalette) {
    // A null contentDescription keeps this decorative icon out of accessibility announcements.
    Icon(Icons.Filled.Search, contentDescription = null, tint = palette.secondaryText)
}
