// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// a small working replacement on SharedPreferences, with only the members the SDK calls.
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.Preference

open class StringPreference(context: Context, group: String, name: String, defaultValue: String) :
    Preference<String>(context, group, name, defaultValue) {

    override fun value(): String = preferences.getString(name, null) ?: defaultValue

    override fun set(value: String) {
        preferences.edit().putString(name, value).apply()
    }
}
