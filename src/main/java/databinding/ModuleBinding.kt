/*
 * Inflates the module layout without a parent and holds its root, progress bar and web view; a
 * missing view id throws during inflate.
 */
package databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import welbemex.kurogo.R

class ModuleBinding(val root: LinearLayout, val progress: ProgressBar, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater) = (inflater.inflate(R.layout.module, null) as LinearLayout).let {
            ModuleBinding(it, it.findViewById<ProgressBar>(R.id.progress)!!, it.findViewById<WebView>(R.id.web_view)!!)
        }
    }
}
