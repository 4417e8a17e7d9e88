/*
 * Draws a category icon in a custom view: an optional filled squircle or circle behind it, then
 * either an emoji character as text or a bitmap fetched with Glide. setCategory turns the category
 * and the current icon style into an image address and starts a load. The Glide target stores the
 * decoded bitmap in a shared field and triggers a redraw. onDraw depends on the bounds rectangle,
 * which is created in onSizeChanged.
 */
package com.garmevan.mutongji.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.garmevan.mutongji.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ledger.BillType;

import app.util.ThemeColors;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public class CategoryIconView extends View {

    public BillType category;

    // Decoration styles:
    // 0 = None
    // 1 = Squircle
    // 2 = Circle
    public int decorationStyle = 0;

    // Icon styles:
    // 0 = Lineal
    // 1 = Flat
    // 2 = Outline
    // 3 = Filled
    // 4 = 3D
    public int iconStyle = 0;

    /**
     * Kept in step with the view's own selected state by setSelected, and used in onDraw to choose
     * the decoration color.
     */
    public boolean selected;

    public Paint shapePaint;
    public Paint textPaint;

    /**
     * Written by the Glide callbacks and read in onDraw. It is null until a load finishes, and
     * again after the load is cleared or the category has no icon key.
     */
    public Bitmap icon;
    public Rect iconSrcRect;
    public Paint bitmapPaint;

    public RectF bounds;

    /**
     * The single Glide request for this view. Any new load or reset first clears it, so an earlier
     * request cannot deliver its bitmap after a newer one.
     */
    private CustomTarget<Bitmap> iconTarget;

    public CategoryIconView(Context context) {
        super(context);
        initPaints();
    }

    public CategoryIconView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void initPaints() {
        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public final void loadIcon(String url) {
        if (iconTarget != null) {
            // Clearing cancels the earlier request, and Glide then calls its onLoadCleared, which
            // drops the old bitmap before the new load begins.
            Glide.with(getContext()).clear(iconTarget);
        }
        iconTarget = Glide.with(getContext())
                .asBitmap()
                .load(url)
                .placeholder(R.drawable.V)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                        icon = resource;
                        // The source rectangle covers the whole bitmap, so drawBitmap scales all
                        // of it into the view bounds.
                        iconSrcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
                        invalidate();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Only the reference is dropped here. The next redraw simply skips the
                        // bitmap.
                        icon = null;
                    }
                });
    }

    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // The shape and text sizes come from the bounds width. The circle instead uses the smaller
        // of the view's width and height.
        float size = bounds.width();

        int iconColor = selected ?
                ThemeColors.resolveColor(this, R.color.E) :
                ThemeColors.resolveColor(this, R.color.N);

        if (decorationStyle != 0) {
            shapePaint.setColor(iconColor);
            if (decorationStyle == 1) {
                // Squircle
                float cornerRadius = size * 0.27f;
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shapePaint);
            } else if (decorationStyle == 2) {
                // Circle
                float radius = Math.min(getWidth(), getHeight()) / 2f;
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, shapePaint);
            }
        }

        if (category != null) {
            String codepoint = category.getFirstCodePoint();
            if (category.hasEmojiPrefix() && codepoint != null && !codepoint.isEmpty()) {
                // Render as Text Emoji
                textPaint.setColor(ThemeColors.resolveColor(this, R.color.a0));
                // For example, a 100 px wide view gives an 85 px emoji.
                textPaint.setTextSize(size * 0.85f);
                float xPos = getWidth() / 2f;
                // Ascent is negative, so this shifts the baseline down to center the glyphs
                // vertically. For example, with ascent -40 and descent 10 the baseline sits 15 px
                // below the middle.
                float yPos = (getHeight() / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f);
                canvas.drawText(codepoint, xPos, yPos, textPaint);
                // Returning here keeps any bitmap left from an earlier category from being drawn
                // under the emoji.
                return;
            }

            // Render as Bitmap Icon
            if (icon != null) {
                canvas.drawBitmap(icon, iconSrcRect, bounds, bitmapPaint);
            }
        } else {
            // Render as Bitmap Icon even when category is null
            if (icon != null) {
                canvas.drawBitmap(icon, iconSrcRect, bounds, bitmapPaint);
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, w, h);
    }

    public void setDecorationStyle(int style) {
        this.decorationStyle = style;
        invalidate();
    }

    /**
     * This only redraws. The style name is read inside setCategory, so the category has to be set
     * again before an icon in the new style is fetched.
     */
    public void setIconStyle(int style) {
        this.iconStyle = style;
        invalidate();
    }

    public void setCategory(BillType category) {
        this.category = category;

        String[] ICON_STYLES = {"lineal", "flat", "outline", "filled", "3d"};
        String currentStyleName = "lineal";
        // An out-of-range style index falls back to the first name in the list.
        if (iconStyle >= 0 && iconStyle < ICON_STYLES.length) {
            currentStyleName = ICON_STYLES[iconStyle];
        }

        // Emoji categories return before any Glide work, so the current request and bitmap stay in
        // place but are not drawn.
        if (category != null && category.hasEmojiPrefix()) {
            // Emoji categories are drawn as text in onDraw
            invalidate();
            return;
        }

        String url = "";
        if (this.category == null) {
            // Fallback icon when there is no category
            url = String.format("https://statics.icons.example/types/assets/%s/qita.webp", currentStyleName);
        } else if (this.category.icon != null) {
            // A full https address is loaded as it is. An address starting with http: has that
            // prefix removed, and the remainder is placed under the chosen style's path. Any other
            // non-empty value is treated as a key and becomes a style-specific webp file name.
            if (this.category.icon.startsWith("https://")) {
                url = this.category.icon;
            } else if (this.category.icon.startsWith("http:")) {
                url = String.format("https://statics.icons.example/types/%s/%s", currentStyleName, this.category.icon.replaceFirst("http:", ""));
            } else if (!this.category.icon.isEmpty()) {
                // Plain icon key
                url = String.format("https://statics.icons.example/types/assets/%s/%s.webp", currentStyleName, this.category.icon);
            }
        }

        // A null or empty icon key loads nothing, so the previous bitmap is cleared.
        if (!url.isEmpty()) {
            loadIcon(url);
        } else {
            if (iconTarget != null) {
                Glide.with(getContext()).clear(iconTarget);
            }
            icon = null;
            invalidate();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        this.selected = selected;
        invalidate();
    }
}
