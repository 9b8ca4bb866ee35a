/*
 * If Health Connect permission is already held, sync is enabled at once; otherwise the permission
 * request is launched and the launcher's callback handles the result.
 */
package de.be10.carbcam.ui.settings

import androidx.activity.compose.ManagedActivityResultLauncher
import de.be10.carbcam.health.HealthConnectService
import de.be10.carbcam.viewmodel.SettingsViewModel

internal suspend fun requestHealthSyncPermission(
    hcSvc: HealthConnectService,
    vm: SettingsViewModel,
    hcLauncher: ManagedActivityResultLauncher<Set<String>, Set<String>>,
) {
    if (hcSvc.hasPermission()) vm.setHealthSync(true)
    else hcLauncher.launch(hcSvc.permissions)
}
