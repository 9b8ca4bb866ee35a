/*
 * Draws the feedback screen as one scrolling column that switches between a history list, a form
 * for new meal-based or general feedback, and an edit view for an entry that has a server id. The
 * mode comes from FeedbackViewModel state: composeMode and editingServerId together pick what is
 * drawn and what Back does. Text fields keep local copies and push every keystroke to the view
 * model. Sending, attaching photos, polling, editing and deleting all go through view model calls.
 * Copy and mail build a plain-text body locally with buildFeedbackMailBody. Helper composables
 * below draw the toggles, the history rows with a blink for a just-sent entry, the per-food
 * correction cards and the chat bubbles.
 */
package de.be10.carbcam.ui.feedback

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.data.db.FeedbackEntity
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.shared.util.defaultFeedbackEmail
import de.be10.carbcam.ui.components.CarbCamCard
import de.be10.carbcam.ui.components.CarbCamPrimaryButton
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.components.CarbCamTextField
import de.be10.carbcam.ui.components.ContextMenuItem
import de.be10.carbcam.ui.components.ThemedDialogSystemBars
import de.be10.carbcam.ui.components.dataUrlToModel
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.AppVersion
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.FeedbackViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import de.be10.carbcam.data.repository.FeedbackRepository
import de.be10.carbcam.shared.util.parseNsIsoToMs
import kotlinx.serialization.json.Json
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.combinedClickable
import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.components.CompactNumberField

/**
 * Entry composable for the feedback screen. The view model comes from its Factory unless a caller
 * injects one. onBack is used only by the header tap while the screen is in list mode; compose and
 * edit modes route every exit through vm.cancelEdit instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    vm: FeedbackViewModel = viewModel(factory = FeedbackViewModel.Factory),
) {
    // Every mode decision below reads this snapshot. Whenever the view model emits a new state,
    // the whole column recomposes.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // Settings may be null, for example before they have loaded. Each read below goes through ?.
    // and has a fallback: an empty reply email, or the default feedback address.
    val settings by vm.settings.collectAsState()
    // Status der eigenen Feedbacks einmalig beim Öffnen vom Server holen.
    LaunchedEffect(Unit) { vm.pollStatus() }

    // Ausstehende Aktion aus dem MealActionBus übernehmen.
    val app = remember(context) { context.applicationContext as CarbCamApp }
    val pendingAction by app.container.mealActionBus.pending.collectAsState()
    // The effect restarts each time the pending action changes. A FeedbackFor action only asks the
    // view model to apply it and is left on the bus here. A GeneralFeedback action starts the form
    // and is then consumed. Any other value does nothing.
    LaunchedEffect(pendingAction) {
        when (pendingAction) {
            is MealActionBus.Action.FeedbackFor -> vm.ensurePendingFeedbackApplied()
            is MealActionBus.Action.GeneralFeedback -> { vm.startGeneralFeedback(); app.container.mealActionBus.consume() }
            else -> Unit
        }
    }

    // Im Bearbeitungsmodus den Gesprächsverlauf nachladen.
    LaunchedEffect(state.editingServerId) {
        // The effect is keyed on the edit id, so picking a different entry loads that entry's
        // thread again. Returning to the list (id null) triggers no load.
        if (state.editingServerId != null) {
            vm.refreshThread()
        }
    }

    // Lokale Kopien der Eingabefelder; die Notiz beginnt je bearbeitetem Eintrag neu.
    val settingsEmail = settings?.fbReplyEmail
    // The key is the stored reply email. When settings change it, the local field is re-seeded
    // from settings; in between, typing only changes the local copy. A null email shows as an
    // empty field.
    var replyEmailLocal by remember(settingsEmail) { mutableStateOf(settings?.fbReplyEmail.orEmpty()) }
    val editingId = state.editingServerId
    // The note is re-seeded from the form whenever the edit id changes, including the switch
    // between null and an id. So leaving or entering edit mode starts from the view model's note.
    var noteLocal by remember(editingId) { mutableStateOf(state.form.note) }
    // Eine im ViewModel geänderte, nicht leere Notiz in die lokale Kopie übernehmen.
    val noteSv = state.form.note
    // Only a non-empty view model note that differs from the local text is copied over. If the
    // view model clears its note to "", the field keeps the text it shows.
    LaunchedEffect(noteSv) {
        if (noteLocal != state.form.note && state.form.note.isNotEmpty()) {
            noteLocal = state.form.note
        }
    }

    // Zurück bricht im Compose- oder Bearbeitungsmodus das Bearbeiten ab.
    val composing = state.composeMode || state.editingServerId != null
    // While composing or editing, system Back cancels the edit instead of leaving. In list mode
    // the handler is disabled and Back goes to whatever handler encloses this screen.
    BackHandler(enabled = composing) { vm.cancelEdit() }

    // imePadding comes before verticalScroll, so the keyboard shrinks the scrolling area instead
    // of covering the lower fields. The extra 60dp of bottom padding keeps the last controls clear
    // of the screen edge.
    Column(
        modifier            = modifier
            .fillMaxSize()
            .background(CarbCamColors.background)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(10.dp)
            .padding(bottom = 60.dp),
        // Kurzer Inhalt hängt am unteren Rand.
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.Bottom),
    ) {
        // Kopfzeile: im Compose- oder Bearbeitungsmodus zurück zur Liste, sonst zurück zu den Einstellungen.
        val exiting = state.composeMode || state.editingServerId != null
        // In compose or edit mode the header reads as the feedback list and returns to it. In list
        // mode it reads as settings and calls onBack.
        val headerTitle = if (exiting) I18n.feedback else I18n.settingsTitle
        val headerTap = if (exiting) ({ vm.cancelEdit() }) else onBack
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The clickable has no indication, so there is no ripple. Each clickable here gets its
            // own remembered interaction source.
            Row(
                Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = headerTap,
                    )
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("←", color = CarbCamColors.accentBright, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(6.dp))
                Text(headerTitle, color = CarbCamColors.accentBright, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.weight(1f))
            // A cancel chip appears only in compose or edit mode. It does the same as the header
            // tap: vm.cancelEdit.
            if (exiting) {
                Row(
                    Modifier
                        .background(CarbCamColors.surface, RoundedCornerShape(16.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { vm.cancelEdit() }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = I18n.cancel,
                        modifier = Modifier.size(16.dp),
                        tint = CarbCamColors.textMuted,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        I18n.cancel,
                        color = CarbCamColors.textSecondary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }

        // Meldungen als Toast zeigen und danach verwerfen.
        LaunchedEffect(state.message) {
            // The effect is keyed on the message value. A null message returns at once. Otherwise
            // the message goes to the app-wide toast bus and is then dismissed in the view model.
            val msg = state.message ?: return@LaunchedEffect
            app.container.toastBus.ok(msg)
            vm.dismissMessage()
        }
        // Errors stay on screen as a red banner until tapped. The tap calls the same
        // dismissMessage used for toasts. The colors are ARGB hex: alpha 0x15 is about 8% and 0x50
        // about 31%, over the same red.
        state.error?.let {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0x15F87171), RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0x50F87171), RoundedCornerShape(10.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { vm.dismissMessage() }   // Tap raus
                    .padding(12.dp),
            ) { Text("⚠ $it", color = CarbCamColors.accentRed, fontSize = 13.sp) }
        }

        // Listenmodus: Einstieg für ein neues allgemeines Feedback.
        if (!state.composeMode && state.editingServerId == null) {
            // List mode only: this button switches the view model into compose mode for general
            // feedback. The hint below it points to starting meal feedback from a meal.
            CarbCamPrimaryButton(
                text    = I18n.feedbackWriteNew,
                onClick = { vm.startGeneralFeedback() },
            )
            Spacer(Modifier.height(4.dp))
            Text(
                I18n.feedbackMealHint,
                color = CarbCamColors.textMuted,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        // Formular für ein neues Feedback (mahlzeitbezogen oder allgemein).
        if (composing) {
            // The new-feedback card is drawn only when no server entry is being edited. In edit
            // mode the conversation and the reply card below take its place.
            if (state.editingServerId == null) CarbCamCard(
                title    = I18n.reportError,
            ) {
                // Feedback counts as meal-based once it has foods or a positive meal time. General
                // feedback has no foods and mealTimeMs 0, so it is not meal-based: it gets the
                // taller note field and no photo-consent toggle.
                val isMealBased = state.form.foods.isNotEmpty() || state.form.mealTimeMs > 0L
                // With no foods and a pending message, for example right after sending, the form
                // is replaced by a single back-to-overview button. That button clears the message
                // and leaves compose mode.
                if (state.form.foods.isEmpty() && state.message != null && state.editingServerId == null) {
                    // Nach dem Absenden nur noch den Weg zurück zur Übersicht anbieten.
                    CarbCamSecondaryButton(
                        I18n.backToOverview,
                        onClick = { vm.dismissMessage(); vm.cancelEdit() },
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                    )
                } else {
                // One FoodCorrectionRow is drawn per food. Its callbacks capture the list index,
                // so each change goes to the food at that index in the view model's list.
                if (state.form.foods.isNotEmpty()) {
                    Text(I18n.feedbackFoodCheck, color = CarbCamColors.textMuted, fontSize = 11.sp)
                    Spacer(Modifier.height(4.dp))
                    // Eine Korrekturzeile je erkanntem Gericht.
                    state.form.foods.forEachIndexed { index, edit ->
                        FoodCorrectionRow(
                            edit,
                            { vm.toggleFoodOk(index) },
                            { vm.setFoodCorrection(index, it) },
                            { vm.setFoodPortion(index, it) },
                            { vm.setFoodCarbs(index, it) },
                        )
                    }
                } else {
                    // Without foods a cyan info box explains general feedback; it takes the place
                    // of the correction rows.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(CarbCamColors.accentCyan.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                            .border(1.dp, CarbCamColors.accentCyan.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                    ) {
                        Column {
                            Text(
                                I18n.feedbackGeneralTitle,
                                color = CarbCamColors.accentCyan,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                I18n.feedbackGeneralDesc,
                                color = CarbCamColors.textMuted,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                }
                // The note field below is driven by noteLocal, and every keystroke writes both the
                // local copy and vm.setNote. Height is set after the 12dp padding, so it is the
                // inner height: 80dp gives a 104dp box, and 140dp gives 164dp.
                Spacer(Modifier.height(6.dp))
                // Notizfeld; bei allgemeinem Feedback höher.
                BasicTextField(
                    value = noteLocal,
                    onValueChange = { noteLocal = it; vm.setNote(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
                        .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                        .padding(12.dp)
                        .height(if (isMealBased) 80.dp else 140.dp),
                    textStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 14.sp),
                    cursorBrush = SolidColor(CarbCamColors.accentBright),
                    decorationBox = { innerTextField ->
                        Box {
                            // The placeholder is drawn in the same Box under the inner text field,
                            // and only while the text is empty. Its wording depends on whether the
                            // feedback is meal-based.
                            if (noteLocal.isEmpty()) {
                                Text(
                                    if (isMealBased) I18n.feedbackNotePlaceholderMeal else I18n.feedbackNotePlaceholderGeneral,
                                    color = CarbCamColors.textDim,
                                    fontSize = 14.sp,
                                )
                            }
                            innerTextField()
                        }
                    },
                )
                Spacer(Modifier.height(8.dp))
                Text(I18n.feedbackReplyEmail, color = CarbCamColors.textMuted, fontSize = 12.sp)
                CarbCamTextField(
                    value         = replyEmailLocal,
                    onValueChange = { replyEmailLocal = it; vm.setReplyEmail(it.trim()) },
                    placeholder   = I18n.placeholderEmail,
                )
                // Foto-Einwilligung nur bei mahlzeitbezogenem Feedback.
                if (isMealBased) {
                    // The photo-consent switch is only offered when there is a meal photo context;
                    // general feedback attaches photos through the picker instead.
                    Spacer(Modifier.height(10.dp))
                    ToggleRow(I18n.feedbackPhotoToggle, I18n.feedbackPhotoToggleHint,
                              state.form.photoConsent) { vm.togglePhotoConsent() }
                }
                Spacer(Modifier.height(6.dp))
                // The debug-log toggle is shown for every form and only flips includeLog in the
                // view model.
                ToggleRow(I18n.feedbackDebugLog, I18n.feedbackDebugLogHint,
                          state.form.includeLog) { vm.toggleIncludeLog() }

                // This branch covers general feedback: an optional picked photo, copy to
                // clipboard, send, and a mail link. The other branch holds the send variants that
                // depend on photo consent.
                if (!isMealBased && state.editingServerId == null) {
                    // Allgemeines Feedback: optionales Foto, Kopieren, Senden und Mail.
                    val photoCtx = LocalContext.current
                    val photoScope = rememberCoroutineScope()
                    // The picker only offers images. A null uri, meaning the user cancelled, is
                    // ignored. The read runs on the IO dispatcher inside the composition's
                    // coroutine scope, so it does not block the UI thread.
                    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                        if (uri != null) {
                            photoScope.launch {
                                val dataUrl = withContext(Dispatchers.IO) {
                                    // If the content resolver reports no MIME type, image/jpeg is
                                    // assumed for the data URL prefix.
                                    val mime = photoCtx.contentResolver.getType(uri) ?: "image/jpeg"
                                    // The whole image is read into memory and Base64-encoded
                                    // without line breaks, so it forms one data URL. Every 3 bytes
                                    // become 4 characters, so a 3 MB photo gives about 4 MB of
                                    // text. If the stream cannot be opened, the result is null.
                                    photoCtx.contentResolver.openInputStream(uri)?.use { input ->
                                        "data:$mime;base64," + Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
                                    }
                                }
                                // Only a successful read is passed to the view model. A failed
                                // read leaves any earlier photo attached.
                                if (dataUrl != null) vm.attachGeneralPhoto(dataUrl)
                            }
                        }
                    }
                    // The attached photo is stored in the form as a data URL. Its presence
                    // switches between a preview with a remove button and the attach button.
                    val attachedPhoto = state.form.photoBase64
                    if (attachedPhoto != null) {
                        Spacer(Modifier.height(10.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The data URL is converted to an image model only when the string
                            // changes, not on every recomposition.
                            val photoModel = remember(attachedPhoto) { dataUrlToModel(attachedPhoto) }
                            AsyncImage(
                                model = photoModel,
                                contentDescription = null,
                                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop,
                            )
                            Spacer(Modifier.width(10.dp))
                            // Remove passes null to the same attach call, which clears the form's
                            // photo.
                            CarbCamSecondaryButton(
                                I18n.feedbackPhotoRemove,
                                onClick = { vm.attachGeneralPhoto(null) },
                                loading = false,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The attach button is hidden while a photo is attached. The copy button
                        // then takes the whole row through its weight.
                        if (attachedPhoto == null) {
                            CarbCamSecondaryButton(
                                I18n.feedbackAttachPhoto,
                                onClick = {
                                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                },
                                modifier = Modifier.weight(1f),
                                loading = false,
                            )
                        }
                        // Only the text built by buildFeedbackMailBody is copied; the photo and
                        // the debug-log flag are not part of the clipboard text. A toast confirms
                        // the copy.
                        CarbCamSecondaryButton(
                            I18n.copyToClipboard,
                            onClick = {
                                val body = buildFeedbackMailBody(state.form)
                                val clip = ClipData.newPlainText("CarbCam Feedback", body)
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(clip)
                                (context.applicationContext as CarbCamApp).container.toastBus.ok(I18n.feedbackCopied)
                            },
                            modifier = Modifier.weight(1f),
                            icon = Icons.Filled.ContentCopy,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // General feedback is always sent with the photo-consent flag false. Its
                    // picked photo travels in the form. The button is disabled and shows a spinner
                    // while a send is running.
                    CarbCamPrimaryButton(
                        text    = I18n.feedbackSendButton,
                        onClick = { vm.send(false) },
                        enabled = !state.sending,
                        loading = state.sending,
                        icon    = Icons.AutoMirrored.Filled.Send,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The mail link builds a mailto URI with recipient, subject and body, each
                    // passed through Uri.encode. Spaces, line breaks and & in the body therefore
                    // cannot break the query.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) {
                                val ver = AppVersion.current
                                val subject = "CarbCam Feedback v$ver"
                                val body = buildFeedbackMailBody(state.form)
                                // The recipient comes from settings when they have one, otherwise
                                // from defaultFeedbackEmail().
                                val to = settings?.feedbackEmail ?: defaultFeedbackEmail()
                                val intent = Intent(Intent.ACTION_SENDTO).apply {
                                    data = Uri.parse(
                                        "mailto:" + Uri.encode(to) + "?subject=" + Uri.encode(subject) +
                                            "&body=" + Uri.encode(body)
                                    )
                                }
                                // runCatching swallows the failure to start, for example when no
                                // app handles mailto, so the tap then does nothing.
                                runCatching { context.startActivity(intent) }
                            }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            I18n.sendByMail,
                            color = CarbCamColors.textMuted,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                } else {
                    // The photo picker here works like the one above: it reads on IO, builds a
                    // data URL, and ignores a cancelled pick or an unreadable stream. The preview
                    // row, however, has no leading spacer.
                    if (!isMealBased) {
                        Spacer(Modifier.height(10.dp))
                        val photoCtx = LocalContext.current
                        val photoScope = rememberCoroutineScope()
                        val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                            if (uri != null) {
                                photoScope.launch {
                                    val dataUrl = withContext(Dispatchers.IO) {
                                        val mime = photoCtx.contentResolver.getType(uri) ?: "image/jpeg"
                                        photoCtx.contentResolver.openInputStream(uri)?.use { input ->
                                            "data:$mime;base64," + Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
                                        }
                                    }
                                    if (dataUrl != null) vm.attachGeneralPhoto(dataUrl)
                                }
                            }
                        }
                        val attachedPhoto = state.form.photoBase64
                        if (attachedPhoto != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                val photoModel = remember(attachedPhoto) { dataUrlToModel(attachedPhoto) }
                                AsyncImage(
                                    model = photoModel,
                                    contentDescription = null,
                                    modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                                    contentScale = ContentScale.Crop,
                                )
                                Spacer(Modifier.width(10.dp))
                                CarbCamSecondaryButton(
                                    I18n.feedbackPhotoRemove,
                                    onClick = { vm.attachGeneralPhoto(null) },
                                    loading = false,
                                )
                            }
                        } else {
                            CarbCamSecondaryButton(
                                I18n.feedbackAttachPhoto,
                                onClick = {
                                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                },
                                loading = false,
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The send buttons are chosen in order: with an edit id, a single update
                    // button sends the current consent flag; otherwise photo consent offers both
                    // variants; otherwise there is only a send without photo.
                    if (state.editingServerId != null) {
                        CarbCamPrimaryButton(
                            text    = I18n.update,
                            onClick = { vm.send(state.form.photoConsent) },
                            enabled = !state.sending,
                            loading = state.sending,
                        )
                    } else if (state.form.photoConsent) {
                        // Both variants share the row equally. Only the primary button shows the
                        // spinner, but both are disabled during a send, so neither can start a
                        // second one.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            CarbCamPrimaryButton(
                                text     = I18n.sendWithPhoto,
                                onClick  = { vm.send(true) },
                                modifier = Modifier.weight(1f),
                                enabled  = !state.sending,
                                loading  = state.sending,
                            )
                            CarbCamSecondaryButton(
                                I18n.sendWithoutPhoto,
                                onClick = { vm.send(false) },
                                modifier = Modifier.weight(1f),
                                enabled = !state.sending,
                                loading = false,
                            )
                        }
                    } else {
                        CarbCamPrimaryButton(
                            text    = I18n.sendWithoutPhoto,
                            onClick = { vm.send(false) },
                            enabled = !state.sending,
                            loading = state.sending,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Copy and mail in this branch build the same body and recipient as in the
                    // general branch. Here they are separate full-width buttons.
                    CarbCamSecondaryButton(
                        I18n.copyToClipboard,
                        onClick = {
                            val body = buildFeedbackMailBody(state.form)
                            val clip = ClipData.newPlainText("CarbCam Feedback", body)
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(clip)
                            (context.applicationContext as CarbCamApp).container.toastBus.ok(I18n.feedbackCopied)
                        },
                        icon = Icons.Filled.ContentCopy,
                    )
                    Spacer(Modifier.height(6.dp))
                    CarbCamSecondaryButton(
                        I18n.sendByMail,
                        onClick = {
                            val ver = AppVersion.current
                            val subject = "CarbCam Feedback v$ver"
                            val body = buildFeedbackMailBody(state.form)
                            val to = settings?.feedbackEmail ?: defaultFeedbackEmail()
                            val intent = Intent(Intent.ACTION_SENDTO).apply {
                                // The mailto URI has the same encoding and fallback recipient as
                                // the general mail link, and a missing mail app is again ignored
                                // through runCatching.
                                data = Uri.parse(
                                    "mailto:" + Uri.encode(to) + "?subject=" + Uri.encode(subject) +
                                        "&body=" + Uri.encode(body)
                                )
                            }
                            runCatching { context.startActivity(intent) }
                        },
                        icon = Icons.Filled.Email,
                    )
                }
                }
            }
            // Gesprächsverlauf des bearbeiteten Eintrags als Sprechblasen.
            if (state.editingServerId != null) {
                // The edited entry is looked up in the local history by server id. If it is not
                // there, no conversation header or bubbles are drawn.
                val entry = state.history.firstOrNull { it.serverId == state.editingServerId }
                if (entry != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        I18n.feedbackConversation,
                        color = CarbCamColors.textMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.5.sp,
                    )
                    // The user's note is drawn as a right-aligned bubble. The shape arguments run
                    // topStart, topEnd, bottomEnd, bottomStart, so the 2dp corner is bottom-end,
                    // toward the user's side.
                    if (entry.note.isNotBlank()) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            Column(
                                Modifier
                                    .widthIn(max = 280.dp)
                                    .background(
                                        CarbCamColors.accentBright.copy(alpha = 0.15f),
                                        RoundedCornerShape(12.dp, 12.dp, 2.dp, 12.dp),
                                    )
                                    .border(
                                        1.dp,
                                        CarbCamColors.accentBright.copy(alpha = 0.4f),
                                        RoundedCornerShape(12.dp, 12.dp, 2.dp, 12.dp),
                                    )
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                horizontalAlignment = Alignment.End,
                            ) {
                                Text(
                                    entry.note,
                                    color = CarbCamColors.textPrimary,
                                    fontSize = 13.sp,
                                    lineHeight = 17.sp,
                                )
                                Spacer(Modifier.height(2.dp))
                                // The bubble's timestamp uses the device locale, with
                                // day.month.year and 24-hour time.
                                Text(
                                    I18n.youShort + " · " +
                                        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(entry.sentAtMs)),
                                    color = CarbCamColors.textDim,
                                    fontSize = 9.sp,
                                )
                            }
                        }
                    }
                    // The comment is copied to a local val so that the null check below
                    // smart-casts it. A blank comment draws no support bubble.
                    val statusComment = entry.statusComment
                    if (!statusComment.isNullOrBlank()) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start) {
                            // The support bubble is left-aligned with a flat bottom-start corner,
                            // mirroring the user bubble.
                            Column(
                                Modifier
                                    .widthIn(max = 280.dp)
                                    .background(
                                        CarbCamColors.surfaceDim,
                                        RoundedCornerShape(12.dp, 12.dp, 12.dp, 2.dp),
                                    )
                                    .border(
                                        1.dp,
                                        CarbCamColors.border,
                                        RoundedCornerShape(12.dp, 12.dp, 12.dp, 2.dp),
                                    )
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                            ) {
                                Text(
                                    I18n.supportLabel,
                                    color = CarbCamColors.accentCyan,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    statusComment,
                                    color = CarbCamColors.textPrimary,
                                    fontSize = 13.sp,
                                    lineHeight = 17.sp,
                                )
                                // The update time is shown only when the server sent one; that
                                // timestamp is formatted with the German locale.
                                entry.statusUpdatedAtMs?.let { updatedAt ->
                                    Spacer(Modifier.height(2.dp))
                                    Text(
                                        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(Date(updatedAt)),
                                        color = CarbCamColors.textDim,
                                        fontSize = 9.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bearbeitungsmodus: Karte zum ausgewählten Eintrag mit Antwortmöglichkeit.
        if (state.editingServerId != null) {
            // The edit card looks up the same entry again. Reply text and reply photo are keyed on
            // the edit id, so switching entries starts with an empty draft.
            val entry = state.history.firstOrNull { it.serverId == state.editingServerId }
            var replyText by remember(state.editingServerId) { mutableStateOf("") }
            var replyPhoto by remember(state.editingServerId) { mutableStateOf<String?>(null) }
            val replyCtx = LocalContext.current
            val replyScope = rememberCoroutineScope()
            // The reply photo is kept in local state, not in the view model, until Send is
            // pressed. If the stream cannot be opened, the assignment sets replyPhoto to null,
            // which also drops an earlier pick.
            val replyPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
                if (uri != null) {
                    replyScope.launch {
                        replyPhoto = withContext(Dispatchers.IO) {
                            val mime = replyCtx.contentResolver.getType(uri) ?: "image/jpeg"
                            replyCtx.contentResolver.openInputStream(uri)?.use { input ->
                                "data:$mime;base64," + Base64.encodeToString(input.readBytes(), Base64.NO_WRAP)
                            }
                        }
                    }
                }
            }
            // The card title appends the server id, so it reads as the feedback label followed by
            // "#" and the id.
            CarbCamCard(
                title = I18n.feedback + " #" + state.editingServerId,
            ) {
                if (entry != null && entry.note.isNotBlank()) {
                    Text(entry.note, color = CarbCamColors.textPrimary, fontSize = 13.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // This reply field has no placeholder and edits only the local draft.
                CarbCamTextField(
                    value         = replyText,
                    onValueChange = { replyText = it },
                )
                Spacer(Modifier.height(8.dp))
                val photo = replyPhoto
                // A picked reply photo shows as a 56dp cropped thumbnail. Remove only clears the
                // local draft photo.
                if (photo != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val photoModel = remember(photo) { dataUrlToModel(photo) }
                        AsyncImage(
                            model = photoModel,
                            contentDescription = null,
                            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(10.dp))
                        CarbCamSecondaryButton(I18n.feedbackPhotoRemove, onClick = { replyPhoto = null })
                    }
                } else {
                    CarbCamSecondaryButton(
                        I18n.feedbackAttachPhoto,
                        onClick = {
                            replyPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The view model's form is overwritten in order: the note from the draft, then the
                // photo (null clears it), then send with a flag for whether a photo is attached.
                // Sending needs non-blank text and no send already running.
                CarbCamPrimaryButton(
                    text    = I18n.feedbackSendButton,
                    onClick = {
                        vm.setNote(replyText)
                        vm.attachGeneralPhoto(replyPhoto)
                        vm.send(replyPhoto != null)
                    },
                    enabled = !state.sending && replyText.isNotBlank(),
                    loading = state.sending,
                    icon    = Icons.AutoMirrored.Filled.Send,
                )
            }
        }

        // A second exit at the bottom of compose and edit modes. It calls the same cancelEdit as
        // the header and the chip.
        if (state.editingServerId != null || state.composeMode) {
            CarbCamSecondaryButton(
                I18n.backToOverview,
                onClick = { vm.cancelEdit() },
                icon = Icons.AutoMirrored.Filled.ArrowBack,
            )
        }

        // Liste der eigenen Feedbacks mit Kontextmenü und Löschbestätigung.
        if (!state.composeMode && state.editingServerId == null && state.history.isNotEmpty()) {
            // Menu and delete targets use plain remember, not rememberSaveable, so an open sheet
            // or dialog is lost when the activity is recreated.
            var contextMenuFor by remember { mutableStateOf<FeedbackEntity?>(null) }
            var deleteConfirmFor by remember { mutableStateOf<FeedbackEntity?>(null) }
            CarbCamCard(
                title    = I18n.myFeedbacks,
            ) {
                Text(
                    I18n.feedbackHistoryHint,
                    color = CarbCamColors.textMuted,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                // A tap only clears the just-sent highlight. A long press opens the context menu
                // for that entry. The blink-done callback is not passed, so it keeps its empty
                // default.
                state.history.forEach { entry ->
                    HistoryRow(
                        entry    = entry,
                        isEditing = entry.serverId == state.editingServerId,
                        justSent = entry.id == state.justSentId,
                        onClick  = { vm.clearJustSent() },
                        onLongPress = { contextMenuFor = entry },
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The label switches to a loading text while polling is running, and the same
                // pollStatus used on open is called again.
                CarbCamSecondaryButton(
                    if (state.statusPolling) I18n.loading else I18n.refreshStatus,
                    onClick = vm::pollStatus,
                    loading = state.statusPolling,
                )
            }

            // The sheet exists only while contextMenuFor is set. Dismissing it by swipe or outside
            // tap resets it to null.
            contextMenuFor?.let { entry ->
                ModalBottomSheet(
                    onDismissRequest = { contextMenuFor = null },
                    sheetState = rememberModalBottomSheetState(),
                    containerColor = CarbCamColors.surface,
                    contentColor = CarbCamColors.textPrimary,
                ) {
                    ThemedDialogSystemBars()
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        // Entries not yet known to the server have no server id, so the local id
                        // is shown instead.
                        Text(
                            "Feedback #" + (entry.serverId ?: entry.id),
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = CarbCamColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // The sheet is closed before loading the entry, so the edit view does not
                        // open under a visible menu.
                        ContextMenuItem(Icons.Filled.Edit, I18n.edit, CarbCamColors.accentBright) {
                            contextMenuFor = null
                            vm.loadForEdit(entry)
                        }
                        ContextMenuItem(Icons.Filled.Delete, I18n.delete, CarbCamColors.accentRed) {
                            contextMenuFor = null
                            deleteConfirmFor = entry
                        }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }

            // The confirmation dialog deletes by the local entry id, even though its text names
            // the server id when one exists. The id is read before the state is cleared, then the
            // call is made.
            deleteConfirmFor?.let { entry ->
                AlertDialog(
                    onDismissRequest = { deleteConfirmFor = null },
                    confirmButton = {
                        TextButton(onClick = {
                            val id = entry.id
                            deleteConfirmFor = null
                            vm.deleteFeedback(id)
                        }) {
                            Text(I18n.delete, color = CarbCamColors.accentRed)
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { deleteConfirmFor = null }) {
                            Text(I18n.cancel, color = CarbCamColors.textSecondary)
                        }
                    },
                    title = { Text(I18n.delete, color = CarbCamColors.textPrimary) },
                    text = {
                        Text(
                            I18n.entryDeletedPermanent((entry.serverId ?: entry.id).toString()),
                            color = CarbCamColors.textSecondary,
                            fontSize = 13.sp,
                        )
                    },
                    containerColor = CarbCamColors.surface,
                )
            }
        }

        // This closing spacer adds 12dp below the last element, on top of the column's bottom
        // padding.
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Pick the chat history to show. Prefer [FeedbackEntity.repliesJson] (the full
 * persisted thread); an unparseable thread yields an empty history. Fall back to
 * the legacy note/status_comment pair when no thread is stored.
 */
internal fun buildFeedbackMessages(f: FeedbackEntity?): List<UiChatMessage> {
    // A null entry yields no messages.
    if (f == null) return emptyList()
    val raw = f.repliesJson
    // A non-blank stored thread wins. If it cannot be parsed, the result is an empty list and the
    // note/comment fallback below is not used.
    if (!raw.isNullOrBlank()) {
        return runCatching {
            // The parser ignores unknown keys and accepts lenient JSON, so extra or loosely
            // formatted server fields do not make the decode fail. A new parser is built on each
            // call.
            val parser = Json { ignoreUnknownKeys = true; isLenient = true }
            val list = parser.decodeFromString(FeedbackRepository.MessageListSer, raw)
            list.map {
                // Each stored message maps to a UI message. A timestamp that does not parse
                // becomes null, and a missing has_photo counts as false, because only an explicit
                // true sets the flag.
                UiChatMessage(
                    sender = it.sender, text = it.text,
                    timestampMs = parseIsoToMs(it.timestamp),
                    adminName = it.admin_name, id = it.id,
                    hasPhoto = it.has_photo == true,
                )
            }
        }.getOrDefault(emptyList())
    }
    // Fallback without a thread: at most two messages, the user note and then the support comment.
    // A blank note or a blank or null comment is skipped, so an entry with neither gives an empty
    // list.
    val msgs = mutableListOf<UiChatMessage>()
    if (f.note.isNotBlank()) {
        msgs += UiChatMessage("user", f.note, f.sentAtMs, null)
    }
    f.statusComment?.takeIf { it.isNotBlank() }?.let {
        msgs += UiChatMessage("admin", it, f.statusUpdatedAtMs, null)
    }
    return msgs
}

/**
 * This private wrapper forwards ISO timestamps to the shared parser, which may return null.
 */
private fun parseIsoToMs(iso: String?): Long? = parseNsIsoToMs(iso)

/**
 * Draws one chat message. "user" is placed right in the accent color, and any other sender is
 * placed left and labelled as support. The photo needs a positive server id and a non-blank
 * install id; with the default 0L and "" it is never loaded.
 */
@Composable
private fun FeedbackChatBubble(msg: UiChatMessage, serverId: Long = 0L, installId: String = "") {
    val isUser = msg.sender == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Same bubble geometry as the inline bubbles above: at most 280dp wide, and the flat 2dp
        // corner points to the sender's side, bottom-end for the user and bottom-start for
        // support.
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    color = if (isUser)
                        CarbCamColors.accentBright.copy(alpha = 0.15f)
                    else
                        CarbCamColors.surfaceDim,
                    shape = RoundedCornerShape(
                        topStart = 12.dp, topEnd = 12.dp,
                        bottomStart = if (isUser) 12.dp else 2.dp,
                        bottomEnd = if (isUser) 2.dp else 12.dp
                    )
                )
                .border(1.dp, if (isUser) CarbCamColors.accentBright.copy(alpha = 0.4f) else CarbCamColors.border,
                    RoundedCornerShape(12.dp, 12.dp,
                        if (isUser) 2.dp else 12.dp,
                        if (isUser) 12.dp else 2.dp
                    ))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Sender label for support messages
            if (!isUser) {
                // The support label gets " · " and the admin name appended when the message
                // carries one.
                Text(
                    text = if (msg.adminName != null) "${I18n.supportLabel} · ${msg.adminName}" else I18n.supportLabel,
                    color = CarbCamColors.accentCyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(2.dp))
            }
            Text(
                text = msg.text,
                color = CarbCamColors.textPrimary,
                fontSize = 13.sp,
                lineHeight = 17.sp
            )
            // Photo attachment, loaded from the server
            if (msg.hasPhoto && msg.id != null && serverId > 0L && installId.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                // The photo URL puts the server id, the message id and the install id into its
                // query string, one value per parameter.
                val photoUrl = "https://feedback.example/de/carbcam-feedback-thread.html?token=YOUR_FEEDBACK_TOKEN&id=$serverId&photo=${msg.id}&install=$installId"
                AsyncImage(
                    model = photoUrl,
                    contentDescription = null,
                    modifier = Modifier.widthIn(max = 200.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            Spacer(Modifier.height(2.dp))
            // Messages without a parseable timestamp show an em dash in place of the date. User
            // messages prefix the short "you" label.
            val ts = msg.timestampMs?.let {
                SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
                    .format(Date(it))
            } ?: "—"
            Text(
                text = if (isUser) "${I18n.youShort} · $ts" else ts,
                color = CarbCamColors.textDim,
                fontSize = 9.sp
            )
        }
    }
}

/**
 * Builds the plain-text body shared by clipboard copy and the mailto link. Lines are separated by
 * \n and the labels are fixed German text.
 */
private fun buildFeedbackMailBody(form: FeedbackViewModel.FbForm): String {
    val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN)
    val sb  = StringBuilder()
    sb.append("CarbCam Feedback\n")
    sb.append("================\n\n")
    // The meal line appears only for a positive meal time, so general feedback with mealTimeMs 0
    // skips it.
    if (form.mealTimeMs > 0) {
        sb.append("Mahlzeit: ${sdf.format(Date(form.mealTimeMs))}\n")
    }
    // The AI carbs line is always written, and the user's value is appended when present: aiCarbs
    // 45 and userCarbs 50 give "KI: 45g  /  Du: 50g".
    sb.append("KI: ${form.aiCarbs}g")
    if (form.userCarbs != null) sb.append("  /  Du: ${form.userCarbs}g")
    sb.append("\n\n")
    sb.append("Foods:\n")
    // One line per food, marked [OK] or [!!]. For example, a wrong food Reis with 150 g and 42 g
    // carbs gives " [!!] Reis  150g -> 42g KH". With no foods only the "Foods:" heading remains.
    for (f in form.foods) {
        val mark = if (f.ok) " [OK] " else " [!!] "
        sb.append("$mark${f.name}  ${f.portionG}g -> ${f.carbsG}g KH\n")
        // A correction line is added whenever the text is non-blank, even if the food is marked OK
        // again.
        if (f.correction.isNotBlank()) sb.append("      Korrektur: ${f.correction}\n")
    }
    // The note section is added last, and only when the note is non-blank.
    if (form.note.isNotBlank()) sb.append("\nAnmerkung:\n${form.note}\n")
    return sb.toString()
}

/**
 * A labelled row with a switch-like indicator that calls back on click.
 */
@Composable
private fun ToggleRow(label: String, detail: String, checked: Boolean, onToggle: () -> Unit) {
    // The whole row is the click target, with no ripple. The label column takes the remaining
    // width through its weight, so long texts wrap before the indicator.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(label, color = CarbCamColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(detail, color = CarbCamColors.textMuted, fontSize = 11.sp)
        }
        // Simple on/off switch indicator
        Box(
            modifier = Modifier
                .size(36.dp, 22.dp)
                .background(
                    if (checked) CarbCamColors.accentBright else CarbCamColors.surfaceDim,
                    shape = RoundedCornerShape(11.dp)
                )
                .border(1.dp, if (checked) CarbCamColors.accentBright else CarbCamColors.border, RoundedCornerShape(11.dp)),
            contentAlignment = Alignment.TopStart
        ) {
            // The knob is 18dp with 2dp padding, so it is drawn as a 14dp circle; the radii of
            // 11dp and 9dp are half of 22 and 18, which makes track and knob pill-shaped. The
            // align call puts the knob at the end when checked and at the start otherwise,
            // overriding the Box's TopStart.
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .padding(2.dp)
                    .background(
                        if (checked) CarbCamColors.background else CarbCamColors.textMuted,
                        RoundedCornerShape(9.dp)
                    )
                    .align(if (checked) Alignment.CenterEnd else Alignment.CenterStart)
            )
        }
    }
}

/**
 * Draws one history entry with send time, status label, carbs summary, note preview and optional
 * reply. Border and background show, in priority order, the just-sent blink, the entry being
 * edited, and unseen status changes. A tap and a long press are passed to the caller.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun HistoryRow(
    entry: FeedbackEntity,
    isEditing: Boolean,
    justSent: Boolean = false,
    onJustSentBlinkDone: () -> Unit = {},
    onClick: () -> Unit,
    onLongPress: () -> Unit = {},
) {
    // 3× Blinken (alpha von 1 → 0.35 → 1 …), dann dauerhaft voll sichtbar.
    val blinkAlpha = remember { Animatable(1f) }
    // The done flag is keyed on justSent, so each change of the flag allows the blink to run
    // again.
    val blinkDone = remember(justSent) { mutableStateOf(false) }
    // The blink runs three cycles of 150ms down to alpha 0.35 and 150ms back, about 900ms in
    // total. It then snaps to full alpha, marks itself done and calls the callback.
    LaunchedEffect(justSent) {
        if (justSent && !blinkDone.value) {
            blinkAlpha.snapTo(1f)
            repeat(3) {
                blinkAlpha.animateTo(0.35f, tween(150))
                blinkAlpha.animateTo(1f, tween(150))
            }
            blinkAlpha.snapTo(1f)
            blinkDone.value = true
            onJustSentBlinkDone()
        }
    }
    // The animated value is read during composition, so the row recomposes on each animation frame
    // while it blinks.
    val alpha = blinkAlpha.value
    // An entry counts as unseen when it is not acknowledged and its status is anything other than
    // "pending". A new local entry therefore never gets the unseen marker.
    val isUnseen = !entry.acknowledged && entry.status != "pending"
    val txtDim = CarbCamColors.textDim

    // Status strings map to colors and labels. Any unknown status is drawn like pending, in the
    // dim color with the pending label.
    val statusColor = when (entry.status) {
        "solved"   -> CarbCamColors.accentGreen
        "rejected" -> CarbCamColors.accentRed
        "updated"  -> CarbCamColors.accentCyan
        "open"     -> CarbCamColors.accentAmber
        else       -> txtDim // pending
    }
    val statusLabel = when (entry.status) {
        "solved"   -> I18n.feedbackStatusSolved
        "rejected" -> I18n.feedbackStatusRejected
        "updated"  -> I18n.feedbackStatusUpdated
        "open"     -> I18n.feedbackStatusOpen
        else       -> I18n.feedbackStatusPending
    }
    // The send time is formatted only when sentAtMs changes, with the German locale.
    val sent = remember(entry.sentAtMs) {
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMAN).format(Date(entry.sentAtMs))
    }

    // The first match wins. A just-sent entry that is also unseen blinks green, then falls back to
    // its status color once the blink is done.
    val borderColor = when {
        justSent && !blinkDone.value -> CarbCamColors.accentGreen.copy(alpha = alpha)
        isEditing -> CarbCamColors.accentOrange
        isUnseen  -> statusColor
        else      -> CarbCamColors.border
    }
    // The border is 2dp for blinking, edited or unseen entries, and 1dp otherwise.
    val borderWidth = if (isEditing || isUnseen || (justSent && !blinkDone.value)) 2.dp else 1.dp
    // The background ignores the blink. Editing shows an orange tint (alpha 0x15, about 8%), an
    // unseen entry an 8% tint of its status color, and every other row the dim surface.
    val bgColor = when {
        isEditing -> Color(0x15F97316) // Orange ~8%
        isUnseen  -> statusColor.copy(alpha = 0.08f)
        else      -> CarbCamColors.surfaceDim
    }
    // combinedClickable statt clickable: zusätzlich onLongClick.
    val interaction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // combinedClickable carries both the tap and the long press. indication is null, so neither
    // shows a ripple.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .border(borderWidth, borderColor,
                androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .combinedClickable(
                interactionSource = interaction,
                indication = null,
                onClick = onClick,
                onLongClick = onLongPress,
            )
            .padding(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(sent, color = CarbCamColors.textMuted, fontSize = 11.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isUnseen) {
                    Text("● ", color = statusColor, fontSize = 13.sp,
                        fontWeight = FontWeight.Bold)
                }
                Text(statusLabel, color = statusColor, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold)
            }
        }
        // Knappe Meal-Zusammenfassung + Notiz-Vorschau.
        val carbsStr = entry.userCarbs?.let { " · ${I18n.youShort}: ${it}g" } ?: ""
        // The summary reads food count, AI carbs and, when set, the user's carbs. For example, 3
        // foods, AI 60 and user 55 give "3 <unit> · <AI>: 60g · <you>: 55g".
        Text(
            "${entry.foodsCount} ${I18n.foodsCountUnit} · ${I18n.aiShort}: ${entry.aiCarbs}g$carbsStr",
            color = CarbCamColors.textSecondary,
            fontSize = 13.sp,
        )
        // The note preview is shown in quotes, and only when it is non-blank.
        if (entry.notePreview.isNotBlank()) {
            Text(
                "\"${entry.notePreview}\"",
                color = CarbCamColors.textMuted,
                fontSize = 11.sp)
        }
        // Antwort-Box nur wenn statusComment gesetzt; ohne Kommentar entfällt der Block.
        entry.statusComment?.let { comment ->
            Spacer(Modifier.height(4.dp))
            // The reply box is bordered in the status color at 30% alpha, so its tint follows the
            // entry's status.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(CarbCamColors.background,
                        androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .border(1.dp, statusColor.copy(alpha = 0.3f),
                        androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(
                    "${I18n.replyPrefix}: $comment",
                    color = statusColor,
                    fontSize = 11.sp,
                )
            }
        }
    }
    // The spacer sits outside the bordered column and leaves a 4dp gap between consecutive rows.
    Spacer(Modifier.height(4.dp))
}

/**
 * One food's correction card with its name, confidence, ok/error toggle, portion and carbs
 * fields, and a correction text field while the item is marked as wrong.
 */
@Composable
private fun FoodCorrectionRow(
    food: FeedbackViewModel.FbFoodEdit,
    onOkToggle: () -> Unit,
    onCorrection: (String) -> Unit,
    onPortionChange: (Int) -> Unit,
    onCarbsChange: (Int) -> Unit,
) {
    // Local copy of the correction text, reset whenever the food's correction changes
    var corrLocal by remember(food.correction) { mutableStateOf(food.correction) }

    // The card has a header row with name, optional confidence and the OK/error chip, then the
    // portion and carbs fields, then the correction field while the food is marked wrong.
    Column(
        modifier = Modifier.fillMaxWidth().background(CarbCamColors.surfaceDim, RoundedCornerShape(16.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp)).padding(10.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(food.name, color = CarbCamColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                food.confidence?.let { Text(it, color = CarbCamColors.textMuted, fontSize = 11.sp) }
            }
            // ok/error toggle
            val okColor = if (food.ok) CarbCamColors.accentGreen else CarbCamColors.accentRed
            // Tapping the chip only calls onOkToggle; the chip's color and text follow food.ok as
            // the view model reports it. The tints are ARGB with alpha 0x15, about 8%.
            Box(modifier = Modifier.background(
                if (food.ok) Color(0x1500E5A0) else Color(0x15F87171), RoundedCornerShape(20.dp)
            ).border(1.dp, okColor.copy(alpha = .5f), RoundedCornerShape(20.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onOkToggle)
                .padding(horizontal = 12.dp, vertical = 4.dp)) {
                Text(if (food.ok) I18n.feedbackItemOk else I18n.feedbackItemError, color = okColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(Modifier.height(6.dp))

        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Portion and carbs are edited as integers through CompactNumberField. Each change
            // goes straight to the caller with the food's index already bound.
            CompactNumberField(value = food.portionG, onValueChange = onPortionChange, unit = "g", width = 50)
            Text("=", color = CarbCamColors.textMuted, fontSize = 13.sp)
            CompactNumberField(value = food.carbsG, onValueChange = onCarbsChange, unit = "g KH", width = 50)
        }

        // The correction field exists only while the food is marked wrong. Marking it OK hides the
        // field but does not clear the correction held in the view model.
        if (!food.ok) {
            Spacer(Modifier.height(6.dp))
            // The typed text goes to corrLocal and to onCorrection. When the food's correction
            // value then changes, corrLocal is re-created from it.
            BasicTextField(
                value = corrLocal,
                onValueChange = {
                    corrLocal = it
                    onCorrection(it)
                },
                modifier = Modifier.fillMaxWidth()
                    .background(CarbCamColors.background, RoundedCornerShape(8.dp))
                    .border(1.dp, CarbCamColors.border, RoundedCornerShape(16.dp))
                    .padding(10.dp),
                textStyle = TextStyle(color = CarbCamColors.textPrimary, fontSize = 13.sp),
                cursorBrush = SolidColor(CarbCamColors.accentBright),
                decorationBox = { inner ->
                    if (corrLocal.isEmpty()) Text(SharedI18n.correctionPlaceholder, color = CarbCamColors.textVeryDim, fontSize = 13.sp)
                    inner()
                },
            )
        }
    }
    // The spacer below each card sits outside the bordered column and separates consecutive food
    // rows.
    Spacer(Modifier.height(6.dp))
}
