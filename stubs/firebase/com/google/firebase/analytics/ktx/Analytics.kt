/*
 * Stand-in for tests and local runs, not the Firebase SDK: the `Firebase.analytics` extension,
 * which returns the process's one local FirebaseAnalytics stand-in. Nothing leaves the device.
 */
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
