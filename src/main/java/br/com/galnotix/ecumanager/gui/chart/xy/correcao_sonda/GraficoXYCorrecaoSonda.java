/*
 * Draws a line chart over a fixed number of points, each holding an X value and two Y values, and
 * mirrors that list in a three-series JFreeChart dataset. Series 0 is a zero baseline, series 1
 * plots the first Y and series 2 plots the second. The constructor builds the dataset, then the
 * chart, then the panel, since each step reads what the one before made. The update methods change
 * a point's cached values and its series entries together, removing the entry at the old X before
 * adding the new one. A custom X axis places one tick at each point's X, and an optional
 * background band highlights a chosen point.
 */
package br.com.galnotix.ecumanager.gui.chart.xy.correcao_sonda;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class GraficoXYCorrecaoSonda {

    protected ChartPanel chartPanel;
    protected JFreeChart chart;
    protected XYSeriesCollection dataset;
    /**
     * Cached values for each point; dataset entries are found by looking up the X held here, so
     * the list and the series must stay in step.
     */
    private List<ItemGraficoXYCorrecaoSonda> itens = new ArrayList<ItemGraficoXYCorrecaoSonda>();
    /**
     * The band currently drawn, kept so that removerMarcacao can remove that same instance; null
     * when none is shown.
     */
    private Marker makerDomain;
    /**
     * Half-width of the highlight band in X units; it stays 0, giving a band of no width, until
     * setIntervaloMakeXY is called.
     */
    private double intervaloMakerDomain;
    private String domainLegenda;
    private String rangeLegenda;
    /**
     * Read by the custom X axis at each tick refresh, so replacing it changes the tick labels on
     * the next redraw.
     */
    private DecimalFormat formatDomain = null;
    /**
     * Stays null when the constructor gets an empty range caption; in that case the Y tick labels
     * are hidden.
     */
    private DecimalFormat formatRange = null;

    public GraficoXYCorrecaoSonda(int qtdItens, String domainLegenda, String rangeLegenda, String formatoDomain, String formatoRange, boolean horizontal) {
        itens = new ArrayList<ItemGraficoXYCorrecaoSonda>();
        // Every point starts at X 0 with both Y values 0, so each series begins with qtdItens
        // entries, all at X 0.
        for (int i = 0; i < qtdItens; i++) {
            itens.add(new ItemGraficoXYCorrecaoSonda(0.0D, 0.0D, 0.0D));
        }

        // Pattern symbols follow Brazilian Portuguese conventions, so a pattern such as "0.0"
        // formats 1.5 with a comma as the decimal separator.
        this.formatDomain = new DecimalFormat(formatoDomain, new DecimalFormatSymbols(new Locale("pt", "BR")));

        // An empty range caption means no Y format is built here; rangeLegenda must not be null,
        // since equals is called on it.
        if (!rangeLegenda.equals("")) {
            this.formatRange = new DecimalFormat(formatoRange, new DecimalFormatSymbols(new Locale("pt", "BR")));
        }

        this.domainLegenda = domainLegenda;
        this.rangeLegenda = rangeLegenda;

        this.dataset = this.criarDataset();
        this.chart = this.criarChart();
        this.chartPanel = this.criarChartPanel();
    }

    public JPanel getPanel() {

        return this.chartPanel;
    }

    private XYSeriesCollection criarDataset() {
        XYSeries serie0 = new XYSeries(domainLegenda);
        XYSeries serie1 = new XYSeries("Positivo");
        XYSeries serie2 = new XYSeries("Negativo");

        for (ItemGraficoXYCorrecaoSonda item : itens) {
            // Series 0 gets y 0 at each X, a flat reference line that the renderer draws gray and
            // without shapes.
            serie0.add(item.getValorX(), 0.0D);
            serie1.add(item.getValorX(), item.getValorY1());
            serie2.add(item.getValorX(), item.getValorY2());
        }

        XYSeriesCollection collection = new XYSeriesCollection();
        collection.addSeries(serie0);
        collection.addSeries(serie1);
        collection.addSeries(serie2);
        return collection;

    }

    private JFreeChart criarChart() {

        JFreeChart chart = ChartFactory.createXYLineChart("",
                domainLegenda,
                rangeLegenda,
                dataset,
                PlotOrientation.VERTICAL,
                false,
                true,
                false);

        chart.setBackgroundPaint(UIManager.getColor("Frame.background"));
        XYPlot plot = chart.getXYPlot();

        plot.setBackgroundPaint(Color.BLACK);

        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(true);
        plot.setDomainGridlinePaint(Color.WHITE);
        plot.setRangeGridlinePaint(Color.WHITE);


        // Ticks only at the X values of the items, with vertical labels
        NumberAxis xAxis = new NumberAxis() {
            // Replaces automatic tick placement so that ticks appear only at the points' current X
            // values, each label rotated a quarter turn (-π/2) and anchored at its right-hand
            // centre. For example, X values 800, 1500 and 3000 give three ticks and no others.
            public List refreshTicks(Graphics2D g2,
                    AxisState state,
                    Rectangle2D dataArea,
                    RectangleEdge edge) {
                List<ValueTick> lista = new ArrayList<ValueTick>();
                for (ItemGraficoXYCorrecaoSonda item : itens) {
                    String valorXFormated;
                    if (formatDomain == null) {
                        valorXFormated = String.valueOf(item.getValorX());
                    } else {
                        valorXFormated = formatDomain.format(item.getValorX());
                    }
                    TextAnchor textAnchor = TextAnchor.CENTER_RIGHT;
                    TextAnchor rotationAnchor = TextAnchor.CENTER_RIGHT;
                    double angle = -Math.PI / 2.0;
                    lista.add(new NumberTick(item.getValorX(), valorXFormated, textAnchor, rotationAnchor, angle));
                }
                return lista;
            }
        };

        // Copies fonts and paints from the default domain axis before it is replaced, so the new
        // axis looks like the one ChartFactory made.
        xAxis.setTickLabelFont(plot.getDomainAxis().getTickLabelFont());
        xAxis.setTickLabelPaint(plot.getDomainAxis().getTickLabelPaint());
        xAxis.setLabelFont(plot.getDomainAxis().getLabelFont());
        xAxis.setLabelPaint(plot.getDomainAxis().getLabelPaint());
        xAxis.setVerticalTickLabels(true);
        xAxis.setLabel(domainLegenda);
        plot.setDomainAxis(xAxis);

        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();

        // Without a range caption the Y axis shows no numbers, only gridlines.
        if (!rangeLegenda.equals("")) {
            yAxis.setNumberFormatOverride(formatRange);
        } else {
            yAxis.setTickLabelsVisible(false);
        }

        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        renderer.setDefaultShapesVisible(true);
        renderer.setDrawOutlines(true);
        renderer.setUseFillPaint(true);
        renderer.setUseOutlinePaint(true);
        Color cor;
        // Indices 0 to 2 match the three series from criarDataset: series 0 is gray without
        // shapes, series 1 is green and series 2 is blue, each drawn with a 2-pixel line.
        for (int i = 0; i <= 2; i++) {
            renderer.setSeriesOutlinePaint(i, Color.WHITE);
            renderer.setSeriesFillPaint(i, Color.BLACK);
            renderer.setSeriesStroke(i, new BasicStroke(2.0f));
            boolean desenhosVisiveis = true;
            if (i == 0) {
                desenhosVisiveis = false;
                cor = Color.GRAY;
            } else if (i == 1) {
                cor = Color.GREEN;
            } else {
                cor = new Color(30, 144, 255);//blue;
            }

            renderer.setSeriesShapesVisible(i, desenhosVisiveis);
            renderer.setSeriesPaint(i, cor);
            // All three series reuse series 0's shape, so the markers of series 1 and 2 look alike
            // apart from colour.
            renderer.setSeriesShape(i, renderer.lookupSeriesShape(0));
        }

        return chart;
    }

    private ChartPanel criarChartPanel() {

        ChartPanel panel = new ChartPanel(chart);

        // Wheel, zoom and the popup menu are disabled, so the user cannot zoom the view with the
        // mouse or open a context menu.
        panel.setMouseWheelEnabled(false);

        panel.setDomainZoomable(false);
        panel.setRangeZoomable(false);
        // A minimum of 0 and a maximum of Integer.MAX_VALUE make the chart render at the panel's
        // actual size instead of being scaled from a fixed-size drawing.
        panel.setMinimumDrawHeight(0);
        panel.setMinimumDrawWidth(0);
        panel.setMaximumDrawHeight(Integer.MAX_VALUE);
        panel.setMaximumDrawWidth(Integer.MAX_VALUE);
        panel.setPopupMenu(null);
        return panel;
    }

    /**
     * Fixes the X axis to the range from min to max; the tick positions still come from the
     * points.
     */
    public void setIntevaloDomain(double min, double max) {

        XYPlot plot = chart.getXYPlot();
        plot.getDomainAxis().setRange(min, max);
    }

    public void setIntevaloRange(double min, double max) {

        XYPlot plot = chart.getXYPlot();
        plot.getRangeAxis().setRange(min, max);
    }

    /**
     * serie is the dataset index: 0 is the baseline, 1 the first Y and 2 the second Y.
     */
    public void setColorLine(Color cor, int serie) {

        XYPlot plot = chart.getXYPlot();
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();

        renderer.setSeriesPaint(serie, cor);

    }

    /**
     * The number format override is set too, but the custom axis builds its own tick text from
     * formatDomain, so the tick labels follow the new pattern.
     */
    public void setLabelAndFormatDomain(String legenda, String formato) {
        XYPlot plot = chart.getXYPlot();
        NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
        formatDomain = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
        xAxis.setNumberFormatOverride(formatDomain);
        domainLegenda = legenda;
        xAxis.setLabel(legenda);
    }

    public void setLabelAndFormatRange(String legenda, String formato) {
        XYPlot plot = chart.getXYPlot();
        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        formatRange = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
        yAxis.setNumberFormatOverride(formatRange);
        rangeLegenda = legenda;
        yAxis.setLabel(legenda);
    }

    /**
     * Only series 1 and 2 are emptied; the baseline keeps its entries. Cached values become
     * Double.MIN_VALUE, the smallest positive double rather than 0, so a later atualizarValorX or
     * atualizarValorY with any other value counts as a change.
     */
    public void limparValoresGrafico() {
        dataset.getSeries(1).clear();
        dataset.getSeries(2).clear();
        for (ItemGraficoXYCorrecaoSonda item : itens) {
            item.setValorX(Double.MIN_VALUE);
            item.setValorY1(Double.MIN_VALUE);
            item.setValorY2(Double.MIN_VALUE);
        }
    }

    /**
     * Does nothing when the X is unchanged. Otherwise, for example when point 2 moves from 0 to
     * 1500, each series loses one entry at X 0 and gains one at 1500: y 0 on the baseline and the
     * point's cached Y values on series 1 and 2.
     */
    public void atualizarValorX(int pos, double valor) {
        ItemGraficoXYCorrecaoSonda item = itens.get(pos);
        double valorAtual = item.getValorX();
        if (valor != valorAtual) {
            for (int s = 0; s <= 2; s++) {
                // The existence check leaves a series without the old X untouched; remove takes
                // out one entry at that X.
                if (dataset.getSeries(s).indexOf(valorAtual) >= 0) {
                    dataset.getSeries(s).remove(valorAtual);
                }
            }
            dataset.getSeries(0).addOrUpdate(valor, 0.0d);
            dataset.getSeries(1).addOrUpdate(valor, item.getValorY1());
            dataset.getSeries(2).addOrUpdate(valor, item.getValorY2());
            // The cache is written last, because the removals above look up the old X stored here.
            item.setValorX(valor);//atualizar o valor dos itens...
        }
    }

    /**
     * serie picks the dataset series to change; any value other than 1 reads and writes the
     * point's second Y.
     */
    public void atualizarValorY(int pos, double valor, int serie) {
        ItemGraficoXYCorrecaoSonda item = itens.get(pos);
        double valorAtual;
        if (serie == 1) {
            valorAtual = item.getValorY1();
        } else {
            valorAtual = item.getValorY2();
        }
        if (valor != valorAtual) {
            // The entry at the point's X is removed and added again with the new Y, so the series
            // keeps one entry for this point.
            if (dataset.getSeries(serie).indexOf(item.getValorX()) >= 0) {
                dataset.getSeries(serie).remove(item.getValorX());
            }
            dataset.getSeries(serie).addOrUpdate(item.getValorX(), valor);
            if (serie == 1) {
                item.setValorY1(valor);//atualizar o valor dos itens...
            } else {
                item.setValorY2(valor);//atualizar o valor dos itens...
            }
        }
    }

    /**
     * Sets the half-width used by the next marcarValorX call; a band already drawn keeps its
     * width.
     */
    public void setIntervaloMakeXY(double intervaloMakerDomain) {
        this.intervaloMakerDomain = intervaloMakerDomain;

    }

    public void marcarValorX(int pos) {
        marcarValorGrafico(pos);
    }

    public void removerMarcacao() {
        XYPlot plot = chart.getXYPlot();
        if (makerDomain != null) {
            plot.removeDomainMarker(makerDomain, Layer.BACKGROUND);
            makerDomain = null;

        }
    }

    /**
     * Removes any earlier band first, so this class shows at most one band at a time. Otherwise
     * the band spans X minus to X plus the half-width. With X 2000 and half-width 50 it covers
     * 1950 to 2050, with a tomato fill at half opacity behind the lines.
     */
    private void marcarValorGrafico(int pos) {

        XYPlot plot = chart.getXYPlot();
        /****************MARCADOR*********************************/
        removerMarcacao();
        //Testar se todos valores estão zero para não mostrar a região do ponter...
        double soma = 0;
        for (ItemGraficoXYCorrecaoSonda item : itens) {
            soma += item.getValorX();
        }
        // A sum of 0, as while every point is still at its initial 0, means no band is drawn; the
        // old band has already been removed above.
        if (soma == 0) {
            return;
        }


        ItemGraficoXYCorrecaoSonda item = itens.get(pos);
        double valor = item.getValorX();
        double intervalo = this.intervaloMakerDomain;
        IntervalMarker maker;
        maker = new IntervalMarker(valor - intervalo,
                valor + intervalo,
                new Color(255, 99, 71),
                new BasicStroke(3.0f),
                new Color(130, 10, 0),
                new BasicStroke(2.0f),
                0.5f);

        plot.addDomainMarker(maker, Layer.BACKGROUND);
        makerDomain = maker;
    }

    /**
     * Takes the point's entry out of the baseline only; series 1 and 2 keep theirs. The cached X
     * is kept, while both cached Y values are reset to 0.
     */
    public void removerItem(int pos) {
        ItemGraficoXYCorrecaoSonda item = itens.get(pos);
        double valorAtual = item.getValorX();
        if (dataset.getSeries(0).indexOf(valorAtual) >= 0) {
            dataset.getSeries(0).remove(valorAtual);
        }
        item.setValorY1(0);//atualizar o valor dos itens...
        item.setValorY2(0);//atualizar o valor dos itens...
    }

    /**
     * Shows or hides the chart panel only; the dataset and the cached points are unchanged.
     */
    public void setVisible(boolean visivel) {
        chartPanel.setVisible(visivel);
    }
}
