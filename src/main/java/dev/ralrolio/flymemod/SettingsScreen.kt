/*
 * The settings UI's navigation host. The home page shows the title with the restart menu, the
 * device banner, the scope warning, the one-click preset and the list of categories. Opened pages
 * form a stack: a catalogue page from SETTINGS_GROUPS, the About and licence pages, the disabled
 * apps and hidden notifications screens, and the three package lists of HiddenAppsScreen, which
 * the catalogue's rows reach through SettingsActions. The system back pops the stack. A requested
 * page (the activity's page extra) replaces the stack each time pageRequest changes.
 */
package dev.ralrolio.flymemod

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold

private const val DISABLED_APPS_PAGE = "disabled_apps"
private const val HIDDEN_NOTIFICATIONS_PAGE = "hidden_notifications"
private const val FONT_APPLICATIONS_PAGE = "font_applications"
private const val NAVIGATION_APPLICATIONS_PAGE = "navigation_applications"
private const val LANDSCAPE_GAMES_PAGE = "landscape_games"

private val SCREEN_PAGES = setOf(
    ABOUT_PAGE, LICENSES_PAGE, DISABLED_APPS_PAGE, HIDDEN_NOTIFICATIONS_PAGE,
    FONT_APPLICATIONS_PAGE, NAVIGATION_APPLICATIONS_PAGE, LANDSCAPE_GAMES_PAGE,
)

@Composable
private fun settingsCategories(): List<Category> = listOf(
    Category("system_fonts", stringResource(R.string.ui_category_system_fonts), R.drawable.ic_flyme_home_fonts, SettingsHomeColors.blueForeground),
    Category("desktop", "桌面", R.drawable.ic_flyme_home_apps, SettingsHomeColors.cyanForeground),
    Category("quick_settings", "控制中心", R.drawable.ic_flyme_home_wireless, SettingsHomeColors.blueForeground),
    Category("notification", "通知与状态栏", R.drawable.ic_flyme_home_notifications, SettingsHomeColors.redForeground),
    Category("lockscreen", "锁屏与息屏", R.drawable.ic_flyme_home_security, SettingsHomeColors.greenForeground),
    Category("navigation", "导航与多任务", R.drawable.ic_flyme_home_gestures, SettingsHomeColors.orangeForeground),
    Category("system_cleanup", "系统净化", R.drawable.ic_flyme_home_cleaner, SettingsHomeColors.greenForeground),
    Category("storage", "存储、相机与系统", R.drawable.ic_flyme_home_storage, SettingsHomeColors.yellowForeground),
    Category(DISABLED_APPS_PAGE, stringResource(R.string.ui_category_disabled), R.drawable.ic_flyme_home_disabled, SettingsHomeColors.redForeground),
    Category(
        HIDDEN_NOTIFICATIONS_PAGE, stringResource(R.string.ui_category_hidden_notifications),
        R.drawable.ic_coloros_category_hide, SettingsHomeColors.orangeForeground, colorosIcon = true,
    ),
    Category(ABOUT_PAGE, stringResource(R.string.about_title), R.drawable.ic_coloros_category_info, SettingsHomeColors.cyanForeground, colorosIcon = true),
)

@Composable
fun SettingsScreen(requestedPage: String?, pageRequest: Int, resumeRequest: Int, hiddenAppsMigrationPromptRequest: Int) {
    val context = LocalContext.current
    val pages = remember { mutableStateListOf<String>() }
    LaunchedEffect(requestedPage, pageRequest) {
        if (requestedPage in SETTINGS_GROUPS || requestedPage in SCREEN_PAGES) {
            pages.clear()
            pages.add(requestedPage!!)
        }
    }
    // Each open page keeps its state (the scroll position) while a page above it is shown; a
    // closed page forgets it.
    val saved = rememberSaveableStateHolder()
    val back: () -> Unit = { if (pages.isNotEmpty()) saved.removeState(pages.removeAt(pages.lastIndex)) }
    // Registered before the screens' own handlers, so a screen that handles back itself (a
    // picker, a running operation) goes first.
    BackHandler(pages.isNotEmpty(), back)
    val actions = remember {
        SettingsActions(
            onSelectFontApplications = { pages.add(FONT_APPLICATIONS_PAGE) },
            onSelectNavigationApplications = { pages.add(NAVIGATION_APPLICATIONS_PAGE) },
            onSelectGameApplications = { pages.add(LANDSCAPE_GAMES_PAGE) },
            onOpenCameraAdvancedPipeline = { pages.add("camera_advanced_pipeline") },
        )
    }
    val categories = settingsCategories()
    val page = pages.lastOrNull()
    saved.SaveableStateProvider(page ?: "home") {
        when (page) {
            null -> SettingsHome(categories, resumeRequest) { pages.add(it) }
            ABOUT_PAGE -> AboutScreen(back, { pages.add(LICENSES_PAGE) })
            LICENSES_PAGE -> OpenSourceScreen(back)
            DISABLED_APPS_PAGE -> DisabledAppsScreen(context, back)
            HIDDEN_NOTIFICATIONS_PAGE -> HiddenNotificationsScreen(context, back)
            FONT_APPLICATIONS_PAGE -> HiddenAppsScreen(context, back, fontApplications = true)
            NAVIGATION_APPLICATIONS_PAGE -> HiddenAppsScreen(context, back, navigationApplications = true)
            LANDSCAPE_GAMES_PAGE -> HiddenAppsScreen(context, back, landscapeGames = true)
            else -> SettingsPage(
                categories.firstOrNull { it.id == page }?.title ?: "高级管线设置",
                SETTINGS_GROUPS.getValue(page),
                actions,
                back,
            )
        }
    }
    // MainActivity bumps the request instead of opening the hidden apps while legacy hidden apps
    // still wait for their move into the launcher's privacy space.
    var migrationPrompt by remember { mutableStateOf(false) }
    LaunchedEffect(hiddenAppsMigrationPromptRequest) {
        if (hiddenAppsMigrationPromptRequest > 0) migrationPrompt = true
    }
    if (migrationPrompt) {
        FluixConfirmDialog(
            title = "迁移隐藏应用",
            message = AnnotatedString("旧版隐藏应用列表需要先迁移到桌面的隐私空间，迁移后在桌面中管理隐藏应用。现在迁移吗？"),
            onConfirm = {
                migrationPrompt = false
                // The second argument asks the launcher to migrate.
                openLauncherHiddenApps(context, true)
            },
            onDismiss = { migrationPrompt = false },
            confirmText = "迁移",
        )
    }
}

@Composable
private fun SettingsHome(categories: List<Category>, resumeRequest: Int, onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val preferences = LocalModulePreferences.current
    val scroll = rememberScrollState()
    val overscroll = remember { mutableFloatStateOf(0f) }
    // Read again on every resume, as other screens may have changed what the preset covers.
    var preset by remember(preferences, resumeRequest) { mutableStateOf(OneClickPreset.isEnabled(preferences)) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().fluixOverscroll(scroll, overscroll).verticalScroll(scroll)) {
        ComposableSingletonsMainActivity.largeTitle()
        FluixCard(ComposableSingletonsHomeControls.deviceBannerContent)
        HomeScopeStatus(resumeRequest)
        FluixCard {
            FluixSwitchPreference(
                checked = preset,
                onCheckedChange = { enabled ->
                    val blocked = ModuleSettings.MEDIA_FOLDERS.map { preferences.getBoolean(it[1], false) }
                    val editor = preferences.edit()
                    OneClickPreset.apply(editor, enabled)
                    editor.apply()
                    preset = OneClickPreset.isEnabled(preferences)
                    // A media folder whose key the preset changed is blocked or freed, as its storage row does.
                    ModuleSettings.MEDIA_FOLDERS.forEachIndexed { index, (folder, key) ->
                        val block = preferences.getBoolean(key, false)
                        if (block != blocked[index]) scope.launch(Dispatchers.IO) { updateMediaFolder(folder, block) }
                    }
                    context.contentResolver.notifyChange(ModuleSettings.URI, null)
                },
                title = "一键开启推荐设置",
                subtitle = "关闭时将推荐的开关全部关闭",
            )
        }
        FluixCard {
            categories.forEachIndexed { index, category ->
                if (index > 0) FluixItemDivider()
                FluixArrowRow(category.title, { onOpen(category.id) }, startAction = { CategoryIcon(category) })
            }
        }
        Box(Modifier.height(24.dp))
    }
}

/** Flyme icons are drawn white on a tile of the category colour, ColorOS glyphs in that colour. */
@Composable
private fun CategoryIcon(category: Category) {
    if (category.colorosIcon) {
        Image(painterResource(category.icon), null, Modifier.size(30.dp), colorFilter = ColorFilter.tint(category.iconForeground))
    } else {
        Box(
            Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(category.iconForeground),
            contentAlignment = Alignment.Center,
        ) {
            Image(painterResource(category.icon), null, Modifier.size(20.dp), colorFilter = ColorFilter.tint(Color.White))
        }
    }
}

@Composable
private fun SettingsPage(title: String, groups: List<SettingsGroup>, actions: SettingsActions, onBack: () -> Unit) {
    val scroll = rememberScrollState()
    val overscroll = remember { mutableFloatStateOf(0f) }
    Scaffold(
        topBar = {
            FluixTopAppBar(
                title = title,
                navigationIcon = { IconButton(onBack, content = ComposableSingletonsMainActivity.backIcon) },
                actions = ComposableSingletonsMainActivity.topAppBarActions,
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).fluixOverscroll(scroll, overscroll).verticalScroll(scroll)) {
            groups.forEach { group ->
                FluixSmallTitle(group.title)
                SettingsCard(group.items, actions)
            }
            Box(Modifier.height(24.dp))
        }
    }
}
