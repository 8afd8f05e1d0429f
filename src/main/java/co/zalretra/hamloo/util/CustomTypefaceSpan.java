/*
 * A text span that measures and draws its text in the app's normal typeface, taken from the
 * application singleton when the span is built, with subpixel positioning on. Both hooks apply the
 * same settings, so measured width matches drawn width.
 */
package co.zalretra.hamloo.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import co.zalretra.hamloo.HamlooApplication;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;

    public CustomTypefaceSpan() {
        if (typeface == null) {
            typeface = HamlooApplication.getInstance().getNormalTypeface();
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);

        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);

        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
