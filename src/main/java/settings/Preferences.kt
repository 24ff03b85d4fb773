/*
 * Mirrors the settings SharedPreferences into a StateFlow that changes only when reload or clear
 * runs.
 */
package settings

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

class Preferences(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    val values = MutableStateFlow<Map<String, *>>(prefs.all)

    fun reload() {
        values.value = prefs.all
    }

    fun clear() {
        // commit writes synchronously, so the following reload reads the cleared values.
        prefs.edit().clear().commit()
        reload()
    }
}
