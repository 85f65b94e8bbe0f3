// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// a small working replacement on SharedPreferences, with only the members the SDK calls.
package com.pritelio.client.preferences.base

import android.content.Context
import android.content.SharedPreferences

/**
 * One value stored under [name] in the SharedPreferences file named by the group.
 * Reads answer [defaultValue] while nothing is stored.
 */
abstract class Preference<T>(
    context: Context,
    group: String,
    val name: String,
    protected val defaultValue: T,
) {
    protected val preferences: SharedPreferences = context.getSharedPreferences(group, Context.MODE_PRIVATE)

    abstract fun value(): T

    abstract fun set(value: T)

    fun remove() {
        preferences.edit().remove(name).apply()
    }

    /** Puts the default value back. */
    fun reset() {
        set(defaultValue)
    }
}
