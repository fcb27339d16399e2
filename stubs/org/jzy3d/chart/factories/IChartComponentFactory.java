/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.chart.factories;

import com.jogamp.opengl.GLCapabilities;

import org.jzy3d.chart.Chart;
import org.jzy3d.plot3d.rendering.canvas.ICanvas;
import org.jzy3d.plot3d.rendering.canvas.Quality;
import org.jzy3d.plot3d.rendering.scene.Scene;

/**
 * Builds a chart and the canvas it is shown on.
 */
public interface IChartComponentFactory {

    /**
     * Only newt here; jzy3d also has awt, swing and offscreen.
     */
    enum Toolkit {
        newt
    }

    Chart newChart(Quality quality, Toolkit toolkit);

    ICanvas newCanvas(IChartComponentFactory factory, Scene scene, Quality quality, String windowingToolkit, GLCapabilities capabilities);
}
