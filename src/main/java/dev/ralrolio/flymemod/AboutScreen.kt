/*
 * Builds the About page and the open-source licenses page as Compose screens. AboutScreen lays out
 * cards of tappable rows. Most rows go through AboutLinkRow, which passes its url to
 * openAboutLink, while the licenses row calls the onOpenLicenses callback so the caller handles
 * navigation. OpenSourceScreen reads every component's license text from app assets in one
 * background pass and keeps it in a map keyed by component name. It shows a loading title until
 * that map is set. Both screens share the same scaffold, top bar and overscroll-then-scroll column
 * arrangement.
 */
package dev.ralrolio.flymemod

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.ChevronForward
import top.yukonga.miuix.kmp.theme.MiuixTheme

const val ABOUT_PAGE = "about"
const val LICENSES_PAGE = "open_source"

private const val PROJECT_URL = "https://developer.example/flyme-mod"
private const val DEVELOPER_URL = "https://developer.example"

/**
 * Ordered list of credited components; the licenses screen renders its cards in exactly this
 * order. Each entry's name is also the key of the loaded license map, so names must stay unique:
 * two entries with the same name would collapse into one map entry, and both cards would show the
 * later text. Asset paths are relative to the app's assets root. An entry with several paths shows
 * their texts in the listed order.
 */
private val OPEN_SOURCE_COMPONENTS = listOf(
    OpenSourceComponent("Miuix", "https://github.com/compose-miuix-ui/miuix", "licenses/Apache-2.0"),
    OpenSourceComponent("COUI Icons", "https://github.com/suqi8/coui", "licenses/coui-LICENSE"),
    OpenSourceComponent(
        "AndroidX / Jetpack Compose",
        "https://android.googlesource.com/platform/frameworks/support/",
        "licenses/androidx-NOTICE",
        "licenses/Apache-2.0",
    ),
    OpenSourceComponent(
        "Kotlin / kotlinx / Compose Multiplatform",
        "https://github.com/JetBrains/kotlin",
        "licenses/kotlin-NOTICE",
        "licenses/Apache-2.0",
    ),
    OpenSourceComponent(
        "libxposed",
        "https://github.com/libxposed/service",
        "licenses/libxposed-NOTICE",
        "licenses/Apache-2.0",
    ),
    OpenSourceComponent(
        "LLVM libc++ / libc++abi",
        "https://github.com/llvm/llvm-project",
        "licenses/native-NOTICE",
        "licenses/llvm-libc++-NOTICE",
        "licenses/llvm-libc++abi-NOTICE",
    ),
    OpenSourceComponent("Noto 3D", "https://github.com/googlefonts/noto-emoji", "licenses/noto-3d-OFL.txt"),
    OpenSourceComponent(
        "Twemoji",
        "https://github.com/twitter/twemoji",
        "licenses/twemoji-NOTICE",
        "licenses/twemoji-LICENSE-GRAPHICS",
    ),
    OpenSourceComponent(
        "ColorBlendr — Tuned OLED Black",
        "https://github.com/Mahmud0808/ColorBlendr-Themes",
        "monet/ColorBlendr-LICENSE",
    ),
    OpenSourceComponent("Inter", "https://github.com/rsms/inter", "clock_fonts/inter-OFL.txt"),
    OpenSourceComponent("Lato", "https://github.com/latofonts/lato-source", "clock_fonts/lato-OFL.txt"),
    OpenSourceComponent("Manrope", "https://github.com/googlefonts/manrope", "clock_fonts/manrope-OFL.txt"),
    OpenSourceComponent("Rubik", "https://github.com/googlefonts/rubik", "clock_fonts/rubik-OFL.txt"),
    OpenSourceComponent(
        "Cascadia Code",
        "https://github.com/microsoft/cascadia-code",
        "system_fonts/cascadia-OFL.txt",
    ),
    OpenSourceComponent("Fira Code", "https://github.com/tonsky/FiraCode", "system_fonts/fira-OFL.txt"),
    OpenSourceComponent(
        "JetBrains Mono",
        "https://github.com/JetBrains/JetBrainsMono",
        "system_fonts/jetbrains-OFL.txt",
    ),
    OpenSourceComponent(
        "Maple Mono",
        "https://github.com/subframe7536/maple-font",
        "system_fonts/maple-OFL.txt",
    ),
)

/**
 * Starts whatever activity handles a view intent for url. When no app can handle it, startActivity
 * throws ActivityNotFoundException, which is caught and turned into a short toast so the screen
 * keeps running. Other exceptions are not caught here.
 */
private fun openAboutLink(context: Context, url: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, R.string.about_cannot_open_link, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Settings-style row with optional leading content, a title with an optional summary, and a
 * trailing chevron. The caller's modifier comes first, then full width, a 56dp minimum height, the
 * click handler and finally padding, so the clickable area and its ripple also cover the padding.
 */
@Composable
fun FluixArrowRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    summary: String? = null,
    startAction: (@Composable () -> Unit)? = null,
) {
    // Colors are read once per composition; the summary color also tints the chevron.
    val onSurface = MiuixTheme.colorScheme.onSurface
    val summaryColor = MiuixTheme.colorScheme.onSurfaceVariantSummary
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(onClick = onClick)
            .padding(
                start = FLUIX_DIVIDER_INSET,
                top = 12.dp,
                end = FLUIX_HOME_CHEVRON_END_PADDING,
                bottom = 12.dp,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (startAction != null) {
            Box(Modifier.padding(end = 14.dp)) { startAction() }
        }
        // weight(1f) gives the text column all the width left after the optional start content and
        // the chevron, so a long title wraps instead of pushing the chevron out of the row.
        Column(Modifier.weight(1f)) {
            BasicText(text = title, style = MiuixTheme.textStyles.body1.copy(color = onSurface))
            // A null, empty or whitespace-only summary leaves out the second line entirely,
            // together with its 3dp top padding.
            if (!summary.isNullOrBlank()) {
                BasicText(
                    text = summary,
                    modifier = Modifier.padding(top = 3.dp),
                    style = MiuixTheme.textStyles.body2.copy(color = summaryColor),
                )
            }
        }
        // The chevron is decorative, so it has no content description. Its tint is the summary
        // color at 60% of that color's own alpha; for example, an alpha of 0.5 becomes 0.3.
        Icon(
            imageVector = MiuixIcons.ChevronForward,
            contentDescription = null,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(FLUIX_CATEGORY_CHEVRON),
            tint = summaryColor.copy(alpha = summaryColor.alpha * 0.6f),
        )
    }
}

/**
 * Row whose click opens url. The context is captured during composition because the click lambda
 * runs outside it and still needs a context to start an activity.
 */
@Composable
private fun AboutLinkRow(title: String, summary: String, url: String) {
    val context = LocalContext.current
    FluixArrowRow(
        title = title,
        summary = summary,
        onClick = { openAboutLink(context, url) },
    )
}

/**
 * Top-level About page. onBack and onOpenLicenses run only from clicks. onSettingsImported is
 * passed unchanged to the backup rows and defaults to doing nothing.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onOpenLicenses: () -> Unit,
    onSettingsImported: () -> Unit = {},
) {
    val context = LocalContext.current
    val listState = rememberScrollState()
    // Remembered offset shared with fluixOverscroll; like the scroll state, it survives
    // recomposition.
    val overscrollOffset = remember { mutableFloatStateOf(0f) }
    // The body column applies the inner padding first, then the overscroll modifier, then
    // verticalScroll, all on the same scroll state. The overscroll effect therefore sits inside
    // the area left clear by the top bar.
    Scaffold(
        topBar = {
            FluixTopAppBar(
                title = stringResource(R.string.about_title),
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(MiuixIcons.Back, stringResource(R.string.ui_back)) }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .fluixOverscroll(listState, overscrollOffset)
                .verticalScroll(listState),
        ) {
            FluixSmallTitle(stringResource(R.string.about_developer))
            FluixCard {
                FluixArrowRow(
                    title = "Sample Developer",
                    summary = DEVELOPER_URL,
                    onClick = { openAboutLink(context, DEVELOPER_URL) },
                    startAction = { FluixAboutAvatar() },
                )
            }
            Box(Modifier.height(12.dp))
            FluixCard {
                // The summary and the target are both the project address, so the row shows the
                // link it opens.
                AboutLinkRow(stringResource(R.string.about_source), PROJECT_URL, PROJECT_URL)
                FluixItemDivider()
                // Opens the issues path under the project address and shows a localized summary
                // instead of the link.
                AboutLinkRow(
                    stringResource(R.string.about_feedback),
                    stringResource(R.string.about_feedback_summary),
                    "$PROJECT_URL/issues",
                )
                FluixItemDivider()
                AboutLinkRow(
                    stringResource(R.string.about_sister_project),
                    "https://developer.example/coloros-mod",
                    "https://developer.example/coloros-mod",
                )
                FluixItemDivider()
                AboutLinkRow(
                    stringResource(R.string.about_floating_lyrics),
                    "https://developer.example/liri",
                    "https://developer.example/liri",
                )
                FluixItemDivider()
                // This row navigates within the app instead of opening a link, so it uses
                // FluixArrowRow directly with the caller's callback.
                FluixArrowRow(
                    title = stringResource(R.string.about_open_source),
                    onClick = onOpenLicenses,
                )
            }
            FluixSmallTitle(stringResource(R.string.settings_backup))
            FluixCard { SettingsBackupRows(onSettingsImported) }
            Box(Modifier.height(24.dp))
        }
    }
}

/**
 * Licenses page with one card per component, each holding a link row and the component's full
 * license text, which the user can select.
 */
@Composable
fun OpenSourceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val listState = rememberScrollState()
    val overscrollOffset = remember { mutableFloatStateOf(0f) }
    // Null means the assets are still being read. Once set, the map holds one entry per component
    // name.
    var licenses by remember { mutableStateOf<Map<String, String>?>(null) }
    // Read all license assets once, off the main thread.
    LaunchedEffect(Unit) {
        // The finished map is assigned in one step, so the UI goes straight from loading to the
        // full list and never shows partial text. Texts of a component with several assets are
        // joined with a blank line between them, in the order listed.
        licenses = withContext(Dispatchers.IO) {
            OPEN_SOURCE_COMPONENTS.associate { component ->
                component.name to component.licenseAssets.joinToString("\n\n") { asset ->
                    context.assets.open(asset).bufferedReader().use { it.readText() }
                }
            }
        }
    }
    Scaffold(
        topBar = {
            FluixTopAppBar(
                title = stringResource(R.string.about_open_source),
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(MiuixIcons.Back, stringResource(R.string.ui_back)) }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .fluixOverscroll(listState, overscrollOffset)
                .verticalScroll(listState),
        ) {
            Box(Modifier.height(12.dp))
            // While loading, only the loading title is shown and no cards are built.
            if (licenses == null) {
                FluixSmallTitle(stringResource(R.string.ui_loading))
            } else OPEN_SOURCE_COMPONENTS.forEach { component ->
                FluixCard {
                    AboutLinkRow(component.name, component.url, component.url)
                    FluixItemDivider()
                    SelectionContainer {
                        // licenses is a delegated var, so it cannot be smart-cast to non-null
                        // here, and the elvis only satisfies the type. getValue finds every name
                        // because the map was built from this same list.
                        Text(
                            text = (licenses ?: emptyMap()).getValue(component.name),
                            modifier = Modifier.padding(16.dp),
                            color = MiuixTheme.colorScheme.onSurface,
                            style = MiuixTheme.textStyles.body2,
                        )
                    }
                }
                Box(Modifier.height(12.dp))
            }
            // Each card already has 12dp below it, so this adds another 12dp at the end of the
            // list.
            Box(Modifier.height(12.dp))
        }
    }
}
