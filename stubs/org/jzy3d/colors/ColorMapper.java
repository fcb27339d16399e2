/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.colors;

import org.jzy3d.colors.colormaps.IColorMap;
import org.jzy3d.maths.Coord3d;

/**
 * Colours a point by its z value within min..max through a colour map, each component then
 * multiplied by the factor colour.
 */
public class ColorMapper {

    private IColorMap colormap;
    private double min;
    private double max;
    private Color factor;

    public ColorMapper(IColorMap colormap, double min, double max, Color factor) {
        this.colormap = colormap;
        this.min = min;
        this.max = max;
        this.factor = factor;
    }

    public Color getColor(Coord3d coord) {
        Color cor = colormap.getColor(coord.x, coord.y, coord.z, min, max);
        if (factor != null) {
            cor = new Color(cor.r * factor.r, cor.g * factor.g, cor.b * factor.b, cor.a * factor.a);
        }
        return cor;
    }
}
