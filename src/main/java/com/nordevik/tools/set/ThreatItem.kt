/*
 * Holds one flagged app's label, package name and optional icon.
 */
package com.nordevik.tools.set

import android.graphics.drawable.Drawable

internal data class ThreatItem(val appName: String, val packageName: String, val icon: Drawable?)
