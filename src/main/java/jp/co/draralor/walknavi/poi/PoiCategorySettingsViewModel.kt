/*
 * Gives the settings dialog CategoryMgr's category list and passes moves and saves through to
 * CategoryMgr and AppPrefFile.
 */
package jp.co.draralor.walknavi.poi

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import jp.co.draralor.walknavi.settings.AppPrefFile

class PoiCategorySettingsViewModel : ViewModel() {

    private lateinit var categories: MutableLiveData<List<SpotCategory>>

    fun getCategories(): LiveData<List<SpotCategory>> {
        // The LiveData is created and filled on the first call only; later calls return the same
        // instance.
        if (!::categories.isInitialized) {
            categories = MutableLiveData()
            loadCategories()
        }
        return categories
    }

    fun switchCategories(oldPosition: Int, newPosition: Int) {
        CategoryMgr.switchCategory(oldPosition, newPosition)
    }

    fun save() {
        // Both visibility and order are set before saveSettings is called.
        AppPrefFile.setCategoryDisp(CategoryMgr.categoryDispArray())
        AppPrefFile.setCategoryOrder(CategoryMgr.categoryOrderToString())
        AppPrefFile.saveSettings()
    }

    private fun loadCategories() {
        categories.value = CategoryMgr.getCategoryList()
    }

}
