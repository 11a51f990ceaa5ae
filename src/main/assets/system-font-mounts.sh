#!/system/bin/sh
# Root backend of SystemFontMounts. The app installs it as /data/adb/flyme-mod-fonts/backend.sh and
# runs it through su:
#   apply <dir> <id>  take the images the app built in <dir> (configs.list, cfg-N.xml,
#                     font-<sha256>.ttf, complete) as version <id> and mount them for the selected apps
#   resume            after boot, mount the last applied version again for the selected apps
#   restore           undo every mount, remove the installed fonts and forget the applied version
# State, all beside this script: packages (one package per line) and webview-provider (written by
# the app), images/<id>/ (copy of the applied images), current (the applied id), mounted
# (pid<TAB>target of each mount made). Each config image is bind-mounted over its target in the
# mount namespace of every running process of a selected package or of the WebView provider; the
# configs name their fonts under /data/fonts/files/flyme-mod-webview, where apply installs them.
# Off an Android system (no /system/etc/fonts.xml) it keeps its state and mounts nothing.
set -u
STATE=$(cd "$(dirname "$0")" && pwd)
FONTS=/data/fonts/files/flyme-mod-webview
android() { [ -f /system/etc/fonts.xml ]; }

# Prints the pids whose process name is a selected package or one of its :sub-processes.
selected_pids() {
    cat "$STATE/packages" "$STATE/webview-provider" 2>/dev/null | while read -r pkg; do
        [ -n "$pkg" ] || continue
        for cmd in /proc/[0-9]*/cmdline; do
            name=$(tr '\0' '\n' < "$cmd" 2>/dev/null | head -n 1)
            case "$name" in "$pkg"|"$pkg":*) pid=${cmd#/proc/}; echo "${pid%/cmdline}";; esac
        done
    done | sort -u
}

unmount_all() {
    [ -f "$STATE/mounted" ] || return 0
    while IFS="$(printf '\t')" read -r pid target; do
        if [ -d "/proc/$pid" ] && grep -q " $target " "/proc/$pid/mountinfo" 2>/dev/null; then
            nsenter -t "$pid" -m -- umount -l "$target" || echo "cannot unmount $target in $pid"
        fi
    done < "$STATE/mounted"
    rm -f "$STATE/mounted"
}

mount_current() {
    id=$(cat "$STATE/current" 2>/dev/null) || { echo "nothing applied"; return 0; }
    images="$STATE/images/$id"
    [ -f "$images/complete" ] || { echo "images of $id incomplete"; return 1; }
    unmount_all
    android || { echo "not an Android system: $id recorded, nothing mounted"; return 0; }
    mkdir -p "$FONTS" && chmod 0755 "$FONTS" || return 1
    for font in "$images"/font-*.ttf; do
        [ -f "$font" ] || continue
        name=${font##*/font-}
        cp "$font" "$FONTS/${name%.ttf}.font" && chmod 0644 "$FONTS/${name%.ttf}.font" || return 1
    done
    command -v chcon >/dev/null && chcon -R u:object_r:font_data_file:s0 "$FONTS" && chcon -R u:object_r:system_file:s0 "$images"
    : > "$STATE/mounted"
    for pid in $(selected_pids); do
        while IFS="$(printf '\t')" read -r target image; do
            [ -f "$target" ] || continue
            nsenter -t "$pid" -m -- mount --bind "$images/$image" "$target" &&
                printf '%s\t%s\n' "$pid" "$target" >> "$STATE/mounted" || echo "cannot mount $target in $pid"
        done < "$images/configs.list"
    done
    echo "mounted $id for $(cut -f1 "$STATE/mounted" | sort -u | wc -l) processes"
}

case "${1:-}" in
apply)
    [ $# -eq 3 ] && [ -f "$2/complete" ] || { echo "usage: apply <complete image dir> <id>"; exit 2; }
    case "$3" in *[!0-9a-f]*|"") echo "bad id"; exit 2;; esac
    mkdir -p "$STATE/images"
    if [ ! -f "$STATE/images/$3/complete" ]; then
        rm -rf "$STATE/images/$3.new" && cp -r "$2" "$STATE/images/$3.new" && rm -rf "$STATE/images/$3" &&
            mv "$STATE/images/$3.new" "$STATE/images/$3" || exit 1
    fi
    echo "$3" > "$STATE/current.new" && mv "$STATE/current.new" "$STATE/current"
    mount_current || exit 1
    # Older versions are no longer mounted anywhere.
    for old in "$STATE"/images/*; do [ "$old" = "$STATE/images/$3" ] || rm -rf "$old"; done
    ;;
resume)
    # At boot the apps start after boot completes; wait for it (two minutes at most).
    if android; then
        i=0
        while [ "$(getprop sys.boot_completed)" != 1 ] && [ $i -lt 120 ]; do sleep 1; i=$((i + 1)); done
    fi
    mount_current
    ;;
restore)
    unmount_all
    android && rm -rf "$FONTS"
    rm -rf "$STATE/images" "$STATE/current"
    echo "restored"
    ;;
*)
    echo "usage: $0 apply <dir> <id> | resume | restore"
    exit 2
    ;;
esac
