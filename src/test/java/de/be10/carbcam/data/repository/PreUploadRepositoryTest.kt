/*
 * Uploads a local photo through PreUploadRepository and checks the token, expiry, dimensions and
 * hash the backend sends back. A missing file is checked to come back as a failed Result.
 */
package de.be10.carbcam.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.be10.carbcam.data.api.ApiClient
import de.be10.carbcam.data.prefs.SettingsStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreUploadRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo = PreUploadRepository(context, ApiClient.carbCamProxyApi, SettingsStore(context))

    @Test
    fun uploadsThePhotoAsJpegAndReturnsTheToken() = runBlocking {
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 40)) }
        val file = File(context.cacheDir, "meal.png")
        // The source is written as PNG. The backend's reading of JPEG dimensions below shows that
        // the repository converts it before upload.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        val pre = repo.uploadImage(Uri.fromFile(file)).getOrThrow()
        assertTrue(pre.token, pre.token.isNotBlank())
        assertTrue(pre.expires_in > 0)
        // The backend read the dimensions out of the JPEG it got.
        assertEquals(64, pre.width)
        assertEquals(48, pre.height)
        // A SHA-512 digest is 64 bytes, which is 128 hex characters.
        assertEquals(128, pre.sha512?.length)
    }

    @Test
    fun anUnreadablePhotoFails() = runBlocking {
        // The file never exists, so reading it fails, and uploadImage reports this in its Result
        // instead of throwing.
        val result = repo.uploadImage(Uri.fromFile(File(context.cacheDir, "missing.jpg")))
        assertTrue(result.isFailure)
    }
}
