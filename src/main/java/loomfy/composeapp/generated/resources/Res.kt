// What Compose's resource generator would write; Maven can't run it.
@file:OptIn(InternalResourceApi::class)

package loomfy.composeapp.generated.resources

import org.jetbrains.compose.resources.*

object Res {
    object drawable

    object string
}

private const val DIR = "composeResources/loomfy.composeapp.generated.resources"

/**
 * Lazy, so the resource object is built on first use.
 */
val Res.drawable.app_icon by lazy {
    DrawableResource("drawable:app_icon", setOf(ResourceItem(emptySet(), "$DIR/drawable/app_icon.png", -1, -1)))
}

/**
 * Every string is a slice of one shared values file, located by byte offset and size.
 */
private fun string(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(emptySet(), "$DIR/values/strings.commonMain.cvr", offset, size)))

/**
 * Each entry starts one byte after the previous one ends, as in 0 + 44 + 1 = 45 and 45 + 85 + 1 =
 * 131, so changing one size shifts every later offset.
 */
val Res.string.close_confirm_button by lazy { string("close_confirm_button", 0, 44) }
val Res.string.close_confirm_jobs_suffix by lazy { string("close_confirm_jobs_suffix", 45, 85) }
val Res.string.close_confirm_message by lazy { string("close_confirm_message", 131, 81) }
val Res.string.close_confirm_recording_cloud_batch by lazy { string("close_confirm_recording_cloud_batch", 213, 127) }
val Res.string.close_confirm_recording_cloud_stream by lazy { string("close_confirm_recording_cloud_stream", 341, 104) }
val Res.string.close_confirm_recording_local by lazy { string("close_confirm_recording_local", 446, 109) }
val Res.string.close_confirm_title by lazy { string("close_confirm_title", 556, 51) }
