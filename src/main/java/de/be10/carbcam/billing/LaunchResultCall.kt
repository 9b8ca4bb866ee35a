/*
 * Builds the flow parameters and starts the billing flow through the manager's client for the
 * given activity, returning the client's result.
 */
package de.be10.carbcam.billing

import android.app.Activity
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult

/**
 * Launches the billing flow and returns its result.
 */
private class LaunchResultCall(
    private val manager: BillingManager,
    private val activity: Activity,
    private val paramsBuilder: BillingFlowParams.Builder,
) {
    /**
     * The builder is built again on each call, so every launch uses the builder's settings at that
     * moment.
     */
    suspend fun run(): BillingResult =
        manager.client.launchBillingFlow(activity, paramsBuilder.build())
}
