/*
 * Shows and edits one of three package lists stored as a string set in the module's
 * SharedPreferences: font-mount apps, landscape games or immersive-navigation apps. In normal mode
 * the screen lists the saved packages, and each row is built locally from the package manager. In
 * picking mode it loads the installed packages through a root shell and hides the ones already
 * chosen. Every add or remove goes through saveSelection. That function writes the set, updates
 * the shared selected state and notifies ModuleSettings.URI, while a preference listener keeps the
 * state in step with writes made elsewhere.
 */
package dev.ralrolio.flymemod

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.Scaffold

/**
 * Blocking lookup; both callers run it on Dispatchers.IO. The icon is drawn into a fixed 192×192
 * ARGB bitmap, so any drawable size is scaled to those bounds. Any exception in the lookup or
 * drawing, such as a package that is no longer installed, lands in the fallback below.
 */
internal fun appEntry(context: Context, pkg: String): HiddenAppEntry {
    val pm = context.packageManager
    return runCatching {
        val appInfo = pm.getApplicationInfo(pkg, 0)
        val drawable = SystemIconPackClient.applicationIcon(context, appInfo)
        val bitmap = android.graphics.Bitmap.createBitmap(192, 192, android.graphics.Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, 192, 192)
        drawable.draw(android.graphics.Canvas(bitmap))
        HiddenAppEntry(pkg, pm.getApplicationLabel(appInfo).toString(), bitmap)
    }.getOrElse {
        HiddenAppEntry(pkg, pkg, null) // 读取失败时以包名作名称、无图标
    }
}

/** 经 root 列出已安装应用（默认仅第三方应用），按应用名、包名排序；读取失败返回 null。 */
internal fun readInstalledApps(context: Context, includeSystem: Boolean = false): List<HiddenAppEntry>? {
    // A null result from runRoot is passed on as null so the caller can report the failure. The -3
    // flag limits the output to third-party packages, and passing includeSystem drops it to list
    // every package.
    val out = runRoot("cmd package list packages ${if (includeSystem) "" else "-3"} --user current") ?: return null
    // Only lines that start with the package: prefix count, and the Set removes duplicates before
    // any per-package lookups are made.
    val packages = out.lineSequence().mapNotNull {
        val line = it.trim()
        if (line.startsWith("package:")) line.removePrefix("package:") else null
    }.toSet()
    // The collator uses the first configured locale. Two apps with the same label, e.g. both named
    // Notes, fall back to plain package-name order.
    val collator = java.text.Collator.getInstance(context.resources.configuration.locales[0])
    return packages.map { appEntry(context, it) }.sortedWith(Comparator { a, b ->
        val c = collator.compare(a.name, b.name)
        if (c != 0) c else a.pkg.compareTo(b.pkg)
    })
}

/**
 * The preference key is chosen by the flags: fontApplications wins over landscapeGames, and with
 * both false the immersive-navigation list is edited.
 */
@Composable
fun HiddenAppsScreen(
    context: Context,
    onBack: () -> Unit,
    navigationApplications: Boolean = false,
    landscapeGames: Boolean = false,
    fontApplications: Boolean = false
) {
    val fontApplicationsTitle = stringResource(R.string.ui_system_font_mount_apps)
    val preferences = LocalModulePreferences.current
    // Only the font list has a non-empty default, so a fresh install shows those defaults until
    // the key is first written.
    val defaultFontApplications =
        if (fontApplications) remember(context) { SystemFontMounts.defaultApplications(context) } else emptySet()
    val preferenceKey = when {
        fontApplications -> SystemFontMounts.PACKAGES
        landscapeGames -> "landscape_game_packages"
        else -> "app_immersive_navigation_packages"
    }
    // toSet makes a separate copy, so later + and - produce new sets and never change the instance
    // that SharedPreferences returned.
    val selected = remember(preferenceKey) {
        mutableStateOf(preferences.getStringSet(preferenceKey, defaultFontApplications)?.toSet().orEmpty())
    }

    // Re-registers when the preferences or key change, and unregisters on dispose, so an old
    // listener never writes into a newer screen's state.
    DisposableEffect(preferences, preferenceKey) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { shared, key ->
            if (key == preferenceKey) {
                selected.value = shared.getStringSet(preferenceKey, defaultFontApplications)?.toSet().orEmpty()
            }
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    var picking by remember { mutableStateOf(false) }
    // Keyed on picking, so each picking session starts with system apps hidden.
    var showSystemApplications by remember(picking) { mutableStateOf(false) }
    // Reads showSystemApplications at call time. The non-font lists always offer third-party apps
    // only.
    val loadChoices: suspend () -> List<HiddenAppEntry>? = {
        withContext(Dispatchers.IO) {
            if (fontApplications) readInstalledApps(context, showSystemApplications)
            else readInstalledApps(context, false)
        }
    }
    // null 表示加载中；读取失败时置为空列表并提示。
    val choices = remember { mutableStateOf<List<HiddenAppEntry>?>(null) }

    // 已选应用的展示列表：随 selected 变化在本地重建，不经 root。
    val entries = remember { mutableStateOf<List<HiddenAppEntry>>(emptyList()) }
    val listScroll = rememberScrollState()
    val listOverscroll = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    // Enabled only while picking, so back leaves picking mode first. Outside picking, the back
    // event is left to other handlers.
    BackHandler(picking) { picking = false }
    // Example: entries hold a and b, and selected becomes {a,b,c}. Only c is looked up, and a and
    // b reuse their bitmaps. Rows are ordered by package name, not by label.
    LaunchedEffect(selected.value) {
        // 复用已读取的条目，仅为新增的包读取名称与图标。
        val previous = entries.value.associateBy { it.pkg }
        val ordered = selected.value.sorted()
        entries.value = withContext(Dispatchers.IO) { ordered.map { previous[it] ?: appEntry(context, it) } }
    }
    // 选择模式下经 root 读取安装包列表（picking 或过滤变化时触发）。
    LaunchedEffect(picking, showSystemApplications) {
        // Runs on every toggle, including leaving picking, so each list starts at the top.
        listScroll.scrollTo(0)
        if (!picking) return@LaunchedEffect
        // Resetting to null shows the loading title again when the system-app filter is toggled.
        choices.value = null
        val result = loadChoices()
        // A failed read becomes an empty list, so the screen shows the empty title instead of
        // staying on loading.
        choices.value = result ?: emptyList()
        if (result == null)
            android.widget.Toast.makeText(context, "读取失败，请检查 root 授权", android.widget.Toast.LENGTH_SHORT).show()
    }
    Scaffold(
        topBar = {
            FluixTopAppBar(
                title = if (picking) "选择应用" else if (fontApplications) fontApplicationsTitle else if (landscapeGames) "横屏游戏宽度适配" else "强制沉浸应用列表",
                navigationIcon = { IconButton(onClick = { if (picking) picking = false else onBack() }) { ComposableSingletonsHiddenAppsScreen.backIcon() } }
            ) {
                // The add action exists only outside picking, and tapping it starts a load through
                // the effect above.
                if (!picking) BasicText(
                    "添加", modifier = Modifier.clickable { picking = true }.padding(horizontal = 12.dp, vertical = 10.dp),
                    style = top.yukonga.miuix.kmp.theme.MiuixTheme.textStyles.body1.copy(color = top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme.primary)
                )
                // 选择字体应用时可切换是否列出系统应用。
                if (picking && fontApplications) {
                    // This toggle appears only when picking font apps. In every other case the
                    // restart menu takes its place.
                    BasicText(
                        stringResource(if (showSystemApplications) R.string.ui_font_hide_system else R.string.ui_font_show_system),
                        modifier = Modifier.clickable { showSystemApplications = !showSystemApplications }.padding(horizontal = 12.dp, vertical = 10.dp),
                        style = top.yukonga.miuix.kmp.theme.MiuixTheme.textStyles.body1.copy(color = top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme.primary)
                    )
                } else RestartMenu()
            }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).fluixOverscroll(listScroll, listOverscroll).verticalScroll(listScroll), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            FluixSmallTitle(if (fontApplications) { if (picking) { if (showSystemApplications) "所有应用" else "非系统应用" } else fontApplicationsTitle } else if (!picking) { if (landscapeGames) "横屏游戏宽度适配列表" else "强制沉浸应用列表" } else "非系统应用")
            // Chosen packages are filtered out of the choices, so an app disappears from the
            // picker once it is added. A null here means the choices are still loading.
            val list = if (picking) choices.value?.filter { it.pkg !in selected.value } else entries.value
            when {
                list == null -> FluixSmallTitle("加载中…")
                list.isEmpty() -> FluixSmallTitle("暂无应用")
                else -> list.forEachIndexed { index, app ->
                    FluixCardRow(index == 0, index == list.lastIndex) {
                        // Saved landscape games get a mode dropdown instead of the tap-for-menu
                        // row.
                        if (landscapeGames && !picking) {
                            val display = context.getSystemService(android.hardware.display.DisplayManager::class.java)!!.getDisplay(android.view.Display.DEFAULT_DISPLAY)
                            val mode = display?.mode
                            // Missing display or mode data is passed as 0×0.
                            val gameOptions = GameWidthGeometry.options(mode?.physicalWidth ?: 0, mode?.physicalHeight ?: 0).toList()
                            val modeKey = "landscape_game_mode_${app.pkg}"
                            // Defaults to 0 when no mode is stored. If the stored value is not
                            // among gameOptions, indexOf returns -1 and the dropdown shows the
                            // first option.
                            val selectedMode = remember(app.pkg) { mutableIntStateOf(preferences.getInt(modeKey, 0)) }
                            // The items are the option names plus one trailing remove entry. With
                            // three options, indexes 0–2 pick a mode and index 3 removes the game.
                            FluixDropdownPreference(
                                title = app.name,
                                items = gameOptions.map { GameWidthGeometry.NAMES[it] } + "移除",
                                selectedIndex = gameOptions.indexOf(selectedMode.intValue).coerceAtLeast(0),
                                onSelectedIndexChange = { index ->
                                    if (index == gameOptions.size) {
                                        // The per-game mode is deleted before the package leaves
                                        // the set, so no orphan mode key remains.
                                        preferences.edit().remove(modeKey).apply()
                                        saveSelection(preferences, preferenceKey, landscapeGames, fontApplications, context, selected, selected.value - app.pkg)
                                    } else {
                                        selectedMode.intValue = gameOptions[index]
                                        // Choosing a mode also turns on the landscape-game switch,
                                        // and the URI notification tells observers to re-read.
                                        preferences.edit().putInt(modeKey, selectedMode.intValue).putBoolean("landscape_game_enabled", true).apply()
                                        context.contentResolver.notifyChange(ModuleSettings.URI, null)
                                    }
                                }
                            )
                        } else HiddenAppRow(app, picking, "移除",
                            { saveSelection(preferences, preferenceKey, landscapeGames, fontApplications, context, selected, selected.value + app.pkg); picking = false },
                            { saveSelection(preferences, preferenceKey, landscapeGames, fontApplications, context, selected, selected.value - app.pkg) },
                            {
                                val launch = context.packageManager.getLaunchIntentForPackage(app.pkg)
                                // Toasts both when the app has no launch intent and when
                                // startActivity throws.
                                if (launch == null || !runCatching { context.startActivity(launch); true }.getOrDefault(false))
                                    Toast.makeText(context, "无法打开应用", Toast.LENGTH_SHORT).show()
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

/**
 * The edit is applied asynchronously. Setting selected here updates the list at once, and the
 * change listener later writes an equal set.
 */
private fun saveSelection(
    preferences: SharedPreferences,
    preferenceKey: String,
    landscapeGames: Boolean,
    fontApplications: Boolean,
    context: Context,
    selected: MutableState<Set<String>>,
    packages: Set<String>
) {
    preferences.edit().putStringSet(preferenceKey, packages).run {
        // Any change to the landscape list also sets the landscape-game switch to true.
        if (landscapeGames) putBoolean("landscape_game_enabled", true)
        apply()
    }
    // 字体应用列表变更时另行通知 SystemFontMounts。
    if (fontApplications) SystemFontMounts.applicationsChanged(context)
    // Must follow the write, so observers notified next see the new set.
    selected.value = packages
    context.contentResolver.notifyChange(ModuleSettings.URI, null)
}

/**
 * While picking, a tap adds the app. Otherwise it opens a popup with open and remove, and each
 * item closes the popup before running its action.
 */
@Composable
private fun HiddenAppRow(app: HiddenAppEntry, picking: Boolean, removeLabel: String, onAdd: () -> Unit, onRemove: () -> Unit, onOpen: () -> Unit) {
    val menu = remember { mutableStateOf(false) }
    androidx.compose.foundation.layout.Box(contentAlignment = androidx.compose.ui.Alignment.TopStart) {
        androidx.compose.foundation.layout.Row(modifier = Modifier.fillMaxWidth().heightIn(min = FLUIX_ROW_MIN_HEIGHT).clickable { if (picking) onAdd() else menu.value = true }.padding(horizontal = FLUIX_ROW_HPADDING, vertical = FLUIX_ROW_VPADDING), horizontalArrangement = Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            val ic = app.icon
            // A rounded placeholder takes the icon's place when appEntry fell back to no bitmap.
            if (ic == null) androidx.compose.foundation.layout.Box(modifier = Modifier.size(32.dp).background(top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme.onSurfaceVariantSummary, RoundedCornerShape(8.dp)))
            else androidx.compose.foundation.Image(bitmap = ic.asImageBitmap(), contentDescription = null, modifier = Modifier.size(32.dp))
            BasicText(app.name, modifier = Modifier.padding(start = 12.dp).weight(1f), style = top.yukonga.miuix.kmp.theme.MiuixTheme.textStyles.body1.copy(color = top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme.onSurface))
        }
        if (menu.value) {
            val shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp)
            // The popup is focusable, so outside taps and back dismiss it through
            // onDismissRequest.
            androidx.compose.ui.window.Popup(alignment = androidx.compose.ui.Alignment.TopEnd, onDismissRequest = { menu.value = false }, properties = androidx.compose.ui.window.PopupProperties(focusable = true)) {
                androidx.compose.foundation.layout.Column(modifier = Modifier.width(160.dp).shadow(8.dp, shape).background(if (androidx.compose.foundation.isSystemInDarkTheme()) FLUIX_POPUP_DARK else FLUIX_POPUP_LIGHT, shape).clip(shape), verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
                    listOf("打开" to onOpen, removeLabel to onRemove).forEach { (label, action) ->
                        BasicText(label, modifier = Modifier.fillMaxWidth().clickable { menu.value = false; action() }.padding(horizontal = 20.dp, vertical = 12.dp), style = top.yukonga.miuix.kmp.theme.MiuixTheme.textStyles.body1.copy(color = top.yukonga.miuix.kmp.theme.MiuixTheme.colorScheme.onSurface))
                    }
                }
            }
        }
    }
}
