/*
 * Stateless helpers for the Spirit Bomb: layer ordering, easing, launch height, segment projection
 * and a wavy crater shape.
 */
package dev.bigbang;

public final class SpiritBombMath {
    /**
     * Clamps contact into range, lists it down to min, then upward; 60..64 with contact 62 gives
     * 62, 61, 60, 63, 64.
     */
    public static int[] contactFirstLayers(int min, int max, int contact) {
        if (min > max) return new int[0];
        int pivot = Math.max(min, Math.min(max, contact));
        int[] layers = new int[max - min + 1];
        int at = 0;
        for (int y = pivot; y >= min; y--) layers[at++] = y;
        for (int y = pivot + 1; y <= max; y++) layers[at++] = y;
        return layers;
    }
    public static double smooth(double t){t=Math.max(0,Math.min(1,t));return t*t*(3-2*t);} 
    public static double radius(double progress, double maximum){return .45+(maximum-.45)*smooth(progress);} 
    public static double height(double radius) { return 5 + radius * 1.85; }
    /**
     * Returns the segment fraction nearest the point, clamped to 0..1, or 0 for a near-zero
     * segment.
     */
    public static double closest(double px,double py,double pz,double dx,double dy,double dz){double length=dx*dx+dy*dy+dz*dz;return length<1.0e-10?0:Math.max(0,Math.min(1,(px*dx+py*dy+pz*dz)/length));} 
    /**
     * The edge ranges from radius to radius + 4.
     */
    public static boolean crater(double x,double y,double z,double radius){double edge=radius+2*(1+Math.sin(x*.41+Math.sin(z*.3))*Math.cos(y*.38+z*.23));return x*x+y*y+z*z<=edge*edge;}
}
