/*
 * Draws square avatar bitmaps that show the first character of a name in white light sans-serif
 * text, centred on a coloured background. createInitialAvatar takes a size in dp, turns it into
 * pixels with the display density, and draws a filled circle whose colour comes from hashing the
 * name's first character into a fixed palette. createColoredAvatar takes a pixel size and a colour
 * from the caller and fills the whole square. Both draw "?" when the name is null or empty.
 */
package com.talradex.worldmessage.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;

import com.talradex.worldmessage.R;

import java.util.Arrays;
import java.util.List;

/**
 * Material design contact avatar
 *
 */

public class AvatarGenerator
{

    /**
     * Eight ARGB colours stored as signed ints; colorFor picks one by index.
     */
    private static List<Integer> palette = Arrays.asList(-14575373, -13355787, -15341, -26093, -3148270, -9379055, -1830575, -5895002);

    public static int colorFor(Object key)
    {
        // The hash is reduced modulo the palette size; for a Character key the hash is its char
        // code, so 'A' (65) gives 65 % 8 = 1. A null key throws NullPointerException.
        return palette.get(Math.abs(key.hashCode()) % palette.size());
    }

    public static Bitmap createInitialAvatar(Context context, float dp, String materialName)
    {

        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        // The fallback colour comes from the String "C", whose hash is 67, the same as the char
        // 'C'. Null or empty names therefore share the colour of names that start with 'C'.
        int stdColor = colorFor("C");
        // charAt throws NullPointerException for a null name and StringIndexOutOfBoundsException
        // for an empty one. The catch below keeps the fallback colour in both cases.
        try {
            stdColor = colorFor(materialName.charAt(0));
        } catch (Exception e) {
            Log.e("World Message Exception",
                    "contact material name null exception caught");
        }

        //density
        float d = context.getResources().getDisplayMetrics().density;

        // Example: 40 dp at density 2.0 gives an 80 x 80 px bitmap and r = 40.
        int width = (int) (dp * d);  //pixels
        int height = (int) (dp * d); //pixels
        float r  = dp * d / 2f;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A fully transparent fill leaves the corners outside the circle see-through.
        canvas.drawARGB(0, 0, 0, 0);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(stdColor);
        canvas.drawCircle(r, r, r, p);

        // This substitution runs after the colour is chosen, so "?" never affects the colour.
        if(materialName == null || materialName.length() == 0)
        {
            materialName = "?";
        }

        String initial = materialName.substring(0, 1);
        Paint textPainter = new Paint();
        textPainter.setColor(0xFFFFFFFF);
        textPainter.setAntiAlias(true);
        // Text height is 1.25 times the radius; r = 40 gives 50 px.
        textPainter.setTextSize((int) (r * 1.25));
        textPainter.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        Rect textBounds = new Rect();
        textPainter.getTextBounds(initial, 0, initial.length(), textBounds);
        // getTextBounds measures from the baseline origin, so subtracting the bounds' centre puts
        // the glyph's centre at (r, r). Example: bounds centred at (14, -18) with r = 40 draws at
        // (26, 58).
        canvas.drawText(initial, r-textBounds.exactCenterX(), r-textBounds.exactCenterY(), textPainter);
        return(bitmap);
    }

    /**
     * The size is already in pixels, no density is applied, and the colour is supplied by the
     * caller.
     */
    public static Bitmap createColoredAvatar(Context context, float size, String materialName, int color)
    {
        // size is in pixels here
        float r = size / 2f;
        int width = (int) (size);  //pixels
        int height = (int) (size); //pixels

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawARGB(0, 0, 0, 0);

        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(color);
        // drawPaint fills the entire canvas, so this avatar is a full square, not a circle.
        canvas.drawPaint(p);

        if(materialName == null || materialName.length() == 0)
        {
            materialName = "?";
        }

        String initial = materialName.substring(0, 1);
        Paint textPainter = new Paint();
        textPainter.setColor(0xFFFFFFFF);
        textPainter.setAntiAlias(true);
        textPainter.setTextSize((int) (r * 1.25));
        textPainter.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        Rect textBounds = new Rect();
        textPainter.getTextBounds(initial, 0, initial.length(), textBounds);
        canvas.drawText(initial, r-textBounds.exactCenterX(), r-textBounds.exactCenterY(), textPainter);
        return(bitmap);
    }
}
