/*
 * Persists whitelisted package names as one string set in private SharedPreferences; save
 * overwrites the whole set via apply, which writes asynchronously.
 */
package com.nordevik.tools.set

import android.content.Context

/** 白名单持久化（SharedPreferences） */
object SecurityWhitelist {
    private const val PREF_WHITELIST = "security_whitelist"
    private const val KEY_WHITELIST = "whitelist_packages"

    fun get(context: Context): MutableSet<String> {
        val sp = context.getSharedPreferences(PREF_WHITELIST, Context.MODE_PRIVATE)
        // Returns a mutable copy that callers can edit and then pass to save; an absent key yields
        // an empty set.
        return sp.getStringSet(KEY_WHITELIST, emptySet())?.toMutableSet() ?: mutableSetOf()
    }
    fun save(context: Context, set: Set<String>) {
        context.getSharedPreferences(PREF_WHITELIST, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY_WHITELIST, set).apply()
    }
}
