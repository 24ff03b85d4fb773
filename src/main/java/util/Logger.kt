/*
 * Writes info messages to logcat under one fixed tag.
 */
package util

import android.util.Log

class Logger {
    companion object {
        fun info(message: String) {
            Log.i("Kurogo", message)
        }
    }
}
