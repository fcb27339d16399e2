/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.chart.controllers.camera;

import org.jzy3d.chart.Chart;
import org.jzy3d.maths.Coord2d;

/**
 * Moves the camera of a chart. Its thread turns the view steadily around the vertical axis
 * until stopped.
 */
public abstract class AbstractCameraController {

    private static final long INTERVALO_MS = 50;
    private static final double PASSO_AZIMUTE = 0.005;

    protected Chart chart;
    private Thread threadController;

    protected AbstractCameraController(Chart chart) {
        this.chart = chart;
        chart.addController(this);
    }

    public synchronized void startThreadController() {
        if (threadController != null) {
            return;
        }
        threadController = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    chart.getView().rotate(new Coord2d(PASSO_AZIMUTE, 0));
                    Thread.sleep(INTERVALO_MS);
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "CameraThreadController");
        threadController.setDaemon(true);
        threadController.start();
    }

    public synchronized void stopThreadController() {
        if (threadController != null) {
            threadController.interrupt();
            threadController = null;
        }
    }
}
