/*
 * A Picasso transformation that crops the middle square out of the source bitmap and draws it into
 * a new bitmap through a shader, clipped to a circle with antialiased edges. It recycles the
 * intermediate bitmaps it no longer needs and returns only the circular result.
 */
package com.talradex.worldmessage.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransformation implements Transformation
{

	@Override
	public Bitmap transform(Bitmap source)
	{
		int size = Math.min(source.getWidth(), source.getHeight());

        // Offsets centre the crop; a 200 x 120 source gives size 120, x = 40, y = 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may hand back the source object itself when the crop covers the whole
        // image, so the source is recycled only when a separate bitmap was made.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // The shader samples the cropped square at the same size, so drawCircle paints exactly its
        // pixels inside the circle.
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        squaredBitmap.recycle();
        return bitmap;
		
	}

	@Override
	public String key()
	{
		// A fixed key that names this transformation in Picasso's cache keys.
		return "circle";
	}

}
