package de.be10.carbcam

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import de.be10.carbcam.data.db.CarbCamDatabase
import de.be10.carbcam.data.repository.NightscoutRepository
import de.be10.carbcam.shared.util.SharedCrypto
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until [cond] holds. The stand-ins answer on other threads, so it also
 * waits in real time, up to 20 s.
 */
fun idleUntil(what: () -> String = { "condition" }, cond: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out: ${what()}")
}

fun idleUntil(what: String, cond: () -> Boolean) = idleUntil({ what }, cond)

/** The database singleton outlives a Robolectric test; this gives the next one its own. */
fun resetDatabaseSingleton() {
    CarbCamDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/** The switch of the settings row that shows [text]: the one whose middle is nearest to it. */
fun SemanticsNodeInteractionsProvider.switchOf(text: String): SemanticsNodeInteraction {
    fun SemanticsNode.middle() = positionInRoot.y + size.height / 2f
    val label = onNodeWithText(text).fetchSemanticsNode().middle()
    val switches = onAllNodes(isToggleable())
    val nodes = switches.fetchSemanticsNodes()
    return switches[nodes.indices.minBy { abs(nodes[it].middle() - label) }].performScrollTo()
}

/** Grants the permissions of the oldest request that [activity] made, as the system's dialog answers. */
fun grantNextPermissionRequest(activity: Activity) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult.intent
    val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    shadowOf(activity.application).grantPermissions(*names)
    shadow.receiveResult(
        request, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }),
    )
}

/** Another app's meal with [carbs] at [atMs] on the Nightscout stand-in. */
fun postCarbsFromAnotherApp(carbs: Int, atMs: Long) {
    val c = URL("https://nightscout.example/api/v1/treatments").openConnection() as HttpsURLConnection
    c.requestMethod = "POST"; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("api-secret", SharedCrypto.sha1("carbcam-stub-secret"))
    val at = NightscoutRepository.isoFormat(atMs)
    c.outputStream.use { it.write("""{"eventType":"Meal Bolus","created_at":"$at","enteredBy":"xdrip","carbs":$carbs}""".toByteArray()) }
    check(c.responseCode == 200)
}
