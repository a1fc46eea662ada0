/*
 * Draws the scanner's result screen and the small pieces shared with the scanner page.
 * ScanResultList splits the results into four lists: blacklist hits, other risky apps, official
 * safe apps and other safe apps. It shows a summary card first, then a header and rows for each
 * list. The rows go through key and content-type adapters that map an index back to an item, and
 * each row is a ScanResultCard. levelColor and levelLabel give each RiskLevel one color and one
 * label, shared by the card badge and the summary counts. ScanTabs writes the selected index into
 * a MutableIntState, and ScanIcon reads one for its tint.
 */
package com.nordevik.tools.set

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import com.nordevik.tools.ThemePalette
import com.nordevik.tools.currentPalette

// The reason AdvancedScanner.scanAll gives every blacklisted app; it marks the 高危名单命中 section.
private const val BLACKLIST_REASON = "已在用户的高危名单中"

/**
 * The same colors tint the card's level badge and the summary numbers, so a level looks alike in
 * both.
 */
private fun levelColor(level: RiskLevel): Color = when (level) {
    RiskLevel.CRITICAL -> Color(0xFFD32F2F)
    RiskLevel.HIGH -> Color(0xFFFF5252)
    RiskLevel.SUSPICIOUS -> Color(0xFFFF9800)
    RiskLevel.SAFE -> Color(0xFF4CAF50)
}

private fun levelLabel(level: RiskLevel): String = when (level) {
    RiskLevel.CRITICAL -> "极危"
    RiskLevel.HIGH -> "高危"
    RiskLevel.SUSPICIOUS -> "可疑"
    RiskLevel.SAFE -> "安全"
}

/** Root / Shizuku 状态小标签 */
@Composable
internal fun PrivBadge(label: String, active: Boolean) {
    // Active shows green with a check mark and inactive shows grey with a cross; the background is
    // the same color at 12% alpha.
    val color = if (active) Color(0xFF4CAF50) else Color(0xFF9E9E9E)
    Text(
        text = if (active) "$label ✓" else "$label ✗",
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/** 重新扫描图标；扫描只在「扫描结果」标签下可用，其余标签下显示为灰色。 */
@Composable
internal fun ScanIcon(palette: ThemePalette, selectedTab: MutableIntState) {
    // The icon has no click handler of its own; selectedTab is read only for the tint, so the icon
    // recomposes whenever the tab changes.
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "重新扫描",
        tint = if (selectedTab.intValue == 0) palette.accentColor else palette.secondaryText
    )
}

/** TabRow 的三个标签：0=扫描结果 1=进程管理 2=防御设置 */
@Composable
internal fun ScanTabs(selectedTabState: MutableIntState, palette: ThemePalette) {
    // The position in this list is the value written on click, and ScanIcon treats 0 as the scan
    // tab, so reordering the titles changes both.
    listOf("扫描结果", "进程管理", "防御设置").forEachIndexed { index, title ->
        val selected = selectedTabState.intValue == index
        Tab(
            selected = selected,
            onClick = { selectedTabState.intValue = index },
            text = {
                Text(
                    title,
                    color = if (selected) palette.accentColor else palette.secondaryText,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
                )
            }
        )
    }
}

/**
 * Summary card, then the sections 高危名单命中 / 风险应用 / 官方认证 / 其他安全应用; a section
 * without apps is left out.
 */
@Composable
internal fun ScanResultList(results: List<ScanResult>, onClickItem: (ScanResult) -> Unit) {
    val palette = currentPalette()
    // A result lands here by its reasons alone, whatever its level: a CRITICAL app carrying
    // BLACKLIST_REASON is listed under 高危名单命中 rather than 风险应用.
    val blackHits = results.filter { BLACKLIST_REASON in it.reasons }
    // Every level except SAFE counts as risky here: SUSPICIOUS, HIGH and CRITICAL results without
    // the blacklist reason.
    val riskApps = results.filter { it.level != RiskLevel.SAFE && BLACKLIST_REASON !in it.reasons }
    // The two SAFE lists split on isOfficial; these two filters, unlike riskApps, do not look at
    // reasons.
    val officialApps = results.filter { it.level == RiskLevel.SAFE && it.isOfficial }
    val safeList = results.filter { it.level == RiskLevel.SAFE && !it.isOfficial }
    // Keys are package names. The lambda takes Any? and casts, so it may only be handed ScanResult
    // items, and LazyColumn needs its keys unique across all of its items.
    val key: (Any?) -> Any = { (it as ScanResult).packageName }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 12.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The summary is always the first item; with an empty result list it shows five zeros.
        item {
            // The first two counts are section sizes, while the last three count all results by
            // level. Example: a blacklisted HIGH app adds one to high, though its row sits in the
            // blacklist section.
            ScanResultAppCardItem(
                official = officialApps.size,
                safe = safeList.size,
                susp = results.count { it.level == RiskLevel.SUSPICIOUS },
                high = results.count { it.level == RiskLevel.HIGH },
                crit = results.count { it.level == RiskLevel.CRITICAL }
            )(this)
        }
        // The key and content-type adapters are created per section, each bound to that section's
        // list, so an index passed by LazyColumn always resolves within the list it belongs to.
        if (blackHits.isNotEmpty()) {
            item { ScanResultBlackHitsHeaderItem(blackHits)(this) }
            items(
                count = blackHits.size,
                key = ScanResultListKey(key, blackHits),
                contentType = ScanResultListContentType(ScanResultListDefaultContentType(), blackHits),
                itemContent = ScanResultListContent(blackHits) { ScanResultBlackHitClickAction(onClickItem, it)() }
            )
        }
        if (riskApps.isNotEmpty()) {
            item { ScanResultRiskHeaderItem(riskApps, palette)(this) }
            items(
                count = riskApps.size,
                key = ScanResultListKey(key, riskApps),
                contentType = ScanResultListContentType(ScanResultListDefaultContentType(), riskApps)
            ) { ScanResultListItemContent(riskApps, onClickItem)(this, it) }
        }
        if (officialApps.isNotEmpty()) {
            item { ScanResultOfficialHeaderItem(officialApps)(this) }
            items(
                count = officialApps.size,
                key = ScanResultListKeyAt(key, officialApps),
                contentType = ScanResultListContentTypeAt(ScanResultListNullContentType, officialApps),
                itemContent = ScanResultListContent(officialApps) { ScanResultOfficialClickAction(onClickItem, it)() }
            )
        }
        if (safeList.isNotEmpty()) {
            item { ScanResultSafeHeaderItem(safeList, palette)(this) }
            items(
                count = safeList.size,
                key = ScanResultListKeyAt(key, safeList),
                contentType = ScanResultListContentType(ScanResultListNullContentType, safeList),
                itemContent = ScanResultListContent(safeList) { ScanResultSafeClickAction(onClickItem, it)() }
            )
        }
    }
}

/** 单个扫描结果：图标、应用名、包名、等级、分数与风险项 */
@Composable
internal fun ScanResultCard(result: ScanResult, onClick: () -> Unit) {
    val palette = currentPalette()
    val color = levelColor(result.level)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(palette.cardColor)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // toBitmap(64, 64) rasterizes the drawable at 64×64 px on every composition of the card,
        // and the Image then scales it into 40dp.
        if (result.icon != null) {
            Image(
                bitmap = result.icon.toBitmap(64, 64).asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
            )
        } else {
            // Without an icon, a box of the same size tinted by level keeps the text column
            // aligned with rows that have one.
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.15f)))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(result.appName, color = palette.primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(result.packageName, color = palette.secondaryText, fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
            // Reasons are joined into one line with 、; with no reasons both the spacer and the
            // line are left out.
            if (result.reasons.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(result.reasons.joinToString("、"), color = palette.secondaryText, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.width(8.dp))
        // The badge puts the full level color on text over the same color at 12% alpha, the same
        // treatment PrivBadge uses.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                levelLabel(result.level),
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(color.copy(alpha = 0.12f))
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
            Spacer(Modifier.height(2.dp))
            Text("${result.score} 分", color = palette.secondaryText, fontSize = 11.sp)
        }
    }
}

/** 扫描概览：各等级的应用数 */
@Composable
internal fun ScanResultAppCardContent(official: Int, safe: Int, susp: Int, high: Int, crit: Int) {
    val palette = currentPalette()
    Text("扫描概览", color = palette.primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(12.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Official has a blue of its own, because official apps are SAFE level and levelColor has
        // no separate entry for them; 安全 repeats the SAFE green as a literal.
        listOf(
            Triple("官方", official, Color(0xFF2196F3)),
            Triple("安全", safe, Color(0xFF4CAF50)),
            Triple("可疑", susp, levelColor(RiskLevel.SUSPICIOUS)),
            Triple("高危", high, levelColor(RiskLevel.HIGH)),
            Triple("极危", crit, levelColor(RiskLevel.CRITICAL))
        ).forEach { (label, count, color) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$count", color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(label, color = palette.secondaryText, fontSize = 11.sp)
            }
        }
    }
}
