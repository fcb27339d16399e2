/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.plot3d.rendering.canvas;

/**
 * Rendering settings of a chart.
 */
public class Quality {

    /**
     * This stub's Quality holds no settings, unlike jzy3d's Advanced, which carries rendering
     * flags.
     */
    public static final Quality Advanced = new Quality();
}
