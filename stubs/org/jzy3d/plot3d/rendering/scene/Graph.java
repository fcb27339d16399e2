/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.plot3d.rendering.scene;

import java.util.ArrayList;
import java.util.List;

import org.jzy3d.maths.BoundingBox3d;
import org.jzy3d.plot3d.primitives.AbstractDrawable;

/**
 * The drawables of a scene.
 */
public class Graph {

    private List<AbstractDrawable> drawables = new ArrayList<>();

    public synchronized void add(AbstractDrawable drawable) {
        drawables.add(drawable);
    }

    public synchronized void remove(AbstractDrawable drawable) {
        drawables.remove(drawable);
    }

    public synchronized BoundingBox3d getBounds() {
        BoundingBox3d bounds = new BoundingBox3d();
        for (AbstractDrawable drawable : drawables) {
            bounds.add(drawable.getBounds());
        }
        return bounds;
    }

    public synchronized void dispose() {
        for (AbstractDrawable drawable : drawables) {
            drawable.dispose();
        }
        drawables.clear();
    }
}
