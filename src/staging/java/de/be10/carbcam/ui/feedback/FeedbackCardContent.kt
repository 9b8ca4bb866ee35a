/*
 * Renders the detail section for one feedback entry inside a column: the time-ordered
 * conversation, a reply field, a debug-log toggle, a photo attach or preview row and a send
 * button. The class keeps no state of its own. It reads the view model's UI state and the
 * settings, and writes the caller-owned replyText and replyPhoto holders, so every edit recomposes
 * this content. Sending passes the current text, log flag and photo to the view model and then
 * clears both reply holders.
 */
package de.be10.carbcam.ui.feedback

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import de.be10.carbcam.data.db.FeedbackEntity
import de.be10.carbcam.data.prefs.CarbCamSettings
import de.be10.carbcam.ui.components.CarbCamPrimaryButton
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.components.dataUrlToModel
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.util.InstallId
import de.be10.carbcam.viewmodel.FeedbackViewModel

/** Inhalt der Detail-Sektion: Konversation, Antwortfeld, Anhang und Sende-Button. */
private class FeedbackCardContent(
    private val editingEntity: FeedbackEntity?,
    private val replyText: MutableState<String>,
    private val vm: FeedbackViewModel,
    private val replyPhotoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val uiState: State<FeedbackViewModel.UiState>,
    private val replyPhoto: MutableState<String?>,
    private val settingsState: State<CarbCamSettings?>,
) : @Composable ColumnScope.() -> Unit {
    /**
     * Implementing invoke lets an instance stand in for a ColumnScope content lambda; the scope
     * argument is not used, and the children are emitted into whichever column calls it.
     */
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(
            text = I18n.feedbackConversation,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.5.sp,
            color = CarbCamColors.textMuted,
        )
        Spacer(modifier = Modifier.height(6.dp))

        val repliesJson = editingEntity?.repliesJson
        val note = editingEntity?.note
        val statusComment = editingEntity?.statusComment
        // Keyed on the three entity fields that feed buildFeedbackMessages, so the list is rebuilt
        // and re-sorted only when one of them changes; ascending timestamps put the oldest message
        // first.
        val messages = remember(repliesJson, note, statusComment) {
            buildFeedbackMessages(editingEntity).sortedBy { it.timestamp }
        }
        if (messages.isEmpty()) {
            Text(
                text = I18n.feedbackNoMessages,
                fontSize = 12.sp,
                color = CarbCamColors.textDim,
            )
        } else {
            val editingServerId = uiState.value.editingServerId
            // Null ids fall back to 0L and an empty install string, so each bubble always receives
            // non-null values.
            val fbServerId = editingServerId ?: 0L
            val installId = settingsState.value?.let { InstallId.fromSettings(it) }
            val fbInstall = installId ?: ""
            messages.forEach { msg ->
                FeedbackChatBubble(msg, fbServerId, fbInstall)
                Spacer(modifier = Modifier.height(6.dp))
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        val currentReply = replyText.value
        val replyTextStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 14.sp)
        val cursorColor = CarbCamColors.accentBright
        // Keyed on the state holder rather than its text, so the same lambda instance survives
        // recompositions while that holder is passed in.
        val onReplyChange = remember(replyText) { { v: String -> replyText.value = v } }
        // Padding comes before height, so the 80 dp applies to the text area itself; with 12 dp on
        // each side the field is 104 dp tall, including the background and border.
        BasicTextField(
            value = currentReply,
            onValueChange = onReplyChange,
            modifier = Modifier
                .fillMaxWidth()
                .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                .padding(12.dp)
                .height(80.dp),
            textStyle = replyTextStyle,
            cursorBrush = SolidColor(cursorColor),
            decorationBox = ReplyDecorationBox(replyText),
        )
        Spacer(modifier = Modifier.height(6.dp))
        val debugLogLabel = I18n.feedbackDebugLog
        val debugLogHint = I18n.feedbackDebugLogHint
        val includeLog = uiState.value.form.includeLog
        // The toggle only asks the view model to flip the flag; the checked state comes back
        // through uiState.form.includeLog.
        val onToggleIncludeLog = remember(vm) { { vm.toggleIncludeLog() } }
        ToggleRow(
            label = debugLogLabel,
            description = debugLogHint,
            checked = includeLog,
            onToggle = onToggleIncludeLog,
        )

        Spacer(modifier = Modifier.height(8.dp))
        // A null photo shows the attach button; any data URL shows a 56 dp thumbnail with a remove
        // button instead.
        when (val rp = replyPhoto.value) {
            null -> {
                val attachLabel = I18n.feedbackAttachPhoto
                val onAttach = remember(replyPhotoPicker) {
                    {
                        // ImageOnly limits the picker to images; whatever it returns is handled by
                        // the launcher's own callback.
                        replyPhotoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                }
                CarbCamSecondaryButton(text = attachLabel, onClick = onAttach, loading = false)
                Spacer(modifier = Modifier.height(8.dp))
            }
            else -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(
                        model = remember(rp) { dataUrlToModel(rp) },
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(8.dp)),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    val removeLabel = I18n.feedbackPhotoRemove
                    // Resetting the holder to null switches this row back to the attach button on
                    // the next recomposition.
                    val onRemove = remember(replyPhoto) { { replyPhoto.value = null } }
                    CarbCamSecondaryButton(text = removeLabel, onClick = onRemove, loading = false)
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }

        val sendLabel = I18n.feedbackReplySend
        val isSending = uiState.value.sending
        // Sending needs non-whitespace text: "   " keeps the button disabled, and a photo alone
        // does not enable it.
        val sendEnabled = !isSending && !currentReply.isBlank()
        val sendLoading = uiState.value.sending
        // Keys are state holders, not their values, so the lambda reads .value at click time and
        // sends the current text, flag and photo.
        val onSend = remember(vm, replyText, uiState, replyPhoto) {
            {
                vm.sendReply(
                    replyText = replyText.value,
                    includeLog = uiState.value.form.includeLog,
                    replyPhotoDataUrl = replyPhoto.value,
                )
                // Clearing right after the hand-off empties the field, which makes the reply blank
                // and disables the button until new text is typed.
                replyText.value = ""
                replyPhoto.value = null
            }
        }
        // While uiState reports sending, the button is both disabled and shows its loading state.
        CarbCamPrimaryButton(text = sendLabel, onClick = onSend, enabled = sendEnabled, loading = sendLoading)
    }
}
