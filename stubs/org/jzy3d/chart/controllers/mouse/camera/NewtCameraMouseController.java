/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.chart.controllers.mouse.camera;

import com.jogamp.newt.event.MouseEvent;

import org.jzy3d.chart.Chart;
import org.jzy3d.chart.controllers.camera.AbstractCameraController;

/**
 * Camera control of a chart by the mouse of its NEWT window.
 */
public class NewtCameraMouseController extends AbstractCameraController {

    public NewtCameraMouseController(Chart chart) {
        super(chart);
    }

    /**
     * The stand-in canvas has no NEWT window, so no wheel events reach this: it does nothing.
     */
    public void mouseWheelMoved(MouseEvent e) {
    }
}
