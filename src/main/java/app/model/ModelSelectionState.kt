/*
 * Immutable snapshot of accelerator details, the recommended and chosen models, and per-model
 * download progress, flags and finished set, keyed by string.
 */
package app.model

import app.model.Models.ModelVariant

/**
 * Defaults give a blank state with no accelerator, Base recommended and nothing selected or
 * downloaded; every field is val, so changes go through copy().
 */
data class ModelSelectionState(
    val hasAccelerator: Boolean = false,
    val acceleratorName: String? = null,
    val acceleratorTier: AcceleratorTier = AcceleratorTier.NONE,
    val recommendedModel: ModelVariant = ModelVariant.Base,
    val selectedModel: String? = null,
    val temporarySelectedModel: String? = null,
    val downloadProgress: Map<String, Float> = emptyMap(),
    val isDownloading: Map<String, Boolean> = emptyMap(),
    val downloadedModels: Set<String> = emptySet()
)
