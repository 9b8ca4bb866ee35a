/*
 * Checks how BroadcastRepository finds installed diabetes apps, sends carbs to them, shares
 * through the system chooser and downloads update APKs. Apps are faked with Robolectric's package
 * manager shadow. The intents the repository starts are read from the shadow application's queue,
 * which is emptied before each test. Downloads go to a local HttpServer on a free port, which the
 * test stops after each test. The Unconfined scope makes installApk finish its download before it
 * returns, so each check runs on finished state.
 */
package de.be10.carbcam.data.repository

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class BroadcastRepositoryTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val log = LogRepository()
    // Unconfined runs the download inside installApk, so a test sees its end on return.
    private val repo = BroadcastRepository(app, log, ToastBus(), CoroutineScope(Dispatchers.Unconfined))
    private var server: HttpServer? = null

    @Before
    fun noStartedActivities() {
        // Drains the shadow's queue of started activities, so nextStartedActivity in a test only
        // returns intents from that test.
        while (shadowOf(app).nextStartedActivity != null) Unit
    }

    @After
    fun stopServer() {
        // A delay of 0 stops the server at once. It is null when a test never called serve.
        server?.stop(0)
    }

    /**
     * Installs the package, registers a Main activity for it and attaches the given intent
     * filters, so package manager queries for launch and share intents can resolve to it.
     */
    private fun installApp(pkg: String, vararg filters: IntentFilter) {
        val spm = shadowOf(app.packageManager)
        spm.installPackage(PackageInfo().apply { packageName = pkg })
        val component = ComponentName(pkg, "$pkg.Main")
        spm.addActivityIfNotPresent(component)
        filters.forEach { spm.addIntentFilterForActivity(component, it) }
    }

    private fun launcherFilter() = IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    private fun textShareFilter() = IntentFilter(Intent.ACTION_SEND).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataType("text/plain")
    }

    @Test
    fun targetsAreTheInstalledDiabetesApps() {
        // With no matching app installed the list is empty.
        assertEquals(emptyList<BroadcastRepository.Target>(), repo.availableTargets())
        installApp("com.eveningoutpost.dexdrip", launcherFilter())
        installApp("info.nightscout.aapsclient", launcherFilter())

        val targets = repo.availableTargets()
        // The targets come back in a fixed order by id, not in the order the apps were installed.
        assertEquals(listOf("aaps", "xdrip"), targets.map { it.id })
        assertEquals("info.nightscout.aapsclient", targets[0].packageName)
        assertEquals("xDrip+", targets[1].label)
        assertNotNull(targets[1].icon)
    }

    @Test
    fun aapsIsOpenedAndOtherAppsGetTheCarbsAsText() {
        installApp("info.nightscout.androidaps", launcherFilter())
        installApp("com.eveningoutpost.dexdrip", launcherFilter(), textShareFilter())
        val (aaps, xdrip) = repo.availableTargets()

        // The first target gets a MAIN intent for its package, with no carb text attached.
        assertTrue(repo.sendCarbsTo(aaps, 45, null, null, null))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, opened.action)
        assertEquals("info.nightscout.androidaps", opened.component?.packageName ?: opened.`package`)

        // The second app handles text/plain sends, so it gets ACTION_SEND aimed at its package,
        // with the carbs, fat, protein and FPE values as one line of text.
        assertTrue(repo.sendCarbsTo(xdrip, 45, 12, 20, 8))
        val shared = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("com.eveningoutpost.dexdrip", shared.`package`)
        assertEquals("45g KH, 12g Fett, 20g Eiweiß, 8g FPE", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun anAppThatCannotBeStartedIsReportedAsNotSent() {
        // The package is installed with no activity or filter. It is still listed as a target, but
        // nothing can be started, so sending returns false and no intent is queued.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "tk.glucodata" })
        val juggluco = repo.availableTargets().single()
        assertFalse(repo.sendCarbsTo(juggluco, 30, null, null, null))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun systemShareOffersThePlainText() {
        // The chooser wraps an inner SEND intent whose text holds only the carbs when no other
        // values are given.
        assertTrue(repo.shareCarbsViaSystem(30))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val inner = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("30g KH", inner.getStringExtra(Intent.EXTRA_TEXT))
    }

    private fun serve(path: String, status: Int, body: ByteArray): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext(path) { ex ->
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}$path"
    }

    @Test
    fun installApkDownloadsTheFileAndOpensTheInstallerThroughTheFileProvider() {
        // The body starts with the ZIP local-file signature "PK" 3 4, followed by 2000 filler
        // bytes.
        val apk = byteArrayOf('P'.code.toByte(), 'K'.code.toByte(), 3, 4) + ByteArray(2000) { it.toByte() }
        val url = serve("/dl/carbcam.apk", 200, apk)

        assertTrue(repo.installApk(url, "carbcam-1.4.apk"))

        val file = File(app.cacheDir, "updates/carbcam-1.4.apk")
        assertTrue(apk.contentEquals(file.readBytes()))
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a content URI through the app's FileProvider for the updates folder,
        // together with a read grant, rather than a file URI.
        assertEquals("content://de.be10.carbcam.fileprovider/updates/carbcam-1.4.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installApkRefusesBadUrlsAndReportsDownloadsThatAreNoApk() {
        // A string that is not a URL is refused at once with false.
        assertFalse(repo.installApk("not a url", "x.apk"))

        val url = serve("/dl/broken.apk", 200, "<html>gone</html>".toByteArray())
        // The call returns true because a download was started. The body is HTML, so no installer
        // is opened, no file is kept under the name carbcam-2.0.apk, and an error about the
        // download is logged.
        assertTrue(repo.installApk(url, "../carbcam-2.0"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(File(app.cacheDir, "updates/carbcam-2.0.apk").exists())
        assertTrue(log.lines.value.any { it.level == "error" && it.msg.contains("APK-Download") })

        val missing = serve("/dl/none.apk", 404, ByteArray(0))
        // The changed path has no handler on the server, so the download gets a 404. The call
        // still returns true, and no installer is opened.
        assertTrue(repo.installApk(missing.replace("none", "other"), "carbcam-2.1.apk"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
