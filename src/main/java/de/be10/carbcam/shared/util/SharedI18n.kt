/*
 * A table of German and English text pairs, one pair per key, chosen at read time by the private
 * helper t, which compares the mutable lang field with "de". Plain texts are properties with a
 * getter, so every read calls t again against the current lang. Texts that carry values are
 * functions that interpolate their arguments into both variants before t picks one. Several
 * functions choose singular or plural wording from a count. A few texts keep literal tokens ({n},
 * {svc}, {0}, %d) that nothing in this object replaces, so the caller formats them.
 */
package de.be10.carbcam.shared.util

/**
 * The app's text table. German ("de") is the default; every other language code gets the English
 * texts. [units] is the BG unit ("mg" or "mmol") that unit-dependent texts follow.
 */
object SharedI18n {

    /**
     * t compares this against the exact string "de", so a value such as "DE" or "de-AT" yields the
     * English texts. Because each getter reads it anew, a change applies to every text read
     * afterwards; strings a caller has already fetched and kept stay in the old language.
     */
    var lang: String = SharedSettingsLogic.Defaults.LANG

    var units: String = SharedSettingsLogic.Defaults.NS_UNITS

    /**
     * Both arguments are evaluated before the choice, so in the functions below each interpolated
     * variant is built on every call and one of them is discarded. Any lang other than "de" falls
     * to en, so only two outputs exist however many entries available lists.
     */
    private fun t(de: String, en: String): String = if (lang == "de") de else en

    /**
     * A getter, so every read builds a new list. Each pair is a language code and its display
     * name; the names are written in their own language and are not passed through t, so they look
     * the same whatever lang is.
     */
    val available: List<Pair<String, String>> get() = listOf(
        "de" to "Deutsch",
        "en" to "English",
    )
    /**
     * Named form of one entry of available; as a data class, two options with the same code and
     * label compare equal.
     */
    data class LanguageOption(val code: String, val label: String)
    /**
     * Sorted by the lowercased display name, not by the code: "deutsch" sorts before "english", so
     * the result is de first, then en. Lowercasing keeps a name with a lowercase first letter from
     * sorting after all capitalised ones.
     */
    val availableLanguagesSorted: List<LanguageOption> get() =
        available.map { LanguageOption(it.first, it.second) }.sortedBy { it.label.lowercase() }
    /**
     * From here on each plain text is a getter that calls t on every read. In this pair both
     * variants are the same word; it still goes through t, so a differing German word would only
     * need a change in this line.
     */
    val scan: String get() = t("Scan", "Scan")
    /**
     * Tab label of the history screen; verlaufTitle below is a separate, longer heading for the
     * same screen.
     */
    val verlauf: String get() = t("Verlauf", "History")
    /**
     * Same word in both languages; feedbackTitle further down holds the same text as its own key,
     * so the two can be changed independently.
     */
    val feedback: String get() = t("Feedback", "Feedback")
    val settings: String get() = t("Einstellungen", "Settings")
    /**
     * Heading form of the history tab; a separate key from verlauf, so the tab label and the
     * screen title can differ.
     */
    val verlaufTitle: String get() = t("Mahlzeiten-Verlauf", "Meal history")
    /**
     * Relative day labels; the decision whether a date counts as today or yesterday is not made in
     * this object.
     */
    val today: String get() = t("Heute", "Today")
    val yesterday: String get() = t("Gestern", "Yesterday")
    /**
     * Placeholder of the history search field; the trailing ellipsis is preceded by a space in
     * both languages, as in most hint texts here.
     */
    val searchHint: String get() = t("Mahlzeiten durchsuchen …", "Search meals …")
    val search: String get() = t("Suchen", "Search")
    val noMeals: String get() = t("Noch keine Mahlzeiten", "No meals yet")
    /**
     * Start of the similar-meals texts: the short button, the full title, the search hint, the
     * score label and the empty result. How similarity is scored is not part of this object.
     */
    val similar: String get() = t("Ähnlich", "Similar")
    val similarMealsFull: String get() = t("Ähnliche Mahlzeiten", "Similar meals")
    val similarSearchHint: String get() = t("Findet frühere Mahlzeiten mit ähnlichen Lebensmitteln", "Finds earlier meals with similar foods")
    val similarScoreLabel: String get() = t("Ähnlichkeit", "Similarity")
    val similarNoResults: String get() = t("Keine ähnlichen Mahlzeiten gefunden", "No similar meals found")
    val compare: String get() = t("Vergleichen", "Compare")
    val showInList: String get() = t("In Liste anzeigen", "Show in list")
    /**
     * One fixed sentence; nothing here checks whether a server connection is configured, so the
     * wording is the same in local mode.
     */
    val dataDescription: String get() = t("Deine Mahlzeiten werden auf dem Gerät und in deinem Nightscout gespeichert.", "Your meals are stored on this device and in your Nightscout.")
    val claudeAnalyze: String get() = t("Mit KI analysieren", "Analyze with AI")
    /**
     * Title of the scan screen; scan above is the shorter tab label.
     */
    val scanTitle: String get() = t("Mahlzeit scannen", "Scan meal")
    val takePhoto: String get() = t("Foto aufnehmen", "Take photo")
    val fromGallery: String get() = t("Aus Galerie wählen", "Choose from gallery")
    /**
     * Singular wording; noFoodsDetected further down is a plural twin kept as its own key.
     */
    val noFoodDetected: String get() = t("Kein Essen erkannt", "No food detected")
    val recognizedFoods: String get() = t("Erkannte Lebensmittel", "Recognized foods")
    val addFood: String get() = t("Lebensmittel hinzufügen", "Add food")
    val yourEstimate: String get() = t("Deine Schätzung", "Your estimate")
    /**
     * Long form naming the meal; saveShort is the bare verb for tight spaces.
     */
    val save: String get() = t("Mahlzeit speichern", "Save meal")
    val saveShort: String get() = t("Speichern", "Save")
    /**
     * Placeholder of the per-meal note field; mealNoteSaved is the confirmation after storing and
     * mealNoteSection the heading of the stored note.
     */
    val mealNoteHint: String get() = t("Notiz zur Mahlzeit …", "Note about this meal …")
    val mealNoteSaved: String get() = t("Notiz gespeichert", "Note saved")
    val mealNoteSection: String get() = t("Notiz", "Note")
    /**
     * Texts of the reference-meal marker: the count label, the marker title, its explanation and
     * the action that removes it.
     */
    val refCountLabel: String get() = t("Referenzen", "References")
    val refMarkerTitle: String get() = t("Als Referenz markiert", "Marked as reference")
    val refMarkerHint: String get() = t("Diese Mahlzeit dient als Vergleichswert für ähnliche Mahlzeiten.", "This meal is used as a reference for similar meals.")
    val refMarkerRemove: String get() = t("Referenz entfernen", "Remove reference")
    /**
     * German uses typographic „…“ quotes and English escaped straight quotes; the example is only
     * display text and is not parsed.
     */
    val scanHintPlaceholder: String get() = t("Hinweis für die Analyse, z. B. „2 Scheiben Vollkornbrot“", "Hint for the analysis, e.g. \"2 slices of wholegrain bread\"")
    /**
     * Label of the switch that keeps the scan hint for later scans; the two toasts below confirm
     * switching it on and off.
     */
    val scanHintPinLabel: String get() = t("Hinweis beibehalten", "Keep hint")
    val scanHintPinnedToast: String get() = t("Hinweis wird für die nächsten Scans beibehalten", "Hint will be kept for the next scans")
    val scanHintUnpinnedToast: String get() = t("Hinweis wird nicht mehr beibehalten", "Hint will no longer be kept")
    /**
     * Texts of the voice input button: label, listening state, and the two failure cases for a
     * missing recognizer and a missing microphone permission.
     */
    val scanVoiceLabel: String get() = t("Spracheingabe", "Voice input")
    val scanVoiceListening: String get() = t("Ich höre zu …", "Listening …")
    val scanVoiceUnavailable: String get() = t("Spracheingabe ist auf diesem Gerät nicht verfügbar", "Voice input is not available on this device")
    val scanVoicePermission: String get() = t("Für die Spracheingabe wird Zugriff auf das Mikrofon benötigt", "Voice input needs access to the microphone")
    /**
     * Progress text while statistics are computed; the ellipsis keeps a leading space like the
     * other progress texts here.
     */
    val statsComputing: String get() = t("Statistik wird berechnet …", "Calculating statistics …")
    val logViewerNoEntries: String get() = t("Keine Protokolleinträge", "No log entries")
    /**
     * The Atwater factors appear only as prose in both variants; no calorie arithmetic happens in
     * this object, so editing the text changes no computed value.
     */
    val sourceAtwaterDescription: String get() = t("Kalorien aus den Makronährstoffen berechnet (Atwater-Faktoren: 4 kcal/g Kohlenhydrate und Eiweiß, 9 kcal/g Fett)", "Calories calculated from macronutrients (Atwater factors: 4 kcal/g carbs and protein, 9 kcal/g fat)")
    /**
     * Texts of the handoff to an external bolus app: the open action, its failure message, the
     * settings section, the target package choice with an automatic option, and a note that comes
     * with a link label.
     */
    val aapsOpenWizard: String get() = t("Im AAPS-Bolusrechner öffnen", "Open in AAPS bolus wizard")
    val aapsNotInstalled: String get() = t("AAPS ist nicht installiert oder konnte nicht geöffnet werden", "AAPS is not installed or could not be opened")
    val aapsSectionLabel: String get() = t("Übergabe an AAPS", "Handoff to AAPS")
    val aapsPackageLabel: String get() = t("Ziel-App", "Target app")
    val aapsPackageAuto: String get() = t("Automatisch erkennen", "Auto-detect")
    val aapsPatchRequiredHint: String get() = t("Die Übergabe der Kohlenhydrate an den Bolusrechner erfordert eine angepasste AAPS-Version.", "Passing carbs to the bolus wizard requires a patched AAPS version.")
    val aapsPatchGuideLink: String get() = t("Zur Installationsanleitung →", "Open installation guide →")
    /**
     * Save action for the case without a server upload; saving, saved and savedOfflineRetry are
     * the states that follow a save.
     */
    val saveLocal: String get() = t("Lokal speichern", "Save locally")
    val saving: String get() = t("Wird gespeichert …", "Saving …")
    val saved: String get() = t("Gespeichert", "Saved")
    /**
     * Shown when a save is stored locally and the upload is queued; the nsPending texts further
     * down describe such a queued upload in detail.
     */
    val savedOfflineRetry: String get() = t("Offline gespeichert – wird später erneut gesendet", "Saved offline – will be sent again later")
    val showInVerlauf: String get() = t("Im Verlauf anzeigen", "Show in history")
    /**
     * Name of the glucose graph; bgGraphTitle and bgCurveTitle further down are separate keys with
     * related wording.
     */
    val bgGraph: String get() = t("Blutzuckerkurve", "Glucose graph")
    val newPhoto: String get() = t("Neues Foto", "New photo")
    val camera: String get() = t("Kamera", "Camera")
    val gallery: String get() = t("Galerie", "Gallery")
    /**
     * Same texts as nsPendingDiscard further down; each is its own key, so changing one leaves the
     * other as it is.
     */
    val discard: String get() = t("Verwerfen", "Discard")
    val cancel: String get() = t("Abbrechen", "Cancel")
    val rescan: String get() = t("Erneut scannen", "Scan again")
    /**
     * Disclaimer shown with AI results; aiEstimateDisclaimer and aiInfoBanner further down are
     * shorter and longer variants kept as separate keys.
     */
    val aiDisclaimer: String get() = t("KI-Schätzung – bitte immer selbst prüfen. Kein Ersatz für ärztlichen Rat.", "AI estimate – always check it yourself. Not a substitute for medical advice.")
    val portionLabel: String get() = t("Portion", "Portion")
    val carbsLabel: String get() = t("Kohlenhydrate", "Carbohydrates")
    /**
     * Short carb label; the German variant is the usual abbreviation, while the English variant is
     * a full word.
     */
    val carbsShort: String get() = t("KH", "Carbs")
    val settingsTitle: String get() = t("Einstellungen", "Settings")
    val nightscout: String get() = t("Nightscout", "Nightscout")
    val appearance: String get() = t("Darstellung", "Appearance")
    val nsConnection: String get() = t("Verbindung", "Connection")
    /**
     * Texts of the API version choice: the label, one entry per version with the credential it
     * uses, and a hint that recommends v1 when in doubt.
     */
    val nsApiVersion: String get() = t("API-Version", "API version")
    val nsApiV1: String get() = t("v1 (API-Secret)", "v1 (API secret)")
    val nsApiV3: String get() = t("v3 (Zugriffstoken)", "v3 (access token)")
    val nsApiVersionHint: String get() = t("v1 meldet sich mit dem API-Secret an, v3 mit einem Zugriffstoken. Im Zweifel v1 wählen.", "v1 signs in with the API secret, v3 with an access token. If unsure, choose v1.")
    /**
     * Label and hint of the token field used with the v3 choice.
     */
    val nsAccessToken: String get() = t("Zugriffstoken", "Access token")
    val nsAccessTokenHint: String get() = t("Im Admin-Bereich von Nightscout anlegen, mit Lese- und Schreibrecht.", "Create it in the Nightscout admin area, with read and write access.")
    /**
     * Label of the language picker; the entries in that picker come from available and are not
     * translated by t.
     */
    val languageLabel: String get() = t("Sprache", "Language")
    /**
     * Texts of the result layout choice: label, hint and the two layout names.
     */
    val resultDesignLabel: String get() = t("Ergebnisansicht", "Result layout")
    val resultDesignHint: String get() = t("Legt fest, wie das Scan-Ergebnis angezeigt wird.", "Choose how the scan result is shown.")
    val resultDesignClassic: String get() = t("Klassisch", "Classic")
    val resultDesignCards: String get() = t("Karten", "Cards")
    /**
     * Labels of the result sections: total, ingredients and nutrients, followed by the nutrient
     * names.
     */
    val resultTotalLabel: String get() = t("Gesamt", "Total")
    val resultIngredientsLabel: String get() = t("Zutaten", "Ingredients")
    val resultNutrientsLabel: String get() = t("Nährwerte", "Nutrients")
    val nutrientKcal: String get() = t("Kalorien", "Calories")
    val nutrientFat: String get() = t("Fett", "Fat")
    val nutrientProtein: String get() = t("Eiweiß", "Protein")
    val displayLabel: String get() = t("Anzeige", "Display")
    val versionLabel: String get() = t("Version", "Version")
    val testConnection: String get() = t("Verbindung testen", "Test connection")
    /**
     * Labels of the curve figures shown for a meal: baseline, rise, time to peak, peak and end
     * value.
     */
    val baseline: String get() = t("Ausgangswert", "Baseline")
    val rise: String get() = t("Anstieg", "Rise")
    val peakTime: String get() = t("Zeit bis Spitze", "Time to peak")
    val peak: String get() = t("Spitzenwert", "Peak")
    val endValue: String get() = t("Endwert", "End value")
    /**
     * Heading for the treatments around a meal; bgStatsTreatmentsInfo further down holds the
     * matching explanation.
     */
    val bgStatsTreatments: String get() = t("Behandlungen", "Treatments")
    /**
     * Five time-of-day slot names; the hours each slot covers are not defined in this object.
     */
    val breakfast: String get() = t("Frühstück", "Breakfast")
    val lunch: String get() = t("Mittagessen", "Lunch")
    val afternoon: String get() = t("Nachmittag", "Afternoon")
    val dinner: String get() = t("Abendessen", "Dinner")
    val night: String get() = t("Nacht", "Night")
    /**
     * Same texts as onboardingBack further down, kept as a separate key.
     */
    val back: String get() = t("Zurück", "Back")
    val close: String get() = t("Schließen", "Close")
    val readAloud: String get() = t("Vorlesen", "Read aloud")
    /**
     * Same word in both languages, still routed through t.
     */
    val ok: String get() = t("OK", "OK")
    val delete: String get() = t("Löschen", "Delete")
    val edit: String get() = t("Bearbeiten", "Edit")
    val understood: String get() = t("Verstanden", "Got it")
    /**
     * Actions for passing a text on: clipboard and email.
     */
    val copyToClipboard: String get() = t("In Zwischenablage kopieren", "Copy to clipboard")
    val sendByMail: String get() = t("Per E-Mail senden", "Send by email")
    /**
     * Action label and its progress form; claudeAnalyzing further down is a separate progress text
     * for the AI pass.
     */
    val analyze: String get() = t("Analysieren", "Analyze")
    val analyzing: String get() = t("Analysiere …", "Analyzing …")
    val sendToApp: String get() = t("An App senden", "Send to app")
    val shareShort: String get() = t("Teilen", "Share")
    /**
     * Generic select label; selectAction further down holds the same words as its own key.
     */
    val selectLabel: String get() = t("Auswählen", "Select")
    val locationSaveAnyway: String get() = t("Trotzdem speichern", "Save anyway")
    /**
     * Texts shown when a saved result is edited: the mode name, the change notice and the prompt
     * to analyse again.
     */
    val editMode: String get() = t("Bearbeitungsmodus", "Edit mode")
    val changesDetected: String get() = t("Änderungen erkannt", "Changes detected")
    val tapToReanalyze: String get() = t("Tippen, um erneut zu analysieren", "Tap to analyze again")
    /**
     * Photo advice; noFoodsTip further down joins the no-foods message with the same advice in one
     * sentence.
     */
    val photoTip: String get() = t("Tipp: Fotografiere das Essen von oben und bei gutem Licht.", "Tip: Photograph the food from above and in good light.")
    val nutritionTableHint: String get() = t("Nährwerttabelle im Bild? Sie wird für genauere Werte genutzt.", "Nutrition label in the picture? It is used for more accurate values.")
    /**
     * Plural twin of noFoodDetected; both exist side by side.
     */
    val noFoodsDetected: String get() = t("Keine Lebensmittel erkannt", "No foods detected")
    val feedbackTitle: String get() = t("Feedback", "Feedback")
    /**
     * Start of the feedback form texts: title, confirmation, description prompt, optional email
     * label, footer and send button.
     */
    val feedbackReportTitle: String get() = t("Problem melden", "Report a problem")
    val feedbackSent: String get() = t("Danke! Dein Feedback wurde gesendet.", "Thank you! Your feedback has been sent.")
    val feedbackDescPrompt: String get() = t("Was stimmt nicht? Beschreibe es kurz.", "What is wrong? Describe it briefly.")
    val feedbackEmailLabel: String get() = t("E-Mail (optional)", "Email (optional)")
    val feedbackFooter: String get() = t("Dein Feedback hilft, die Erkennung zu verbessern.", "Your feedback helps improve the recognition.")
    val feedbackSendButton: String get() = t("Feedback senden", "Send feedback")
    /**
     * Heading of the list of the user's own feedback entries.
     */
    val myFeedbacks: String get() = t("Meine Rückmeldungen", "My feedback")
    val reportError: String get() = t("Fehler melden", "Report an error")
    val backToOverview: String get() = t("Zurück zur Übersicht", "Back to overview")
    val send: String get() = t("Senden", "Send")
    /**
     * Two send actions of the feedback form, one that includes the photo and one that leaves it
     * out.
     */
    val sendWithPhoto: String get() = t("Mit Foto senden", "Send with photo")
    val sendWithoutPhoto: String get() = t("Ohne Foto senden", "Send without photo")
    val update: String get() = t("Aktualisieren", "Update")
    val scanFirstHint: String get() = t("Scanne zuerst eine Mahlzeit.", "Scan a meal first.")
    /**
     * Confirmation question before a feedback entry is deleted; feedbackDeleted further down is
     * the toast afterwards.
     */
    val deleteFeedbackConfirm: String get() = t("Dieses Feedback wirklich löschen?", "Really delete this feedback?")
    val feedbackWriteNew: String get() = t("Neues Feedback schreiben", "Write new feedback")
    val feedbackMealHint: String get() = t("Für Feedback zu einer bestimmten Mahlzeit öffne sie im Verlauf.", "To give feedback on a specific meal, open it in the history.")
    val feedbackNoneYet: String get() = t("Noch kein Feedback gesendet", "No feedback sent yet")
    /**
     * Title and description of feedback that is not tied to a meal; feedbackMealHint above points
     * to the per-meal path.
     */
    val feedbackGeneralTitle: String get() = t("Allgemeines Feedback", "General feedback")
    val feedbackGeneralDesc: String get() = t("Ideen, Wünsche oder Probleme, die keine bestimmte Mahlzeit betreffen.", "Ideas, wishes or problems not related to a specific meal.")
    /**
     * Instruction over the list of recognised foods, asking the user to tap the wrong ones.
     */
    val feedbackFoodCheck: String get() = t("Tippe auf falsch erkannte Lebensmittel:", "Tap the foods that were recognized wrongly:")
    /**
     * Two placeholders of the feedback note: one for meal feedback and one for general feedback.
     */
    val feedbackNotePlaceholderMeal: String get() = t("Was war falsch? z. B. richtige KH-Menge oder fehlendes Lebensmittel", "What was wrong? e.g. the correct carb amount or a missing food")
    val feedbackNotePlaceholderGeneral: String get() = t("Was möchtest du uns mitteilen?", "What would you like to tell us?")
    val feedbackReplyEmail: String get() = t("E-Mail für Rückfragen (optional)", "Email for follow-up questions (optional)")
    /**
     * Texts of the photo attachment in feedback: the toggle, attach and remove actions and the
     * reason for sending a photo.
     */
    val feedbackPhotoToggle: String get() = t("Foto mitsenden", "Include photo")
    val feedbackAttachPhoto: String get() = t("Foto anhängen", "Attach photo")
    val feedbackPhotoRemove: String get() = t("Foto entfernen", "Remove photo")
    val feedbackPhotoToggleHint: String get() = t("Das Foto hilft, Fehler bei der Erkennung nachzuvollziehen.", "The photo helps to understand recognition errors.")
    /**
     * Label and hint of the option that attaches the app's debug log to feedback.
     */
    val feedbackDebugLog: String get() = t("Diagnoseprotokoll anhängen", "Attach debug log")
    val feedbackDebugLogHint: String get() = t("Technische Protokolle der App helfen bei der Fehlersuche.", "Technical app logs help with troubleshooting.")
    /**
     * Texts of the feedback conversation: its heading, the empty state, the reply field and the
     * send action below.
     */
    val feedbackConversation: String get() = t("Unterhaltung", "Conversation")
    val feedbackNoMessages: String get() = t("Noch keine Nachrichten", "No messages yet")
    val feedbackReplyPlaceholder: String get() = t("Antwort schreiben …", "Write a reply …")

    val feedbackReplySend: String get() = t("Antwort senden", "Send reply")
    /**
     * Shown when a feedback entry is not found on the server.
     */
    val feedbackNotFoundOnServer: String get() = t("Dieses Feedback wurde auf dem Server nicht gefunden.", "This feedback was not found on the server.")
    /**
     * Suffix label for the add-on included in a plan.
     */
    val inclTenbeAddon: String get() = t("inkl. 10be-Add-on", "incl. 10be add-on")
    /**
     * Both numbers are inserted as given, with no check that used stays within limit; used 3 and
     * limit 10 give "…: 3 of 10 used" in English and "3 von 10 genutzt" in German.
     */
    fun tenbeAddonUsage(used: Int, limit: Int): String = t("10be-Add-on: $used von $limit genutzt", "10be add-on: $used of $limit used")
    /**
     * Five feedback status labels; mapping a server status value to one of them is not done in
     * this object.
     */
    val feedbackStatusSolved: String get() = t("Gelöst", "Solved")
    val feedbackStatusOpen: String get() = t("Offen", "Open")
    val feedbackStatusUpdated: String get() = t("Aktualisiert", "Updated")
    val feedbackStatusRejected: String get() = t("Abgelehnt", "Rejected")
    val feedbackStatusPending: String get() = t("Ausstehend", "Pending")
    /**
     * Hint under the feedback history naming the long-press gesture for edit and delete.
     */
    val feedbackHistoryHint: String get() = t("Lange drücken zum Bearbeiten oder Löschen.", "Long-press to edit or delete.")
    /**
     * Texts of the location picker: title, search placeholder, drag hint, address loading state, a
     * second drag hint and the apply action.
     */
    val selectLocation: String get() = t("Ort auswählen", "Select location")
    val searchLocationPlaceholder: String get() = t("Ort oder Adresse suchen…", "Search place or address…")
    val dragMapHint: String get() = t("Karte verschieben, um den Ort festzulegen", "Drag the map to set the location")
    val loadingAddress: String get() = t("Adresse wird geladen…", "Loading address…")
    val dragToSelect: String get() = t("Karte verschieben zum Auswählen", "Drag the map to select")
    val apply: String get() = t("Übernehmen", "Apply")
    /**
     * Progress text while sending; the ellipsis follows the word without a space, unlike
     * sending-style texts such as saving above.
     */
    val sending: String get() = t("Wird gesendet…", "Sending…")
    val serverError: String get() = t("Serverfehler", "Server error")
    /**
     * Same texts as saved above, kept under a toast-specific key.
     */
    val toastSaved: String get() = t("Gespeichert", "Saved")
    val toastFailed: String get() = t("Fehlgeschlagen", "Failed")
    val toastCopied: String get() = t("Kopiert", "Copied")
    val loading: String get() = t("Lädt…", "Loading…")
    /**
     * Failure message of an analysis and the matching retry action.
     */
    val analysisFailed: String get() = t("Analyse fehlgeschlagen", "Analysis failed")
    val tryAgain: String get() = t("Erneut versuchen", "Try again")
    val editInScan: String get() = t("Im Scan bearbeiten", "Edit in scan")
    val sendFeedback: String get() = t("Feedback senden", "Send feedback")
    val deleteMeal: String get() = t("Mahlzeit löschen", "Delete meal")
    /**
     * Lowercase in both languages, unlike most labels here.
     */
    val selected: String get() = t("ausgewählt", "selected")
    /**
     * Progress text while the AI pass runs.
     */
    val claudeAnalyzing: String get() = t("KI analysiert…", "AI is analyzing…")
    val refreshStatus: String get() = t("Status aktualisieren", "Refresh status")
    /**
     * One of four sets of three confidence labels in this object, next to confidence*, confLabel*
     * and confLevel* further down; each set is read on its own.
     */
    val confHigh: String get() = t("Hoch", "High")
    val confMedium: String get() = t("Mittel", "Medium")
    val confLow: String get() = t("Niedrig", "Low")
    /**
     * Buttons of the onboarding pager: skip, next, back, start and done.
     */
    val onboardingSkip: String get() = t("Überspringen", "Skip")
    val onboardingNext: String get() = t("Weiter", "Next")
    val onboardingBack: String get() = t("Zurück", "Back")
    val onboardingGo: String get() = t("Los geht's", "Let's go")
    val onboardingDone: String get() = t("Fertig", "Done")
    /**
     * Title and first text of the onboarding welcome page; onbWelcomeBody further down is a longer
     * separate welcome text.
     */
    val onboardingWelcome: String get() = t("Willkommen bei CarbCam", "Welcome to CarbCam")
    val onboardingWelcomeDesc: String get() = t("Fotografiere dein Essen und erhalte eine Schätzung der Kohlenhydrate.", "Take a photo of your meal and get an estimate of its carbs.")
    val onboardingHowWorks: String get() = t("So funktioniert's", "How it works")
    /**
     * Title and description of the onboarding page about connecting the glucose server; the
     * connection stays optional.
     */
    val onboardingNsTitle: String get() = t("Nightscout verbinden", "Connect Nightscout")
    val onboardingNsDesc: String get() = t("Verbinde optional deinen Nightscout-Server, um Kohlenhydrate zu speichern und Glukoseverläufe nach dem Essen zu sehen.", "Optionally connect your Nightscout server to log carbs and see glucose curves after meals.")
    val onboardingScanVerlaufTitle: String get() = t("Scannen & Verlauf", "Scan & history")
    val onboardingEnd: String get() = t("Alles bereit – viel Erfolg!", "You're all set – good luck!")
    /**
     * Title, body and accept button of the beta notice; the body asks the user to check every
     * value before dosing insulin.
     */
    val betaTitle: String get() = t("Beta-Version", "Beta version")
    val betaBody: String get() = t("Diese App befindet sich in der Testphase. Die KI-Schätzungen können falsch sein und ersetzen keine medizinische Beratung. Prüfe alle Werte selbst, bevor du Insulin dosierst.", "This app is in beta. The AI estimates can be wrong and are no substitute for medical advice. Check every value yourself before dosing insulin.")
    val betaAccept: String get() = t("Verstanden", "I understand")
    /**
     * Label of the correction action that asks for a closer look; deeperLook further down is a
     * shorter separate key.
     */
    val correctionDeeperLook: String get() = t("Korrektur: genauer hinsehen", "Correction: take a closer look")
    /**
     * Texts of the curve comparison: title, overlay mode, clock-time mode, the compare action and
     * the jump action.
     */
    val bgCompare: String get() = t("BZ-Vergleich", "BG comparison")
    val overlay: String get() = t("Überlagern", "Overlay")
    val clockMode: String get() = t("Uhrzeit", "Clock time")
    val compareGraphs: String get() = t("Kurven vergleichen", "Compare graphs")
    val jumpShow: String get() = t("Anzeigen", "Show")
    /**
     * Section title and field label of the AI provider choice.
     */
    val aiProvider: String get() = t("KI-Anbieter", "AI provider")
    val aiProviderLabel: String get() = t("Anbieter", "Provider")
    /**
     * Shown when the chosen model needs a subscription.
     */
    val modelSubscriptionRequired: String get() = t("Für dieses Modell ist ein Abo erforderlich.", "This model requires a subscription.")
    /**
     * Section title of the subscription and payment screen, followed by its trial and availability
     * notices.
     */
    val subscriptionPayment: String get() = t("Abo & Zahlung", "Subscription & payment")
    val subscriptionTrialScanCap: String get() = t("In der Testphase ist die Anzahl der Analysen begrenzt.", "The number of analyses is limited during the trial.")
    val subscriptionPaymentsNotAvailable: String get() = t("Zahlungen sind derzeit nicht verfügbar.", "Payments are currently unavailable.")
    /**
     * Hint shown with the payments-unavailable notice, pointing at the store app and sign-in.
     */
    val subscriptionPaymentsHint: String get() = t("Prüfe, ob der Play Store installiert ist und du angemeldet bist.", "Make sure the Play Store is installed and you are signed in.")
    val retry: String get() = t("Wiederholen", "Retry")
    /**
     * Shown when the store reports that the subscription is already owned, while purchases are
     * restored.
     */
    val purchaseAlreadySubscribed: String get() = t("Du hast dieses Abo bereits. Käufe werden wiederhergestellt…", "You already have this subscription. Restoring purchases…")
    /**
     * The integer code is shown as it arrives, e.g. code 7 gives "Purchase failed (code 7)"; no
     * meaning is looked up for it here.
     */
    fun purchaseFailedWithCode(code: Int): String = t("Kauf fehlgeschlagen (Code $code)", "Purchase failed (code $code)")
    /**
     * Shown while a purchase waits for approval.
     */
    val purchasePendingApproval: String get() = t("Kauf wartet auf Bestätigung.", "Purchase is awaiting approval.")
    /**
     * detail is appended verbatim after the prefix in both languages; an empty detail leaves only
     * the prefix with a trailing space.
     */
    fun storeError(detail: String): String = t("Store-Fehler: $detail", "Store error: $detail")
    /**
     * Section titles of the settings screen for data, privacy and legal texts.
     */
    val dataUpdate: String get() = t("Daten & Update", "Data & update")
    val dataPrivacy: String get() = t("Datenschutz", "Privacy")
    val legalLabel: String get() = t("Rechtliches", "Legal")
    /**
     * Status words for the server connection: not set up at all, or working only locally.
     */
    val notConfigured: String get() = t("Nicht eingerichtet", "Not configured")
    val localOnly: String get() = t("Nur lokal", "Local only")
    val detailsManagement: String get() = t("Details & Verwaltung", "Details & management")
    /**
     * Actions of the data section: update check, CSV export and photo cleanup.
     */
    val checkForUpdates: String get() = t("Nach Updates suchen", "Check for updates")
    val exportMealsCSV: String get() = t("Mahlzeiten als CSV exportieren", "Export meals as CSV")
    val deleteOldPhotos: String get() = t("Alte Fotos löschen", "Delete old photos")
    /**
     * Labels of the change between two periods: title and the three verdicts improved, worsened
     * and mixed.
     */
    val doctorChangeTitle: String get() = t("Veränderung", "Change")
    val doctorChangeImproved: String get() = t("Verbessert", "Improved")
    val doctorChangeWorsened: String get() = t("Verschlechtert", "Worsened")
    val doctorChangeMixed: String get() = t("Gemischt", "Mixed")
    /**
     * Shows before and after with an arrow; before 210 and after 170 give "Peak: 210 → 170". No
     * unit is added here.
     */
    fun doctorChangePeak(before: Int, after: Int): String = t("Spitze: $before → $after", "Peak: $before → $after")
    /**
     * Texts about recurring patterns among similar meals: title, section title, section hint and a
     * tip for the next doctor's visit.
     */
    val clusterPatternTitle: String get() = t("Wiederkehrendes Muster", "Recurring pattern")
    val clusterPatternSectionTitle: String get() = t("Muster bei ähnlichen Mahlzeiten", "Patterns in similar meals")
    val clusterPatternSectionHint: String get() = t("Ähnliche Mahlzeiten, nach denen dein Zucker wiederholt stark angestiegen ist.", "Similar meals after which your glucose repeatedly rose sharply.")
    val clusterPatternSectionTip: String get() = t("Tipp: Sprich diese Muster bei deinem nächsten Arzttermin an.", "Tip: bring up these patterns at your next doctor's visit.")
    /**
     * peakFormatted arrives already formatted by the caller, with any unit it carries; count is
     * the number of meals. English wraps the cluster name in straight quotes, German in „…“;
     * "Pasta", "220 mg/dL", 5 gives "After "Pasta" your glucose rose to 220 mg/dL on average (5
     * meals)."
     */
    fun clusterPatternHint(cluster: String, peakFormatted: String, count: Int): String = t("Nach „$cluster“ stieg dein Zucker im Schnitt auf $peakFormatted ($count Mahlzeiten).", "After \"$cluster\" your glucose rose to $peakFormatted on average ($count meals).")
    /**
     * Row detail with the average peak; the German variant uses the Ø sign for average.
     */
    fun clusterPatternRowDetail(peakFormatted: String): String = t("Ø-Spitze $peakFormatted", "Avg. peak $peakFormatted")
    /**
     * Identical in both languages; count 4 gives "4×". Still routed through t like every other
     * text.
     */
    fun clusterPatternCountBadge(count: Int): String = t("${count}×", "${count}×")
    /**
     * Warning shown during a scan when the meal matches a known pattern; both values are inserted
     * verbatim.
     */
    fun clusterPatternScanHint(cluster: String, peakFormatted: String): String = t("Achtung: Bei „$cluster“ stieg dein Zucker bisher auf etwa $peakFormatted.", "Heads-up: after \"$cluster\" your glucose has reached about $peakFormatted before.")
    /**
     * Texts of the backup section: title, hint, and the create and restore actions.
     */
    val backupSection: String get() = t("Sicherung", "Backup")
    val backupHint: String get() = t("Sichere deine Mahlzeiten und Fotos in einer Datei oder stelle sie daraus wieder her.", "Save your meals and photos to a file or restore them from one.")
    val backupCreate: String get() = t("Sicherung erstellen", "Create backup")
    val backupRestore: String get() = t("Sicherung wiederherstellen", "Restore backup")
    /**
     * Meals and photos are inserted separately and there is no singular form: 12 meals and 1 photo
     * give "Backup created: 12 meals, 1 photos".
     */
    fun backupCreated(meals: Int, photos: Int): String = t("Sicherung erstellt: $meals Mahlzeiten, $photos Fotos", "Backup created: $meals meals, $photos photos")
    /**
     * Same counting rules as backupCreated, for a restore.
     */
    fun backupRestored(meals: Int, photos: Int): String = t("Wiederhergestellt: $meals Mahlzeiten, $photos Fotos", "Restored: $meals meals, $photos photos")
    /**
     * Texts of the restore dialog: title, the question about the mode, and the two modes append
     * and replace.
     */
    val backupRestoreTitle: String get() = t("Sicherung wiederherstellen?", "Restore backup?")
    val backupRestoreMode: String get() = t("Wie sollen die Daten übernommen werden?", "How should the data be restored?")
    val backupAppend: String get() = t("Hinzufügen", "Append")
    val backupReplace: String get() = t("Ersetzen", "Replace")
    /**
     * Label of the backup option that also stores credentials and API keys.
     */
    val backupIncludeSensitive: String get() = t("Zugangsdaten und API-Schlüssel einschließen", "Include credentials and API keys")
    /**
     * detail is appended verbatim; backupRestoreFailed below does the same for a restore.
     */
    fun backupFailed(detail: String): String = t("Sicherung fehlgeschlagen: $detail", "Backup failed: $detail")
    fun backupRestoreFailed(detail: String): String = t("Wiederherstellung fehlgeschlagen: $detail", "Restore failed: $detail")
    /**
     * Confirmation before photos are deleted; the text warns that this cannot be undone.
     */
    val deletePhotosConfirm: String get() = t("Fotos wirklich löschen? Das kann nicht rückgängig gemacht werden.", "Really delete the photos? This cannot be undone.")
    /**
     * Option and failure message for saving photos to the device gallery.
     */
    val savePhotosToGallery: String get() = t("Fotos in der Galerie speichern", "Save photos to gallery")
    val gallerySaveFailed: String get() = t("Speichern in der Galerie fehlgeschlagen", "Saving to gallery failed")
    /**
     * Two camera failures: no camera app available, or the capture itself failed.
     */
    val cameraAppMissing: String get() = t("Keine Kamera-App gefunden", "No camera app found")
    val cameraCaptureFailed: String get() = t("Aufnahme fehlgeschlagen", "Capture failed")
    /**
     * Label of the stored last crash in the log viewer.
     */
    val logLastCrash: String get() = t("Letzter Absturz", "Last crash")
    /**
     * Title of the dialog shown when a provider needs the user's own key; the message and the two
     * actions follow.
     */
    val byokKeyRequiredTitle: String get() = t("API-Schlüssel erforderlich", "API key required")
    /**
     * providerLabel is inserted verbatim, at the start of the English sentence and in the middle
     * of the German one.
     */
    fun byokKeyRequiredMessage(providerLabel: String): String = t("Für $providerLabel brauchst du einen eigenen API-Schlüssel. Trage ihn ein oder wähle einen anderen Anbieter.", "$providerLabel needs your own API key. Enter it or choose another provider.")
    val byokKeyRequiredEnterKey: String get() = t("Schlüssel eingeben", "Enter key")
    val byokKeyRequiredSwitchProvider: String get() = t("Anbieter wechseln", "Switch provider")
    /**
     * Start of the referral texts: title and the label of the user's own code.
     */
    val referralTitle: String get() = t("Freunde einladen", "Invite friends")
    val referralYourCode: String get() = t("Dein Einladungscode", "Your invite code")
    /**
     * bonus is the number of free analyses both sides receive; referralClaimHint and
     * referralClaimSuccessMessage format the same kind of number on their own.
     */
    fun referralExplainer(bonus: Int): String = t("Teile deinen Code. Sobald deine Freunde ihn einlösen, erhaltet ihr beide $bonus Gratis-Analysen.", "Share your code. Once your friends redeem it, you both get $bonus free analyses.")
    /**
     * Actions on the user's own code: share, copy and the copy toast.
     */
    val referralShareButton: String get() = t("Code teilen", "Share code")
    val referralCopyButton: String get() = t("Kopieren", "Copy")
    val referralCopiedToast: String get() = t("Code kopiert", "Code copied")
    /**
     * Builds the message to share: code and link are inserted verbatim, the link last so it stays
     * at the end in both languages.
     */
    fun referralShareText(code: String, link: String, bonus: Int): String = t("Probier CarbCam aus! Mit meinem Code $code bekommst du $bonus Gratis-Analysen: $link", "Try CarbCam! Use my code $code to get $bonus free analyses: $link")
    /**
     * Texts of the claim form: title, hint with the bonus count, field placeholder and submit
     * action.
     */
    val referralClaimTitle: String get() = t("Code einlösen", "Redeem code")
    fun referralClaimHint(bonus: Int): String = t("Hast du einen Einladungscode? Löse ihn ein und erhalte $bonus Gratis-Analysen.", "Got an invite code? Redeem it and get $bonus free analyses.")
    val referralClaimPlaceholder: String get() = t("Einladungscode", "Invite code")
    val referralClaimSubmit: String get() = t("Einlösen", "Redeem")
    /**
     * Title and message after a successful claim.
     */
    val referralClaimSuccessTitle: String get() = t("Code eingelöst!", "Code redeemed!")
    fun referralClaimSuccessMessage(bonus: Int): String = t("Deine $bonus Gratis-Analysen werden gutgeschrieben.", "Your $bonus free analyses will be credited.")
    /**
     * One message per outcome of a claim: credit still pending, already activated, invalid code,
     * own code, a different code already claimed and a generic failure. Choosing among them is not
     * done in this object.
     */
    val referralClaimAlreadyPending: String get() = t("Du hast bereits einen Code eingelöst; die Gutschrift steht noch aus.", "You already redeemed a code; the credit is still pending.")
    val referralClaimAlreadyActivated: String get() = t("Du hast bereits einen Einladungscode eingelöst.", "You have already redeemed an invite code.")
    val referralClaimInvalidCode: String get() = t("Ungültiger Code", "Invalid code")
    val referralClaimSelfReferral: String get() = t("Du kannst deinen eigenen Code nicht einlösen.", "You can't redeem your own code.")
    val referralClaimAlreadyClaimedOther: String get() = t("Du hast bereits einen anderen Code eingelöst.", "You have already redeemed a different code.")
    val referralClaimGenericError: String get() = t("Code konnte nicht eingelöst werden. Bitte später erneut versuchen.", "Could not redeem the code. Please try again later.")
    /**
     * Shown when the user's own code cannot be loaded.
     */
    val referralCodeLoadError: String get() = t("Dein Code konnte nicht geladen werden.", "Could not load your code.")
    /**
     * count and earnedCredits are inserted as given; 2 and 10 give "2 invites activated · 10
     * analyses earned".
     */
    fun referralStatusActivated(count: Int, earnedCredits: Int): String = t("$count Einladungen aktiviert · $earnedCredits Analysen erhalten", "$count invites activated · $earnedCredits analyses earned")
    /**
     * Label of the AI's total value next to the user's own total.
     */
    val kiTotal: String get() = t("KI gesamt", "AI total")
    /**
     * Long and short forms of the analyse-again action.
     */
    val reanalyze: String get() = t("Erneut analysieren", "Analyze again")
    val reanalyzeShort: String get() = t("Neu", "Redo")
    /**
     * Texts shown when a barcode is found in a photo: the notice, and the choice between analysing
     * the photo and using the barcode.
     */
    val barcodeDetected: String get() = t("Barcode erkannt", "Barcode detected")
    val analyzePhoto: String get() = t("Foto analysieren", "Analyze photo")
    val barcodeUse: String get() = t("Barcode verwenden", "Use barcode")
    /**
     * Texts shown when several dishes are found: the notice, and the choice between analysing all
     * and only the main dish.
     */
    val multipleDishes: String get() = t("Mehrere Gerichte erkannt", "Multiple dishes detected")
    val analyzeAll: String get() = t("Alle analysieren", "Analyze all")
    val mainDishOnly: String get() = t("Nur Hauptgericht", "Main dish only")
    /**
     * Label for a packaged product.
     */
    val packaged: String get() = t("Verpackt", "Packaged")
    /**
     * Fixed text for the second photo; addNthPhoto below covers any position.
     */
    val addSecondPhoto: String get() = t("Zweites Foto hinzufügen", "Add a second photo")
    /**
     * n is written as an ordinal in both languages: German "3. Foto hinzufügen", English "Add
     * photo #3".
     */
    fun addNthPhoto(n: Int): String = t("$n. Foto hinzufügen", "Add photo #$n")
    /**
     * Subscription actions: manage, subscribe and change.
     */
    val manageSubscription: String get() = t("Abo verwalten", "Manage subscription")
    val subscribe: String get() = t("Abonnieren", "Subscribe")
    val changeSubscription: String get() = t("Abo ändern", "Change subscription")
    /**
     * Unit label after a pack size; the English variant starts lowercase, so it reads as part of a
     * number phrase.
     */
    val analysesPerMonth: String get() = t("Analysen / Monat", "analyses / month")
    /**
     * Labels of the subscription overview: current plan, usage history and purchase history.
     */
    val currentPlan: String get() = t("Aktueller Tarif", "Current plan")
    val usageHistory: String get() = t("Nutzungsverlauf", "Usage history")
    val purchaseHistory: String get() = t("Kaufverlauf", "Purchase history")
    /**
     * Shown when the account is blocked.
     */
    val accountBlocked: String get() = t("Dein Konto ist gesperrt.", "Your account is blocked.")
    /**
     * Labels put before a date on the subscription screen; the dates are formatted by the caller.
     */
    val paidUntil: String get() = t("Bezahlt bis", "Paid until")
    val quotaRenews: String get() = t("Kontingent erneuert sich am", "Quota renews on")
    val runningUntil: String get() = t("Läuft noch bis", "Active until")
    val trialUntil: String get() = t("Testphase bis", "Trial until")
    /**
     * Labels of the subscription history events: started, cancelled, renewed, trial started and
     * plan changed.
     */
    val subCreated: String get() = t("Abo abgeschlossen", "Subscription started")
    val subCancelled: String get() = t("Abo gekündigt", "Subscription cancelled")
    val subRenewed: String get() = t("Abo verlängert", "Subscription renewed")
    val subTrialStart: String get() = t("Testphase gestartet", "Trial started")
    val subPackChange: String get() = t("Paket gewechselt", "Plan changed")

    /**
     * Start of the texts for a meal whose upload to the server is still pending: title, field
     * labels, attempts, last try, an explanation and two actions.
     */
    val nsPendingTitle: String get() = t("Upload ausstehend", "Upload pending")
    val nsPendingReason: String get() = t("Grund", "Reason")
    val nsPendingHttpStatus: String get() = t("HTTP-Status", "HTTP status")
    val nsPendingAttempts: String get() = t("Versuche", "Attempts")
    val nsPendingLastTry: String get() = t("Letzter Versuch", "Last attempt")
    /**
     * Fallback reason when no error text is known; errorUnknown further down holds the same words
     * as a separate key.
     */
    val nsPendingUnknownError: String get() = t("Unbekannter Fehler", "Unknown error")
    /**
     * n and max are inserted as given; 2 and 5 give "2 of 5" in English and "2 von 5" in German.
     */
    fun nsPendingAttemptsOf(n: Int, max: Int): String = t("$n von $max", "$n of $max")
    /**
     * Multi-line call for a long text; the layout of the call has no effect on the result.
     */
    val nsPendingExplain: String get() = t(
        "Die Mahlzeit ist lokal gespeichert, wurde aber noch nicht an den Server übertragen. Die App versucht es automatisch erneut. Du kannst den Upload jetzt wiederholen oder verwerfen.",
        "The meal is saved locally but has not been sent to the server yet. The app will retry automatically. You can retry the upload now or discard it."
    )
    /**
     * Same texts as discard above, kept under its own key for this screen.
     */
    val nsPendingDiscard: String get() = t("Verwerfen", "Discard")
    /**
     * Same texts as tryAgain above, under its own key for this screen.
     */
    val nsPendingRetry: String get() = t("Erneut versuchen", "Retry")
    /**
     * Picks the largest whole unit that fits, by integer division of seconds, from seconds through
     * minutes and hours to days. The branches are checked in order, so each only sees values the
     * earlier ones did not take.
     */
    fun relativeTimeAgo(seconds: Long): String = when {
        // Covers every value below 60, including 0 and negative inputs, which are shown as they
        // are, e.g. -5 gives "-5 s ago".
        seconds < 60 -> t("vor $seconds s", "$seconds s ago")
        // Integer division truncates: 119 seconds give "1 min ago" and 3599 give "59 min ago".
        seconds < 3600 -> t("vor ${seconds / 60} min", "${seconds / 60} min ago")
        // 86399 seconds give "23 h ago"; the hour count never reaches 24 because 86400 falls to
        // the next branch.
        seconds < 86400 -> t("vor ${seconds / 3600} h", "${seconds / 3600} h ago")
        else -> {
            // Also truncates: 172799 seconds are still 1 day, 172800 are 2 days.
            val days = seconds / 86400
            // Singular only for exactly one day; the German plural also takes the dative ending
            // "Tagen".
            t(if (days == 1L) "vor 1 Tag" else "vor $days Tagen", if (days == 1L) "1 day ago" else "$days days ago")
        }
    }
    /**
     * Upload failure reasons keyed by HTTP status: 401 points at the secret or token, 403 at write
     * permission and 404 at the URL.
     */
    val nsHttp401Reason: String get() = t(
        "Nicht autorisiert (401): API-Secret bzw. Token prüfen.",
        "Unauthorized (401): check your API secret or token."
    )
    val nsHttp403Reason: String get() = t(
        "Zugriff verweigert (403): Dem Token fehlen Schreibrechte.",
        "Access denied (403): the token lacks write permission."
    )
    val nsHttp404Reason: String get() = t(
        "Nicht gefunden (404): Server-URL prüfen.",
        "Not found (404): check the server URL."
    )
    /**
     * The code is shown as given, so which codes count as 5xx is decided by the caller; 503 gives
     * "Server error (503): …".
     */
    fun nsHttp5xxReason(code: Int): String = t(
        "Serverfehler ($code): Der Server ist gerade nicht erreichbar.",
        "Server error ($code): The server is currently unavailable."
    )
    /**
     * packSize is inserted verbatim, e.g. 50 gives "Switch to pack 50".
     */
    fun changePlanTo(packSize: Int): String = t("Zu Paket $packSize wechseln", "Switch to pack $packSize")
    /**
     * Four hints on plan changes: upgrade and downgrade, each with and without a running trial;
     * the caller picks the one matching the direction and the trial state.
     */
    val upgradeHint: String get() = t(
        "Das Upgrade gilt sofort, die Restlaufzeit wird anteilig verrechnet.",
        "The upgrade takes effect immediately; the remaining time is prorated."
    )
    val downgradeHint: String get() = t(
        "Das Downgrade gilt ab der nächsten Verlängerung.",
        "The downgrade takes effect at the next renewal."
    )
    val trialUpgradeHint: String get() = t(
        "Du bist in der Testphase. Das Upgrade gilt sofort, die Testphase bleibt erhalten.",
        "You are in the trial period. The upgrade takes effect immediately and your trial continues."
    )
    val trialDowngradeHint: String get() = t(
        "Du bist in der Testphase. Das Downgrade gilt ab dem Ende der Testphase.",
        "You are in the trial period. The downgrade takes effect when the trial ends."
    )
    /**
     * Toast after a subscription is activated; German and English both name the monthly scan
     * count.
     */
    fun subscriptionActivatedToast(packSize: Int): String = t(
        "Abo aktiviert: $packSize Scans pro Monat",
        "Subscription activated: $packSize scans per month"
    )
    /**
     * English says "Plan" where German keeps "Abo"; packSize 50 gives "Plan 50" or "Abo 50".
     */
    fun aboLabel(packSize: Int): String = t("Abo $packSize", "Plan $packSize")
    /**
     * Label of the action that starts a free trial of a pack.
     */
    fun aboTrialStartLabel(packSize: Int): String = t("Abo $packSize gratis testen", "Start free trial of plan $packSize")
    /**
     * Toast after a plan change that takes effect now; subscriptionSwitchScheduledToast below is
     * the one for a change that waits for renewal.
     */
    fun subscriptionChangedToast(packSize: Int): String = t(
        "Abo geändert: jetzt $packSize Scans pro Monat",
        "Subscription changed: now $packSize scans per month"
    )
    fun subscriptionSwitchScheduledToast(packSize: Int): String = t(
        "Wechsel zu Paket $packSize ist zur nächsten Verlängerung vorgemerkt.",
        "Switch to pack $packSize is scheduled for the next renewal."
    )
    /**
     * otherStore is the name of the other store, inserted verbatim into both sentences.
     */
    fun crossStoreActiveError(otherStore: String): String = t(
        "Du hast bereits ein aktives Abo über $otherStore. Bitte verwalte oder kündige es dort.",
        "You already have an active subscription via $otherStore. Please manage or cancel it there."
    )
    /**
     * Shown when a second subscription would be bought while one is active.
     */
    val concurrentSubscriptionActiveError: String get() = t(
        "Es ist bereits ein anderes Abo aktiv. Bitte ändere dein bestehendes Abo, statt ein neues abzuschließen.",
        "Another subscription is already active. Please change your existing plan instead of buying a new one."
    )
    /**
     * otherStore and packSize are inserted verbatim.
     */
    fun subManagedOnOtherStore(otherStore: String, packSize: Int): String = t(
        "Dein Abo (Paket $packSize) wird über $otherStore verwaltet. Änderungen bitte dort vornehmen.",
        "Your subscription (pack $packSize) is managed via $otherStore. Please make changes there."
    )
    /**
     * Title of the plan-change confirmation; the message below carries both pack sizes.
     */
    val changePlanConfirmTitle: String get() = t("Abo wechseln?", "Change plan?")
    /**
     * Both pack numbers are inserted as given; nothing here checks that they differ.
     */
    fun changePlanConfirmMessage(currentPack: Int, newPack: Int): String = t(
        "Möchtest du von Paket $currentPack zu Paket $newPack wechseln?",
        "Do you want to switch from pack $currentPack to pack $newPack?"
    )
    /**
     * Labels of the active subscription and the store links; the App Store variant is a separate
     * key from the generic store one.
     */
    val activeSubscription: String get() = t("Aktives Abo", "Active subscription")
    val manageInStore: String get() = t("Im Store verwalten", "Manage in store")
    val manageInAppStore: String get() = t("Im App Store verwalten", "Manage in App Store")
    val activeBadge: String get() = t("Aktiv", "Active")
    /**
     * Result of an update check that found nothing.
     */
    val noUpdateFound: String get() = t("Kein Update gefunden", "No update found")
    val noMealsFound: String get() = t("Keine Mahlzeiten gefunden", "No meals found")
    /**
     * Texts of the crop screen; cropDone and cropCancel hold the same words as onboardingDone and
     * cancel as separate keys.
     */
    val cropTitle: String get() = t("Bild zuschneiden", "Crop image")
    val cropDone: String get() = t("Fertig", "Done")
    val cropCancel: String get() = t("Abbrechen", "Cancel")
    /**
     * Labels of the combined and the side-by-side result of two providers, with the loading text
     * of the second one.
     */
    val averaged: String get() = t("Gemittelt", "Averaged")
    val comparison: String get() = t("Vergleich", "Comparison")
    val bProviderLoading: String get() = t("Anbieter B wird geladen …", "Loading provider B …")
    /**
     * Tooltip explaining that the combined result is an average of both providers' estimates; the
     * averaging itself is not done here.
     */
    val fusionTooltip: String get() = t(
        "Kombiniert die Schätzungen beider KI-Anbieter zu einem Mittelwert.",
        "Combines the estimates of both AI providers into an average."
    )
    /**
     * Title of the carb calibration setting; two hints follow, one naming the default model's
     * tendency and one generic, and the caller picks which applies.
     */
    val carbCalibration: String get() = t("KH-Kalibrierung", "Carb calibration")
    val calibrationGeminiHint: String get() = t(
        "Das Standardmodell schätzt Kohlenhydrate oft etwas zu hoch. Mit dem Regler skalierst du die KI-Schätzung herunter.",
        "The default model often slightly overestimates carbs. Use the slider to scale the AI estimate down."
    )
    val calibrationDefaultHint: String get() = t(
        "Der Regler skaliert die KI-Schätzung dieses Anbieters.",
        "The slider scales this provider's AI estimate."
    )
    /**
     * Send action that includes the carbs; sendToApp above is the plain form.
     */
    val sendToAppWithCarbs: String get() = t("Mit KH an App senden", "Send to app with carbs")
    /**
     * Share texts: the sheet title, the system share option and the jump to the meal.
     */
    val shareTitle: String get() = t("Teilen", "Share")
    val systemShare: String get() = t("Systemfreigabe", "System share")
    val jumpToMeal: String get() = t("Zur Mahlzeit springen", "Go to meal")
    /**
     * Label and hint of the A/B comparison switch, which runs each photo through two providers.
     */
    val abCompareToggle: String get() = t("A/B-Vergleich", "A/B comparison")
    val abCompareHint: String get() = t(
        "Analysiert jedes Foto mit zwei KI-Anbietern und zeigt beide Ergebnisse nebeneinander.",
        "Analyzes each photo with two AI providers and shows both results side by side."
    )
    /**
     * Result of an update check when the installed version is current.
     */
    val appIsUpToDate: String get() = t("Die App ist aktuell", "The app is up to date")
    val next: String get() = t("Weiter", "Next")
    /**
     * Three photo quality messages for too dark, overexposed and blurry photos; the thresholds
     * that detect these cases are not in this object.
     */
    val photoTooDark: String get() = t(
        "Das Foto ist zu dunkel. Bitte für mehr Licht sorgen.",
        "The photo is too dark. Please add more light."
    )
    val photoOverexposed: String get() = t(
        "Das Foto ist überbelichtet. Bitte direktes Licht vermeiden.",
        "The photo is overexposed. Please avoid direct light."
    )
    val photoBlurry: String get() = t(
        "Das Foto ist unscharf. Bitte ruhig halten und neu aufnehmen.",
        "The photo is blurry. Hold steady and take it again."
    )
    /**
     * Texts of the location setting: section, switch and hint.
     */
    val locationSection: String get() = t("Standort", "Location")
    val locationEnabled: String get() = t("Standort speichern", "Save location")
    val locationHint: String get() = t(
        "Speichert den Ort jeder Mahlzeit, damit du Mahlzeiten am selben Ort wiederfindest.",
        "Saves where each meal was eaten so you can find meals from the same place again."
    )
    /**
     * Labels of location-based lists: same place, meals nearby and nearby recommendations.
     */
    val sameLocation: String get() = t("Gleicher Ort", "Same location")
    val nearbyMeals: String get() = t("Mahlzeiten in der Nähe", "Meals nearby")
    val nearbyRecommendations: String get() = t("Empfehlungen in der Nähe", "Nearby recommendations")
    /**
     * Two empty states of the nearby list with close wording, kept as separate keys.
     */
    val nearbyNoSharedYet: String get() = t(
        "In der Nähe wurden noch keine Mahlzeiten geteilt.",
        "No meals have been shared nearby yet."
    )
    val noNearbyShares: String get() = t(
        "Keine geteilten Mahlzeiten in der Nähe",
        "No shared meals nearby"
    )
    /**
     * Option to store a meal without its location.
     */
    val locationDontSave: String get() = t("Standort nicht speichern", "Don't save location")
    /**
     * Texts of the meal reminder: title, hint with the carb threshold, the threshold label and the
     * notification texts.
     */
    val mealReminderTitle: String get() = t("Mahlzeiten-Erinnerung", "Meal reminder")
    /**
     * minCarbs is inserted verbatim in grams, e.g. 20 gives "…meals with at least 20 g carbs."
     */
    fun mealReminderHint(minCarbs: Int): String = t(
        "Erinnert dich an Mahlzeiten ab $minCarbs g KH.",
        "Reminds you about meals with at least $minCarbs g carbs."
    )
    val mealReminderMinCarbs: String get() = t("Mindest-KH", "Minimum carbs")
    val mealReminderNotifTitle: String get() = t("Mahlzeit erfasst", "Meal logged")
    /**
     * carbs is inserted verbatim in grams.
     */
    fun mealReminderBody(carbs: Int): String = t(
        "Deine Mahlzeit mit $carbs g KH – denk an deinen Blutzucker.",
        "Your meal with $carbs g carbs – keep an eye on your glucose."
    )
    /**
     * Texts of the bolus reminder: title, hint, notification title and body.
     */
    val bolusReminderTitle: String get() = t("Bolus-Erinnerung", "Bolus reminder")
    val bolusReminderHint: String get() = t(
        "Erinnert dich nach einer Mahlzeit daran, deinen Bolus abzugeben.",
        "Reminds you to take your bolus after a meal."
    )
    val bolusReminderNotifTitle: String get() = t("Bolus nicht vergessen", "Don't forget your bolus")
    /**
     * carbs is inserted verbatim in grams; the body is phrased as a question.
     */
    fun bolusReminderBody(carbs: Int): String = t(
        "Hast du für $carbs g KH schon einen Bolus abgegeben?",
        "Have you already bolused for $carbs g carbs?"
    )
    /**
     * Texts of the inactivity and remaining-scans notices: titles, bodies, the switch and its
     * hint.
     */
    val engagementInactiveTitle: String get() = t("Lange nicht gesehen", "Long time no see")
    val engagementInactiveBody: String get() = t(
        "Fotografiere deine nächste Mahlzeit und lass die Kohlenhydrate schätzen.",
        "Snap your next meal and get a carb estimate."
    )
    val engagementScansLeftTitle: String get() = t("Scans übrig", "Scans left")
    /**
     * remaining and limit are inserted as given; 4 and 30 give "You have 4 of 30 scans left this
     * month."
     */
    fun engagementScansLeftBody(remaining: Int, limit: Int): String = t(
        "Du hast diesen Monat noch $remaining von $limit Scans übrig.",
        "You have $remaining of $limit scans left this month."
    )
    val engagementReminderToggle: String get() = t("Erinnerungen bei Inaktivität", "Inactivity reminders")
    val engagementReminderHint: String get() = t(
        "Gelegentliche Hinweise, wenn du die App länger nicht genutzt hast oder Scans übrig sind.",
        "Occasional notes when you haven't used the app for a while or have scans left."
    )
    /**
     * Texts of the mealtime prompt: switch, hint, notification title and body.
     */
    val mealtimeQuestionToggle: String get() = t("Frage zur Essenszeit", "Mealtime prompt")
    val mealtimeQuestionHint: String get() = t(
        "Fragt zu deinen üblichen Essenszeiten, ob du etwas erfassen möchtest.",
        "Asks at your usual mealtimes whether you want to log something."
    )
    val mealtimeQuestionNotifTitle: String get() = t("Zeit zum Essen?", "Time to eat?")
    /**
     * meal is inserted verbatim before the colon in both languages.
     */
    fun mealtimeQuestionBody(meal: String): String = t(
        "$meal: Möchtest du deine Mahlzeit jetzt fotografieren?",
        "$meal: Would you like to snap your meal now?"
    )
    /**
     * Texts of the background location disclosure: title, body, the note for a closed app and the
     * continue action.
     */
    val bgLocationDisclosureTitle: String get() = t("Standort im Hintergrund", "Background location")
    val bgLocationDisclosureBody: String get() = t(
        "Für Restaurant-Erinnerungen greift die App auch im Hintergrund auf deinen Standort zu, wenn die App geschlossen ist oder nicht verwendet wird. Der Standort wird nur auf dem Gerät ausgewertet.",
        "For restaurant reminders, the app accesses your location in the background, even when the app is closed or not in use. The location is only evaluated on the device."
    )
    val bgLocationClosedNote: String get() = t(
        "Auch bei geschlossener App",
        "Even when the app is closed"
    )
    val bgLocationDisclosureContinue: String get() = t("Weiter", "Continue")
    /**
     * Title of the restaurant reminder setting; the texts below cover its hint, dwell time,
     * notification, actions and permission prompt.
     */
    val restaurantReminderTitle: String get() = t("Restaurant-Erinnerung", "Restaurant reminder")
    /**
     * dwellMin is inserted verbatim in minutes.
     */
    fun restaurantReminderSettingHint(dwellMin: Int): String = t(
        "Erinnert dich ans Fotografieren, wenn du länger als $dwellMin Minuten in einem Restaurant bist.",
        "Reminds you to take a photo when you stay in a restaurant for more than $dwellMin minutes."
    )
    val restaurantReminderDwellLabel: String get() = t("Aufenthaltsdauer", "Dwell time")
    /**
     * German abbreviates with "Min.", English with "min"; 15 gives "15 Min." or "15 min".
     */
    fun restaurantReminderDwellMinutes(min: Int): String = t("$min Min.", "$min min")
    val restaurantReminderNotificationTitle: String get() = t("Essen im Restaurant?", "Eating out?")
    /**
     * restaurant is inserted verbatim; the generic body below is for a place without a name.
     */
    fun restaurantReminderNotificationBody(restaurant: String): String = t(
        "Du bist bei $restaurant. Fotografiere dein Essen für eine KH-Schätzung.",
        "You're at $restaurant. Snap your food for a carb estimate."
    )
    val restaurantReminderNotificationBodyGeneric: String get() = t(
        "Du bist in einem Restaurant. Fotografiere dein Essen für eine KH-Schätzung.",
        "You're at a restaurant. Snap your food for a carb estimate."
    )
    /**
     * Notification actions: two snooze lengths and blocking the current place for good.
     */
    val restaurantReminderActionSnooze30m: String get() = t("In 30 Min.", "In 30 min")
    val restaurantReminderActionSnooze2h: String get() = t("In 2 Std.", "In 2 h")
    val restaurantReminderActionBlockPlace: String get() = t("Hier nie mehr", "Never here")
    /**
     * Prompt about the "always allow" location permission; English uses escaped straight quotes,
     * German „…“.
     */
    val restaurantReminderPermissionPrompt: String get() = t(
        "Für Restaurant-Erinnerungen braucht die App Standortzugriff „Immer erlauben“.",
        "Restaurant reminders need location access set to \"Allow all the time\"."
    )
    /**
     * Actions of the reminder setting: open the system settings and reset the blocked places.
     */
    val restaurantReminderOpenSettings: String get() = t("Einstellungen öffnen", "Open settings")
    val restaurantReminderResetBlocked: String get() = t("Blockierte Orte zurücksetzen", "Reset blocked places")
    /**
     * Singular only for exactly 1; 0 and negative counts take the plural, e.g. 0 gives "0 places
     * blocked".
     */
    fun restaurantReminderBlockedCount(n: Int): String = t(
        if (n == 1) "1 Ort blockiert" else "$n Orte blockiert",
        if (n == 1) "1 place blocked" else "$n places blocked"
    )
    /**
     * Texts of sharing a meal with the community: actions, state labels, comment field and
     * progress.
     */
    val shareMeal: String get() = t("Mahlzeit teilen", "Share meal")
    val shared: String get() = t("Geteilt", "Shared")
    val imShare: String get() = t("Mit der Community teilen", "Share with the community")
    val commentPlaceholder: String get() = t("Kommentar (optional)", "Comment (optional)")
    val sharing: String get() = t("Wird geteilt …", "Sharing …")
    /**
     * Same words as shareShort above, kept under its own key.
     */
    val shareAndMarkShared: String get() = t("Teilen", "Share")
    val bilderbuchTitle: String get() = t("Bilderbuch", "Picture book")
    /**
     * Selection shortcuts for none and all.
     */
    val none: String get() = t("Keine", "None")
    val all: String get() = t("Alle", "All")
    /**
     * Texts of the price list: loading state and reload action.
     */
    val pricesLoading: String get() = t("Preise werden geladen …", "Loading prices …")
    val reloadPrices: String get() = t("Preise neu laden", "Reload prices")
    /**
     * Buy and switch actions of the payment screen: change plan, subscribe, buy analyses and buy.
     */
    val switchPaid: String get() = t("Tarif wechseln", "Change plan")
    val subscribePaid: String get() = t("Abonnieren", "Subscribe")
    val buyCredits: String get() = t("Analysen kaufen", "Buy analyses")
    val buyPaid: String get() = t("Kaufen", "Buy")
    /**
     * Explains extra analyses: they do not expire and are used after the plan's quota.
     */
    val topupHintFull: String get() = t("Zusätzliche Analysen verfallen nicht und werden nach dem Abo-Kontingent verbraucht.", "Extra analyses do not expire and are used after the plan's quota.")
    val topupNotAvailable: String get() = t("Aufladungen sind gerade nicht verfügbar.", "Top-ups are not available right now.")
    /**
     * Notices for a cancelled plan and a failed payment.
     */
    val aboCancelledHint: String get() = t("Dein Abo ist gekündigt und läuft zum Periodenende aus.", "Your subscription is cancelled and ends with the current period.")
    val paymentFailedHint: String get() = t("Die letzte Zahlung ist fehlgeschlagen. Bitte prüfe deine Zahlungsart.", "The last payment failed. Please check your payment method.")
    /**
     * Shown when the subscription is handled inside the app.
     */
    val tenbeSubsHandledHere: String get() = t("Dein Abo wird hier in der App verwaltet.", "Your subscription is managed here in the app.")
    /**
     * Lead-in and list items describing what the customer portal offers, followed by the action
     * that opens it.
     */
    val stripePortalDesc: String get() = t("Im Kundenportal kannst du:", "In the customer portal you can:")
    val stripeViewInvoicesPdf: String get() = t("Rechnungen als PDF ansehen", "View invoices as PDF")
    val stripeChangePayment: String get() = t("Zahlungsart ändern", "Change the payment method")
    val stripeCancelOrReactivate: String get() = t("Abo kündigen oder reaktivieren", "Cancel or reactivate the subscription")
    val stripeUpgradeDowngrade: String get() = t("Tarif wechseln", "Upgrade or downgrade")
    val stripeRedeemPromo: String get() = t("Gutscheincode einlösen", "Redeem a promo code")
    val stripePortal: String get() = t("Kundenportal öffnen", "Open the customer portal")
    /**
     * Shown when subscription management cannot be reached.
     */
    val subMgmtUnavailable: String get() = t("Die Abo-Verwaltung ist gerade nicht erreichbar.", "Subscription management is not available right now.")
    /**
     * Keeps a %d token in both languages that nothing here fills; the caller must format it with
     * one integer, otherwise the token shows up as is. photosDeletedCount further down builds a
     * similar message from typed arguments.
     */
    val photosDeleted: String get() = t("%d Fotos gelöscht", "%d photos deleted")
    /**
     * Texts of the cache-clearing dialog and its confirmation toast; the text states that meals
     * are kept.
     */
    val clearCacheConfirmTitle: String get() = t("Cache leeren?", "Clear the cache?")
    val clearCacheConfirmText: String get() = t("Zwischengespeicherte Bilder und Analysen werden gelöscht. Deine Mahlzeiten bleiben erhalten.", "Cached images and analyses are deleted. Your meals are kept.")
    val cacheCleared: String get() = t("Cache geleert", "Cache cleared")
    /**
     * Contains the literal token {n}, left for the caller to replace with the day count; both
     * variants must keep the token for that replacement to work.
     */
    val nsDeleteMealsOlderN: String get() = t("CarbCam-Mahlzeiten älter als {n} Tage löschen", "Delete CarbCam meals older than {n} days")
    /**
     * Actions and dialogs for deleting the app's meals on the server, either older than a number
     * of days or all.
     */
    val nsDeleteAllMeals: String get() = t("Alle CarbCam-Mahlzeiten löschen", "Delete all CarbCam meals")
    val nsDeleteMealsConfirmTitle: String get() = t("Mahlzeiten in Nightscout löschen?", "Delete meals in Nightscout?")
    /**
     * Also carries the {n} token that the caller replaces; nsDeleteOlderConfirm further down
     * builds a similar text from an Int instead.
     */
    val nsDeleteMealsConfirmMsg: String get() = t("Alle CarbCam-Mahlzeiten, die älter als {n} Tage sind, werden aus Nightscout gelöscht.", "All CarbCam meals older than {n} days are deleted from Nightscout.")
    val nsDeleteAllMealsTitle: String get() = t("Alle Mahlzeiten löschen?", "Delete all meals?")
    /**
     * Same texts as nsDeleteAllConfirm further down, kept as a separate key.
     */
    val nsDeleteAllMealsWarn: String get() = t("Alle von CarbCam angelegten Mahlzeiten werden aus Nightscout gelöscht. Das kann nicht rückgängig gemacht werden.", "All meals created by CarbCam are deleted from Nightscout. This cannot be undone.")
    /**
     * Same words as restaurantReminderOpenSettings above, under a general key.
     */
    val openSettings: String get() = t("Einstellungen öffnen", "Open settings")
    /**
     * Title and body shown after the location permission was denied.
     */
    val locationPermissionDeniedTitle: String get() = t("Standort nicht erlaubt", "Location not allowed")
    val locationPermissionDeniedBody: String get() = t("Der Standortzugriff wurde abgelehnt. Du kannst ihn in den App-Einstellungen erlauben.", "Location access was denied. You can allow it in the app settings.")
    /**
     * Rationale dialog for background location with its grant and later actions; the body states
     * that the location stays on the device.
     */
    val restaurantBgLocRationaleTitle: String get() = t("Standort im Hintergrund", "Location in the background")
    val restaurantBgLocRationaleBody: String get() = t("Für die Restaurant-Erinnerung braucht CarbCam den Standort auch, wenn die App geschlossen ist. Er verlässt dein Gerät nicht.", "For the restaurant reminder CarbCam needs the location also while the app is closed. It never leaves your device.")
    val restaurantBgLocGrant: String get() = t("Erlauben", "Allow")
    val restaurantBgLocLater: String get() = t("Später", "Later")
    /**
     * Info dialog about the home place, near which no restaurant reminder appears.
     */
    val restaurantHomeInfoTitle: String get() = t("Zuhause", "Home")
    val restaurantHomeInfoBody: String get() = t("In der Nähe deines Zuhauses gibt es keine Restaurant-Erinnerung. Tippe auf die Karte, um den Ort festzulegen.", "There is no restaurant reminder near your home. Tap the map to set the place.")
    /**
     * Info dialog about the server port; the body gives an example address with a port after the
     * colon.
     */
    val nsSetupPortInfoTitle: String get() = t("Port", "Port")
    val nsSetupPortInfoBody: String get() = t("Der Port steht in der Adresse deiner Nightscout-Seite nach dem Doppelpunkt, z. B. 1234 in abc.ns.10be.de:1234.", "The port is the number after the colon in your Nightscout address, e.g. 1234 in abc.ns.10be.de:1234.")
    /**
     * Hint that the glucose unit follows the server unless set by the user.
     */
    val unitsAutoHint: String get() = t("Die Einheit wird automatisch aus Nightscout übernommen, solange du sie nicht selbst festlegst.", "The unit is taken from Nightscout automatically unless you set it yourself.")
    /**
     * Another %d token that the caller must fill with a day count.
     */
    val deleteOlderThan: String get() = t("Fotos löschen, die älter als %d Tage sind?", "Delete photos older than %d days?")
    /**
     * Placeholder of the nearby search field.
     */
    val nearbySearchPlaceholder: String get() = t("Gericht oder Ort suchen", "Search dish or place")
    /**
     * Confirmation button label used to send despite a warning.
     */
    val iCheckedFactorItUp: String get() = t("Geprüft, trotzdem senden", "Checked, send anyway")
    /** Label of a stats chart zoom level, by its name (HOUR, WEEK, MONTH, QUARTER, YEAR). */
    fun statsZoomLabel(level: String): String = when (level) {
        "HOUR" -> t("Uhrzeit", "Time of day")
        "WEEK" -> t("Woche", "Week")
        "MONTH" -> t("Monat", "Month")
        "QUARTER" -> t("Quartal", "Quarter")
        else -> t("Jahr", "Year")
    }
    /**
     * Map and location filter labels; locationFilterAll further down holds the same words as
     * allLocations as its own key.
     */
    val openMap: String get() = t("Karte öffnen", "Open map")
    val allLocations: String get() = t("Alle Orte", "All locations")
    val locationFilter: String get() = t("Ortsfilter", "Location filter")
    /**
     * Progress and failure texts of a reanalysis.
     */
    val reanalysisRunning: String get() = t("Neuanalyse läuft …", "Reanalysis in progress …")
    val reanalysisFailed: String get() = t("Neuanalyse fehlgeschlagen", "Reanalysis failed")
    /**
     * Toasts for switching the review-prompt test on and off.
     */
    val reviewTestEnabled: String get() = t("Bewertungs-Test aktiviert", "Review test enabled")
    val reviewTestDisabled: String get() = t("Bewertungs-Test deaktiviert", "Review test disabled")
    /**
     * Texts of the rating prompt: title, body, the rate, later and never actions, and the positive
     * and negative answers.
     */
    val reviewAskTitle: String get() = t("Gefällt dir CarbCam?", "Enjoying CarbCam?")
    val reviewAskBody: String get() = t(
        "Eine kurze Bewertung hilft uns sehr, die App weiter zu verbessern.",
        "A quick rating helps us a lot to keep improving the app."
    )
    val reviewAskRate: String get() = t("Jetzt bewerten", "Rate now")
    val reviewAskLater: String get() = t("Später", "Later")
    val reviewAskNever: String get() = t("Nicht mehr fragen", "Don't ask again")
    val reviewAskPositive: String get() = t("Ja, gefällt mir", "Yes, I like it")
    val reviewAskNegative: String get() = t("Nicht wirklich", "Not really")
    /**
     * Error when the monthly scan quota is used up; quotaExhausted further down is a longer
     * separate variant.
     */
    val errorQuotaReached: String get() = t(
        "Dein Scan-Kontingent für diesen Monat ist aufgebraucht.",
        "You've used up your scan quota for this month."
    )
    /**
     * Errors about the provider and the user's own key: mismatch and invalid key.
     */
    val errorProviderMismatch: String get() = t(
        "Der gewählte KI-Anbieter passt nicht zum hinterlegten API-Schlüssel.",
        "The selected AI provider doesn't match the stored API key."
    )
    val errorByokInvalid: String get() = t(
        "Dein eigener API-Schlüssel ist ungültig. Bitte in den Einstellungen prüfen.",
        "Your own API key is invalid. Please check it in the settings."
    )
    /**
     * originalMessage is appended verbatim and not translated, in both variants.
     */
    fun errorByokUpstream(originalMessage: String): String = t(
        "Fehler beim KI-Anbieter (eigener Schlüssel): $originalMessage",
        "AI provider error (own key): $originalMessage"
    )
    /**
     * code is inserted verbatim, e.g. the scanned digits.
     */
    fun barcodeNotFound(code: String): String = t(
        "Barcode $code nicht gefunden",
        "Barcode $code not found"
    )
    /**
     * Shows both values side by side; perFood 30 and aiTotal 45 give "item value 30 g carbs, AI
     * total 45 g carbs". No comparison is made in this function.
     */
    fun aiTotalSingleFoodWarning(perFood: Int, aiTotal: Int): String = t(
        "Nur ein Lebensmittel erkannt: Einzelwert $perFood g KH, KI-Gesamtwert $aiTotal g KH. Bitte prüfen.",
        "Only one food detected: item value $perFood g carbs, AI total $aiTotal g carbs. Please check."
    )
    /**
     * Type labels of the usage history: photo analysis and BG-curve analysis.
     */
    val usageTypePhoto: String get() = t("Foto", "Photo")
    val usageTypeBgCurve: String get() = t("BZ-Kurve", "BG curve")
    /**
     * Action that returns to the camera for a new photo.
     */
    val backForNewPhoto: String get() = t("Zurück für ein neues Foto", "Go back for a new photo")
    /**
     * Combines the no-foods message with the photo advice in one sentence.
     */
    val noFoodsTip: String get() = t(
        "Keine Lebensmittel erkannt. Tipp: Fotografiere das Essen von oben bei gutem Licht.",
        "No foods detected. Tip: photograph the food from above in good light."
    )
    /**
     * Actions on the food list: add manually, tap to reanalyse and edit a food.
     */
    val addManual: String get() = t("Manuell hinzufügen", "Add manually")
    val tapForReanalysis: String get() = t("Tippen für Neuanalyse", "Tap to reanalyze")
    val editFood: String get() = t("Lebensmittel bearbeiten", "Edit food")
    /**
     * German and English use different abbreviations in this label.
     */
    val fpeLabel: String get() = t("FPE", "FPU")
    val fpeDelay: String get() = t("FPE-Verzögerung", "FPU delay")
    /**
     * Food editing texts: nutrition editing, choosing a similar food and the protein and fat
     * labels.
     */
    val editNutrition: String get() = t("Nährwerte bearbeiten", "Edit nutrition")
    val chooseSimilarFood: String get() = t("Ähnliches Lebensmittel wählen", "Choose a similar food")
    val protein: String get() = t("Eiweiß", "Protein")
    val fat: String get() = t("Fett", "Fat")
    /**
     * Heading of the daily totals.
     */
    val dayTotalsTitle: String get() = t("Tagessumme", "Daily totals")
    val portion: String get() = t("Portion", "Portion")
    val carbs: String get() = t("Kohlenhydrate", "Carbs")
    /**
     * Heading of the estimated absorption curve.
     */
    val absorptionCurveVermutlich: String get() = t("Vermutliche Aufnahmekurve", "Estimated absorption curve")
    /**
     * Labels of the result comparison: detected foods, the AI total, the difference and the raw
     * note.
     */
    val detectedFoods: String get() = t("Erkannte Lebensmittel", "Detected foods")
    val aiTotal: String get() = t("KI-Gesamt", "AI total")
    val difference: String get() = t("Differenz", "Difference")
    val rawNote: String get() = t("Originalnotiz", "Raw note")
    /**
     * Hint explaining the deviation figure between AI estimates and the user's corrections.
     */
    val statsDeviationHint: String get() = t(
        "Abweichung zwischen KI-Schätzung und deinen Korrekturen",
        "Deviation between AI estimate and your corrections"
    )
    /**
     * Meal detail labels: heading, foods count, empty note, unit word, correction and AI
     * description.
     */
    val mealDetails: String get() = t("Mahlzeit-Details", "Meal details")
    val recognizedFoodsCount: String get() = t("Erkannte Lebensmittel", "Recognized foods")
    val noFoodsInNote: String get() = t("Keine Lebensmittel in der Notiz", "No foods in the note")
    val foodsCountUnit: String get() = t("Lebensmittel", "foods")
    val correction: String get() = t("Korrektur", "Correction")
    val aiDescription: String get() = t("KI-Beschreibung", "AI description")
    /**
     * Hints section: title, and the text suggesting a size reference such as a fork or coin.
     */
    val hints: String get() = t("Hinweise", "Hints")
    val noScaleReference: String get() = t("Keine Größenreferenz", "No size reference")
    val noScaleReferenceHint: String get() = t(
        "Lege z. B. eine Gabel oder Münze neben das Essen, damit die Portionsgröße besser geschätzt wird.",
        "Place e.g. a fork or coin next to the food so the portion size can be estimated better."
    )
    /**
     * Notices for packaging found in the photo: short label and banner pointing to the barcode.
     */
    val packagedDetected: String get() = t("Verpackung erkannt", "Packaging detected")
    val packagedDetectedBanner: String get() = t(
        "Verpacktes Produkt erkannt. Scanne den Barcode für genaue Nährwerte.",
        "Packaged product detected. Scan the barcode for exact nutrition values."
    )
    /**
     * Filter label covering the whole day.
     */
    val timeOfDayAll: String get() = t("Ganzer Tag", "All day")
    /**
     * Same words as compare above, under a separate key.
     */
    val compareAction: String get() = t("Vergleichen", "Compare")
    /**
     * count in parentheses; compareDotCount below shows the same count after a middle dot.
     */
    fun compareWithCount(count: Int): String = t("Vergleichen ($count)", "Compare ($count)")

    fun compareDotCount(count: Int): String = t("Vergleichen · $count", "Compare · $count")
    /**
     * n is inserted as given, e.g. 2 gives "Meal 2".
     */
    fun compareNumbered(n: Int): String = t("Mahlzeit $n", "Meal $n")
    /**
     * fpeCount comes in as a string, so its decimals are formatted by the caller; grams and hours
     * are Ints. "2.5", 25 and 4 give "Fat-protein units: 2.5 FPU ≈ 25 g carb equivalent, delayed
     * effect over about 4 h".
     */
    fun fpeTooltipFull(fpeCount: String, grams: Int, hours: Int): String = t(
        "Fett-Protein-Einheiten: $fpeCount FPE ≈ $grams g KH-Äquivalent, verzögerte Wirkung über ca. $hours Std.",
        "Fat-protein units: $fpeCount FPU ≈ $grams g carb equivalent, delayed effect over about $hours h"
    )
    /**
     * Hint pointing at the nutrition label of a package.
     */
    val packagedScanHint: String get() = t(
        "Fotografiere die Nährwerttabelle auf der Verpackung für genauere Werte.",
        "Photograph the nutrition label on the package for more accurate values."
    )
    /**
     * Small labels of the result view: portion basis, original value, note, entries and
     * full-screen graph.
     */
    val portionBasisLabel: String get() = t("Portionsbasis", "Portion basis")
    val originalLabel: String get() = t("Original", "Original")
    val hint: String get() = t("Hinweis", "Note")
    val entries: String get() = t("Einträge", "Entries")
    val graphFullscreen: String get() = t("Graph im Vollbild", "Graph in fullscreen")
    /**
     * Link label that offers hosting; the arrow is part of the text.
     */
    val hostHere: String get() = t("Hier hosten lassen →", "Get it hosted here →")
    /**
     * Empty states of the glucose graph: no data at all, and none in the chosen range.
     */
    val noBgData: String get() = t("Keine BZ-Daten", "No BG data")
    val noBgDataInRange: String get() = t("Keine BZ-Daten in diesem Zeitraum", "No BG data in this time range")
    /**
     * Action that clears the filters of a list.
     */
    val resetFilters: String get() = t("Filter zurücksetzen", "Reset filters")
    /**
     * Placeholder texts for missing values: no foods in parentheses, a lowercase "none" and a dash
     * shared by both languages.
     */
    val noFoodsParens: String get() = t("(keine Lebensmittel)", "(no foods)")
    val noneShort: String get() = t("keine", "none")
    /**
     * Prompt label for users without a glucose server yet.
     */
    val noNightscoutYet: String get() = t("Noch kein Nightscout?", "No Nightscout yet?")
    /**
     * Confirmation that a meal was stored on the server.
     */
    val savedInNS: String get() = t("In Nightscout gespeichert", "Saved to Nightscout")
    val noneDash: String get() = t("—", "—")
    /**
     * n is inserted in parentheses, e.g. 12 gives "Select all (12)".
     */
    fun selectAllN(n: Int): String = t("Alle auswählen ($n)", "Select all ($n)")
    /**
     * Option to also delete a meal on the server when deleting it locally.
     */
    val deleteFromNs: String get() = t("Auch aus Nightscout löschen", "Also delete from Nightscout")
    /**
     * Report action for a single meal.
     */
    val feedbackReportMeal: String get() = t("Mahlzeit melden", "Report this meal")
    /**
     * Confirmation that applies a calibration despite a warning.
     */
    val calibrationApplyAnyway: String get() = t("Trotzdem übernehmen", "Apply anyway")
    /**
     * Same texts as noMeals above, under its own key; noFilterResults is the empty state when
     * filters exclude everything.
     */
    val noMealsYet: String get() = t("Noch keine Mahlzeiten", "No meals yet")
    val noFilterResults: String get() = t("Keine Treffer für diese Filter", "No results for these filters")
    /**
     * Small labels: total, date and time, search placeholder, radius, expand and details.
     */
    val total: String get() = t("Gesamt", "Total")
    val dateAndTime: String get() = t("Datum & Uhrzeit", "Date & time")
    val searchPlaceholder: String get() = t("Suchen…", "Search…")
    val radius: String get() = t("Umkreis", "Radius")
    val expand: String get() = t("Aufklappen", "Expand")
    val details: String get() = t("Details", "Details")
    /**
     * Server switch and the setting to send each meal's carbs as a treatment.
     */
    val useNightscout: String get() = t("Nightscout verwenden", "Use Nightscout")
    val nsSaveCarbsTitle: String get() = t("KH in Nightscout speichern", "Save carbs to Nightscout")
    val nsSaveCarbsSubtitle: String get() = t(
        "Kohlenhydrate jeder Mahlzeit als Behandlung an Nightscout senden",
        "Send each meal's carbs to Nightscout as a treatment"
    )
    /**
     * Two status hints for the server switch, one for on and one for off; the caller picks by the
     * switch state.
     */
    val nsActiveHint: String get() = t(
        "Mahlzeiten und BZ-Werte werden mit Nightscout abgeglichen",
        "Meals and BG values are synced with Nightscout"
    )
    val nsInactiveHint: String get() = t(
        "Lokaler Modus: alles bleibt auf diesem Gerät",
        "Local mode: everything stays on this device"
    )
    /**
     * Title and description of the local mode, in which meals stay on the device.
     */
    val localModeActive: String get() = t("Lokaler Modus aktiv", "Local mode active")
    val localModeDesc: String get() = t(
        "Mahlzeiten werden nur auf diesem Gerät gespeichert. Für BZ-Verlauf und Synchronisierung wird Nightscout benötigt.",
        "Meals are stored on this device only. BG history and syncing need Nightscout."
    )
    /**
     * Hosting choice labels: managed hosting and self-hosted.
     */
    val tenbeHosting: String get() = t("10be Hosting", "10be Hosting")
    val tenbeManaged: String get() = t("Von 10be gehostet und gewartet", "Hosted and maintained by 10be")
    val selfHosted: String get() = t("Selbst gehostet", "Self-hosted")
    /**
     * Warning when the entered address does not look like the expected subdomain; the switch
     * action follows. The check itself is not done in this object.
     */
    val nsForeignDomainWarn: String get() = t(
        "Das sieht nach einer fremden Domain aus. Hier gehört nur deine 10be-Subdomain hin.",
        "This looks like a different domain. Only your 10be subdomain belongs here."
    )
    val nsSwitchToSelfHosted: String get() = t("Zu „Selbst gehostet“ wechseln", "Switch to self-hosted")
    /**
     * Progress and success texts of the connection test; nsTesting further down holds the same
     * meaning as its own key.
     */
    val connectionTesting: String get() = t("Verbindung wird getestet…", "Testing connection…")
    val connectionOk: String get() = t("Verbindung OK", "Connection OK")
    /**
     * Texts of the model choice: question, provider label, the automatic option, the optional
     * model field, its hint and the custom entry.
     */
    val aiModelQuestion: String get() = t("Welches KI-Modell soll analysieren?", "Which AI model should analyse?")
    val providerLabel: String get() = t("Anbieter", "Provider")
    val serverDecides: String get() = t("Automatisch (Server entscheidet)", "Automatic (server decides)")
    val modelOptional: String get() = t("Modell (optional)", "Model (optional)")
    val modelHint: String get() = t(
        "Wähle ein Modell aus der Liste oder gib einen eigenen Modellnamen ein.",
        "Pick a model from the list or enter your own model name."
    )
    val modelCustomOption: String get() = t("Eigenes Modell…", "Custom model…")
    /**
     * Label and hint of the optional own AI key.
     */
    val aiApiKeyOptional: String get() = t("KI-API-Schlüssel (optional)", "AI API key (optional)")
    val apiKeyHint: String get() = t(
        "Mit eigenem Schlüssel laufen Analysen direkt über dein Konto beim Anbieter.",
        "With your own key, analyses run directly on your provider account."
    )
    /**
     * Label and hint of the slower, more accurate analysis option.
     */
    val proAnalyse: String get() = t("Pro-Analyse", "Pro analysis")
    val proAnalyseHint: String get() = t(
        "Genaueres Modell für schwierige Mahlzeiten, dauert etwas länger.",
        "More accurate model for tricky meals, takes a little longer."
    )
    /**
     * Theme choice: label and the dark, light and system options.
     */
    val themeLabel: String get() = t("Design", "Theme")
    val themeDark: String get() = t("Dunkel", "Dark")
    val themeLight: String get() = t("Hell", "Light")
    val themeSystem: String get() = t("System", "System")
    /**
     * Unit choice: label, the automatic option, the two unit names and a hint about the server
     * default.
     */
    val unitsLabel: String get() = t("BZ-Einheit", "BG units")
    val unitsAuto: String get() = t("Auto", "Auto")
    val unitsMgdl: String get() = t("mg/dL", "mg/dL")
    val unitsMmolL: String get() = t("mmol/L", "mmol/L")
    val unitsOverrideHint: String get() = t(
        "Normalerweise wird die Einheit vom Nightscout-Server übernommen. Hier kannst du sie fest vorgeben.",
        "By default the units come from your Nightscout server. Here you can set them yourself."
    )
    /**
     * Tab bar position choice and the switch for scan tips.
     */
    val tabNavigation: String get() = t("Tab-Leiste", "Tab bar")
    val tabsBottom: String get() = t("Tabs am unteren Rand", "Tabs at the bottom")
    val tabsTop: String get() = t("Tabs am oberen Rand", "Tabs at the top")
    val showScanTips: String get() = t("Scan-Tipps anzeigen", "Show scan tips")
    /**
     * Consent texts for anonymous usage statistics: title, body and switch.
     */
    val analyticsConsentTitle: String get() = t("Anonyme Nutzungsstatistik", "Anonymous usage statistics")
    val analyticsConsentBody: String get() = t(
        "Hilf uns, die App zu verbessern: Wir erfassen anonym, welche Funktionen genutzt werden. Keine Gesundheitsdaten, keine Fotos.",
        "Help us improve the app: we record anonymously which features are used. No health data, no photos."
    )
    val analyticsConsentToggle: String get() = t("Anonyme Statistik senden", "Send anonymous statistics")
    /**
     * Switch that shows information about the AI analysis.
     */
    val showAiAnalysisInfo: String get() = t("Infos zur KI-Analyse anzeigen", "Show AI analysis info")
    /**
     * Label and hint of the glucose analysis after meals.
     */
    val bgAnalysis: String get() = t("BZ-Analyse", "BG analysis")
    val bgAnalysisHint: String get() = t(
        "Zeigt den Glukoseverlauf nach jeder Mahlzeit",
        "Shows the glucose curve after each meal"
    )
    /**
     * Label and hint of the daily goals.
     */
    val dailyGoals: String get() = t("Tagesziele", "Daily goals")
    val dailyGoalsHint: String get() = t(
        "Lege fest, wie viel du pro Tag zu dir nehmen möchtest.",
        "Set how much you want to take in per day."
    )
    /**
     * Label and hint of the similarity threshold; the threshold value itself is not stored here.
     */
    val matchingThreshold: String get() = t("Ähnlichkeitsschwelle", "Matching threshold")
    val thresholdHint: String get() = t(
        "Ab dieser Ähnlichkeit gelten zwei Mahlzeiten als vergleichbar.",
        "From this similarity on, two meals count as comparable."
    )
    /**
     * Texts of the photo storage section: title, cleanup label, cache clearing and its
     * confirmation and hint.
     */
    val photoCache: String get() = t("Foto-Speicher", "Photo storage")
    val deletePhotosOlderThan: String get() = t("Fotos löschen, die älter sind als", "Delete photos older than")
    val clearCache: String get() = t("Cache leeren", "Clear cache")
    val clearCacheConfirm: String get() = t("Cache wirklich leeren?", "Really clear the cache?")
    val clearCacheHint: String get() = t(
        "Gibt Speicherplatz frei. Deine Mahlzeiten bleiben erhalten.",
        "Frees up storage. Your meals are kept."
    )
    /**
     * Label and hint of the cached glucose data for graphs.
     */
    val bgGraphCache: String get() = t("BZ-Graph-Cache", "BG graph cache")
    val bgGraphCacheHint: String get() = t(
        "Zwischengespeicherte Glukosedaten für schnellere Graphen. Sie werden bei Bedarf neu geladen.",
        "Cached glucose data for faster graphs. It is reloaded when needed."
    )
    /**
     * Hint of the option that copies each scan photo to the gallery.
     */
    val galleryHint: String get() = t(
        "Speichert jedes Scan-Foto zusätzlich in der Galerie des Geräts.",
        "Also saves every scan photo to the device gallery."
    )
    /**
     * Shown when an export is requested without a server connection.
     */
    val nsRequiredForExport: String get() = t(
        "Für den Export muss Nightscout verbunden sein.",
        "Nightscout must be connected to export."
    )
    /**
     * Hint about updates on iOS, where they come through the store.
     */
    val iosUpdateHint: String get() = t(
        "Auf iOS kommen Updates automatisch über den Store.",
        "On iOS, updates arrive automatically through the store."
    )
    /**
     * Export progress, success and failure texts; exportFailedWithDetail further down adds a
     * detail.
     */
    val exporting: String get() = t("Exportiere…", "Exporting…")
    val mealsExported: String get() = t("Mahlzeiten exportiert", "Meals exported")
    val exportFailed: String get() = t("Export fehlgeschlagen", "Export failed")
    /**
     * Lowercase unit words for time ranges; days further down holds the same words as its own key.
     */
    val nDays: String get() = t("Tage", "days")
    /**
     * One-letter day abbreviation; dayLetterShort further down has the same texts.
     */
    val dayShort: String get() = t("T", "d")
    /**
     * Period names for charts, then lowercase singular and plural month words.
     */
    val year: String get() = t("Jahr", "Year")
    val month: String get() = t("Monat", "Month")
    val week: String get() = t("Woche", "Week")
    val monthLower: String get() = t("Monat", "month")
    val monthsLower: String get() = t("Monate", "months")
    /**
     * Statistic labels: total, above range, deviation and "with data".
     */
    val statTotal: String get() = t("Gesamt", "Total")
    val rangeAbove: String get() = t("Über Zielbereich", "Above range")
    val deviationShort: String get() = t("Abw.", "Dev.")
    val withData: String get() = t("mit Daten", "with data")
    /**
     * Description of the cache clearing, which keeps meals and settings.
     */
    val clearCacheDesc: String get() = t(
        "Löscht zwischengespeicherte Vorschaubilder und Daten. Mahlzeiten und Einstellungen bleiben erhalten.",
        "Deletes cached previews and data. Meals and settings are kept."
    )
    /**
     * "All" options of the filters for time, category, location and range.
     */
    val allTimes: String get() = t("Alle Zeiten", "All times")
    val allCategories: String get() = t("Alle Kategorien", "All categories")
    val locationFilterAll: String get() = t("Alle Orte", "All locations")
    val allRanges: String get() = t("Alle Bereiche", "All ranges")
    /**
     * Texts of the help section: title, subtitle and its entries.
     */
    val helpAndGuides: String get() = t("Hilfe & Anleitungen", "Help & guides")
    val helpSubtitle: String get() = t("Anleitungen, FAQ und Infos zur App", "Guides, FAQ and app info")
    val helpTour: String get() = t("Rundgang durch die App", "App tour")
    val helpExplained: String get() = t("Funktionen erklärt", "Features explained")
    val helpFaq: String get() = t("Häufige Fragen", "Frequently asked questions")
    val helpScreenshots: String get() = t("Screenshots", "Screenshots")
    val helpAbout: String get() = t("Über die App", "About the app")
    val helpHubLink: String get() = t("Zur Hilfe-Seite →", "Open the help page →")
    val helpHowItWorks: String get() = t("So funktioniert's", "How it works")
    /**
     * Legal texts: terms, privacy policy and the two subscription disclosures about automatic
     * renewal and the trial.
     */
    val termsOfService: String get() = t("Nutzungsbedingungen", "Terms of service")
    val privacyPolicy: String get() = t("Datenschutzerklärung", "Privacy policy")
    val subscriptionAutoRenewDisclosure: String get() = t(
        "Das Abo verlängert sich automatisch, wenn du es nicht spätestens 24 Stunden vor Ablauf des Zeitraums kündigst. Kündigen kannst du jederzeit in deinen Store-Kontoeinstellungen.",
        "The subscription renews automatically unless you cancel at least 24 hours before the end of the period. You can cancel any time in your store account settings."
    )
    val subscriptionTrialDisclosure: String get() = t(
        "Nach der kostenlosen Testphase wird das Abo automatisch kostenpflichtig, sofern du nicht vorher kündigst.",
        "After the free trial, the subscription becomes paid automatically unless you cancel before it ends."
    )
    /**
     * More legal and data labels: legal notice, medical disclaimer, privacy subtitle, open-source
     * list, data and privacy, privacy overview and debug logs.
     */
    val imprint: String get() = t("Impressum", "Legal notice")
    val medicalDisclaimer: String get() = t("Medizinischer Hinweis", "Medical disclaimer")
    val privacySubtitle: String get() = t("Was mit deinen Daten passiert", "What happens to your data")
    val openSourceLibraries: String get() = t("Open-Source-Bibliotheken", "Open-source libraries")
    val dataAndPrivacy: String get() = t("Daten & Datenschutz", "Data & privacy")
    val privacyOverview: String get() = t("Datenschutz im Überblick", "Privacy at a glance")
    val debugLogs: String get() = t("Debug-Protokolle", "Debug logs")
    /**
     * Plan names for no subscription, the free tier and an analysis pack.
     */
    val noSubscription: String get() = t("Kein Abo", "No subscription")
    val freeTier: String get() = t("Kostenlos", "Free")
    val analysesPack: String get() = t("Analyse-Paket", "Analysis pack")
    val analyses: String get() = t("Analysen", "Analyses")
    /**
     * Hint that analyses with the user's own key do not count toward the quota.
     */
    val ownKeyHint: String get() = t(
        "Mit eigenem API-Schlüssel zählen Analysen nicht zu deinem Kontingent.",
        "With your own API key, analyses don't count toward your quota."
    )
    /**
     * Labels of the subscription detail links.
     */
    val aboDetailsManage: String get() = t("Abo-Details & Verwaltung", "Subscription details & management")
    val detailsAndHistory: String get() = t("Details & Verlauf", "Details & history")
    /**
     * Usage labels: analyses used in a period and the shorter form.
     */
    val analysesUsed: String get() = t("Verbrauchte Analysen in diesem Zeitraum", "Analyses used this period")
    val analysesUsedSimple: String get() = t("Analysen genutzt", "Analyses used")
    /**
     * Column and row labels of the quota table: used, trial cap, plan limit, total including bonus
     * and bonus.
     */
    val quotaColUsed: String get() = t("Genutzt", "Used")
    val quotaColTrialCap: String get() = t("Test-Limit", "Trial cap")
    val quotaColAboLimit: String get() = t("Abo-Limit", "Plan limit")
    val quotaRowTotalInclBonus: String get() = t("Gesamt inkl. Bonus", "Total incl. bonus")
    val quotaRowBonus: String get() = t("Bonus-Analysen", "Bonus analyses")
    /**
     * Small quota labels: remaining and bonus.
     */
    val remaining: String get() = t("Übrig", "Remaining")
    val bonus: String get() = t("Bonus", "Bonus")
    /**
     * Notices about the quota: used up and running low, the remaining label and the renewal label.
     */
    val quotaExhausted: String get() = t(
        "Dein Analyse-Kontingent ist aufgebraucht. Bitte versuche es später erneut oder erweitere dein Abo.",
        "Your analysis quota is used up. Please try again later or upgrade your subscription."
    )
    val quotaLow: String get() = t("Nur noch wenige Analysen übrig", "Only a few analyses left")
    val analysesLeft: String get() = t("Analysen übrig", "analyses left")
    val newQuotaFrom: String get() = t("Neues Kontingent ab", "New quota from")
    /**
     * Prompt that a subscription allows analysing right away.
     */
    val subscribeForAccess: String get() = t(
        "Mit einem Abo kannst du sofort weiter analysieren.",
        "Subscribe to keep analysing right away."
    )
    /**
     * n is inserted as given, e.g. 30 gives "Subscribe – 30 analyses per month".
     */
    fun subscribeNAnalysesPerMonth(n: Int): String = t(
        "Abonnieren – $n Analysen pro Monat",
        "Subscribe – $n analyses per month"
    )
    /**
     * Pack choice prompt, a note that unused analyses expire with the period, and the free plan
     * description.
     */
    val choosePackPrompt: String get() = t("Wähle ein Paket:", "Choose a pack:")
    val analysesExpireHint: String get() = t(
        "Nicht genutzte Analysen verfallen am Ende des Abrechnungszeitraums.",
        "Unused analyses expire at the end of the billing period."
    )
    val freePlanInfo: String get() = t(
        "Im kostenlosen Plan erhältst du jeden Monat ein kleines Kontingent an KI-Analysen.",
        "The free plan gives you a small number of AI analyses every month."
    )
    /**
     * Seven subscription status labels; mapping a server state to one of them is not done in this
     * object.
     */
    val statusActive: String get() = t("Aktiv", "Active")
    val statusCancelled: String get() = t("Gekündigt", "Cancelled")
    val statusPaymentDue: String get() = t("Zahlung ausstehend", "Payment due")
    val statusTrialing: String get() = t("Testphase", "Trial")
    val statusExpired: String get() = t("Abgelaufen", "Expired")
    val statusBlocked: String get() = t("Gesperrt", "Blocked")
    val statusFree: String get() = t("Kostenlos", "Free")
    /**
     * Food category names, ending with the lowercase "unknown" fallback.
     */
    val foodCategoryCarbs: String get() = t("Kohlenhydrate", "Carbs")
    val foodCategoryProtein: String get() = t("Eiweiß", "Protein")
    val foodCategoryVegetable: String get() = t("Gemüse", "Vegetables")

    val foodCategoryFruit: String get() = t("Obst", "Fruit")
    val foodCategoryDessert: String get() = t("Dessert", "Dessert")
    val foodCategoryDrink: String get() = t("Getränk", "Drink")
    val foodCategorySide: String get() = t("Beilage", "Side dish")
    val foodCategoryMain: String get() = t("Hauptgericht", "Main course")
    val foodCategorySnack: String get() = t("Snack", "Snack")
    val foodCategoryBread: String get() = t("Brot", "Bread")
    val foodCategorySauce: String get() = t("Soße", "Sauce")
    val foodCategoryUnknown: String get() = t("unbekannt", "unknown")
    /**
     * Broader category names that group several food categories; which category belongs to which
     * group is not defined here.
     */
    val superCatSweetsSnacks: String get() = t("Süßes & Snacks", "Sweets & snacks")
    val superCatDrink: String get() = t("Getränk", "Drink")
    val superCatFruit: String get() = t("Obst", "Fruit")
    val superCatVegetables: String get() = t("Gemüse", "Vegetables")
    val superCatBreadPastry: String get() = t("Brot & Gebäck", "Bread & pastry")
    val superCatProtein: String get() = t("Eiweiß", "Protein")
    val superCatHearty: String get() = t("Deftige Mahlzeit", "Hearty meal")
    val superCatMain: String get() = t("Hauptgericht", "Main course")
    val superCatSide: String get() = t("Beilage", "Side dish")
    val superCatBreadMeal: String get() = t("Brotmahlzeit", "Bread meal")
    val superCatMixed: String get() = t("Gemischt", "Mixed")
    /**
     * Labels of the history list: multi-select and the empty-history hint.
     */
    val multiSelect: String get() = t("Mehrfachauswahl", "Multi-select")
    val emptyHistoryHint: String get() = t("Noch keine Mahlzeiten. Fotografiere dein erstes Essen, um loszulegen.", "No meals yet. Take a photo of your first meal to get started.")
    /**
     * Fixed period labels; the two functions below build the same kind of label for any count.
     */
    val filterLastMonth: String get() = t("Letzter Monat", "Last month")
    val filterLastYear: String get() = t("Letztes Jahr", "Last year")
    /**
     * Singular only for n == 1, which gives "Last day"; any other n, including 0, takes the plural
     * form, e.g. 7 gives "Last 7 days". Each branch calls t on its own pair.
     */
    fun filterLastNDays(n: Int): String = if (n == 1) t("Letzter Tag", "Last day") else t("Letzte $n Tage", "Last $n days")
    /**
     * Same pattern for months: 1 gives "Last month", 3 gives "Last 3 months".
     */
    fun filterLastNMonths(n: Int): String = if (n == 1) t("Letzter Monat", "Last month") else t("Letzte $n Monate", "Last $n months")
    /**
     * Progress text while glucose data loads.
     */
    val loadingBgData: String get() = t("Blutzuckerdaten werden geladen…", "Loading glucose data…")
    /**
     * Hint pointing at the nutrition label of a packaged product.
     */
    val packagedProductHint: String get() = t("Verpacktes Produkt? Fotografiere die Nährwerttabelle für genaue Werte.", "Packaged product? Take a photo of the nutrition label for exact values.")
    /**
     * detail is appended verbatim after the colon.
     */
    fun exportFailedWithDetail(detail: String): String = t("Export fehlgeschlagen: $detail", "Export failed: $detail")
    /**
     * version is inserted verbatim.
     */
    fun downloadStarted(version: String): String = t("Download von Version $version gestartet", "Download of version $version started")
    /**
     * Validation messages: text required, and text or photo required for feedback.
     */
    val pleaseEnterText: String get() = t("Bitte gib einen Text ein.", "Please enter some text.")
    val feedbackNeedTextOrPhoto: String get() = t("Bitte schreib einen Text oder füge ein Foto hinzu.", "Please enter some text or add a photo.")
    /**
     * Texts of the text-only meal entry: the action, title, placeholder, hint, analyse button, a
     * message for a too vague description and the entry label.
     */
    val addWithoutPhoto: String get() = t("Ohne Foto hinzufügen", "Add without photo")
    val textMealTitle: String get() = t("Mahlzeit beschreiben", "Describe your meal")
    val textMealPlaceholder: String get() = t("z. B. 2 Scheiben Vollkornbrot mit Käse und ein Apfel", "e.g. 2 slices of whole grain bread with cheese and an apple")
    val textMealHint: String get() = t("Beschreibe, was du isst – am besten mit Mengen. Die KI schätzt daraus die Kohlenhydrate.", "Describe what you are eating – ideally with amounts. The AI estimates the carbs from that.")
    val textMealAnalyze: String get() = t("Analysieren", "Analyze")
    val textMealTooVague: String get() = t("Die Beschreibung ist zu ungenau. Bitte nenne Lebensmittel und Mengen.", "The description is too vague. Please name the foods and amounts.")
    val noPhotoScan: String get() = t("Ohne Foto erfassen", "Log without photo")
    /**
     * detail is appended verbatim after the colon.
     */
    fun sendingFailed(detail: String): String = t("Senden fehlgeschlagen: $detail", "Sending failed: $detail")
    /**
     * Validation message when neither foods nor a description are given.
     */
    val pleaseEnterFoodsOrText: String get() = t("Bitte gib Lebensmittel oder eine Beschreibung ein.", "Please enter foods or a description.")
    /**
     * Generic unknown label and a hint that the answer was cut off by the token limit.
     */
    val unknown: String get() = t("Unbekannt", "Unknown")
    val tokenLimitHint: String get() = t("Die Antwort wurde wegen des Token-Limits gekürzt. Versuche es mit weniger Lebensmitteln.", "The response was cut off by the token limit. Try again with fewer foods.")
    /**
     * Load failure, subscription management and trial labels.
     */
    val loadingFailed: String get() = t("Laden fehlgeschlagen", "Loading failed")
    val manageAbo: String get() = t("Abo verwalten", "Manage subscription")
    val trialRunsUntil: String get() = t("Testzeitraum läuft bis", "Trial runs until")
    /**
     * Pack size choice labels.
     */
    val chooseAnalysesCount: String get() = t("Anzahl der Analysen wählen", "Choose number of analyses")
    val perMonth: String get() = t("pro Monat", "per month")
    val refreshStatusLabel: String get() = t("Status aktualisieren", "Refresh status")
    /**
     * Accessibility descriptions for icon buttons, kept apart from visible labels with the same
     * words such as update and details.
     */
    val a11yRefresh: String get() = t("Aktualisieren", "Refresh")
    val a11yClearSearch: String get() = t("Suche löschen", "Clear search")
    val a11yPhotoLibrary: String get() = t("Fotomediathek", "Photo library")
    val a11yReanalyze: String get() = t("Erneut analysieren", "Analyze again")
    val a11yRemove: String get() = t("Entfernen", "Remove")
    val a11yLogs: String get() = t("Protokolle", "Logs")
    val a11yServer: String get() = t("Server öffnen", "Open server")
    val a11yDetails: String get() = t("Details", "Details")
    val a11yShow: String get() = t("Anzeigen", "Show")
    val a11yHide: String get() = t("Verbergen", "Hide")
    /**
     * Empty states of the purchase and usage lists.
     */
    val noPurchasesYet: String get() = t("Noch keine Käufe", "No purchases yet")
    val noAnalysesYet: String get() = t("Noch keine Analysen", "No analyses yet")
    /**
     * Small navigation and status labels: more, statistics, no data, change, result, category and
     * the food entry field.
     */
    val more: String get() = t("Mehr", "More")
    val statistics: String get() = t("Statistik", "Statistics")
    val noData: String get() = t("Keine Daten", "No data")
    val change: String get() = t("Ändern", "Change")
    val result: String get() = t("Ergebnis", "Result")
    val category: String get() = t("Kategorie", "Category")
    val enterFood: String get() = t("Lebensmittel eingeben", "Enter food")
    /**
     * Source labels for a result taken from the cache or from the second photo.
     */
    val fromCacheLabel: String get() = t("Aus dem Zwischenspeicher", "From cache")
    val secondPhotoSource: String get() = t("Zweites Foto", "Second photo")
    /**
     * Shorter twin of correctionDeeperLook above.
     */
    val deeperLook: String get() = t("Genauer hinsehen", "Take a closer look")
    /**
     * source is inserted verbatim after the colon.
     */
    fun dbVerifiedNote(source: String): String = t("Mit Datenbank abgeglichen: $source", "Checked against database: $source")
    /**
     * Heading of hints based on other users' corrections; the line below fills in one food.
     */
    val serverRefineHintTitle: String get() = t("Hinweis aus Korrekturen anderer Nutzer", "Hint from other users' corrections")
    /**
     * foodName, the server's value and the user's value are inserted in that order; "Rice", 40 and
     * 35 give "Rice: other users 40 g, you 35 g".
     */
    fun serverRefineHintLine(foodName: String, serverCarbs: Int, userCarbs: Int): String = t("$foodName: andere Nutzer $serverCarbs g, du $userCarbs g", "$foodName: other users $serverCarbs g, you $userCarbs g")
    /**
     * carbs and appLabel are inserted verbatim, e.g. 45 and a target app's name give "Send 45 g
     * carbs to" followed by that name.
     */
    fun loopAppSendCarbs(carbs: Int, appLabel: String): String = t("$carbs g KH an $appLabel senden", "Send $carbs g carbs to $appLabel")
    /**
     * Chart titles of the statistics screen.
     */
    val timeDistribution: String get() = t("Verteilung nach Tageszeit", "Distribution by time of day")
    val kcalPerTime: String get() = t("kcal nach Tageszeit", "kcal by time of day")
    val fpePerTime: String get() = t("FPE nach Tageszeit", "FPE by time of day")
    val nutrientsPerTime: String get() = t("Nährstoffe nach Tageszeit", "Nutrients by time of day")
    val macroDistribution: String get() = t("Makronährstoff-Verteilung", "Macronutrient distribution")
    val topFoods: String get() = t("Häufigste Lebensmittel", "Top foods")
    val nutritionOverTime: String get() = t("Nährwerte im Zeitverlauf", "Nutrition over time")
    val aiVsYou: String get() = t("KI vs. du", "AI vs. you")
    /**
     * Texts of community entries: go to entry, helpful, reported and the report action.
     */
    val goToEntry: String get() = t("Zum Eintrag", "Go to entry")
    val helpful: String get() = t("Hilfreich", "Helpful")
    val reported: String get() = t("Gemeldet", "Reported")
    val reportLabel: String get() = t("Melden", "Report")
    /**
     * Report dialog texts: title, question, reasons, the optional description and the send action.
     */
    val reportEntry: String get() = t("Eintrag melden", "Report entry")
    val whyReport: String get() = t("Warum meldest du diesen Eintrag?", "Why are you reporting this entry?")
    val wrongInfo: String get() = t("Falsche Angaben", "Wrong information")
    val inappropriate: String get() = t("Unangemessen", "Inappropriate")
    val spam: String get() = t("Spam", "Spam")
    val otherReason: String get() = t("Anderer Grund", "Other reason")
    val describeReason: String get() = t("Grund beschreiben (optional)", "Describe the reason (optional)")
    val sendReport: String get() = t("Meldung senden", "Send report")
    /**
     * Texts for deleting all entries with a confirmation and a warning that it cannot be undone.
     */
    val deleteAll: String get() = t("Alle löschen", "Delete all")
    val reallyDelete: String get() = t("Wirklich löschen?", "Really delete?")
    val warnDeleteAll: String get() = t("Alle Einträge werden unwiderruflich gelöscht.", "All entries will be permanently deleted.")
    /**
     * Comment field label and an example placeholder.
     */
    val commentLabel: String get() = t("Kommentar", "Comment")
    val commentPlaceholderExample: String get() = t("z. B. Große Portion, Soße extra", "e.g. Large portion, extra sauce")
    /**
     * Labels of the user's own shared entry and of stopping the share, with its confirmation.
     */
    val ownEntry: String get() = t("Eigener Eintrag", "Your entry")
    val nearbyRemoveShare: String get() = t("Nicht mehr teilen", "Stop sharing")
    val nearbyRemoveShareConfirm: String get() = t("Geteilte Mahlzeit entfernen?", "Remove shared meal?")
    /**
     * Short source labels for AI and the user; srcAi and srcYou further down hold the same words
     * as separate keys.
     */
    val aiShort: String get() = t("KI", "AI")
    val youShort: String get() = t("Du", "You")
    /**
     * Uppercase label in both languages.
     */
    val perDayUpper: String get() = t("PRO TAG", "PER DAY")
    /**
     * Email placeholder; placeholderEmail further down is a separate key with different sample
     * text.
     */
    val emailPlaceholder: String get() = t("name@beispiel.de", "name@example.com")
    /**
     * Small status texts: checking, the network error prefix with its trailing space, so the
     * message can follow directly.
     */
    val checking: String get() = t("Wird geprüft…", "Checking…")
    val networkErrorPrefix: String get() = t("Netzwerkfehler: ", "Network error: ")
    /**
     * Meal map texts: title, empty state and zoom hint.
     */
    val mapTitle: String get() = t("Mahlzeiten-Karte", "Meal map")
    val noMealsWithLocation: String get() = t("Keine Mahlzeiten mit Standort vorhanden.", "No meals with a location yet.")
    val pinchToZoomHint: String get() = t("Mit zwei Fingern zoomen", "Pinch to zoom")
    /**
     * Short "new" marker.
     */
    val newShort: String get() = t("Neu", "New")
    /**
     * Short medical disclaimer line.
     */
    val notMedicalAdvice: String get() = t("Keine medizinische Beratung. Prüfe alle Werte selbst.", "Not medical advice. Always check the values yourself.")
    /**
     * Title of the glucose curve screen.
     */
    val bgGraphTitle: String get() = t("Blutzuckerverlauf", "Glucose curve")
    /**
     * Words used in comparison headings.
     */
    val mealsCompareWord: String get() = t("Vergleich", "Compare")
    val similarMealsLower: String get() = t("ähnliche Mahlzeiten", "similar meals")
    /**
     * Label of the current meal in a comparison; compareCurrentLabel further down holds the same
     * words.
     */
    val currentLabel: String get() = t("Aktuell", "Current")
    /**
     * Note that a personal server instance is needed and keeps the data.
     */
    val ownNsInstanceInfo: String get() = t("Du brauchst eine eigene Nightscout-Instanz. Deine Daten bleiben auf deinem Server.", "You need your own Nightscout instance. Your data stays on your server.")
    /**
     * Note that packaged products skip calibration because their values come from the label.
     */
    val packagedNoCalibration: String get() = t("Verpackte Produkte werden nicht kalibriert, da die Werte vom Etikett stammen.", "Packaged products are not calibrated, because the values come from the label.")
    /**
     * Section label for the AI analysis.
     */
    val aiAnalysis: String get() = t("KI-Analyse", "AI analysis")
    /**
     * Filter button label; the function below adds the number of active filters.
     */
    val filterButton: String get() = t("Filter", "Filter")
    /**
     * n in parentheses, e.g. 2 gives "Filter (2)"; for zero filters the plain filterButton exists.
     */
    fun filterButtonCount(n: Int): String = t("Filter ($n)", "Filter ($n)")
    /**
     * Reset action label.
     */
    val resetLabel: String get() = t("Zurücksetzen", "Reset")
    /**
     * Singular label of a server correction; the function below builds a counted label.
     */
    val serverCorrection: String get() = t("Server-Korrektur", "Server correction")
    /**
     * Singular only for exactly 1; 0 gives "0 server corrections".
     */
    fun serverCorrectionN(count: Int): String = if (count == 1) t("1 Server-Korrektur", "1 server correction") else t("$count Server-Korrekturen", "$count server corrections")
    /**
     * Plural heading of server corrections.
     */
    val serverCorrections: String get() = t("Server-Korrekturen", "Server corrections")
    /**
     * Banner text when the database offers a more precise value; the two buttons below show both
     * gram values.
     */
    val refineSuggestionBanner: String get() = t("Die Datenbank kennt einen genaueren Wert.", "The database has a more precise value.")
    /**
     * g is the AI value in grams, e.g. 40 gives "Keep AI value (40 g)"; refineUseDbBtn below shows
     * the database value the same way.
     */
    fun refineKeepAiBtn(g: Int): String = t("KI-Wert behalten ($g g)", "Keep AI value ($g g)")
    fun refineUseDbBtn(g: Int): String = t("Datenbank-Wert nehmen ($g g)", "Use database value ($g g)")
    /**
     * Texts of setting the home place: change on map, saved, and failure to find the location.
     */
    val restaurantHomeUpdateOnMap: String get() = t("Zuhause auf der Karte ändern", "Change home on map")
    val restaurantHomeFixOk: String get() = t("Zuhause gespeichert", "Home location saved")
    val restaurantHomeFixFail: String get() = t("Standort konnte nicht ermittelt werden", "Could not determine your location")
    /**
     * Accuracy heading and the correction prompt with its example placeholder.
     */
    val carbCamAccuracy: String get() = t("CarbCam-Genauigkeit", "CarbCam accuracy")
    val describeWhatWrong: String get() = t("Beschreibe, was nicht stimmt", "Describe what is wrong")
    val correctionPlaceholderExample: String get() = t("z. B. Das war Vollkornreis, keine Nudeln", "e.g. That was brown rice, not pasta")
    /**
     * Actions for saving the location again and searching a place.
     */
    val saveLocationAgain: String get() = t("Standort erneut speichern", "Save location again")
    val searchRestaurantAddress: String get() = t("Restaurant oder Adresse suchen", "Search restaurant or address")
    /**
     * Explains that with the user's own key photos go directly to that provider.
     */
    val aiProviderIntroDetail: String get() = t("Du kannst einen eigenen API-Schlüssel eines KI-Anbieters hinterlegen. Deine Fotos werden dann direkt an diesen Anbieter geschickt.", "You can add your own API key from an AI provider. Your photos are then sent directly to that provider.")
    /**
     * Label of the server URL and key fields.
     */
    val nsUrlAndApiKey: String get() = t("Nightscout-URL und API-Schlüssel", "Nightscout URL and API key")
    /**
     * Prefix with trailing space, so the edited item's name can follow directly.
     */
    val editingPrefix: String get() = t("Bearbeiten: ", "Editing: ")
    /**
     * Second set of three confidence labels, in longer wording.
     */
    val confidenceHigh: String get() = t("Hohe Sicherheit", "High confidence")
    val confidenceMedium: String get() = t("Mittlere Sicherheit", "Medium confidence")
    val confidenceLow: String get() = t("Geringe Sicherheit", "Low confidence")
    /**
     * Generic labels: meal, add and a progress text.
     */
    val mealGeneric: String get() = t("Mahlzeit", "Meal")
    val addShort: String get() = t("Hinzufügen", "Add")
    val workingDots: String get() = t("Wird bearbeitet…", "Working…")
    /**
     * Correction action words; correctBtn further down holds the same words as its own key.
     */
    val correctVerb: String get() = t("Korrigieren", "Correct")
    val againShort: String get() = t("Nochmal", "Again")
    /**
     * Food edit field labels and their example placeholders.
     */
    val fpeDelayLabel: String get() = t("FPE-Verzögerung", "FPE delay")
    val carbsLabelGrams: String get() = t("Kohlenhydrate (g)", "Carbs (g)")
    val foodPlaceholder: String get() = t("z. B. Vollkornbrot", "e.g. whole grain bread")
    val categoryPlaceholderExample: String get() = t("z. B. Frühstück", "e.g. Breakfast")
    /**
     * Label for a custom entry.
     */
    val typeCustom: String get() = t("Eigene", "Custom")
    /**
     * Uppercase total label in both languages.
     */
    val totalUpper: String get() = t("GESAMT", "TOTAL")
    /**
     * Hints around the AI result: tapping a food to adjust it and checking before a bolus.
     */
    val aiRecognitionTapHint: String get() = t("KI-Erkennung – tippe auf ein Lebensmittel, um es anzupassen.", "AI recognition – tap a food to adjust it.")
    val aiEstimateDisclaimer: String get() = t("KI-Schätzung – bitte vor dem Bolus prüfen.", "AI estimate – please check before bolusing.")
    /**
     * Progress texts for a correction, the pro analysis and reading a nutrition label.
     */
    val correctionReceivedReanalyzing: String get() = t("Korrektur erhalten – wird neu analysiert…", "Correction received – analyzing again…")
    val proAnalysisRunning: String get() = t("Pro-Analyse läuft…", "Pro analysis running…")
    val readingNutritionLabel: String get() = t("Nährwerttabelle wird gelesen…", "Reading nutrition label…")
    /**
     * Prompt to photograph the nutrition label.
     */
    val tapForNutritionPhoto: String get() = t("Tippen, um die Nährwerttabelle zu fotografieren", "Tap to photograph the nutrition label")
    /**
     * Empty state of the delayed carbs and the delay field label.
     */
    val noDelayedCarbs: String get() = t("Keine verzögerten Kohlenhydrate", "No delayed carbs")
    val delayMinutes: String get() = t("Verzögerung (Min.)", "Delay (min)")
    /**
     * Full explanation of the fat-protein effect shown as delayed carbs in grams on top of the
     * direct carbs.
     */
    val fpeFullExplain: String get() = t("FPE (Fett-Protein-Effekt): Fett und Eiweiß lassen den Blutzucker oft erst Stunden später steigen. Dieser Anteil wird als verzögerte Kohlenhydrat-Menge in Gramm angegeben, zusätzlich zu den direkten Kohlenhydraten.", "FPE (fat-protein effect): fat and protein often raise blood glucose only hours later. This part is shown as delayed carbs in grams, on top of the direct carbs.")
    /**
     * Loading and unavailable texts for nearby recommendations.
     */
    val loadingRecommendations: String get() = t("Empfehlungen werden geladen…", "Loading recommendations…")
    val locationUnavailable: String get() = t("Standort nicht verfügbar", "Location unavailable")
    /**
     * Report reason label for spam.
     */
    val spamAdvertising: String get() = t("Spam / Werbung", "Spam / advertising")
    /**
     * The count 2 appears only as text; it is not tied to any limit value in this object.
     */
    val upTo2Photos: String get() = t("Bis zu 2 Fotos", "Up to 2 photos")
    /**
     * Subdomain placeholder in lowercase with hyphens.
     */
    val subdomainPlaceholder: String get() = t("deine-subdomain", "your-subdomain")
    /**
     * Small labels: model ID, subscription, bonus and photo.
     */
    val modelIdLabel: String get() = t("Modell-ID", "Model ID")
    val subAbo: String get() = t("Abo", "Subscription")
    val bonusLabel: String get() = t("Bonus", "Bonus")
    val photoLabel: String get() = t("Foto", "Photo")

    /**
     * CSV column names for date, time and AI grams; csvExportHeader further down holds a full
     * header line.
     */
    val csvDateHeader: String get() = t("Datum", "Date")
    val csvTimeHeader: String get() = t("Uhrzeit", "Time")
    val csvAiGHeader: String get() = t("KI (g)", "AI (g)")
    /**
     * License label for proprietary components.
     */
    val proprietaryLicense: String get() = t("Proprietäre Lizenz", "Proprietary license")
    /**
     * Start of the privacy texts: pairs of label and body, one pair per kind of data or service.
     */
    val privPhotoAnalysisLabel: String get() = t("Fotoanalyse", "Photo analysis")
    val privPhotoAnalysisBody: String get() = t("Dein Mahlzeitenfoto wird zur Analyse an den KI-Anbieter geschickt und nur zur Schätzung der Kohlenhydrate verwendet.", "Your meal photo is sent to the AI provider for analysis and used only to estimate carbs.")
    val privPhotoUploadLabel: String get() = t("Foto-Upload", "Photo upload")
    val privPhotoUploadBody: String get() = t("Fotos werden verkleinert und verschlüsselt (HTTPS) übertragen. Sie werden nicht dauerhaft auf dem Server gespeichert.", "Photos are downscaled and sent encrypted (HTTPS). They are not stored permanently on the server.")
    val privAnalysisCacheLabel: String get() = t("Analyse-Cache", "Analysis cache")
    val privAnalysisCacheBody: String get() = t("Analyseergebnisse werden kurzzeitig ohne Foto zwischengespeichert, damit gleiche Anfragen schneller beantwortet werden.", "Analysis results are cached briefly, without the photo, so identical requests are answered faster.")
    /**
     * Body about feedback stored with the install ID; the full variant privFeedbackBodyFull
     * further down is a separate key.
     */
    val privFeedbackBody: String get() = t("Gesendetes Feedback wird mit deiner Installations-ID gespeichert, damit wir antworten können.", "Feedback you send is stored with your install ID so we can reply.")
    val privSubStatusLabel: String get() = t("Abo-Status", "Subscription status")
    val privSubStatusBody: String get() = t("Um dein Kontingent abzufragen, sendet die App die anonyme Installations-ID an den Server.", "To check your quota, the app sends the anonymous install ID to the server.")
    val privUpdateCheckLabel: String get() = t("Update-Prüfung", "Update check")
    val privUpdateCheckBody: String get() = t("Die App prüft regelmäßig, ob eine neue Version verfügbar ist. Dabei wird nur die Versionsnummer übertragen.", "The app regularly checks for a newer version. Only the version number is transmitted.")
    val privStatusBannerLabel: String get() = t("Statushinweise", "Status notices")
    val privStatusBannerBody: String get() = t("Die App lädt Hinweise zum Dienst, z. B. bei Störungen. Dabei werden keine persönlichen Daten gesendet.", "The app loads service notices, e.g. about outages. No personal data is sent.")
    /**
     * Label and body about sending the glucose curve to the AI provider when enabled.
     */
    val privBgCurveAiLabel: String get() = t("BZ-Verlauf für die KI", "BG curve for the AI")
    val privBgCurveAiBody: String get() = t("Wenn aktiviert, wird der Glukoseverlauf rund um die Mahlzeit ohne Namen oder Kennungen an den KI-Anbieter gesendet.", "If enabled, the glucose curve around the meal is sent to the AI provider without names or identifiers.")
    /**
     * Heading and bodies for the direct server connection: glucose values, treatments, profile,
     * foods and status.
     */
    val privNsDirectTitle: String get() = t("Nightscout (direkte Verbindung)", "Nightscout (direct connection)")
    val privBgValuesLabel: String get() = t("Glukosewerte", "Glucose values")
    val privBgValuesBody: String get() = t("Werden direkt von deinem Nightscout gelesen, um den Verlauf anzuzeigen. Sie werden nicht an uns weitergegeben.", "Read directly from your Nightscout to show the curve. They are not passed on to us.")
    val privTreatmentsBody: String get() = t("Mahlzeiten werden als Kohlenhydrat-Einträge in dein Nightscout geschrieben.", "Meals are written to your Nightscout as carb entries.")
    val privProfileLabel: String get() = t("Profil", "Profile")
    val privProfileBody: String get() = t("Dein Therapieprofil (z. B. KH-Faktor) wird gelesen, um Vorschläge zu berechnen.", "Your therapy profile (e.g. carb ratio) is read to calculate suggestions.")
    val privFoodsBody: String get() = t("Gespeicherte Lebensmittel werden mit der Lebensmittelliste in deinem Nightscout abgeglichen.", "Saved foods are synced with the food list in your Nightscout.")
    val privStatusBody: String get() = t("Status und Version des Servers werden abgefragt, um die Verbindung zu prüfen.", "Server status and version are queried to check the connection.")
    /**
     * Heading and bodies for external services: barcode lookup and text search.
     */
    val privExtServicesTitle: String get() = t("Externe Dienste", "External services")
    val privOffBody: String get() = t("Beim Scannen eines Barcodes wird nur die Barcode-Nummer an die offene Lebensmitteldatenbank gesendet.", "When you scan a barcode, only the barcode number is sent to the open food database.")
    val privUsdaBody: String get() = t("Bei der Textsuche nach Lebensmitteln wird nur der Suchbegriff an die US-Nährwertdatenbank gesendet.", "When you search for foods by text, only the search term is sent to the US nutrition database.")
    /**
     * Heading of the data kept only on the device, followed by its labels and bodies.
     */
    val privLocalDeviceTitle: String get() = t("Nur auf diesem Gerät", "Only on this device")
    val privHealthLabel: String get() = t("Gesundheitsdaten", "Health data")
    /**
     * Contains the literal token {svc}, left for the caller to replace with the health service's
     * name; both variants must keep it.
     */
    val privHealthBody: String get() = t("Wenn aktiviert, schreibt die App Kohlenhydrate als Ernährungsdaten in {svc}. Andere Gesundheitsdaten werden nicht gelesen.", "If enabled, the app writes carbs to {svc} as nutrition data. No other health data is read.")
    /**
     * Labels and bodies about the photo cache, the meals cache, settings, the install ID, app logs
     * and crash reports.
     */
    val privPhotoCacheLabel: String get() = t("Foto-Cache", "Photo cache")
    val privPhotoCacheBody: String get() = t("Mahlzeitenfotos werden lokal gespeichert, damit du sie im Verlauf ansehen kannst.", "Meal photos are stored locally so you can view them in the history.")
    val privMealsCacheLabel: String get() = t("Mahlzeiten-Cache", "Meals cache")
    val privMealsCacheBody: String get() = t("Eine lokale Kopie der letzten Mahlzeiten ermöglicht Offline-Zugriff und schnelleres Laden.", "A local copy of recent meals allows offline access and faster loading.")
    val privSettingsBody: String get() = t("Deine Einstellungen, inklusive Server-Adresse und API-Schlüssel, werden lokal in der App gespeichert.", "Your settings, including server address and API keys, are stored locally in the app.")
    val privInstallIdBody: String get() = t("Eine zufällige Installations-ID ordnet dein Kontingent ohne Konto zu. Sie enthält keine persönlichen Daten.", "A random install ID links your quota without an account. It contains no personal data.")
    val privAppLogsLabel: String get() = t("App-Protokolle", "App logs")
    val privAppLogsBody: String get() = t("Diagnose-Protokolle bleiben auf dem Gerät und werden nur geteilt, wenn du sie selbst sendest.", "Diagnostic logs stay on the device and are only shared if you send them yourself.")
    val privCrashReportsLabel: String get() = t("Absturzberichte", "Crash reports")
    val privCrashReportsBody: String get() = t("Details zu Abstürzen werden lokal gespeichert. Du entscheidest, ob du sie teilst.", "Crash details are stored locally. You decide whether to share them.")
    /**
     * Heading and body for the own key, where photos go directly to the chosen provider.
     */
    val privByokTitle: String get() = t("Eigener API-Schlüssel (BYOK)", "Own API key (BYOK)")
    val privDataFlowLabel: String get() = t("Datenfluss", "Data flow")
    val privByokDataFlowBody: String get() = t("Mit eigenem Schlüssel gehen Fotos direkt von deinem Gerät an den gewählten KI-Anbieter. Es gilt dessen Datenschutzerklärung.", "With your own key, photos go directly from your device to the chosen AI provider. Their privacy policy applies.")
    /**
     * Label of a carb entry.
     */
    val carbEntryLabel: String get() = t("KH-Eintrag", "Carb entry")
    /**
     * Titles of onboarding pages: statistics, history and setup.
     */
    val onboardingTabStatsTitle: String get() = t("Statistik", "Statistics")
    val onboardingTabVerlaufTitle: String get() = t("Verlauf", "History")
    val onboardingSetupTitle: String get() = t("Einrichtung", "Setup")
    /**
     * Label of a reply in a feedback conversation.
     */
    val replyPrefix: String get() = t("Antwort", "Reply")
    /**
     * Subtitle of the refine setting describing a second, more precise AI pass.
     */
    val refineSubtitleAndroid: String get() = t("Ein zweiter, genauerer KI-Durchgang verfeinert die Schätzung. Dauert etwas länger.", "A second, more precise AI pass refines the estimate. Takes a little longer.")
    /**
     * Subtitle of the option that loads graph values from the server's cache.
     */
    val cachedBgServerSubtitle: String get() = t("Zuletzt bekannte Werte vom Server (zwischengespeichert)", "Last known values from the server (cached)")
    /**
     * Subtitle of the option that copies meal photos to the gallery.
     */
    val copyPhotosToGallerySubtitle: String get() = t("Legt von jedem Mahlzeitenfoto zusätzlich eine Kopie in der Galerie ab.", "Also saves a copy of each meal photo to your gallery.")
    /**
     * Heading of the data flow overview.
     */
    val whichDataGoesWhere: String get() = t("Welche Daten gehen wohin?", "Which data goes where?")
    /**
     * Labels, hint and dialog text of the subdomain and optional port fields.
     */
    val subdomainLabel: String get() = t("Subdomain", "Subdomain")
    val nsSetupPortLabel: String get() = t("Port (optional)", "Port (optional)")
    val nsSetupPortHint: String get() = t("Nur nötig, wenn deine Instanz nicht den Standard-Port nutzt.", "Only needed if your instance doesn't use the default port.")
    val nsSetupPortDialogText: String get() = t("Gib einen Port nur an, wenn dein Server auf einem anderen als dem Standard-Port läuft. Sonst leer lassen.", "Enter a port only if your server runs on a non-default port. Otherwise leave it empty.")
    /**
     * Copy texts for the log viewer: copy, copied, clear buffer and the log file variants.
     */
    val copyLabel: String get() = t("Kopieren", "Copy")
    val copiedLabel: String get() = t("Kopiert", "Copied")
    val clearBufferLabel: String get() = t("Puffer leeren", "Clear buffer")
    val diskLogCopied: String get() = t("Log-Datei kopiert", "Log file copied")
    val diskLogCopy: String get() = t("Log-Datei kopieren", "Copy log file")
    /**
     * Title of the recovery email section; two hints follow, one for users with a server and one
     * without, and the caller picks between them.
     */
    val recoveryEmailTitle: String get() = t("E-Mail für die Wiederherstellung", "Recovery email")
    val recoveryEmailHintWithNs: String get() = t(
        "Dein Abo hängt an deinem Nightscout. Mit einer E-Mail-Adresse kannst du es zusätzlich auf einem neuen Gerät wiederherstellen.",
        "Your subscription is tied to your Nightscout. An email address also lets you restore it on a new device."
    )
    val recoveryEmailHintNoNs: String get() = t(
        "Ohne Nightscout brauchen wir eine E-Mail-Adresse, um dein Abo auf einem neuen Gerät wiederherzustellen.",
        "Without Nightscout we need an email address to restore your subscription on a new device."
    )
    /**
     * Note that the email is used only for recovery.
     */
    val recoveryEmailDisclaimer: String get() = t(
        "Die Adresse wird nur für die Wiederherstellung verwendet.",
        "The address is only used for recovery."
    )
    /**
     * Update banner texts: notice and close action.
     */
    val updateAvailable: String get() = t("Update verfügbar", "Update available")
    val closeBanner: String get() = t("Hinweis schließen", "Close banner")
    /**
     * version is inserted verbatim; the following texts cover failure, the notification channel
     * name and readiness to install.
     */
    fun updateDownloading(version: String): String = t("Version $version wird heruntergeladen…", "Downloading version $version…")
    fun updateDownloadFailedToast(detail: String): String = t("Download des Updates fehlgeschlagen: $detail", "Update download failed: $detail")
    val updateNotificationChannelName: String get() = t("App-Updates", "App updates")
    fun updateInstallReady(version: String): String = t("Version $version ist bereit zur Installation", "Version $version is ready to install")
    /**
     * Toast after feedback is copied.
     */
    val feedbackCopied: String get() = t("Feedback kopiert", "Feedback copied")
    /**
     * carbsGrams and appLabel are inserted verbatim, e.g. 45 gives "45 g carbs sent to" followed
     * by the app's name.
     */
    fun carbsSentToApp(carbsGrams: Int, appLabel: String): String = t("$carbsGrams g KH an $appLabel gesendet", "$carbsGrams g carbs sent to $appLabel")
    /**
     * Texts of the forced update screen: title, a general and an Android-specific body, the two
     * store actions and the labels of the installed and minimum versions.
     */
    val updateRequiredTitle: String get() = t("Update erforderlich", "Update required")
    val updateRequiredBody: String get() = t("Diese Version wird nicht mehr unterstützt. Bitte aktualisiere die App, um sie weiter zu nutzen.", "This version is no longer supported. Please update the app to keep using it.")
    val updateRequiredBodyAndroid: String get() = t("Diese Version wird nicht mehr unterstützt. Bitte installiere die neueste Version aus dem Play Store.", "This version is no longer supported. Please install the latest version from the Play Store.")
    val openAppStore: String get() = t("App Store öffnen", "Open App Store")
    val openPlayStore: String get() = t("Play Store öffnen", "Open Play Store")
    val installedVersionLabel: String get() = t("Installierte Version", "Installed version")
    val minRequiredVersionLabel: String get() = t("Mindestens erforderlich", "Minimum required")
    /**
     * Message for no analyses left; analysesLeftRemaining below covers a positive count.
     */
    val quotaExhaustedWarn: String get() = t("Keine Analysen mehr übrig", "No analyses left")
    /**
     * Singular only for n == 1; 0 gives "0 analyses left", so the caller uses quotaExhaustedWarn
     * when the count is zero.
     */
    fun analysesLeftRemaining(n: Int): String = t(if (n == 1) "Noch 1 Analyse übrig" else "Noch $n Analysen übrig", if (n == 1) "1 analysis left" else "$n analyses left")
    /**
     * Title of the quota block dialog; its body depends on whether the user pays.
     */
    val quotaBlockTitle: String get() = t("Analyse-Limit erreicht", "Analysis limit reached")
    /**
     * used and limit are inserted as given; 5 and 5 give "You've used 5 of 5 free analyses…".
     */
    fun quotaBlockBodyFree(used: Int, limit: Int): String = t("Du hast $used von $limit kostenlosen Analysen genutzt. Wähle ein Paket oder kaufe Bonus-Analysen, um weiterzumachen.", "You've used $used of $limit free analyses. Choose a plan or buy bonus analyses to continue.")
    /**
     * Paid variant of the same message, counting within the current period.
     */
    fun quotaBlockBodyPaid(used: Int, limit: Int): String = t("Du hast $used von $limit Analysen in diesem Zeitraum genutzt. Wechsle dein Paket oder kaufe Bonus-Analysen.", "You've used $used of $limit analyses this period. Change your plan or buy bonus analyses.")
    /**
     * Actions of the quota block dialog: choose a plan, buy bonus analyses, cancel.
     */
    val quotaBlockChoosePlan: String get() = t("Paket wählen", "Choose plan")
    val quotaBlockBuyBonus: String get() = t("Bonus-Analysen kaufen", "Buy bonus analyses")
    val quotaBlockCancel: String get() = t("Abbrechen", "Cancel")
    /**
     * limit is inserted as given, e.g. 50 gives "Current plan: 50 analyses per month".
     */
    fun currentPlanWithLimit(limit: Int): String = t("Aktuelles Paket: $limit Analysen pro Monat", "Current plan: $limit analyses per month")
    /**
     * planLabel is inserted verbatim in parentheses.
     */
    fun oldSubHint(planLabel: String): String = t("Du hast noch ein älteres Abo ($planLabel). Ein neues Paket ersetzt es.", "You still have an older subscription ($planLabel). A new pack replaces it.")
    /**
     * Pack size prompt; the function below names the step size.
     */
    val chooseAnalysesFull: String get() = t("Wähle, wie viele Analysen du pro Monat brauchst.", "Choose how many analyses you need per month.")
    /**
     * step is inserted as given, e.g. 10 gives "In steps of 10 analyses".
     */
    fun perStepAnalyses(step: Int): String = t("In Schritten von $step Analysen", "In steps of $step analyses")
    /**
     * Uppercase column headers of the usage table; the key column reads the same in both
     * languages.
     */
    val tableColDateTime: String get() = t("DATUM / ZEIT", "DATE / TIME")
    val tableColAi: String get() = t("KI", "AI")
    val tableColType: String get() = t("TYP", "TYPE")
    val tableColKey: String get() = t("KEY", "KEY")
    /**
     * count is inserted as given, with no singular form.
     */
    fun usageEventsHeader(count: Int): String = t("$count Einträge im lokalen Protokoll", "$count entries in the local log")
    /**
     * more is inserted after an ellipsis, e.g. 5 gives "… and 5 more in the local log".
     */
    fun moreEventsInLocal(more: Int): String = t("… und $more weitere im lokalen Protokoll", "… and $more more in the local log")
    /**
     * total is inserted as given.
     */
    fun totalScansLifetime(total: Int): String = t("Insgesamt $total Analysen", "$total analyses in total")
    /**
     * Title of the usage bar and its trial marker.
     */
    val usageBarTitle: String get() = t("Verbrauch in diesem Zeitraum", "Usage this period")
    val subscriptionTrialMarker: String get() = t("Testphase", "Trial")
    /**
     * Identical in both languages; the dates arrive as strings already formatted by the caller.
     */
    fun usageBarPeriodRange(from: String, to: String): String = t("$from – $to", "$from – $to")
    /**
     * Starts with " · ", so it appends directly to an existing label; 100 and a date label give "
     * · from <date>: 100 analyses".
     */
    fun pendingPackSwitchSuffix(newPackSize: Int, dateLabel: String): String = t(" · ab $dateLabel: $newPackSize Analysen", " · from $dateLabel: $newPackSize analyses")
    /**
     * All three values are inserted verbatim; the date label is formatted by the caller.
     */
    fun pendingSwitchNotice(currentPackSize: Int, newPackSize: Int, dateLabel: String): String = t("Dein Paket wechselt am $dateLabel von $currentPackSize auf $newPackSize Analysen.", "Your pack changes from $currentPackSize to $newPackSize analyses on $dateLabel.")
    /**
     * packSize is inserted as given.
     */
    fun trialPackAfterEnd(packSize: Int): String = t("Nach der Testphase: $packSize Analysen pro Monat", "After the trial: $packSize analyses per month")
    /**
     * used 3, trialCap 10 and packLimit 50 give "3 of 10 trial analyses used · then 50 per month".
     */
    fun usageBarTrialCombined(used: Int, trialCap: Int, packLimit: Int): String = t("$used von $trialCap Test-Analysen genutzt · danach $packLimit pro Monat", "$used of $trialCap trial analyses used · then $packLimit per month")
    /**
     * Paused status texts; the two functions below take a formatted date label.
     */
    val subPausedLabel: String get() = t("Pausiert", "Paused")
    /**
     * Toast after the support ID is copied.
     */
    val supportIdCopied: String get() = t("Support-ID kopiert", "Support ID copied")
    fun subPausedUntil(dateLabel: String): String = t("Pausiert bis $dateLabel", "Paused until $dateLabel")
    fun subPausedAutoResume(dateLabel: String): String = t("Wird am $dateLabel automatisch fortgesetzt", "Resumes automatically on $dateLabel")
    /**
     * Cancelled status texts: label, date variant and a hint that remaining analyses stay usable
     * until the period ends.
     */
    val subCanceledLabel: String get() = t("Gekündigt", "Canceled")
    fun subCanceledUntil(dateLabel: String): String = t("Gekündigt – aktiv bis $dateLabel", "Canceled – active until $dateLabel")
    val subCanceledHint: String get() = t("Dein Abo verlängert sich nicht. Restliche Analysen kannst du bis zum Ende des Zeitraums nutzen.", "Your subscription won't renew. You can use your remaining analyses until the end of the period.")
    /**
     * Action label for managing subscription and credits.
     */
    val manageSubAndCredits: String get() = t("Abo & Guthaben verwalten", "Manage subscription & credits")
    /**
     * remaining already includes bonus; 12 and 2 give "12 left (incl. 2 bonus)". Nothing here
     * checks that bonus does not exceed remaining.
     */
    fun remainingWithBonus(remaining: Int, bonus: Int): String = t("$remaining übrig (inkl. $bonus Bonus)", "$remaining left (incl. $bonus bonus)")
    /**
     * Both suffixes start with a space, so they attach directly after a number.
     */
    fun bonusInclusionSuffix(bonus: Int): String = t(" (inkl. $bonus Bonus)", " (incl. $bonus bonus)")
    fun trialInclusionSuffix(trial: Int): String = t(" (inkl. $trial Test)", " (incl. $trial trial)")
    /**
     * Texts of the bonus section: title and explainer.
     */
    val bonusSectionTitle: String get() = t("Bonus-Analysen", "Bonus analyses")
    val bonusSectionExplainer: String get() = t("Bonus-Analysen verfallen nicht und werden genutzt, sobald dein monatliches Kontingent aufgebraucht ist.", "Bonus analyses don't expire and are used once your monthly quota is used up.")
    /**
     * credits with a leading plus, e.g. 20 gives "+20 bonus analyses".
     */
    fun bonusBundleLabel(credits: Int): String = t("+$credits Bonus-Analysen", "+$credits bonus analyses")
    /**
     * balance is inserted as given.
     */
    fun bonusBalanceLabel(balance: Int): String = t("Bonus-Guthaben: $balance", "Bonus balance: $balance")
    /**
     * Shown when a bonus purchase is refused because a balance is left; it states that nothing was
     * credited.
     */
    val bonusBuyBlockedExplainer: String get() = t("Bonus-Analysen kannst du erst kaufen, wenn dein Bonus-Guthaben aufgebraucht ist. Es wurde nichts gutgeschrieben.", "You can only buy bonus analyses once your bonus balance is used up. Nothing was credited.")
    /**
     * Confirmation dialog before buying more bonus analyses while some are left.
     */
    val bonusBuyConfirmTitle: String get() = t("Bonus-Analysen kaufen?", "Buy bonus analyses?")
    /**
     * current and adding are inserted as given; 3 and 20 give "You still have 3 bonus analyses.
     * Buy 20 more anyway?".
     */
    fun bonusBuyConfirmBody(current: Int, adding: Int): String = t("Du hast noch $current Bonus-Analysen. Trotzdem $adding weitere kaufen?", "You still have $current bonus analyses. Buy $adding more anyway?")
    /**
     * Buttons of that dialog.
     */
    val bonusBuyConfirmYes: String get() = t("Kaufen", "Buy")
    val bonusBuyConfirmNo: String get() = t("Abbrechen", "Cancel")
    /**
     * credits is inserted as given; the failure toast below covers an unconfirmed purchase.
     */
    fun bonusPurchasedToast(credits: Int): String = t("$credits Bonus-Analysen gutgeschrieben", "$credits bonus analyses added")
    val bonusPurchaseFailedToast: String get() = t("Kauf konnte nicht bestätigt werden. Bitte später erneut versuchen.", "Purchase could not be confirmed. Please try again later.")
    /**
     * Shown when purchases are unavailable in the current installation.
     */
    val billingUnavailableSideload: String get() = t("Käufe sind in dieser Installation nicht verfügbar. Installiere die App aus dem Play Store, um Analysen zu kaufen.", "Purchases aren't available in this installation. Install the app from the Play Store to buy analyses.")
    /**
     * Empty usage list with a note that usage will appear there.
     */
    val noAnalysesYetFull: String get() = t("Noch keine Analysen. Dein Verbrauch erscheint hier.", "No analyses yet. Your usage will show up here.")
    /**
     * Note that the install ID is anonymous.
     */
    val subInstallIdAnon: String get() = t("Die Installations-ID ist anonym und nicht mit deiner Person verknüpft.", "The install ID is anonymous and not linked to you personally.")
    /**
     * credits and a price string already formatted by the caller, e.g. 20 and a price give "20
     * analyses · " followed by that price.
     */
    fun paidAnalysesLabel(credits: Int, price: String): String = t("$credits Analysen · $price", "$credits analyses · $price")
    /**
     * Three key hints for optional, required and own-key-only providers; the caller picks by the
     * provider.
     */
    val apiKeyHintBYOK: String get() = t("Optional: Mit eigenem API-Schlüssel laufen Analysen direkt beim Anbieter und zählen nicht zu deinem Kontingent.", "Optional: with your own API key, analyses run directly with the provider and don't count toward your quota.")
    val apiKeyHintRequired: String get() = t("Für die KI-Analyse ist ein API-Schlüssel erforderlich.", "An API key is required for AI analysis.")
    val apiKeyHintByokOnly: String get() = t("Dieser Anbieter funktioniert nur mit deinem eigenen API-Schlüssel.", "This provider only works with your own API key.")
    /**
     * Label of the key field in its optional and required form.
     */
    val apiKeyLabelOptional: String get() = t("API-Schlüssel (optional)", "API key (optional)")
    val apiKeyLabelRequired: String get() = t("API-Schlüssel (erforderlich)", "API key (required)")
    /**
     * Texts of the key test: action, checking state, valid, invalid and untestable; the check and
     * cross marks are part of the text.
     */
    val byokTestButton: String get() = t("Schlüssel testen", "Test key")
    val byokTestChecking: String get() = t("Wird geprüft…", "Checking…")
    val byokTestValid: String get() = t("✓ Schlüssel gültig", "✓ Key valid")
    val byokTestInvalid: String get() = t("✗ Schlüssel ungültig", "✗ Key invalid")
    val byokTestUntestable: String get() = t("Für diesen Anbieter nicht prüfbar", "Can't be tested for this provider")
    /**
     * Label and hint of the option that skips the cache when the user's own key is used.
     */
    val byokDisableCacheLabel: String get() = t("Cache bei eigenem Schlüssel aus", "No cache with own key")
    val byokDisableCacheHint: String get() = t("Jedes Foto wird neu von deinem Anbieter analysiert, auch wenn ein passendes Ergebnis zwischengespeichert ist.", "Every photo is analyzed fresh by your provider, even if a matching result is cached.")
    /**
     * Label and hint of the option for several separate dishes in one photo.
     */
    val multiDifferentDishesLabel: String get() = t("Mehrere verschiedene Gerichte", "Several different dishes")
    val multiDifferentDishesHint: String get() = t("Aktivieren, wenn das Foto mehrere getrennte Gerichte zeigt, damit jedes einzeln geschätzt wird.", "Turn on if the photo shows several separate dishes so each one is estimated on its own.")
    /**
     * Consists only of the {svc} token in both languages; the caller replaces it with the health
     * service's name.
     */
    val healthCardTitle: String get() = t("{svc}", "{svc}")
    /**
     * Also carries {svc}, as do the two texts below; the token must stay identical in both
     * variants.
     */
    val healthSyncLabel: String get() = t("Kohlenhydrate in {svc} schreiben", "Write carbs to {svc}")
    val healthSyncHint: String get() = t("Erfasste Mahlzeiten werden als Ernährungseinträge in {svc} gespeichert.", "Logged meals are saved as nutrition entries in {svc}.")
    val healthUnavailable: String get() = t("{svc} ist auf diesem Gerät nicht verfügbar.", "{svc} is not available on this device.")
    /**
     * days is inserted as given; the text warns that this cannot be undone.
     */
    fun cleanupPhotosOlderConfirm(days: Int): String = t("Alle gespeicherten Fotos, die älter als $days Tage sind, löschen? Das kann nicht rückgängig gemacht werden.", "Delete all stored photos older than $days days? This can't be undone.")
    /**
     * count and days are inserted as given; 8 and 30 give "8 photos older than 30 days deleted".
     */
    fun photosDeletedCount(count: Int, days: Int): String = t("$count Fotos älter als $days Tage gelöscht", "$count photos older than $days days deleted")
    /**
     * msg is appended verbatim after the colon.
     */
    fun errorWithMessage(msg: String): String = t("Fehler: $msg", "Error: $msg")
    /**
     * Same texts as nsPendingUnknownError above, under a general key.
     */
    val errorUnknown: String get() = t("Unbekannter Fehler", "Unknown error")
    /**
     * Title and hint of deleting the app's meals on the server; the hint states that other entries
     * stay.
     */
    val nsDeleteMealsTitle: String get() = t("Mahlzeiten in Nightscout löschen", "Delete meals in Nightscout")
    val nsDeleteMealsHint: String get() = t("Entfernt von CarbCam angelegte Mahlzeiten aus Nightscout. Andere Einträge bleiben erhalten.", "Removes meals created by CarbCam from Nightscout. Other entries are kept.")
    /**
     * Same words as selectLabel above, under its own key.
     */
    val selectAction: String get() = t("Auswählen", "Select")
    /**
     * days is inserted as given, e.g. 30 gives "Older than 30 days".
     */
    fun olderThanDays(days: Int): String = t("Älter als $days Tage", "Older than $days days")
    /**
     * Builds from an Int the same kind of question that nsDeleteMealsConfirmMsg keeps with a {n}
     * token.
     */
    fun nsDeleteOlderConfirm(days: Int): String = t("Alle Mahlzeiten, die älter als $days Tage sind, aus Nightscout löschen?", "Delete all meals older than $days days from Nightscout?")
    /**
     * Confirmation title and text for deleting all meals on the server.
     */
    val nsDeleteAllTitle: String get() = t("Alle Mahlzeiten löschen?", "Delete all meals?")
    val nsDeleteAllConfirm: String get() = t("Alle von CarbCam angelegten Mahlzeiten werden aus Nightscout gelöscht. Das kann nicht rückgängig gemacht werden.", "All meals created by CarbCam will be deleted from Nightscout. This can't be undone.")
    /**
     * count is inserted as given, with no singular form.
     */
    fun mealsDeletedCount(count: Int): String = t("$count Mahlzeiten gelöscht", "$count meals deleted")
    /**
     * Labels of the deletion choice.
     */
    val olderThanLabel: String get() = t("Älter als", "Older than")

    val deleteAllMeals: String get() = t("Alle Mahlzeiten löschen", "Delete all meals")
    val deleteMealsBtn: String get() = t("Mahlzeiten löschen", "Delete meals")
    /**
     * Uppercase confirmation label in both languages.
     */
    val deleteAllCaps: String get() = t("ALLE LÖSCHEN", "DELETE ALL")
    val allOption: String get() = t("Alle", "All")
    /**
     * Heading for the server of the app's own service in the privacy overview.
     */
    val priv10beServerTitle: String get() = t("10be-Server", "10be server")
    /**
     * Welcome text of the onboarding: what is estimated from a photo.
     */
    val onbWelcomeBody: String get() = t(
        "Fotografiere dein Essen und CarbCam schätzt Kohlenhydrate, Fett, Eiweiß und Kalorien für dich. So sparst du dir das Nachschlagen und Abwiegen.",
        "Take a photo of your meal and CarbCam estimates carbs, fat, protein and calories for you. No more looking things up or weighing."
    )
    /**
     * Four steps of how the app works, shown as a numbered list.
     */
    val onbHowItem1: String get() = t("Mahlzeit fotografieren oder Barcode scannen", "Take a photo of your meal or scan a barcode")
    val onbHowItem2: String get() = t("Die KI erkennt die Lebensmittel und schätzt die Nährwerte", "The AI recognises the foods and estimates the nutrients")
    val onbHowItem3: String get() = t("Ergebnis prüfen und bei Bedarf anpassen", "Check the result and adjust it if needed")
    val onbHowItem4: String get() = t("Speichern und die KH an deine Diabetes-App senden", "Save and send the carbs to your diabetes app")
    /**
     * Title and body of the onboarding page on connecting the glucose server.
     */
    val onbNsTitle: String get() = t("Nightscout verbinden", "Connect Nightscout")
    val onbNsBody: String get() = t(
        "Mit Nightscout speichert CarbCam deine Mahlzeiten dort und zeigt dir, wie sich dein Blutzucker danach entwickelt hat.",
        "With Nightscout, CarbCam stores your meals there and shows you how your blood glucose developed afterwards."
    )
    /**
     * Five setup steps for the server connection; the quoted button names must match the labels
     * used on the settings screen.
     */
    val onbNsStep1: String get() = t("Öffne die Einstellungen in CarbCam", "Open the settings in CarbCam")
    val onbNsStep2: String get() = t("Tippe auf „Nightscout“", "Tap \"Nightscout\"")
    val onbNsStep3: String get() = t("Gib die Adresse deiner Nightscout-Seite ein", "Enter the address of your Nightscout site")
    val onbNsStep4: String get() = t("Trage dein API-Secret ein", "Enter your API secret")
    val onbNsStep5: String get() = t("Tippe auf „Testen & Speichern“", "Tap \"Test & save\"")
    /**
     * Display-only example address; nothing parses it.
     */
    val onbNsExample: String get() = t("Beispiel: https://mein-nightscout.example.com", "Example: https://my-nightscout.example.com")
    /**
     * Title of the scan and history page, followed by four statistics points and four history
     * points.
     */
    val onbScanVerlaufTitle: String get() = t("Scan & Verlauf", "Scan & history")
    val onbStats1: String get() = t("Sieh dir deine Mahlzeiten über Tage und Wochen an", "See your meals across days and weeks")
    val onbStats2: String get() = t("Vergleiche KI-Schätzung und deine eigenen Werte", "Compare the AI estimate with your own values")
    val onbStats3: String get() = t("Erkenne, wie gleichmäßig du Kohlenhydrate schätzt", "See how consistently you estimate carbs")
    val onbStats4: String get() = t("Finde Mahlzeiten mit starkem BZ-Anstieg", "Spot meals with a strong BG rise")
    val onbHist1: String get() = t("Alle gespeicherten Mahlzeiten mit Foto auf einen Blick", "All saved meals with their photos at a glance")
    val onbHist2: String get() = t("Tippe auf eine Mahlzeit, um die BZ-Kurve danach zu sehen", "Tap a meal to see the BG curve afterwards")
    val onbHist3: String get() = t("Bearbeite oder lösche Einträge jederzeit", "Edit or delete entries at any time")
    val onbHist4: String get() = t("Finde ähnliche Mahlzeiten wieder und vergleiche sie", "Find similar meals again and compare them")
    /**
     * Closing text of the onboarding.
     */
    val onbClosing: String get() = t(
        "Das war's! Du kannst alles später in den Einstellungen ändern. Guten Appetit!",
        "That's it! You can change everything later in the settings. Enjoy your meal!"
    )
    /**
     * Onboarding switch for storing the location with meals.
     */
    val onbLocationToggle: String get() = t("Standort zu Mahlzeiten speichern", "Save location with meals")
    /**
     * Shown when a packaged product has no nutrition data.
     */
    val packagedEmptyWarning: String get() = t(
        "Für dieses Produkt sind keine Nährwerte hinterlegt. Bitte prüfe die Angaben auf der Verpackung.",
        "No nutrition data is available for this product. Please check the values on the package."
    )
    /**
     * Label of a user of the hosted server.
     */
    val tenbeNightscoutUser: String get() = t("10be-Nightscout-Nutzer", "10be Nightscout user")
    /**
     * used and limit are inserted as given, e.g. 12 and 50 give "12 / 50 analyses used".
     */
    fun analysesUsedOfLimit(used: Int, limit: Int): String = t("$used / $limit Analysen verbraucht", "$used / $limit analyses used")
    /**
     * Texts of scan grouping: title, subtitle and the time window label.
     */
    val groupScansTitle: String get() = t("Scans gruppieren", "Group scans")
    val groupScansSubtitle: String get() = t(
        "Scans kurz hintereinander zu einer Mahlzeit zusammenfassen",
        "Combine scans taken close together into one meal"
    )
    val groupScansWindowLabel: String get() = t("Zeitfenster", "Time window")
    /**
     * Texts of the meal time offset: label, the off option and a hint that the meal is logged that
     * many minutes later.
     */
    val mealOffsetLabel: String get() = t("Essenszeit-Versatz (Minuten)", "Meal time offset (minutes)")
    val mealOffsetOff: String get() = t("Aus", "Off")
    val mealOffsetHint: String get() = t(
        "Wie viele Minuten nach dem Scan du normalerweise isst. Die Mahlzeit wird entsprechend später eingetragen.",
        "How many minutes after scanning you usually eat. The meal is logged that much later."
    )
    /**
     * Disclaimer that the curve belongs to the whole group.
     */
    val groupCurveDisclaimer: String get() = t(
        "Die BZ-Kurve gilt für die ganze Gruppe, nicht für einen einzelnen Scan.",
        "The BG curve applies to the whole group, not to a single scan."
    )
    /**
     * Prompt asking whether a new scan joins the last meal.
     */
    val groupMealPromptTitle: String get() = t("Zur letzten Mahlzeit hinzufügen?", "Add to the last meal?")
    /**
     * min is inserted as given, e.g. 12 gives "Your last scan was only 12 minutes ago…".
     */
    fun groupMealPromptBody(min: Int): String = t(
        "Dein letzter Scan ist erst $min Minuten her. Gehört dieser Scan zur selben Mahlzeit?",
        "Your last scan was only $min minutes ago. Does this scan belong to the same meal?"
    )
    /**
     * The two answers of that prompt.
     */
    val groupMealAddButton: String get() = t("Zur Mahlzeit hinzufügen", "Add to meal")
    val groupMealNewButton: String get() = t("Neue Mahlzeit", "New meal")
    /**
     * Texts of the high-carb warning setting: title and subtitle.
     */
    val carbWarnSettingTitle: String get() = t("Warnung bei hohen KH", "High-carb warning")
    val carbWarnSettingSubtitle: String get() = t(
        "Vor dem Senden großer KH-Mengen noch einmal nachfragen",
        "Ask for confirmation before sending large carb amounts"
    )
    /**
     * Title of the high-carb warning.
     */
    val carbWarnTitle: String get() = t("Hoher KH-Wert", "High carb value")
    /**
     * g and limit are inserted as given; 120 and 100 give "120 g of carbs reach or exceed your
     * warning limit of 100 g…". The comparison that triggers the warning is not made in this
     * function.
     */
    fun carbWarnBody(g: Int, limit: Int): String = t(
        "$g g Kohlenhydrate erreichen oder überschreiten deine Warnschwelle von $limit g. Bitte prüfe den Wert, bevor du ihn sendest.",
        "$g g of carbs reach or exceed your warning limit of $limit g. Please check the value before sending it."
    )
    /**
     * Confirm button of the warning.
     */
    val carbWarnSend: String get() = t("Trotzdem senden", "Send anyway")
    /**
     * n, medianG and currentG are inserted in that order; 6, 40 and 80 give "For 6 similar meals
     * the median was 40 g of carbs – now it is 80 g. Please double-check."
     */
    fun carbOutlierHint(n: Int, medianG: Int, currentG: Int): String = t(
        "Bei $n ähnlichen Mahlzeiten lagen die KH im Mittel bei $medianG g – jetzt sind es $currentG g. Bitte kurz prüfen.",
        "For $n similar meals the median was $medianG g of carbs – now it is $currentG g. Please double-check."
    )
    /**
     * Texts of the "what's new" notice: title, body, the changelog link, hiding it and the setting
     * that shows it after updates.
     */
    val whatsNewTitle: String get() = t("Was ist neu?", "What's new?")
    val whatsNewBody: String get() = t(
        "Diese Version bringt Verbesserungen und Fehlerbehebungen. Danke, dass du CarbCam nutzt!",
        "This version brings improvements and bug fixes. Thanks for using CarbCam!"
    )
    val whatsNewFullChangelog: String get() = t("Alle Änderungen ansehen →", "View full changelog →")
    val whatsNewHideForever: String get() = t("Nicht mehr anzeigen", "Don't show again")
    val whatsNewShowSetting: String get() = t("„Was ist neu“ nach Updates anzeigen", "Show \"What's new\" after updates")
    /**
     * Labels and hints of two settings for the buttons shown after saving.
     */
    val loopShareButtonsSetting: String get() = t("Senden- und Teilen-Buttons anzeigen", "Show send and share buttons")
    val loopShareButtonsSettingHint: String get() = t(
        "Nach dem Speichern Buttons zum Senden der KH an deine Diabetes-App und zum Teilen anzeigen",
        "After saving, show buttons to send the carbs to your diabetes app and to share"
    )
    val swapSaveBolusButtonsSetting: String get() = t("Reihenfolge der Buttons tauschen", "Swap button order")
    val swapSaveBolusButtonsSettingHint: String get() = t(
        "Nach dem Speichern steht „OK“ oben und „KH senden“ unten",
        "After saving, \"OK\" is at the top and \"Send carbs\" at the bottom"
    )
    /**
     * Singular only for exactly 1; 0 gives "0 scans grouped".
     */
    fun groupedScansCount(n: Int): String = t(
        if (n == 1) "1 Scan gruppiert" else "$n Scans gruppiert",
        if (n == 1) "1 scan grouped" else "$n scans grouped"
    )
    /**
     * used is inserted as given; analysesUsedByok below counts analyses with the user's own key.
     */
    fun analysesUsedTotal(used: Int): String = t("$used Analysen verbraucht", "$used analyses used")
    fun analysesUsedByok(used: Int): String = t(
        "$used Analysen mit eigenem API-Schlüssel",
        "$used analyses with your own API key"
    )
    /**
     * Toast after feedback is deleted, and a tap-for-details hint.
     */
    val feedbackDeleted: String get() = t("Feedback gelöscht", "Feedback deleted")
    val tapForDetails: String get() = t("Tippen für Details", "Tap for details")
    /**
     * stopHint is inserted verbatim in parentheses.
     */
    fun aiAnswerIncomplete(stopHint: String): String = t(
        "Die KI-Antwort war unvollständig ($stopHint). Bitte versuche es erneut.",
        "The AI answer was incomplete ($stopHint). Please try again."
    )
    /**
     * Note that the AI returns only foods, amounts and nutrients.
     */
    val aiOnlyStructuredHint: String get() = t(
        "Die KI liefert nur Lebensmittel, Mengen und Nährwerte – keine medizinische Beratung.",
        "The AI only returns foods, amounts and nutrients – no medical advice."
    )
    /**
     * Same texts as similarNoResults above, under its own key.
     */
    val noSimilarMeals: String get() = t("Keine ähnlichen Mahlzeiten gefunden", "No similar meals found")
    /**
     * kcal is inserted as given.
     */
    fun kcalTotalMealTip(kcal: Int): String = t("Gesamte Mahlzeit: $kcal kcal", "Whole meal: $kcal kcal")
    /**
     * Toast asking for a second back press to exit.
     */
    val pressBackAgain: String get() = t("Zum Beenden erneut „Zurück“ drücken", "Press back again to exit")
    /**
     * version is inserted verbatim.
     */
    fun updateAvailableVersion(version: String): String = t("Update verfügbar: $version", "Update available: $version")
    /**
     * Action hint for downloading an update.
     */
    val tapForDownload: String get() = t("Tippen zum Herunterladen", "Tap to download")
    /**
     * Intro text of the server setup.
     */
    val nsSetupIntro: String get() = t(
        "Verbinde CarbCam mit deinem Nightscout, damit Mahlzeiten dort gespeichert und BZ-Verläufe angezeigt werden.",
        "Connect CarbCam to your Nightscout so meals are stored there and BG curves can be shown."
    )
    /**
     * Empty state when none of the selected meals has glucose data.
     */
    val noBgInSelectedMeals: String get() = t(
        "Keine BZ-Daten für die ausgewählten Mahlzeiten",
        "No BG data for the selected meals"
    )
    /**
     * Hint for an empty range, pointing at the connection and the time range.
     */
    val noBgDataInRangeHint: String get() = t(
        "Prüfe deine Nightscout-Verbindung oder wähle einen anderen Zeitraum.",
        "Check your Nightscout connection or choose a different time range."
    )
    /**
     * En dash used in both languages for a missing value; noneDash above uses an em dash.
     */
    val noValueShort: String get() = t("–", "–")
    /**
     * Shown for a product that is not set up.
     */
    val productNotConfigured: String get() = t("Dieses Produkt ist nicht eingerichtet.", "This product is not configured.")
    /**
     * Setup labels: use hosting, subdomain example and the uppercase field labels.
     */
    val nsUse10beHosting: String get() = t("10be-Hosting nutzen", "Use 10be hosting")
    val nsSubdomainExample: String get() = t("z. B. max", "e.g. max")
    val nsUrlLabel: String get() = t("NIGHTSCOUT-URL", "NIGHTSCOUT URL")
    val nsApiSecretLabel: String get() = t("API-SECRET", "API SECRET")
    /**
     * Prefix with a trailing space, so the category name can follow directly.
     */
    val categoryPrefix: String get() = t("Kategorie: ", "Category: ")
    /**
     * Title of the carb consistency view over all meals, and the lowercase "all".
     */
    val consistencyTitleGlobal: String get() = t("KH-Konsistenz (alle Mahlzeiten)", "Carb consistency (all meals)")
    val allLower: String get() = t("alle", "all")
    /**
     * Title of the meal export.
     */
    val exportTitle: String get() = t("Mahlzeiten-Export", "Meal export")
    /**
     * Eight semicolon-separated column names; both variants list the same columns in the same
     * order, so rows written for either language line up with either header.
     */
    val csvExportHeader: String get() = t(
        "Datum;Uhrzeit;Lebensmittel;KI-KH (g);Eigene KH (g);GI;FPE-KH (g);kcal",
        "Date;Time;Foods;AI carbs (g);Own carbs (g);GI;FPE carbs (g);kcal"
    )
    /**
     * Note that sharing is anonymous, without name or location.
     */
    val shareAnonymousHint: String get() = t(
        "Wird anonym geteilt – ohne Namen und ohne Standort.",
        "Shared anonymously – without your name or location."
    )
    /**
     * id is inserted after a hash sign, e.g. 42 gives "Entry #42 will be deleted permanently…".
     */
    fun entryDeletedPermanent(id: String): String = t(
        "Eintrag #$id wird endgültig gelöscht. Das kann nicht rückgängig gemacht werden.",
        "Entry #$id will be deleted permanently. This cannot be undone."
    )
    /**
     * Delete results: success, failure and failure with a message appended verbatim.
     */
    val mealDeleted: String get() = t("Mahlzeit gelöscht", "Meal deleted")
    val deleteFailed: String get() = t("Löschen fehlgeschlagen", "Delete failed")
    fun deleteFailedWith(msg: String): String = t("Löschen fehlgeschlagen: $msg", "Delete failed: $msg")
    /**
     * Label of a top-up purchase.
     */
    val topupLabel: String get() = t("Aufladung", "Top-up")
    /**
     * Fallback name for a place without a name.
     */
    val nearbyLocationFallback: String get() = t("Unbekannter Ort", "Unknown place")
    /**
     * Singular only for exactly 1; 0 gives "0 meals nearby".
     */
    fun nearbyMealsCount(count: Int): String = t(
        if (count == 1) "1 Mahlzeit in der Nähe" else "$count Mahlzeiten in der Nähe",
        if (count == 1) "1 meal nearby" else "$count meals nearby"
    )
    /**
     * foods and carbs are inserted verbatim, e.g. "Pizza" and 80 give "Latest: Pizza (80 g
     * carbs)".
     */
    fun nearbyLatest(foods: String, carbs: Int): String = t("Zuletzt: $foods ($carbs g KH)", "Latest: $foods ($carbs g carbs)")
    /**
     * Title and description of the glycaemic index tooltip.
     */
    val tooltipGi: String get() = t("Glykämischer Index (GI)", "Glycaemic index (GI)")
    val tooltipGiDesc: String get() = t(
        "Zeigt, wie schnell die Kohlenhydrate den Blutzucker ansteigen lassen: hoch = schnell, niedrig = langsam.",
        "Shows how quickly the carbs raise blood glucose: high = fast, low = slow."
    )
    /**
     * Tooltips with a total; value is inserted as given.
     */
    fun tooltipKcal(value: Int): String = t("$value kcal insgesamt", "$value kcal in total")
    fun tooltipProteinTotal(value: Int): String = t("$value g Eiweiß insgesamt", "$value g protein in total")
    /**
     * Banner asking to check AI values before dosing.
     */
    val aiInfoBanner: String get() = t(
        "KI-Schätzungen können danebenliegen. Prüfe die Werte, bevor du Insulin abgibst.",
        "AI estimates can be off. Check the values before you dose insulin."
    )
    /**
     * Banner stating that analyses count toward the quota.
     */
    val nsCarbCamQuotaBanner: String get() = t(
        "Analysen über CarbCam werden auf dein Kontingent angerechnet.",
        "Analyses via CarbCam count towards your quota."
    )
    /**
     * Photo picker texts and the accepted types.
     */
    val addPhoto: String get() = t("Foto hinzufügen", "Add photo")
    val choosePhoto: String get() = t("Foto auswählen", "Choose photo")
    val photoTypesHint: String get() = t("JPG, PNG oder HEIC", "JPG, PNG or HEIC")
    /**
     * confText is inserted verbatim, e.g. one of the confidence labels.
     */
    fun aiConfidenceTooltip(confText: String): String = t("Sicherheit der KI: $confText", "AI confidence: $confText")
    /**
     * Four quick-adjustment texts; this object only supplies the wording.
     */
    val suggestBigger: String get() = t("Portion größer", "Bigger portion")
    val suggestSmaller: String get() = t("Portion kleiner", "Smaller portion")
    val suggestMoreSauce: String get() = t("Mehr Soße", "More sauce")
    val suggestNoRice: String get() = t("Ohne Reis", "No rice")
    /**
     * Puts the close hint on a new line after msg through the embedded line break.
     */
    fun errorTapToClose(msg: String): String = t("$msg\n(Tippen zum Schließen)", "$msg\n(Tap to close)")
    /**
     * Third set of three confidence labels, each paired with an explanation below.
     */
    val confLabelSure: String get() = t("Sicher", "Sure")
    val confLabelMedium: String get() = t("Mittel", "Medium")
    val confLabelUnsure: String get() = t("Unsicher", "Unsure")
    val confExplHigh: String get() = t(
        "Die KI hat die Lebensmittel gut erkannt. Die Schätzung ist meist zuverlässig.",
        "The AI recognised the foods well. The estimate is usually reliable."
    )
    val confExplMedium: String get() = t(
        "Die KI ist sich nicht ganz sicher. Prüfe Lebensmittel und Mengen.",
        "The AI is not entirely sure. Check the foods and amounts."
    )
    val confExplLow: String get() = t(
        "Die KI ist unsicher. Bitte prüfe und korrigiere die Werte sorgfältig.",
        "The AI is unsure. Please check and correct the values carefully."
    )
    /**
     * Progress text of the comparison analysis.
     */
    val compareAnalysisRunning: String get() = t("Vergleichsanalyse läuft …", "Comparison analysis running …")
    /**
     * Short labels paired with the privacy bodies: feedback, treatments, foods and deleting
     * treatments.
     */
    val privFeedbackLabel: String get() = t("Feedback", "Feedback")
    val privTreatmentsLabel: String get() = t("Behandlungen", "Treatments")
    val privFoodsLabel: String get() = t("Lebensmittel", "Foods")
    val privTreatmentDeleteLabel: String get() = t("Löschen von Behandlungen", "Deleting treatments")
    /**
     * Labels of the barcode lookup and the nutrient database.
     */
    val privOffLabel: String get() = t("Offene Produktdatenbank (Barcode)", "Open product database (barcode)")
    val privUsdaLabel: String get() = t("USDA-Nährwertdatenbank", "USDA nutrient database")
    /**
     * Label and body of the on-device barcode recognition; the body states that the image stays on
     * the device.
     */
    val privMlKitBarcodeLabel: String get() = t("Barcode-Erkennung", "Barcode recognition")
    val privMlKitBarcodeBody: String get() = t(
        "Barcodes werden direkt auf dem Gerät erkannt. Das Kamerabild verlässt dafür dein Gerät nicht.",
        "Barcodes are recognised on the device. The camera image does not leave your device for this."
    )
    /**
     * Label and body of the on-device object detection.
     */
    val privMlKitObjectLabel: String get() = t("Objekterkennung", "Object detection")
    val privMlKitObjectBody: String get() = t(
        "Lebensmittel im Bild werden auf dem Gerät vorab erkannt. Dabei werden keine Daten gesendet.",
        "Foods in the image are pre-detected on the device. No data is sent for this."
    )
    /**
     * Label and body of the local database.
     */
    val privRoomDbLabel: String get() = t("Lokale Datenbank", "Local database")
    val privRoomDbBody: String get() = t(
        "Mahlzeiten, Feedback und Zwischenergebnisse werden in einer Datenbank auf deinem Gerät gespeichert.",
        "Meals, feedback and cached results are stored in a database on your device."
    )
    /**
     * Labels of settings and the install ID.
     */
    val privSettingsLabel: String get() = t("Einstellungen", "Settings")
    val privInstallIdLabel: String get() = t("Installations-ID", "Installation ID")
    /**
     * Longer privacy bodies that sit beside the shorter ones above; each is its own key, so long
     * and short wording can differ.
     */
    val privFeedbackBodyFull: String get() = t(
        "Wenn du Feedback sendest, werden dein Text, das Analyseergebnis und auf Wunsch das Foto und deine E-Mail-Adresse an unseren Server übertragen. Du kannst gesendetes Feedback jederzeit löschen.",
        "When you send feedback, your text, the analysis result and, if you choose, the photo and your email address are sent to our server. You can delete sent feedback at any time."
    )
    val privTreatmentsBodyFull: String get() = t(
        "Gespeicherte Mahlzeiten werden als Behandlungen mit KH, Uhrzeit und Notiz in dein Nightscout geschrieben. CarbCam liest von dort auch Bolus- und KH-Einträge, um den Verlauf anzuzeigen.",
        "Saved meals are written to your Nightscout as treatments with carbs, time and note. CarbCam also reads bolus and carb entries from there to show the history."
    )
    val privFoodsBodyFull: String get() = t(
        "Erkannte Lebensmittel mit Mengen und Nährwerten werden zusammen mit der Mahlzeit in deinem Nightscout gespeichert.",
        "Recognised foods with amounts and nutrients are stored with the meal in your Nightscout."
    )
    val privTreatmentDeleteBody: String get() = t(
        "Wenn du eine Mahlzeit löschst, entfernt CarbCam auch den zugehörigen Eintrag aus deinem Nightscout.",
        "When you delete a meal, CarbCam also removes the matching entry from your Nightscout."
    )
    val privOffBodyFull: String get() = t(
        "Beim Scannen eines Barcodes wird nur die Barcode-Nummer an eine offene Produktdatenbank gesendet, um die Nährwerte abzurufen. Es werden keine persönlichen Daten übertragen.",
        "When you scan a barcode, only the barcode number is sent to an open product database to look up the nutrients. No personal data is sent."
    )
    val privUsdaBodyFull: String get() = t(
        "Für einzelne Lebensmittel können Nährwerte aus der USDA-Datenbank abgefragt werden. Dabei wird nur der Name des Lebensmittels gesendet.",
        "Nutrients for single foods can be looked up in the USDA database. Only the name of the food is sent."
    )
    val privPhotoCacheBodyFull: String get() = t(
        "Fotos deiner Mahlzeiten werden lokal auf dem Gerät zwischengespeichert, damit du sie im Verlauf sehen kannst. Alte Fotos werden automatisch gelöscht.",
        "Photos of your meals are cached locally on the device so you can see them in the history. Old photos are deleted automatically."
    )
    val privSettingsBodyFull: String get() = t(
        "Deine Einstellungen, z. B. Nightscout-Adresse, API-Secret und Sprache, werden nur auf deinem Gerät gespeichert.",
        "Your settings, such as Nightscout address, API secret and language, are stored only on your device."
    )
    val privInstallIdBodyFull: String get() = t(
        "Eine zufällige Installations-ID ordnet Analysen und Kontingent deinem Gerät zu. Sie enthält keine persönlichen Daten und ändert sich bei einer Neuinstallation.",
        "A random installation ID links analyses and quota to your device. It contains no personal data and changes when you reinstall the app."
    )
    /**
     * Heading and explanation of the own key, stating that the app's server is not involved.
     */
    val privByokSectionTitle: String get() = t("Eigener API-Schlüssel", "Your own API key")
    val privByokExplanation: String get() = t(
        "Mit deinem eigenen API-Schlüssel gehen Fotos direkt vom Gerät an den gewählten KI-Anbieter. Unser Server ist dabei nicht beteiligt; es gelten die Datenschutzbedingungen des Anbieters.",
        "With your own API key, photos go directly from your device to the AI provider you chose. Our server is not involved; the provider's privacy terms apply."
    )
    /**
     * Note that the server step can be skipped.
     */
    val noNightscoutHint: String get() = t(
        "Kein Nightscout? Kein Problem – du kannst diesen Schritt überspringen und CarbCam auch ohne nutzen.",
        "No Nightscout? No problem – you can skip this step and use CarbCam without it."
    )
    /**
     * page and total are inserted as given, e.g. 1 and 3 give "Photo 1 of 3 – swipe to browse".
     */
    fun photoPagerHint(page: Int, total: Int): String = t("Foto $page von $total – wischen zum Blättern", "Photo $page of $total – swipe to browse")
    /**
     * carbsG is inserted as given, e.g. 45 gives "Copy 45 g and open AAPS".
     */
    fun copyAndOpenAaps(carbsG: Int): String = t("$carbsG g kopieren und AAPS öffnen", "Copy $carbsG g and open AAPS")
    /**
     * Chooses wording by the sign of relMin, the minutes of a treatment relative to the meal.
     */
    fun treatmentTimeLabel(relMin: Int): String = when {
        // Positive values stay as they are: 20 gives "20 min after the meal".
        relMin > 0 -> t("$relMin min nach dem Essen", "$relMin min after the meal")
        // Negative values are negated for display: -15 gives "15 min before the meal"; exactly 0
        // falls to "at the meal".
        relMin < 0 -> t("${-relMin} min vor dem Essen", "${-relMin} min before the meal")
        else -> t("zum Essen", "at the meal")
    }
    /**
     * Labels for marking a food as correct or wrong in feedback.
     */
    val feedbackItemOk: String get() = t("Richtig", "Correct")
    val feedbackItemError: String get() = t("Falsch", "Wrong")
    /**
     * Notice that a similar photo was found and its cached result is used.
     */
    val cacheHitPhashFuzzy: String get() = t(
        "Ähnliches Foto erkannt – Ergebnis aus dem Zwischenspeicher",
        "Similar photo detected – result taken from cache"
    )
    /**
     * Tooltip for extra carb entries after a meal on the graph.
     */
    val bgGraphCarbCorrectionsTooltip: String get() = t(
        "Zusätzliche KH-Einträge nach der Mahlzeit, z. B. Korrekturen bei niedrigem BZ",
        "Extra carb entries after the meal, e.g. corrections for low BG"
    )
    /**
     * Note field placeholder in edit mode.
     */
    val editModeNoteHint: String get() = t("Notiz zur Mahlzeit (optional)", "Note for this meal (optional)")
    /**
     * Singular only for exactly 1; 0 gives "0 meals moved to Nightscout".
     */
    fun nsMigrationDoneToast(count: Int): String = t(
        if (count == 1) "1 Mahlzeit zu Nightscout übertragen" else "$count Mahlzeiten zu Nightscout übertragen",
        if (count == 1) "1 meal moved to Nightscout" else "$count meals moved to Nightscout"
    )
    /**
     * Placeholders for category, model name, user name, email, name and API key.
     */
    val placeholderMealCategoryExample: String get() = t("z. B. Frühstück", "e.g. Breakfast")
    val placeholderAiModelExample: String get() = t("z. B. Modellname", "e.g. model name")
    val placeholderNsUsername: String get() = t("Benutzername", "Username")
    val placeholderEmail: String get() = t("deine@email.de", "you@example.com")
    val placeholderName: String get() = t("Name", "Name")
    val placeholderApiKey: String get() = t("API-Schlüssel einfügen", "Paste API key")
    /**
     * Labels of purchase types: credit, bonus and a support credit.
     */
    val purchaseTypeCredit: String get() = t("Guthaben", "Credit")
    val purchaseTypeBonus: String get() = t("Bonus", "Bonus")
    val purchaseTypeAdmin: String get() = t("Gutschrift (Support)", "Credit (support)")
    /**
     * remaining is inserted as given, with no singular form; analysesLeftRemaining above handles 1
     * separately.
     */
    fun remainingOnly(remaining: Int): String = t("Noch $remaining Analysen übrig", "$remaining analyses left")
    /**
     * Short error label.
     */
    val errorShort: String get() = t("Fehler", "Error")

    /**
     * Three glycaemic index labels.
     */
    val giHigh: String get() = t("GI hoch", "High GI")
    val giMedium: String get() = t("GI mittel", "Medium GI")
    val giLow: String get() = t("GI niedrig", "Low GI")
    /**
     * Title of the curve; the function below adds the date and carbs.
     */
    val bgCurveTitle: String get() = t("BZ-Verlauf", "BG curve")
    /**
     * date arrives formatted by the caller and carbs as grams, e.g. 60 gives "BG curve · <date> ·
     * 60 g carbs".
     */
    fun bgCurveHeader(date: String, carbs: Int): String = t("BZ-Verlauf · $date · $carbs g KH", "BG curve · $date · $carbs g carbs")
    /**
     * Header of the absorption curve and the "(estimate)" suffix.
     */
    val absorptionCurveHeader: String get() = t("Aufnahmekurve", "Absorption curve")
    val estimateInParens: String get() = t("(Schätzung)", "(estimate)")
    /**
     * Label of clock time and the title of the date and time picker.
     */
    val clockTimeLabel: String get() = t("Uhrzeit", "Time")
    val dateTimePickerTitle: String get() = t("Datum & Uhrzeit wählen", "Choose date & time")
    /**
     * grams and minutes are inserted as given, e.g. 20 and 120 give "FPE 20 g from 120 min".
     */
    fun fpeFromMinutes(grams: Int, minutes: Int): String = t("FPE $grams g ab $minutes min", "FPE $grams g from $minutes min")
    /**
     * Total tooltips; g is inserted as given.
     */
    fun fatTotalTooltip(g: Int): String = t("Fett gesamt: $g g", "Total fat: $g g")
    fun carbsTotalTooltip(g: Int): String = t("Kohlenhydrate gesamt: $g g", "Total carbs: $g g")
    /**
     * "All" options of the time range and category filters.
     */
    val timeRangeAll: String get() = t("Alle", "All")
    val categoryAll: String get() = t("Alle Kategorien", "All categories")
    /**
     * count in parentheses, e.g. 14 gives "Map (14)".
     */
    fun mapTitleWithCount(count: Int): String = t("Karte ($count)", "Map ($count)")
    /**
     * Fourth set of confidence labels, with the same words as confLabel* above.
     */
    val confLevelSure: String get() = t("Sicher", "Sure")
    val confLevelMedium: String get() = t("Mittel", "Medium")
    val confLevelUnsure: String get() = t("Unsicher", "Unsure")
    /**
     * Correction labels and the short source labels for the user and the AI.
     */
    val correctBtn: String get() = t("Korrigieren", "Correct")
    val userCorrectionsLabel: String get() = t("Deine Korrekturen", "Your corrections")
    val srcYou: String get() = t("Du", "You")
    val srcAi: String get() = t("KI", "AI")
    /**
     * Texts of the weekend versus weekday comparison: title and the two column names.
     */
    val weekdayPatternTitle: String get() = t("Wochenende vs. Werktage", "Weekend vs. weekdays")
    val weekdayPatternColWE: String get() = t("Wochenende", "Weekend")
    val weekdayPatternColWeek: String get() = t("Werktage", "Weekdays")
    /**
     * Title of the info text explaining the calculation.
     */
    val weekdayPatternInfoTitle: String get() = t("Wie wird das berechnet?", "How is this calculated?")
    /**
     * The 15 % and two-day thresholds appear only as prose; no comparison is made in this object,
     * so editing the text changes no behaviour.
     */
    val weekdayPatternInfoMethod: String get() = t(
        "Verglichen werden die Tagesdurchschnitte am Wochenende (Sa/So) und an Werktagen (Mo–Fr). Es zählen nur Tage mit mindestens einer Mahlzeit. Ein Muster wird ab 15 % Unterschied und mindestens 2 Tagen je Gruppe angezeigt.",
        "Daily averages on weekends (Sat/Sun) are compared with weekdays (Mon–Fri). Only days with at least one meal count. A pattern is shown from a 15% difference and at least 2 days per group."
    )
    /**
     * unit follows each number without a space; "Weekend", 8, 960, 120, "g" gives "Weekend: 8 days
     * · total 960g · avg 120g per day".
     */
    fun weekdayPatternInfoBucket(name: String, days: Int, sum: Int, avg: Int, unit: String): String = t(
        "$name: $days Tage · Summe $sum$unit · Ø $avg$unit pro Tag",
        "$name: $days days · total $sum$unit · avg $avg$unit per day"
    )
    /**
     * higher and lower are bucket names and pct the difference; "Weekend", "Weekdays", 20 gives
     * "Weekend is 20% above Weekdays", while German writes "20 %" with a space.
     */
    fun weekdayPatternInfoDelta(higher: String, lower: String, pct: Int): String = t(
        "$higher liegt $pct % über $lower",
        "$higher is $pct% above $lower"
    )
    /**
     * Starts with a space, so it attaches directly after the delta line.
     */
    val weekdayPatternInfoNotSignificant: String get() = t(" (nicht signifikant)", " (not significant)")
    /**
     * Label of the relative view.
     */
    val relativeLabel: String get() = t("Relativ", "Relative")
    /**
     * Barcode notice and action with titles of their own; barcodeDetected and barcodeUse above
     * hold the same words.
     */
    val barcodeDetectedTitle: String get() = t("Barcode erkannt", "Barcode detected")
    val barcodeUseButton: String get() = t("Barcode verwenden", "Use barcode")
    /**
     * Fallback name for a product without one, and the empty photo label.
     */
    val productFallbackName: String get() = t("Unbekanntes Produkt", "Unknown product")
    val noPhotosLabel: String get() = t("Keine Fotos", "No photos")
    /**
     * Labels of the treatment detail: bolus kinds, insulin, time, type, manual and automatic,
     * temporary basal and its amount, rate, start, end and duration.
     */
    val treatmentBolusTitle: String get() = t("Bolus", "Bolus")
    val treatmentSmbBolusTitle: String get() = t("SMB-Bolus", "SMB bolus")
    val treatmentInsulin: String get() = t("Insulin", "Insulin")
    val treatmentTime: String get() = t("Zeit", "Time")
    val treatmentType: String get() = t("Art", "Type")
    val treatmentManual: String get() = t("Manuell", "Manual")
    val treatmentSmbAutomatic: String get() = t("SMB (automatisch)", "SMB (automatic)")
    val treatmentTempBasalRate: String get() = t("Temporäre Basalrate", "Temporary basal rate")
    val treatmentAmount: String get() = t("Menge", "Amount")
    val treatmentRate: String get() = t("Rate", "Rate")
    val treatmentStart: String get() = t("Beginn", "Start")
    val treatmentEnd: String get() = t("Ende", "End")
    val treatmentDuration: String get() = t("Dauer", "Duration")
    /**
     * Settings labels for the pro analysis and loading the graph from the server cache.
     */
    val settingsProAnalyseLabel: String get() = t("Pro-Analyse", "Pro analysis")
    val settingsBgGraphServerCacheLabel: String get() = t("BZ-Graph aus Server-Cache laden", "Load BG graph from server cache")
    /**
     * Row labels of the connection test: status, treatments, glucose entries and write access.
     */
    val nsTestRowStatus: String get() = t("Status", "Status")
    val nsTestRowTreatments: String get() = t("Behandlungen", "Treatments")
    val nsTestRowEntries: String get() = t("BZ-Werte", "BG entries")
    val nsTestRowWrite: String get() = t("Schreibzugriff", "Write access")
    /**
     * Current-meal label for comparisons and the support label.
     */
    val compareCurrentLabel: String get() = t("Aktuell", "Current")
    val supportLabel: String get() = t("Support", "Support")
    /**
     * All four values are inserted verbatim; English wraps the food name in curly quotes and
     * German in „…“. "Rice", 40, 28 and a source name give "“Rice” (cooked): the AI estimates 40 g
     * carbs, <source> lists 28 g."
     */
    fun cookedConflictHint(foodName: String, kiCarbsG: Int, dbCarbsG: Int, source: String): String = t(
        "„$foodName“ (gegart): Die KI schätzt $kiCarbsG g KH, laut $source sind es $dbCarbsG g.",
        "“$foodName” (cooked): the AI estimates $kiCarbsG g carbs, $source lists $dbCarbsG g."
    )
    /**
     * Actions of the cooked-food hint: use the value or dismiss it.
     */
    val cookedConflictApply: String get() = t("Wert übernehmen", "Use this value")
    val cookedConflictDismiss: String get() = t("Ignorieren", "Dismiss")
    /**
     * Texts of the home place setting: title, hint, set from the current location, remove, not
     * set, radius, set on map and the map hint.
     */
    val restaurantHomeTitle: String get() = t("Zuhause", "Home location")
    val restaurantHomeHint: String get() = t(
        "In der Nähe deines Zuhauses werden keine Restaurant-Erinnerungen angezeigt.",
        "No restaurant reminders are shown near your home."
    )
    val restaurantHomeSetCurrent: String get() = t("Aktuellen Standort als Zuhause setzen", "Use current location as home")
    val restaurantHomeClear: String get() = t("Zuhause entfernen", "Remove home location")
    val restaurantHomeNotSet: String get() = t("Nicht festgelegt", "Not set")
    val restaurantHomeRadiusLabel: String get() = t("Radius", "Radius")
    val restaurantHomeSetOnMap: String get() = t("Auf der Karte festlegen", "Set on map")
    val restaurantHomeMapHint: String get() = t(
        "Tippe auf die Karte, um dein Zuhause zu markieren.",
        "Tap the map to mark your home."
    )
    /**
     * On and off labels of switches.
     */
    val toggleOn: String get() = t("An", "On")
    val toggleOff: String get() = t("Aus", "Off")
    /**
     * One-letter day and year abbreviations, then the lowercase plural day word.
     */
    val dayLetterShort: String get() = t("T", "d")
    val yearLetterShort: String get() = t("J", "y")
    val days: String get() = t("Tage", "days")
    /**
     * Shown when the provider rejects the user's key.
     */
    val aiAuthFail: String get() = t(
        "Der KI-Anbieter hat deinen API-Schlüssel abgelehnt. Bitte prüfe ihn in den Einstellungen.",
        "The AI provider rejected your API key. Please check it in the settings."
    )
    /**
     * Starts and ends with a space, so it can join a preceding sentence and the note that follows
     * without extra spacing.
     */
    val aiHintAdditionalSuffix: String get() = t(" Zusätzlicher Hinweis: ", " Additional note: ")
    /**
     * Carb abbreviation used inside a hint; the English variant is the lowercase word.
     */
    val aiHintCarbsAbbrev: String get() = t("KH", "carbs")
    /**
     * Contains the literal token {0}, left for the caller to replace with the corrected food list;
     * both variants must keep it.
     */
    val aiHintCorrectionFormat: String get() = t(
        "Der Benutzer hat die Lebensmittel korrigiert: {0}. Verwende genau diese Lebensmittel, Mengen und KH-Werte.",
        "The user corrected the foods: {0}. Use exactly these foods, amounts and carb values."
    )
    /**
     * Worded as an instruction sentence rather than a screen label.
     */
    val aiHintNutritionTable: String get() = t(
        "Das Foto zeigt die Nährwerttabelle des Produkts. Lies die Kohlenhydrate daraus ab und übernimm die Werte exakt.",
        "The photo shows the product's nutrition table. Read the carbohydrates from it and use the values exactly."
    )
    /**
     * Provider errors: model unavailable, overloaded and rate limited; the last two ask the user
     * to retry shortly.
     */
    val aiModelUnavailable: String get() = t(
        "Das gewählte KI-Modell ist nicht mehr verfügbar. Bitte wähle in den Einstellungen ein anderes Modell.",
        "The selected AI model is no longer available. Please choose another model in the settings."
    )
    val aiOverloadedRetry: String get() = t(
        "Der KI-Anbieter ist gerade überlastet. Bitte versuche es gleich noch einmal.",
        "The AI provider is overloaded right now. Please try again in a moment."
    )
    val aiRateLimitRetry: String get() = t(
        "Zu viele Anfragen beim KI-Anbieter. Bitte warte kurz und versuche es erneut.",
        "Too many requests to the AI provider. Please wait a moment and try again."
    )
    /**
     * Range field labels: above, below, from and to; bgToLabel further down completes the set.
     */
    val bgAboveLabel: String get() = t("Über", "Above")
    val bgBelowLabel: String get() = t("Unter", "Below")
    val bgFromLabel: String get() = t("Von", "From")
    /**
     * Explains the green, amber and red coloring of glucose values; the limits are set by the
     * user.
     */
    val bgQualityInfo: String get() = t(
        "Lege fest, welche BZ-Werte als gut (grün) und noch akzeptabel (gelb) gelten. Werte außerhalb des akzeptablen Bereichs werden rot markiert.",
        "Choose which BG values count as good (green) and still acceptable (amber). Values outside the acceptable range are marked red."
    )
    /**
     * Headings of the two ranges.
     */
    val bgRangeGoodHeader: String get() = t("Zielbereich", "Target range")
    val bgRangeOkHeader: String get() = t("Akzeptabler Bereich", "Acceptable range")
    /**
     * Explains which treatments are counted in the assessment window, including net insulin from
     * temporary basal rates.
     */
    val bgStatsTreatmentsInfo: String get() = t(
        "Behandlungen im Bewertungsfenster: Bolus-Insulin, zusätzlich gegessene Kohlenhydrate und das Netto-Insulin aus temporären Basalraten (mehr oder weniger als die normale Basalrate).",
        "Treatments within the assessment window: bolus insulin, additional carbs eaten and the net insulin from temporary basal rates (more or less than the normal basal rate)."
    )
    val bgToLabel: String get() = t("Bis", "To")
    /**
     * Correction placeholder; English uses curly quotes and German „…“.
     */
    val correctionPlaceholder: String get() = t(
        "Was stimmt nicht? z. B. „Das ist Reis, keine Nudeln“",
        "What's wrong? e.g. “This is rice, not pasta”"
    )
    /**
     * Texts of the crash recovery screen: body, restart, send, send failed, sent and title.
     */
    val crashRecoveryBody: String get() = t(
        "Die App wurde beim letzten Mal unerwartet beendet. Sende uns den Fehlerbericht, damit wir das Problem beheben können, oder starte die App einfach neu.",
        "The app closed unexpectedly last time. Send us the error report so we can fix the problem, or simply restart the app."
    )
    val crashRecoveryRestart: String get() = t("App neu starten", "Restart app")
    val crashRecoverySend: String get() = t("Fehlerbericht senden", "Send error report")
    val crashRecoverySendFailed: String get() = t("Senden fehlgeschlagen – erneut versuchen", "Sending failed – try again")
    val crashRecoverySent: String get() = t("✓ Bericht gesendet", "✓ Report sent")
    val crashRecoveryTitle: String get() = t("Die App ist abgestürzt", "The app crashed")
    /**
     * total and goal are inserted as given, e.g. 210 and 180 give "Daily goal exceeded: 210 of 180
     * g carbs"; the check that the goal is exceeded is not made here.
     */
    fun dailyGoalCarbsWarning(total: Int, goal: Int): String = t(
        "Tagesziel überschritten: $total von $goal g KH",
        "Daily goal exceeded: $total of $goal g carbs"
    )
    /**
     * Header and connector for building the same message from pieces; dailyGoalOfConnector is only
     * the word between the two numbers.
     */
    val dailyGoalExceedHeader: String get() = t("Tagesziel überschritten:", "Daily goal exceeded:")
    /**
     * Same pattern in kcal.
     */
    fun dailyGoalKcalWarning(total: Int, goal: Int): String = t(
        "Tagesziel überschritten: $total von $goal kcal",
        "Daily goal exceeded: $total of $goal kcal"
    )
    val dailyGoalOfConnector: String get() = t("von", "of")
    /**
     * Server error messages: missing key, invalid key, generic failure, network, payload too
     * large, key required, provider unreachable, server busy and unauthorized.
     */
    val errApiKeyEmpty: String get() = t(
        "Es wurde kein API-Schlüssel übermittelt. Bitte trage deinen Schlüssel in den Einstellungen ein.",
        "No API key was sent. Please enter your key in the settings."
    )
    val errApiKeyInvalid: String get() = t(
        "Der API-Schlüssel ist ungültig. Bitte prüfe ihn in den Einstellungen.",
        "The API key is invalid. Please check it in the settings."
    )
    val errGenericServer: String get() = t(
        "Da ist etwas schiefgelaufen. Bitte versuche es später erneut.",
        "Something went wrong. Please try again later."
    )
    val errNetwork: String get() = t(
        "Keine Verbindung zum Server. Bitte prüfe deine Internetverbindung.",
        "Can't reach the server. Please check your internet connection."
    )
    val errPayloadTooLarge: String get() = t(
        "Die Fotos sind zu groß. Bitte versuche es mit weniger oder kleineren Fotos.",
        "The photos are too large. Please try fewer or smaller photos."
    )
    val errProviderKeyRequired: String get() = t(
        "Für diesen KI-Anbieter wird ein eigener API-Schlüssel benötigt. Bitte hinterlege ihn in den Einstellungen.",
        "This AI provider needs your own API key. Please add it in the settings."
    )
    val errProviderUnreachable: String get() = t(
        "Der KI-Anbieter ist gerade nicht erreichbar. Bitte versuche es später erneut.",
        "The AI provider can't be reached right now. Please try again later."
    )
    val errServerBusy: String get() = t(
        "Der Server ist gerade ausgelastet. Bitte versuche es in einem Moment erneut.",
        "The server is busy right now. Please try again in a moment."
    )
    val errUnauthorized: String get() = t(
        "Zugriff verweigert. Bitte prüfe deine Anmeldung in den Einstellungen.",
        "Access denied. Please check your sign-in in the settings."
    )
    /**
     * Insulin unit: German "IE", English "U".
     */
    val insulinUnit: String get() = t("IE", "U")
    /**
     * count is inserted as given.
     */
    fun loadingMoreMeals(count: Int): String = t(
        "$count weitere Mahlzeiten werden geladen …",
        "Loading $count more meals…"
    )
    /**
     * Start of the meal assessment texts: each figure has a label and a tooltip explaining how it
     * is measured.
     */
    val mealAssessmentBaseline: String get() = t("Ausgangswert", "Baseline")
    /**
     * The window between 30 and 5 minutes before the meal is stated only in text; the average is
     * computed elsewhere.
     */
    val mealAssessmentBaselineTip: String get() = t(
        "Durchschnittlicher BZ zwischen 30 und 5 Minuten vor der Mahlzeit.",
        "Average BG between 30 and 5 minutes before the meal."
    )
    /**
     * Bolus label and its tooltip about carbs covered according to the profile's carb ratio.
     */
    val mealAssessmentBolusLabel: String get() = t("Bolus", "Bolus")
    val mealAssessmentBolusTip: String get() = t(
        "Summe des Bolus-Insulins zur Mahlzeit. Darunter steht die KH-Menge, die dieser Bolus laut KH-Faktor in deinem Profil abdeckt.",
        "Total bolus insulin for the meal. Below it is the amount of carbs this bolus covers according to the carb ratio in your profile."
    )
    /**
     * Tooltip on how reliable the assessment is.
     */
    val mealAssessmentConfidenceTip: String get() = t(
        "Wie verlässlich die Bewertung ist. Sie steigt mit der Anzahl der BZ-Werte nach der Mahlzeit und mit der Höhe des Anstiegs.",
        "How reliable the assessment is. It increases with the number of BG readings after the meal and with the size of the rise."
    )
    /**
     * Correction label; its tooltip below needs a unit.
     */
    val mealAssessmentCorrectionLabel: String get() = t("Korrektur", "Correction")
    /**
     * Takes units as a parameter, which inside this function shadows the units field; the
     * threshold text comes from SharedBgUnits.threshold called with 180.0 and that argument, once
     * per language.
     */
    fun mealAssessmentCorrectionTip(units: String): String = t(
        "Insulin, das ab 30 Minuten nach der Mahlzeit nachgegeben wurde, bis der BZ wieder bei höchstens ${SharedBgUnits.threshold(180.0, units)} lag.",
        "Insulin given from 30 minutes after the meal until BG was back at or below ${SharedBgUnits.threshold(180.0, units)}."
    )
    /**
     * Label of the drop per insulin unit.
     */
    val mealAssessmentDropLabel: String get() = t("Abfall pro IE", "Drop per unit")
    /**
     * The unit suffix comes from SharedBgUnits.suffix for the passed units, not from the units
     * field.
     */
    fun mealAssessmentDropTip(units: String): String = t(
        "Wie stark der BZ von der Spitze bis 3–4 Stunden nach der Mahlzeit pro Insulineinheit gefallen ist, in ${SharedBgUnits.suffix(units)} pro IE.",
        "How far BG fell per unit of insulin from the peak to 3–4 hours after the meal, in ${SharedBgUnits.suffix(units)} per unit."
    )
    /**
     * Label and tooltip of bolus coverage; the tooltip says 100% means the bolus matches the
     * entered carbs.
     */
    val mealAssessmentEffBolusLabel: String get() = t("Bolus-Abdeckung", "Bolus coverage")
    val mealAssessmentEffBolusTip: String get() = t(
        "Anteil der Mahlzeiten-KH, den dein Bolus laut KH-Faktor abdeckt. 100 % bedeutet: Der Bolus passt genau zur eingetragenen KH-Menge.",
        "Share of the meal's carbs covered by your bolus according to your carb ratio. 100% means the bolus exactly matches the entered carbs."
    )
    /**
     * Label of the value after 3 to 4 hours.
     */
    val mealAssessmentEndLabel: String get() = t("Nach 3–4 h", "After 3–4 h")
    /**
     * Passes 180.0 with the units argument to SharedBgUnits.threshold for the in-range limit in
     * the text.
     */
    fun mealAssessmentEndTip(units: String): String = t(
        "Letzter BZ-Wert zwischen 3 und 4 Stunden nach der Mahlzeit. Bis ${SharedBgUnits.threshold(180.0, units)} gilt er als im Rahmen.",
        "Last BG reading between 3 and 4 hours after the meal. Up to ${SharedBgUnits.threshold(180.0, units)} counts as in range."
    )
    /**
     * Verdict label for a slow response.
     */
    val mealAssessmentLangsam: String get() = t("Langsame Wirkung", "Slow response")
    /**
     * grams is inserted as given.
     */
    fun mealAssessmentLateCarbsWarning(grams: Int): String = t(
        "Nach der Mahlzeit wurden noch $grams g KH gegessen – das kann die Bewertung verfälschen.",
        "$grams g of carbs were eaten after the meal – this may distort the assessment."
    )
    /**
     * Verdict label for a good match; peak label follows.
     */
    val mealAssessmentPasstGut: String get() = t("Passt gut", "Good match")
    val mealAssessmentPeakLabel: String get() = t("Spitze", "Peak")
    /**
     * Unit suffix again from SharedBgUnits.suffix for the passed units.
     */
    fun mealAssessmentPeakTip(units: String): String = t(
        "Höchster BZ-Wert innerhalb von 4 Stunden nach der Mahlzeit, in ${SharedBgUnits.suffix(units)}.",
        "Highest BG reading within 4 hours after the meal, in ${SharedBgUnits.suffix(units)}."
    )
    /**
     * Rise label; its tooltip below states the threshold for a good rise.
     */
    val mealAssessmentRiseLabel: String get() = t("Anstieg", "Rise")
    /**
     * Formats 30.0 with SharedBgUnits.format and appends SharedBgUnits.suffix, both for the passed
     * units, so the number and its unit are converted together.
     */
    fun mealAssessmentRiseTip(units: String): String = t(
        "Anstieg vom Ausgangswert bis zur Spitze. Weniger als ${SharedBgUnits.format(30.0, units)} ${SharedBgUnits.suffix(units)} gilt als gut.",
        "Rise from the baseline to the peak. Less than ${SharedBgUnits.format(30.0, units)} ${SharedBgUnits.suffix(units)} counts as good."
    )
    /**
     * Assessment title and the verdict labels for too little data, late bolus, too much bolus and
     * too little bolus.
     */
    val mealAssessmentTitle: String get() = t("Mahlzeit-Bewertung", "Meal assessment")
    val mealAssessmentUnzureichendeDaten: String get() = t("Zu wenig Daten", "Not enough data")
    val mealAssessmentZuSpaet: String get() = t("Zu spät gespritzt", "Bolus too late")
    val mealAssessmentZuViel: String get() = t("Zu viel Bolus", "Too much bolus")
    val mealAssessmentZuWenig: String get() = t("Zu wenig Bolus", "Not enough bolus")
    /**
     * Nearby view switches: back to map, list and map.
     */
    val nearbyBackToMap: String get() = t("Zurück zur Karte", "Back to map")
    val nearbyViewList: String get() = t("Liste", "List")
    val nearbyViewMap: String get() = t("Karte", "Map")
    /**
     * Shown when no supported diabetes app is found, with the system share as the fallback.
     */
    val noDiabetesApps: String get() = t(
        "Keine unterstützte Diabetes-App gefunden. Du kannst die Werte trotzdem über das System teilen.",
        "No supported diabetes app found. You can still share the values through the system."
    )
    /**
     * Server connection errors: invalid secret or token, unpaid hosting, server down and URL not
     * found.
     */
    val nsErrInvalidPassword: String get() = t(
        "Zugriff verweigert. Bitte prüfe dein API-Secret bzw. deinen Token.",
        "Access denied. Please check your API secret or token."
    )
    val nsErrNotPaid: String get() = t(
        "Der Hosting-Dienst meldet ein unbezahltes Konto. Bitte prüfe dein Hosting-Konto.",
        "The hosting service reports an unpaid account. Please check your hosting account."
    )
    val nsErrServerDown: String get() = t(
        "Der Server antwortet gerade nicht. Bitte versuche es später erneut.",
        "The server isn't responding right now. Please try again later."
    )
    val nsErrUrlNotFound: String get() = t(
        "Unter dieser Adresse wurde nichts gefunden. Bitte prüfe die URL.",
        "Nothing was found at this address. Please check the URL."
    )
    /**
     * Progress text of the connection test.
     */
    val nsTesting: String get() = t("Verbindung wird getestet …", "Testing connection…")
    /**
     * carbsG is inserted as given, e.g. 45 gives "Send 45 g carbs to…".
     */
    fun shareCarbsTo(carbsG: Int): String = t("$carbsG g KH senden an …", "Send $carbsG g carbs to…")
    /**
     * Tooltip explaining the accuracy score, where 100% means every estimate was taken unchanged.
     */
    val statsAccuracyTip: String get() = t(
        "Zeigt, wie oft und wie stark du die KH-Schätzung der KI korrigierst. 100 % bedeutet: Alle Schätzungen wurden unverändert übernommen. Je häufiger und größer die Korrekturen, desto niedriger der Wert.",
        "Shows how often and how much you correct the AI's carb estimate. 100% means every estimate was accepted unchanged. The more often and the larger the corrections, the lower the score."
    )
    /**
     * Labels of the bar detail: average per meal and share of day.
     */
    val statsBarDetailAvgPerMeal: String get() = t("Ø pro Mahlzeit", "Avg per meal")
    /**
     * count is inserted as given, with no singular form.
     */
    fun statsBarDetailCount(count: Int): String = t(
        "$count Mahlzeiten in diesem Zeitfenster",
        "$count meals in this time window"
    )
    val statsBarDetailDayShare: String get() = t("Anteil am Tag", "Share of day")
    /**
     * pct and nutrient are inserted verbatim; 35 and "carbs" give "35% of your daily carbs falls
     * in this time window", while German writes "35 %" with a space.
     */
    fun statsBarDetailPctExplain(pct: Int, nutrient: String): String = t(
        "$pct % deiner täglichen $nutrient entfallen auf dieses Zeitfenster.",
        "$pct% of your daily $nutrient falls in this time window."
    )
    /**
     * Label of the time window.
     */
    val statsBarDetailPeriod: String get() = t("Zeitfenster", "Time window")
    /**
     * count is inserted as given.
     */
    fun statsConsistencyAllTaken(count: Int): String = t(
        "Alle $count KI-Schätzungen unverändert übernommen",
        "All $count AI estimates accepted unchanged"
    )
    /**
     * sign is inserted as given right before meanDiffG; 3, 10, "+", 5 and 8 give "3 of 10
     * corrected · avg +5 g (±8 g)".
     */
    fun statsConsistencyCorrected(overrideCount: Int, sampleCount: Int, sign: String, meanDiffG: Int, meanAbsDiffG: Int): String = t(
        "$overrideCount von $sampleCount korrigiert · Ø $sign$meanDiffG g (±$meanAbsDiffG g)",
        "$overrideCount of $sampleCount corrected · avg $sign$meanDiffG g (±$meanAbsDiffG g)"
    )
    /**
     * pct is inserted as given; German writes a space before the percent sign.
     */
    fun statsConsistencyOverallLine(pct: Int): String = t("Gesamt: $pct %", "Overall: $pct%")
    /**
     * category is inserted verbatim after the colon.
     */
    fun statsConsistencyTitleCategory(category: String): String = t("KI-Genauigkeit: $category", "AI accuracy: $category")
    /**
     * Same texts as close above, under its own key.
     */
    val uiClose: String get() = t("Schließen", "Close")
    /**
     * Returns "de" only when lang is exactly "de" and "en" for any other value, so the result is
     * always one of those two codes.
     */
    fun websiteLang(): String = t("de", "en")

}
