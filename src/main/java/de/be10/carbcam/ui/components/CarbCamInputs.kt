/*
 * Provides the app's styled input widgets built on Compose foundation and Material 3.
 * CarbCamTextField draws a framed row with optional side labels around a BasicTextField, and a
 * shared FocusRequester lets a tap anywhere on the frame move focus into the field.
 * CarbCamPasswordField wraps CarbCamTextField with local visibility state and an icon button that
 * switches between masked and plain display. CarbCamToggle is a Material Switch recoloured from
 * CarbCamColors. Text state is hoisted, so callers own the value and must feed each change from
 * onValueChange back in.
 */
package de.be10.carbcam.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.be10.carbcam.ui.theme.CarbCamColors
import de.be10.carbcam.util.I18n

/**
 * Eingabezeile mit fester Höhe von 44dp:
 * Surface + 1dp Border + 10dp Eckenradius, 11dp Innen-Padding,
 * Text bzw. Platzhalter 15sp, Prefix/Suffix 14sp.
 */
@Composable
fun CarbCamTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    monospace: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingText: String? = null,
    trailingText: String? = null,
) {
    // A tap anywhere inside the bordered field area (including the leading/trailing
    // labels and the padding around the input itself) focuses the underlying
    // BasicTextField.
    val focusRequester = remember { FocusRequester() }
    // Remembered so the same source survives recomposition; it is passed to clickable with
    // indication = null, so tapping the frame shows no ripple.
    val interaction = remember { MutableInteractionSource() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(CarbCamColors.surfaceDim, RoundedCornerShape(10.dp))
            .border(1.dp, CarbCamColors.border, RoundedCornerShape(10.dp))
            .clickable(interactionSource = interaction, indication = null) {
                // Targets the requester that the focusRequester modifier attaches to the
                // BasicTextField below, so both must keep using this one instance.
                focusRequester.requestFocus()
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The horizontal padding sits inside the border, so the labels and the input all start
        // 11dp in from the frame edge.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp),
        ) {
            if (leadingText != null) {
                Text(leadingText, color = CarbCamColors.textMuted, fontSize = 14.sp)
            }
            // weight(1f) gives the input whatever width the labels leave. The 4dp gap is added on
            // both sides as soon as either label exists; with only trailingText set, the input
            // still gets 4dp on its left.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = if (leadingText == null && trailingText == null) 0.dp else 4.dp)
            ) {
                // The field shows only the value passed in; if the caller ignores onValueChange,
                // typed characters do not stick.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
                    textStyle = TextStyle(
                        color = if (monospace) CarbCamColors.accentBright else CarbCamColors.textPrimary,
                        fontSize = 15.sp,
                        fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(CarbCamColors.accentBright),
                    decorationBox = { innerTextField ->
                        if (value.isEmpty()) {
                            // Shown only while value is empty and drawn before innerTextField, so
                            // the cursor and any text render on top of it at the same 15sp size.
                            Text(placeholder, color = CarbCamColors.textVeryDim, fontSize = 15.sp)
                        }
                        innerTextField()
                    },
                )
            }
            if (trailingText != null) {
                Text(trailingText, color = CarbCamColors.textMuted, fontSize = 14.sp)
            }
        }
    }
}

/**
 * CarbCam-eigene API-Secret-Zeile mit Klartext-Toggle.
 */
@Composable
fun CarbCamPasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "API-Secret",
) {
    // Local remembered state that starts false, so the secret is masked on first display and again
    // whenever this composable re-enters composition.
    var visible by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier.fillMaxWidth()) {
        // Only the visual transformation changes with visibility; the value and the password
        // keyboard type stay the same either way.
        CarbCamTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
            monospace = false,
            keyboardType = KeyboardType.Password,
            modifier = Modifier.weight(1f),
            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        )
        // Flipping visible recomposes both the transformation above and this icon. The icon shows
        // the action a tap would take: VisibilityOff while plain text is shown, with the matching
        // a11yHide description.
        IconButton(onClick = { visible = !visible }) {
            Icon(
                imageVector = if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (visible) I18n.a11yHide else I18n.a11yShow,
                tint = CarbCamColors.textMuted,
            )
        }
    }
}

/** On/off switch in the app's colours, as the settings rows draw it. */
@Composable
fun CarbCamToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Checked uses a white thumb on the green accent track; unchecked uses a dim thumb on
    // surfaceDim with the strong border so the off track stays visible.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = CarbCamColors.accentGreen,
            uncheckedThumbColor = CarbCamColors.textDim,
            uncheckedTrackColor = CarbCamColors.surfaceDim,
            uncheckedBorderColor = CarbCamColors.borderStrong,
        ),
    )
}
