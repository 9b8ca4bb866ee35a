/*
 * Deletes one health entry by passing its id and timestamp to healthConnectService.deleteMeal.
 */
package de.be10.carbcam.viewmodel

internal suspend fun VerlaufViewModel.deleteHealthEntry(healthEntryId: String, healthTs: Long) {
    healthConnectService.deleteMeal(healthEntryId, healthTs)
}
