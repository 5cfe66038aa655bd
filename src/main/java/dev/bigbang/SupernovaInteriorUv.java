package dev.bigbang;

/**
 * Cube-face UVs taken from the coordinates on the two axes perpendicular to the face normal.
 */
public final class SupernovaInteriorUv {
    private SupernovaInteriorUv() {}

    public static int axis(double normalX, double normalY, double normalZ) {
        double x = Math.abs(normalX);
        double y = Math.abs(normalY);
        double z = Math.abs(normalZ);
        // Ties go to x, then to y.
        return x >= y && x >= z ? 0 : y >= z ? 1 : 2;
    }

    public static double u(int axis, double absoluteX, double absoluteY, double absoluteZ) {
        // x faces use (y, z), y faces use (x, z) and z faces use (x, y).
        return axis == 0 ? absoluteY : absoluteX;
    }

    public static double v(int axis, double absoluteX, double absoluteY, double absoluteZ) {
        return axis == 2 ? absoluteY : absoluteZ;
    }
}
