/*
 * Shows a dialog that lists every AppTheme entry as a tappable row. Tapping a row saves that theme
 * through ThemeManager.setTheme and then closes the dialog. ThemePickerDialog reads the current
 * theme and palette, builds one select callback per theme and passes it to ThemeRow. ThemeRow
 * draws a swatch, the name, the description and a selection marker. Most colors come from
 * currentPalette(), but the container and swatch colors are fixed per theme.
 */
package com.nordevik.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ThemePickerDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val current = ThemeManager.current
    val p = currentPalette()
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = when (current) {
            // This `when` is used as a value, so it must cover every AppTheme entry. Adding an
            // entry means adding a branch here and in both `when` blocks in ThemeRow.
            AppTheme.GOOGLE -> Color(0xFFF7F8FA)
            AppTheme.MIUIX -> Color(0xFFFFFFFF)
        },
        shape = RoundedCornerShape(24.dp),
        title = { Text("主题风格", color = p.primaryText, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                AppTheme.entries.forEach { theme ->
                    val selected = theme == current
                    // The lambda is remembered under ctx, theme and onDismiss, so it is rebuilt
                    // only when one of these changes. The theme is saved before onDismiss runs, so
                    // the choice is stored even though the dialog then leaves composition.
                    val onSelect = remember(ctx, theme, onDismiss) {
                        {
                            ThemeManager.setTheme(ctx, theme)
                            onDismiss()
                        }
                    }
                    ThemeRow(theme, selected, onSelect)
                    Spacer(Modifier.height(8.dp))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭", color = p.accentColor) }
        },
    )
}

@Composable
private fun ThemeRow(theme: AppTheme, selected: Boolean, onSelect: () -> Unit) {
    val p = currentPalette()
    val sampleBackground = when (theme) {
        AppTheme.GOOGLE -> Color(0xFFF8F9FA)
        AppTheme.MIUIX -> Color(0xFFEDEFF2)
    }
    val sampleAccent = when (theme) {
        AppTheme.GOOGLE -> Color(0xFF6200EE)
        AppTheme.MIUIX -> Color(0xFF3482FF)
    }
    // The selected row gets the accent color at 12% alpha; every other row uses the palette's card
    // color.
    val rowBg = if (selected) p.accentColor.copy(alpha = 0.12f) else p.cardColor
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(rowBg)
            .clickable { onSelect() }
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Brush.linearGradient(listOf(sampleBackground, sampleBackground))),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(16.dp).clip(RoundedCornerShape(5.dp)).background(sampleAccent))
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all remaining width, which keeps the marker at the right
        // edge.
        Column(Modifier.weight(1f)) {
            Text(theme.displayName, color = p.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(2.dp))
            Text(theme.desc, color = p.secondaryText, fontSize = 12.sp)
        }
        // Both markers are 20dp, so the text column keeps the same width whether or not the row is
        // selected.
        if (selected) {
            Icon(Icons.Filled.Check, null, Modifier.size(20.dp), tint = p.accentColor)
        } else {
            Box(Modifier.size(20.dp).clip(CircleShape).background(p.divider))
        }
    }
}
