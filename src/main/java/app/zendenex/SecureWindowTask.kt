/*
 * Any id other than 0 clears FLAG_SECURE, not only 1. Setting or clearing the flag twice in a row
 * changes nothing more.
 */
package app.zendenex

import android.app.Activity
import android.view.WindowManager

/** Blocks (0) or allows (1) screenshots of the activity's window. */
class SecureWindowTask(private val activity: Activity, private val id: Int) : Runnable {
    override fun run() {
        if (id == 0) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
