/*
 * Switches the app between a dark and a light theme by repainting views that already exist. Two
 * parallel resource tables feed two Theme objects, and the ThemeManager object looks themes up by
 * id or list position and walks the map controls, the menu layer and the bottom tab bar.
 * applyAppTheme is the main entry: it checks the id, hands the Theme to AppSetting, then repaints
 * each area. themeMenuLayer is also public, so a layout inflated later can be themed on its own by
 * passing its layout id.
 */
package jp.co.draralor.walknavi.theme

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout

import jp.co.draralor.common.utils.ContextUtils
import jp.co.draralor.suggest.R as SuggestR
import jp.co.draralor.walknavi.AppCmm
import jp.co.draralor.walknavi.settings.AppPrefFile
import jp.co.draralor.walknavi.settings.AppSetting
import jp.co.draralor.walknavi.vmap.R

/**
 * Holds the two themes in one process-wide instance, so every caller sees the same themes list.
 */
object ThemeManager {
    /**
     * The ids are stored and passed around as plain ints; they also match each theme's index in
     * themes (dark 0, light 1).
     */
    private const val THEME_BLACK = 0
    private const val THEME_BLACK_NAME = "ブラック"
    private const val THEME_WHITE = 1
    private const val THEME_WHITE_NAME = "ホワイト"

    /**
     * Entries come in a fixed order, and each white entry at the same position is the light
     * variant of this one (btn_top_up here, btn_top_up_white there); both tables list 43 entries,
     * so add or remove entries in both at once.
     */
    private val blackResourceValues = arrayOf<Int>(
        SuggestR.color.cmn_menu_bg_solid,
        SuggestR.color.cmn_menu_bg_transparent,
        0,
        SuggestR.color.white,
        SuggestR.color.gray,
        SuggestR.color.transparent,
        R.color.base_menu,
        SuggestR.drawable.cmn_btn_back,
        R.drawable.xml_cmn_round_btn,
        R.drawable.btn_cmm_zm_in,
        R.drawable.btn_cmm_zm_out,
        R.drawable.mapitem_style01_btn_autocompass_off,
        R.drawable.mapitem_style01_btn_autocompass_icon,
        R.drawable.mapitem_style01_btn_autocompass_map,
        R.drawable.mapitem_style01_btn_gps,
        R.drawable.mapitem_style01_btn_gps_r,
        R.drawable.mapitem_style01_btn_gps_b,
        R.drawable.mapitem_style01_zoom_in,
        R.drawable.mapitem_style01_zoom_out,
        R.drawable.hmenu_style01_hmenu_points,
        R.drawable.btn_top_down,
        R.drawable.btn_top_up,
        R.drawable.btn_top_switch,
        R.drawable.btn_route_search_other_settings,
        R.drawable.label_top_search,
        R.drawable.cmn_btn_text_clear,
        SuggestR.drawable.xml_cmn_edittextview,
        R.drawable.xml_station_frame,
        SuggestR.drawable.cmn_btn_config,
        R.drawable.btn_change_time,
        R.layout.route_search_tab_block,
        SuggestR.color.black,
        SuggestR.color.white,
        SuggestR.color.cmn_menu_bg_solid,
        R.drawable.tab_background,
        R.drawable.xml_radio_left_button,
        R.drawable.xml_radio_middle_button,
        R.drawable.xml_radio_right_button,
        R.color.radio_button,
        SuggestR.color.cmn_menu_bg_solid,
        R.drawable.xml_outlined_menu_button,
        R.drawable.xml_long_action_button_clear,
        R.drawable.btn_refresh
    )

    private val whiteResourceValues = arrayOf<Int>(
        SuggestR.color.white,
        SuggestR.color.cmn_menu_bg_transparent_white,
        0,
        SuggestR.color.gray,
        SuggestR.color.gray,
        SuggestR.color.light_gray,
        R.color.base_menu_white,
        SuggestR.drawable.cmn_btn_back_white,
        R.drawable.xml_cmn_round_btn_white,
        R.drawable.btn_cmm_zm_in_white,
        R.drawable.btn_cmm_zm_out_white,
        R.drawable.mapitem_style01_btn_autocompass_off_white,
        R.drawable.mapitem_style01_btn_autocompass_icon_white,
        R.drawable.mapitem_style01_btn_autocompass_map_white,
        R.drawable.mapitem_style01_btn_gps_white,
        R.drawable.mapitem_style01_btn_gps_r_white,
        R.drawable.mapitem_style01_btn_gps_b_white,
        R.drawable.mapitem_style01_zoom_in_white,
        R.drawable.mapitem_style01_zoom_out_white,
        R.drawable.hmenu_style01_hmenu_points_white,
        R.drawable.btn_top_down_white,
        R.drawable.btn_top_up_white,
        R.drawable.btn_top_switch_white,
        R.drawable.btn_route_search_other_settings_white,
        R.drawable.label_top_search_white,
        SuggestR.drawable.cmn_btn_text_clear_white,
        R.drawable.xml_cmn_edittextview_white,
        R.drawable.xml_wide_button_white,
        R.drawable.hmenu_style01_hmenu_config_w,
        R.drawable.btn_change_time_white,
        R.layout.route_search_tab_block_white,
        SuggestR.color.black,
        SuggestR.color.gray,
        SuggestR.color.light_gray,
        R.drawable.tab_background_white,
        R.drawable.xml_radio_left_button_white,
        R.drawable.xml_radio_middle_button_white,
        R.drawable.xml_radio_right_button_white,
        R.color.radio_button_white,
        SuggestR.color.gray,
        R.drawable.xml_outlined_menu_button_white,
        R.drawable.xml_long_action_button_clear_white,
        R.drawable.btn_refresh_w
    )

    /**
     * Theme maps the string keys used below, such as "ICON_BACK", onto these tables.
     */
    private val themeDark = Theme(THEME_BLACK, THEME_BLACK_NAME, blackResourceValues)
    private val themeLight = Theme(THEME_WHITE, THEME_WHITE_NAME, whiteResourceValues)

    /**
     * List order sets the positions used by getThemePosition and getThemeId.
     */
    @JvmStatic
    val themes: ArrayList<Theme> = arrayListOf<Theme>(themeDark, themeLight)
    /**
     * Built afresh on each read, in the same order as themes, so index i names the theme at
     * position i.
     */
    @JvmStatic
    val themeNames: Array<String>
        get() = Array(themes.size) { themes[it].name }

    @JvmStatic
    fun loadTheme(themeId: Int): Theme? {
        // Unlike getTheme, an unknown id gives null here instead of an exception.
        return if (!isValidTheme(themeId)){
            null
        } else {
            getTheme(themeId)
        }
    }

    @JvmStatic
    fun isValidTheme(themeId: Int): Boolean {
        return themes.any {it.id == themeId}
    }

    @JvmStatic
    fun getTheme(themeId: Int): Theme {
        // first throws NoSuchElementException when no theme has this id; check with isValidTheme
        // first.
        return themes.first{it.id == themeId}
    }

    @JvmStatic
    fun getThemePosition(themeId: Int): Int {
        // Turns an id into its index in themes, for example id 1 gives 1; an unknown id throws
        // NoSuchElementException.
        return themes.indices.first { themes[it].id == themeId }
    }

    @JvmStatic
    fun getThemeId(position: Int): Int {
        // Reverse of getThemePosition; a position outside 0 until themes.size throws
        // IndexOutOfBoundsException.
        return themes[position].id
    }

    @JvmStatic
    fun applyAppTheme(activity: Activity, themeId: Int) {
        if (!isValidTheme(themeId)){
            //Unknown theme id, nothing to apply
            return
        }

        val theme = getTheme(themeId)

        // The setting is updated before any view is repainted.
        AppSetting.applyTheme(theme)

        val baseMapMainLayout = activity.findViewById<View>(R.id.baseMapMainLayer)
        // Walks the whole map layer, so every nested ImageButton is reached, not just the
        // top-level children.
        themeMapControls(baseMapMainLayout, theme)

        val menuMainLayout = activity.findViewById<View>(R.id.menuLayer)
        // The menu layer is always themed with the top layout's rules, whatever menu is showing.
        themeMenuLayer(activity, R.layout.top, menuMainLayout, themeId)

        val tabMenu = activity.findViewById<BottomNavigationView>(R.id.base_menu)
        themeTabMenu(tabMenu, theme)

        AppCmm.changeSuggestTheme()
    }

    /**
     * このメソッドのfindViewByIdの引数が、menu_***.xml やtop.xmlのレイアウトと密接に繋がっているので、
     *  menu_***.xml や top.xmlの修正時には注意すること。どのレイアウトでどのidのビューに、どの色・背景を適用するか指定。
     */
    @JvmStatic
    fun themeMenuLayer(context: Context, layoutId: Int, view: View, themeId: Int) {
        // An unknown id leaves the view as it is.
        if (!isValidTheme(themeId)){
            return
        }

        val theme = getTheme(themeId)

        // Each branch repaints one layout's views; a layoutId with no branch does nothing. Every
        // lookup uses ?., so an id missing from the given view is skipped without error.
        when (layoutId) {
            R.layout.menu_nearby_map -> {
                view.findViewById<View>(R.id.nearby_map_header)?.setBackgroundResource(theme.get("COLOR_PRIMARY"))
                view.findViewById<View>(R.id.nearby_map_header_separator)?.setBackgroundResource(theme.get("COLOR_SUGGEST_SEPARATOR"))
                // setTextColor takes a colour value, not a resource id, so the colour resource is
                // resolved through the context first; backgrounds take the id directly.
                view.findViewById<TextView>(R.id.nearby_map_header_title)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                view.findViewById<ImageButton>(R.id.nearby_map_back)?.setImageResource(theme.get("ICON_BACK"))
            }
            R.layout.menu_route_search -> {
                view.findViewById<View>(R.id.route_search_header)?.setBackgroundResource(theme.get("COLOR_PRIMARY"))
                view.findViewById<View>(R.id.route_search_header_separator)?.setBackgroundResource(theme.get("COLOR_SECONDARY_ACCENT"))
                view.findViewById<TextView>(R.id.route_search_header_title)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                view.findViewById<ImageButton>(R.id.route_search_datetime_button)?.setImageResource(theme.get("ICON_CHANGE_DATETIME"))
                view.findViewById<ImageButton>(R.id.route_search_back)?.setImageResource(theme.get("ICON_BACK"))
                view.findViewById<View>(R.id.route_search_tabs_frame)?.setBackgroundResource(theme.get("BACKGROUND_TAB_FRAME"))
                view.findViewById<TabLayout>(R.id.route_search_tabs)?.setBackgroundResource(theme.get("BACKGROUND_TAB"))
                // The first colour is for unselected tabs and the second for the selected tab.
                view.findViewById<TabLayout>(R.id.route_search_tabs)?.setTabTextColors(ContextCompat.getColor(context, theme.get("COLOR_TAB_TEXT_UNSELECTED")),ContextCompat.getColor(context, theme.get("COLOR_TAB_TEXT_SELECTED")))
            }
            R.layout.navi_dialog -> {
                // The back button here sits on the map, so it takes the map button background
                // instead of the header colour used in the other layouts.
                view.findViewById<ImageButton>(R.id.navi_back_button)?.setBackgroundResource(theme.get("BACKGROUND_MAP_BUTTON"))
                view.findViewById<ImageButton>(R.id.navi_back_button)?.setImageResource(theme.get("ICON_BACK"))
            }
            R.layout.navi_walk_route_map -> {
                view.findViewById<View>(R.id.walk_route_title)?.setBackgroundResource(theme.get("COLOR_PRIMARY"))
                view.findViewById<TextView>(R.id.walk_route_title_text)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                view.findViewById<TextView>(R.id.walk_route_subtitle_text)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                view.findViewById<ImageButton>(R.id.walk_route_back)?.setImageResource(theme.get("ICON_BACK"))
            }
            R.layout.top -> {
                // The three top bars share one translucent primary colour.
                view.findViewById<View>(R.id.topMenuByName)?.setBackgroundResource(theme.get("COLOR_PRIMARY_TRANSPARENT"))
                view.findViewById<View>(R.id.topMenuFrTo)?.setBackgroundResource(theme.get("COLOR_PRIMARY_TRANSPARENT"))
                view.findViewById<View>(R.id.topMenuRouteSettings)?.setBackgroundResource(theme.get("COLOR_PRIMARY_TRANSPARENT"))
                view.findViewById<View>(R.id.routeTimeSettings)?.setBackgroundResource(theme.get("BACKGROUND_TIME_SETTINGS"))
                view.findViewById<TextView>(R.id.fromTextView)?.setBackgroundResource(theme.get("BACKGROUND_EDIT_TEXT"))
                view.findViewById<TextView>(R.id.fromTextView)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                view.findViewById<TextView>(R.id.toTextView)?.setBackgroundResource(theme.get("BACKGROUND_EDIT_TEXT"))
                view.findViewById<TextView>(R.id.toTextView)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                view.findViewById<TextView>(R.id.toTextView2)?.setBackgroundResource(theme.get("BACKGROUND_EDIT_TEXT"))
                view.findViewById<TextView>(R.id.toTextView2)?.setTextColor(ContextCompat.getColor(context,theme.get("COLOR_ACCENT")))
                // setCompoundDrawables draws with the bounds the drawable already has and does not
                // size it, so the drawable from ContextUtils.getDrawable must come back already
                // sized; the icon goes on the left side only.
                view.findViewById<TextView>(R.id.toTextView2)?.setCompoundDrawables(ContextUtils.getDrawable(context, theme.get("ICON_TOP_SEARCH"), 30),null,null,null)
                view.findViewById<ImageView>(R.id.btnShowFrTo)?.setImageResource(theme.get("ICON_TOP_DOWN"))
                view.findViewById<ImageView>(R.id.btnHideFrTo)?.setImageResource(theme.get("ICON_TOP_UP"))
                view.findViewById<ImageButton>(R.id.switchButton)?.setImageResource(theme.get("ICON_TOP_SWITCH"))
                view.findViewById<ImageView>(R.id.routeOtherSettings)?.setImageResource(theme.get("ICON_TOP_ROUTE_SETTINGS"))
            }
            else -> {}
        }
    }

    /**
     * Recursive depth-first pass: a ViewGroup forwards itself to each child, and an ImageButton,
     * which is not a ViewGroup, is restyled. Only one of the two checks below matches any given
     * view.
     */
    private fun themeMapControls(layout: View, theme: Theme) {
        if (layout is ViewGroup) {
            (0 until layout.childCount)
                .map { layout.getChildAt(it) }
                .forEach { themeMapControls(it, theme) }
        }
        if (layout is ImageButton) {
            // Every ImageButton in the tree gets the map button background, including ones whose
            // id has no icon case below.
            layout.setBackgroundResource(theme.get("BACKGROUND_MAP_BUTTON"))
            when (layout.id) {
                R.id.magnifyGlassBtn -> layout.setImageResource(theme.get("ICON_MAP_MAGNIFY_IN"))
                R.id.map_autocompass -> {
                    // The icon follows the stored auto-compass mode: 0 off, 1 icon, 2 map. Any
                    // other value keeps the current image.
                    when (AppPrefFile.getAutoCompassMode()) {
                        0 -> layout.setImageResource(theme.get("ICON_MAP_ROTATE_OFF"))
                        1 -> layout.setImageResource(theme.get("ICON_MAP_ROTATE_ICON"))
                        2 -> layout.setImageResource(theme.get("ICON_MAP_ROTATE_MAP"))
                    }
                }
                R.id.map_gps -> layout.setImageResource(theme.get("ICON_MAP_LOCATION_ON"))
                R.id.nearby_map_poi_search -> layout.setImageResource(theme.get("ICON_MAP_NEARBY_SPOT"))
                R.id.zoomDownButton -> layout.setImageResource(theme.get("ICON_MAP_ZOOM_OUT"))
                R.id.zoomUpButton -> layout.setImageResource(theme.get("ICON_MAP_ZOOM_IN"))
            }
        }
    }

    private fun themeTabMenu(tabMenu: BottomNavigationView, theme: Theme) {
        val context: Context = tabMenu.context
        // The tab bar takes the same primary colour as the menu headers.
        tabMenu.setBackgroundResource(theme.get("COLOR_PRIMARY"))
        // One colour state list drives both the label and icon tints, so selected and unselected
        // items take their colours from the states inside that list.
        tabMenu.itemTextColor = (ContextCompat.getColorStateList(context ,theme.get("COLOR_TAB_MENU")))
        tabMenu.itemIconTintList = (ContextCompat.getColorStateList(context ,theme.get("COLOR_TAB_MENU")))
    }
}
