/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.maths;

/**
 * The z extent of a set of points; empty (min above max) until a point is added.
 */
public class BoundingBox3d {

    /**
     * Only z is kept in this stub, unlike jzy3d, whose box also tracks the x and y extents.
     */
    private float zmin = Float.MAX_VALUE;
    private float zmax = -Float.MAX_VALUE;

    public void add(Coord3d coord) {
        zmin = Math.min(zmin, coord.z);
        zmax = Math.max(zmax, coord.z);
    }

    public void add(BoundingBox3d box) {
        zmin = Math.min(zmin, box.zmin);
        zmax = Math.max(zmax, box.zmax);
    }

    public float getZmin() {
        return zmin;
    }

    public float getZmax() {
        return zmax;
    }
}
