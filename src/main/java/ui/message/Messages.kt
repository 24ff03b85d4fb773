/*
 * Shows short toast messages from the given context.
 */
package ui.message

import android.content.Context
import android.widget.Toast

typealias Dialog = android.app.Dialog

class TransientMessageHelper(private val context: Context) {
    fun show(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
