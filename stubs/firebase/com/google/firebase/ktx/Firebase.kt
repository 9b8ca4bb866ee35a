/*
 * Stand-in for tests and local runs, not the Firebase SDK. It declares only the members that
 * de.be10.carbcam.util.CarbCamAnalytics and CarbCamCrash call, and nothing leaves the device:
 * everything is logged with android.util.Log and recorded in memory.
 */
package com.google.firebase.ktx

/** Entry point that the `Firebase.analytics` extension hangs off. */
object Firebase
