package app.display

import android.util.Size

/** What AndroidDisplayProvider reports about the screen: size, orientation and system-bar insets. */
interface DisplayProvider {
    val statusBarInsets: Insets
    val noInsets: Insets
    val isThreeButtonNavigation: Boolean
    val screenSize: Size
    val orientation: Orientation
    val configurationOrientation: Int
    val statusBarHeight: Int
    val isGestureNavigation: Boolean
    val navigationBarInsets: Insets
    val navigationBarHeight: Int
}

/** Edge insets in pixels. */
data class Insets(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) {
    companion object {
        fun zero() = Insets()
    }
}

enum class Orientation { PORTRAIT, LANDSCAPE, REVERSED_PORTRAIT, REVERSED_LANDSCAPE }
