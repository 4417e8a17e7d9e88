package app.graphics;

import android.graphics.Canvas;
import android.graphics.RectF;

import k.e1_2;
import k.p0_2;
import k.r0_2;

/**
 * {@link Canvas#saveLayerAlpha} 的静态包装。
 */
@e1_2(e1_2.a_2.LIBRARY_GROUP)
public class CanvasCompat {

    /// 在给定 Canvas 上执行绘制的回调。
    public interface DrawCallback {
        void drawTo(@p0_2 Canvas canvas);
    }

    public static int saveLayerAlphaAt(@p0_2 final Canvas canvas, final float left, final float top, final float right, final float bottom, final int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    /**
     * bounds may be null, which layers the whole canvas. Returns the save count to pass to
     * restoreToCount.
     */
    public static int saveLayerAlphaInBounds(@p0_2 final Canvas canvas, @r0_2 final RectF bounds, final int alpha) {
        return canvas.saveLayerAlpha(bounds, alpha);
    }
}
