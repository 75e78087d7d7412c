package com.altarel.fretfret

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

// Hands out the one Context.dataStore (MainActivity.kt); a file of its own, as its JVM name is the
// delegate's getter's.
fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
