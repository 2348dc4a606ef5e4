package unnamed;

/**
 * Colour space conversions: CIE XYZ (on the 0..100 scale of AppUtils) to packed sRGB.
 */
public final class ColorConversions {
    /**
     * The inverse of AppUtils.SRGB_TO_XYZ, so that both directions use the same matrix.
     */
    public static final float[][] XYZ_TO_SRGB = invert(AppUtils.SRGB_TO_XYZ);

    private ColorConversions() {
    }

    /**
     * Converts XYZ to an opaque ARGB colour; channels outside the sRGB gamut are clamped.
     */
    public static int argbFromXyz(float x, float y, float z) {
        float[][] m = XYZ_TO_SRGB;
        int r = delinearized(m[0][0] * x + m[0][1] * y + m[0][2] * z);
        int g = delinearized(m[1][0] * x + m[1][1] * y + m[1][2] * z);
        int b = delinearized(m[2][0] * x + m[2][1] * y + m[2][2] * z);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Linear light on 0..100 to an 8-bit sRGB channel (the inverse of AppUtils.linearized).
     */
    private static int delinearized(float linear) {
        double v = linear / 100.0;
        double encoded = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
        long channel = Math.round(encoded * 255.0);
        return (int) Math.max(0, Math.min(255, channel));
    }

    private static float[][] invert(float[][] a) {
        double c00 = a[1][1] * a[2][2] - a[1][2] * a[2][1];
        double c01 = a[1][2] * a[2][0] - a[1][0] * a[2][2];
        double c02 = a[1][0] * a[2][1] - a[1][1] * a[2][0];
        double det = a[0][0] * c00 + a[0][1] * c01 + a[0][2] * c02;
        return new float[][]{
                {(float) (c00 / det), (float) ((a[0][2] * a[2][1] - a[0][1] * a[2][2]) / det),
                        (float) ((a[0][1] * a[1][2] - a[0][2] * a[1][1]) / det)},
                {(float) (c01 / det), (float) ((a[0][0] * a[2][2] - a[0][2] * a[2][0]) / det),
                        (float) ((a[0][2] * a[1][0] - a[0][0] * a[1][2]) / det)},
                {(float) (c02 / det), (float) ((a[0][1] * a[2][0] - a[0][0] * a[2][1]) / det),
                        (float) ((a[0][0] * a[1][1] - a[0][1] * a[1][0]) / det)}};
    }
}
