/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.plot3d.primitives;

import java.util.ArrayList;
import java.util.List;

import org.jzy3d.colors.Color;
import org.jzy3d.colors.ColorMapper;
import org.jzy3d.maths.BoundingBox3d;

/**
 * A surface made of polygons, coloured by a colour mapper, with an optional wireframe.
 */
public class Shape extends AbstractDrawable {

    private List<Polygon> polygons;
    private ColorMapper colorMapper;
    private boolean wireframeDisplayed;
    private Color wireframeColor;
    private float wireframeWidth;

    public Shape(List<Polygon> polygons) {
        this.polygons = new ArrayList<>(polygons);
    }

    /**
     * The extent of the points as they are now (points may be moved with Point.setData).
     */
    @Override
    public BoundingBox3d getBounds() {
        BoundingBox3d bounds = new BoundingBox3d();
        for (Polygon polygon : polygons) {
            for (Point point : polygon.getPoints()) {
                bounds.add(point.getCoord());
            }
        }
        return bounds;
    }

    public void setColorMapper(ColorMapper colorMapper) {
        this.colorMapper = colorMapper;
    }

    public ColorMapper getColorMapper() {
        return colorMapper;
    }

    public void setWireframeDisplayed(boolean wireframeDisplayed) {
        this.wireframeDisplayed = wireframeDisplayed;
    }

    public void setWireframeColor(Color wireframeColor) {
        this.wireframeColor = wireframeColor;
    }

    public void setWireframeWidth(float wireframeWidth) {
        this.wireframeWidth = wireframeWidth;
    }

    public void clear() {
        polygons.clear();
    }

    @Override
    public void dispose() {
        polygons.clear();
        colorMapper = null;
    }
}
