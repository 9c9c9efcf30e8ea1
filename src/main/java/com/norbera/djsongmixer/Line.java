package com.norbera.djsongmixer;

import android.graphics.Paint;

/**
 * A line renderer: the paint that fills it, the paint of its edge, and whether it is drawn.
 */
public class Line {
    final Paint fillPaint;
    final Paint linePaint;
    final boolean visible;

    public Line(Paint fillPaint, Paint linePaint, boolean visible) {
        this.fillPaint = fillPaint;
        this.linePaint = linePaint;
        this.visible = visible;
    }
}
