package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Helper class for managing the text paint, its text appearance and the measured width of text.
 */
public class Ooou30078_2 {

    public final TextPaint w3513vq56 = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public final lu4e28Iiu4e28.o0Ou300788_2 〇Ooo =
            new lu4e28Iiu4e28.o0Ou300788_2() {
                @Override
                public void 〇Ooo(@NonNull Typeface typeface, boolean fontResolvedSynchronously) {
                    if (!fontResolvedSynchronously) {
                        Ooou30078_2.this.〇0O〇O0o = true;
                        u3007Ooo_2 delegate = Ooou30078_2.this.O〇0〇0.get();
                        if (delegate != null) {
                            delegate.w3513vq56();
                        }
                    }
                }

                @Override
                public void w3513vq56(int reason) {
                    Ooou30078_2.this.〇0O〇O0o = true;
                    u3007Ooo_2 delegate = Ooou30078_2.this.O〇0〇0.get();
                    if (delegate != null) {
                        delegate.w3513vq56();
                    }
                }
            };

    public float gqwinl1ht3hoadat;

    public boolean 〇0O〇O0o = true;

    @Nullable public lu4e28Iiu4e28.u30070Ou3007O0o_2 o0O〇88;

    public WeakReference<u3007Ooo_2> O〇0〇0 = new WeakReference<>(null);

    public Ooou30078_2(@Nullable u3007Ooo_2 delegate) {
        l1L丨L1I(delegate);
    }

    public TextPaint O〇0〇0() {
        return w3513vq56;
    }

    /**
     * Measures the width of the given string.
     *
     * @param text The text string which width to measure.
     * @return A float representing the current text width.
     */
    public final float gqwinl1ht3hoadat(@Nullable CharSequence text) {
        return text == null ? 0 : w3513vq56.measureText(text, 0, text.length());
    }

    public void l1L丨L1I(@Nullable u3007Ooo_2 delegate) {
        this.O〇0〇0 = new WeakReference<>(delegate);
    }

    /**
     * Returns the width of the given {@code text} based on the current configuration of the
     * {@link TextPaint}. The width is cached until it is marked dirty again.
     *
     * @param text String for which we want to measure the width.
     * @return A float representing the current width which fit the given string.
     */
    public float o0O〇88(String text) {
        if (!〇0O〇O0o) {
            return gqwinl1ht3hoadat;
        }
        gqwinl1ht3hoadat = gqwinl1ht3hoadat(text);
        〇0O〇O0o = false;
        return gqwinl1ht3hoadat;
    }

    /**
     * Configures the {@link TextPaint} to draw with the specified {@code textAppearance}.
     *
     * @param textAppearance The text appearance that must be configured to draw.
     * @param context The context.
     */
    public void oO〇08O(@Nullable lu4e28Iiu4e28.u30070Ou3007O0o_2 textAppearance,
                                  Context context) {
        if (this.o0O〇88 != textAppearance) {
            this.o0O〇88 = textAppearance;
            if (textAppearance != null) {
                textAppearance.vtwwe7wmrnz(context, w3513vq56, 〇Ooo);
                u3007Ooo_2 delegate = this.O〇0〇0.get();
                if (delegate != null) {
                    w3513vq56.drawableState = delegate.getState();
                }
                textAppearance.郚勤諃鱍鲎(context, w3513vq56, 〇Ooo);
                〇0O〇O0o = true;
            }
            u3007Ooo_2 delegate = this.O〇0〇0.get();
            if (delegate != null) {
                delegate.w3513vq56();
                delegate.onStateChange(delegate.getState());
            }
        }
    }

    public void vtwwe7wmrnz(@NonNull Context context) {
        o0O〇88.郚勤諃鱍鲎(context, w3513vq56, 〇Ooo);
    }

    @Nullable
    public lu4e28Iiu4e28.u30070Ou3007O0o_2 〇0O〇O0o() {
        return o0O〇88;
    }

    public void 郚勤諃鱍鲎(boolean textWidthDirty) {
        this.〇0O〇O0o = textWidthDirty;
    }

    public interface u3007Ooo_2 {

        void w3513vq56();

        @NonNull
        int[] getState();

        boolean onStateChange(@NonNull int[] state);

    }

}
