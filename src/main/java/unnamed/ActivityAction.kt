/*
 * Runs one effect chosen by the action code: 0 evaluates payload as JavaScript in the activity's
 * web view unless the activity is destroyed, 1 opens it as a URI, 2 dials it as a tel: number, and
 * any other code copies it to the clipboard.
 */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.meltenia.app.MainActivity

class ActivityAction(val activity: MainActivity, val payload: String, val action: Int) : Runnable {
    override fun run() {
        when (action) {
            0 -> if (!activity.destroyed.get()) activity.web.evaluateJavascript(payload, null)
            1 -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payload)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            2 -> activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$payload")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            else -> (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("SampleApp", payload))
        }
    }
}
