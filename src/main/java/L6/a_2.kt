package L6

import android.util.Log

class a_2 {
    companion object a {
        fun a(message: String) {
            Log.i("Kurogo", message)
        }
    }
}
