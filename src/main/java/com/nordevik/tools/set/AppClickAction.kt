/*
 * Binds an app to a click callback as a no-argument function.
 */
package com.nordevik.tools.set

class AppClickAction(
    val onAppClick: (AppEntry) -> Unit,
    val app: AppEntry,
) : () -> Unit {
    override operator fun invoke() { onAppClick(app) }
}
