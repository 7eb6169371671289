/*
 * Caches typefaces loaded from assets, keyed by asset path, for the whole process.
 */
package nl.talvara.volterra.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static Typeface get(String name, Context context) {
        Typeface typeface = fontCache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            }
            catch (Exception e) {
                // Failures are not cached, so a later call for the same name tries loading again.
                return null;
            }
            fontCache.put(name, typeface);
        }
        return typeface;
    }

}
