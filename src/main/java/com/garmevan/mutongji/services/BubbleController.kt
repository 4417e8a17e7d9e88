/*
 * Shows, hides and drives a floating capture bubble that lives in its own overlay window, hosted
 * either by an accessibility service or by an app foreground service. Almost every event ends in
 * syncState. syncState reads MMKV flags and the foreground package held by sessionTracker, then
 * asks ScreenshotPolicy which host context may own the window. It hands that context to
 * attachment, which adds or removes the window through addBubbleWindow and removeBubble.
 * attachContent rebuilds the window's content as a collapsed edge strip, an icon or an expenditure
 * summary. Taps go through gestureResolver, drags through DragListener, and a retry runnable keeps
 * polling at 750 ms or 5 s.
 */
package com.garmevan.mutongji.services

import android.accessibilityservice.AccessibilityService
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AppOpsManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.bookkeeping.popup.ManualCaptureApps
import app.bookkeeping.popup.RecognitionPauseState
import app.bookkeeping.popup.ViewFeedbackAnimator
import accessibility.rule.sync.EltaRioManager
import app.util.FileLogger
import com.garmevan.mutongji.MyApplication
import com.garmevan.mutongji.R
import com.garmevan.mutongji.ScreenshotPermissionRequestActivity
import com.tencent.mmkv.MMKV
import es.antonborri.home_widget.HomeWidgetPlugin
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.abs
import org.json.JSONObject

/**
 * Single shared controller reached through getInstance. Most public entry points hop to the main
 * thread with onMain or check that they are already on it, so the mutable fields below are read
 * and written there.
 */
class BubbleController {
    private val appContext = MyApplication.getAppContext()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Single daemon worker thread, used only by coordinator to read the root window package off
     * the main thread. Being a daemon, it does not keep the process alive on its own.
     */
    private val executor =
            Executors.newSingleThreadExecutor { task ->
                Thread(task, "capture-bubble-foreground").apply { isDaemon = true }
            }
    /**
     * Runs a task on the executor and posts its result back through mainHandler. Callers cancel it
     * whenever the foreground state changes by another path, and the result callback in
     * queryRootPackage also checks that the same accessibility service is still attached.
     */
    private val coordinator = TaskApi(executor, mainHandler::post)
    /**
     * Debouncer backed by mainHandler with a 350 ms delay, used by runAfterHandoff.
     * Foreground-change events cancel it, which drops any handoff still waiting.
     */
    private val holdTimer =
            TaskApi.Debouncer(
                    object : TaskApi.Debouncer.Scheduler {
                        override fun postDelayed(callback: Runnable, delayMillis: Long) {
                            mainHandler.postDelayed(callback, delayMillis)
                        }

                        override fun removeCallbacks(callback: Runnable) {
                            mainHandler.removeCallbacks(callback)
                        }
                    },
                    350L
            )
    /**
     * Auto-collapse timer: when armed by refreshAutoCollapse it eventually runs collapseToEdge.
     * stopHideTimer stops it whenever a touch, an animation or a content rebuild starts.
     */
    private val hideScheduler =
            AutoDismissTimer(
                    object : AutoDismissTimer.Scheduler {
                        override fun schedule(callback: Runnable, delayMillis: Long): Boolean {
                            return mainHandler.postDelayed(callback, delayMillis)
                        }

                        override fun cancel(callback: Runnable) {
                            mainHandler.removeCallbacks(callback)
                        }
                    },
                    Runnable { collapseToEdge() }
            )
    private val effects = ViewFeedbackAnimator()
    /**
     * Turns clicks and long clicks into a GestureAction from the collapsed flag, the trigger mode
     * and the elapsed-realtime timestamp.
     */
    private val gestureResolver = PressGestureDetector(320L, 1200L)
    /**
     * Holds the last reported foreground package with the time it was reported. syncState reads it
     * through currentOrEmpty and isExpired.
     */
    private val sessionTracker = ScreenshotPolicy.TimedText()
    /**
     * Tracks this app's own started activities, and which of them are currently marked visible.
     */
    private val activityTracker = ScreenshotPolicy.IdentitySets()
    /**
     * Owns the bubble window through the sink below. add picks the window type from the owner's
     * kind: an AccessibilityService gets the accessibility overlay, anything else gets an
     * application overlay. setVisible only toggles INVISIBLE, so the window stays attached.
     */
    private val attachment =
            VisibleValueHolder(
                    object : VisibleValueHolder.ItemSink<Context> {
                        override fun add(owner: Context): Boolean {
                            return addBubbleWindow(
                                    owner,
                                    if (owner is AccessibilityService) {
                                        ScreenshotPolicy.PolicyMode.ACCESSIBILITY
                                    } else {
                                        ScreenshotPolicy.PolicyMode.APPLICATION
                                    }
                            )
                        }

                        override fun remove(): Boolean {
                            return removeBubble()
                        }

                        override fun setVisible(visible: Boolean) {
                            bubbleLayout?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                        }
                    }
            )
    /**
     * Retries removing the window every 5 s after a failed removal (removeBubble schedules it
     * through scheduleCollapse). Once clearValue succeeds it runs syncState so the bubble state
     * catches up.
     */
    private val collapseRunnable =
            Runnable {
                collapsePending = false
                if (attachment.clearValue()) {
                    syncState()
                } else {
                    scheduleCollapse()
                }
            }
    private val appOpsManager = appContext.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
    /**
     * Any change to the overlay-permission app op triggers a full refresh. scheduleRefresh
     * marshals to the main thread itself, so the callback thread does not matter.
     */
    private val opChangedListener =
            object : AppOpsManager.OnOpChangedListener {
                override fun onOpChanged(op: String?, packageName: String?) {
                    scheduleRefresh()
                }
            }

    /**
     * Incremented by every beginHold. clearIfSequence only clears the hold whose number still
     * matches, so a late clear from an older capture leaves a newer hold in place.
     */
    private var sequence = 0L
    /**
     * While true, isBubbleBusy is true and the bubble is taken off screen. holdReleaseRunnable
     * clears it after 8 s if nothing else does.
     */
    private var holdActive = false
    /**
     * True only after the finger has moved past touch slop. Click handlers ignore gestures that
     * became drags.
     */
    private var dragging = false
    /**
     * True between ACTION_DOWN and the end of the gesture. It blocks auto-collapse and makes
     * DragListener ignore stray events once a gesture is reset.
     */
    private var touchActive = false
    private var accessibilityService: AccessibilityService? = null
    private var service: Service? = null
    /**
     * Stops syncState from calling startForegroundService again before onServiceConnected arrives,
     * or after a start that threw.
     */
    private var serviceStarting = false
    /**
     * Context the current window was added with. It is cleared on removal and compared in
     * detachAppService.
     */
    private var overlayContext: Context? = null
    private var windowManager: WindowManager? = null
    private var layoutParams: WindowManager.LayoutParams? = null
    /**
     * Display size when the window was added or last reflowed. Zero means no bubble.
     * reflowOnScreenChange compares against it to detect rotation.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var bubbleLayout: FrameLayout? = null
    private var primaryText: TextView? = null
    private var secondaryText: TextView? = null
    private var edgeAnimator: ValueAnimator? = null
    private var suspended = false
    private var paused = false
    /**
     * Starts true. The real value is loaded from the edge-collapse setting when the window is
     * added.
     */
    private var collapsed = true
    private var onRightEdge = true

    /**
     * MMKV keys shared with other code. The trigger mode stored under its key is clamped into
     * TRIGGER_MODE_MIN..TRIGGER_MODE_MAX when read.
     */
    companion object {
        const val ACCESSIBILITY_ENABLED_KEY = "accessibility_manual_capture_entry_enabled"
        const val GLOBAL_ENABLED_KEY = "manual_capture_global_enabled"
        const val ACCESSIBILITY_OVERLAY_Y_KEY = "accessibility_manual_capture_overlay_y"
        const val MANUAL_CAPTURE_BUBBLE_RIGHT_KEY = "manual_capture_bubble_right_edge"
        const val FLOATING_BUBBLE_EDGE_COLLAPSE_KEY = "kv_floating_bubble_edge_collapse"
        const val FLOATING_BUBBLE_EDGE_COLOR_KEY = "kv_floating_bubble_edge_color"
        const val FLOATING_BUBBLE_TRIGGER_MODE_KEY = "kv_floating_bubble_trigger_mode"
        const val TRIGGER_MODE_MIN = 0
        const val TRIGGER_MODE_MAX = 2

        /**
         * Kotlin's default lazy is synchronized, so only one controller is ever built even with
         * concurrent first calls.
         */
        private val instanceLazy: Lazy<BubbleController> = lazy { BubbleController() }

        @JvmStatic
        fun getInstance(): BubbleController {
            return instanceLazy.value
        }
    }

    /**
     * Starts watching the overlay-permission op for this package as soon as the singleton is
     * created.
     */
    init {
        appOpsManager?.startWatchingMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW,
                appContext.packageName,
                opChangedListener
        )
    }

    /**
     * Runs inline when already on the main looper, so the caller sees the state change at once.
     * From any other thread it posts and returns before the action runs.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == mainHandler.looper) {
            action()
        } else {
            mainHandler.post(action)
        }
    }

    /**
     * Prefers the window's own context, then the accessibility service, then the app service, then
     * the application. Resources and display metrics therefore follow the display the bubble is
     * on.
     */
    private fun displayContext(): Context =
            overlayContext ?: accessibilityService ?: service ?: appContext

    private fun displayResources(): Resources = displayContext().resources

    /**
     * Appearance fingerprint from buildSignature. syncState rebuilds the content only when it
     * changes.
     */
    private var lastSignature = ""

    /**
     * Fallback that ends a hold 8 s after beginHold if no clearHold or clearIfSequence arrives
     * first.
     */
    private val holdReleaseRunnable = Runnable {
        holdActive = false
        syncState()
    }

    /**
     * Periodic re-poll. autoHideDelay is zeroed first because scheduleRetry skips equal delays.
     * Without the reset, a 5000 ms poll that fires would call scheduleRetry(5000), see it as
     * already pending, and polling would stop.
     */
    private val retryRunnable = Runnable {
        autoHideDelay = 0L
        queryRootPackage()
        syncState()
    }

    /**
     * Delay of the retry currently posted, or 0 when none is pending.
     */
    private var autoHideDelay = 0L
    private var collapsePending = false

    /**
     * Always returns true, which consumes the long press so Android does not also deliver a click.
     * Drags and blocked states are ignored.
     */
    fun onBubbleLongClick(): Boolean {
        if (!dragging && !isBubbleBlocked) {
            dispatchGesture(
                    gestureResolver.onRelease(
                            collapsed,
                            triggerMode,
                            SystemClock.elapsedRealtime()
                    )
            )
        }
        return true
    }

    fun onBubbleClick() {
        if (!dragging && !isBubbleBlocked) {
            dispatchGesture(
                    gestureResolver.onInput(
                            collapsed,
                            triggerMode,
                            SystemClock.elapsedRealtime()
                    )
            )
        }
    }

    /**
     * Resets collapsed to the setting and rebuilds the content. With edge collapse turned off, the
     * bubble comes back expanded. Any half-finished tap sequence and the hide timer are discarded.
     */
    fun reloadEdgeMode() {
        if (!isBubbleShown) return
        stopHideTimer()
        gestureResolver.clearTapState()
        collapsed = isEdgeCollapseEnabled
        val layout = bubbleLayout ?: return
        attachContent(layout)
    }

    /**
     * Only repaints the strip's background, so a color change shows without rebuilding the view
     * tree.
     */
    fun refreshCollapsedBackground() {
        if (!isBubbleShown || !collapsed) return
        applyEdgeBackground()
    }

    fun rebuildContent() {
        if (!isBubbleShown) return
        val layout = bubbleLayout ?: return
        attachContent(layout)
    }

    /**
     * DragListener passes false so the slide-to-edge animation does not fight the finger. After
     * expanding, the auto-collapse timer is restarted.
     */
    fun expandEdgeStrip(animateToEdge: Boolean = true) {
        if (!isBubbleShown) return
        FileLogger.getInstance().logAsync("ManualCaptureBubble: expand edge strip")
        collapsed = false
        val layout = bubbleLayout ?: return
        attachContent(layout, animateToEdge = animateToEdge)
        resetAndRefresh()
    }

    /**
     * beginHold makes the bubble busy, so it is hidden before capture starts. When
     * ActivationManager.start returns false, the screenshot permission request screen is opened
     * instead.
     */
    fun requestCapture() {
        beginHold()
        if (!ActivationManager.start(ActivationManager.TriggerMode.FLOATING_BUBBLE)) {
            ScreenshotPermissionRequestActivity.start(appContext, false, true)
        }
    }

    /**
     * Persists the flag, drops any in-flight root package query, re-evaluates the bubble and then
     * stops every activation.
     */
    fun setGlobalEnabled(value: Boolean) {
        onMain {
            MMKV.defaultMMKV().encode(GLOBAL_ENABLED_KEY, value)
            coordinator.cancel()
            syncState()
            ActivationManager.stopAll()
        }
    }

    /**
     * Must run on the main thread. The handoff is delayed by the debouncer, then waits for the
     * bubble to draw a frame through redrawThen. When canShowBubble is false, the scheduled
     * handoff is cancelled right after scheduling.
     */
    fun runAfterHandoff(handoff: Runnable) {
        check(Looper.myLooper() == mainHandler.looper)
        holdTimer.schedule(Runnable { redrawThen(handoff) })
        scheduleRefresh()
        if (!canShowBubble) {
            holdTimer.cancel()
        }
    }

    fun scheduleRefresh() {
        onMain {
            coordinator.cancel()
            // An active session ends any capture hold at once instead of waiting out the 8 s
            // fallback.
            if (SessionRegistry.hasSession()) {
                holdActive = false
                mainHandler.removeCallbacks(holdReleaseRunnable)
            }
            queryRootPackage()
            syncState()
        }
    }

    @JvmName("setPaused")
    fun setPaused(value: Boolean) {
        onMain {
            paused = value
            syncState()
        }
    }

    @JvmName("setSuspended")
    fun setSuspended(value: Boolean) {
        onMain {
            suspended = value
            syncState()
        }
    }

    @JvmName("onServiceConnected")
    fun onServiceConnected(service: Service) {
        onMain {
            this.service = service
            serviceStarting = false
            syncState()
        }
    }

    /**
     * Ignores a service other than the current one, so a stale detach cannot drop a newer
     * connection. The window is only removed when it was added with this service's context, and a
     * retry is queued for 5 s.
     */
    @JvmName("detachService")
    fun detachAppService(service: Service) {
        onMain {
            if (this.service !== service) return@onMain
            this.service = null
            serviceStarting = false
            if (overlayContext === service) {
                attachment.clearValue()
            }
            scheduleRetry(5000L)
        }
    }

    /**
     * Resets the foreground record and starts an asynchronous root package query, so the bubble
     * decision uses fresh data from the new connection.
     */
    @JvmName("onAccessibilityConnected")
    fun onAccessibilityConnected(service: AccessibilityService) {
        onMain {
            coordinator.cancel()
            accessibilityService = service
            sessionTracker.reset()
            queryRootPackage()
            syncState()
        }
    }

    /**
     * Identity check as in detachAppService. suspended and paused are cleared so they do not carry
     * over to a later connection.
     */
    @JvmName("onAccessibilityDisconnected")
    fun onAccessibilityDisconnected(service: AccessibilityService) {
        onMain {
            if (accessibilityService !== service) return@onMain
            coordinator.cancel()
            accessibilityService = null
            suspended = false
            paused = false
            sessionTracker.reset()
            syncState()
            holdTimer.cancel()
        }
    }

    /**
     * Records this app as the foreground package and cancels any pending handoff, since this app's
     * own screen is now in front.
     */
    @JvmName("reportActivityStarted")
    fun reportActivityStarted(activity: Activity) {
        onMain {
            coordinator.cancel()
            activityTracker.register(activity)
            sessionTracker.update(appContext.packageName, SystemClock.elapsedRealtime())
            syncState()
            holdTimer.cancel()
        }
    }

    /**
     * unregister returns false for an activity that was never registered, and such stops are
     * ignored.
     */
    @JvmName("reportActivityStopped")
    fun reportActivityStopped(activity: Activity) {
        onMain {
            if (!activityTracker.unregister(activity)) return@onMain
            coordinator.cancel()
            syncState()
        }
    }

    /**
     * Only registered activities count. Becoming visible also records this app as foreground,
     * while becoming hidden only updates the mark.
     */
    @JvmName("reportActivityVisibility")
    fun reportActivityVisibility(activity: Activity, visible: Boolean) {
        onMain {
            if (!activityTracker.isRegistered(activity)) return@onMain
            coordinator.cancel()
            activityTracker.setMarked(activity, visible)
            if (visible) {
                sessionTracker.update(appContext.packageName, SystemClock.elapsedRealtime())
                syncState()
                holdTimer.cancel()
            }
        }
    }

    /**
     * While any of this app's activities is marked visible, reports of other packages are dropped,
     * so the app's own screen keeps priority over late accessibility events.
     */
    @JvmName("onForegroundPackageChanged")
    fun onForegroundPackageChanged(value: String?) {
        onMain {
            if (activityTracker.hasMarked() && value != appContext.packageName) return@onMain
            coordinator.cancel()
            sessionTracker.update(value, SystemClock.elapsedRealtime())
            syncState()
            holdTimer.cancel()
        }
    }

    fun clearIfSequence(value: Long) {
        onMain {
            if (value == sequence) clearHold()
        }
    }

    /**
     * Main thread only. Returns the new sequence number and re-arms the 8 s release, replacing any
     * earlier one.
     */
    fun beginHold(): Long {
        check(Looper.myLooper() == mainHandler.looper)
        sequence++
        holdActive = true
        mainHandler.removeCallbacks(holdReleaseRunnable)
        mainHandler.postDelayed(holdReleaseRunnable, 8000L)
        syncState()
        return sequence
    }

    @JvmName("clearHold")
    private fun clearHold() {
        onMain {
            holdActive = false
            mainHandler.removeCallbacks(holdReleaseRunnable)
            syncState()
        }
    }

    /**
     * Restarts the auto-collapse timer from zero, re-arming it only if shouldAutoCollapse still
     * holds.
     */
    fun resetAndRefresh() {
        stopHideTimer()
        refreshAutoCollapse()
    }

    /**
     * Runs a pulse animation on the bubble and requests the capture when it ends. It is ignored
     * while blocked or while another effect is running. Without a loaded config, a fixed fallback
     * tint is used.
     */
    fun triggerScreenshot() {
        if (isBubbleBlocked || effects.isRunning()) return
        stopHideTimer()
        val layout = bubbleLayout ?: return
        val color = EltaRioManager.getInstance().config?.tintColor ?: -0x6000
        effects.startPulse(layout, color, Runnable { requestCapture() })
    }

    fun refreshAutoCollapse() {
        hideScheduler.setArmed(shouldAutoCollapse)
    }

    private fun stopHideTimer() {
        hideScheduler.cancel()
    }

    /**
     * Central re-evaluation, run after nearly every state change. It starts the foreground service
     * if needed, decides whether the foreground app is a capture target, picks a host context,
     * attaches or detaches the window, fixes position and appearance, and schedules the next poll.
     */
    private fun syncState() {
        val globalEnabled = readGlobalEnabled()
        val featureEnabled = MMKV.defaultMMKV().decodeBool(ACCESSIBILITY_ENABLED_KEY, false)
        val overlayAvailable = isOverlayAvailable
        // Starts the app service at most once while no connection exists. On failure the flag is
        // reset so a later syncState can try again.
        if (overlayAvailable && service == null && !serviceStarting) {
            serviceStarting = true
            try {
                ContextCompat.startForegroundService(
                        appContext,
                        Intent(appContext, FloatingBubbleService::class.java)
                )
            } catch (e: RuntimeException) {
                serviceStarting = false
                FileLogger.getInstance().logException("Capture bubble service", e)
            }
        }
        // Compares the current foreground package, or an empty value once expired, against the
        // disabled apps, the rule store's capture packages and the manual-capture app lists.
        val target = ScreenshotPolicy.matchesTargetWithFallback(
                featureEnabled,
                sessionTracker.currentOrEmpty(SystemClock.elapsedRealtime()),
                appContext.packageName,
                EltaRioManager.getInstance().disabledApps,
                EltaRioManager.getInstance().helper.getRuleSet().getPackageNames(),
                ManualCaptureApps.getEnabledPackages(),
                ManualCaptureApps.getAllPackages()
        )
        // Maps the flags to a host mode. The app service only counts when overlay permission is
        // actually granted.
        val mode = ScreenshotPolicy.resolveMode(
                globalEnabled,
                target,
                accessibilityService != null,
                service != null && Settings.canDrawOverlays(appContext)
        )
        val allowed = if (mode == ScreenshotPolicy.PolicyMode.ACCESSIBILITY) {
            accessibilityService
        } else if (mode == ScreenshotPolicy.PolicyMode.APPLICATION) {
            service
        } else {
            null
        }
        // Busy states cancel touches, animations and timers before the window is hidden, so none
        // of them touches a window that is going away.
        if (isBubbleBusy) {
            touchActive = false
            effects.cancelAnimation()
            stopHideTimer()
            edgeAnimator?.cancel()
        }
        // attachment adds the window with the allowed context, removes it when that is null, or
        // hides it while busy.
        attachment.setValue(allowed, isBubbleBusy)
        // No overlay path is allowed, so the foreground service has nothing to host.
        if (!overlayAvailable) {
            service?.stopSelf()
        }
        reflowOnScreenChange()
        // Appearance settings are compared only while the bubble is idle and shown. A change
        // triggers a rebuild through reloadEdgeMode.
        if (!isBubbleBusy && bubbleLayout != null) {
            val signature = buildSignature()
            if (signature != lastSignature) {
                lastSignature = signature
                reloadEdgeMode()
            }
        }
        refreshAutoCollapse()
        // Poll interval. With the global flag off and no usable accessibility feature, polling
        // stops (0). With the global flag on, or the session expired, or a non-target app in
        // front, it polls every 5 s. When a target app is in front it polls every 750 ms.
        val refreshDelay =
                if (!globalEnabled && (!featureEnabled || accessibilityService == null)) {
                    0L
                } else if (globalEnabled || sessionTracker.isExpired(SystemClock.elapsedRealtime()) ||
                                !target
                ) {
                    5000L
                } else {
                    750L
                }
        scheduleRetry(refreshDelay)
    }

    /**
     * Reads the active window's package on the executor, then applies it on the main thread. The
     * callback drops the result if the accessibility service changed or the bubble can no longer
     * be shown meanwhile.
     */
    private fun queryRootPackage() {
        if (!canShowBubble) return
        val service = accessibilityService ?: return
        coordinator.submit(
                { getRootPackageName(service) }
        ) { packageName ->
            if (accessibilityService !== service || !canShowBubble) return@submit
            sessionTracker.update(packageName, SystemClock.elapsedRealtime())
            syncState()
            holdTimer.cancel()
        }
    }

    /**
     * An equal delay that is already pending is left alone, so frequent syncState calls do not
     * keep pushing the poll back. Scheduled at t=0 for 750 ms, a second call at t=500 with 750
     * still fires at 750, not 1250.
     */
    private fun scheduleRetry(delayMillis: Long) {
        if (autoHideDelay == delayMillis) return
        mainHandler.removeCallbacks(retryRunnable)
        autoHideDelay = delayMillis
        if (delayMillis > 0L) {
            mainHandler.postDelayed(retryRunnable, delayMillis)
        }
    }

    /**
     * At most one pending removal retry, 5 s out.
     */
    private fun scheduleCollapse() {
        if (collapsePending) return
        collapsePending = true
        mainHandler.postDelayed(collapseRunnable, 5000L)
    }

    private fun cancelCollapse() {
        mainHandler.removeCallbacks(collapseRunnable)
        collapsePending = false
    }

    /**
     * Slides the window horizontally to x=0 or to the right edge over 220 ms. Updates stop if the
     * window was replaced or the bubble became busy, so a stale animation never moves a new
     * window.
     */
    private fun animateToEdge() {
        val params = layoutParams ?: return
        val endX = if (onRightEdge) {
            (displayResources().displayMetrics.widthPixels - params.width).coerceAtLeast(0)
        } else {
            0
        }
        edgeAnimator?.cancel()
        val targetLayout = bubbleLayout ?: return
        val animator = ValueAnimator.ofInt(params.x, endX)
        animator.duration = 220L
        animator.addUpdateListener { valueAnimator ->
            if (bubbleLayout !== targetLayout || isBubbleBusy) return@addUpdateListener
            params.x = valueAnimator.animatedValue as Int
            updateLayoutParams()
        }
        animator.start()
        edgeAnimator = animator
    }

    /**
     * Rechecks shouldAutoCollapse when the timer fires, because touches, animations or blocks may
     * have started since it was armed.
     */
    private fun collapseToEdge() {
        if (!shouldAutoCollapse) return
        FileLogger.getInstance().logAsync("ManualCaptureBubble: collapse to edge strip")
        collapsed = true
        gestureResolver.clearTapState()
        stopHideTimer()
        val layout = bubbleLayout ?: return
        attachContent(layout)
    }

    /**
     * EXPAND opens a collapsed strip, or just restarts the hide timer when already open. NONE also
     * restarts the timer while open, so every tap keeps an expanded bubble alive.
     */
    private fun dispatchGesture(action: PressGestureDetector.GestureAction) {
        when (action) {
            PressGestureDetector.GestureAction.EXPAND -> {
                if (collapsed) {
                    expandEdgeStrip()
                } else {
                    resetAndRefresh()
                }
            }
            PressGestureDetector.GestureAction.SCREENSHOT -> triggerScreenshot()
            PressGestureDetector.GestureAction.NONE -> {
                if (!collapsed) {
                    resetAndRefresh()
                }
            }
        }
    }

    private val isBubbleShown: Boolean
        get() = bubbleLayout != null

    /**
     * Decides whether syncState should start the app foreground service.
     */
    val isOverlayAvailable: Boolean
        get() =
                ScreenshotPolicy.shouldAutoStart(
                        readGlobalEnabled(),
                        accessibilityService != null,
                        Settings.canDrawOverlays(appContext)
                )

    fun needsOverlayPermission(): Boolean =
            accessibilityService == null && !Settings.canDrawOverlays(appContext)

    /**
     * Requires an attached accessibility service plus the policy check on the global flag, the
     * feature flag and whether any of this app's activities are registered. It gates root package
     * queries and handoffs.
     */
    private val canShowBubble: Boolean
        get() =
                accessibilityService != null &&
                        ScreenshotPolicy.isPendingState(
                                readGlobalEnabled(),
                                MMKV.defaultMMKV()
                                        .decodeBool(ACCESSIBILITY_ENABLED_KEY, false),
                                activityTracker.hasRegistered()
                        )

    /**
     * Any of these hides the bubble. A session counts only until it is manually confirmed.
     */
    private val isBubbleBusy: Boolean
        get() =
                suspended ||
                        paused ||
                        holdActive ||
                        SessionRegistry.hasSession() && !SessionRegistry.isManualConfirmed() ||
                        RecognitionPauseState.getInstance().isPaused

    /**
     * Stricter than busy: any session at all, confirmed or not, blocks taps, drags and
     * auto-collapse while the bubble can still be on screen.
     */
    private val isBubbleBlocked: Boolean
        get() = isBubbleBusy || SessionRegistry.hasSession()

    /**
     * Out-of-range stored values are clamped: 5 reads as 2, -1 reads as 0.
     */
    private val triggerMode: Int
        get() =
                MMKV.defaultMMKV()
                        .decodeInt(FLOATING_BUBBLE_TRIGGER_MODE_KEY, 0)
                        .coerceIn(TRIGGER_MODE_MIN, TRIGGER_MODE_MAX)

    /**
     * An unset key defaults to 1, so edge collapse is on unless explicitly stored as 0.
     */
    private val isEdgeCollapseEnabled: Boolean
        get() =
                MMKV.defaultMMKV()
                        .decodeInt(FLOATING_BUBBLE_EDGE_COLLAPSE_KEY, 1) != 0

    /**
     * Auto-collapse only for a visible, expanded bubble that is not blocked, not animating and not
     * being touched.
     */
    private val shouldAutoCollapse: Boolean
        get() =
                isBubbleVisible &&
                        !collapsed &&
                        isEdgeCollapseEnabled &&
                        !isBubbleBlocked &&
                        !effects.isRunning() &&
                        !touchActive

    @JvmName("readGlobalEnabled")
    private fun readGlobalEnabled(): Boolean =
            MMKV.defaultMMKV().decodeBool(GLOBAL_ENABLED_KEY, false)

    /**
     * Main thread only. When nothing is stored yet, the policy result is written back so the first
     * call seeds the setting. A stored value is never overwritten here.
     */
    @JvmName("resolveGlobalEnabled")
    fun resolveGlobalEnabled(value: Boolean?): Boolean {
        check(Looper.myLooper() == mainHandler.looper)
        val defaults = MMKV.defaultMMKV()
        val stored = if (defaults.containsKey(GLOBAL_ENABLED_KEY)) readGlobalEnabled() else null
        val enabled = ScreenshotPolicy.resolveFlag(stored, value)
        if (stored == null) {
            defaults.encode(GLOBAL_ENABLED_KEY, enabled)
        }
        scheduleRefresh()
        return enabled
    }

    /**
     * Runs on the executor thread. A RuntimeException from the accessibility framework yields
     * null, and the root node is recycled in finally whether or not the read succeeded.
     */
    @JvmName("getRootPackageName")
    private fun getRootPackageName(service: AccessibilityService): String? {
        var node: AccessibilityNodeInfo? = null
        return try {
            node = service.rootInActiveWindow
            node?.packageName?.toString()
        } catch (e: RuntimeException) {
            null
        } finally {
            node?.recycle()
        }
    }

    /**
     * Passes the stored color (white when unset) and the theme bubble color to the policy, which
     * picks the strip color.
     */
    private val edgeColor: Int
        get() {
            val storedColor = MMKV.defaultMMKV()
                    .decodeInt(FLOATING_BUBBLE_EDGE_COLOR_KEY, Color.WHITE)
            val defaultColor =
                    ContextCompat.getColor(
                            displayContext(),
                            R.color.bubble_background
                    )
            return ScreenshotPolicy.orDefault(storedColor, defaultColor)
        }

    /**
     * Circle of sizePx with the logo layer enlarged by a quarter of sizePx on each side and pulled
     * back by negative insets. At sizePx 88 the inset is 22, so the logo layer is 132 wide and
     * overflows the circle by 22 on every side. mutate keeps this logo's state separate from other
     * uses of the same resource.
     */
    private fun buildBubbleDrawable(sizePx: Int): LayerDrawable {
        val circle =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(
                            ContextCompat.getColor(
                                    displayContext(),
                                    R.color.bubble_background
                            )
                    )
                }
        val logo = requireNotNull(ContextCompat.getDrawable(displayContext(), R.mipmap.bubble_icon)).mutate()
        val inset = sizePx / 4
        return LayerDrawable(arrayOf(circle, logo)).apply {
            setLayerSize(0, sizePx, sizePx)
            setLayerSize(1, sizePx + inset * 2, sizePx + inset * 2)
            setLayerInset(1, -inset, -inset, -inset, -inset)
        }
    }

    /**
     * Returns the formatted payout and a label for period type 1, 2 or 3, read from home widget
     * data as a JSON object keyed by a date string. Type 2 keys the Monday-to-Sunday span of the
     * current week as two yyyy/MM/dd dates joined by a hyphen. Missing data, an unknown type or
     * any exception yield "0".
     */
    @JvmName("getExpenditureSummary")
    private fun getExpenditureSummary(type: Int): Pair<String, String> {
        return try {
            val display = displayContext()
            val prefs = HomeWidgetPlugin.getData(display)
            val dateKey: String
            val label =
                    when (type) {
                        1 -> {
                            dateKey = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date())
                            "今日支出"
                        }
                        2 -> {
                            val cal = Calendar.getInstance().apply { firstDayOfWeek = Calendar.MONDAY }
                            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                            val start = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(
                                    cal.time
                            )
                            cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
                            val end =
                                    SimpleDateFormat("yyyy/MM/dd", Locale.getDefault())
                                            .format(cal.time)
                            dateKey = "$start-$end"
                            "本周支出"
                        }
                        3 -> {
                            dateKey =
                                    SimpleDateFormat("yyyy/MM", Locale.getDefault()).format(Date())
                            "本月支出"
                        }
                        else -> return Pair("0", "今日支出")
                    }
            // Empty data or a missing period entry show "0" rather than failing.
            val raw = prefs.getString("unified_statistics_0", "") ?: ""
            if (raw.isEmpty()) return Pair("0", label)
            val day = JSONObject(raw).optJSONObject(dateKey) ?: return Pair("0", label)
            // A payout of 1234.5 formats as "1,234.5", and 12.0 formats as "12".
            Pair(
                    DecimalFormat("#,##0.##").format(day.optDouble("payout", 0.0)),
                    label
            )
        } catch (e: Exception) {
            val label =
                    when (type) {
                        1 -> "今日支出"
                        2 -> "本周支出"
                        3 -> "本月支出"
                        else -> "今日支出"
                    }
            Pair("0", label)
        }
    }

    /**
     * Refuses when a window already exists or the bubble is busy. Fields are only assigned after
     * addView succeeds, so a failed add leaves no half-attached state besides the reset
     * overlayContext.
     */
    private fun addBubbleWindow(context: Context, mode: ScreenshotPolicy.PolicyMode): Boolean {
        if (bubbleLayout != null || isBubbleBusy) {
            return false
        }
        overlayContext = context
        val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val layout = BubbleFrameLayout(context, this)
        collapsed = isEdgeCollapseEnabled
        onRightEdge = MMKV.defaultMMKV().decodeBool(MANUAL_CAPTURE_BUBBLE_RIGHT_KEY, true)
        gestureResolver.reset()
        attachContent(layout, animateIn = true)
        layout.contentDescription = context.getString(R.string.capture_bubble_description)
        layout.setOnClickListener { onBubbleClick() }
        layout.setOnLongClickListener { onBubbleLongClick() }
        layout.setOnTouchListener(DragListener())
        // The window type follows the host: an accessibility overlay under the accessibility
        // service, otherwise an application overlay, or TYPE_PHONE before API 26. NOT_FOCUSABLE
        // keeps key focus on the app below, and NOT_TOUCH_MODAL passes touches outside the bubble
        // through.
        val params =
                WindowManager.LayoutParams(
                        measureWidth(layout),
                        measureHeight(layout),
                        if (mode === ScreenshotPolicy.PolicyMode.ACCESSIBILITY) {
                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        } else {
                            @Suppress("DEPRECATION")
                            WindowManager.LayoutParams.TYPE_PHONE
                        },
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT
                )
        params.gravity = Gravity.TOP or Gravity.LEFT
        val defaultY = displayResources().displayMetrics.heightPixels / 2
        // Restores the saved y, clamped between 24 and screen height minus window height. With
        // height 2000 and a window of 88, a stored 5000 becomes 1912, and an unset value uses the
        // 1000 midpoint.
        params.y =
                MMKV.defaultMMKV()
                        .decodeInt(ACCESSIBILITY_OVERLAY_Y_KEY, defaultY)
                        .coerceIn(24, (displayResources().displayMetrics.heightPixels - params.height).coerceAtLeast(24))
        params.x =
                if (onRightEdge) {
                    (displayResources().displayMetrics.widthPixels - params.width).coerceAtLeast(0)
                } else {
                    0
                }
        return try {
            manager.addView(layout, params)
            windowManager = manager
            this.layoutParams = params
            bubbleLayout = layout
            screenWidth = displayResources().displayMetrics.widthPixels
            screenHeight = displayResources().displayMetrics.heightPixels
            // Stores the current appearance so the next syncState does not rebuild the content
            // that was just built.
            lastSignature = buildSignature()
            true
        } catch (e: RuntimeException) {
            overlayContext = null
            FileLogger.getInstance().logException("Capture bubble window add", e)
            false
        }
    }

    /**
     * 32dp-wide, 64dp-tall transparent touch area with a 10dp handle pinned to the screen-edge
     * side. primaryText and secondaryText are cleared because this view has no text.
     */
    private fun buildCollapsedView(): View {
        primaryText = null
        secondaryText = null
        val density = displayResources().displayMetrics.density
        val arrowWidth = (10 * density).toInt()
        val height = (64 * density).toInt()
        val container = FrameLayout(displayContext())
        container.layoutParams = ViewGroup.LayoutParams((32 * density).toInt(), height)
        val handle = View(displayContext())
        handle.background = buildEdgeBackground()
        container.addView(
                handle,
                FrameLayout.LayoutParams(
                        arrowWidth,
                        height,
                        Gravity.CENTER_VERTICAL or if (onRightEdge) Gravity.RIGHT else Gravity.LEFT
                )
        )
        return container
    }

    /**
     * 44dp round icon with a translucent 4dp ring and 4dp padding.
     */
    private fun buildIconView(): View {
        primaryText = null
        secondaryText = null
        val sizePx = (44 * displayResources().displayMetrics.density).toInt()
        val view = ImageView(displayContext())
        view.layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
        view.setImageDrawable(buildBubbleDrawable(sizePx))
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        view.background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.TRANSPARENT)
                    setStroke((4 * displayResources().displayMetrics.density).toInt(), Color.argb(88, 224, 224, 224))
                }
        val padding = (4 * displayResources().displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding, padding)
        return view
    }

    /**
     * Pill with a 32dp icon and two text lines. The text views are kept in primaryText and
     * secondaryText so their text can be replaced without rebuilding the layout.
     */
    private fun buildExpenditureView(type: Int): View {
        val density = displayResources().displayMetrics.density
        val summary = getExpenditureSummary(type)
        val amount = summary.first
        val label = summary.second

        val container = LinearLayout(displayContext())
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER_VERTICAL
        val hPad = (6 * density).toInt()
        val vPad = (4 * density).toInt()
        container.setPadding(vPad, hPad, (12 * density).toInt(), hPad)

        val icon = ImageView(displayContext())
        val sizePx = (32 * density).toInt()
        icon.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx)
        icon.setImageDrawable(buildBubbleDrawable(sizePx))
        icon.scaleType = ImageView.ScaleType.FIT_CENTER

        val textLayout = LinearLayout(displayContext())
        textLayout.orientation = LinearLayout.VERTICAL
        textLayout.gravity = Gravity.CENTER

        val amountView =
                TextView(displayContext()).apply {
                    text = amount
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(displayContext(), R.color.bubble_primary_text))
                    setTypeface(null, Typeface.BOLD)
                    setSingleLine(true)
                    ellipsize = TextUtils.TruncateAt.END
                    gravity = Gravity.CENTER_HORIZONTAL
                }
        primaryText = amountView
        val labelView =
                TextView(displayContext()).apply {
                    text = label
                    textSize = 8f
                    setTextColor(ContextCompat.getColor(displayContext(), R.color.bubble_secondary_text))
                    setSingleLine(true)
                    gravity = Gravity.CENTER_HORIZONTAL
                }
        secondaryText = labelView

        textLayout.addView(
                amountView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        )
        textLayout.addView(
                labelView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        )

        container.addView(icon)
        container.addView(
                textLayout,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        )

        val background =
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 100 * density
                    setColor(ContextCompat.getColor(displayContext(), R.color.bubble_background))
                    setStroke(vPad, Color.argb(88, 224, 224, 224))
                }
        container.background = background
        return container
    }

    /**
     * Rounded strip. cornerRadii go top-left, top-right, bottom-right, bottom-left in x/y pairs,
     * so a right-edge strip rounds only its left corners, and a left-edge strip only its right
     * ones.
     */
    private fun buildEdgeBackground(): LayerDrawable {
        val density = displayResources().displayMetrics.density
        val radius = 12 * density
        val strokeWidth = (2 * density).toInt().coerceAtLeast(1)
        val fill =
                GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadii =
                            if (onRightEdge) {
                                floatArrayOf(
                                        radius,
                                        radius,
                                        0f,
                                        0f,
                                        0f,
                                        0f,
                                        radius,
                                        radius
                                )
                            } else {
                                floatArrayOf(
                                        0f,
                                        0f,
                                        radius,
                                        radius,
                                        radius,
                                        radius,
                                        0f,
                                        0f
                                )
                            }
                    setColor(edgeColor)
                    setStroke(strokeWidth, Color.argb(140, 180, 180, 180))
                }
        // Push the stroke off-screen on the side touching the edge
        val drawable =
                LayerDrawable(arrayOf<Drawable>(fill)).apply {
                    setLayerInset(
                            0,
                            if (onRightEdge) 0 else -strokeWidth,
                            0,
                            if (onRightEdge) -strokeWidth else 0,
                            0
                    )
                }
        return drawable
    }

    /**
     * Replaces the window's content for the current collapsed state and expenditure setting, then
     * resizes the window. On the first add (animateIn) it stops there. Otherwise it posts a bounce
     * and, if animateToEdge, a slide to the edge, each guarded against the window having been
     * replaced or gone busy.
     */
    private fun attachContent(
            layout: FrameLayout,
            animateIn: Boolean = false,
            animateToEdge: Boolean = true
    ) {
        effects.cancelAnimation()
        layout.removeAllViews()
        primaryText = null
        secondaryText = null
        val content =
                if (collapsed) {
                    buildCollapsedView()
                } else {
                    val type = MMKV.defaultMMKV().decodeInt("floating_bubble_show_expenditure_type", 0)
                    // An expenditure type of 0 or below shows the plain icon.
                    if (type > 0) buildExpenditureView(type) else buildIconView()
                }
        val width = measureWidth(content)
        val height = measureHeight(content)
        val lp =
                layout.layoutParams as? LinearLayout.LayoutParams
                        ?: LinearLayout.LayoutParams(width, height)
        lp.width = width
        lp.height = height
        layout.layoutParams = lp
        val gravity =
                if (collapsed) {
                    if (onRightEdge) Gravity.CENTER_VERTICAL or Gravity.RIGHT else Gravity.CENTER
                } else {
                    Gravity.CENTER
                }
        layout.addView(content, FrameLayout.LayoutParams(width, height, gravity))
        layout.requestLayout()
        fitBubbleSize()
        if (animateIn) return
        content.post {
            if (content.parent === layout && !isBubbleBusy && !(touchActive && dragging)) {
                effects.startBounce(content, onRightEdge)
            }
        }
        if (animateToEdge) {
            layout.post {
                // The posted slide re-reads the side with syncRightEdge afterwards, so the strip's
                // background matches the edge it ended on.
                if (bubbleLayout !== layout || isBubbleBusy) return@post
                animateToEdge()
                syncRightEdge()
            }
        }
    }

    /**
     * Uses a positive explicit width directly. MATCH_PARENT and WRAP_CONTENT are negative, so both
     * fall through to an unconstrained measure.
     */
    private fun measureWidth(view: View): Int {
        val explicit = view.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
        if (explicit > 0) return explicit
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return view.measuredWidth
    }

    private fun measureHeight(view: View): Int {
        val explicit = view.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        if (explicit > 0) return explicit
        view.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        return view.measuredHeight
    }

    /**
     * Only touches the window when its size changed. A right-edge bubble is re-anchored to stay
     * flush: on a 1080 screen, growing from 96 to 132 wide moves x from 984 to 948.
     */
    private fun fitBubbleSize() {
        val layout = bubbleLayout ?: return
        val params = layoutParams ?: return
        val width = measureWidth(layout)
        val height = measureHeight(layout)
        if (params.width == width && params.height == height) return
        params.width = width
        params.height = height
        if (onRightEdge) {
            params.x = (displayResources().displayMetrics.widthPixels - width).coerceAtLeast(0)
        }
        updateLayoutParams()
    }

    /**
     * If the window manager rejects the update, the window is dropped and a rebuild is tried 5 s
     * later.
     */
    private fun updateLayoutParams() {
        val layout = bubbleLayout ?: return
        try {
            windowManager?.updateViewLayout(layout, layoutParams)
        } catch (e: RuntimeException) {
            attachment.clearValue()
            scheduleRetry(5000L)
        }
    }

    /**
     * Returns true when no window remains. If removeViewImmediate throws while the view is still
     * attached, the view is hidden, the state is kept and removal is retried through
     * collapseRunnable. A throw on a view that is already detached counts as removed.
     */
    private fun removeBubble(): Boolean {
        touchActive = false
        val layout = bubbleLayout ?: return true
        effects.cancelAnimation()
        stopHideTimer()
        edgeAnimator?.cancel()
        edgeAnimator = null
        try {
            windowManager?.removeViewImmediate(layout)
        } catch (e: RuntimeException) {
            if (layout.isAttachedToWindow) {
                layout.visibility = View.INVISIBLE
                FileLogger.getInstance().logException("Capture bubble window remove", e)
                scheduleCollapse()
                return false
            }
        }
        bubbleLayout = null
        windowManager = null
        layoutParams = null
        overlayContext = null
        screenWidth = 0
        screenHeight = 0
        primaryText = null
        secondaryText = null
        cancelCollapse()
        return true
    }

    /**
     * Attached and VISIBLE, not merely present. attachment's INVISIBLE state counts as not
     * visible.
     */
    val isBubbleVisible: Boolean
        get() {
            val layout = bubbleLayout ?: return false
            return layout.isAttachedToWindow && layout.visibility == View.VISIBLE
        }

    // Runs the action once the bubble has drawn a frame, or after a timeout
    private fun redrawThen(action: Runnable) {
        val layout = bubbleLayout
        // Without a visible bubble there is no frame to wait for, so the action runs at once.
        if (layout == null || !isBubbleVisible) {
            action.run()
            return
        }
        stopHideTimer()
        // Closure-local flags: completed makes the action run once, and drawReady makes only the
        // first draw count.
        var completed = false
        var drawReady = false
        lateinit var fallback: Runnable
        // The first draw after invalidate moves the deadline to 80 ms from that draw. A draw at 50
        // ms runs the action at 130 ms, and with no draw the 350 ms timeout runs it.
        val listener =
                ViewTreeObserver.OnDrawListener {
                    if (drawReady || completed) return@OnDrawListener
                    drawReady = true
                    mainHandler.removeCallbacks(fallback)
                    mainHandler.postDelayed(fallback, 80L)
                }
        // Shared by the timeout and the post-draw delay. It removes the draw listener only while
        // the observer is still alive, since a dead observer cannot be used.
        fallback = Runnable {
            if (completed) return@Runnable
            completed = true
            mainHandler.removeCallbacks(fallback)
            if (layout.viewTreeObserver.isAlive) {
                layout.viewTreeObserver.removeOnDrawListener(listener)
            }
            FileLogger.getInstance()
                    .logDebug("Manual OCR handoff window visible=%s", this.isBubbleVisible)
            action.run()
        }
        layout.viewTreeObserver.addOnDrawListener(listener)
        layout.invalidate()
        mainHandler.postDelayed(fallback, 350L)
    }

    fun refreshExpenditureText() {
        if (!isBubbleShown) return
        try {
            val type = MMKV.defaultMMKV().decodeInt("floating_bubble_show_expenditure_type", 0)
            if (type > 0 && primaryText != null && secondaryText != null) {
                val summary = getExpenditureSummary(type)
                primaryText?.text = summary.first
                secondaryText?.text = summary.second
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * For the collapsed view the first child is the container, and its first child is the handle
     * that gets the new background and edge gravity.
     */
    private fun applyEdgeBackground() {
        val root = bubbleLayout ?: return
        val child = root.getChildAt(0) ?: return
        val target = if (child is ViewGroup && child.childCount > 0) child.getChildAt(0) else child
        target.background = buildEdgeBackground()
        (target.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.gravity = Gravity.CENTER_VERTICAL or if (onRightEdge) Gravity.RIGHT else Gravity.LEFT
            target.layoutParams = it
        }
    }

    /**
     * Joins theme color, collapse setting, resolved edge color and expenditure type. A change in
     * any of them rebuilds the content.
     */
    private fun buildSignature(): String =
            ContextCompat.getColor(displayContext(), R.color.bubble_background).toString() + ":" +
                    isEdgeCollapseEnabled + ":" +
                    edgeColor + ":" +
                    MMKV.defaultMMKV().decodeInt("floating_bubble_show_expenditure_type", 0)

    /**
     * Runs after configuration changes and in syncState. It acts only when the display size really
     * changed and is non-zero: ongoing touches and the slide are cancelled, x is re-anchored to
     * the edge and y is clamped. Rotating to 2340x1080 with a 132-wide right-edge bubble puts x at
     * 2208 and clamps y to at most 1080 minus the height.
     */
    private fun reflowOnScreenChange() {
        val layout = bubbleLayout ?: return
        val params = layoutParams ?: return
        val metrics = displayResources().displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        if (width <= 0 || height <= 0) return
        if (width == screenWidth && height == screenHeight) return
        screenWidth = width
        screenHeight = height
        edgeAnimator?.cancel()
        edgeAnimator = null
        layout.cancelPendingInputEvents()
        layout.isPressed = false
        touchActive = false
        dragging = false
        params.x =
                if (onRightEdge) {
                    (width - params.width).coerceAtLeast(0)
                } else {
                    0
                }
        params.y = params.y.coerceIn(0, (height - params.height).coerceAtLeast(0))
        updateLayoutParams()
        refreshAutoCollapse()
    }

    /**
     * Decides the side from the window's left x against half the screen width. The strip
     * background is only repainted when the side actually flips while collapsed.
     */
    private fun syncRightEdge() {
        val params = layoutParams
        val centerX = displayResources().displayMetrics.widthPixels / 2
        if ((params?.x ?: 0) >= centerX != onRightEdge) {
            onRightEdge = (params?.x ?: 0) >= centerX
            if (collapsed) {
                applyEdgeBackground()
            }
        }
    }

    /**
     * Window root that reflows the bubble after configuration changes. The reflow is posted so new
     * display metrics are in place, and dropped when the view leaves its window or is no longer
     * the controller's current layout.
     */
    private class BubbleFrameLayout(context: Context, controller: BubbleController) :
            FrameLayout(context) {
        private val refreshRunnable = Runnable {
            if (controller.bubbleLayout === this) controller.reflowOnScreenChange()
        }

        override fun onConfigurationChanged(newConfig: Configuration) {
            super.onConfigurationChanged(newConfig)
            removeCallbacks(refreshRunnable)
            post(refreshRunnable)
        }

        override fun onDetachedFromWindow() {
            removeCallbacks(refreshRunnable)
            super.onDetachedFromWindow()
        }
    }

    /**
     * Moves the window with the finger, then snaps it to the nearer edge and saves its position.
     * Tap and long press detection stay with the view's own click listeners.
     */
    private inner class DragListener : View.OnTouchListener {
        private var startX = 0f
        private var startY = 0f
        private var startLeft = 0
        private var startTop = 0
        private var dragged = false

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // Once touchActive was cleared mid-gesture (by a reflow or a busy state), the rest of
            // that gesture is swallowed until the next ACTION_DOWN.
            if (event.actionMasked != MotionEvent.ACTION_DOWN && !touchActive) {
                return true
            }
            if (event.actionMasked == MotionEvent.ACTION_UP ||
                            event.actionMasked == MotionEvent.ACTION_CANCEL
            ) {
                touchActive = false
            }
            val params = layoutParams ?: return false
            // Blocked or animating: events are consumed so no click, long press or drag happens.
            if (isBubbleBlocked || effects.isRunning()) {
                return true
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchActive = true
                    edgeAnimator?.cancel()
                    stopHideTimer()
                    startX = event.rawX
                    startY = event.rawY
                    startLeft = params.x
                    startTop = params.y
                    dragged = false
                    dragging = false
                    // Tells the gesture detector whether this press began on a collapsed strip.
                    gestureResolver.setExpandHeld(collapsed)
                }

                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - startX
                    val deltaY = event.rawY - startY
                    // Slop is checked on the summed x and y distance: moving 6 px right and 6 px
                    // down counts as 12.
                    if (abs(deltaX) + abs(deltaY) >
                                    ViewConfiguration.get(displayContext())
                                            .scaledTouchSlop
                    ) {
                        dragged = true
                    }
                    // Below slop, returning false lets the view's click and long-press detection
                    // keep running.
                    if (!dragged) return false
                    dragging = true
                    view.cancelLongPress()
                    // Dragging a collapsed strip expands it without the edge animation, so the
                    // window follows the finger.
                    if (collapsed) {
                        expandEdgeStrip(false)
                    }
                    // Keeps the whole window on screen. A screen narrower than the window clamps x
                    // to 0.
                    params.x =
                            (startLeft + deltaX.toInt()).coerceIn(
                                    0,
                                    (displayResources().displayMetrics.widthPixels - params.width).coerceAtLeast(
                                            0
                                    )
                            )
                    params.y =
                            (startTop + deltaY.toInt()).coerceIn(
                                    0,
                                    (displayResources().displayMetrics.heightPixels - params.height).coerceAtLeast(
                                            0
                                    )
                            )
                    updateLayoutParams()
                    return true
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    if (dragged) {
                        // The side is chosen by the window's center. On a 1080 screen, x 400 and
                        // width 132 give a center of 466, below 540, so the bubble snaps left.
                        onRightEdge = params.x + params.width / 2 >=
                                displayResources().displayMetrics.widthPixels / 2
                        // Saves y and side so addBubbleWindow restores them next time. x is not
                        // stored because it always follows the side.
                        MMKV.defaultMMKV().encode(ACCESSIBILITY_OVERLAY_Y_KEY, params.y)
                        MMKV.defaultMMKV().encode(MANUAL_CAPTURE_BUBBLE_RIGHT_KEY, onRightEdge)
                        animateToEdge()
                        resetAndRefresh()
                        // Bounce on the new edge after the snap. Clearing pressed avoids a stuck
                        // pressed state, and returning true keeps the drag from counting as a
                        // click.
                        bubbleLayout?.getChildAt(0)?.let { effects.startBounce(it, onRightEdge) }
                        view.isPressed = false
                        return true
                    }
                    resetAndRefresh()
                }
            }
            // Returning false lets the view deliver the tap or long press to onBubbleClick or
            // onBubbleLongClick.
            return false
        }
    }
}
