/*
 * Stores one boolean flag per name through BasePreference, keyed by KEY_SHOW_RATE plus the name
 * and defaulting to false.
 */
package com.syvavex.base.data.preferences

class RatePreference: BasePreference() {
    companion object {
        private const val KEY_SHOW_RATE = "KEY_SHOW_RATE"

        val instance: RatePreference by lazy { RatePreference() }
    }

    fun getIsNeedShowRate(name: String) = getBoolean(KEY_SHOW_RATE + name, false)
    fun setIsNeedShowRate(isNeed: Boolean, name: String) = saveBoolean(KEY_SHOW_RATE + name, isNeed)

}
