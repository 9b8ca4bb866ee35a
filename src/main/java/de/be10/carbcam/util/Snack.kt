/*
 * Shows a short toast with the given message on the given context.
 */
package de.be10.carbcam.util

import android.content.Context
import android.widget.Toast

/** Short on-screen notices. */
object Snack {
    fun info(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
