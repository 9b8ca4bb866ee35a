/*
 * Settings button that asks the update repository for a newer release and, if one comes back with
 * a download URL, hands it to the broadcast repository as an APK install, opening the URL in
 * another app if that fails. If no update info comes back, it toasts that the app is up to date,
 * with the installed version. A remembered flag switches the label and loading state on when the
 * click fires and off as soon as the check returns.
 */
package de.be10.carbcam.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.I18n
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.CheckForUpdatesButton(context: Context) {
    val updateScope = rememberCoroutineScope()
    // Cleared right after checkForUpdate returns and before the install or toast, so the spinner
    // stops even while a download is still running.
    val updateChecking = remember { mutableStateOf(false) }
    CarbCamSecondaryButton(
        text = if (updateChecking.value) I18n.loading else I18n.checkForUpdates,
        onClick = remember(context, updateScope) {
            {
                updateChecking.value = true
                val appRef = context.applicationContext as CarbCamApp
                updateScope.launch {
                    val info = appRef.container.updateRepository.checkForUpdate()
                    // Asks the package manager for the installed version name; if that call throws
                    // or yields null, AppVersion.current is used instead.
                    val installedVer = runCatching {
                        context.packageManager.getPackageInfo(context.packageName, 0).versionName
                    }.getOrNull() ?: AppVersion.current
                    updateChecking.value = false
                    if (info != null) {
                        val infoUrl = info.url
                        if (infoUrl != null) {
                            // Version "1.4" gives "carbcam-1.4.apk"; a null version gives
                            // "carbcam-update.apk".
                            val filename = "carbcam-${info.version ?: "update"}.apk"
                            val ok = appRef.container.broadcastRepository.installApk(infoUrl, filename)
                            if (ok) {
                                appRef.container.toastBus.ok(I18n.downloadStarted(info.version ?: "?"))
                            } else {
                                // Fall back to opening the download link in another app
                                runCatching {
                                    // runCatching swallows a failure to start the activity, for
                                    // example when no app can handle the URL.
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(infoUrl))
                                    )
                                }
                            }
                        }
                    } else {
                        appRef.container.toastBus.ok(I18n.appIsUpToDate + " (v$installedVer)")
                    }
                }
                // The launch call returns a Job, so an explicit Unit makes the lambda match the
                // click handler type.
                Unit
            }
        },
        loading = updateChecking.value,
    )
}
