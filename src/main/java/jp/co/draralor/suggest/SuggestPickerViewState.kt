package jp.co.draralor.suggest

import androidx.annotation.IdRes

/**
 * View state for the suggest picker layout.
 */
internal data class SuggestPickerViewState(
    val isAddressSelectable: Boolean = false,
    @IdRes val pointType: Int = 0,
    val items: List<SuggestItem> = emptyList()
)
