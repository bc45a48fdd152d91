/*
 * Logs named events to Firebase Analytics, without parameters.
 */
package com.syvavex.base.domain.managers

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's analytics events, sent through Firebase Analytics. */
class AnalyticsManager private constructor(application: Application) {
    private val analytics = FirebaseAnalytics.getInstance(application)

    fun logEvent(name: String) {
        analytics.logEvent(name, null)
    }

    companion object {
        private var instance: AnalyticsManager? = null

        /**
         * The first call builds the single instance; later calls return it and ignore their
         * application argument.
         */
        @JvmStatic
        fun getInstance(application: Application): AnalyticsManager =
            instance ?: AnalyticsManager(application).also { instance = it }
    }
}
