// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// a small working replacement on SharedPreferences, with only the members the SDK calls.
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.Preference

class BooleanPreference(context: Context, group: String, name: String, defaultValue: Boolean) :
    Preference<Boolean>(context, group, name, defaultValue) {

    override fun value(): Boolean = preferences.getBoolean(name, defaultValue)

    override fun set(value: Boolean) {
        preferences.edit().putBoolean(name, value).apply()
    }
}
