/*
 * Defines a fixed light color scheme and a small set of composables that share three private
 * colors and one bundled bold display font. PellenorTheme puts those colors into MaterialTheme for
 * its content. The buttons, wordmark, list row and load-state block set their colors directly
 * instead of reading them from the theme, so they look the same inside or outside PellenorTheme.
 * PellenorLoadState reuses the primary button for its retry action.
 */
package ru.pellenor.app.core.design

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pellenor.app.R

private val RacingOrange = Color(0xFFFF4A00)
private val RacingBlack = Color(0xFF000000)
private val RacingWhite = Color(0xFFFFFFFF)
/**
 * Only the bold face is registered in this family, and the wordmark asks for exactly that weight.
 */
private val DisplayTypeface = FontFamily(Font(R.font.oswald_bold, FontWeight.Bold))

@Composable
fun PellenorTheme(content: @Composable () -> Unit) {
    // Only the listed color roles are overridden; every other role keeps the lightColorScheme
    // default.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = RacingOrange,
            onPrimary = RacingBlack,
            secondary = RacingBlack,
            onSecondary = RacingWhite,
            background = RacingWhite,
            onBackground = RacingBlack,
            surface = RacingWhite,
            onSurface = RacingBlack,
        ),
        content = content,
    )
}

@Composable
fun PellenorWordmark(modifier: Modifier = Modifier) {
    // The color is fixed to white rather than taken from the theme, so callers must place the
    // wordmark on a contrasting background.
    Text(
        "PELLENOR",
        modifier = modifier,
        color = RacingWhite,
        fontSize = 23.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = DisplayTypeface,
        lineHeight = 28.sp,
        maxLines = 1
    )
}

@Composable
fun PellenorPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = RacingOrange, contentColor = RacingBlack),
        border = BorderStroke(1.dp, RacingBlack),
    ) {
        // The label is upper-cased when drawn, so callers pass normal case; for example
        // "Повторить" is shown as "ПОВТОРИТЬ".
        Text(text.uppercase(), fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
    }
}

@Composable
fun PellenorSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Height, shape, border and label styling match the primary button; only the container and
    // content colors differ.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = RacingBlack, contentColor = RacingWhite),
        border = BorderStroke(1.dp, RacingBlack),
    ) {
        Text(text.uppercase(), fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp)
    }
}

@Composable
fun PellenorListRow(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = RacingBlack, fontWeight = FontWeight.Bold)
        // With a null subtitle the row holds just the title, and the 48dp minimum height still
        // applies.
        if (subtitle != null) {
            // The subtitle uses the same black at 72% opacity, so it reads as secondary to the
            // title.
            Text(subtitle, color = RacingBlack.copy(alpha = 0.72f))
        }
    }
}

@Composable
fun PellenorLoadState(state: State, onRetry: () -> Unit = {}, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        when (state) {
            State.Loading -> CircularProgressIndicator(modifier = Modifier.size(28.dp), color = RacingOrange)
            State.Empty -> Text("ПОКА НЕТ ДАННЫХ", color = RacingBlack, fontWeight = FontWeight.Bold)
            State.Error -> {
                Text("НЕ УДАЛОСЬ ЗАГРУЗИТЬ", color = RacingBlack, fontWeight = FontWeight.Bold)
                // onRetry defaults to an empty lambda, so this button does nothing unless the
                // caller passes a handler.
                PellenorPrimaryButton("Повторить", onRetry)
            }
        }
    }
}
