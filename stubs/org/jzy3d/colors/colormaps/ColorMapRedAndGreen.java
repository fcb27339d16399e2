/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.colors.colormaps;

import org.jzy3d.colors.Color;

/**
 * Green at the low end of the range, yellow in the middle, red at the high end, black at both
 * extremes. Each of red and green is a trapezoid over the relative position of z in the range:
 * full within 0.125 of its centre (red 0.625, green 0.375), falling linearly to zero at 0.375
 * from it. Blue is always zero.
 */
public class ColorMapRedAndGreen implements IColorMap {

    private static final double CENTRO_VERMELHO = 0.625;
    private static final double CENTRO_VERDE = 0.375;
    private static final double MEIA_LARGURA_TOPO = 0.125;
    private static final double MEIA_LARGURA_BASE = 0.375;

    public ColorMapRedAndGreen() {
    }

    @Override
    public Color getColor(double x, double y, double z, double zMin, double zMax) {
        double rel;
        if (zMax > zMin) {
            rel = (z - zMin) / (zMax - zMin);
            rel = Math.max(0, Math.min(1, rel));
        } else {
            // An empty range (all values equal) has no low or high end: the middle colour.
            rel = 0.5;
        }
        return new Color((float) trapezio(rel, CENTRO_VERMELHO), (float) trapezio(rel, CENTRO_VERDE), 0f, 1f);
    }

    private static double trapezio(double rel, double centro) {
        double distancia = Math.abs(rel - centro);
        if (distancia <= MEIA_LARGURA_TOPO) {
            return 1;
        }
        if (distancia >= MEIA_LARGURA_BASE) {
            return 0;
        }
        return (MEIA_LARGURA_BASE - distancia) / (MEIA_LARGURA_BASE - MEIA_LARGURA_TOPO);
    }
}
