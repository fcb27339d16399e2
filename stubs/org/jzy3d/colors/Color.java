/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.colors;

/**
 * An RGBA colour with float components in [0, 1].
 */
public class Color {

    public static final Color GRAY = new Color(0.5f, 0.5f, 0.5f, 1f);

    public float r;
    public float g;
    public float b;
    public float a;

    public Color(float r, float g, float b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    /**
     * Components from 0 to 255, fully opaque.
     */
    public Color(int r, int g, int b) {
        this(r / 255f, g / 255f, b / 255f, 1f);
    }
}
