/*
 * A settings item that ties a key to one folder path, and the root action behind its switch.
 */
package dev.ralrolio.flymemod

data class FolderBlockItem(override val key: String, val folder: String) : SettingsItem

/**
 * Blocking, through root. Blocking swaps the folder, when it is empty, for an empty file of the same
 * name, so apps can no longer create it; unblocking removes that empty file. A folder that holds
 * files is left alone.
 */
fun updateMediaFolder(folder: String, blocked: Boolean) {
    val path = "'" + "/data/media/0/$folder".replace("'", "'\\''") + "'"
    runRoot(
        if (blocked) "if [ -d $path ]; then rmdir $path; fi; [ -e $path ] || touch $path"
        else "if [ -f $path ] && [ ! -s $path ]; then rm $path; fi",
    )
}
