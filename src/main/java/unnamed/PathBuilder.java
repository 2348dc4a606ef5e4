package unnamed;

import android.graphics.Path;

/**
 * Builds the outline of a shape corner: it starts on the left edge and is extended by lines. The
 * shadow angles say in which direction the edge's shadow is cast at the start and at the end.
 */
public final class PathBuilder {
    public final Path path = new Path();
    public float endX;
    public float endY;
    public float startShadowAngle;
    public float endShadowAngle;

    /**
     * Starts over at (0, startY), with the shadow turning from startShadowAngle by sweepAngle
     * degrees.
     */
    public void reset(float startY, float startShadowAngle, float sweepAngle) {
        path.reset();
        path.moveTo(0.0F, startY);
        this.endX = 0.0F;
        this.endY = startY;
        this.startShadowAngle = startShadowAngle;
        this.endShadowAngle = (startShadowAngle + sweepAngle) % 360.0F;
    }

    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        this.endX = x;
        this.endY = y;
    }
}
