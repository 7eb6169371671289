/*
 * Applies a typeface loaded from an asset path to a TextView, taking the path from the view's XML
 * attributes or as given.
 */
package nl.talvara.volterra.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.talvara.volterra.R;

public class CustomFontHelper {

    public static void setCustomFont(TextView textView, Context context, AttributeSet attrs) {
        String customFont;
        // Index 0 is the first attribute of the CustomFont styleable; the array is recycled once
        // the font is applied.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        customFont = array.getString(0);
        setCustomFont(textView, customFont, context);
        array.recycle();
    }

    public static void setCustomFont(TextView textView, String font, Context context) {
        // A missing name or a failed load leaves the current typeface.
        if (font == null) {
            return;
        }
        Typeface typeface = FontCache.get(font, context);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
