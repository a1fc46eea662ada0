/*
 * Provides theme-aware Compose building blocks: two fixed palettes, a selector that returns one of
 * them based on ThemeManager.current, and background, card, text and bottom-bar composables. Each
 * composable calls currentPalette() itself when it composes, so callers never pass colors or
 * shapes around. The bottom bar also branches on the theme, but it swaps in a whole different
 * layout and uses its own hardcoded colors rather than the palette.
 */
package com.nordevik.tools

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Both gradient stops are the same color, so the background is effectively solid. Zero elevation
 * with a transparent shadow makes AppCard skip the shadow and rely on the 1dp border for
 * separation.
 */
private val GooglePalette = ThemePalette(
    backgroundBrush = Brush.linearGradient(listOf(Color(0xFFF8F9FA), Color(0xFFF8F9FA))),
    cardColor = Color.White,
    cardCorner = 16.dp,
    cardBorderColor = Color(0x14000000),
    cardShadowElevation = 0.dp,
    cardShadowColor = Color.Transparent,
    primaryText = Color(0xFF212121),
    secondaryText = Color(0xFF757575),
    accentColor = Color(0xFF6200EE),
    divider = Color(0x14000000)
)

/**
 * A subtle two-stop gradient with no border (null). AppCard applies the 6dp shadow instead, and
 * the corners are larger at 20dp.
 */
private val MiuixPalette = ThemePalette(
    backgroundBrush = Brush.linearGradient(listOf(Color(0xFFF2F3F5), Color(0xFFEDEFF2))),
    cardColor = Color.White,
    cardCorner = 20.dp,
    cardBorderColor = null,
    cardShadowElevation = 6.dp,
    cardShadowColor = Color(0x14000000),
    primaryText = Color(0xFF1A1A1A),
    secondaryText = Color(0xFF8A8A8E),
    accentColor = Color(0xFF3482FF),
    divider = Color(0x0F000000)
)

/**
 * Only GOOGLE and MIUIX are handled, so a new AppTheme value needs a palette branch here and a bar
 * branch in AppBottomBar.
 */
@Composable
fun currentPalette(): ThemePalette = when (ThemeManager.current) {
    AppTheme.GOOGLE -> GooglePalette
    AppTheme.MIUIX -> MiuixPalette
}

@Composable
fun AppBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val palette = currentPalette()
    // fillMaxSize comes after the caller's modifier, so the box still fills the available space,
    // and content is laid out in BoxScope over the brush.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.backgroundBrush)
    ) {
        content()
    }
}

@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val palette = currentPalette()
    // The order of modifiers matters. The shadow goes first with clip = false so it draws outside
    // the rounded outline, then clip cuts the background and content to the corners, and the
    // border goes last so it sits on top of the background with the same shape. For example,
    // GooglePalette gives 0dp so no shadow plus a 1dp border, while MiuixPalette gives a 6dp
    // shadow and no border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (palette.cardShadowElevation > 0.dp) {
                    Modifier.shadow(
                        palette.cardShadowElevation,
                        RoundedCornerShape(palette.cardCorner),
                        clip = false,
                        ambientColor = palette.cardShadowColor,
                        spotColor = palette.cardShadowColor
                    )
                } else Modifier
            )
            .clip(RoundedCornerShape(palette.cardCorner))
            .background(palette.cardColor)
            .then(
                if (palette.cardBorderColor != null) Modifier.border(
                    1.dp,
                    palette.cardBorderColor,
                    RoundedCornerShape(palette.cardCorner)
                ) else Modifier
            )
    ) {
        // The 20dp inner padding is fixed and does not depend on the palette.
        Column(modifier = Modifier.padding(20.dp), content = content)
    }
}

@Composable
fun AppTitleText(text: String, modifier: Modifier = Modifier) {
    val palette = currentPalette()
    // Uses primaryText at a fixed 32sp bold, so the title size is the same in both themes.
    Text(text = text, modifier = modifier, color = palette.primaryText, fontSize = 32.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun AppSectionText(text: String, modifier: Modifier = Modifier) {
    val palette = currentPalette()
    // Uses secondaryText, making section labels lighter than titles in both palettes.
    Text(text = text, modifier = modifier, color = palette.secondaryText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun AppBottomBar(tabs: List<TabItem>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Branches on the theme rather than the palette because the two bars differ in structure, not
    // just in color.
    when (ThemeManager.current) {
        AppTheme.GOOGLE -> GoogleBottomBar(tabs, selectedIndex, onSelect)
        AppTheme.MIUIX -> MiuixBottomBar(tabs, selectedIndex, onSelect)
    }
}

@Composable
private fun GoogleBottomBar(tabs: List<TabItem>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Colors here are literal values and are not read from GooglePalette, so changing accentColor
    // does not restyle this bar. If selectedIndex matches no tab, no item shows as selected.
    NavigationBar(containerColor = Color.White, tonalElevation = 0.dp) {
        tabs.forEachIndexed { index, tab ->
            NavigationBarItem(
                selected = index == selectedIndex,
                onClick = { onSelect(index) },
                icon = { Icon(imageVector = tab.icon, contentDescription = tab.title) },
                label = { Text(tab.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color(0xFF6200EE),
                    selectedTextColor = Color(0xFF6200EE),
                    indicatorColor = Color(0xFFEADDFF),
                    unselectedIconColor = Color(0xFF9E9E9E),
                    unselectedTextColor = Color(0xFF9E9E9E)
                )
            )
        }
    }
}

@Composable
private fun MiuixBottomBar(tabs: List<TabItem>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    val miuiBlue = Color(0xFF3482FF)
    // The selected pill background is the accent blue at 12% alpha.
    val miuiBlueBg = miuiBlue.copy(alpha = 0.12f)
    val miuiInactive = Color(0xFF8A8A8E)

    // The outer padding insets the bar from the screen edges so it floats above the bottom by
    // 20dp.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 20.dp)
    ) {
        // A 64dp height with 32dp corners makes the ends fully round, since the radius is half the
        // height. The shadow again precedes the clip so it stays visible outside the shape.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .shadow(10.dp, RoundedCornerShape(32.dp), clip = false, ambientColor = Color(0x14000000), spotColor = Color(0x1A000000))
                .clip(RoundedCornerShape(32.dp))
                .background(Color.White),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every tab runs its own 220ms animations toward the selected or inactive targets, so
            // a selection change fades one pill in and another out at the same time.
            tabs.forEachIndexed { index, tab ->
                val selected = index == selectedIndex
                val pillBg by animateColorAsState(
                    targetValue = if (selected) miuiBlueBg else Color.Transparent,
                    animationSpec = tween(220),
                    label = "miuiPill"
                )
                val iconColor by animateColorAsState(
                    targetValue = if (selected) miuiBlue else miuiInactive,
                    animationSpec = tween(220),
                    label = "miuiIcon"
                )
                val scale by animateFloatAsState(
                    targetValue = if (selected) 1.05f else 1f,
                    animationSpec = tween(220),
                    label = "miuiScale"
                )
                // Passing indication = null removes the ripple, which leaves the animated pill as
                // the only touch feedback.
                val interaction = remember { MutableInteractionSource() }
                // weight(1f) splits the row width equally, so with four tabs each one gets a
                // quarter of the width remaining after the 40dp horizontal padding.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable(
                            interactionSource = interaction,
                            indication = null
                        ) { onSelect(index) },
                    contentAlignment = Alignment.Center
                ) {
                    // Scale comes before clip and background, so the whole pill grows by 5% when
                    // drawn without changing the space it takes in layout.
                    Row(
                        modifier = Modifier
                            .scale(scale)
                            .clip(RoundedCornerShape(20.dp))
                            .background(pillBg)
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.title,
                            modifier = Modifier.size(22.dp),
                            tint = iconColor
                        )
                        // Only the selected tab shows its label, which widens that pill; the width
                        // change itself is not animated. The label uses miuiBlue directly rather
                        // than the animated iconColor.
                        if (selected) {
                            Spacer(Modifier.width(6.dp))
                            Text(tab.title, color = miuiBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
