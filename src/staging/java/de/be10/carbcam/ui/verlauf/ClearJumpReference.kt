/*
 * Zero-argument callable bound to a receiver; invoking it casts the receiver to VerlaufViewModel
 * and calls clearJump.
 */
package de.be10.carbcam.ui.verlauf

import de.be10.carbcam.viewmodel.VerlaufViewModel

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClearJumpReference(receiver: Any) : FunctionReferenceImpl(0, receiver, VerlaufViewModel::class.java, "clearJump", "clearJump()V", 0), Function0<Unit> {
    override fun invoke() {
        (receiver as VerlaufViewModel).clearJump()
    }
}
