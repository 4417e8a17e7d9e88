/*
 * Applies the app's light or dark palette to views, mainly in popup layouts. String tags on views
 * select a role, and applyPopupTheme walks a view tree, colouring each view by its tag and type.
 * Helpers such as tintImageView or applySwitchTint store their colouring as a runnable on the view
 * through registerThemeRefresh and run it at once. A later applyPopupTheme pass runs it again
 * after the defaults, so custom colours survive a theme switch. Colours come from resolveColor,
 * which follows the config's dark-mode choice even when it differs from the system setting.
 */
package app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.garmevan.mutongji.R;
import com.garmevan.mutongji.views.BookkeepingSegmentedControl;
import com.shawnlin.numberpicker.NumberPicker;

import accessibility.rule.sync.EltaRioManager;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

public final class ThemeColors {
    /**
     * String tags set on views to pick a popup role; popupColorResForTag maps the surface ones to
     * a background colour, and applyPopupTheme reads the text and icon ones.
     */
    public static final String TAG_NATIVE_POPUP_SCAFFOLD = "native_popup_scaffold";
    public static final String TAG_NATIVE_POPUP_SURFACE = "native_popup_surface";
    public static final String TAG_NATIVE_POPUP_SECONDARY_SURFACE = "native_popup_secondary_surface";
    public static final String TAG_NATIVE_POPUP_SHEET = "native_popup_sheet";
    public static final String TAG_NATIVE_POPUP_CARD = "native_popup_card";
    public static final String TAG_NATIVE_POPUP_DETAILS = "native_popup_details";
    public static final String TAG_NATIVE_POPUP_FORM_DIVIDER = "native_popup_form_divider";
    public static final String TAG_NATIVE_POPUP_DIVIDER = "native_popup_divider";
    public static final String TAG_NATIVE_POPUP_SEGMENT = "native_popup_segment";
    public static final String TAG_NATIVE_POPUP_INPUT = "native_popup_input";
    public static final String TAG_NATIVE_POPUP_ICON = "native_popup_icon";
    public static final String TAG_NATIVE_POPUP_FORM_ICON = "native_popup_form_icon";
    public static final String TAG_NATIVE_POPUP_MASK = "native_popup_mask";
    public static final String TAG_NATIVE_POPUP_DYNAMIC = "native_popup_dynamic";
    public static final String TAG_NATIVE_POPUP_SECONDARY_TEXT = "native_popup_secondary_text";
    public static final String TAG_NATIVE_POPUP_FORM_TEXT = "native_popup_form_text";
    public static final String TAG_NATIVE_POPUP_FORM_SECONDARY = "native_popup_form_secondary";
    public static final String TAG_NATIVE_POPUP_HINT_TEXT = "native_popup_hint_text";
    public static final String TAG_NATIVE_POPUP_ERROR = "native_popup_error";

    /**
     * Minimum contrast ratio that ensureContrast requires between a colour and its background in
     * dark mode.
     */
    private static final double PICKER_CONTRAST_RATIO = 4.5;
    /**
     * View tag key holding the refresh runnable set by registerThemeRefresh; each view holds one,
     * and a later registration replaces it.
     */
    private static final int REFRESH_RUNNABLE_TAG = R.id.o6;
    /**
     * View tag key marking a RecyclerView whose attach listener has already been added.
     */
    private static final int REFRESH_LISTENER_TAG = R.id.n6;
    /**
     * View tag key holding a colour resource set by setThemeBackground, which overrides the
     * background derived from the tag.
     */
    private static final int BACKGROUND_COLOR_TAG = R.id.j6;

    public static void tintImageView(ImageView imageView, int color) {
        // The clamped colour is raised in contrast against the R.color.X surface in dark mode,
        // then applied as a colour filter.
        registerThemeRefresh(imageView, () ->
                imageView.setColorFilter(ensureContrast(
                        imageView, ColorUtils.clampLightness(color), R.color.X)));
    }

    /**
     * Themes a view and its children recursively. SegmentedControl and NumberPicker views finish
     * early without visiting children. Other views get text, hint, icon and ripple colours, then
     * their stored refresh runnable, and then the walk moves into their children.
     */
    public static void applyPopupTheme(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, force dark is turned off so the system does not recolour views on top of
            // the palette set here.
            view.setForceDarkAllowed(false);
        }

        // A tag that is not a string counts as no tag, which also keeps null out of
        // popupColorResForTag.
        String tag = view.getTag() instanceof String ? (String) view.getTag() : "";
        int backgroundColorRes = popupColorResForTag(tag);
        Object backgroundColor = view.getTag(BACKGROUND_COLOR_TAG);
        // A resource stored by setThemeBackground takes precedence over the tag's default.
        if (backgroundColor instanceof Integer) {
            backgroundColorRes = (Integer) backgroundColor;
        }
        // Zero means no background role was found, so the existing background is left alone.
        if (backgroundColorRes != 0) {
            setBackgroundColorCompat(view, resolveColor(view, backgroundColorRes));
        }

        if (view instanceof SegmentedControl) {
            SegmentedControl<?> segmentedControl = (SegmentedControl<?>) view;
            // BookkeepingSegmentedControl keeps a transparent selected background, while other
            // segmented controls use R.color.V.
            segmentedControl.setSelectedBackgroundColor(view instanceof BookkeepingSegmentedControl
                    ? Color.TRANSPARENT
                    : resolveColor(view, R.color.V));
            segmentedControl.setSelectedTextColor(resolveColor(view, R.color.Q));
            segmentedControl.setUnSelectedTextColor(resolveColor(view, R.color.T));
            // Re-applies each segment's current selection state so the new colours reach the
            // segment views.
            segmentedControl.forEachSegment(segment -> segment.onSegmentSelected(segment.isSelected(), false));
            Object refresh = view.getTag(REFRESH_RUNNABLE_TAG);
            if (refresh instanceof Runnable) {
                ((Runnable) refresh).run();
            }
            segmentedControl.invalidate();
            // Returning here skips the child walk and the generic steps below for segmented
            // controls.
            return;
        }

        if (view instanceof NumberPicker) {
            NumberPicker picker = (NumberPicker) view;
            picker.setTextColor(resolveColor(view, R.color.T));
            picker.setSelectedTextColor(resolveColor(view, R.color.Q));
            picker.setDividerColor(resolveColor(view, R.color.b0));
            picker.invalidate();
            // Pickers also stop here, after their text and divider colours.
            return;
        }

        // Text views tagged dynamic keep the text colour they were given. The checks below compare
        // one tag with distinct strings, so at most one override applies; untagged text gets
        // R.color.Q.
        if (view instanceof TextView && !TAG_NATIVE_POPUP_DYNAMIC.equals(tag)) {
            int textColorRes = R.color.Q;
            if (TAG_NATIVE_POPUP_SECONDARY_TEXT.equals(tag)) {
                textColorRes = R.color.T;
            }
            if (TAG_NATIVE_POPUP_FORM_TEXT.equals(tag)) {
                textColorRes = R.color.K;
            }
            if (TAG_NATIVE_POPUP_FORM_SECONDARY.equals(tag)) {
                textColorRes = R.color.J;
            }
            if (TAG_NATIVE_POPUP_HINT_TEXT.equals(tag)) {
                textColorRes = R.color.L;
            }
            if (TAG_NATIVE_POPUP_ERROR.equals(tag)) {
                textColorRes = R.color.H;
            }
            ((TextView) view).setTextColor(resolveColor(view, textColorRes));
        }

        // An EditText is also a TextView, so its text colour was already set above; this step adds
        // hint, highlight, cursor and handle colours.
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            int textColor = resolveColor(view, R.color.Q);
            editText.setHintTextColor(resolveColor(view, R.color.L));
            // The selection highlight is the text colour at alpha 60 of 255, about 24 percent.
            editText.setHighlightColor(androidx.core.graphics.ColorUtils.setAlphaComponent(textColor, 60));
            // The cursor and handle drawable getters are called only from Q on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tintDrawable(editText.getTextCursorDrawable(), textColor);
                tintDrawable(editText.getTextSelectHandle(), textColor);
                tintDrawable(editText.getTextSelectHandleLeft(), textColor);
                tintDrawable(editText.getTextSelectHandleRight(), textColor);
            }
        }

        if (view instanceof ImageView && TAG_NATIVE_POPUP_ICON.equals(tag)) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(
                    resolveColor(view, R.color.M)));
        }
        if (view instanceof ImageView && TAG_NATIVE_POPUP_FORM_ICON.equals(tag)) {
            ((ImageView) view).setImageTintList(ColorStateList.valueOf(
                    resolveColor(view, R.color.J)));
        }
        // The stored refresh runs after the defaults above, so colours set by a helper override
        // them.
        Object refresh = view.getTag(REFRESH_RUNNABLE_TAG);
        if (refresh instanceof Runnable) {
            ((Runnable) refresh).run();
        }
        // For text views the ripple follows the final text colour, read after the refresh ran;
        // either way it gets alpha 24 of 255.
        if (view.getForeground() instanceof RippleDrawable) {
            int baseColor = view instanceof TextView
                    ? ((TextView) view).getCurrentTextColor()
                    : resolveColor(view, R.color.Q);
            ((RippleDrawable) view.getForeground()).setColor(
                    ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(baseColor, 24)));
        }

        // Theme recycled rows as they get attached; the listener is registered only once.
        if (view instanceof RecyclerView && view.getTag(REFRESH_LISTENER_TAG) == null) {
            ((RecyclerView) view).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View child) {
                    applyPopupTheme(child);
                }

                @Override
                public void onChildViewDetachedFromWindow(View child) {
                }
            });
            view.setTag(REFRESH_LISTENER_TAG, Boolean.TRUE);
        }

        // A RecyclerView is a ViewGroup too, so rows already attached are themed here, and later
        // rows by the listener.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyPopupTheme(group.getChildAt(i));
            }
        }
        view.invalidate();
    }

    /**
     * Records the resource on the view so later applyPopupTheme passes keep this background
     * instead of the tag default, then applies it now.
     */
    public static void setThemeBackground(View view, int colorRes) {
        view.setTag(BACKGROUND_COLOR_TAG, colorRes);
        setBackgroundColorCompat(view, resolveColor(view, colorRes));
    }

    /**
     * Maps a role tag to its background colour resource, or 0 for tags with no background role,
     * including the text, icon and dynamic tags. The tag must not be null, because a switch on a
     * null string throws.
     */
    public static int popupColorResForTag(String tag) {
        switch (tag) {
            case TAG_NATIVE_POPUP_SCAFFOLD:
                return R.color.R;
            case TAG_NATIVE_POPUP_SURFACE:
                return R.color.X;
            case TAG_NATIVE_POPUP_SECONDARY_SURFACE:
                return R.color.S;
            case TAG_NATIVE_POPUP_SHEET:
                return R.color.W;
            case TAG_NATIVE_POPUP_CARD:
                return R.color.D;
            case TAG_NATIVE_POPUP_DETAILS:
                return R.color.F;
            case TAG_NATIVE_POPUP_FORM_DIVIDER:
                return R.color.I;
            case TAG_NATIVE_POPUP_DIVIDER:
                return R.color.G;
            case TAG_NATIVE_POPUP_INPUT:
                return R.color.N;
            case TAG_NATIVE_POPUP_SEGMENT:
                return R.color.U;
            case TAG_NATIVE_POPUP_MASK:
                return R.color.O;
            default:
                return 0;
        }
    }

    /**
     * Gives an image button a tinted ripple background and a two-layer foreground, registered so
     * theme passes rebuild both. The casts require R.drawable.s to be a RippleDrawable whose
     * R.id.m6 layer is a GradientDrawable, and R.drawable.e0 to be a LayerDrawable with layers
     * R.id.l6 and R.id.k6.
     */
    public static void applyRippleTheme(ImageView imageView, int color) {
        registerThemeRefresh(imageView, () -> {
            int buttonColor = R.color.R;
            int surfaceColor = resolveColor(imageView, buttonColor);
            imageView.setColorFilter(color);
            // Fresh, mutated drawables are loaded on every run, so one button's tint never reaches
            // another.
            RippleDrawable drawable = (RippleDrawable) imageView.getContext()
                    .getDrawable(R.drawable.s)
                    .mutate();
            GradientDrawable shape = (GradientDrawable) drawable.findDrawableByLayerId(R.id.m6);
            // The fill uses alpha 36 of 255 in dark mode and 18 in light mode.
            shape.setColor(androidx.core.graphics.ColorUtils.setAlphaComponent(color, isDarkMode(imageView.getContext()) ? 36 : 18));
            // The stroke is one density-scaled pixel, at least 1: density 2.75 gives 3 px, and
            // 0.75 gives 1 px.
            shape.setStroke(Math.max(1, Math.round(imageView.getResources()
                    .getDisplayMetrics().density)), color);
            drawable.setColor(ColorStateList.valueOf(androidx.core.graphics.ColorUtils.setAlphaComponent(color, 40)));
            imageView.setBackground(drawable);
            LayerDrawable foreground = (LayerDrawable)
                    imageView.getContext().getDrawable(R.drawable.e0).mutate();
            // Layer l6 takes the resolved R.color.R surface colour, and layer k6 takes the given
            // colour.
            foreground.findDrawableByLayerId(R.id.l6).setTint(surfaceColor);
            foreground.findDrawableByLayerId(R.id.k6).setTint(color);
            imageView.setForeground(foreground);
        });
    }

    /**
     * Builds a new rounded, outlined background on each call; a radius of 16 at density 3 gives 48
     * px corners.
     */
    public static void applyFormBackground(View view) {
        float density = view.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(resolveColor(view, R.color.R));
        background.setCornerRadius(16f * density);
        background.setStroke(Math.max(1, Math.round(density)), resolveColor(view, R.color.I));
        view.setBackground(background);
    }

    /**
     * Stored as a refresh, so a theme pass rebuilds the background and text colour for the current
     * mode.
     */
    public static void applyFormStyle(TextView textView) {
        registerThemeRefresh(textView, () -> {
            applyFormBackground(textView);
            textView.setTextColor(resolveColor(textView, R.color.J));
        });
    }

    /**
     * TextColorApplier runs again on each theme pass, so the background tint and the derived text
     * colour stay current.
     */
    public static void applyTintedText(TextView textView, int color) {
        registerThemeRefresh(textView, () ->
                TextColorApplier.applyTextColor(textView, color));
    }

    /**
     * Backs the control with the surface colour blended 8 percent toward white in dark mode or
     * toward tintColor in light mode, for example blendARGB(surface, WHITE, 0.08f), then restyles
     * the segment fonts.
     */
    public static void applySegmentedTheme(SegmentedControl<?> control, int tintColor) {
        registerThemeRefresh(control, () -> {
            int surface = resolveColor(control, R.color.R);
            boolean dark = isDarkMode(control.getContext());
            int color = dark ? Color.WHITE : tintColor;
            setBackgroundColorCompat(control, androidx.core.graphics.ColorUtils.blendARGB(surface, color, 0.08f));
            control.setClipToPadding(false);
            applySegmentFonts(control);
        });
    }

    /**
     * Bold picks the medium sans-serif face rather than a bold style. A TextView ends the
     * recursion; a group first turns off child and padding clipping, then visits each child.
     */
    public static void applyFontStyle(View view, boolean bold) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setIncludeFontPadding(false);
            textView.setTypeface(Typeface.create(
                    bold ? "sans-serif-medium" : "sans-serif",
                    Typeface.NORMAL));
            textView.setElevation(0f);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setClipChildren(false);
            group.setClipToPadding(false);
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFontStyle(group.getChildAt(i), bold);
            }
        }
    }

    /**
     * Recolours a background by its kind: a CardView through its card colour, a ColorDrawable by
     * setting its colour, and any other drawable by tint. A view without a background is left as
     * it is.
     */
    public static void setBackgroundColorCompat(View view, int color) {
        if (view instanceof CardView) {
            ((CardView) view).setCardBackgroundColor(color);
        } else if (view.getBackground() instanceof ColorDrawable) {
            // A tint set earlier by the last branch would cover the ColorDrawable's new colour, so
            // it is cleared first.
            view.setBackgroundTintList(null);
            ((ColorDrawable) view.getBackground().mutate()).setColor(color);
        } else if (view.getBackground() != null) {
            view.setBackgroundTintList(ColorStateList.valueOf(color));
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            drawable.mutate().setTint(color);
        }
    }

    /**
     * Stored as a refresh. The checked colour is clamped and, in dark mode, raised in contrast
     * against R.color.D.
     */
    public static void applySwitchTint(Switch toggle, int color) {
        registerThemeRefresh(toggle, () -> {
            int enabledColor = ensureContrast(
                    toggle, ColorUtils.clampLightness(color), R.color.D);
            // The checked state comes first because a ColorStateList uses the first matching
            // entry; the empty set matches every state, so it must come last.
            int[][] states = {new int[]{android.R.attr.state_checked}, new int[0]};
            toggle.setThumbTintList(new ColorStateList(states, new int[]{
                    enabledColor,
                    resolveColor(toggle, R.color.Y)
            }));
            toggle.setTrackTintList(new ColorStateList(states, new int[]{
                    enabledColor,
                    resolveColor(toggle, R.color.Z)
            }));
        });
    }

    /**
     * Selected segments get the medium face, and unselected ones the regular face.
     */
    public static void applySegmentFonts(SegmentedControl<?> control) {
        control.forEachSegment(segment -> applyFontStyle(segment.getSectionView(), segment.isSelected()));
    }

    // Stores the runnable on the view so a later theme pass can re-run it.
    public static void registerThemeRefresh(View view, Runnable refresh) {
        view.setTag(REFRESH_RUNNABLE_TAG, refresh);
        // Runs at once, so callers need not apply the colours themselves.
        refresh.run();
    }

    /**
     * Returns the colour for the app's dark-mode choice. If the night bits of the current
     * configuration already match, the context is used as it is. Otherwise a configuration context
     * is built from a copy with only the night bits swapped. Example: with the system in light
     * mode and the config forcing dark, uiMode becomes UI_MODE_NIGHT_YES and the night variant of
     * the colour is read.
     */
    public static int resolveColor(View view, int resourceId) {
        Context context = view.getContext();
        Configuration configuration = context.getResources().getConfiguration();
        int uiMode = isDarkMode(context)
                ? Configuration.UI_MODE_NIGHT_YES
                : Configuration.UI_MODE_NIGHT_NO;
        if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == uiMode) {
            return context.getColor(resourceId);
        }
        Configuration themeConfiguration = new Configuration(configuration);
        themeConfiguration.uiMode =
                (themeConfiguration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | uiMode;
        return context.createConfigurationContext(themeConfiguration).getColor(resourceId);
    }

    /**
     * Returns colours unchanged in light mode. In dark mode the colour is first composited onto
     * the background, so a translucent colour is judged as it will be drawn.
     */
    public static int ensureContrast(View view, int color, int backgroundRes) {
        if (!isDarkMode(view.getContext())) {
            return color;
        }
        int background = resolveColor(view, backgroundRes);
        int candidate = androidx.core.graphics.ColorUtils.compositeColors(color, background);
        // Lighten towards white in 5% steps until the contrast is sufficient.
        for (int i = 0; i <= 20; i++) {
            int adjusted = androidx.core.graphics.ColorUtils.blendARGB(candidate, Color.WHITE, i / 20f);
            // Step 0 tests the composite as it is and step 20 is pure white; the first step that
            // reaches the ratio is returned.
            if (androidx.core.graphics.ColorUtils.calculateContrast(adjusted, background) >= PICKER_CONTRAST_RATIO) {
                return adjusted;
            }
        }
        // Reached only when even white misses the ratio against this background.
        return Color.WHITE;
    }

    /**
     * The system night flag is only an input here; the config's isDarkMode gives the final answer.
     */
    public static boolean isDarkMode(Context context) {
        boolean system = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        return EltaRioManager.getInstance().getConfig().isDarkMode(system);
    }
}
