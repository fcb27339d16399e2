/*
 * Draws one logged channel as a line over time in a compact JFreeChart strip and lets the user
 * steer a zoom window across it. The constructor makes the log's first channel the displayed one,
 * fills the dataset from the shared time array, builds the chart and panel, then adds the zoom,
 * selection and tag markers; the markers need the plot that criarChart stores, so they must come
 * after it. Mouse clicks, drags and avancar/voltar never move the zoom marker themselves: they
 * compute a new range and report it to the zoom listeners, and the marker moves only when
 * setZoomRange is called. The popup menu switches the displayed channel, which refills the dataset
 * and notifies the channel-selection listeners.
 */
package br.com.galnotix.ecumanager.datalogger.chart;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.datalogger.util.popup.ScrollPopupMenu;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.xy.CategoryTableXYDataset;

public class GraficoDataloggerBarra {

	private JFreeChart chart;
	private XYPlot plot;
	private ChartPanel panel;
	private CategoryTableXYDataset dataset;
	private Log log;

	/**
	 * Background zoom window; the mouse handlers and avancarOuVoltar read its bounds, but after
	 * construction only setZoomRange changes them.
	 */
	private IntervalMarker markerZoom;
	/**
	 * Set by chartMouseMoved when the pointer is within 0.5% of the axis width of the start edge
	 * (or, below, the end edge); mouseDragged then resizes that edge instead of moving the whole
	 * window.
	 */
	private boolean moveMarkerInicio;
	private boolean moveMarkerFim;

	private ValueMarker markerSelecao;

	private IntervalMarker markerLargada;
	private IntervalMarker markerChegada;

	private TempoFrequencia tempoFrequencia;

	/**
	 * Markers currently drawn for tags, kept so desenharTags can remove them before drawing again.
	 */
	private List<ValueMarker> listaTags = new ArrayList<>();

	private List<GraficoLogZoomEventListener> eventZoomListeners = new ArrayList<GraficoLogZoomEventListener>();
	private List<GraficoLogSelecaoCanaExibicaoListener> eventoSelecaoCalaExibicaoListeners = new ArrayList<GraficoLogSelecaoCanaExibicaoListener>();

	/**
	 * Time value of the current selection, set by setPosicaoSelecao and reset to 0 by
	 * marcarPontoInicial; getPosicaoSelecao returns it.
	 */
	float tempo;

	public GraficoDataloggerBarra(Log log, TempoFrequencia tempoFrequencia) {
		this.log = log;
		this.tempoFrequencia = tempoFrequencia;
		// The log must have at least one data channel, since element 0 is read here.
		this.log.setIdCanalExibicao(log.getListaDados().get(0).getCanal().getId());

		dataset = criarDataset();
		popularDataset();
		chart = criarChart();
		panel = criarPanel();
		markerZoom = criarMarkerZoom();
		markerSelecao = criarMarkerSelecao();
		
		desenharTags();
	}

	
	public void setTempoFrequencia(TempoFrequencia tempoFrequencia) {
		this.tempoFrequencia = tempoFrequencia;
	}
	
	/**
	 * Cria o dataset, sem populá-lo.
	 */
	private CategoryTableXYDataset criarDataset() {
		return new CategoryTableXYDataset();
	}

	/**
	 * Popula o dataset com os dados importados.
	 */
	public void popularDataset() {
		dataset.clear();
		// Only the first posMax samples are plotted, so tempos and every channel's valores need at
		// least posMax entries or the loop throws ArrayIndexOutOfBoundsException.
		int posMax = tempoFrequencia.getPosicaoMax();
		float[] tempos = tempoFrequencia.getTempos();

		for (DataCanal dataCanal : log.getListaDados()) {
			if (dataCanal.getCanal().getId() != log.getIdCanalExibicao())
				continue;

			float[] valores = dataCanal.getValores();
			Canal canal = dataCanal.getCanal();
			String nomeSerie = canal.getDescricao();
			for (int posTempo = 0; posTempo < posMax; posTempo++) {
				float tempo = tempos[posTempo];
				float valor = valores[posTempo];
				// Adding with notify false avoids a change event per point; atualizarGrafico and
				// marcarPontoInicial switch notification back on afterwards.
				dataset.add(tempo, valor, nomeSerie, false);
			}
			// Stops at the displayed channel, so the dataset holds a single series, which is
			// series 0 as coloured by configurarSerie.
			break;		
		}
	}

	/**
	 * Cria e configura o gráfico.
	 */
	private JFreeChart criarChart() {
		JFreeChart chart = ChartFactory.createXYLineChart("", "", "", dataset,
				PlotOrientation.VERTICAL, false, false, false);

		plot = chart.getXYPlot();

		chart.getAntiAlias();
		plot.setBackgroundPaint(Color.WHITE);
		plot.setRenderer(new StandardXYItemRenderer(StandardXYItemRenderer.LINES));
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		// The value axis is hidden; values are shown only by the line itself.
		plot.getRangeAxis().setVisible(false);
		plot.setInsets(new RectangleInsets(0, 0, 0, 0));

		RectangleInsets rectangleInsets = plot.getAxisOffset();
		plot.setAxisOffset(new RectangleInsets(rectangleInsets.getTop() + 1,
				3, rectangleInsets.getBottom(), 3));

		NumberAxis xAxis = (NumberAxis) plot.getDomainAxis();
		// Domain ticks never get finer than one time fraction; see TicketUnitSourceTempo.
		xAxis.setStandardTickUnits(new TicketUnitSourceTempo(tempoFrequencia.getFracaoTempo()));
		xAxis.setLowerMargin(0);
		xAxis.setUpperMargin(0);

		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		// Lets the y axis fit the data instead of always stretching down to zero.
		yAxis.setAutoRangeIncludesZero(false);

		configurarSerie();

		return chart;
	}

	/**
	 * Configura dados da linha (canal) conforme o canal atualmente exibido.
	 */
	private void configurarSerie() {
		Canal canal = null;
		for (DataCanal dataCanal : log.getListaDados()) {
			if (dataCanal.getCanal().getId() == log.getIdCanalExibicao()) {
				canal = dataCanal.getCanal();
				break;
			}
		}
		
		// When no channel has the displayed id, the axis format and line colour keep their
		// previous settings.
		if (canal == null)
			return;
			
		NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
		// canal.getFormato must be a valid DecimalFormat pattern or this throws.
		yAxis.setNumberFormatOverride(new DecimalFormat(canal.getFormato()));
		if (canal.isValorInteiro())
			yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		else
			yAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
		yAxis.setAutoRange(true);

		plot.getRenderer().setSeriesPaint(0, canal.getCor());
	}

	/**
	 * Cria o panel que comporta o gráfico.
	 */
	private ChartPanel criarPanel() {
		final ChartPanel panel = new ChartPanel(chart) {
			// Last pointer position in data units, set on press and after each drag step, so each
			// drag step moves the window only by the increment since the previous event.
			private double x;

			@Override
			public void mousePressed(MouseEvent e) {
				Rectangle2D dataArea = getScreenDataArea();
				ValueAxis xAxis = plot.getDomainAxis();
				x = xAxis.java2DToValue(e.getX(), dataArea, RectangleEdge.BOTTOM);

				super.mousePressed(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				super.mouseReleased(e);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				SwingUtilities.windowForComponent(this).setCursor(Cursor.getDefaultCursor());
				super.mouseExited(e);
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				Rectangle2D dataArea = getScreenDataArea();
				ValueAxis xAxis = plot.getDomainAxis();

				double x = xAxis.java2DToValue(e.getX(), dataArea, RectangleEdge.BOTTOM);
				// Example: pointer goes from 10.0 to 10.4, so diferenca is 0.4 and a window of
				// 5..8 becomes 5.4..8.4; x becomes 10.4 for the next step.
				double diferenca = x - this.x;
				this.x = x;

				double start = markerZoom.getStartValue();
				double end = markerZoom.getEndValue();

				double novoStart = start + diferenca;
				double novoEnd = end + diferenca;

				double minDomain = xAxis.getLowerBound();
				double maxDomain = xAxis.getUpperBound();

				// Clamps at either axis end while keeping the width: with axis 0..20, window 1..4
				// and diferenca -2, novoStart is -1, so the window becomes 0..3.
				if (novoStart < minDomain & !moveMarkerFim) {
					novoStart = minDomain;
					novoEnd = minDomain + (end - start);
				} else if (novoEnd > maxDomain & !moveMarkerInicio) {
					novoStart = maxDomain - (end - start);
					novoEnd = maxDomain;
				}

				// Runs after the clamp and holds the opposite edge fixed, so only the grabbed edge
				// moves; a grabbed edge dragged past the axis end stops at that end.
				if (moveMarkerInicio)
					novoEnd = end;
				else if (moveMarkerFim)
					novoStart = start;

				// Both bounds are reported with two decimals, e.g. 5.4049 becomes 5.40.
				novoStart = new BigDecimal(novoStart).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
				novoEnd = new BigDecimal(novoEnd).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

				// Listeners get the proposed range; markerZoom is still unchanged at this point.
				for (GraficoLogZoomEventListener listener : eventZoomListeners) {
					listener.eventoZoom((float) novoStart, (float) novoEnd);
				}

				super.mouseDragged(e);
			}
		};

		panel.addChartMouseListener(new ChartMouseListener() {
			@Override
			public void chartMouseClicked(ChartMouseEvent event) {
				Rectangle2D dataArea = panel.getScreenDataArea();
				ValueAxis xAxis = plot.getDomainAxis();
				double x = xAxis.java2DToValue(event.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);
				double start = markerZoom.getStartValue();
				double end = markerZoom.getEndValue();

				// A click centres the window on the clicked time and keeps its width: window 2..6
				// clicked at 10 on axis 0..11 gives 8..12, which passes 11 and so becomes 7..11.
				double diferenca = (end - start) / 2;
				double novoStart = x - diferenca;
				double novoEnd = x + diferenca;

				double minDomain = xAxis.getLowerBound();
				double maxDomain = xAxis.getUpperBound();

				if (novoStart < minDomain) {
					novoStart = minDomain;
					novoEnd = minDomain + (end - start);
				} else if (novoEnd > maxDomain) {
					novoStart = maxDomain - (end - start);
					novoEnd = maxDomain;
				}

				for (GraficoLogZoomEventListener listener : eventZoomListeners) {
					listener.eventoZoom((float) novoStart, (float) novoEnd);
				}
			}

			@Override
			public void chartMouseMoved(ChartMouseEvent event) {
				Rectangle2D dataArea = panel.getScreenDataArea();
				ValueAxis xAxis = plot.getDomainAxis();
				double x = xAxis.java2DToValue(event.getTrigger().getX(), dataArea, RectangleEdge.BOTTOM);

				// Rounded to two decimals, matching the precision of the bounds that mouseDragged
				// reports.
				double start = round(markerZoom.getStartValue());
				double end = round(markerZoom.getEndValue());

				double amplitude = xAxis.getUpperBound() - xAxis.getLowerBound();
				double amplitudeClique = x - xAxis.getLowerBound();
				double amplitudeStart = start - xAxis.getLowerBound();
				double amplitudeEnd = end - xAxis.getLowerBound();

				// Positions are taken as a percentage of the axis width, so the 0.5 grab tolerance
				// scales with it: on a 0..200 axis the pointer grabs an edge within 1.0 time unit
				// of it.
				double fatorClique = ((amplitudeClique * 100) / amplitude);
				double fatorStart = ((amplitudeStart * 100) / amplitude);
				double fatorEnd = ((amplitudeEnd * 100) / amplitude);

				moveMarkerInicio = Math.abs(fatorClique - fatorStart) < 0.5;
				moveMarkerFim = Math.abs(fatorClique - fatorEnd) < 0.5;

				if (moveMarkerInicio || moveMarkerFim) {
					SwingUtilities.windowForComponent(panel).setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
					markerZoom.setOutlinePaint(Color.RED);
				} else {
					// Strictly inside the window shows the move cursor; in both branches the
					// outline goes back to the default brown after any red edge highlight.
					if ((x > start && x < end)) {
						SwingUtilities.windowForComponent(panel).setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						markerZoom.setOutlinePaint(new Color(139, 69, 19));
					} else {
						SwingUtilities.windowForComponent(panel).setCursor(Cursor.getDefaultCursor());
						markerZoom.setOutlinePaint(new Color(139, 69, 19));
					}
				}
			}
		});

		panel.setMinimumDrawHeight(0);
		panel.setMinimumDrawWidth(0);
		panel.setMaximumDrawHeight(Integer.MAX_VALUE);
		panel.setMaximumDrawWidth(Integer.MAX_VALUE);
		panel.setMouseZoomable(false);
		panel.setRangeZoomable(false);
		panel.setDomainZoomable(false);
		panel.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Rebuilt every time it opens, so the list matches the log's channels and the displayed
		// channel at that moment.
		JPopupMenu popupMenu = new ScrollPopupMenu(TelaPrincipal.instance.getTela().getGraphicsConfiguration());

		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Clears the items of the previous opening so they do not pile up.
				popupMenu.removeAll();

				for (DataCanal dataCanal : log.getListaDados()) {
					JCheckBoxMenuItem menu = new JCheckBoxMenuItem(dataCanal.getCanal().getDescricao());
					// Captured per item, so each menu entry's lambda selects its own channel.
					int idCanal = dataCanal.getCanal().getId();
					menu.setSelected(idCanal == log.getIdCanalExibicao());
					menu.addActionListener((event) -> {
						setIdCanalExibicao(idCanal);
					});
					popupMenu.add(menu);
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
		});
		panel.setPopupMenu(popupMenu);

		return panel;
	}

	/**
	 * Arredonda um número para duas casas decimais.
	 */
	private double round(double num) {
		return new BigDecimal(num).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Força a atualização do gráfico (após inclusão/exclusão de canais, por
	 * exemplo).
	 */
	public void atualizarGrafico() {
		popularDataset();
		// Switching notification back on makes the chart redraw with the refilled data.
		dataset.setNotify(true);
		configurarSerie();
	}

	/**
	 * Cria o marker de zoom.
	 */
	private IntervalMarker criarMarkerZoom() {
		// The initial window covers the whole plotted range, from the first time to the time at
		// index posMax - 1; a posMax of 0 makes that index -1 and throws.
		int posMax = tempoFrequencia.getPosicaoMax() - 1;
		if (posMax > Integer.MAX_VALUE - 1)
			posMax = Integer.MAX_VALUE - 1;

		markerZoom = new IntervalMarker(tempoFrequencia.getTempos()[0], tempoFrequencia.getTempos()[posMax]);
		markerZoom.setPaint(new Color(240, 230, 140));
		markerZoom.setOutlinePaint(new Color(139, 69, 19));
		markerZoom.setOutlineStroke(new BasicStroke(1.5f));
		// Placed on the background layer so the line is drawn over the zoom shading.
		plot.addDomainMarker(markerZoom, Layer.BACKGROUND);

		return markerZoom;
	}

	/**
	 * Cria um marker de intervalo.
	 */
	private IntervalMarker criarMarkerIntervalo(float valorInicial, float valorFinal) {
		// Used for the start and finish regions; translucent at alpha 0.4 and placed on the
		// default foreground layer.
		IntervalMarker marker = new IntervalMarker(valorInicial, valorFinal);
		marker.setPaint(new Color(210, 180, 140));
		marker.setOutlineStroke(new BasicStroke(1.5f));
		marker.setAlpha(0.4f);
		plot.addDomainMarker(marker);

		return marker;
	}

	/**
	 * Cria o marker de seleção.
	 */
	private ValueMarker criarMarkerSelecao() {
		// Starts at time 0 with no label until setPosicaoSelecao positions it.
		ValueMarker marker = new ValueMarker(0);
		marker.setPaint(Color.BLACK);
		marker.setStroke(new BasicStroke(1.6f));
		marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
		marker.setLabelOffset(new RectangleInsets(0, 0, 0, 0));
		marker.setLabelFont(marker.getLabelFont().deriveFont(Font.BOLD).deriveFont(10f));
		plot.addDomainMarker(marker);

		return marker;
	}

	/**
	 * Atualiza a cor da linha do gráfico conforme a cor do canal.
	 */
	public void atualizarCorLinha() {
		Canal canal = null;
		for (DataCanal dataCanal : log.getListaDados()) {
			if (dataCanal.getCanal().getId() == log.getIdCanalExibicao()) {
				canal = dataCanal.getCanal();
				break;
			}
		}
		
		if (canal == null)
			return;
		
		plot.getRenderer().setSeriesPaint(0, canal.getCor());
	}

	/**
	 * Marca o ponto inicial do log.
	 */
	public void marcarPontoInicial(float pontoInicial) {
		// Read before the dataset is refilled; used below to shift the finish point.
		float pontoSelecionado = (float) markerSelecao.getValue();

		dataset.setNotify(false);
		popularDataset();
		dataset.setNotify(true);

		// A start point of 0 removes the start region when there is one; otherwise the region
		// spans from minus pontoInicial to 0, e.g. 1.5 gives -1.5..0.
		if (pontoInicial == 0 && markerLargada != null) {
			plot.removeDomainMarker(markerLargada);
			markerLargada = null;
		} else {
			if (markerLargada == null)
				markerLargada = criarMarkerIntervalo(pontoInicial * -1,	0);
			else
				markerLargada.setStartValue(pontoInicial * -1);
		}
		
		// An existing finish region is placed again at its start minus the selected time read
		// above, e.g. finish at 20 with selection 4 calls marcarPontoFinal(16).
		if (markerChegada != null) {
			float pontoFinal = (float) markerChegada.getStartValue();
			marcarPontoFinal(pontoFinal - pontoSelecionado);
		}

		// Moves the selection to the sample at time 0 when getPosicaoByTempo finds one; tempo is 0
		// afterwards either way.
		setPosicaoSelecao(tempoFrequencia.getPosicaoByTempo(0));
		tempo = 0;

		setZoomRange((float) markerZoom.getStartValue(), (float) markerZoom.getEndValue());
	}

	/**
	 * Marca o ponto final do log.
	 */
	public void marcarPontoFinal(float pontoFinal) {
		// Upper end of the plotted times; a point of 0, or one at or beyond this end, removes the
		// finish region, and any other point makes it cover pontoFinal..tempoFinal.
		float tempoFinal = (float) dataset.getDomainUpperBound(false);

		if (pontoFinal == 0 || pontoFinal >= tempoFinal) {
			if (markerChegada != null) {
				plot.removeDomainMarker(markerChegada);
				markerChegada = null;
			}
		} else {
			if (markerChegada == null)
				markerChegada = criarMarkerIntervalo(pontoFinal, tempoFinal);
			else {
				markerChegada.setStartValue(pontoFinal);
				markerChegada.setEndValue(tempoFinal);
			}
		}
	}
	
	/**
	 * Draws one vertical marker per log tag at its position, first removing the ones from the
	 * previous call so repeated calls do not stack.
	 */
	public void desenharTags() {
		for (ValueMarker marker : listaTags)
			plot.removeDomainMarker(marker);
		listaTags.clear();
		
		for (Tag tag : log.getListaTags()) {
			ValueMarker marker = new ValueMarker(tag.getPosicao(), new Color(165, 42, 42), new BasicStroke(1.5f));
			plot.addDomainMarker(marker);
			listaTags.add(marker);
		}
	}

	/**
	 * Seta a posição de seleção.
	 */
	public void setPosicaoSelecao(int posicao) {
		// -1 means no sample was found, and the selection is left as it is.
		if (posicao == -1)
			return;

		float[] tempos = tempoFrequencia.getTempos();
		tempo = tempos[posicao];
		String texto = String.format("%.2f", tempo);

		// Pixel offset of the label; from 97.5% of the time span onward it moves to -12 so the
		// label stays visible, e.g. times 0..40 and tempo 39.2 give 98%.
		int posicaoLabel = 5;

		float tempoMin = tempos[0];
		float tempoMax = tempos[tempos.length - 1];
		float amplitude = tempoMax - tempoMin;
		if (amplitude != 0) {
			double fator = ((tempo - tempoMin) * 100) / amplitude;
			if (fator >= 97.5) {
				posicaoLabel = -12;
			}
		}

		Font fontMaker = markerSelecao.getLabelFont();
		Font font = new Font(fontMaker.getName(), Font.BOLD, 10);

		// Graphics is null while the panel is not displayed; the method then returns with tempo
		// already updated but the marker unchanged.
		Graphics g = panel.getGraphics();
		if (g == null)
			return;

		FontMetrics metrics = g.getFontMetrics(font);
		int altura = metrics.getHeight();
		int largura = metrics.stringWidth(texto);
		// The font is rotated 90 degrees and shifted by half the text width plus the offset, and
		// by half the text height, so the vertical label sits beside the selection line.
		AffineTransform trans = AffineTransform.getTranslateInstance(largura / 2.0 + posicaoLabel, altura / 2.0);
		trans.concatenate(AffineTransform.getRotateInstance(Math.toRadians(90)));
		markerSelecao.setLabelFont(font.deriveFont(trans));

		markerSelecao.setValue(tempo);
		markerSelecao.setLabel(texto);
	}

	public void setIdCanalExibicao(int idCanalExibicao) {
		log.setIdCanalExibicao(idCanalExibicao);
		dataset.clear();
		atualizarGrafico();
		// Listeners are told after the chart has been refilled and reconfigured.
		for (GraficoLogSelecaoCanaExibicaoListener listener : eventoSelecaoCalaExibicaoListeners) {
			listener.selecionar(idCanalExibicao);
		}
	}

	public void setZoomRange(float rangeMin, float rangeMax) {
		markerZoom.setStartValue(rangeMin);
		markerZoom.setEndValue(rangeMax);
	}

	public void avancar() {
		avancarOuVoltar(true);
	}

	public void voltar() {
		avancarOuVoltar(false);
	}

	/**
	 * Avança ou retorna o zoom em 5% do range selecionado.
	 */
	private void avancarOuVoltar(boolean avancar) {
		// Each step is 5% of the window width: 10..30 moves to 11..31, clamped at the time array's
		// ends while keeping the width.
		double PORC_PROGRESSO = 0.05;

		double start = markerZoom.getStartValue();
		double end = markerZoom.getEndValue();
		double selectedRange = end - start;

		double add = selectedRange * PORC_PROGRESSO;
		if (!avancar)
			add *= -1;

		double novoStart = start + add;
		double novoEnd = end + add;

		float[] tempos = tempoFrequencia.getTempos();

		// Bounds come from the full time array, whereas the mouse handlers clamp to the axis
		// bounds.
		double minDomain = tempos[0];
		double maxDomain = tempos[tempos.length - 1];

		if (novoStart < minDomain) {
			novoStart = minDomain;
			novoEnd = minDomain + selectedRange;
		} else if (novoEnd > maxDomain) {
			novoStart = maxDomain - selectedRange;
			novoEnd = maxDomain;
		}

		for (GraficoLogZoomEventListener listener : eventZoomListeners) {
			listener.eventoZoom((float) novoStart, (float) novoEnd);
		}
	}

	public void addZoomEventListener(GraficoLogZoomEventListener listener) {
		eventZoomListeners.add(listener);
	}

	public void addSelecaoCanalExibicaoEventListener(GraficoLogSelecaoCanaExibicaoListener listener) {
		eventoSelecaoCalaExibicaoListeners.add(listener);
	}

	/**
	 * Returns the selected time value, not a sample index.
	 */
	public float getPosicaoSelecao() {
		return tempo;
	}

	public ChartPanel getPanel() {
		return panel;
	}

}
