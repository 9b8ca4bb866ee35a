/*
 * Top-level wrapper so callers, including Java via SharedLocalMealIdKt, get fresh local- IDs.
 */
@file:JvmName("SharedLocalMealIdKt")

package de.be10.carbcam.shared.util

fun newSharedLocalId(): String = SharedLocalMealId.newLocalId()
