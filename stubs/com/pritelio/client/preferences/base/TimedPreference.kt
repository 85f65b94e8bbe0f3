// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// a small working replacement on SharedPreferences, with only the members the SDK calls.
package com.pritelio.client.preferences.base

import android.content.Context

/**
 * Wraps [preference] and lets its value expire [durationMillis] after it was last set.
 * A value never set counts as expired.
 * The update listener runs when it is registered and after every set; when it answers true
 * (the value expired), the value goes back to [defaultValue].
 */
class TimedPreference<T>(
    context: Context,
    group: String,
    private val preference: Preference<T>,
    private val durationMillis: Long,
    private val defaultValue: T,
) {
    private val preferences = context.getSharedPreferences(group, Context.MODE_PRIVATE)
    private val timeKey = "${preference.name}_setAt"
    private var onUpdated: (() -> Boolean)? = null

    fun isExpired(): Boolean {
        val setAt = preferences.getLong(timeKey, -1L)
        return setAt < 0 || System.currentTimeMillis() - setAt >= durationMillis
    }

    fun set(value: T) {
        preference.set(value)
        preferences.edit().putLong(timeKey, System.currentTimeMillis()).apply()
        notifyUpdated()
    }

    fun setOnUpdated(listener: () -> Boolean) {
        onUpdated = listener
        notifyUpdated()
    }

    fun remove() {
        preference.remove()
        preferences.edit().remove(timeKey).apply()
    }

    private fun notifyUpdated() {
        if (onUpdated?.invoke() == true) {
            preference.set(defaultValue)
            preferences.edit().remove(timeKey).apply()
        }
    }
}
