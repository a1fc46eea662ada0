/*
 * Keeps the user's high-risk package set in a private SharedPreferences file; save replaces the
 * whole stored set and writes it asynchronously through apply.
 */
package com.nordevik.tools.set

import android.content.Context

/** 高危名单（黑名单）持久化（SharedPreferences） */
object SecurityBlacklist {
    private const val PREF_BLACKLIST = "security_blacklist"
    private const val KEY_BLACKLIST = "blacklist_packages"

    fun get(context: Context): MutableSet<String> {
        val sp = context.getSharedPreferences(PREF_BLACKLIST, Context.MODE_PRIVATE)
        // Copied, because the set that getStringSet returns must not be modified.
        return sp.getStringSet(KEY_BLACKLIST, emptySet())?.toMutableSet() ?: mutableSetOf()
    }
    fun save(context: Context, set: Set<String>) {
        context.getSharedPreferences(PREF_BLACKLIST, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_BLACKLIST, set).apply()
    }
}
