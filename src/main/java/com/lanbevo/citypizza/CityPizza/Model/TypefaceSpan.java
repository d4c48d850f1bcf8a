package com.lanbevo.citypizza.CityPizza.Model;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets the font loaded from assets/fonts/<fontFile> on the text it spans. Each font is loaded once
 * and kept in a static map.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();
    private Typeface typeface;

    public TypefaceSpan(Context context, String fontFile) {
        typeface = typefaces.get(fontFile);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
            typefaces.put(fontFile, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(typeface);
    }
}
