/*
 * Wraps a JFreeChart line chart of one series whose points are kept in a fixed-size list of items,
 * one per position, so callers edit a point by index rather than by x value. The constructor fills
 * the list with zero points, then builds the dataset, the chart and the panel in that order, since
 * each step reads the one before it. Axis ticks are rebuilt from the item list on every redraw, so
 * they follow the current values instead of an even scale. The update methods keep the list and
 * the series in step by removing the old point and adding the new one, and the marking methods
 * shade a band around one position.
 */
package br.com.galnotix.ecumanager.gui.chart.xy;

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
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.ValueAxis;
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

public class GraficoXY {

	protected ChartPanel chartPanel;
	protected JFreeChart chart;
	protected XYSeriesCollection dataset;
	/**
	 * Holds the current x and y of each position. Its size is fixed by the constructor, and any
	 * index passed to the public methods must lie inside it or get throws
	 * IndexOutOfBoundsException.
	 */
	private List<ItemGraficoXY> itens = new ArrayList<ItemGraficoXY>();
	/**
	 * Markers currently on the plot, kept so removerMarcacao can take them off again; null when no
	 * band is shown.
	 */
	private Marker makerDomain;
	private Marker makerRange;
	/**
	 * Half-widths of the marker bands; they stay 0 until setIntervaloMakeXY is called, which gives
	 * a zero-width band.
	 */
	private double intervaloMakerDomain;
	private double intervaloMakerRange;
	private String domainLegenda;
	private String rangeLegenda;
	/**
	 * Read by the tick builders on each redraw; the constructor always sets them with Brazilian
	 * Portuguese symbols, so a comma is the decimal separator.
	 */
	private DecimalFormat formatDomain = null;
	private DecimalFormat formatRange = null;
	private boolean horizontal;

	public GraficoXY(int qtdItens, String domainLegenda, String rangeLegenda, String formatoDomain, String formatoRange, boolean horizontal) {
		itens = new ArrayList<>();
		for (int i = 0; i < qtdItens; i++) {
			// Every position starts at (0, 0); the series allows duplicate x values by default, so
			// all of them enter the dataset as separate points.
			itens.add(new ItemGraficoXY(0, 0));
		}
		formatDomain = new DecimalFormat(formatoDomain, new DecimalFormatSymbols(new Locale("pt", "BR")));
		formatRange = new DecimalFormat(formatoRange, new DecimalFormatSymbols(new Locale("pt", "BR")));
		this.horizontal = horizontal;
		this.domainLegenda = domainLegenda;
		this.rangeLegenda = rangeLegenda;
		// Order matters: criarChart reads dataset and criarChartPanel reads chart.
		this.dataset = criarDataset();
		this.chart = criarChart();
		this.chartPanel = criarChartPanel();
	}

	public JPanel getPanel() {
		return chartPanel;
	}

	/***
	 * Cria o dataset que sera utilizado pelo grafico
	 */
	private XYSeriesCollection criarDataset() {
		// The series is keyed by the domain label and, with default XYSeries settings, keeps its
		// points sorted by x, so the line joins them in x order, not position order.
		XYSeries serie = new XYSeries(domainLegenda);
		for (ItemGraficoXY item : itens) {
			serie.add(item.getValorX(), item.getValorY());
		}
		return new XYSeriesCollection(serie);
	}

	/****
	 * Cria o objeto do grafico
	 */
	private JFreeChart criarChart() {
		JFreeChart chart = ChartFactory.createXYLineChart("", domainLegenda, rangeLegenda, dataset, horizontal ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, false, true, false);
		chart.setBackgroundPaint(UIManager.getColor("Frame.background"));
		XYPlot plot = chart.getXYPlot();
		plot.setBackgroundPaint(Color.BLACK);
		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.WHITE);
		plot.setRangeGridlinePaint(Color.WHITE);
		// Domain axis that puts exactly one tick at each item's x, labelled with formatDomain,
		// instead of spacing ticks evenly; items at 1000, 2500 and 4000 give three ticks with
		// those labels.
		NumberAxis xAxis = new NumberAxis() {

			@SuppressWarnings("rawtypes")
			@Override
			public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
				List<ValueTick> lista = new ArrayList<ValueTick>();
				for (ItemGraficoXY item : itens) {
					String valorXFormated;
					if (formatDomain == null) {
						valorXFormated = String.valueOf(item.getValorX());
					} else {
						valorXFormated = formatDomain.format(item.getValorX());
					}
					TextAnchor textAnchor;
					TextAnchor rotationAnchor;
					double angle;
					// In horizontal orientation the domain axis lies on the left, so labels stay
					// level; in vertical orientation it lies at the bottom and labels are rotated
					// by -π/2.
					if (horizontal) {
						textAnchor = TextAnchor.TOP_CENTER;
						rotationAnchor = TextAnchor.CENTER;
						angle = 0.0;
					} else {
						textAnchor = TextAnchor.CENTER_RIGHT;
						rotationAnchor = TextAnchor.CENTER_RIGHT;
						angle = -Math.PI / 2.0;
					}
					lista.add(new NumberTick(item.getValorX(), valorXFormated, textAnchor, rotationAnchor, angle));
				}
				return lista;
			}
		};
		// The new axis copies font and paint from the default axis it replaces, so it looks the
		// same.
		xAxis.setTickLabelFont(plot.getDomainAxis().getTickLabelFont());
		xAxis.setTickLabelPaint(plot.getDomainAxis().getTickLabelPaint());
		xAxis.setLabelFont(plot.getDomainAxis().getLabelFont());
		xAxis.setLabelPaint(plot.getDomainAxis().getLabelPaint());
		xAxis.setVerticalTickLabels(true);
		xAxis.setLabel(domainLegenda);
		plot.setDomainAxis(xAxis);
		
		// Only the horizontal layout gets item-based ticks on the range axis; the vertical layout
		// keeps automatic ticks and just formats them with formatRange.
		if (horizontal) {
			NumberAxis yAxis = new NumberAxis() {
				@SuppressWarnings("rawtypes")
				@Override
				public List refreshTicks(Graphics2D g2, AxisState state, Rectangle2D dataArea, RectangleEdge edge) {
					List<ValueTick> lista = new ArrayList<ValueTick>();
					for (ItemGraficoXY item : itens) {
						String valorYFormated;
						if (formatRange == null) {
							valorYFormated = String.valueOf(item.getValorY());
						} else {
							valorYFormated = formatRange.format(item.getValorY());
						}
						lista.add(new NumberTick(item.getValorY(), valorYFormated, TextAnchor.CENTER_RIGHT, TextAnchor.CENTER_RIGHT, -Math.PI / 2.0));
					}
					return lista;
				}
			};
			// plot.getDomainAxis() is already the custom xAxis here, carrying the same copied font
			// and paint.
			yAxis.setTickLabelFont(plot.getDomainAxis().getTickLabelFont());
			yAxis.setTickLabelPaint(plot.getDomainAxis().getTickLabelPaint());
			yAxis.setLabelFont(plot.getDomainAxis().getLabelFont());
			yAxis.setLabelPaint(plot.getDomainAxis().getLabelPaint());
			yAxis.setVerticalTickLabels(true);
			yAxis.setLabel(rangeLegenda);
			plot.setRangeAxes(new ValueAxis[] { yAxis });
		} else {
			NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
			yAxis.setNumberFormatOverride(formatRange);
		}
		// The cast holds because createXYLineChart uses an XYLineAndShapeRenderer; shapes are
		// turned on so each point shows as a black dot with a white outline on the yellow line of
		// series 0, the only series.
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		renderer.setDefaultShapesVisible(true);
		renderer.setDrawOutlines(true);
		renderer.setUseFillPaint(true);
		renderer.setUseOutlinePaint(true);
		renderer.setSeriesOutlinePaint(0, Color.WHITE);
		renderer.setSeriesFillPaint(0, Color.BLACK);
		renderer.setSeriesPaint(0, Color.YELLOW);
		renderer.setSeriesStroke(0, new BasicStroke(2.0f));
		return chart;
	}

	/**
	 * Cria o chartPanel
	 */
	private ChartPanel criarChartPanel() {
		// Zoom, wheel and popup menu are off so the view only changes through this class; draw
		// limits of 0 and Integer.MAX_VALUE make the panel render at its real size instead of
		// scaling a buffered image.
		ChartPanel panel = new ChartPanel(chart);
		panel.setMouseWheelEnabled(false);
		panel.setDomainZoomable(false);
		panel.setRangeZoomable(false);
		panel.setMinimumDrawHeight(0);
		panel.setMinimumDrawWidth(0);
		panel.setMaximumDrawHeight(Integer.MAX_VALUE);
		panel.setMaximumDrawWidth(Integer.MAX_VALUE);
		panel.setPopupMenu(null);
		return panel;
	}

	/*****
	 * Seta o intervalo minimo e maximo de domain
	 * 
	 * @param min
	 * @param max
	 */
	public void setIntevaloDomain(double min, double max) {
		XYPlot plot = chart.getXYPlot();
		// An explicit range turns off auto-range on the axis, so later data changes no longer move
		// it; min must be below max or JFreeChart rejects the range.
		plot.getDomainAxis().setRange(min, max);
	}

	/***
	 * Seta o intervalo minimo e maximo de range
	 * 
	 * @param min
	 * @param max
	 */
	public void setIntevaloRange(double min, double max) {
		XYPlot plot = chart.getXYPlot();
		plot.getRangeAxis().setRange(min, max);
	}

	/***
	 * Seta a cor da linha do gráfico
	 * 
	 * @param cor
	 */
	public void setColorLine(Color cor) {
		XYPlot plot = chart.getXYPlot();
		XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
		// Only the line colour changes; points keep their fill and outline.
		renderer.setSeriesPaint(0, cor);
	}

	/*****
	 * Seta a legenda do domain e o formato.
	 * 
	 * @param legenda
	 * @param formato
	 */
	public void setLabelAndFormatDomain(String legenda, String formato) {
		XYPlot plot = chart.getXYPlot();
		NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
		// The custom tick builder reads formatDomain on each redraw and ignores the override, so
		// replacing the field is what changes the labels.
		formatDomain = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
		xAxis.setNumberFormatOverride(formatDomain);
		domainLegenda = legenda;
		xAxis.setLabel(legenda);
	}

	/*****
	 * Seta a legenda do range e o formato.
	 * 
	 * @param legenda
	 * @param formato
	 */
	public void setLabelAndFormatRange(String legenda, String formato) {
		XYPlot plot = chart.getXYPlot();
		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		// In vertical layout the range axis uses the override; in horizontal layout the custom
		// ticks read formatRange. Both are updated so either layout follows the new format.
		formatRange = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
		yAxis.setNumberFormatOverride(formatRange);
		rangeLegenda = legenda;
		yAxis.setLabel(legenda);
	}

	/****
	 * Limpar valores do grafico
	 */
	public void limparValoresGrafico() {
		// Every item moves to Double.MIN_VALUE, the smallest positive double, not a negative one.
		// Because that differs from 0, a later update to 0 passes the equality check and the point
		// is added back.
		dataset.getSeries(0).clear();
		for (ItemGraficoXY item : itens) {
			item.setValorX(Double.MIN_VALUE);
			item.setValorY(Double.MIN_VALUE);
		}
	}

	/***
	 * Atualiza um ponto do grafico Obs: este metodo e para ser usando sempre multilinha. Separando valorX de valorY
	 * 
	 * @param pos
	 *            Posição do item que sera atualizado
	 * @param valor
	 *            Valor que sera atualizado
	 */
	public void atualizarValorX(int pos, double valor) {
		ItemGraficoXY item = itens.get(pos);
		double valorAtual = item.getValorX();
		// Equal values are skipped. Otherwise the point at the old x is removed and one at the new
		// x with the current y is added, keeping one series point per item; if two items share the
		// old x, the first match goes. Item (1000, 5) updated to 1500 leaves (1500, 5).
		if (valor != valorAtual) {
			if (dataset.getSeries(0).indexOf(valorAtual) >= 0) {
				dataset.getSeries(0).remove(valorAtual);
			}
			dataset.getSeries(0).addOrUpdate(valor, item.getValorY());
			item.setValorX(valor);
		}
	}

	/***
	 * Atualiza um ponto do grafico Obs: este metodo e para ser usando sempre multilinha. Separando valorX de valorY
	 * 
	 * @param pos
	 *            Posição do item que sera atualizado
	 * @param valor
	 *            Valor que sera atualizado
	 */
	public void atualizarValorY(int pos, double valor) {
		ItemGraficoXY item = itens.get(pos);
		double valorAtual = item.getValorY();
		// The point is found by the item's x, dropped and put back with the new y, since the
		// series is looked up by x.
		if (valor != valorAtual) {
			if (dataset.getSeries(0).indexOf(item.getValorX()) >= 0) {
				dataset.getSeries(0).remove(item.getValorX());
			}
			dataset.getSeries(0).addOrUpdate(item.getValorX(), valor);
			item.setValorY(valor);
		}
	}

	/**
	 * Takes effect on the next mark; a band already shown keeps its old width.
	 */
	public void setIntervaloMakeXY(double intervaloMakerDomain, double intervaloMakerRange) {
		this.intervaloMakerDomain = intervaloMakerDomain;
		this.intervaloMakerRange = intervaloMakerRange;
	}

	/*****
	 * Marca o ponto no eixo X
	 * 
	 * @param pos
	 */
	public void marcarValorX(int pos) {
		// Both marking methods end in the same call, so either one shades a band around the item's
		// x on the domain axis.
		marcarValorY(pos);
	}

	/*****
	 * Marca o valor X do ponto no dominio
	 * 
	 * @param pos
	 */
	public void marcarValorY(int pos) {
		marcarValorGrafico(pos, false);
	}

	/**
	 * Remover marcação da grafica
	 */
	public void removerMarcacao() {
		XYPlot plot = chart.getXYPlot();
		// Markers are added to the background layer, so they must be removed from that same layer.
		if (makerDomain != null) {
			plot.removeDomainMarker(makerDomain, Layer.BACKGROUND);
			makerDomain = null;
		}
		if (makerRange != null) {
			plot.removeRangeMarker(makerRange, Layer.BACKGROUND);
			makerRange = null;
		}
	}

	private void marcarValorGrafico(int pos, boolean domain) {
		XYPlot plot = chart.getXYPlot();
		// Clearing first keeps at most one band on screen, and still clears it when the check
		// below returns early.
		removerMarcacao();
		double soma = 0;
		for (ItemGraficoXY item : itens) {
			if (domain) {
				soma += item.getValorY();
			} else {
				soma += item.getValorX();
			}
		}
		// A zero sum counts as no data, as right after construction when every x is 0, and no band
		// is drawn; values that cancel out, such as -100 and 100, also skip the band.
		if (soma == 0) {
			return;
		}
		double valor;
		double intervalo;
		ItemGraficoXY item = itens.get(pos);
		if (domain) {
			valor = item.getValorY();
			intervalo = intervaloMakerRange;
		} else {
			valor = item.getValorX();
			intervalo = intervaloMakerDomain;
		}
		// The band spans valor ± intervalo: an x of 3000 with intervaloMakerDomain 250 shades 2750
		// to 3250 with a half-transparent fill.
		IntervalMarker maker = new IntervalMarker(valor - intervalo, valor + intervalo, new Color(255, 99, 71), new BasicStroke(3f), new Color(130, 10, 0), new BasicStroke(2f),
				0.5f);
		if (domain) {
			plot.addRangeMarker(maker, Layer.BACKGROUND);
			makerRange = maker;
		} else {
			plot.addDomainMarker(maker, Layer.BACKGROUND);
			makerDomain = maker;
		}
	}

	/*****
	 * Setar tamanho fixo no dominio
	 * 
	 * @param tamanho
	 */
	public void setarTamanhoFixoDomain(double tamanho) {
		XYPlot plot = chart.getXYPlot();
		AxisSpace space = new AxisSpace();
		// The fixed space replaces the computed one; only its bottom is set, so it sizes the
		// domain axis when the chart is vertical and the axis lies at the bottom.
		space.setBottom(tamanho);
		plot.setFixedDomainAxisSpace(space);
	}

	/***
	 * Remover item da grafica
	 * 
	 * @param pos
	 */
	public void removerItem(int pos) {
		ItemGraficoXY item = itens.get(pos);
		double valorAtual = item.getValorX();
		// The point leaves the series and y drops to 0, but x stays, so the domain axis still
		// shows its tick and a later atualizarValorY brings the point back at that x.
		if (dataset.getSeries(0).indexOf(valorAtual) >= 0) {
			dataset.getSeries(0).remove(valorAtual);
		}
		item.setValorY(0);
	}

	/**
	 * Seta se deve iniciar o grafico desde zero
	 * 
	 * @param inicioZero
	 */
	public void iniciarDesdeZeroX(boolean inicioZero) {
		XYPlot plot = chart.getXYPlot();
		NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
		// This affects auto-range only, so it has no visible effect while a range fixed by
		// setIntevaloDomain holds.
		xAxis.setAutoRangeIncludesZero(inicioZero);
	}

	/**
	 * Seta se deve iniciar o grafico desde zero
	 * 
	 * @param inicioZero
	 */
	public void iniciarDesdeZeroY(boolean inicioZero) {
		XYPlot plot = chart.getXYPlot();
		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		yAxis.setAutoRangeIncludesZero(inicioZero);
	}

	/**
	 * Seta se grafica e visivel
	 * 
	 * @param visivel
	 */
	public void setVisible(boolean visivel) {
		// Hides or shows only the panel; the chart and its data stay as they are.
		chartPanel.setVisible(visivel);
	}
}
