// Stand-in for the AMap 3D map SDK's BitmapDescriptor (a marker icon): a drawable resource id, or a
// default pin of one colour (hue) when the id is 0.
package com.amap.api.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptor {
    private final int resId;
    private final float hue;
    private Bitmap bitmap;

    BitmapDescriptor(int resId, float hue) {
        this.resId = resId;
        this.hue = hue;
    }

    /** The drawable resource id given to BitmapDescriptorFactory.fromResource, 0 for a default pin. */
    public int getResId() {
        return resId;
    }

    /** The icon as drawn on the map (decoded once). */
    public Bitmap getBitmap(Resources res) {
        if (bitmap == null && resId != 0) bitmap = BitmapFactory.decodeResource(res, resId);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 0.9f}));
            new Canvas(bitmap).drawCircle(16, 16, 14, paint);
        }
        return bitmap;
    }
}
