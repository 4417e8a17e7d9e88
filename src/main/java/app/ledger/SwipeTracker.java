/*
 * Detects a horizontal swipe that starts in a narrow strip at the left or right edge of the upper
 * half of a view. start, then moveTo for each move, then finishSwipe decide the result. cancel and
 * reset clear the flags between gestures.
 */
package app.ledger;

/** 判定从屏幕左右窄边缘向内的滑动手势。 */
public final class SwipeTracker {
  public float startX;
  public float startY;
  public float touchSlop;
  public long startTime;
  public int direction;
  public boolean tracking;
  public boolean triggered;

  /**
   * True only for a matching manufacturer name, API 29 to 32, and the gesture navigation setting
   * equal to 1.
   */
  public static boolean isHuaweiCompat(String manufacturer, int apiLevel, int gestureNavigation) {
    return "HUAWEI".equalsIgnoreCase(manufacturer)
        && apiLevel >= 29
        && apiLevel <= 32
        && gestureNavigation == 1;
  }

  public void start(float x, float y, int width, int height, float density, long eventTime) {
    reset();
    // Distances scale with density. At density 2 the edge strip is 48 px, the slop 16 px and the
    // minimum finishing distance 64 px.
    float edge = 24f * density;
    touchSlop = density;
    if (x < 0 || x >= width || y < 0 || y >= height / 2f) {
      return;
    }
    // Direction 1 means a start in the left strip, moving right. -1 means the right strip, moving
    // left. 0 means a start in the middle, which is never tracked.
    direction = x < edge ? 1 : x >= width - edge ? -1 : 0;
    tracking = direction != 0;
    startX = x;
    startY = y;
    startTime = eventTime;
  }

  public void moveTo(float x, float y, long eventTime) {
    if (!tracking || triggered) {
      return;
    }
    float horizontal = (x - startX) * direction;
    float vertical = Math.abs(y - startY);
    float slop = touchSlop * 8f;
    // Tracking stops after 1200 ms, or if the finger moves back outward by more than the slop.
    if (eventTime - startTime > 1_200 || horizontal < -slop) {
      tracking = false;
    } else if (vertical > slop && vertical > Math.max(0f, horizontal) * 1.5f) {
      tracking = false;
    } else if (horizontal > slop && horizontal >= vertical) {
      triggered = true;
    }
  }

  public boolean finishSwipe(float x, float y, long eventTime) {
    moveTo(x, y, eventTime);
    // The swipe counts only if it triggered, is still tracking, and ends at least 32 times the
    // slop unit inward from the start.
    return tracking && triggered && (x - startX) * direction >= touchSlop * 32f;
  }

  public void cancel() {
    tracking = false;
  }

  public void reset() {
    tracking = false;
    triggered = false;
  }

  public boolean isTracking() {
    return tracking;
  }

  public boolean isTriggered() {
    return triggered;
  }
}
