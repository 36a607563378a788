/*
 * Holds one named theme as a map from string keys to Int values. The values array is copied into
 * the map by position during construction. get looks up a single key and falls back to 0, while
 * getSuggestItems packs seven chosen entries into an array in a fixed order. version starts at 0,
 * and no code in this class assigns it.
 */
package jp.co.draralor.walknavi.theme

/**
 * values must hold at least 43 entries (indices 0 to 42), or construction throws
 * ArrayIndexOutOfBoundsException; entries past index 42 are ignored. Because the mapping is
 * positional, the array's order decides which value each key receives.
 */
class Theme(val id: Int, val name: String, val values: Array<Int>) {
    private var version = 0
    /**
     * The map is public and mutable, so callers can add or overwrite entries after construction,
     * and get and getSuggestItems will see those changes.
     */
    val resources: HashMap<String, Int> = hashMapOf()
    init {
        // Each line below binds index i of values to one key. For example, values[3] becomes
        // COLOR_ACCENT and values[42] becomes ICON_REFRESH. Inserting or reordering a line shifts
        // every later binding, so the array producer and this block must change together.
        resources[COLOR_PRIMARY] = values[0]
        resources[COLOR_PRIMARY_TRANSPARENT] = values[1]
        resources[COLOR_SECONDARY] = values[2]
        resources[COLOR_ACCENT] = values[3]
        resources[COLOR_SECONDARY_ACCENT] = values[4]
        resources[COLOR_SUGGEST_SEPARATOR] = values[5]
        resources[COLOR_TAB_MENU] = values[6]
        resources[ICON_BACK] = values[7]
        resources[BACKGROUND_MAP_BUTTON] = values[8]
        resources[ICON_MAP_ZOOM_IN] = values[9]
        resources[ICON_MAP_ZOOM_OUT] = values[10]
        resources[ICON_MAP_ROTATE_OFF] = values[11]
        resources[ICON_MAP_ROTATE_ICON] = values[12]
        resources[ICON_MAP_ROTATE_MAP] = values[13]
        resources[ICON_MAP_LOCATION_ON] = values[14]
        resources[ICON_MAP_LOCATION_OFF] = values[15]
        resources[ICON_MAP_LOCATION_FLOOR] = values[16]
        resources[ICON_MAP_MAGNIFY_IN] = values[17]
        resources[ICON_MAP_MAGNIFY_OUT] = values[18]
        resources[ICON_MAP_NEARBY_SPOT] = values[19]
        resources[ICON_TOP_DOWN] = values[20]
        resources[ICON_TOP_UP] = values[21]
        resources[ICON_TOP_SWITCH] = values[22]
        resources[ICON_TOP_ROUTE_SETTINGS] = values[23]
        resources[ICON_TOP_SEARCH] = values[24]
        resources[ICON_CLEAR_EDIT_TEXT] = values[25]
        resources[BACKGROUND_EDIT_TEXT] = values[26]
        resources[BACKGROUND_TIME_SETTINGS] = values[27]
        resources[ICON_SETTINGS] = values[28]
        resources[ICON_CHANGE_DATETIME] = values[29]
        // LAYOUT_TAB goes into the same Int map as the colors and icons, so get returns it the
        // same way.
        resources[LAYOUT_TAB] = values[30]
        resources[COLOR_TAB_TEXT_SELECTED] = values[31]
        resources[COLOR_TAB_TEXT_UNSELECTED] = values[32]
        resources[BACKGROUND_TAB_FRAME] = values[33]
        resources[BACKGROUND_TAB] = values[34]
        resources[BACKGROUND_LEFT_RADIO] = values[35]
        resources[BACKGROUND_MIDDLE_RADIO] = values[36]
        resources[BACKGROUND_RIGHT_RADIO] = values[37]
        resources[COLOR_RADIO_BUTTON_TEXT] = values[38]
        resources[BACKGROUND_POI_RESULT] = values[39]
        resources[BACKGROUND_BUTTON_OUTLINE] = values[40]
        resources[BACKGROUND_BUTTON_ACTION] = values[41]
        resources[ICON_REFRESH] = values[42]
    }

    /**
     * A key that is absent returns 0, as in theme["UNKNOWN"]. Since init fills all 43 keys, a 0
     * here comes from an unknown or removed key, or from a stored value of 0, and the two cases
     * cannot be told apart.
     */
    operator fun get(field: String): Int {
        return resources[field]?: 0
    }

    /**
     * Returns the private counter, which stays 0 unless other code in this class is changed to
     * assign it.
     */
    fun getVersion(): Int {
        return version
    }

    /**
     * Position matters to whoever reads this array. Traced back to the constructor, the entries
     * are values[0], values[3], values[5], values[7], values[25], values[26] and values[28], in
     * that order. A key removed from resources yields 0 at its position rather than shortening the
     * array.
     */
    fun getSuggestItems(): IntArray {
        return intArrayOf(
            resources[COLOR_PRIMARY]?: 0,
            resources[COLOR_ACCENT]?: 0,
            resources[COLOR_SUGGEST_SEPARATOR]?: 0,
            resources[ICON_BACK]?: 0,
            resources[ICON_CLEAR_EDIT_TEXT]?: 0,
            resources[BACKGROUND_EDIT_TEXT]?: 0,
            resources[ICON_SETTINGS]?: 0
        )
    }

    /**
     * Each constant's string equals its own name and serves as a key in resources. There are 43
     * keys, matching the 43 assignments in init, so adding a key means adding both a constant and
     * an init line with the next values index.
     */
    companion object {
        const val COLOR_PRIMARY = "COLOR_PRIMARY"
        const val COLOR_PRIMARY_TRANSPARENT = "COLOR_PRIMARY_TRANSPARENT"
        const val COLOR_SECONDARY = "COLOR_SECONDARY"
        const val COLOR_ACCENT = "COLOR_ACCENT"
        const val COLOR_SECONDARY_ACCENT = "COLOR_SECONDARY_ACCENT"
        const val COLOR_SUGGEST_SEPARATOR = "COLOR_SUGGEST_SEPARATOR"
        const val COLOR_TAB_MENU = "COLOR_TAB_MENU"
        const val ICON_BACK = "ICON_BACK"
        const val BACKGROUND_MAP_BUTTON = "BACKGROUND_MAP_BUTTON"
        const val ICON_MAP_ZOOM_IN = "ICON_MAP_ZOOM_IN"
        const val ICON_MAP_ZOOM_OUT = "ICON_MAP_ZOOM_OUT"
        const val ICON_MAP_ROTATE_OFF = "ICON_MAP_ROTATE_OFF"
        const val ICON_MAP_ROTATE_ICON = "ICON_MAP_ROTATE_ICON"
        const val ICON_MAP_ROTATE_MAP = "ICON_MAP_ROTATE_MAP"
        const val ICON_MAP_LOCATION_ON = "ICON_MAP_LOCATION_ON"
        const val ICON_MAP_LOCATION_OFF = "ICON_MAP_LOCATION_OFF"
        const val ICON_MAP_LOCATION_FLOOR = "ICON_MAP_LOCATION_FLOOR"
        const val ICON_MAP_MAGNIFY_IN = "ICON_MAP_MAGNIFY_IN"
        const val ICON_MAP_MAGNIFY_OUT = "ICON_MAP_MAGNIFY_OUT"
        const val ICON_MAP_NEARBY_SPOT = "ICON_MAP_NEARBY_SPOT"
        const val ICON_TOP_DOWN = "ICON_TOP_DOWN"
        const val ICON_TOP_UP = "ICON_TOP_UP"
        const val ICON_TOP_SWITCH = "ICON_TOP_SWITCH"
        const val ICON_TOP_ROUTE_SETTINGS = "ICON_TOP_ROUTE_SETTINGS"
        const val ICON_TOP_SEARCH = "ICON_TOP_SEARCH"
        const val ICON_CLEAR_EDIT_TEXT = "ICON_CLEAR_EDIT_TEXT"
        const val BACKGROUND_EDIT_TEXT = "BACKGROUND_EDIT_TEXT"
        const val BACKGROUND_TIME_SETTINGS = "BACKGROUND_TIME_SETTINGS"
        const val ICON_SETTINGS = "ICON_SETTINGS"
        const val ICON_CHANGE_DATETIME = "ICON_CHANGE_DATETIME"
        const val LAYOUT_TAB = "LAYOUT_TAB"
        const val COLOR_TAB_TEXT_SELECTED = "COLOR_TAB_TEXT_SELECTED"
        const val COLOR_TAB_TEXT_UNSELECTED = "COLOR_TAB_TEXT_UNSELECTED"
        const val BACKGROUND_TAB_FRAME = "BACKGROUND_TAB_FRAME"
        const val BACKGROUND_TAB = "BACKGROUND_TAB"
        const val BACKGROUND_LEFT_RADIO = "BACKGROUND_LEFT_RADIO"
        const val BACKGROUND_MIDDLE_RADIO = "BACKGROUND_MIDDLE_RADIO"
        const val BACKGROUND_RIGHT_RADIO = "BACKGROUND_RIGHT_RADIO"
        const val COLOR_RADIO_BUTTON_TEXT = "COLOR_RADIO_BUTTON_TEXT"
        const val BACKGROUND_POI_RESULT = "BACKGROUND_POI_RESULT"
        const val BACKGROUND_BUTTON_OUTLINE = "BACKGROUND_BUTTON_OUTLINE"
        const val BACKGROUND_BUTTON_ACTION = "BACKGROUND_BUTTON_ACTION"
        const val ICON_REFRESH = "ICON_REFRESH"
    }
}
