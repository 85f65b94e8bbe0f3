// Stands in for the outside preferences library (com.pritelio.client.preferences), which cannot be had:
// a small working replacement on SharedPreferences, with only the members the SDK calls.
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.Preference

class LongPreference(context: Context, group: String, name: String, defaultValue: Long) :
    Preference<Long>(context, group, name, defaultValue) {

    override fun value(): Long = preferences.getLong(name, defaultValue)

    override fun set(value: Long) {
        preferences.edit().putLong(name, value).apply()
    }
}
