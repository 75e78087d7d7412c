package com.altarel.fretfret

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

// Hands out the one Context.dataStore (MainActivity.kt). It has a file of its own: in
// MainActivity.kt its JVM name would clash with the delegate's getter.
fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
