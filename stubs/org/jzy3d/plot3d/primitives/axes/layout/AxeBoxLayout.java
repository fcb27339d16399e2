/*
 * STAND-IN for the jzy3d 1.0.x 3D chart library (org.jzy3d), which no registry here serves.
 * Only the members that the project calls, in the 1.0.x API shape, written from the project's
 * callers (gui/chart/area/*, Mapa3dTablePanel). The colour maps compute real colours (they colour
 * the 2D table cells); the 3D chart itself is not drawn.
 */
package org.jzy3d.plot3d.primitives.axes.layout;

import org.jzy3d.plot3d.primitives.axes.layout.renderers.ITickRenderer;

/**
 * Holds the axis labels and tick renderers of a chart.
 */
public class AxeBoxLayout implements IAxeLayout {

    private String xAxeLabel = "X";
    private String yAxeLabel = "Y";
    private String zAxeLabel = "Z";
    private ITickRenderer xTickRenderer;
    private ITickRenderer yTickRenderer;
    private ITickRenderer zTickRenderer;

    @Override
    public void setXAxeLabel(String label) {
        xAxeLabel = label;
    }

    @Override
    public void setYAxeLabel(String label) {
        yAxeLabel = label;
    }

    @Override
    public void setZAxeLabel(String label) {
        zAxeLabel = label;
    }

    @Override
    public void setXTickRenderer(ITickRenderer tickRenderer) {
        xTickRenderer = tickRenderer;
    }

    @Override
    public void setYTickRenderer(ITickRenderer tickRenderer) {
        yTickRenderer = tickRenderer;
    }

    @Override
    public void setZTickRenderer(ITickRenderer tickRenderer) {
        zTickRenderer = tickRenderer;
    }
}
