/*
 * Reports display facts from the Android platform: window size, orientation, system bar heights
 * and insets, and navigation mode. Each property is a getter that queries the context, system
 * services or settings on every access, so nothing is cached. Orientation combines the display
 * rotation with the current window size. The inset properties wrap a bar height into Insets with
 * only one edge set.
 */
package app.display

import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import androidx.window.layout.WindowMetricsCalculator

open class AndroidDisplayProvider(val context: Context) : DisplayProvider {
    override val statusBarInsets: Insets
        get() = Insets.zero().copy(top = statusBarHeight)

    override val noInsets: Insets
        get() = Insets.zero()

    /**
     * Mode 0 counts as three-button, and 0 is also the fallback when the setting can't be read.
     * Any value other than 0 or 2 makes both this and isGestureNavigation false.
     */
    override val isThreeButtonNavigation: Boolean
        get() = navigationMode == 0x00000000

    override val screenSize: Size
        get() {
            // These are the current window's bounds, so in split-screen they can be smaller than
            // the physical display.
            return WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(context).bounds.let { Size(it.width(), it.height()) }
        }

    override val orientation: Orientation
        get() {
            val rotation = display?.rotation
            val screenSize = screenSize
            val screenWidth = screenSize.width
            val screenHeight = screenSize.height
            // A null display leaves both flags false, so isPortrait is false and the else branch
            // falls through to LANDSCAPE.
            val isPortraitByRotation =
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
            val isLandscapeByRotation =
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
            // True when the device's natural orientation is portrait
            val isPortrait =
                isPortraitByRotation && screenHeight > screenWidth || isLandscapeByRotation && screenWidth > screenHeight
            // Example: a phone at ROTATION_90 reports a 2400x1080 window, so width is greater than
            // height and isPortrait is true, giving REVERSED_LANDSCAPE.
            return when {
                isPortrait -> when (rotation) {
                    Surface.ROTATION_0 -> Orientation.PORTRAIT
                    Surface.ROTATION_90 -> Orientation.REVERSED_LANDSCAPE
                    Surface.ROTATION_180 -> Orientation.REVERSED_PORTRAIT
                    Surface.ROTATION_270 -> Orientation.LANDSCAPE
                    else -> Orientation.PORTRAIT
                }
                else -> when (rotation) {
                    Surface.ROTATION_0 -> Orientation.LANDSCAPE
                    Surface.ROTATION_90 -> Orientation.PORTRAIT
                    Surface.ROTATION_180 -> Orientation.REVERSED_LANDSCAPE
                    Surface.ROTATION_270 -> Orientation.REVERSED_PORTRAIT
                    else -> Orientation.LANDSCAPE
                }
            }
        }

    override val configurationOrientation: Int
        get() = context.resources.configuration.orientation

    override val statusBarHeight: Int
        get() {
            // Looks up the platform's own dimension by name and returns it in pixels for the
            // current density.
            val resourceId =
                context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return context.resources.getDimensionPixelSize(resourceId)
        }

    override val isGestureNavigation: Boolean
        get() = navigationMode == 0x00000002

    override val navigationBarInsets: Insets
        get() {
            val navigationBarHeight = navigationBarHeight
            // The bar sits at the bottom in portrait and at the right in landscape. An undefined
            // orientation yields zero insets.
            return when (configurationOrientation) {
                Configuration.ORIENTATION_PORTRAIT -> Insets.zero().copy(bottom = navigationBarHeight)
                Configuration.ORIENTATION_LANDSCAPE -> Insets.zero().copy(right = navigationBarHeight)
                else -> Insets.zero()
            }
        }

    override val navigationBarHeight: Int
        get() {
            val resourceId =
                context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
            return context.resources.getDimensionPixelSize(resourceId)
        }

    /**
     * This is open, so a subclass can supply the display that orientation reads.
     */
    open val display: Display?
        get() {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            return windowManager.defaultDisplay
        }

    val navigationMode: Int
        get() {
            return try {
                Settings.Secure.getInt(context.contentResolver, "navigation_mode")
            } catch (e: Exception) {
                0x00000000
            }
        }
}
