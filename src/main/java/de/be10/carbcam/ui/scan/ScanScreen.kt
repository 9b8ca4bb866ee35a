/*
 * Draws the scan tab from ScanViewModel state. Photos enter through the camera or gallery launcher
 * and a hint through the text field or the speech recognizer. Analyze, save and every edit field
 * call back into the view model, whose state flow drives recomposition. Once saveSuccess is set,
 * the whole editor is replaced by the result content and the share sheet. Edit and combine
 * requests arrive on the shared MealActionBus. VerlaufViewModel supplies the cluster hint shown
 * for the result.
 */
package de.be10.carbcam.ui.scan

import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import de.be10.carbcam.CarbCamApp
import de.be10.carbcam.NearbySheetArgs
import de.be10.carbcam.data.repository.MealActionBus
import de.be10.carbcam.ui.components.CarbCamCard
import de.be10.carbcam.ui.components.CarbCamPrimaryButton
import de.be10.carbcam.ui.components.CarbCamSecondaryButton
import de.be10.carbcam.ui.components.ShareSheet
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n
import de.be10.carbcam.viewmodel.ScanViewModel
import de.be10.carbcam.viewmodel.VerlaufViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The scan tab: photos from the camera or the gallery, an optional text or voice hint, the AI
 * analysis with its database cross-check, the editable result, the place, and the save.
 */
@Composable
fun ScanScreen(onNavigateTab: (String) -> Unit, verlaufVm: VerlaufViewModel) {
    // The application context is cast to CarbCamApp to reach its container of shared stores, buses
    // and repositories.
    val ctx = LocalContext.current
    val app = ctx.applicationContext as CarbCamApp
    val vm: ScanViewModel = viewModel(factory = ScanViewModel.factory)
    val state = vm.state.collectAsState()
    // The settings are null until the store's first emission, so the reads below fall back.
    // saveToGallery counts as false and carbWarnLimit as 0.
    val settings = app.container.settingsStore.data.collectAsState(initial = null)
    val location = vm.capturedLocation.collectAsState()
    val note = vm.mealNote.collectAsState()
    val verlaufState = verlaufVm.state.collectAsState()
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    // Holds the y offset of the result's top inside the scrolling column. It is written by the
    // anchor Box below and read by scrollToResultAnchor.
    val resultAnchorPx = remember { mutableStateOf(0) }
    val showShareSheet = remember { mutableStateOf(false) }
    val showPoiSearch = remember { mutableStateOf(false) }
    // One snapshot per recomposition. The callbacks below capture it, so they pass the values of
    // this composition back to the view model.
    val s = state.value

    // Edit and combine actions that Verlauf posts open here.
    val pending = app.container.mealActionBus.pending.collectAsState()
    // Keyed on the pending action, so the effect runs again for each new post. Actions of other
    // types are neither loaded nor consumed here.
    LaunchedEffect(pending.value) {
        val action = pending.value
        if (action is MealActionBus.Action.EditInScan || action is MealActionBus.Action.CombineInScan) {
            // The action is loaded into the view model before it is consumed from the bus.
            vm.loadForEdit(action!!)
            app.container.mealActionBus.consume()
        }
    }

    // TakePicture reports only a Boolean, so the target Uri is kept here to read the photo back in
    // the callback.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        // A cancelled capture returns false, so nothing is added.
        if (ok && uri != null) {
            vm.addImages(listOf(uri))
            // The quality check and the optional gallery copy run one after the other in one
            // coroutine.
            scope.launch {
                checkCaptureQuality(ctx, uri, app)
                // The copy is made only when the loaded settings ask for it. While the settings
                // are still null, it is skipped.
                if (settings.value?.saveToGallery == true) saveCapturedToGallery(app, uri, ctx)
            }
        }
    }
    // The system picker limits each pick to three items.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        if (uris.isNotEmpty()) {
            vm.addImages(uris)
            scope.launch { checkPickedQuality(ctx, uris, app) }
        }
    }

    // Voice hint: the recognised text becomes the hint.
    val voiceLevel = remember { mutableStateOf(0f) }
    val voiceOpen = remember { mutableStateOf(false) }
    val voiceText = remember { mutableStateOf("") }
    // Created once and kept across recompositions. It is null where recognition is unavailable,
    // and the mic button is then hidden.
    val recognizer = remember { if (SpeechRecognizer.isRecognitionAvailable(ctx)) SpeechRecognizer.createSpeechRecognizer(ctx) else null }
    // Keyed on the recognizer, the effect installs a listener that writes the level, open and text
    // states. It returns RecognizerDisposer as its dispose result, which runs when the screen
    // leaves composition.
    DisposableEffect(recognizer) {
        recognizer?.setRecognitionListener(VoiceRecognitionListener(voiceLevel, voiceOpen, voiceText))
        RecognizerDisposer(this, recognizer)
    }
    // Each new non-blank recognised text replaces the hint. Blank text leaves a typed hint
    // untouched.
    LaunchedEffect(voiceText.value) { if (voiceText.value.isNotBlank()) vm.setHint(voiceText.value) }

    // The key is a Boolean, so the scroll fires when an analysis first appears, not on each edit
    // of it. When the key turns false, the if skips.
    LaunchedEffect(s.analysis != null) { if (s.analysis != null) scrollToResultAnchor(scroll, resultAnchorPx) }

    if (s.saveSuccess) {
        // ScanResultContent returns a composable lambda, which is invoked at once. Its done action
        // leaves edit mode before switching to the verlauf tab.
        ScanResultContent(settings, { vm.cancelEdit(); onNavigateTab("verlauf") }, showShareSheet, ctx, state)()
        if (showShareSheet.value) {
            // Fat and protein prefer the user's values over the computed totals. The carbs come
            // from the view model's saved value.
            ShareSheet(
                broadcastRepository = app.container.broadcastRepository,
                carbsG = vm.savedCarbs,
                fatG = s.userFatG ?: s.analysis?.totalFatGComputed,
                proteinG = s.userProteinG ?: s.analysis?.totalProteinGComputed,
                fpeG = s.analysis?.fpe?.carbs_g,
                carbWarnLimit = settings.value?.carbWarnLimit ?: 0,
                onDismiss = { showShareSheet.value = false },
                onSent = { showShareSheet.value = false },
            )
        }
        // Returning here keeps the editor column from being composed beside the result.
        return
    }

    // This column scrolls with the same state that scrollToResultAnchor moves.
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The edit banner shows while an existing entry is being edited.
        if (s.editingNsId != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(I18n.editMode, color = CarbCamColors.accentAmber, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.cancelEdit() }) { Text(I18n.cancel) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CarbCamPrimaryButton(I18n.takePhoto, {
                // Each capture gets a new timestamped file in the cache's photos folder, and
                // mkdirs creates the folder on first use. The authority must match a FileProvider
                // declared under that name.
                val file = File(ctx.cacheDir, "photos/scan_${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
                val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
                cameraUri.value = uri
                // launch throws when no camera app can handle the intent. That is caught and shown
                // as a warning toast.
                runCatching { camera.launch(uri) }.onFailure { app.container.toastBus.warn(I18n.cameraAppMissing) }
            }, Modifier.weight(1f), enabled = s.imageUris.size < 3)
            CarbCamSecondaryButton(I18n.gallery, {
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }, Modifier.weight(1f), enabled = s.imageUris.size < 3)
        }
        if (s.imageUris.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                s.imageUris.forEach { uri ->
                    Box {
                        AsyncImage(uri, null, Modifier.size(96.dp), contentScale = ContentScale.Crop)
                        // Each thumbnail deletes its own Uri through the view model.
                        IconButton(onClick = { vm.removeImage(uri) }, modifier = Modifier.size(24.dp).align(Alignment.TopEnd)) {
                            Icon(Icons.Default.Close, I18n.delete, tint = CarbCamColors.textPrimary)
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The field shows s.hint, and every keystroke goes straight to setHint.
            OutlinedTextField(s.hint, vm::setHint, Modifier.weight(1f), placeholder = { Text(I18n.hint) })
            if (recognizer != null) {
                // The open flag is set before listening starts, and the mic turns red while it is
                // set.
                IconButton(onClick = {
                    voiceOpen.value = true
                    recognizer.startListening(
                        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                            .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
                    )
                }) { Icon(Icons.Default.Mic, null, tint = if (voiceOpen.value) CarbCamColors.accentRed else CarbCamColors.accentBright) }
            }
        }
        // What others ate around here: the root shows the sheet while a request is set.
        TextButton(onClick = { app.container.nearbySheetRequest.value = NearbySheetArgs(location.value?.let { it.latitude to it.longitude }) }) {
            Text(I18n.nearbyRecommendations)
        }
        // Enabled only when no analysis is running and there is at least one image or a non-blank
        // hint.
        CarbCamPrimaryButton(I18n.analyze, vm::analyze, Modifier.fillMaxWidth(),
            enabled = !s.isAnalyzing && (s.imageUris.isNotEmpty() || s.hint.isNotBlank()), loading = s.isAnalyzing)
        s.statusMessage?.let { msg ->
            Text(msg, color = CarbCamColors.accentOrange, fontSize = 13.sp)
            // The plan button appears only together with a status message.
            if (s.quotaExceeded) CarbCamSecondaryButton(I18n.quotaBlockChoosePlan, { onNavigateTab("subscription") }, Modifier.fillMaxWidth())
        }
        s.analysis?.let { analysis ->
            // The result's top in the scrolling column, where the view scrolls after an analysis.
            Box(Modifier.onGloballyPositioned { resultAnchorPx.value = it.positionInParent().y.toInt() })
            CarbCamCard {
                Row(
                    Modifier.fillMaxWidth()
                        .pointerInput(analysis.foods) {
                            // pointerInput is keyed on the food list, so the hold handler restarts
                            // with new names whenever the foods change. A held gesture loads the
                            // cluster hint for those names.
                            awaitHoldGestures(scope, { names -> verlaufVm.loadScanClusterHint(names) }, analysis.foods, mutableStateOf(null))
                        },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The user's carb override wins. Otherwise the foods are summed, so foods of
                    // 30 g and 15 g with no override show "45 g".
                    Text("${s.userCarbsInt ?: analysis.foods.sumOf { it.carbs_g }} g ${I18n.carbsShort}", fontSize = 28.sp,
                        fontWeight = FontWeight.Black, color = CarbCamColors.accentBright, modifier = Modifier.weight(1f))
                    // AnalyzingLabel returns a composable that is invoked at once. It is shown
                    // only while refining.
                    if (s.refining) AnalyzingLabel(true)()
                }
                verlaufState.value.clusterHintText?.let { Text(it.toString(), color = CarbCamColors.textSecondary, fontSize = 12.sp) }
                // Rows are addressed by index. Each edit passes the other value of the row
                // unchanged from this composition.
                analysis.foods.forEachIndexed { i, f ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(f.name, modifier = Modifier.weight(1f), fontSize = 14.sp)
                        NumberField(f.portion_g, I18n.portion) { vm.updateFood(i, it, f.carbs_g) }
                        NumberField(f.carbs_g, I18n.carbsShort) { vm.updateFood(i, f.portion_g, it) }
                        IconButton(onClick = { vm.removeFood(i) }, modifier = Modifier.size(28.dp)) { Icon(Icons.Default.Close, I18n.delete) }
                    }
                }
                // Each pending refinement offers both carb values. The chosen side goes to
                // resolveRefinement as the useDb flag.
                s.pendingRefinements.forEach { p ->
                    Text("${p.foodName}: KI ${p.llmCarbs} g · ${p.source} ${p.dbCarbs} g", color = CarbCamColors.accentAmber, fontSize = 12.sp)
                    Row {
                        TextButton(onClick = { vm.resolveRefinement(p, useDb = false) }) { Text("KI ${p.llmCarbs} g") }
                        TextButton(onClick = { vm.resolveRefinement(p, useDb = true) }) { Text("${p.source} ${p.dbCarbs} g") }
                    }
                }
                OutlinedTextField(s.userCarbs, vm::setUserCarbs, Modifier.fillMaxWidth(), label = { Text(I18n.carbsShort) },
                    placeholder = { Text(s.aiCarbs.toString()) }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each field sends all three nutrition values, passing the current overrides
                    // for the other two, which may be null. The shown value falls back to the
                    // computed total.
                    NumberField(s.userKcal ?: analysis.totalKcalComputed, "kcal") { vm.setNutrition(it, s.userFatG, s.userProteinG) }
                    NumberField(s.userFatG ?: analysis.totalFatGComputed, I18n.fat) { vm.setNutrition(s.userKcal, it, s.userProteinG) }
                    NumberField(s.userProteinG ?: analysis.totalProteinGComputed, I18n.protein) { vm.setNutrition(s.userKcal, s.userFatG, it) }
                }
                // The meal time has day, month and time but no year.
                Text(SimpleDateFormat("dd.MM. HH:mm", Locale.GERMAN).format(Date(s.mealTimeMs)), color = CarbCamColors.textMuted, fontSize = 12.sp)
                OutlinedTextField(note.value.orEmpty(), vm::setMealNote, Modifier.fillMaxWidth(), placeholder = { Text(I18n.mealNoteHint) })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(location.value?.name ?: I18n.locationHint, color = CarbCamColors.textSecondary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // With no place set, a place can be captured or searched. With one set, it can
                    // be cleared with setLocation(null).
                    if (location.value == null) {
                        TextButton(onClick = vm::captureLocation) { Text(I18n.locationSection) }
                        TextButton(onClick = { showPoiSearch.value = true }) { Text(I18n.search) }
                    } else TextButton(onClick = { vm.setLocation(null) }) { Text(I18n.locationDontSave) }
                }
                if (showPoiSearch.value) {
                    // A selection sets the place and closes the dialog. Dismissing only closes it.
                    PoiSearchDialog(onSelect = { vm.setLocation(it); showPoiSearch.value = false }, onDismiss = { showPoiSearch.value = false })
                }
            }
            // Save is disabled and shows a spinner while a save is running.
            CarbCamPrimaryButton(I18n.save, vm::save, Modifier.fillMaxWidth(), enabled = !s.isLoading, loading = s.isLoading)
        }
    }
}

/** A small numeric field; an emptied field is taken as 0. */
@Composable
private fun NumberField(value: Int, label: String, onChange: (Int) -> Unit) {
    // Only digits are kept, and only the first four of them, so "12a3" becomes 123 and the largest
    // value is 9999. An emptied field becomes 0, so the field never stays blank.
    OutlinedTextField(
        value.toString(), { t -> onChange(t.filter(Char::isDigit).take(4).toIntOrNull() ?: 0) }, Modifier.width(84.dp),
        label = { Text(label, fontSize = 10.sp) }, singleLine = true,
    )
}
