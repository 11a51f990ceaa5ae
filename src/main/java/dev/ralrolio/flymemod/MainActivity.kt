/*
 * Hosts the module's settings UI: it turns the launching intent's page extra into Compose state,
 * handles the hidden_apps route itself, and builds a light and dark theme around SettingsScreen.
 * New intents and resumes bump integer counters that SettingsScreen receives along with the
 * requested page, so each event yields a changed value even when the page is the same. onNewIntent
 * reads the page before bumping pageRequest, so the new page and the new counter arrive together.
 */
package dev.ralrolio.flymemod

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import top.yukonga.miuix.kmp.theme.ColorSchemeMode
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.ThemeController
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

class MainActivity : ComponentActivity() {
    /**
     * Page name taken from the extra, or null when none was given or when the hidden_apps route
     * was handled here.
     */
    private var requestedPage by mutableStateOf<String?>(null)
    /**
     * These counters only ever grow, so each bump hands SettingsScreen a changed value and the
     * same page requested twice still counts as a new request.
     */
    private var pageRequest by mutableIntStateOf(0)
    private var resumeRequest by mutableIntStateOf(0)
    /**
     * Bumped instead of opening any page while legacy hidden-apps settings still await migration.
     */
    private var hiddenAppsMigrationPromptRequest by mutableIntStateOf(0)

    /**
     * Reads the page extra from the activity's current intent. The value hidden_apps is never
     * passed on as a page: it is consumed here and turned into one of three actions, chosen by
     * migration status and then by privacy mode.
     */
    private fun readPageRequest() {
        val page = intent.getStringExtra("flymemod_settings_page")
        if (page == "hidden_apps") {
            // Removing the extra keeps a later read of this same intent from repeating the action.
            intent.removeExtra("flymemod_settings_page")
            val prefs = ModuleSettings.preferences(this)
            // A pending migration takes priority over both privacy-mode branches.
            if (ModuleSettings.hasPendingLegacyHiddenAppsMigration(prefs)) {
                requestedPage = null
                hiddenAppsMigrationPromptRequest += 1
            } else if (!PrivacySpaceStore.isPrivacyModeOn(this)) {
                // Privacy mode is off: open the privacy space settings instead of the hidden apps list.
                PrivacySpaceStore.openPrivacySpaceSettings(this)
                requestedPage = null
            } else {
                // Only reached with privacy mode on and no pending migration.
                openLauncherHiddenApps(this, false)
                requestedPage = null
            }
        } else {
            requestedPage = page
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // readPageRequest reads the activity's intent, which would otherwise still be the one the
        // activity was created with.
        setIntent(intent)
        readPageRequest()
        pageRequest += 1
    }

    override fun onResume() {
        super.onResume()
        resumeRequest += 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readPageRequest()
        setContent {
            // Looked up once and shared with descendants through LocalModulePreferences.
            val prefs = remember { ModuleSettings.preferences(this) }
            CompositionLocalProvider(LocalModulePreferences provides prefs) {
                val settings = rememberModuleThemeSettings()
                // Only the dark scheme uses this, so the black-background setting leaves light
                // mode unchanged.
                val blackPage = if (settings.blackBackground) Color.Black else FLUIX_PAGE_DARK
                // Keyed on blackBackground, so the controller and its dark colors are rebuilt only
                // when that setting flips.
                val controller = remember(settings.blackBackground) {
                    ThemeController(
                        colorSchemeMode = ColorSchemeMode.System,
                        lightColors = lightColorScheme(
                            primary = Color(0xFF206CFF),
                            background = FLUIX_PAGE_LIGHT,
                            onBackground = FLUIX_TEXT_LIGHT,
                            surfaceContainer = FLUIX_GROUP_LIGHT,
                            scaffoldContainer = FLUIX_PAGE_LIGHT,
                            onSurfaceSummary = FLUIX_SUMMARY_LIGHT,
                            scaffold = Color.Transparent
                        ),
                        darkColors = darkColorScheme(
                            primary = Color(0xFF1564ED),
                            background = blackPage,
                            onBackground = FLUIX_TEXT_DARK,
                            surfaceContainer = FLUIX_GROUP_DARK,
                            scaffoldContainer = blackPage,
                            onSurfaceSummary = FLUIX_SUMMARY_DARK,
                            scaffold = Color.Transparent
                        )
                    )
                }
                MiuixTheme(
                    controller = controller,
                    textStyles = fluixTextStyles()
                ) {
                    FluixStatusBar()
                    FluixOverscrollHost {
                        SettingsScreen(requestedPage, pageRequest, resumeRequest, hiddenAppsMigrationPromptRequest)
                    }
                    // Drawn after the content, so the overlay sits above the settings while
                    // RestartUiState.showLoading is true.
                    if (RestartUiState.showLoading) RestartLoadingOverlay()
                }
            }
        }
    }
}
