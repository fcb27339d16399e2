/*
 * Builds an interactive JFreeChart line chart for one datalogger Log and turns mouse input into
 * selection, zoom and control-point events for registered listeners. Each channel gets its own
 * XYSeriesCollection, range axis and renderer at one shared plot index, and the `ids` map links
 * channel ids to those indices. Slots after the channels hold the launch-control or
 * traction-control curves, keyed by -1 in `ids`. Zoom and pan gestures only send ranges to
 * listeners; the domain axis changes only in the constructor and setZoomRange. The chart is
 * refreshed through marcarPontoInicial, which repopulates the data, rebuilds the series and then
 * redraws the control curves in that order. Two modal states replace normal clicking with a dashed
 * crosshair that picks time/RPM points one click at a time.
 */
package br.com.galnotix.ecumanager.datalogger.chart;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.MouseInfo;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.SwingUtilities;
import javax.swing.plaf.ColorUIResource;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.panel.CrosshairOverlay;
import org.jfree.chart.plot.Crosshair;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.SamplingXYLineRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtils;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class GraficoDatalogger {

	/**
	 * Cap on the index used for the first visible window; an int position minus one can never
	 * exceed this value, so the window reaches the last recorded position.
	 */
	static final int QTD_POSICOES_ABERTURA = Integer.MAX_VALUE - 1;
	/**
	 * Number of launch-control clicks collected before that mode exits on its own.
	 */
	private static final int QTD_ITENS_CONTROLE_LARGADA = 8;
	/**
	 * Number of traction-control clicks collected before that mode exits on its own.
	 */
	private static final int QTD_ITENS_CONTROLE_TRACAO = 7;

	private JFreeChart chart;
	private XYPlot plot;
	private ChartPanel panel;
	/**
	 * Empty dataset handed to ChartFactory so the plot has a dataset 0 and a domain axis;
	 * configurarSeries later binds plot index 0 to datasets[0] when there is at least one channel.
	 */
	private CategoryTableXYDataset dataset;
	/**
	 * One slot per channel plus four extra slots for control curves; slot i is also the plot
	 * dataset, range axis and renderer index i.
	 */
	private XYSeriesCollection[] datasets;

	private Log log;
	private TempoFrequencia tempoFrequencia;
	/**
	 * Plot index of the highlighted series (drawn at double thickness with its axis shown), or -1
	 * when none is highlighted.
	 */
	private int serieSelecionada = -1;
	/**
	 * When true, hovering also sends position-selection events, not only distance events.
	 */
	private boolean acompanharPonteiro;

	/**
	 * Black vertical line at the selected time; created once in the constructor and only moved
	 * afterwards.
	 */
	private ValueMarker markerSelecao;
	/**
	 * Shading from -pontoInicial to 0; markerChegada shades from the finish point to the end of
	 * the data, and markerZoom is the temporary rectangle drawn during a left drag.
	 */
	private IntervalMarker markerLargada;
	private IntervalMarker markerChegada;
	private IntervalMarker markerZoom;
	/**
	 * Vertical line that follows the pointer and anchors wheel zoom in aplicarZoom.
	 */
	private Crosshair crosshairMouse;

	private boolean estadoControleLargada;
	/**
	 * Counts clicks in launch mode; while the mode is on, desenharControleLargada draws only this
	 * many points, so the curve grows one point per click.
	 */
	private int qtdItensControleLargada;
	/**
	 * Last RPM read from the control crosshair, truncated to hundreds and clamped to 1000..16000,
	 * which is sent with each picked point.
	 */
	private int valorRotacaoControleLargada;

	private boolean estadoControleTracao;
	private int qtdItensControleTracao;
	/**
	 * One-based gear number; getControleTracao() is indexed with marcha - 1.
	 */
	private int marchaControleTracao;

	/**
	 * One overlay and crosshair pair shared by both control modes; they are null outside those
	 * modes.
	 */
	private CrosshairOverlay crosshairOverlayControleLargada;
	private Crosshair crosshairControleLargadaX;
	private Crosshair crosshairControleLargadaY;

	/**
	 * Tag markers currently on the plot, kept so each redraw can remove the previous ones first.
	 */
	private List<ValueMarker> listaTags = new ArrayList<>();
	private List<GraficoLogSelecaoEventListener> eventSelecaoListeners = new ArrayList<>();
	private List<GraficoLogZoomEventListener> eventZoomListeners = new ArrayList<>();
	/**
	 * Channel id to plot index; key -1 maps to the first control-curve slot while a control curve
	 * is registered.
	 */
	private Map<Integer, Integer> ids = new HashMap<>();

	public GraficoDatalogger(Log log, TempoFrequencia tempoFrequencia) {
		this.log = log;
		this.tempoFrequencia = tempoFrequencia;
		this.acompanharPonteiro = log.isAcompanharPonteiro();
		// One slot per channel plus four more; desenharControleLargada and desenharControleTracao
		// clear exactly those four extra slots.
		datasets = new XYSeriesCollection[log.getListaDados().size() + 1 + 3];
		// Order matters: criarChart needs the dataset and sets the plot field, criarPanel needs
		// the chart and plot, the selection marker needs the plot and the mouse crosshair needs
		// the panel.
		dataset = criarDataset();
		chart = criarChart();
		panel = criarPanel();
		markerSelecao = criarMarkerSelecao();
		crosshairMouse = criarCrosshairMouse();

		// Initial window runs from 0 to the time of the last recorded position; for example, with
		// getPosicaoMax() of 500 it ends at tempos[499].
		int posMax = tempoFrequencia.getPosicaoMax() - 1;
		if (posMax > QTD_POSICOES_ABERTURA) {
			posMax = QTD_POSICOES_ABERTURA;
		}
		plot.getDomainAxis().setRange(0, tempoFrequencia.getTempos()[posMax]);

		// Tags are drawn here, but channel series are not attached until configurarSeries runs.
		desenharTags();
		tratarZoom();
	}

	/**
	 * Cria o dataset que controlará a estrutura do eixo X
	 */
	private CategoryTableXYDataset criarDataset() {
		// Stays empty: popularDataset only clears it, and the channel data go into the datasets
		// array instead.
		CategoryTableXYDataset dataset = new CategoryTableXYDataset();
		return dataset;
	}

	/**
	 * Popular o dataset do gráfico com os valores do log
	 */
	public synchronized void popularDataset() {
		// Clears only the placeholder; the per-channel collections are replaced, not cleared.
		this.dataset.clear();
		// Positions 0..posMax-1 are read from both the time array and each channel's value array,
		// so every channel must hold at least posMax values.
		int posMax = tempoFrequencia.getPosicaoMax();
		float[] tempos = tempoFrequencia.getTempos();

		int i = 0;
		for (DataCanal dataCanal : log.getListaDados()) {
			float[] valores = dataCanal.getValores();
			Canal canal = dataCanal.getCanal();
			String nomeSerie = canal.getDescricao();
			// Appends the unit in parentheses when it is not blank, the same naming rule
			// configurarSeries uses for axis labels.
			if (!canal.getUnidadeMedida().trim().equals("")) {
				nomeSerie += " (" + canal.getUnidadeMedida() + ")";
			}

			// Local collection that shadows the field; it reaches the plot only when
			// configurarSeries calls setDataset with it.
			XYSeriesCollection dataset = new XYSeriesCollection();
			XYSeries serie = new XYSeries(nomeSerie);
			for (int posTempo = 0; posTempo < posMax; posTempo++) {
				float tempo = tempos[posTempo];
				float valor = valores[posTempo];
				// Adds points without notification so there is no change event per point while the
				// series is not yet on the plot.
				serie.add(tempo, valor, false);
			}

			dataset.addSeries(serie);
			// Slot index follows the channel list order, which configurarSeries uses as the plot
			// index too.
			datasets[i] = dataset;
			i++;
		}
	}

	/**
	 * Only swaps the reference: the tick unit source built in criarChart keeps the previous
	 * fraction, and the datasets are rebuilt only on the next popularDataset.
	 */
	public void setTempoFrequencia(TempoFrequencia tempoFrequencia) {
		this.tempoFrequencia = tempoFrequencia;
	}

	/**
	 * Configura o gráfico e suas respectivas séries
	 */
	private JFreeChart criarChart() {
		// No titles, legend, tooltips or URLs; labels come from the per-channel axes added later.
		JFreeChart chart = ChartFactory.createXYLineChart("", "", "", dataset, PlotOrientation.VERTICAL, false, false, false);
		// Sets the plot field as a side effect that criarPanel and every later method depend on.
		plot = (XYPlot) chart.getPlot();
		plot.setBackgroundPaint(Color.WHITE);

		SamplingXYLineRenderer xylineRenderer = new SamplingXYLineRenderer();
		plot.setRenderer(xylineRenderer);

		plot.setDomainGridlinesVisible(true);
		plot.setRangeGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.GRAY);
		plot.setRangeGridlinePaint(Color.GRAY);
		// Hides the default range axis; configurarSeries removes it and installs one axis per
		// channel.
		plot.getRangeAxis().setVisible(false);

		NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
		// Tick spacing on the time axis is derived from the sampling time fraction.
		xAxis.setStandardTickUnits(new TicketUnitSourceTempo(tempoFrequencia.getFracaoTempo()));

		// Zero margins make the visible window end exactly at the bounds passed to setRange.
		xAxis.setLowerMargin(0.0);
		xAxis.setUpperMargin(0.0);

		return chart;
	}

	/**
	 * Configurar as séries do chart
	 */
	public synchronized void configurarSeries() {
		// Rebuilds the axis, dataset binding and renderer for each channel; popularDataset must
		// have filled datasets first.
		int qtdCanais = log.getListaDados().size();

		// Removes every range axis, including the control-curve axes, so the control curves must
		// be redrawn afterwards, as marcarPontoInicial does.
		plot.clearRangeAxes();
		// Clearing ids also drops the -1 control entry until a control curve is drawn again.
		ids.clear();

		for (int i = 0; i < qtdCanais; i++) {
			DataCanal dataCanal = log.getListaDados().get(i);
			Canal canal = dataCanal.getCanal();

			ids.put(canal.getId(), i);

			String nomeSerie = canal.getDescricao();
			if (!canal.getUnidadeMedida().trim().equals("")) {
				nomeSerie += " (" + canal.getUnidadeMedida() + ")";
			}

			NumberAxis yAxis = new NumberAxis(nomeSerie);
			plot.setRangeAxis(i, yAxis);
			plot.setDataset(i, datasets[i]);
			plot.setRangeAxisLocation(i, AxisLocation.TOP_OR_LEFT);
			// Tick labels use the channel's own DecimalFormat pattern, replaced below for the gear
			// channel.
			yAxis.setNumberFormatOverride(new DecimalFormat(canal.getFormato()));
			if (canal.isValorInteiro()) {
				yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
			}

			// Gear labels: 0 shows "R", 1 shows "N", and any other value shows value minus one, so
			// 3 shows "2". Doubles are cut to long first, so 2.7 shows "1". Parsing is not
			// supported; the formatter only renders tick labels.
			if (canal.getId() == DataloggerEnum.H_MARCHA_ATUAL.getValue()) {
				yAxis.setNumberFormatOverride(new NumberFormat() {

					@Override
					public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
						return format((long) number, toAppendTo, pos);
					}

					@Override
					public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
						int marcha = (int) number;
						String texto = null;
						switch (marcha) {
						case 0:
							texto = "R";
							break;
						case 1:
							texto = "N";
							break;
						default:
							texto = String.valueOf(number - 1);
							break;
						}
						toAppendTo.append(texto);
						return toAppendTo;
					}

					@Override
					public Number parse(String source, ParsePosition parsePosition) {
						throw new UnsupportedOperationException("Not implemented...");
					}
				});
			}

			// With auto range the lower bound is the data minimum; otherwise it is the configured
			// minimum, lowered to the data minimum when data go below it (configured 0, data -5
			// gives -5).
			float rangeMin;
			if (canal.isAutoRangeMin()) {
				rangeMin = dataCanal.getValorMin();
			} else {
				rangeMin = canal.getRangeMin();
				if (rangeMin > dataCanal.getValorMin()) {
					rangeMin = dataCanal.getValorMin();
				}
			}

			float rangeMax;
			// With auto range the upper bound is the data maximum; otherwise it is the configured
			// maximum, raised to the data maximum when needed.
			if (canal.isAutoRangeMax()) {
				rangeMax = dataCanal.getValorMax();
				// The two traction channels each take the larger of both maxima, so their curves
				// share one vertical scale.
				if (canal.getId() == DataloggerEnum.H_TRACTION_COM_TRACAO.getValue()) {
					rangeMax = pesquisarValorMax(DataloggerEnum.H_TRACTION_SEM_TRACAO.getValue(), rangeMax);
				} else if (canal.getId() == DataloggerEnum.H_TRACTION_SEM_TRACAO.getValue()) {
					rangeMax = pesquisarValorMax(DataloggerEnum.H_TRACTION_COM_TRACAO.getValue(), rangeMax);
				}
			} else {
				rangeMax = canal.getRangeMax();
				if (rangeMax < dataCanal.getValorMax()) {
					rangeMax = dataCanal.getValorMax();
				}
			}

			// The min/max factors add padding as percentages: areaTotal is the axis span in which
			// the data span fills 100 minus the factor sum percent (span 90 with factors summing
			// 10 gives areaTotal 100). Each side then gets areaTotal times its factor divided by
			// 100.
			float somaFatores = new BigDecimal(canal.getFatorMax() + canal.getFatorMin()).setScale(2, RoundingMode.HALF_UP).floatValue();
			if (somaFatores > 0) {
				float areaTotalRange = rangeMax - rangeMin;
				float fatorArea = 100 - somaFatores;
				float areaTotal = (areaTotalRange * 100) / fatorArea;

				float areaMin = areaTotal * (canal.getFatorMin() / 100);
				rangeMin = rangeMin - areaMin;

				float areaMax = areaTotal * (canal.getFatorMax() / 100);
				rangeMax = rangeMax + areaMax;
			}

			// Bounds are rounded to two decimals before the edge checks below.
			rangeMin = new BigDecimal(rangeMin).setScale(2, RoundingMode.HALF_UP).floatValue();
			rangeMax = new BigDecimal(rangeMax).setScale(2, RoundingMode.HALF_UP).floatValue();

			// A bound that still equals the data extreme is pushed out by 2% of its magnitude so
			// the curve does not touch the edge (max 50 becomes 51). A bound of 0 stays 0.
			if (rangeMin == dataCanal.getValorMin()) {
				rangeMin = (float) (rangeMin - (Math.abs(rangeMin) * 0.02));
			}
			if (rangeMax == dataCanal.getValorMax()) {
				rangeMax = (float) (rangeMax + (Math.abs(rangeMax) * 0.02));
			}
			// Guards flat channels: a constant 0 gives 0..0, which becomes 0..1.
			if (rangeMin >= rangeMax) {
				rangeMax = rangeMin + 1;
			}
			yAxis.setRange(rangeMin, rangeMax);

			// Only the first channel's axis is shown by default; a current selection overrides
			// this further down.
			if (i == 0) {
				yAxis.setVisible(true);
			} else {
				yAxis.setVisible(false);
			}

			// Fixed left space of 70 keeps the data area from shifting when the visible axis
			// changes.
			AxisSpace space = new AxisSpace();
			space.setLeft(70);
			plot.setFixedRangeAxisSpace(space);

			// Binds dataset i to axis i so each curve is drawn against its own scale rather than
			// the first axis.
			plot.mapDatasetToRangeAxis(i, i);

			SamplingXYLineRenderer renderer = new SamplingXYLineRenderer();
			renderer.setSeriesPaint(0, canal.getCor());
			// The selected series is drawn at twice the channel's line width.
			if (serieSelecionada == i) {
				renderer.setSeriesStroke(0, new BasicStroke(canal.getEspessuraLinha() * 2));
			} else {
				renderer.setSeriesStroke(0, new BasicStroke(canal.getEspessuraLinha()));
			}

			renderer.setSeriesVisible(0, dataCanal.isVisivel());
			// An existing selection takes over axis visibility, so only the selected channel's
			// axis stays shown.
			if (serieSelecionada > -1) {
				if (serieSelecionada == i) {
					plot.getRangeAxis(i).setVisible(true);
				} else {
					plot.getRangeAxis(i).setVisible(false);
				}
			}
			plot.setRenderer(i, renderer);
		}
	}

	/**
	 * Returns the larger of valorMaxComparacao and the data maximum of the first channel with id
	 * idCanal; if no channel has that id, the comparison value is returned unchanged.
	 */
	private float pesquisarValorMax(int idCanal, float valorMaxComparacao) {
		float valorMax;
		Optional<DataCanal> result = log.getListaDados().stream().filter(dc -> dc.getCanal().getId() == idCanal).findFirst();
		if (result.isPresent()) {
			valorMax = result.get().getValorMax();
			if (valorMax < valorMaxComparacao) {
				valorMax = valorMaxComparacao;
			}
		} else {
			valorMax = valorMaxComparacao;
		}
		return valorMax;
	}

	/**
	 * Cria o painel do chart e vincula os eventos necessários
	 */
	private ChartPanel criarPanel() {
		// Subclass that adds right-button and Alt panning, a drag zoom rectangle and double-click
		// actions to the standard panel.
		ChartPanel panel = new ChartPanel(chart) {

			// Pixel x of the last press; during a pan it is moved to each drag position so every
			// step shifts by the new delta only.
			private int xClique;

			// Right-button presses are kept from ChartPanel's own press handling, so only the
			// custom pan reacts to them.
			@Override
			public void mousePressed(MouseEvent e) {
				xClique = e.getX();
				if (!SwingUtilities.isRightMouseButton(e)) {
					super.mousePressed(e);
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Pan: the pixel delta becomes a percentage of the data-area width, and both
				// bounds shift by that share of the visible range. With an 800 px area, dragging
				// 80 px left gives fator 10, and 0..20 becomes 2..22. The proposal goes to
				// listeners only if it stays within the first and last recorded times.
				if (e.isAltDown() || SwingUtilities.isRightMouseButton(e)) {
					Rectangle2D dataArea = getScreenDataArea();
					ValueAxis xAxis = plot.getDomainAxis();
					double lengthChart = dataArea.getWidth();
					int diferenca = xClique - e.getX();
					xClique = e.getX();

					double fator = (diferenca * 100) / lengthChart;
					double rangeMin = xAxis.getLowerBound();
					double rangeMax = xAxis.getUpperBound();
					double rangeArea = rangeMax - rangeMin;

					double valorFator = rangeArea * (fator / 100);
					double novoMin = rangeMin + valorFator;
					double novoMax = rangeMax + valorFator;
					novoMin = new BigDecimal(novoMin).setScale(2, RoundingMode.HALF_UP).doubleValue();
					novoMax = new BigDecimal(novoMax).setScale(2, RoundingMode.HALF_UP).doubleValue();

					float[] tempos = tempoFrequencia.getTempos();
					double min = tempos[0];
					double max = tempos[tempos.length - 1];
					if (novoMin >= min && novoMax <= max) {
						for (GraficoLogZoomEventListener listener : eventZoomListeners) {
							listener.eventoZoom((float) novoMin, (float) novoMax);
						}
					}
				} else {
					// Plain left drag outside the control modes draws the zoom rectangle between
					// the press time and the current time, ordered so that start ≤ end. The first
					// move creates the marker, and later moves update its bounds from a separate
					// thread.
					if (!estadoControleLargada && !estadoControleTracao) {
						float inicio = detectarPontoX(xClique);
						float atual = detectarPontoX(e.getX());
						if (inicio > atual) {
							float tempAtual = atual;
							atual = inicio;
							inicio = tempAtual;
						}
						if (markerZoom == null) {
							markerZoom = criarMarkerIntervalo(inicio, atual);
						} else {
							float finalInicio = inicio;
							float finalAtual = atual;
							new Thread(() -> {
								if (markerZoom != null) {
									markerZoom.setStartValue(finalInicio);
									markerZoom.setEndValue(finalAtual);
								}
							}).start();
						}
					}
					moverCrosshairMouse(e.getX());
				}
				// Right drags are not passed to ChartPanel, whose built-in zoom and pan are
				// disabled further down.
				if (!SwingUtilities.isRightMouseButton(e)) {
					super.mouseDragged(e);
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
			}

			// On left release the rectangle's interval is sent to zoom listeners and the marker is
			// removed. A right release only discards the rectangle.
			@Override
			public void mouseReleased(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					if (markerZoom != null) {
						float min = (float) markerZoom.getStartValue();
						float max = (float) markerZoom.getEndValue();
						for (GraficoLogZoomEventListener listener : eventZoomListeners) {
							listener.eventoZoom(min, max);
						}
						plot.removeDomainMarker(markerZoom);
						markerZoom = null;
					}
					super.mouseReleased(e);
				} else {
					plot.removeDomainMarker(markerZoom);
					markerZoom = null;
				}
			}

			// Double left click outside the control modes asks listeners to place a tag; double
			// right click asks them to remove the zoom.
			@Override
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					if (e.getClickCount() == 2 && !estadoControleLargada && !estadoControleTracao) {
						//Marcar um pino com duplo clique
						eventSelecaoListeners.forEach(GraficoLogSelecaoEventListener::eventoMarcarTag);
					}
					super.mouseClicked(e);
				} else if (e.getClickCount() == 2 && !estadoControleLargada && !estadoControleTracao) {
					eventZoomListeners.forEach(GraficoLogZoomEventListener::eventoRemoverZoom);
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
			}
		};

		// A negative precise rotation (wheel turned away from the user) zooms in; any other
		// rotation zooms out.
		panel.addMouseWheelListener(e -> {
			boolean aumentar = e.getPreciseWheelRotation() < 0;
			aplicarZoom(aumentar);
		});

		// Clicks and moves translated by ChartPanel into chart events; in a control mode they
		// drive the control crosshair instead of selection.
		panel.addChartMouseListener(new ChartMouseListener() {

			@Override
			public void chartMouseClicked(ChartMouseEvent event) {
				double xPonto = event.getTrigger().getX();
				double yPonto = event.getTrigger().getY();
				// Launch mode: each of the first 8 clicks sends index 0..7 with the crosshair
				// time, the speed at that time rounded to an integer and the current RPM. The
				// eighth click leaves the mode, after which moverCrosshairControleLargada returns
				// at once because the crosshairs are null.
				if (estadoControleLargada) {
					qtdItensControleLargada++;
					if (qtdItensControleLargada <= QTD_ITENS_CONTROLE_LARGADA) {
						float tempo = (float) crosshairControleLargadaX.getValue();
						int velocidade = arredondarInt(localizarVelocidade(tempo));
						for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
							listener.eventoSelecionarValorControleLargada(qtdItensControleLargada - 1, tempo, velocidade, valorRotacaoControleLargada);
						}
						if (qtdItensControleLargada == QTD_ITENS_CONTROLE_LARGADA) {
							sairDoEstadoControleLargada();
						}
					}
					moverCrosshairControleLargada(xPonto, yPonto);
				} else if (estadoControleTracao) {
					// Traction mode: the first click stores the clicked time as the gear's
					// tempoGap and reports 0, and later clicks report time relative to that gap
					// (first at 3.2, next at 4.0 gives 0.8). Speed is sent as 0 here.
					qtdItensControleTracao++;
					if (qtdItensControleTracao <= QTD_ITENS_CONTROLE_TRACAO) {
						for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
							float tempo = (float) crosshairControleLargadaX.getValue();
							if (qtdItensControleTracao == 1) {
								log.getControleTracao().get(marchaControleTracao - 1).setTempoGap(tempo);
								tempo = 0;
							} else {
								tempo = tempo - log.getControleTracao().get(marchaControleTracao - 1).getTempoGap();
							}
							listener.eventoSelecionarValorControleLargada(qtdItensControleTracao - 1, tempo, 0, valorRotacaoControleLargada);
						}
						if (qtdItensControleTracao == QTD_ITENS_CONTROLE_TRACAO) {
							sairDoEstadoControleTracao();
						}
					}
					moverCrosshairControleLargada(xPonto, yPonto);
				} else {
					// Outside the modes a click moves the selection line to the snapped time and
					// then tries to highlight the curve nearest the click.
					moverMarkerSelecao(xPonto);
					marcarSerieComMouse(xPonto, yPonto);
				}
			}

			@Override
			public void chartMouseMoved(ChartMouseEvent event) {
				double xPonto = event.getTrigger().getX();
				double yPonto = event.getTrigger().getY();
				if (estadoControleLargada || estadoControleTracao) {
					moverCrosshairControleLargada(xPonto, yPonto);
				}
				moverCrosshairMouse(xPonto);
			}
		});

		// Minimum 0 and maximum Integer.MAX_VALUE make the chart draw at the panel's real size at
		// any dimension instead of being scaled.
		panel.setMinimumDrawHeight(0);
		panel.setMinimumDrawWidth(0);
		panel.setMaximumDrawHeight(Integer.MAX_VALUE);
		panel.setMaximumDrawWidth(Integer.MAX_VALUE);
		// Built-in zooming and the popup menu are off; zoom only happens through the listener
		// ranges.
		panel.setMouseZoomable(false);
		panel.setRangeZoomable(false);
		panel.setDomainZoomable(false);
		panel.setPopupMenu(null);
		panel.setRefreshBuffer(true);
		// No entity collection is kept in the rendering info, so ChartPanel records no chart
		// entities when painting.
		panel.getChartRenderingInfo().setEntityCollection(null);

		return panel;
	}

	/**
	 * Retorna a velocidade tendo como base o tempo referencia
	 *
	 * @param tempo Tempo para descobrir a velocidade
	 *
	 * @return Valor de velocidade obtido
	 */
	private float localizarVelocidade(float tempo) {
		// Reads the H_TRACTION_SEM_TRACAO channel value at the position for the given time;
		// returns 0 if the log has no such channel.
		float retorno = 0;
		Optional<DataCanal> result = log.getListaDados().stream().filter(c -> c.getCanal().getId() == DataloggerEnum.H_TRACTION_SEM_TRACAO.getValue()).findFirst();
		if (result.isPresent()) {
			int pos = tempoFrequencia.getPosicaoByTempo(tempo);
			DataCanal dataCanal = result.get();
			retorno = dataCanal.getValores()[pos];
		}
		return retorno;
	}

	/**
	 * Arredonda o valor para o inteiro mais próximo (meio para cima)
	 */
	private int arredondarInt(float valor) {
		// Half-up rounding moves ties away from zero: 12.5 gives 13 and -12.5 gives -13.
		return new BigDecimal(valor).setScale(0, RoundingMode.HALF_UP).intValue();
	}

	/**
	 * Aplicar o zoom no gráfico em torno da posição do crosshair do mouse
	 *
	 * @param aumentar Valor para identificar se é um aumento ou redução do zoom
	 */
	public void aplicarZoom(boolean aumentar) {
		// Zoom is built from the visible window, the sampling fraction and the mouse crosshair,
		// and only the new range is sent to listeners.
		ValueAxis xAxis = plot.getDomainAxis();

		float rangeMin = (float) xAxis.getLowerBound();
		float rangeMax = (float) xAxis.getUpperBound();

		// One sampling step is the zoom unit; it is negated when zooming in so both bounds move
		// inward.
		float valorZoom = tempoFrequencia.getFracaoTempo();

		if (aumentar) {
			valorZoom = valorZoom * -1;
		}

		float areaRange = rangeMax - rangeMin;
		// Anchor is the crosshair offset inside the window, or the centre when the crosshair lies
		// outside. The change is split by the share on each side so the anchor keeps its place on
		// screen.
		float valorCrosshair = (float) (crosshairMouse.getValue() - rangeMin);
		if (valorCrosshair < 0 || valorCrosshair > areaRange) {
			valorCrosshair = areaRange / 2;
		}
		float fatorRangeMin = (valorCrosshair * 100) / areaRange;
		float fatorRangeMax = 100 - fatorRangeMin;

		// Multiplier is 5% of the steps visible, at least 2. Example: window 0..100, fraction 0.5
		// gives 200 steps and fator 10, so the change is 5. Zooming in with the crosshair at 25
		// gives 1.25..96.25.
		int fator = (int) ((areaRange / Math.abs(valorZoom)) * 0.05);
		if (fator < 2) {
			fator = 2;
		}

		rangeMin = rangeMin - (valorZoom * fator * (fatorRangeMin / 100));
		rangeMax = rangeMax + (valorZoom * fator * (fatorRangeMax / 100));

		for (GraficoLogZoomEventListener listener : eventZoomListeners) {
			listener.eventoZoom(rangeMin, rangeMax);
		}
	}

	/**
	 * Registrar as tags no gráfico
	 */
	public void desenharTags() {
		// Previous tag markers are removed first so a redraw does not duplicate them.
		for (ValueMarker marker : listaTags) {
			plot.removeDomainMarker(marker);
		}
		listaTags.clear();

		for (Tag tag : log.getListaTags()) {
			ValueMarker marker = new ValueMarker(tag.getPosicao(), new Color(165, 42, 42), new BasicStroke(1.5F));
			marker.setLabel(tag.getNome());

			// Label is shifted 3 px and rotated a quarter turn so the tag name reads vertically
			// along its marker.
			AffineTransform trans = AffineTransform.getTranslateInstance(3, 3);
			trans.concatenate(AffineTransform.getRotateInstance(Math.PI / 2));

			marker.setLabelFont(marker.getLabelFont().deriveFont(Font.BOLD).deriveFont(12F).deriveFont(trans));
			marker.setLabelPaint(new Color(165, 42, 42));
			marker.setLabelOffset(new RectangleInsets(0, 0, 50, 0));
			marker.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);

			plot.addDomainMarker(marker);
			listaTags.add(marker);
		}
	}

	public synchronized void desenharControleLargada() {
		// Type "T" uses traction control instead, so this launch curve is skipped.
		if (log.getTipoControle().equals("T")) {
			return;
		}

		// Control slots start right after the channels; the four reserved slots are emptied on
		// both the plot and the array before redrawing.
		int posicao = log.getListaDados().size();
		for (int i = 0; i < 4; i++) {
			plot.setDataset(posicao + i, null);
			datasets[posicao + i] = null;
		}
		ids.remove(-1);

		// With launch control disabled, the slots stay empty and ids keeps no -1 entry.
		if (!log.isControleLargadaHabilitado()) {
			return;
		}

		ids.put(-1, posicao);

		String nomeSerie = R.get("teladatalogger.grafico.controlelargada");
		XYSeriesCollection dataset = new XYSeriesCollection();
		XYSeries serie = new XYSeries(nomeSerie);

		int rpmMaxControleLargada = 0;
		// While the mode is on, only as many points as clicks so far are drawn; on entry the count
		// is 0, so the curve starts empty.
		for (ControleLargadaItem item : log.getControleLargada()) {
			if (estadoControleLargada) {
				if (serie.getItemCount() >= qtdItensControleLargada) {
					break;
				}
			}
			float tempo = item.getTempo();
			float valor = item.getRpm();
			if (item.getRpm() > rpmMaxControleLargada) {
				rpmMaxControleLargada = item.getRpm();
			}
			serie.add(tempo, valor, false);
		}
		dataset.addSeries(serie);
		datasets[posicao] = dataset;

		NumberAxis yAxis = new NumberAxis(nomeSerie);
		plot.setRangeAxis(posicao, yAxis);
		plot.setDataset(posicao, datasets[posicao]);
		plot.setRangeAxisLocation(posicao, AxisLocation.TOP_OR_LEFT);
		yAxis.setNumberFormatOverride(new DecimalFormat("#,##0"));
		yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		// The control axis is hidden by default and shown only when no other range axis is
		// visible.
		yAxis.setVisible(false);
		yAxis.setTickLabelsVisible(true);

		plot.mapDatasetToRangeAxis(posicao, posicao);

		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
		renderer.setSeriesShape(0, new Rectangle2D.Double(-4, -4, 8, 8));
		renderer.setSeriesStroke(0, new BasicStroke(3.5F));
		renderer.setSeriesPaint(0, new Color(70, 130, 180));

		plot.setRenderer(posicao, renderer);

		//Configura a escala do eixo Y com base no rpm
		int rpmMax = 16000;
		// Control axis matches the RPM channel's axis so the curve overlays the engine RPM line,
		// with 0..16000 when there is no RPM channel.
		int rpmMin = 0;

		int posicaoRpm = ids.getOrDefault(DataloggerEnum.H_RPM.getValue(), -1);
		if (posicaoRpm != -1) {
			NumberAxis yRpmAxis = (NumberAxis) plot.getRangeAxis(posicaoRpm);
			rpmMax = (int) yRpmAxis.getRange().getUpperBound();
			rpmMin = (int) yRpmAxis.getRange().getLowerBound();

			boolean houveAlteracaoRange = false;
			// An RPM axis starting above 1000 is dropped to 0 and one below the control maximum is
			// raised to it. The change is written into the RPM channel as a fixed range, so the
			// next configurarSeries keeps it (2000..9000 with a control max of 11000 becomes
			// 0..11000).
			if (rpmMin > 1000) {
				rpmMin = 0;
				houveAlteracaoRange = true;
			}
			if (rpmMax < rpmMaxControleLargada) {
				rpmMax = rpmMaxControleLargada;
				houveAlteracaoRange = true;
			}

			if (houveAlteracaoRange) {
				yRpmAxis.setRange(rpmMin, rpmMax);
				Canal canalRpm = log.getListaDados().stream().filter(c -> c.getCanal().getId() == DataloggerEnum.H_RPM.getValue()).findFirst().get().getCanal();
				canalRpm.setRangeMin(rpmMin);
				canalRpm.setRangeMax(rpmMax);
				canalRpm.setAutoRangeMin(false);
				canalRpm.setAutoRangeMax(false);
			}
		}
		yAxis.setRange(rpmMin, rpmMax);

		int qtdRangeAxis = plot.getRangeAxisCount();
		boolean temRangeVisivel = false;
		for (int i = 0; i < qtdRangeAxis; i++) {
			if (plot.getRangeAxis(i).isVisible()) {
				temRangeVisivel = true;
				break;
			}
		}
		if (!temRangeVisivel) {
			yAxis.setVisible(true);
		}
	}

	public synchronized void desenharControleTracao() {
		// Runs only for type "T", the complement of desenharControleLargada, so a refresh draws
		// just one of the two.
		if (!log.getTipoControle().equals("T")) {
			return;
		}

		int posicao = log.getListaDados().size();
		for (int i = 0; i < 4; i++) {
			plot.setDataset(posicao + i, null);
			datasets[posicao + i] = null;
		}
		ids.remove(-1);

		// -1 maps to the first gear slot; each following gear takes the next slot after it.
		ids.put(-1, posicao);
		int rpmMaxControleTracao = 0;

		boolean saiu = false;

		// One series, axis and renderer per gear, placed in consecutive slots after the channels.
		for (ControleTracaoMarcha controleTracao : log.getControleTracao()) {
			int marcha = controleTracao.getMarcha();
			String nomeSerie = R.get("teladatalogger.grafico.controletracao") + marcha;
			XYSeriesCollection dataset = new XYSeriesCollection();
			XYSeries serie = new XYSeries(nomeSerie);
			// Points are shifted right by the gear's tempoGap, so each gear's curve starts where
			// its gap was set.
			float faixaTempo = controleTracao.getTempoGap();

			for (ControleTracaoItem item : controleTracao.getItens()) {
				// In the mode, the gear being edited stops after the clicks made so far, and a
				// later gear stops before its first point. saiu ends the outer loop once the
				// current gear's axis is set up.
				if (estadoControleTracao) {
					if (controleTracao.getMarcha() == marchaControleTracao) {
						if (serie.getItemCount() >= qtdItensControleTracao) {
							saiu = true;
							break;
						}
					} else if (controleTracao.getMarcha() > marchaControleTracao) {
						saiu = true;
						break;
					}
				}
				float tempo = item.getTempo();
				float valor = item.getRpm();
				if (item.getRpm() > rpmMaxControleTracao) {
					rpmMaxControleTracao = item.getRpm();
				}
				// Points of disabled gears still count toward the RPM maximum but are not added,
				// which leaves their series empty.
				if (controleTracao.isHabilitado()) {
					serie.add(tempo + faixaTempo, valor, false);
				}
			}

			dataset.addSeries(serie);
			datasets[posicao] = dataset;

			NumberAxis yAxis = new NumberAxis(nomeSerie);
			plot.setRangeAxis(posicao, yAxis);
			plot.setDataset(posicao, datasets[posicao]);
			plot.setRangeAxisLocation(posicao, AxisLocation.TOP_OR_LEFT);
			yAxis.setNumberFormatOverride(new DecimalFormat("#,##0"));
			yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			yAxis.setVisible(false);
			yAxis.setTickLabelsVisible(true);

			plot.mapDatasetToRangeAxis(posicao, posicao);

			XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer(true, true);
			renderer.setSeriesShape(0, new Rectangle2D.Double(-4, -4, 8, 8));
			renderer.setSeriesStroke(0, new BasicStroke(3.5F));

			ColorUIResource cor;
			// Gears 1 to 3 each get their own shade; gear 4 and above share one colour.
			switch (marcha) {
			case 1:
				cor = new ColorUIResource(65, 105, 225);
				break;
			case 2:
				cor = new ColorUIResource(70, 130, 180);
				break;
			case 3:
				cor = new ColorUIResource(95, 158, 160);
				break;
			default:
				cor = new ColorUIResource(106, 90, 205);
				break;
			}

			renderer.setSeriesPaint(0, cor);

			plot.setRenderer(posicao, renderer);

			//Configura a escala do eixo Y com base no rpm
			int rpmMax = 16000;
			int rpmMin = 0;

			// Same RPM axis sync as the launch curve, using the maximum over the gears processed
			// so far.
			int posicaoRpm = ids.getOrDefault(DataloggerEnum.H_RPM.getValue(), -1);
			if (posicaoRpm != -1) {
				NumberAxis yRpmAxis = (NumberAxis) plot.getRangeAxis(posicaoRpm);
				rpmMax = (int) yRpmAxis.getRange().getUpperBound();
				rpmMin = (int) yRpmAxis.getRange().getLowerBound();

				boolean houveAlteracaoRange = false;
				if (rpmMin > 1000) {
					rpmMin = 0;
					houveAlteracaoRange = true;
				}
				if (rpmMax < rpmMaxControleTracao) {
					rpmMax = rpmMaxControleTracao;
					houveAlteracaoRange = true;
				}

				if (houveAlteracaoRange) {
					yRpmAxis.setRange(rpmMin, rpmMax);
					Canal canalRpm = log.getListaDados().stream().filter(c -> c.getCanal().getId() == DataloggerEnum.H_RPM.getValue()).findFirst().get().getCanal();
					canalRpm.setRangeMin(rpmMin);
					canalRpm.setRangeMax(rpmMax);
					canalRpm.setAutoRangeMin(false);
					canalRpm.setAutoRangeMax(false);
				}
			}
			yAxis.setRange(rpmMin, rpmMax);

			int qtdRangeAxis = plot.getRangeAxisCount();
			boolean temRangeVisivel = false;
			for (int i = 0; i < qtdRangeAxis; i++) {
				ValueAxis range = plot.getRangeAxis(i);
				// Slots without an axis are skipped while looking for a visible one.
				if (range != null && range.isVisible()) {
					temRangeVisivel = true;
					break;
				}
			}
			if (!temRangeVisivel) {
				yAxis.setVisible(true);
			}

			if (saiu) {
				break;
			}

			posicao++;
		}

	}

	/**
	 * Execute todas as implementações dos event listener de seleção de posição
	 *
	 * @param tempo Valor do tempo selecionado
	 * @param selecaoPonto Valor para identificar se é um ponto de seleção
	 */
	private void executarSelecaoListener(float tempo, boolean selecaoPonto) {
		// Converts the time to a sample position; selecaoPonto is true for clicks and explicit
		// positioning and false for hover.
		int posicao = tempoFrequencia.getPosicaoByTempo(tempo);
		for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
			listener.eventoSelecaoPosicao(posicao, selecaoPonto);
		}
	}

	/**
	 * Execute todas as implementações dos event listener de seleção por distância
	 *
	 * @param tempo Valor do tempo distância
	 */
	private void executarSelecaoDistancia(float tempo) {
		int posicao = tempoFrequencia.getPosicaoByTempo(tempo);
		for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
			listener.eventoSelecaoDistancia(posicao);
		}
	}

	/**
	 * Detecta o input mais próximo e baseando na posição do mouse
	 *
	 * @param xPonto Valor do ponto X
	 */
	private float detectarPontoXMaisProximo(double xPonto) {
		// Snaps the pointer time to the nearest multiple of the sampling fraction in hundredths.
		// With fraction 0.05 (5), 1.23 gives remainder 3 > 2, so it rounds up to 1.25, and 1.22
		// gives remainder 2, so it rounds down to 1.20. The fraction must be at least 0.005 so the
		// step does not round to 0.
		double x = detectarPontoX(xPonto);

		long intX = Math.round(x * 100);
		long tempo = Math.round(tempoFrequencia.getFracaoTempo() * 100);
		long diferenca = intX % tempo;
		if (diferenca > (tempo / 2)) {
			intX = intX + (tempo - diferenca);
		} else if (diferenca > 0) {
			intX = intX - (diferenca);
		}

		float valorX = new BigDecimal(((double) intX / 100)).setScale(2, RoundingMode.HALF_UP).floatValue();

		// Result is clamped to the time span of the first channel's data, so at least one channel
		// must exist.
		float valorMinX = (float) datasets[0].getDomainLowerBound(false);
		float valorMaxX = (float) datasets[0].getDomainUpperBound(false);
		if (valorX < valorMinX) {
			valorX = valorMinX;
		} else if (valorX > valorMaxX) {
			valorX = valorMaxX;
		}

		return valorX;
	}

	/**
	 * Detecta o input mais próximo e baseando na posição do mouse, detecta o tempo exato que o mouse está
	 *
	 * @param xPonto Valor do ponto X
	 */
	private float detectarPontoX(double xPonto) {
		// Converts a panel pixel x into the time under it, without snapping.
		Rectangle2D dataArea = panel.getScreenDataArea();
		ValueAxis xAxis = plot.getDomainAxis();
		double x = xAxis.java2DToValue(xPonto, dataArea, RectangleEdge.BOTTOM);
		return (float) x;
	}

	/**
	 * Mover marker de seleção de posição
	 */
	public void moverMarkerSelecao(double xPonto) {
		// Click positioning snaps to a sample time; setarPosicaoGrafico below uses the given time
		// as is.
		float valorX = detectarPontoXMaisProximo(xPonto);

		markerSelecao.setValue(valorX);
		executarSelecaoListener(valorX, true);
	}

	public void setarPosicaoGrafico(float valorX) {
		markerSelecao.setValue(valorX);
		executarSelecaoListener(valorX, true);
	}

	/**
	 * Marcar a série desejada com base a marcação do usuário do mouse
	 */
	private void marcarSerieComMouse(double xPonto, double yPonto) {
		// Highlights the curve vertically nearest the click, measured in percent of each curve's
		// own axis height.
		Rectangle2D dataArea = panel.getScreenDataArea();
		ValueAxis xAxis = plot.getDomainAxis();
		double x = xAxis.java2DToValue(xPonto, dataArea, RectangleEdge.BOTTOM);

		int qtdCanais = log.getListaDados().size();
		// The -1 control slot counts as one more candidate index, right after the channels.
		if (ids.getOrDefault(-1, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
			qtdCanais++;
		}
		float[] fator = new float[qtdCanais];

		Range domainRange = getDomainRange();
		float areaDomainRange = (float) (domainRange.getUpperBound() - domainRange.getLowerBound());
		// Search window is ±1% of the visible range around the click, clamped to the recorded
		// times, scanned in 0.001 steps.
		float fatorPesq = areaDomainRange * 0.01F;

		float xPesqMin = (float) (x - fatorPesq);
		float xPesqMax = (float) (x + fatorPesq);

		float[] tempos = tempoFrequencia.getTempos();
		float xMin = tempos[0];
		float xMax = tempos[tempos.length - 1];
		if (xPesqMin < xMin) {
			xPesqMin = xMin;
		}
		if (xPesqMax > xMax) {
			xPesqMax = xMax;
		}

		for (int i = 0; i < qtdCanais; i++) {
			boolean visivel = false;
			try {
				// A slot without a renderer is treated as invisible.
				visivel = plot.getRenderer(i).getSeriesVisible(0);
			} catch (NullPointerException ignored) {
			}
			if (!visivel) {
				fator[i] = Float.MAX_VALUE;
				continue;
			}
			NumberAxis yAxis = (NumberAxis) plot.getRangeAxis(i);
			float valMin = (float) yAxis.getLowerBound();
			float valMax = (float) yAxis.getUpperBound();

			// Each axis turns the same pixel y into its own value. findYValue interpolates the
			// series at each scanned time, and the value closest to the click is kept.
			float y = (float) yAxis.java2DToValue(yPonto, dataArea, RectangleEdge.LEFT);
			float ySerie = (float) DatasetUtils.findYValue(datasets[i], 0, x);
			for (float xPesq = xPesqMin; xPesq <= xPesqMax; xPesq = (float) (xPesq + 0.001)) {
				float valSeriePesq = (float) DatasetUtils.findYValue(datasets[i], 0, xPesq);
				if (Math.abs(valSeriePesq - y) < Math.abs(ySerie - y)) {
					ySerie = valSeriePesq;
				}
			}
			float amplitude = valMax - valMin;
			float amplitudeClique = y - valMin;
			float amplitudeSerie = ySerie - valMin;
			// Distance is in percent of axis height: axis 0..100, click at 40 and curve at 43 give
			// 3.
			float fatorClique = (amplitudeClique * 100) / amplitude;
			float fatorSerie = (amplitudeSerie * 100) / amplitude;

			fator[i] = Math.abs(fatorSerie - fatorClique);
		}

		float menorFator = Float.MAX_VALUE;
		int serieMenorFator = -1;
		// Minima only decrease, so the chosen index is the overall minimum when it is at most 3.5,
		// and nothing is selected otherwise.
		for (int i = 0; i < qtdCanais; i++) {
			if (fator[i] < menorFator) {
				menorFator = fator[i];
				if (fator[i] <= 3.5) {
					serieMenorFator = i;
				}
			}
		}

		if (serieMenorFator > -1) {
			int idCanal = Integer.MIN_VALUE;
			// Reverse lookup from plot index to channel id; the control slot yields -1.
			for (Map.Entry<Integer, Integer> entry : ids.entrySet()) {
				if (entry.getValue() == serieMenorFator) {
					idCanal = entry.getKey();
					break;
				}
			}
			selecionarSerie(idCanal);
		}

	}

	/**
	 * Mover crosshair do mouse
	 */
	private void moverCrosshairMouse(double xPonto) {
		Rectangle2D dataArea = panel.getScreenDataArea();
		ValueAxis xAxis = plot.getDomainAxis();
		double x = xAxis.java2DToValue(xPonto, dataArea, RectangleEdge.BOTTOM);

		// The crosshair uses the exact time; the snapped time and its events are computed on a
		// separate thread.
		crosshairMouse.setValue(x);
		new Thread(() -> {
			float valorX = detectarPontoXMaisProximo(xPonto);
			executarSelecaoDistancia(valorX);

			// Position selection follows the pointer only when following is on; the distance event
			// is sent every time.
			if (acompanharPonteiro) {
				executarSelecaoListener(valorX, false);
			}
		}).start();

	}

	/**
	 * Cria o marker de seleção visual
	 */
	private ValueMarker criarMarkerSelecao() {
		// Starts at time 0 and stays on the plot for the object's lifetime; only its value
		// changes.
		ValueMarker marker = new ValueMarker(0);
		marker.setPaint(Color.BLACK);
		marker.setStroke(new BasicStroke(3.0F));
		plot.addDomainMarker(marker);

		return marker;
	}

	/**
	 * Cria um marcador de intervalo de tempo no gráfico
	 *
	 * @param valorInicial Valor inicial do intervalo
	 * @param valorFinal Valor final do intervalo
	 */
	private IntervalMarker criarMarkerIntervalo(float valorInicial, float valorFinal) {
		// Semi-transparent so the curves stay visible under the shaded interval.
		IntervalMarker marker = new IntervalMarker(valorInicial, valorFinal);
		marker.setPaint(new Color(210, 180, 140));
		marker.setOutlineStroke(new BasicStroke(1.5F));
		marker.setAlpha(.4F);

		// Adiciona o marker no gráfico
		plot.addDomainMarker(marker);
		return marker;
	}

	/**
	 * Cria o crosshair do mouse de acompanhamento no gráfico
	 */
	private Crosshair criarCrosshairMouse() {
		// Uses its own overlay, separate from the control-mode overlay, so entering a mode only
		// hides it.
		Crosshair crosshair = new Crosshair();
		crosshair.setStroke(XYPlot.DEFAULT_CROSSHAIR_STROKE);
		CrosshairOverlay overlay = new CrosshairOverlay();
		overlay.addDomainCrosshair(crosshair);
		panel.addOverlay(overlay);
		crosshair.setValue(tempoFrequencia.getTempos()[0]);

		return crosshair;
	}

	/**
	 * Configura o gráfico para suportar funções de zoom
	 */
	private void tratarZoom() {
		// Built-in wheel zoom is off because the wheel listener in criarPanel handles zoom.
		panel.setRangeZoomable(false);
		panel.setMouseWheelEnabled(false);
		plot.setDomainPannable(true);
	}

	/**
	 * Marcar o ponto inicial do log
	 */
	public void marcarPontoInicial(float pontoInicial) {
		// pontoDiferenca is the new start minus the old one, since the launch marker starts at
		// -oldStart. Old 2 and new 3 give 1, so a finish at 10 moves to 9.
		float pontoDiferenca;
		if (markerLargada != null) {
			pontoDiferenca = pontoInicial + (float) markerLargada.getStartValue();
		} else {
			pontoDiferenca = pontoInicial;
		}

		// Rebuild order matters: data, then series (which clears axes and ids), then the control
		// curves that depend on the RPM axis and on ids.
		dataset.setNotify(false);
		popularDataset();
		dataset.setNotify(true);

		configurarSeries();
		desenharControleLargada();
		desenharControleTracao();

		// A start of 0 removes the launch shading; otherwise it shades from -pontoInicial to 0.
		if (pontoInicial == 0 && markerLargada != null) {
			plot.removeDomainMarker(markerLargada);
			markerLargada = null;
		} else if (markerLargada == null) {
			markerLargada = criarMarkerIntervalo(pontoInicial * -1, 0F);
		} else {
			markerLargada.setStartValue(pontoInicial * -1);
		}

		//Calcular a chegada mantendo a diferença entre o início e o final
		if (markerChegada != null) {
			float pontoFinal = (float) markerChegada.getStartValue();
			marcarPontoFinal(pontoFinal - pontoDiferenca);
		}

		// Selection goes back to time 0, without notifying listeners.
		markerSelecao.setValue(0.0F);
	}

	/**
	 * Marcar o ponto final do log
	 */
	public void marcarPontoFinal(float pontoFinal) {
		// End is the largest time in the first channel. A finish of 0 or one at or beyond the end
		// removes the shading; otherwise it shades from the finish point to the end.
		float tempoFinal = (float) datasets[0].getDomainUpperBound(false);
		if (pontoFinal == 0 || pontoFinal >= tempoFinal) {
			if (markerChegada != null) {
				plot.removeDomainMarker(markerChegada);
				markerChegada = null;
			}
		} else {
			if (markerChegada == null) {
				markerChegada = criarMarkerIntervalo(pontoFinal, tempoFinal);
			} else {
				markerChegada.setStartValue(pontoFinal);
				markerChegada.setEndValue(tempoFinal);
			}
		}
	}

	/**
	 * Selecionar série com base no Id
	 */
	public void selecionarSerie(int idCanal) {
		//Parar de selecionar séries por aqui durante o controle de largada ou de tração
		if (estadoControleLargada || estadoControleTracao) {
			return;
		}

		// Ignored during the control modes, so a click there cannot change the highlighted curve.
		int qtdCanais = log.getListaDados().size();
		int idSerieControleLargada;

		idSerieControleLargada = ids.getOrDefault(-1, Integer.MIN_VALUE);

		// -1 selects the control curve: listeners are told, and if a control slot exists only its
		// axis is shown among the channel axes. serieSelecionada is left unchanged.
		if (idCanal == -1) {
			for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
				listener.eventoSelecaoSerie(idCanal);
			}

			if (idSerieControleLargada != Integer.MIN_VALUE) {
				for (int i = 0; i < qtdCanais; i++) {
					plot.getRangeAxis(i).setVisible(false);
				}
				plot.getRangeAxis(idSerieControleLargada).setVisible(true);
			}
			return;
		}

		DataCanal dataCanal = null;
		// If no channel has the id, dataCanal ends as the last channel, but the ids check below
		// stops that case.
		for (int i = 0; i < qtdCanais; i++) {
			dataCanal = log.getListaDados().get(i);
			if (dataCanal.getCanal().getId() == idCanal) {
				break;
			}
		}
		int serieSolicitada = ids.getOrDefault(idCanal, Integer.MIN_VALUE);
		if (serieSolicitada != Integer.MIN_VALUE && dataCanal != null) {
			// Reselecting the current series does nothing and sends no event.
			if (serieSolicitada == serieSelecionada) {
				return;
			}
			Canal canal = dataCanal.getCanal();

			// Restores the previous series' width and hides its axis; with nothing selected yet,
			// the default first axis is hidden instead.
			if (serieSelecionada > -1) {
				Canal canalSerieSelecionada = log.getListaDados().get(serieSelecionada).getCanal();
				plot.getRenderer(serieSelecionada).setSeriesStroke(0, new BasicStroke(canalSerieSelecionada.getEspessuraLinha()));
				plot.getRangeAxis(serieSelecionada).setVisible(false);
			} else {
				plot.getRangeAxis(0).setVisible(false);
			}
			plot.setRangeGridlinesVisible(true);

			serieSelecionada = serieSolicitada;
			plot.getRenderer(serieSolicitada).setSeriesStroke(0, new BasicStroke(canal.getEspessuraLinha() * 2));
			plot.getRangeAxis(serieSolicitada).setVisible(true);

			// The control axis is hidden so only the selected channel's scale shows.
			if (idSerieControleLargada != Integer.MIN_VALUE) {
				if (plot.getRangeAxis(idSerieControleLargada).isVisible()) {
					plot.getRangeAxis(idSerieControleLargada).setVisible(false);
				}
			}

			for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
				listener.eventoSelecaoSerie(idCanal);
			}
		}
	}

	/**
	 * Exibir ou ocultar séries de acordo com o valor do seu respectivo canal
	 */
	public void exibirOcultarSeries() {
		// Every channel id must be in ids (configurarSeries must have run after the channel list
		// last changed); otherwise the unboxing of a missing index fails.
		for (DataCanal dataCanal : log.getListaDados()) {
			int serie = ids.get(dataCanal.getCanal().getId());
			plot.getRenderer(serie).setSeriesVisible(0, dataCanal.isVisivel());
		}
	}

	public void setZoomRange(float rangeMin, float rangeMax) {
		try {
			plot.getDomainAxis().setRange(rangeMin, rangeMax);
		} finally {
			// finally re-syncs the crosshair with the pointer even if setRange throws, converting
			// the screen x into panel coordinates.
			if (panel.isDisplayable()) {
				double posInScreen = MouseInfo.getPointerInfo().getLocation().getX();
				double posControl = panel.getLocationOnScreen().getX();
				moverCrosshairMouse(posInScreen - posControl);
			}
		}
	}

	/**
	 * Adicionar listener de eventos de seleção da posição do gráfico
	 */
	public void addSelecaoEventListener(GraficoLogSelecaoEventListener listener) {
		eventSelecaoListeners.add(listener);
	}

	/**
	 * Adicionar listener de eventos de zoom do gráfico
	 */
	public void addZoomEventListener(GraficoLogZoomEventListener listener) {
		eventZoomListeners.add(listener);
	}

	/**
	 * @return the panel
	 */
	public ChartPanel getPanel() {
		return panel;
	}

	/**
	 * Returns the recorded time nearest the selection line; ties keep the earlier time and an
	 * exact match stops the scan. With times 0, 0.1, 0.2 and the line at 0.14, it returns 0.1.
	 */
	public float getPontoSelecionado() {
		float pontoSelecioado = (float) markerSelecao.getValue();
		float[] tempos = tempoFrequencia.getTempos();

		float diferenca = Math.abs(tempos[0] - pontoSelecioado);
		float numero = tempos[0];
		for (int i = 1; i < tempos.length; i++) {
			float diferencaAtual = Math.abs(tempos[i] - pontoSelecioado);
			if (diferencaAtual < diferenca) {
				diferenca = diferencaAtual;
				numero = tempos[i];
			}
			if (diferenca == 0.0F) {
				break;
			}
		}

		return numero;
	}

	/**
	 * Moves the selection to the last time, resets the click count and hides the mouse crosshair.
	 * It then zooms to -1..10 seconds, or -1 to the end for shorter logs.
	 */
	private void entrarEmEstadoControleLargada() {
		float[] tempos = tempoFrequencia.getTempos();
		setarPosicaoGrafico(tempos[tempos.length - 1]);

		qtdItensControleLargada = 0;
		crosshairMouse.setVisible(false);

		final int qtdTempo = tempoFrequencia.getTempos().length;
		float tempoMax = tempoFrequencia.getTempos()[qtdTempo - 1];
		if (tempoMax > 10) {
			setZoomRange(-1F, 10F);
		} else {
			setZoomRange(-1F, tempoMax);
		}

		// The slot index is read before redrawing; if no launch curve was registered before, the
		// channel axes are not switched here.
		int idSerie = ids.getOrDefault(-1, Integer.MIN_VALUE);

		// With the mode flag on and a count of 0, the redraw leaves the launch curve empty.
		desenharControleLargada();

		if (idSerie != Integer.MIN_VALUE) {
			int qtdCanais = log.getListaDados().size();
			for (int i = 0; i < qtdCanais; i++) {
				plot.getRangeAxis(i).setVisible(false);
			}

			plot.getRangeAxis(idSerie).setVisible(true);
		}

		// Two dashed crosshairs, one vertical for time and one horizontal for RPM, share a new
		// overlay.
		crosshairControleLargadaX = criarCrosshairControleLargada();

		crosshairControleLargadaY = criarCrosshairControleLargada();

		crosshairOverlayControleLargada = new CrosshairOverlay();
		crosshairOverlayControleLargada.addDomainCrosshair(crosshairControleLargadaX);
		crosshairOverlayControleLargada.addRangeCrosshair(crosshairControleLargadaY);

		panel.addOverlay(crosshairOverlayControleLargada);
	}

	private void entrarEmEstadoControleTracao() {
		float[] tempos = tempoFrequencia.getTempos();
		setarPosicaoGrafico(tempos[tempos.length - 1]);

		qtdItensControleTracao = 0;
		crosshairMouse.setVisible(false);

		// The edited gear's gap is reset to 0 before redrawing, so its first click can set it
		// again.
		log.getControleTracao().get(marchaControleTracao - 1).setTempoGap(0F);

		final int qtdTempo = tempoFrequencia.getTempos().length;
		float tempoMax = tempoFrequencia.getTempos()[qtdTempo - 1];
		if (tempoMax > 10) {
			setZoomRange(-1F, 10F);
		} else {
			setZoomRange(-1F, tempoMax);
		}

		int idSerie = ids.getOrDefault(-1, Integer.MIN_VALUE);

		desenharControleTracao();

		if (idSerie != Integer.MIN_VALUE) {
			int qtdCanais = log.getListaDados().size();
			for (int i = 0; i < qtdCanais; i++) {
				plot.getRangeAxis(i).setVisible(false);
			}

			plot.getRangeAxis(idSerie).setVisible(true);
		}

		crosshairControleLargadaX = criarCrosshairControleLargada();

		crosshairControleLargadaY = criarCrosshairControleLargada();

		crosshairOverlayControleLargada = new CrosshairOverlay();
		crosshairOverlayControleLargada.addDomainCrosshair(crosshairControleLargadaX);
		crosshairOverlayControleLargada.addRangeCrosshair(crosshairControleLargadaY);

		panel.addOverlay(crosshairOverlayControleLargada);
	}

	private Crosshair criarCrosshairControleLargada() {
		Crosshair crosshair = new Crosshair();
		crosshair.setPaint(new Color(70, 130, 180));
		// Dashes are 3 px on and 3 px off, with the launch curve's colour.
		crosshair.setStroke(new BasicStroke(1.5F, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{3, 3}, 0));
		crosshair.setVisible(true);

		return crosshair;
	}

	/**
	 * Turns an RPM on the control axis into a pixel y, then into a value on the primary range
	 * axis, which is the axis CrosshairOverlay uses to place range crosshairs.
	 */
	private float converteRotacaoParaValorSeriePadrao(int rotacao) {
		Rectangle2D dataArea = panel.getScreenDataArea();
		ValueAxis yAxisControleLargada = plot.getRangeAxis(ids.get(-1));

		double yPonto = yAxisControleLargada.valueToJava2D(rotacao, dataArea, plot.getRangeAxisEdge(ids.get(-1)));

		ValueAxis yAxis = plot.getRangeAxis();
		return (float) yAxis.java2DToValue(yPonto, dataArea, plot.getRangeAxisEdge());
	}

	/**
	 * Cuts the value toward zero to hundreds: 4567.8 gives 4500 and -150 gives -100.
	 */
	private int detectarPontoClicadoYControleLargada(double yPonto) {
		Rectangle2D dataArea = panel.getScreenDataArea();
		ValueAxis yAxis = plot.getRangeAxis(ids.get(-1));
		double y = yAxis.java2DToValue(yPonto, dataArea, plot.getRangeAxisEdge(ids.get(-1)));

		//Truncar para a centena
		int intY = (int) y;
		intY = intY - (intY % 100);
		return intY;
	}

	/**
	 * Does nothing when the crosshairs are absent, that is outside the modes or after exiting one.
	 */
	private void moverCrosshairControleLargada(double xPonto, double yPonto) {
		if (crosshairControleLargadaX == null || crosshairControleLargadaY == null) {
			return;
		}

		// Time is snapped and negatives become 0. The first launch point, or the first point of
		// gear 1 in traction mode, is pinned at 0.
		float valorX = detectarPontoXMaisProximo(xPonto);
		if (estadoControleTracao) {
			if (valorX < 0 || qtdItensControleTracao == 0 && marchaControleTracao == 1) {
				valorX = 0F;
			}
		} else {
			if (valorX < 0 || qtdItensControleLargada == 0) {
				valorX = 0F;
			}
		}

		// Time is capped at 20 seconds, and RPM is clamped below to 1000 and above to 16000 (450
		// becomes 1000).
		if (valorX > 20) {
			valorX = 20;
		}
		crosshairControleLargadaX.setValue(valorX);

		//Set crosshair to main chart
		int valorY = detectarPontoClicadoYControleLargada(yPonto);
		if (valorY < 1000) {
			valorY = 1000;
		} else if (valorY > 16000) {
			valorY = 16000;
		}
		float valorYSeriePadrao = converteRotacaoParaValorSeriePadrao(valorY);
		crosshairControleLargadaY.setValue(valorYSeriePadrao);

		valorRotacaoControleLargada = valorY;

		final float finalValorX = valorX;
		float valorXNotify = finalValorX;
		// In traction mode the reported time is relative to the gear's gap once a gap can exist;
		// in mode "V" the time is replaced by the speed at that time.
		if (estadoControleTracao && (qtdItensControleTracao > 0 || marchaControleTracao > 1)) {
			valorXNotify = valorXNotify - log.getControleTracao().get(marchaControleTracao - 1).getTempoGap();
		}

		if (Objects.equals(log.getControleLargadaModo(), "V")) {
			valorXNotify = localizarVelocidade(valorXNotify);
		}

		for (GraficoLogSelecaoEventListener listener : eventSelecaoListeners) {
			listener.eventoMudarPosicaoControleLargada(valorXNotify, valorY);
		}

		// Position selection for the crosshair time runs on a separate thread, as hover does.
		new Thread(() -> executarSelecaoListener(finalValorX, false)).start();
	}

	/**
	 * Callable outside the mode: with no overlay, only the flag, count and mouse crosshair change.
	 */
	private void sairDoEstadoControleLargada() {
		estadoControleLargada = false;
		qtdItensControleLargada = 8;

		crosshairMouse.setVisible(true);

		if (crosshairOverlayControleLargada == null) {
			return;
		}

		crosshairOverlayControleLargada.removeDomainCrosshair(crosshairControleLargadaX);
		crosshairOverlayControleLargada.removeRangeCrosshair(crosshairControleLargadaY);
		panel.removeOverlay(crosshairOverlayControleLargada);

		crosshairControleLargadaX = null;
		crosshairControleLargadaY = null;
		crosshairOverlayControleLargada = null;
	}

	private void sairDoEstadoControleTracao() {
		estadoControleTracao = false;
		qtdItensControleTracao = 8;

		crosshairMouse.setVisible(true);

		if (crosshairOverlayControleLargada == null) {
			return;
		}

		crosshairOverlayControleLargada.removeDomainCrosshair(crosshairControleLargadaX);
		crosshairOverlayControleLargada.removeRangeCrosshair(crosshairControleLargadaY);
		panel.removeOverlay(crosshairOverlayControleLargada);

		crosshairControleLargadaX = null;
		crosshairControleLargadaY = null;
		crosshairOverlayControleLargada = null;
	}

	/**
	 * @return the acompanharPonteiro
	 */
	public boolean isAcompanharPonteiro() {
		return acompanharPonteiro;
	}

	/**
	 * @param acompanharPonteiro the acompanharPonteiro to set
	 */
	public void setAcompanharPonteiro(boolean acompanharPonteiro) {
		this.acompanharPonteiro = acompanharPonteiro;
	}

	/**
	 * @return the estadoControleLargada
	 */
	public boolean isEstadoControleLargada() {
		return estadoControleLargada;
	}

	/**
	 * @param estadoControleLargada the estadoControleLargada to set
	 */
	public void setEstadoControleLargada(boolean estadoControleLargada) {
		// The flag is set before entering because desenharControleLargada reads it to limit the
		// drawn points.
		this.estadoControleLargada = estadoControleLargada;

		if (estadoControleLargada) {
			entrarEmEstadoControleLargada();
		} else {
			sairDoEstadoControleLargada();
		}
	}

	/**
	 * @return the estadoControleTracao
	 */
	public boolean isEstadoControleTracao() {
		return estadoControleTracao;
	}

	/**
	 * Entra ou sai do estado de controle de tração para a marcha informada
	 */
	public void setEstadoControleTracao(boolean estadoControleTracao, int marcha) {
		// When entering, marcha must be between 1 and the number of gears, since it is used as
		// marcha - 1; it stays stored after exiting.
		this.estadoControleTracao = estadoControleTracao;
		this.marchaControleTracao = marcha;

		if (estadoControleTracao) {
			entrarEmEstadoControleTracao();
		} else {
			sairDoEstadoControleTracao();
		}
	}

	/**
	 * Returns the axis's current Range; its bounds reflect the window at the time of the call.
	 */
	public Range getDomainRange() {
		return plot.getDomainAxis().getRange();
	}

}
