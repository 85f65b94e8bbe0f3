package com.pritelio.sdk.bl.core.storage

import android.content.Context
import com.google.gson.Gson
import com.pritelio.sdk.bl.core.mpc.MPCKey

/**
 * The device's MPC keys, each stored as JSON under its key id in the SharedPreferences file
 * named by [group].
 */
class KeyStorage(context: Context, group: String) {
    private val preferences = context.getSharedPreferences(group, Context.MODE_PRIVATE)

    fun add(key: MPCKey) {
        preferences.edit().putString(key.keyId, Gson().toJson(key)).apply()
    }

    fun get(keyId: String): MPCKey? = preferences.getString(keyId, null)?.let { Gson().fromJson(it, MPCKey::class.java) }

    /** Answers, for each of [keyIds], whether this device holds that key. */
    fun contains(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        callback(keyIds.associateWith { preferences.contains(it) })
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
