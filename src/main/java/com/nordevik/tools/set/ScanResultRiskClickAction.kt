package com.nordevik.tools.set

/**
 * Holds r fixed at construction, so each click reports that exact result.
 */
internal class ScanResultRiskClickAction(
    private val onItemClick: (ScanResult) -> Unit,
    private val r: ScanResult
) : () -> Unit {
    override fun invoke() {
        onItemClick(r)
    }
}
