/*
 * Gives every Context one shared Preferences DataStore, backed by a file named chat2_prefs.
 */
package com.example.chat2android

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.ds: DataStore<Preferences> by preferencesDataStore(name = "chat2_prefs")
