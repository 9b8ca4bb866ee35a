/*
 * shows a full-screen onboarding card for choosing the app language. a local selection starts from
 * initialLang and changes each time a row from SharedI18n.availableLanguagesSorted is tapped. the
 * confirm button hands that selection to onDone. the skip button also calls onDone, so the caller
 * gets exactly one callback either way and decides what happens next.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.shared.util.SharedI18n
import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * sprachwahl-karte fürs onboarding. listet alle verfügbaren sprachen; mit
 * bestätigen wird der gewählte sprachcode an [onDone] übergeben, mit
 * überspringen immer "en". ist [initialLang] leer, ist "en" vorausgewählt.
 */
@Composable
fun LanguagePickerOnboarding(
    initialLang: String,
    onDone: (String) -> Unit
) {
    // remember has no key, so initialLang is read only on first composition; a later change to
    // initialLang does not reset a choice already made. ifBlank also catches whitespace, so "  "
    // becomes "en". a code that matches no listed language highlights no row, but confirming still
    // passes it on unchanged.
    var selected by remember { mutableStateOf(initialLang.ifBlank { "en" }) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CarbCamColors.background)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // this spacer and the closing one both have weight 1f, while the list has 3f. leftover
        // height is therefore split 1:3:1, so the list gets 60% and the block stays vertically
        // centred.
        Spacer(Modifier.weight(1f))
        Text("🌐", fontSize = 56.sp)
        Spacer(Modifier.height(8.dp))
        Text(
            "CarbCam",
            fontWeight = FontWeight.Black,
            fontSize = 28.sp,
            color = CarbCamColors.accentBright
        )
        Spacer(Modifier.height(8.dp))
        // this prompt is written in several languages and not taken from I18n, so it reads the
        // same whatever language is currently active.
        Text(
            "Choose language · Sprache wählen · Idioma · Langue · Język · Taal · שפה",
            color = CarbCamColors.textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(20.dp))
        // die sprachliste ist innerhalb des verfügbaren platzes scrollbar
        // (verticalScroll), statt den platz des bestätigen-buttons zu verdrängen —
        // und bekommt dafür den größten gewichte-anteil.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(3f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (lang in SharedI18n.availableLanguagesSorted) {
                // rows are matched by code, not by label, so at most one row is highlighted when
                // the codes are unique.
                val isSelected = selected == lang.code
                // ausgewählte zeile: rahmen in accentBright (2.dp), leichte
                // hintergrundtönung und check-icon.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (isSelected) CarbCamColors.accentBright.copy(alpha = 0.12f)
                            else CarbCamColors.surfaceDim,
                            RoundedCornerShape(10.dp)
                        )
                        .border(
                            width = if (isSelected) 2.dp else 1.dp,
                            color = if (isSelected) CarbCamColors.accentBright else CarbCamColors.border,
                            shape = RoundedCornerShape(10.dp)
                        )
                        .clickable { selected = lang.code }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the label take all remaining width, which pushes the check
                    // icon to the right edge even for short labels.
                    Text(lang.label, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold, fontSize = 17.sp, color = CarbCamColors.textPrimary)
                    if (isSelected) {
                        // contentDescription is null, so accessibility services announce only the
                        // row label and not the icon.
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            tint = CarbCamColors.accentBright
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // the lambda reads selected when the button is clicked, so the last tapped row is what
        // onDone receives.
        CarbCamPrimaryButton(
            text = I18n.ok,
            onClick = { onDone(selected) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        // this ignores both selected and initialLang, so a row tapped before skipping is
        // discarded.
        TextButton(onClick = { onDone("en") }) {
            Text("Skip · Später · Pomiń · Sla over · דלג")
        }
        // this mirrors the top spacer so the free space above and below the content stays equal.
        Spacer(Modifier.weight(1f))
    }
}
