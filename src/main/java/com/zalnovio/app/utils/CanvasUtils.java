/*
 * Draws connected lines on a Canvas from a flat array of x,y pairs, so {0,0, 10,0, 10,10} draws
 * two segments; an array of odd length or shorter than two throws.
 */
package com.zalnovio.app.utils;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CanvasUtils {
	public static void drawContinuousLines(Canvas canvas, float[] pts, final Paint paint)
	{
        float x1 = pts[0];
        float y1 = pts[1];
        for(int idx=2; idx<pts.length; idx+=2)
        {
            float x2 = pts[idx];
            float y2 = pts[idx+1];
            canvas.drawLine(x1, y1, x2, y2, paint);
            x1 = pts[idx];
            y1 = pts[idx+1];
        }
    }

}
