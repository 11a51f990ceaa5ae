package dev.ralrolio.flymemod

import android.util.Log

/**
 * Sends every app message to Android's error-level log under one fixed tag.
 */
object AppLog {
    fun log(message: String) {
        Log.e("FlymeMod", message)
    }
}
