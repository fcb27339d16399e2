/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.plot3d.rendering.scene;

import org.jzy3d.plot3d.rendering.canvas.ICanvas;
import org.jzy3d.plot3d.rendering.canvas.Quality;
import org.jzy3d.plot3d.rendering.view.View;

/**
 * The content of a chart: its graph of drawables.
 */
public class Scene {

    private Graph graph = new Graph();

    public Graph getGraph() {
        return graph;
    }

    /**
     * A view of this scene for the given canvas.
     */
    public View newView(ICanvas canvas, Quality quality) {
        return new View(this, canvas, quality);
    }

    public void clear() {
        graph = new Graph();
    }

    public void dispose() {
        graph.dispose();
    }
}
