/*
 * Renders a header row with a logo image beside two single-line texts: the device's name and a
 * system build label. HomeDeviceBanner reads the name from global settings and the label from
 * Build.DISPLAY on every composition. It lays the texts out in a Column that takes the width left
 * over after the avatar. HomeDeviceAvatar loads its drawable once per context and passes it to a
 * wrapped ImageView, using a second drawable when the first cannot be loaded.
 */
package dev.ralrolio.flymemod

import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import top.yukonga.miuix.kmp.theme.MiuixTheme

@Composable
fun HomeDeviceBanner() {
    val context = LocalContext.current
    // User-set device name, falling back to the model name when unset or blank
    val deviceName = Settings.Global.getString(context.contentResolver, "device_name")
        ?.takeIf { it.isNotBlank() }
        ?: Build.MODEL
    // The prefix is added only when the trimmed display string lacks "flyme" in any letter case,
    // so "ABC 10.5" becomes "Flyme ABC 10.5" while "flyme 10" is kept as is.
    val system = Build.DISPLAY.trim().let { display ->
        if (display.contains("flyme", ignoreCase = true)) {
            display
        } else {
            "Flyme $display"
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = FLUIX_ROW_HPADDING, top = 24.dp, end = FLUIX_ROW_HPADDING, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HomeDeviceAvatar()
        // weight(1f) gives the texts only the width left after the avatar, so long values end in
        // an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = FLUIX_ROW_HPADDING),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                text = deviceName,
                modifier = Modifier.fillMaxWidth(),
                style = MiuixTheme.textStyles.body1.copy(
                    color = MiuixTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Start,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            BasicText(
                text = system,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 2.dp),
                style = MiuixTheme.textStyles.body2.copy(
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Start,
                ),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun HomeDeviceAvatar() {
    val context = LocalContext.current
    // Keyed on context, so the drawable is looked up once per context rather than on every
    // recomposition; mutate() gives this instance its own state apart from other users of the same
    // resource.
    val logo = remember(context) {
        try {
            ContextCompat.getDrawable(context, R.drawable.home_device_flyme_logo)?.mutate()
        } catch (e: Resources.NotFoundException) {
            null
        }
    }

    // factory builds the ImageView once, while update runs after it and again on recomposition,
    // setting the drawable each time.
    AndroidView(
        factory = { viewContext ->
            ImageView(viewContext).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // The logo is hidden from accessibility services because the texts beside it carry
                // the information.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        },
        modifier = Modifier.size(40.dp, 43.2.dp),
        update = { imageView ->
            imageView.setImageDrawable(
                logo ?: ContextCompat.getDrawable(context, R.drawable.home_device_avatar_fallback),
            )
        },
    )
}
