/*
 * Base for the app's bottom-sheet popups. It inflates a subclass layout into itself, wires the
 * optional sheet behavior and the shared cancel and done buttons, and lets the subclass bind its
 * views and start loading. show2 adds the view to an OverlayWindow, reusing one from the context
 * or creating its own. Back, cancel, done and sliding the sheet hidden all call dismiss, which by
 * default removes the view and drops the window handle, disposing the window only if this view
 * created it. While attached, the view listens on EventBus for config changes and reapplies the
 * popup theme.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.ledger.EdgeBackTouchHandler;
import app.util.FileLogger;
import app.util.ThemeColors;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.garmevan.mutongji.R;
import com.garmevan.mutongji.services.OverlayWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import events.AppConfigChangedEvent;

public abstract class BottomSheetView extends LinearLayout {
    /**
     * The handler is given onBackPressed as its callback, so whatever it triggers closes the sheet
     * the same way the back key does.
     */
    public final EdgeBackTouchHandler touchGuard = new EdgeBackTouchHandler(this::onBackPressed);
    public BottomSheetBehavior<LinearLayout> sheetBehavior;
    public View contentView;
    public OverlayWindow window;
    /**
     * True only when show2 had to create the window itself; clearWindow disposes the window only
     * in that case.
     */
    public boolean ownsWindow;
    public View emptyView;

    public BottomSheetView(Context context, @LayoutRes int layoutResId) {
        super(context);
        initViews(context, layoutResId);
    }

    // Back and settings keys are consumed; releasing one closes the sheet.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_SETTINGS) {
            // Because only an uncanceled key-up closes the sheet, a key press that the system
            // cancels leaves it open, and the key-down alone never closes it.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Touches go through the touch handler, which calls back into the default dispatch.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return touchGuard.onTouchEvent(this, event, this::dispatchTouchSuper);
    }

    public void dismiss() {
        removeWindow();
    }

    public int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 100 dp at density 2.625 is 262.5, plus 0.5 is 263.0, which
        // truncates to 263.
        return (int) (value * density + 0.5f);
    }

    /**
     * Brings this sheet to the front of its parent, if it is attached.
     */
    public void refreshZOrder() {
        if (getParent() == null) return;
        try {
            bringToFront();
            FileLogger.getInstance().logAsync(getClass().getSimpleName() + " 视图顺序已更新");
        } catch (Exception e) {
            FileLogger.getInstance().logException("更新窗口层级失败", e);
        }
    }

    public final void initViews(Context context, @LayoutRes int layoutResId) {
        // The layout is inflated with attachToRoot true, so content is this view itself and the
        // ids below are found among its new children.
        View content = LayoutInflater.from(context).inflate(layoutResId, this, true);

        // Sheet layouts name the content area Y4, the empty view j5 and the sheet c5 (the ids their
        // bindings and subclasses read).
        contentView = content.findViewById(R.id.Y4);
        emptyView = content.findViewById(R.id.j5);
        LinearLayout bottomSheet = content.findViewById(R.id.c5);
        // Layouts without a c5 sheet leave sheetBehavior null, which show2 checks.
        if (bottomSheet != null) {
            sheetBehavior = BottomSheetBehavior.from(bottomSheet);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }

                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    // Sliding the sheet into the hidden state counts as a close and removes the
                    // whole overlay.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dismiss();
                    }
                }
            });
        }

        View cancelView = content.findViewById(R.id.cancel_button);
        if (cancelView != null) cancelView.setOnClickListener(this::onCancelClicked);
        View doneView = content.findViewById(R.id.done_button);
        if (doneView != null) doneView.setOnClickListener(this::onDoneClicked);
        // bindContent and onInflated run from inside the constructor, before any subclass field
        // initializers, so subclasses must set their fields in bindContent and not through
        // initializers.
        bindContent(content);

        ThemeColors.applyPopupTheme(this);
        onInflated();
    }

    // Default touch dispatch, handed to the touch handler.
    public final boolean dispatchTouchSuper(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    public final void onCancelClicked(View view) {
        dismiss();
    }

    public final void onDoneClicked(View view) {
        dismiss();
    }

    public abstract void bindContent(View view);

    public void onInflated() {
    }

    public void onBackPressed() {
        dismiss();
    }

    /**
     * Drops the {@link OverlayWindow} handle; disposes the window only when this sheet
     * created it.
     */
    public final void clearWindow() {
        // The fields are cleared before dispose, so if clearWindow is reached again during
        // disposal, for example through onDetachedFromWindow, it finds nothing left to dispose.
        OverlayWindow handle = window;
        boolean owns = ownsWindow;
        window = null;
        ownsWindow = false;
        if (owns && handle != null) {
            handle.dispose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppConfigChanged(AppConfigChangedEvent ignored) {
        ThemeColors.applyPopupTheme(this);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        touchGuard.onAttached(this);
        // This registration is paired with the unregister in onDetachedFromWindow. EventBus
        // rejects registering the same subscriber twice, so attach and detach must stay balanced.
        EventBus.getDefault().register(this);
        ThemeColors.applyPopupTheme(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ThemeColors.applyPopupTheme(this);
    }

    @Override
    public void onDetachedFromWindow() {
        touchGuard.onDetached();
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
        // Release the window handle when detached.
        clearWindow();
    }

    public final void removeWindow() {
        if (window != null) {
            try {
                // A failed removal is swallowed, and the finally block still drops the window
                // handle.
                window.removeView(this);
            } catch (Exception e) {
            } finally {
                clearWindow();
            }
        } else {
            clearWindow();
        }
    }

    public void show2() {
        ThemeColors.applyPopupTheme(this);
        try {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;

            // A view that already has a parent is already showing, so the call only logs and
            // returns without a second addOverlay.
            if (getParent() != null) {
                FileLogger.getInstance().logAsync(getClass().getName() + " 正在显示");
                return;
            }

            params.format = PixelFormat.RGBA_8888;
            params.softInputMode = softInputMode();
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 0;
            params.y = 0;

            // NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and
            // WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
            params.flags =
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            if (shouldTurnScreenOn()) {
                params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
            }
            params.setTitle(getClass().getSimpleName());

            // A window found on the context is reused and not owned. Only when none is found is a
            // new one created and owned, so clearWindow later disposes only that one.
            window = OverlayWindow.fromContext(getContext());
            ownsWindow = (window == null);
            if (ownsWindow) {
                window = OverlayWindow.create(getContext(), () -> {});
            }

            window.addOverlay(this, params);

            if(sheetBehavior != null) {
                // Each show puts the sheet back in the collapsed state, with its expanded position
                // at the top edge.
                sheetBehavior.setExpandedOffset(0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        } catch (Exception e) {
            // Any failure removes whatever was partly added, logs the exception and tells the user
            // with a short toast.
            removeWindow();
            FileLogger.getInstance().logException("BottomSheet", e);
            Toast.makeText(getContext(), "弹窗显示失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    // Soft input mode of the sheet's window; subclasses may override.
    public int softInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;
    }

    // override to return true to request a hardware-accelerated window.
    public boolean shouldTurnScreenOn() {
        return false;
    }
}
