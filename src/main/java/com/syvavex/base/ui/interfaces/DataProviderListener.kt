package com.syvavex.base.ui.interfaces

import com.syvavex.base.BaseActivity
import com.syvavex.base.ui.navigators.ActivityNavigator

/** Opens the screens that the lobby model asks for, on the screen in front. */
class DataProviderListener private constructor() {

    fun startMainHallActivityWhenLeaveTable() {
        val activity = BaseActivity.currentActivity ?: return
        ActivityNavigator(activity).startMainHallActivity(true)
    }

    companion object {
        val instance: DataProviderListener by lazy { DataProviderListener() }
    }
}
