package com.syvavex.base.domain.managers

import com.syvavex.base.data.preferences.RatePreference
import com.syvavex.base.model.Player

/** Whether a player is to be asked to rate the app: after a few finished games, once. */
class RateManager private constructor() {

    fun checkNeedShowRate(player: Player?): Boolean {
        val name = player?.name ?: return false
        val stat = player.statistics ?: return false
        return stat.won + stat.lost + stat.drawn >= GAMES_BEFORE_RATE && !RatePreference.instance.getIsNeedShowRate(name)
    }

    fun setIsNeedShowRate(need: Boolean, name: String) = RatePreference.instance.setIsNeedShowRate(need, name)

    fun getIsNeedShowRate(name: String) = RatePreference.instance.getIsNeedShowRate(name)

    companion object {
        const val GAMES_BEFORE_RATE = 5
        val instance: RateManager by lazy { RateManager() }
    }
}
