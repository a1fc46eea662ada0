package com.nordevik.tools.set

/**
 * Holds result fixed at construction, so each click reports that exact result.
 */
internal class ScanResultOfficialClickAction(
    private val onItemClick: (ScanResult) -> Unit,
    private val result: ScanResult
) : () -> Unit {
    override fun invoke() {
        onItemClick(result)
    }
}
