// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// a small working replacement on SharedPreferences, with only the members the SDK calls.
package com.pritelio.client.preferences.base

import android.content.Context

/**
 * A set of strings stored under [name] in the SharedPreferences file named by the group.
 */
class StringSetPreference(context: Context, group: String, private val name: String) {
    private val preferences = context.getSharedPreferences(group, Context.MODE_PRIVATE)

    private fun items(): Set<String> = preferences.getStringSet(name, null) ?: emptySet()

    @Synchronized
    fun addItem(item: String) {
        preferences.edit().putStringSet(name, items() + item).apply()
    }

    @Synchronized
    fun removeItem(item: String) {
        preferences.edit().putStringSet(name, items() - item).apply()
    }

    fun allItems(): ArrayList<String> = ArrayList(items())

    fun remove() {
        preferences.edit().remove(name).apply()
    }
}
