/*
 * Static helpers that forward to Canvas.saveLayerAlpha, either with explicit edges or with a
 * RectF.
 */
package app.graphics;

import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.RestrictTo;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * {@link Canvas#saveLayerAlpha} 的静态包装。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CanvasCompat {

    /// 在给定 Canvas 上执行绘制的回调。
    public interface DrawCallback {
        void drawTo(@NonNull Canvas canvas);
    }

    /**
     * Returns the save count to pass to Canvas.restoreToCount once drawing into the layer is done.
     */
    public static int saveLayerAlphaAt(@NonNull final Canvas canvas, final float left, final float top, final float right, final float bottom, final int alpha) {
        return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }

    /**
     * A null bounds makes the layer cover the whole canvas.
     */
    public static int saveLayerAlphaInBounds(@NonNull final Canvas canvas, @Nullable final RectF bounds, final int alpha) {
        return canvas.saveLayerAlpha(bounds, alpha);
    }
}
