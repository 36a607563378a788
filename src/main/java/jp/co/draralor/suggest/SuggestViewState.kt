package jp.co.draralor.suggest

import androidx.annotation.IdRes

/**
 * View state for the suggest layout.
 */
internal data class SuggestViewState(
    val isShowingDataType: Boolean = true,
    val isAddressSelectable: Boolean = false,
    @IdRes val pointType: Int = 0,
    val items: List<SuggestItem> = emptyList()
)
