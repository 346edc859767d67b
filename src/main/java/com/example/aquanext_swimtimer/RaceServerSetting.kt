package com.example.aquanext_swimtimer

import android.content.Context

// The race server's host and port, one setting that both screens read; the address that they
// named before is the default.
fun Context.raceServer(): String =
    getSharedPreferences("settings", Context.MODE_PRIVATE)
        .getString("race_server", "203.0.113.10:8081")!!
