// Stand-in for the home_widget Flutter plugin (a Flutter package, not served for Android builds here): the one
// member the app calls, the SharedPreferences "HomeWidgetPreferences" that the Flutter side writes widget data into.
package es.antonborri.home_widget

import android.content.Context
import android.content.SharedPreferences

class HomeWidgetPlugin {
    companion object {
        const val PREFERENCES = "HomeWidgetPreferences"

        @JvmStatic
        fun getData(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }
}
