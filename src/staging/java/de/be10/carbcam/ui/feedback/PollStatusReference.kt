/*
 * Binds a FeedbackViewModel into a no-argument function that calls its pollStatus each time it is
 * invoked.
 */
package de.be10.carbcam.ui.feedback

import de.be10.carbcam.viewmodel.FeedbackViewModel

private class PollStatusReference(receiver: FeedbackViewModel) :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        receiver,
        FeedbackViewModel::class.java,
        "pollStatus",
        "pollStatus()V",
        0,
    ),
    () -> kotlin.Unit {
    /**
     * Casts the stored receiver back to FeedbackViewModel before the call.
     */
    override fun invoke() {
        (receiver as FeedbackViewModel).pollStatus()
    }
}
