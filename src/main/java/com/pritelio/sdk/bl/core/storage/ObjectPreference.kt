package com.pritelio.sdk.bl.core.storage

import android.content.Context
import com.google.gson.Gson
import java.lang.reflect.Type

/**
 * A value of any type stored as JSON under [name] in the SharedPreferences file named by [group].
 */
class ObjectPreference<T>(
    context: Context,
    group: String,
    private val name: String,
    private val defaultValue: T,
    private val type: Type,
) {
    private val preferences = context.getSharedPreferences(group, Context.MODE_PRIVATE)

    fun valueOrDefault(): T {
        val json = preferences.getString(name, null) ?: return defaultValue
        return gson.fromJson<T>(json, type) ?: defaultValue
    }

    fun set(value: T) {
        preferences.edit().putString(name, gson.toJson(value, type)).apply()
    }

    private companion object {
        val gson = Gson()
    }
}
