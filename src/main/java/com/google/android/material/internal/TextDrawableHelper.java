/*
 * Keeps one TextPaint configured from a TextAppearance, caches a measured text width, and tells a
 * weakly held delegate when size or state may have changed. setTextAppearance applies the
 * appearance to the paint and marks the width dirty; fonts that arrive later through fontCallback
 * do the same. getTextWidth measures only while the dirty flag is set and otherwise returns the
 * stored width, so callers must set the flag again whenever the text itself changes.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Helper class for managing the text paint, its text appearance and the measured width of text.
 */
public class TextDrawableHelper {

    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public final TextAppearanceFontCallback fontCallback =
            new TextAppearanceFontCallback() {
                @Override
                public void onFontRetrieved(@NonNull Typeface typeface, boolean fontResolvedSynchronously) {
                    // A synchronously resolved font is left to the caller that asked for it, such
                    // as setTextAppearance, which marks the width dirty and notifies the delegate
                    // afterwards; only a late font triggers the update here.
                    if (!fontResolvedSynchronously) {
                        TextDrawableHelper.this.textWidthDirty = true;
                        TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
                        if (delegate != null) {
                            delegate.onTextSizeChange();
                        }
                    }
                }

                @Override
                public void onFontRetrievalFailed(int reason) {
                    // Handled like a late font: the width is marked for remeasuring and the
                    // delegate is told.
                    TextDrawableHelper.this.textWidthDirty = true;
                    TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
                    if (delegate != null) {
                        delegate.onTextSizeChange();
                    }
                }
            };

    /**
     * The result of the last measurement; it is valid only while textWidthDirty is false.
     */
    public float textWidth;

    public boolean textWidthDirty = true;

    @Nullable public TextAppearance textAppearance;

    /**
     * Held weakly so that the helper does not keep its owner alive; every use calls get() and
     * checks for null.
     */
    public WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

    public TextDrawableHelper(@Nullable TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    /**
     * Measures the width of the given string.
     *
     * @param text The text string which width to measure.
     * @return A float representing the current text width.
     */
    public final float calculateTextWidth(@Nullable CharSequence text) {
        // Null text measures as 0.
        return text == null ? 0 : textPaint.measureText(text, 0, text.length());
    }

    public void setDelegate(@Nullable TextDrawableDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    /**
     * Returns the width of the given {@code text} based on the current configuration of the
     * {@link TextPaint}. The width is cached until it is marked dirty again.
     *
     * @param text String for which we want to measure the width.
     * @return A float representing the current width which fit the given string.
     */
    public float getTextWidth(String text) {
        // The text argument is not compared with the one measured before: while the flag is clear,
        // the stored width comes back for any text, so a change of text needs
        // setTextWidthDirty(true) first.
        if (!textWidthDirty) {
            return textWidth;
        }
        textWidth = calculateTextWidth(text);
        textWidthDirty = false;
        return textWidth;
    }

    /**
     * Configures the {@link TextPaint} to draw with the specified {@code textAppearance}.
     *
     * @param textAppearance The text appearance that must be configured to draw.
     * @param context The context.
     */
    public void setTextAppearance(@Nullable TextAppearance textAppearance,
                                  Context context) {
        // A reference comparison: passing the current appearance again does nothing, and the
        // delegate is not notified either.
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                // Order matters here. Measure state is set first, then the delegate's drawable
                // state is copied into the paint, so that updateDrawState sees the current state.
                textAppearance.updateMeasureState(context, textPaint, fontCallback);
                TextDrawableDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    textPaint.drawableState = delegate.getState();
                }
                textAppearance.updateDrawState(context, textPaint, fontCallback);
                textWidthDirty = true;
            }
            // This also runs for a null appearance; the paint then keeps its previous settings and
            // only the delegate is told.
            TextDrawableDelegate delegate = this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void updateTextPaintDrawState(@NonNull Context context) {
        // textAppearance must already be set; with null this throws NullPointerException.
        textAppearance.updateDrawState(context, textPaint, fontCallback);
    }

    @Nullable
    public TextAppearance getTextAppearance() {
        return textAppearance;
    }

    public void setTextWidthDirty(boolean textWidthDirty) {
        this.textWidthDirty = textWidthDirty;
    }

    public interface TextDrawableDelegate {

        void onTextSizeChange();

        @NonNull
        int[] getState();

        boolean onStateChange(@NonNull int[] state);

    }

}
