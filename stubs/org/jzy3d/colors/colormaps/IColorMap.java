/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.colors.colormaps;

import org.jzy3d.colors.Color;

/**
 * Turns a value z within the range zMin..zMax into a colour.
 */
public interface IColorMap {

    Color getColor(double x, double y, double z, double zMin, double zMax);
}
