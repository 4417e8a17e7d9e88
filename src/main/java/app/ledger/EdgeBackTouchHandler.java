/*
 * Decides which touch events on an overlay view go to the editors and which form an edge back
 * swipe. When imeCompat is off, every event passes straight through. When it is on, a SwipeTracker
 * follows one pointer. Once the swipe triggers, the editors get a cancel and stop seeing that
 * gesture. A completed swipe either hides the keyboard or runs fallbackBack. onAttached and
 * onDetached must bracket the view's attachment: they set imeCompat and add or remove the system
 * back callback on API 33 and later.
 */
package app.ledger;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.RequiresApi;

/** 无障碍覆盖层的触摸处理：识别边缘返回手势，并在 API 33+ 注册系统返回回调。 */
public final class EdgeBackTouchHandler {

  public interface TouchConsumer {
    boolean consume(MotionEvent event);
  }

  /**
   * Runs both for completed swipes and, through the registered dispatcher callback, for system
   * back events.
   */
  public final Runnable fallbackBack;
  public final SwipeTracker swipeTracker = new SwipeTracker();
  /**
   * Only set in onAttached and cleared in onDetached; false means no gesture tracking at all.
   */
  public boolean imeCompat;
  /**
   * Holds the unregister action returned by BackCallbackCompat.register. Being non-null marks an
   * active registration.
   */
  public Runnable pendingBack;

  public EdgeBackTouchHandler(Runnable fallbackBack) {
    this.fallbackBack = fallbackBack;
  }

  public boolean onTouchEvent(View view, MotionEvent event, TouchConsumer editors) {
    if (!imeCompat) {
      return editors.consume(event);
    }

    int action = event.getActionMasked();
    // Read before the event updates the tracker, so the single event that first sets triggered can
    // be told apart from later ones.
    boolean wasTriggered = swipeTracker.isTriggered();
    boolean doBack = false;
    if (action == MotionEvent.ACTION_DOWN) {
      swipeTracker.start(
          event.getX(),
          event.getY(),
          view.getWidth(),
          view.getHeight(),
          view.getResources().getDisplayMetrics().density,
          event.getEventTime());
      wasTriggered = false;
    } else if (action == MotionEvent.ACTION_POINTER_DOWN
        || action == MotionEvent.ACTION_CANCEL
        || event.getPointerCount() > 1) {
      // A second pointer or a cancel stops tracking but keeps triggered, so a swipe that already
      // fired keeps swallowing the rest of its gesture.
      swipeTracker.cancel();
    } else if (action == MotionEvent.ACTION_MOVE) {
      swipeTracker.moveTo(event.getX(), event.getY(), event.getEventTime());
    } else if (action == MotionEvent.ACTION_UP) {
      doBack = swipeTracker.finishSwipe(event.getX(), event.getY(), event.getEventTime());
    }

    boolean triggered = swipeTracker.isTriggered();
    if (triggered && !wasTriggered) {
      // The editors receive a copy of the event turned into ACTION_CANCEL so they drop whatever
      // they started on the down event. The copy is recycled after they return.
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      editors.consume(cancel);
      cancel.recycle();
    }
    // After triggering, events never reach the editors. While still tracking, they are reported as
    // consumed even if the editors refuse them, which keeps the gesture stream on this view.
    boolean consumed = triggered || editors.consume(event);
    consumed |= swipeTracker.isTracking();
    // Reset comes after isTracking is read, so the last event of a gesture is still counted before
    // state clears for the next ACTION_DOWN.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
      swipeTracker.reset();
    }

    if (doBack) {
      WindowInsets insets = view.getRootWindowInsets();
      // On API 30 and later with the keyboard visible, the swipe only tries to hide the keyboard.
      // fallbackBack is not run on this path even when no input method manager is returned.
      if (android.os.Build.VERSION.SDK_INT >= 30
          && insets != null
          && insets.isVisible(WindowInsets.Type.ime())) {
        InputMethodManager imm =
            (InputMethodManager)
                view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          return consumed;
        }
      } else {
        fallbackBack.run();
      }
    }
    return consumed;
  }

  public void onAttached(View view) {
    // The view's layout params must be an accessibility overlay window, and the device check must
    // pass. The secure setting reads as 0 when it is absent.
    imeCompat =
        view.getLayoutParams() instanceof WindowManager.LayoutParams
            && ((WindowManager.LayoutParams) view.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
            && SwipeTracker.isHuaweiCompat(
                Build.MANUFACTURER,
                Build.VERSION.SDK_INT,
                Settings.Secure.getInt(
                    view.getContext().getContentResolver(), "secure_gesture_navigation", 0));
    // The null check keeps repeated attaches from registering twice. If register returns null
    // because there is no dispatcher, a later attach tries again.
    if (android.os.Build.VERSION.SDK_INT >= 33 && pendingBack == null) {
      pendingBack = BackCallbackCompat.register(view.findOnBackInvokedDispatcher(), fallbackBack);
    }
  }

  public void onDetached() {
    imeCompat = false;
    swipeTracker.reset();
    // The field is cleared before the unregister runs, so a following onAttached can register
    // afresh.
    Runnable unregister = pendingBack;
    pendingBack = null;
    if (unregister != null) {
      unregister.run();
    }
  }

  @RequiresApi(33)
  public static final class BackCallbackCompat {

    /**
     * Registers at default priority and returns the callback's unregister method as a Runnable, or
     * null when there is no dispatcher to register with.
     */
    public static Runnable register(OnBackInvokedDispatcher dispatcher, Runnable fallback) {
      if (dispatcher == null) {
        return null;
      }
      var callback = new DispatcherCallback(dispatcher, fallback);
      dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
      return callback::unregister;
    }

    public static final class DispatcherCallback implements OnBackInvokedCallback {
      public final OnBackInvokedDispatcher dispatcher;
      public final Runnable fallback;
      /**
       * Makes unregister run at most once and stops onBackInvoked from calling the fallback after
       * unregistering.
       */
      public boolean registered = true;

      public DispatcherCallback(OnBackInvokedDispatcher dispatcher, Runnable fallback) {
        this.dispatcher = dispatcher;
        this.fallback = fallback;
      }

      public void unregister() {
        if (!registered) {
          return;
        }
        registered = false;
        dispatcher.unregisterOnBackInvokedCallback(this);
      }

      @Override
      public void onBackInvoked() {
        if (registered) {
          fallback.run();
        }
      }
    }
  }
}
