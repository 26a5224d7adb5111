// Written by hand in the form that Compose's resource generator gives, which Maven can't run.
@file:OptIn(InternalResourceApi::class)

package loomfy.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

object Res {
    object drawable

    object string
}

private const val DIR = "composeResources/loomfy.composeapp.generated.resources"

val Res.drawable.app_icon by lazy {
    DrawableResource("drawable:app_icon", setOf(ResourceItem(emptySet(), "$DIR/drawable/app_icon.png", -1, -1)))
}

private fun string(key: String, offset: Long, size: Long) =
    StringResource("string:$key", key, setOf(ResourceItem(emptySet(), "$DIR/values/strings.commonMain.cvr", offset, size)))

val Res.string.close_confirm_button by lazy { string("close_confirm_button", 0, 44) }

val Res.string.close_confirm_jobs_suffix by lazy { string("close_confirm_jobs_suffix", 45, 125) }

val Res.string.close_confirm_message by lazy { string("close_confirm_message", 171, 113) }

val Res.string.close_confirm_recording_cloud_batch by lazy { string("close_confirm_recording_cloud_batch", 285, 155) }

val Res.string.close_confirm_recording_cloud_stream by lazy { string("close_confirm_recording_cloud_stream", 441, 112) }

val Res.string.close_confirm_recording_local by lazy { string("close_confirm_recording_local", 554, 109) }

val Res.string.close_confirm_title by lazy { string("close_confirm_title", 664, 51) }
