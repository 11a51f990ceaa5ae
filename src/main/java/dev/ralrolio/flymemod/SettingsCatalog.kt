/*
 * Declares the module's settings catalogue as static data: a public map from page key to ordered
 * groups of entries, each tied to one or more string keys. Switch entries may carry a SliderSpec,
 * select entries pair option labels with optional values, and custom entries run a lambda that
 * calls methods on the object passed to it. Action entries point at two private helpers that
 * forward to SettingsActions. The weight lists above the map and the formatters around it feed
 * select and slider entries. Top-level properties initialize top to bottom, so any property the
 * map reads must be declared above it.
 */
package dev.ralrolio.flymemod

import java.util.Locale

/**
 * Weights for the three clock-weight selectors, index-aligned with FONT_WEIGHT_NAMES: both lists
 * hold ten entries, so index 4 pairs 400 with the label ending in (400). The leading 0 sits at the
 * same index as the follow-system label. A weight added, removed or moved here must be mirrored at
 * the same position in FONT_WEIGHT_NAMES. This property is declared before SETTINGS_GROUPS because
 * Kotlin initializes top-level properties in a file in textual order. Moved below the map, it
 * would still be null while the map is built.
 */
private val FONT_WEIGHTS = listOf(0, 100, 200, 300, 400, 500, 600, 700, 800, 900)

/**
 * Labels for the weight selectors, shared by the control-center, status-bar and lock-screen clock
 * selects. Every label after the first shows its weight in parentheses, and that number must match
 * the value at the same index in FONT_WEIGHTS. The two lists are always passed together, as
 * options and values, so reordering one list alone silently pairs labels with the wrong weights. A
 * length mismatch leaves labels or values without a partner. Like FONT_WEIGHTS, it has to stay
 * above SETTINGS_GROUPS for initialization order.
 */
private val FONT_WEIGHT_NAMES = listOf(
    "跟随系统",
    "极细（100）",
    "纤细（200）",
    "细体（300）",
    "常规（400）",
    "中等（500）",
    "半粗（600）",
    "粗体（700）",
    "特粗（800）",
    "超粗（900）",
)

/**
 * Label for the status-bar clock spacing slider. The slider integer is hundredths of an em,
 * divided by 100f and printed with two decimals. The range -10..10 used below therefore shows as
 * -0.10em to 0.10em, 5 gives 0.05em, and the default 0 gives 0.00em. Locale.US pins the decimal
 * separator to a dot. With the device's default locale, languages that use a comma would show
 * 0,05em instead.
 */
private fun formatClockSpacingEm(value: Int): String =
    String.format(Locale.US, "%.2fem", value / 100f)

/**
 * Same conversion as formatClockSpacingEm, used only by the lock-screen clock spacing slider,
 * whose range is also -10..10. A value of -3 divides to -0.03 and prints as -0.03em; 10 prints as
 * 0.10em. Because the function is separate, changing one clock's spacing label leaves the other
 * unchanged. Any edit here should keep Locale.US so the separator stays a dot.
 */
private fun formatLockClockSpacingEm(value: Int): String =
    String.format(Locale.US, "%.2fem", value / 100f)

/**
 * Formats the minimum icon size slider in the return-to-home animation group as a multiplier. The
 * integer is a percentage, divided by 100.0 and printed with one decimal plus the 倍 suffix. The
 * default 80 shows as 0.8, and the bounds 50 and 100 show as 0.5 and 1.0. Multiples of 10,
 * matching the slider's step, are whole tenths, so one decimal place never rounds them. A value
 * such as 85 would round to a single decimal. Locale.ROOT keeps the dot separator whatever the
 * device language.
 */
private fun formatHomeIconScale(value: Int): String =
    String.format(Locale.ROOT, "%.1f 倍", value / 100.0)

/**
 * A switch entry defined outside SETTINGS_GROUPS. Iterating the map's pages never yields it, so
 * any code that needs it must reference this property directly. It is built with only a key and a
 * title. No summary, slider, children or restart flag is passed, so those take SwitchItem's
 * defaults. Its key string is independent of every key inside the map.
 */
val HIDE_DISABLED_APPS_ITEM = SwitchItem("hide_disabled_apps_enabled", "在应用管理中隐藏已停用的应用")

/**
 * Catalogue keyed by page id. mapOf keeps insertion order, so pages, groups and items all come out
 * in the order written. A switch with a slider carries two keys: its own and the SliderSpec key.
 * SliderSpec positional arguments follow key, default, minimum, maximum, unit, as the named calls
 * show, and every default here lies within its range. The map is built once, during top-level
 * initialization, so any failing expression inside it aborts the whole catalogue. Examples are
 * reading HIDE_STATUS_ICON_KEYS[0..7] from a list shorter than eight, or a MEDIA_FOLDERS entry
 * shorter than two.
 */
val SETTINGS_GROUPS: Map<String, List<SettingsGroup>> = mapOf(
    "system_fonts" to listOf(
        SettingsGroup(
            title = "系统字体",
            items = listOf(
                CustomItem(ModuleSettings.KEY_SYSTEM_FONT_ZH) { it.FontPickerRow("中文字体", ModuleSettings.KEY_SYSTEM_FONT_ZH) },
                CustomItem(ModuleSettings.KEY_SYSTEM_FONT_LATIN) { it.FontPickerRow("西文字体", ModuleSettings.KEY_SYSTEM_FONT_LATIN) },
                CustomItem(ModuleSettings.KEY_SYSTEM_FONT_MONO) { it.FontPickerRow("等宽字体", ModuleSettings.KEY_SYSTEM_FONT_MONO) },
                CustomItem(ModuleSettings.KEY_SYSTEM_FONT_EMOJI) { it.FontPickerRow("系统 Emoji", ModuleSettings.KEY_SYSTEM_FONT_EMOJI) },
                CustomItem(SystemFontMounts.ENABLED) { it.MountFontInstalledAppsSwitch() },
                CustomItem(SystemFontMounts.PACKAGES) { it.MountFontInstalledAppsPackages() },
            ),
        ),
    ),
    "desktop" to listOf(
        SettingsGroup(
            title = "轮廓光",
            items = listOf(
                SwitchItem("launcher_icon_contour", "图标轮廓光"),
                SwitchItem("launcher_menu_contour", "长按菜单轮廓光"),
                SwitchItem("launcher_widget_contour", "小组件背景轮廓光"),
            ),
        ),
        SettingsGroup(
            title = "桌面图标设置",
            items = listOf(
                SwitchItem(
                    "launcher_extra_row",
                    "桌面图标增加一行",
                    subtitle = "开启与关闭时的桌面布局相互独立",
                ),
                SwitchItem(
                    "launcher_icon_label_gap_enabled",
                    "增加图标与名称间距",
                    slider = SliderSpec(
                        key = "launcher_icon_label_gap_dp",
                        default = 2,
                        min = 0,
                        max = 8,
                        unit = "dp",
                    ),
                ),
                SwitchItem("system_application_icon_pack", "系统级应用图标包图标"),
                SwitchItem("fix_icon_pack_preview", "修复选择图标包图标显示"),
                SwitchItem("edit_app_icon_name", "允许长按编辑图标和名称"),
                SwitchItem("launcher_hide_app_menu", "允许长按隐藏应用"),
                SwitchItem("launcher_spread_hidden_apps", "桌面双指张开查看隐藏应用"),
            ),
        ),
        SettingsGroup(
            title = "桌面文件夹设置",
            items = listOf(
                SwitchItem(
                    "folder_horizontal_paging",
                    "桌面文件夹水平分页",
                ),
                SwitchItem(
                    "folder_vertical_center",
                    "桌面文件夹垂直居中",
                ),
                SwitchItem("launcher_folder_menu_alignment", "修复文件夹长按菜单对齐"),
                SwitchItem("folder_restore_background_color", "恢复文件夹背景色"),
                SwitchItem(
                    "folder_custom_radius_enabled",
                    "调整文件夹圆角大小",
                    slider = SliderSpec(
                        key = "folder_corner_radius_dp",
                        default = 12,
                        min = 0,
                        max = 32,
                        unit = "dp",
                    ),
                ),
            ),
        ),
        SettingsGroup(
            title = "壁纸设置",
            items = listOf(
                SwitchItem("wallpaper_startup_dim_fix", "修复开机时壁纸强制调暗"),
            ),
        ),
        SettingsGroup(
            title = "桌面动画设置",
            items = listOf(
                SwitchItem("folder_restore_close_animation_target", "恢复关闭到文件夹动画目标"),
                SwitchItem("lock_widget_startup_fix", "修复启动时锁屏小组件异常显示"),
            ),
        ),
    ),
    "quick_settings" to listOf(
        SettingsGroup(
            title = "控制中心背景",
            items = listOf(
                SwitchItem("dark_mode_background_darken", "控制中心背景压暗"),
                SwitchItem(
                    "qs_blur_radius_enabled",
                    "自定义背景模糊半径",
                    slider = SliderSpec("qs_blur_radius", 15, 0, 30, ""),
                ),
                SwitchItem(
                    "qs_blur_scale_enabled",
                    "自定义背景缩小幅度",
                    slider = SliderSpec("qs_blur_scale", 50, 0, 100, "%")
                ),
            ),
        ),
        SettingsGroup(
            title = "轮廓光",
            items = listOf(SwitchItem("coloros_control_center_contour", "磁贴轮廓光")),
        ),
        SettingsGroup(
            title = "控制中心主题",
            items = listOf(
                SwitchItem(
                    "tile_foreground_brightness_enabled",
                    "修改磁贴副标题及图标亮度",
                    slider = SliderSpec("tile_foreground_brightness", 70, 50, 90, "%", step = 5),
                ),
                SwitchItem(
                    "light_tile_background",
                    "控制中心磁贴亮色背景",
                    slider = SliderSpec("light_tile_background_opacity", 12, 0, 40, "%", step = 5),
                ),
                SwitchItem(
                    "tile_background_color",
                    "控制中心磁贴背景增色",
                    subtitle = "可能影响功耗",
                    slider = SliderSpec("tile_background_saturation", 50, 0, 100, "%"),
                ),
                SwitchItem(
                    "control_center_tile_corners",
                    "控制中心磁贴圆角大小",
                    slider = SliderSpec("control_center_tile_corner_percent", 30, 10, 50, "%"),
                ),
                CustomItem("control_center_style") { it.ControlCenterStylePickerRow() },
                SwitchItem("slider_active_top_corners", "音量/亮度条激活区域圆角"),
                SwitchItem("circle_small_tiles", "1×1 磁贴强制圆形"),
                SwitchItem("outside_small_tile_labels", "整排 1×1 磁贴在外侧显示文字"),
            ),
        ),
        SettingsGroup(
            title = "控制中心时钟",
            items = listOf(
                SelectItem(
                    "control_center_clock_font",
                    "控制中心时钟字体",
                    ModuleSettings.CLOCK_FONT_NAMES.toList(),
                ),
                SelectItem(
                    "control_center_clock_weight",
                    "控制中心时钟字重",
                    FONT_WEIGHT_NAMES,
                    FONT_WEIGHTS,
                ),
                SwitchItem("control_center_clock_monospace", "控制中心时钟字体等宽"),
                SwitchItem(
                    "control_center_clock_date_up",
                    "控制中心时钟日期上移",
                    slider = SliderSpec("control_center_clock_date_up_distance", 8, 0, 40, "dp"),
                ),
                SwitchItem(
                    "control_center_date_time_single_line",
                    "控制中心时钟日期单行",
                    slider = SliderSpec("control_center_date_time_single_line_size", 16, 10, 24, "sp"),
                ),
                SwitchItem("hide_control_center_lunar_date", "隐藏农历日期"),
            ),
        ),
        SettingsGroup(
            title = "控制中心布局",
            items = listOf(
                SwitchItem("operation_area_scale", "控制中心操作区域放大"),
                SwitchItem("restore_combined_collapsed_card_height", "恢复合并控制中心折叠状态磁贴高度"),
                SwitchItem("combined_collapsed_tile_row", "合并控制中心折叠态增加一行开关"),
                SwitchItem("combined_filter_button_settings", "合并中心不重要通知按钮替换为设置"),
                SwitchItem("combined_notification_width", "增大合并控制中心通知宽度"),
                SwitchItem(
                    "split_network_card",
                    "网络卡片分离",
                    children = listOf(
                        SelectItem(
                            "network_card_fold_mode",
                            "分离网络卡片折叠逻辑",
                            listOf("关闭", "同行为未在播放卡片时折叠吞并", "播放时上移并添加播放卡片"),
                        )
                    ),
                ),
                SwitchItem("control_center_wifi_label", "无线网络替换为 Wi-Fi"),
                SwitchItem("animated_mute_slash", "动画式斜划线静音图标"),
                SwitchItem("optimize_2x1_text", "2×1 卡片文字布局优化"),
                SwitchItem("control_center_button_background", "右上角设置按钮增加背景"),
                SwitchItem(
                    "control_center_buttons_up",
                    "控制中心设置按钮上移",
                    slider = SliderSpec(
                        key = "control_center_buttons_up_distance",
                        default = 8,
                        min = 0,
                        max = 40,
                        unit = "dp",
                    ),
                ),
            ),
        ),
        SettingsGroup(
            title = "播放控制",
            items = listOf(SwitchItem("fix_media_startup", "禁用主动显示未播放媒体")),
        ),
        SettingsGroup(
            title = "控制中心动画",
            items = listOf(
                SwitchItem("separate_shade_bidirectional_swipe", "分离控制中心与通知中心双向滑动切换"),
                SwitchItem("fix_media_swipe", "播放控制侧滑删除分段动画"),
                SwitchItem("combined_control_center_pull_animation", "修复控制中心开启/关闭动画"),
                SwitchItem("combined_secondary_expansion_fix", "修复合并控制中心二次展开动画"),
                SwitchItem("control_center_translation_origin_fix", "修复控制中心位移基准点"),
                SwitchItem("combined_control_center_collapse_fix", "修复合并控制中心上拉动画起始位置"),
                SwitchItem("combined_empty_shade_keep_open", "合并控制中心清空通知后保持开启"),
            ),
        ),
        SettingsGroup(
            title = "音量调节设置",
            items = listOf(
                SwitchItem("earphone_noise_control", "音量条显示切换降噪模式图标"),
                SwitchItem(
                    "heymelody_noise_control",
                    "支持 OPPO/一加耳机降噪控制",
                    subtitle = "需安装欢律并完成绑定",
                ),
                SelectItem(
                    "volume_first_four_steps",
                    "修改音量调节前四小格",
                    listOf("不修改", "合并为两中格", "合并为一大格"),
                ),
            ),
        ),
        SettingsGroup(
            title = "添加面板",
            items = listOf(SwitchItem("add_panel_names", "添加面板始终显示磁贴名称")),
        ),
    ),
    "notification" to listOf(
        SettingsGroup(
            title = "轮廓光",
            items = listOf(SwitchItem("coloros_notification_contour", "通知轮廓光")),
        ),
        SettingsGroup(
            title = "通知中心主题",
            items = listOf(
                SwitchItem(
                    key = "notification_light_background_light_enabled",
                    title = "浅色模式通知亮色背景",
                    slider = SliderSpec(
                        NotificationBackgroundOpacity.LIGHT,
                        NotificationBackgroundOpacity.LIGHT_DEFAULT,
                        0,
                        100,
                        "%",
                        step = 5,
                    ),
                ),
                SwitchItem(
                    key = "notification_light_background_dark_enabled",
                    title = "深色模式通知亮色背景",
                    slider = SliderSpec(
                        NotificationBackgroundOpacity.DARK,
                        NotificationBackgroundOpacity.DARK_DEFAULT,
                        0,
                        100,
                        "%",
                        step = 5,
                    ),
                ),
                SwitchItem(
                    "notification_background_color",
                    "通知背景增色",
                    subtitle = "可能影响功耗",
                    slider = SliderSpec("notification_background_saturation", 50, 0, 100, "%"),
                ),
                SwitchItem(
                    "notification_custom_corners",
                    "通知圆角大小",
                    slider = SliderSpec("notification_corner_percent", 30, 10, 50, "%"),
                ),
            ),
        ),
        SettingsGroup(
            title = "通知中心设置",
            items = listOf(
                CustomItem("disable_notification_bubbles") { it.NotificationSettingsDetailRow() },
                SwitchItem("notification_swipe_segments", "通知侧滑删除分段动画"),
                SwitchItem("wider_heads_up_notifications", "增加浮动通知宽度"),
                SwitchItem("notification_read_animation_layer_fix", "修复已读通知动画层级"),
                SwitchItem("native_notification_pull_expansion", "恢复原生通知下滑展开"),
                SwitchItem("monochrome_notification_actions", "通知操作按钮改为黑白色"),
                SwitchItem("disable_google_notification_suggestions", "禁用 Google 通知建议操作"),
            ),
        ),
        SettingsGroup(
            title = "状态栏图标",
            items = listOf(
                SelectItem(
                    key = "status_bar_icon_style",
                    title = "状态栏图标风格",
                    options = listOf("主题默认", "ColorOS", "ColorOS 垂直电池", "HyperOS"),
                    values = listOf(0, 1, 2, 4),
                ),
                SwitchItem("status_bar_wifi_activity", "Wi-Fi 左侧显示上下行箭头"),
                SwitchItem("status_bar_wifi_version", "Wi-Fi 右侧显示版本号"),
                SwitchItem("mobile_signal_left_of_wifi", "数据信号图标移到 Wi-Fi 左侧"),
                SwitchItem("original_third_party_notification_icons", "恢复原生第三方通知图标"),
                SwitchItem("merge_dual_sim_signal", "合并双卡信号"),
                SwitchItem("separate_network_type", "独立显示网络制式"),
                SwitchItem("status_bar_lyric_avoid", "避让第三方状态栏歌词"),
                SwitchItem("hide_status_bar_lyric_icon", "隐藏状态栏歌词图标"),
                SwitchItem("ticker_lyric_avoid_enabled", "通知 Ticker 避让第三方歌词"),
                SelectItem("ticker_display_mode", "通知使用 Ticker（跳字）显示", listOf("默认", "始终使用", "从不使用")),
                SwitchItem("ticker_left_of_cutout", "通知 Ticker 只显示在挖孔左侧"),
                SelectItem(
                    key = "status_bar_charging_info",
                    title = "状态栏显示充电功率",
                    options = listOf("关闭", "功率值", "电压电流值", "协议+功率值"),
                    defaultValue = 0,
                ),
            ),
        ),
        SettingsGroup(
            title = "状态栏图标隐藏",
            items = listOf(
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[0], "隐藏睡眠模式图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[1], "隐藏 VPN 图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[2], "隐藏定位图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[3], "隐藏投屏图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[4], "隐藏热点图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[5], "隐藏屏幕录制图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[6], "隐藏摄像头使用图标"),
                SwitchItem(ModuleSettings.HIDE_STATUS_ICON_KEYS[7], "隐藏麦克风使用图标"),
            ),
        ),
        SettingsGroup(
            title = "状态栏字体",
            items = listOf(
                SelectItem(
                    key = "status_bar_clock_font",
                    title = "状态栏字体",
                    options = ModuleSettings.CLOCK_FONT_NAMES.toList(),
                ),
                SelectItem(
                    key = "status_bar_clock_weight",
                    title = "状态栏字体字重",
                    options = FONT_WEIGHT_NAMES,
                    values = FONT_WEIGHTS,
                ),
                SwitchItem("status_bar_clock_monospace", "状态栏字体等宽"),
                SwitchItem(
                    key = "status_bar_clock_spacing_enabled",
                    title = "状态栏字间距",
                    slider = SliderSpec("status_bar_clock_spacing", 0, -10, 10, format = ::formatClockSpacingEm),
                ),
            ),
        ),
    ),
    "lockscreen" to listOf(
        SettingsGroup(
            title = "锁屏操作",
            items = listOf(
                SwitchItem("fingerprint_success_haptic", "指纹识别成功振动反馈"),
                SwitchItem("block_lockscreen_long_press_edit", "屏蔽锁屏长按编辑"),
            ),
        ),
        SettingsGroup(
            title = "锁屏视觉",
            items = listOf(
                SwitchItem("remove_fingerprint_animation", "去除指纹解锁动画"),
                SwitchItem("hide_lockscreen_notification_carrier", "隐藏锁屏和通知中心运营商"),
                SwitchItem("limit_aod_movement", "限制息屏显示移动范围"),
                SelectItem(
                    "lock_clock_font",
                    "锁屏和息屏时钟字体",
                    ModuleSettings.CLOCK_FONT_NAMES.toList(),
                ),
                SwitchItem("lock_clock_monospace", "锁屏和息屏时钟字体等宽"),
                SwitchItem(
                    "lock_clock_spacing_enabled",
                    "锁屏和息屏时钟字间距",
                    slider = SliderSpec("lock_clock_spacing", 0, -10, 10, format = ::formatLockClockSpacingEm),
                ),
                SelectItem(
                    key = "clock_font_weight",
                    title = "锁屏和息屏时钟字重",
                    options = FONT_WEIGHT_NAMES,
                    values = FONT_WEIGHTS,
                ),
            ),
        ),
    ),
    "navigation" to listOf(
        SettingsGroup(
            title = "导航与返回",
            items = listOf(
                CustomItem("app_navigation") { it.AppNavigationDetailRow() },
                SwitchItem(
                    "gesture_bar_width_enabled",
                    "调整 mBack 条长度",
                    slider = SliderSpec("gesture_bar_width_dp", 100, 80, 120, "dp"),
                ),
                CustomItem("back_gesture_width") { BackGestureWidthDetailRow(it) },
                SwitchItem("back_gesture_remove_smart", "放宽侧滑返回判定"),
                SwitchItem("back_gesture_block_ime", "禁止键盘两侧侧滑返回"),
                SwitchItem("back_gesture_arrow", "侧滑返回区域增加箭头"),
                SwitchItem(
                    "back_gesture_dark_background",
                    "侧滑返回暗色背景",
                    slider = SliderSpec("back_gesture_dark_opacity", 75, 50, 100, "%", step = 5),
                ),
            ),
        ),
        SettingsGroup(
            title = "长按操作",
            items = listOf(
                SystemItem(SystemSetting.LONG_PRESS),
                SwitchItem("mback_system_long_press_timeout", "非压感 mBack 跟随系统长按超时"),
                SwitchItem("mback_missing_assistant_home", "未安装助手长按 mBack 回桌面"),
            ),
        ),
        SettingsGroup(
            title = "动画设置",
            items = listOf(
                SystemItem(SystemSetting.ANIMATION),
                SwitchItem(
                    "home_icon_minimum_size",
                    "限制回桌面动画最小图标尺寸",
                    slider = SliderSpec(
                        "home_icon_minimum_size_scale",
                        80,
                        50,
                        100,
                        format = ::formatHomeIconScale,
                        step = 10,
                    ),
                ),
            ),
        ),
        SettingsGroup(
            title = "多任务切换",
            items = listOf(
                SwitchItem(
                    "recents_corner_radius_enabled",
                    "修正多任务卡片圆角尺寸",
                    slider = SliderSpec("recents_corner_radius_dp", 10, 10, 90),
                ),
                SwitchItem("stacked_recents_enabled", "ColorOS 堆叠多任务"),
                SwitchItem("recents_scroll_tap_interrupt", "多任务滚动中支持点击打断"),
                SwitchItem("recents_swipe_up_kill_enabled", "多任务上划彻底结束进程"),
                SwitchItem("recents_hide_not_running_enabled", "多任务隐藏未在运行的应用"),
            ),
        ),
        SettingsGroup(
            title = "小窗管理",
            items = listOf(
                SwitchItem(
                    "small_window_limit_enabled",
                    "修改小窗数量上限",
                    slider = SliderSpec("small_window_limit", 3, 1, 6, ""),
                ),
            ),
        ),
    ),
    "system_cleanup" to listOf(
        SettingsGroup(
            title = "应用商店净化",
            items = listOf(
                SwitchItem("block_store_splash_ads", "屏蔽开屏广告"),
                SwitchItem("store_hide_featured", "去除精选 Tab"),
                SwitchItem("store_hide_games", "去除游戏 Tab"),
                SwitchItem("store_empty_home", "去除首页全部内容"),
                SwitchItem("store_hide_mine_recommendations", "去除我的页推荐"),
                SwitchItem("store_hide_mine_subscribe_wish", "去除我的预约及心愿单"),
                SwitchItem("store_hide_mine_campaign_quick_app", "去除福利活动及快应用"),
                SwitchItem("store_hide_mine_phone_clear", "去除手机瘦身入口"),
                SwitchItem("store_hide_detail_recommendations", "去除应用详情页推荐"),
                SwitchItem("store_hide_download_page_recommendations", "去除下载管理页推荐"),
                SwitchItem("store_hide_update_page_recommendations", "去除应用更新页推荐"),
                SwitchItem("store_clean_search", "去除搜索框热词及搜索页推荐"),
            ),
        ),
        SettingsGroup(
            title = "天气",
            items = listOf(
                SwitchItem("block_weather_ads", "去除天气应用贴片广告"),
                SwitchItem("block_weather_recommendations", "屏蔽生活建议页内容推荐"),
                SwitchItem("weather_dark_background", "天气首页背景压暗"),
            ),
        ),
        SettingsGroup(
            title = "应用安装器",
            items = listOf(
                SwitchItem("installer_skip_warnings", "跳过安装警告"),
            ),
        ),
    ),
    "storage" to listOf(
        SettingsGroup(
            title = "不自动创建以下文件夹",
            items = ModuleSettings.MEDIA_FOLDERS.map {
                // Builds one FolderBlockItem per MEDIA_FOLDERS entry, reading each entry by index.
                // Element 1 is passed as the first argument and element 0 as the second. Every
                // entry needs at least two elements; a shorter one throws an index exception
                // during map initialization. The group grows or shrinks with MEDIA_FOLDERS without
                // edits here and keeps that collection's order. An empty MEDIA_FOLDERS yields a
                // group with no items rather than an error.
                FolderBlockItem(it[1], it[0])
            },
        ),
        SettingsGroup(
            title = "相机设置",
            items = listOf(
                SwitchItem("photo_preview_system_rotation", "图库预览跟随系统旋转锁定"),
                SwitchItem("camera_keep_filter", "保留滤镜设置"),
                SwitchItem("camera_filter_strength_enabled", "允许拍摄时调整滤镜强度"),
                SelectItem(
                    key = "camera_corner_bottom_left",
                    title = "取景框左下角",
                    options = listOf("不启用", "闪光灯", "HDR", "动态照片", "美颜"),
                ),
                SelectItem(
                    key = "camera_corner_bottom_right",
                    title = "取景框右下角",
                    options = listOf("不启用", "滤镜", "菜单"),
                ),
                SelectItem(
                    key = "camera_beauty_button_mode",
                    title = "调整美颜按钮",
                    options = listOf("不修改", "收进菜单", "完全隐藏"),
                ),
                SwitchItem("camera_hide_watermark_to_menu", "隐藏水印选项到菜单内"),
                SwitchItem(
                    "camera_shutter_scale_enabled",
                    "增大快门按钮",
                    slider = SliderSpec("camera_shutter_scale_percent", 120, 100, 150, "%", step = 5),
                ),
                SwitchItem(
                    "camera_live_preroll_enabled",
                    "调整动态照片向前追溯时长",
                    slider = SliderSpec("camera_live_preroll_ms", 500, 0, 1000, "秒", format = ::formatCameraLivePreroll, step = 100),
                ),
                SwitchItem("camera_disable_auto_night", "关闭自动夜景"),
                SwitchItem(
                    "camera_night_exposure_enabled",
                    "调整夜景曝光时间",
                    slider = SliderSpec("camera_night_exposure_ms", 3000, 500, 10000, "秒", format = ::formatCameraNightExposure, step = 100),
                ),
                SwitchItem("camera_disable_hdr_fusion", "关闭极感 HDR 多帧融合", subtitle = "防止照片暗部被压黑，一键去安卓味"),
                SwitchItem("camera_disable_raw_mfnr", "关闭极感 RAW 多帧融合", subtitle = "防止照片拍摄后被缩小"),
                SwitchItem(
                    "camera_shadow_desaturate_enabled",
                    "暗部降饱和",
                    slider = SliderSpec("camera_shadow_desaturate", 35, 5, 100, "%", step = 5),
                ),
                SwitchItem("camera_zero_shutter_lag", "修复预览照片错帧"),
                ActionItem("camera_advanced_pipeline", "高级管线设置", onClick = ::openCameraAdvancedPipeline),
            ),
        ),
        SettingsGroup(
            title = "系统设置",
            items = listOf(
                SwitchItem("android_version_kernel", "Android 版本信息显示内核版本"),
                SwitchItem("status_battery_capacity", "状态信息显示电池容量"),
                SwitchItem("settings_home_force_google", "强制显示设置首页 Google"),
                SwitchItem("wireless_debug_theme_fix", "修复无线调试配对页面主题适配"),
                SwitchItem("dark_app_whitelist_mode", "强制深色适配使用白名单"),
                SwitchItem("dark_app_special_packages", "强制深色黑名单支持关闭特殊应用"),
                CustomItem(MonetBlack.KEY) { it.SystemMonetOledBlackDetailRow() },
            ),
        ),
        SettingsGroup(
            title = "系统杂项",
            items = listOf(
                SwitchItem("fix_zygote_restart_unlock", "修复重启系统服务后解锁卡顿"),
                SwitchItem("dark_system_app_black_background", "深色模式系统应用背景纯黑"),
                ActionItem("landscape_games", "横屏游戏宽度适配", onClick = ::selectGameApplications),
            ),
        ),
    ),
    "camera_advanced_pipeline" to listOf(
        SettingsGroup(
            title = "色彩空间与编码",
            items = listOf(
                SelectItem(
                    key = "camera_color_space_mode",
                    title = "色彩空间模式",
                    options = listOf("默认", "高通原生 sRGB", "仅关闭 P3 标定与透传", "高通原生 Display P3"),
                    values = listOf(0, 1, 2, 3),
                ),
                SwitchItem(
                    "camera_jpeg_quality_enabled",
                    "自定义 JPEG 压缩质量",
                    slider = SliderSpec("camera_jpeg_quality", 98, 85, 100, "%"),
                ),
            ),
        ),
        SettingsGroup(
            title = "多帧算子与降噪锐化",
            items = listOf(
                SwitchItem("camera_disable_action_shot", "关闭极感运动抓拍（ActionShot）"),
                SwitchItem("camera_disable_qcom_mfnr", "关闭高通 MFNR 多帧降噪"),
                SwitchItem("camera_disable_super_zoom", "关闭极感高倍超分（SuperZoom）"),
                SelectItem(
                    key = "camera_noise_reduction_mode",
                    title = "拍照降噪模式",
                    options = listOf("默认", "关闭（OFF）", "快速单帧（FAST）", "高质量多帧（HIGH_QUALITY）", "极简（MINIMAL）", "零快门延迟（ZSL）"),
                ),
                SelectItem(
                    key = "camera_edge_mode",
                    title = "拍照锐化模式",
                    options = listOf("默认", "关闭（OFF）", "快速（FAST）", "高质量（HIGH_QUALITY）", "零快门延迟（ZSL）"),
                ),
            ),
        ),
        SettingsGroup(
            title = "高通原生画质调节",
            items = listOf(
                SwitchItem(
                    "camera_qcom_saturation_enabled",
                    "高通原生饱和度",
                    subtitle = "全局饱和度档位（原厂默认 5，预览与成片同步生效）",
                    slider = SliderSpec("camera_qcom_saturation", 4, 0, 10, ""),
                ),
                SwitchItem(
                    "camera_ltm_dark_boost_enabled",
                    "高通原生暗部提亮",
                    subtitle = "通过高通 LTM 提升暗部细节（预览与成片同步生效）",
                    slider = SliderSpec("camera_ltm_dark_boost", 30, -100, 100, "", format = ::formatLtmDarkBoost, step = 5),
                ),
                SwitchItem(
                    "camera_ltm_dynamic_contrast_enabled",
                    "高通原生动态对比度",
                    subtitle = "负值降低全局对比度与暗部压黑（预览与成片同步生效）",
                    slider = SliderSpec("camera_ltm_dynamic_contrast", -30, -100, 100, "", format = ::formatLtmDynamicContrast, step = 5),
                ),
                SwitchItem(
                    "camera_ltm_bright_suppress_enabled",
                    "高通原生高光压制",
                    subtitle = "通过高通 LTM 调整高光压制强度（预览与成片同步生效）",
                    slider = SliderSpec("camera_ltm_bright_suppress", 0, -100, 100, "", format = ::formatLtmBrightSuppress, step = 5),
                ),
            ),
        ),
    ),
)

/**
 * Listener for the advanced camera pipeline action in the storage page's camera group, passed as
 * ::openCameraAdvancedPipeline. It only forwards to SettingsActions.onOpenCameraAdvancedPipeline
 * and returns that call's result. The action's key, camera_advanced_pipeline, equals the key of
 * the last page in SETTINGS_GROUPS. It is a top-level function, not a property, so the map can
 * reference it even though it is declared after the map; initialization order only affects
 * properties.
 */
private fun openCameraAdvancedPipeline(actions: SettingsActions) = actions.onOpenCameraAdvancedPipeline()
/**
 * Listener for the landscape game width action in the system miscellany group. It forwards the
 * SettingsActions it receives to onSelectGameApplications and returns that result. These one-line
 * functions exist so ActionItem can take a plain function reference whose single parameter is
 * SettingsActions. A new action needs its own SettingsActions callback plus a forwarder like this
 * one.
 */
private fun selectGameApplications(actions: SettingsActions) = actions.onSelectGameApplications()

/**
 * Shows the live-photo pre-roll slider, whose integer is milliseconds, as seconds with one decimal
 * and the 秒 suffix. The default 500 prints as 0.5 and the maximum 1000 as 1.0. With step 100
 * starting from 0, multiples of 100 map to exact tenths, so no visible rounding happens.
 * Locale.ROOT fixes the dot separator regardless of device language.
 */
private fun formatCameraLivePreroll(value: Int): String =
    String.format(Locale.ROOT, "%.1f 秒", value / 1000.0)

/**
 * Label for the night exposure slider, also converting milliseconds to seconds with one decimal.
 * The default 3000 shows as 3.0, the minimum 500 as 0.5, and the maximum 10000 as 10.0, each
 * followed by 秒. Multiples of 100 stay exact at one decimal. Its body matches
 * formatCameraLivePreroll, but as a separate function either label can change alone.
 */
private fun formatCameraNightExposure(value: Int): String =
    String.format(Locale.ROOT, "%.1f 秒", value / 1000.0)

/**
 * Signed label for the dark-boost slider, range -100..100. Positive values get an explicit plus,
 * so the default 30 reads +30. Negative values already carry their minus through string
 * templating, so -30 stays -30. Zero takes the else branch and prints as plain 0 with no sign.
 */
private fun formatLtmDarkBoost(value: Int): String = if (value > 0) "+$value" else "$value"
/**
 * Dynamic-contrast label with the same sign rule. The default -30 prints as -30, while 45 would
 * print as +45. Being a separate function reference, this slider's display can change without
 * touching the other two signed formatters.
 */
private fun formatLtmDynamicContrast(value: Int): String = if (value > 0) "+$value" else "$value"
/**
 * Highlight-suppression label, same rule again. Its default 0 takes the else branch and prints
 * unsigned as 0. One step of 5 above it prints +5, and one step below prints -5.
 */
private fun formatLtmBrightSuppress(value: Int): String = if (value > 0) "+$value" else "$value"
