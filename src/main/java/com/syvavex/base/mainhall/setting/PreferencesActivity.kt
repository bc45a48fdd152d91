/*
 * Builds a scrolling column of check boxes from SETTINGS, one box per entry in list order. Each
 * box reads its flag from the shared SettingPreferences instance when the screen is created. It
 * writes the flag back the moment the box is ticked or cleared, so there is no separate save step.
 */
package com.syvavex.base.mainhall.setting

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.preferences.SettingPreferences
import kotlin.reflect.KMutableProperty1

/** The player's settings, one box each, saved as they are ticked. */
class PreferencesActivity : BaseActivity() {

    /**
     * Returns false, unlike the account screens, which return true.
     */
    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val preferences = SettingPreferences.instance
        for ((label, property) in SETTINGS) {
            list.addView(CheckBox(this).apply {
                // The label's resource id doubles as the view id, so the boxes keep distinct ids
                // only as long as no label is listed twice in SETTINGS.
                id = label
                setText(label)
                // The stored value is set before the listener is attached, so filling the box on
                // creation does not write the value back.
                isChecked = property.get(preferences)
                setOnCheckedChangeListener { _, checked -> property.set(preferences, checked) }
            })
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    companion object {
        /** Each setting's label (also its box's id) and its saved flag. */
        val SETTINGS: List<Pair<Int, KMutableProperty1<SettingPreferences, Boolean>>> = listOf(
            R.string.pref_music to SettingPreferences::isMusicOn,
            R.string.pref_notification to SettingPreferences::showNotification,
            R.string.pref_disallow_chat to SettingPreferences::disallowChatMessagesPref,
            R.string.pref_allow_undo to SettingPreferences::allowUndo,
            R.string.pref_selects_all_melds to SettingPreferences::selectsAllMelds,
            R.string.pref_dont_show_arrow to SettingPreferences::dontShowArrow,
            R.string.pref_dont_mark_meld to SettingPreferences::dontMarkMeld,
            R.string.pref_single_click_move to SettingPreferences::singleClickMove,
            R.string.pref_email_ticket_games to SettingPreferences::emailTicketGames
        )
    }
}
