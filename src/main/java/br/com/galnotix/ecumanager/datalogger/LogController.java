/*
 * Binds one loaded datalogger log to a line chart, a bar chart, a tab panel and an info panel, and
 * turns chart events and user commands into changes on the log and on both charts. Everything
 * shares one TempoFrequencia built from the first channel's sample count, the log frequency and
 * the saved start point; later lookups treat time 0 as that start. Zoom requests are clamped and
 * then applied to both charts on the Swing event thread. Cutting trims every channel, adjusts the
 * saved start and end points, rebuilds the time base, and then repopulates both charts and redraws
 * their markers.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.data.enuns.DataloggerEnum;
import br.com.galnotix.ecumanager.datalogger.chart.GraficoDatalogger;
import br.com.galnotix.ecumanager.datalogger.chart.GraficoDataloggerBarra;
import br.com.galnotix.ecumanager.datalogger.chart.GraficoLogSelecaoEventListener;
import br.com.galnotix.ecumanager.datalogger.chart.GraficoLogZoomEventListener;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.datalogger.data.TempoFrequencia;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Cursor;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jfree.data.Range;

public class LogController {

	/**
	 * Only read and written through getVersao/setVersao; nothing else in this class changes it.
	 */
	private int versao = 0;
	private Log log;
	private GraficoDatalogger grafico;
	private GraficoDataloggerBarra graficoBarra;
	private TabLogPanel panel;
	private LogInfoPanel panelInfo;
	private TempoFrequencia tempoFrequencia;
	private int sequenciaZoom;
	private File arquivo;

	public LogController(Log log, LogInfoPanel panelInfo, File arquivo) {
		this.log = log;
		this.panelInfo = panelInfo;
		this.arquivo = arquivo;
		// Must run before the charts are created, because both charts receive this time base.
		criarTempoFrequencia();

		grafico = new GraficoDatalogger(log, tempoFrequencia);
		graficoBarra = new GraficoDataloggerBarra(log, tempoFrequencia);
		panel = new TabLogPanel(this);

		adicionarEventosControles();

		// Restaurar pontos de inicio e fim salvos
		float pontoInicial = log.getInformacao().getPontoInicial();
		float pontoFinal = log.getInformacao().getPontoFinal();
		// A saved point of zero or less means it was never set, so no marker is drawn. When a
		// start exists, the line chart is also zoomed to the full time span.
		if (pontoInicial > 0) {
			grafico.marcarPontoInicial(pontoInicial);
			graficoBarra.marcarPontoInicial(pontoInicial);

			grafico.setZoomRange(tempoFrequencia.getTempos()[0], tempoFrequencia.getTempos()[tempoFrequencia.getTempos().length - 1]);
		}
		if (pontoFinal > 0) {
			grafico.marcarPontoFinal(pontoFinal);
			graficoBarra.marcarPontoFinal(pontoFinal);
		}

	}

	private void criarTempoFrequencia() {
		// The sample count comes from the first channel, so an empty channel list makes this
		// throw.
		float[] valores = log.getListaDados().get(0).getValores();
		int frequencia = log.getInformacao().getFrequencia();
		tempoFrequencia = new TempoFrequencia(frequencia, valores.length);
		tempoFrequencia.setTempoLargada(log.getInformacao().getPontoInicial());
	}

	private void adicionarEventosControles() {

		// Eventos do grafico
		grafico.addSelecaoEventListener(new GraficoLogSelecaoEventListener() {

			@Override
			public void eventoSelecaoPosicao(int posicao, boolean selecaoPonto) {
				// Besides -1, any other negative position also fails the next check and is
				// ignored.
				if (posicao == -1) {
					return;
				}
				if (posicao >= 0) {

					// Only a point selection moves the bar chart's cursor and refreshes the
					// distance; hover-style updates reach only the info panel.
					if (selecaoPonto) {
						// Atualizar valores no grafico de barras
						graficoBarra.setPosicaoSelecao(posicao);

						// Valores da distancia
						eventoSelecaoDistancia(posicao);

					}

					// Informacoes no painel de informacoes do log
					float tempo = tempoFrequencia.getTempos()[posicao];
					panelInfo.setPosicao(tempo, posicao, selecaoPonto);
				}
			}

			@Override
			public void eventoSelecaoDistancia(int posicao) {
				float tempo = tempoFrequencia.getTempos()[posicao];
				float pontoSelecionado = graficoBarra.getPosicaoSelecao();
				// Measured from the bar chart's selected time, e.g. hovering at 3.50 s with the
				// selection at 1.20 s gives 2.30 s.
				float distancia = tempo - pontoSelecionado;
				panelInfo.setPosicaoDistancia(pontoSelecionado, distancia);
			}

			@Override
			public void eventoMarcarTag() {
				marcarTag();
			}

			@Override
			public void eventoSelecaoSerie(int idCanal) {
				panelInfo.selecionarCanal(idCanal);
			}

			@Override
			public void eventoMudarPosicaoControleLargada(float tempo, int rpm) {
				panelInfo.setSelecaoValoresControleLargada(tempo, rpm);
			}

			@Override
			public void eventoSelecionarValorControleLargada(int pos, float tempo, int velocidade, int rpm) {
				panelInfo.setValorControleLargada(pos, tempo, velocidade, rpm);
			}
		});
		// One listener instance is shared by both charts, so a zoom from either chart goes through
		// aplicarRange or removerZoom and updates both.
		GraficoLogZoomEventListener eventoZoomGrafico = new GraficoLogZoomEventListener() {

			@Override
			public void eventoZoom(float tempoInicial, float tempoFinal) {
				aplicarRange(tempoInicial, tempoFinal);
			}

			@Override
			public void eventoRemoverZoom() {
				removerZoom();
			}

		};
		grafico.addZoomEventListener(eventoZoomGrafico);
		graficoBarra.addZoomEventListener(eventoZoomGrafico);


		graficoBarra.addSelecaoCanalExibicaoEventListener((idCanal) -> {
			panelInfo.atualizarCanalExibicaoGraficoBarra();
		});
	}


	/**
	 * Aplicar range no dominio dos graficos
	 */
	public void aplicarRange(float rangeMin, float rangeMax) {

		float[] tempos = tempoFrequencia.getTempos();
		// Menor e maior tempo
		float min = tempos[0];
		float max = tempos[tempos.length - 1];

		// Bounds are rounded to two decimals HALF_UP, e.g. 1.236 becomes 1.24.
		rangeMin = new BigDecimal(rangeMin).setScale(2, RoundingMode.HALF_UP).floatValue();
		rangeMax = new BigDecimal(rangeMax).setScale(2, RoundingMode.HALF_UP).floatValue();
		
		
		// Menos de 10 pontos
		if (tempos.length <= 10) {
			return;
		}
		// Se o range foi menor que o minimo
		if (rangeMin < min) {
			rangeMin = min;
		}
		// Se maior que o maximo
		if (rangeMax > max) {
			rangeMax = max;
		}
		// Se tiver menos de 10 pontos de zoom
		int posMin = tempoFrequencia.getPosicaoByTempo(rangeMin);
		int posMax = tempoFrequencia.getPosicaoByTempo(rangeMax);
		// A span of under 10 sample positions is ignored, e.g. posMin 200 and posMax 205.
		if (posMax - posMin < 10) {
			return;
		}
		final float finalRangeMin = rangeMin;
		final float finalRangeMax = rangeMax;
		
		// The wait cursor is shown only for spans wider than 2500 samples.
		final boolean exibirWaitCursor = (posMax - posMin)  > 2500;
		
		// Atualizar os graficos na thread de eventos
		new Thread(() -> {			
			try{
				if(exibirWaitCursor)
					TelaPrincipal.instance.getTela().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				// The zoom runs later on the event thread. The cursor reset in finally is queued
				// after it, and invokeLater runs tasks in order, so the cursor returns to default
				// only after both charts are updated.
				SwingUtilities.invokeLater(() -> {
					grafico.setZoomRange(finalRangeMin, finalRangeMax);
					graficoBarra.setZoomRange(finalRangeMin, finalRangeMax);
				});
			}finally {
				if(exibirWaitCursor)
					SwingUtilities.invokeLater(() -> {
						TelaPrincipal.instance.getTela().setCursor(Cursor.getDefaultCursor());
					});
			}
		}).start();
	}

	/**
	 * Marcar inicio da largada
	 */
	public void marcarPontoInicial() {
		float pontoSelecionado = grafico.getPontoSelecionado();
		marcarPontoInicial(pontoSelecionado);
	}

	/**
	 * Marcar inicio da largada
	 */
	public void marcarPontoInicial(float pontoSelecionado) {

		// The selected time is relative to the current start, so the new start is their sum, e.g.
		// existing 2.00 plus selection 1.50 gives 3.50.
		float pontoInicialExistente = tempoFrequencia.getTempoLargada();

		float pontoInicial = round(pontoSelecionado + pontoInicialExistente);

		// Zoom atual
		Range rangeDomain = grafico.getDomainRange();
		float rangeMin = (float) rangeDomain.getLowerBound();
		float rangeMax = (float) rangeDomain.getUpperBound();


		tempoFrequencia.setTempoLargada(pontoInicial);


		// Recalcular controle de tracao e gap das marchas
		calcularControleTracaoMarcha();

		grafico.marcarPontoInicial(pontoInicial);
		graficoBarra.marcarPontoInicial(pontoInicial);

		// Atualizar tela
		int posicao = tempoFrequencia.getPosicaoByTempo(0);
		panelInfo.setPosicao(pontoInicial, posicao, true);

		// Atualizar no log tambem
		log.getInformacao().setPontoInicial(pontoInicial);

		// Atualizar posicao das tags
		log.getListaTags().forEach(t -> {
			// Tags shift by the selection so each stays on the same sample, e.g. a tag at 4.00
			// with selection 1.50 moves to 2.50.
			t.setPosicao(round(t.getPosicao() - pontoSelecionado));
		});

		// Keeps the same data in view on the shifted axis: a zoom of 1.0 to 5.0 with selection
		// 1.50 becomes -0.5 to 3.5.
		grafico.setZoomRange(rangeMin - pontoSelecionado, rangeMax - pontoSelecionado);
		graficoBarra.setZoomRange(rangeMin - pontoSelecionado, rangeMax - pontoSelecionado);

		// Desenhar tags no grafico
		desenharTags();
		panelInfo.atualizarGradeTags();
	}

	/**
	 * Marcar fim da largada
	 */
	public void marcarPontoFinal() {
		float pontoSelecionado = grafico.getPontoSelecionado();
		marcarPontoFinal(pontoSelecionado);
	}

	/**
	 * Marcar fim da largada
	 */
	public void marcarPontoFinal(float pontoSelecionado) {
		// Stored as given, with no rounding and no start offset, unlike marcarPontoInicial.
		grafico.marcarPontoFinal(pontoSelecionado);
		graficoBarra.marcarPontoFinal(pontoSelecionado);

		// Atualizar no log tambem
		log.getInformacao().setPontoFinal(pontoSelecionado);
	}

	/**
	 * Cortar datalog mantendo a informacao para frente.
	 */
	public void cortarPraFrente() {
		float pontoSelecionado = grafico.getPontoSelecionado();
		// Zoom atual
		Range rangeDomain = grafico.getDomainRange();
		float rangeMin = (float) rangeDomain.getLowerBound();
		// After the cut, the view ends at the cut point.
		float rangeMax = pontoSelecionado;

		// Se menos de 1 segundo, aviso
		if (pontoSelecionado - rangeMin <= 1) {
			JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(), R.get("teladatalogger.msgcortemenos1s"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		int pos = tempoFrequencia.getPosicaoByTempo(pontoSelecionado);

		for (DataCanal dataCanal : log.getListaDados()) {
			dataCanal.cortarParaFrente(pos);
		}

		// Se o ponto final de largada for depois do
		// corte para frente, zerar ele, arrancada nao esta mais no log
		if (log.getInformacao().getPontoFinal() > pontoSelecionado) {
			log.getInformacao().setPontoFinal(0);
		}

		// Se cortou antes da largada ser dada
		if (pontoSelecionado < 0) {
			// With start 5.00 and a cut at -2.00, the start becomes 3.00, the lower zoom bound
			// moves up by 2.00 and the upper bound becomes 0.
			log.getInformacao().setPontoInicial(round(log.getInformacao().getPontoInicial() + pontoSelecionado));
			rangeMin -= pontoSelecionado;
			rangeMax = 0;
		}

		// The sample count changed, so the time base is rebuilt. The charts get the new object
		// before repopulating, and markers are redrawn on the new data.
		criarTempoFrequencia();

		grafico.setTempoFrequencia(tempoFrequencia);
		graficoBarra.setTempoFrequencia(tempoFrequencia);

		grafico.popularDataset();
		graficoBarra.popularDataset();

		graficoBarra.atualizarGrafico();

		// Inseriu a marcacao de inicio da largada ?
		if (log.getInformacao().getPontoInicial() > 0) {
			grafico.marcarPontoInicial(log.getInformacao().getPontoInicial());
			graficoBarra.marcarPontoInicial(log.getInformacao().getPontoInicial());
		}
		// The end marker is redrawn for any nonzero value, negative included, while the start
		// needs a positive value.
		if (log.getInformacao().getPontoFinal() != 0) {
			graficoBarra.marcarPontoFinal(log.getInformacao().getPontoFinal());
			grafico.marcarPontoFinal(log.getInformacao().getPontoFinal());
		}

		grafico.configurarSeries();
		grafico.desenharControleLargada();

		grafico.setZoomRange(rangeMin, rangeMax);
	}

	/**
	 * Cortar datalog mantendo a informacao para tras.
	 */
	public void cortarPraTras() {

		float pontoSelecionado = grafico.getPontoSelecionado();
		// Zoom atual
		Range rangeDomain = grafico.getDomainRange();
		float rangeMax = (float) rangeDomain.getUpperBound();

		// Se menos de 1 segundo, aviso
		if (rangeMax - pontoSelecionado <= 1) {
			JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(), R.get("teladatalogger.msgcortemenos1s"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		int pos = tempoFrequencia.getPosicaoByTempo(pontoSelecionado);

		for (DataCanal dataCanal : log.getListaDados()) {
			dataCanal.cortarParaTras(pos);
		}


		// Recalcular o novo ponto de inicio
		float pontoInicial = log.getInformacao().getPontoInicial();
		float pontoFinal = log.getInformacao().getPontoFinal();

		// Converts the relative selection to absolute time; the following test is effectively
		// whether the selection was at or after the start.
		float pontoSelecionadoSemLargada = round(pontoSelecionado + pontoInicial);
		// O ponto selecionado foi depois do ponto inicial
		if (pontoInicial <= pontoSelecionadoSemLargada) {
			log.getInformacao().setPontoInicial(0);
			
			// Recalcular o fim da largada
			if (pontoFinal > 0) {
				// End 8.00 with selection 2.00 becomes 6.00.
				log.getInformacao().setPontoFinal(round(pontoFinal - pontoSelecionado));
			}
		}
		// O ponto selecionado foi antes do ponto inicial
		else {
			// Start 5.00 with selection -2.00 gives absolute 3.00 and a new start of 2.00.
			log.getInformacao().setPontoInicial(round(pontoInicial - pontoSelecionadoSemLargada));
		}

		criarTempoFrequencia();

		grafico.setTempoFrequencia(tempoFrequencia);
		graficoBarra.setTempoFrequencia(tempoFrequencia);

		grafico.popularDataset();
		graficoBarra.popularDataset();

		graficoBarra.atualizarGrafico();

		// Inseriu a marcacao de inicio da largada ?
		if (log.getInformacao().getPontoInicial() > 0) {
			grafico.marcarPontoInicial(log.getInformacao().getPontoInicial());
			graficoBarra.marcarPontoInicial(log.getInformacao().getPontoInicial());
		}
		if (log.getInformacao().getPontoFinal() != 0) {
			graficoBarra.marcarPontoFinal(log.getInformacao().getPontoFinal());
			grafico.marcarPontoFinal(log.getInformacao().getPontoFinal());
		}

		grafico.configurarSeries();

		float tempoMin = tempoFrequencia.getTempos()[0];

		// A cut after the start shifts the upper zoom bound left by the same amount; the view then
		// begins at the first remaining time, where the selection marker is also moved.
		if (pontoSelecionado > 0) {
			rangeMax -= pontoSelecionado;
		}

		grafico.setZoomRange(tempoMin, rangeMax);
		grafico.desenharControleLargada();

		grafico.moverMarkerSelecao(tempoMin);
	}

	/**
	 * Aumentar zoom
	 */
	public void aumentarZoom() {
		grafico.aplicarZoom(true);
	}

	/**
	 * Diminuir zoom
	 */
	public void diminuarZoom() {
		grafico.aplicarZoom(false);
	}

	/**
	 * Retirar o zoom
	 */
	public void removerZoom() {

		// Always shows the wait cursor, unlike aplicarRange, and uses the same queued update and
		// reset order.
		float[] tempos = tempoFrequencia.getTempos();
		// Menor e maior tempo
		float rangeMin = tempos[0];
		float rangeMax = tempos[tempos.length - 1];
		float finalRangeMin = rangeMin;
		float finalRangeMax = rangeMax;
		
		// Atualizar os graficos na thread de eventos
		new Thread(() -> {			
			try{
				TelaPrincipal.instance.getTela().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				SwingUtilities.invokeLater(() -> {
					grafico.setZoomRange(finalRangeMin, finalRangeMax);
					graficoBarra.setZoomRange(finalRangeMin, finalRangeMax);
				});
			}finally {
				SwingUtilities.invokeLater(() -> {
					TelaPrincipal.instance.getTela().setCursor(Cursor.getDefaultCursor());
				});
			}
		}).start();
	}

	/**
	 * Desenhar as tags no grafico
	 */
	public void desenharTags() {
		grafico.desenharTags();

		graficoBarra.desenharTags();
	}

	/**
	 * Desenhar controle de largada
	 */
	public void desenharControleLargada() {
		grafico.desenharControleLargada();
	}

	/**
	 * Desenhar controle de tracao
	 */
	public void desenharControleTracao() {
		grafico.desenharControleTracao();
	}

	/**
	 * Gerar tags automaticamente nas distancias fixas do canal de distancia
	 */
	public void gerarAutoTags() {

		// Needs the distance channel; without it the user is told and nothing changes.
		Optional<DataCanal> result = log.getListaDados().stream().filter(d -> d.getCanal().getId() == DataloggerEnum.H_TRACTION_DISTANCIA.getValue()).findFirst();
		if (!result.isPresent()) {
			JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(), R.get("teladatalogger.msgcanaldistanciapercnaopresente"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Distance thresholds in channel units; Float.MAX_VALUE is a sentinel no reading reaches.
		float pos[] = {0, 18.29f, 100, 201, 300, 402.5f, Float.MAX_VALUE};
		DataCanal dataCanal = result.get();

		float[] valores = dataCanal.getValores();

		// Starting on the sentinel means no tag is made until a zero reading resets p to 0.
		int p = pos.length - 1;
		List<Tag> tags = new ArrayList<>();

		DecimalFormat formatPos = new DecimalFormat("#,##0.##");

		// The scan starts at the sample for time 0, the start point.
		int posLargada = tempoFrequencia.getPosicaoByTempo(0);

		for (int i = posLargada; i < valores.length; i++) {

			if (valores[i] == 0) {
				p = 0;
			}

			if (valores[i] >= pos[p]) {

				int referencia = i;
				// A zero reading with p at 0 is skipped. The first nonzero reading afterwards
				// makes the start tag and moves p to 1.
				if (p == 0 && valores[i] == 0) {
					continue;
				}

				// Picks whichever of this sample or the previous one is closer to the threshold.
				// For threshold 100, readings 98 then 101 keep the current sample (2 vs 1), while
				// 99.5 then 103 take the previous one.
				if (i > 0) {

					float diferencaAtual = Math.abs(valores[i] - pos[p]);
					float diferencaAnterior = Math.abs(valores[i - 1] - pos[p]);
					if (diferencaAnterior < diferencaAtual) {
						referencia--;
					}
				}

				float tempo = tempoFrequencia.getTempos()[referencia];

				String nome;
				switch (p) {
				case 0:
					nome = R.get("teladatalogger.autotags.iniciopinheirinhopandoo");
					break;
				case 1:
					// Threshold 1 (18.29) gets its own label. The others show the threshold
					// through formatPos, e.g. 402.5 becomes "402.5 m", followed by the time.
					nome = String.format("60 %s (%.2f s)", R.get("teladatalogger.autotags.pes"), tempo);
					break;
				default:
					nome = String.format("%s m (%.2f s)", formatPos.format(pos[p]), tempo);
					break;
				}

				Tag tag = new Tag();
				tag.setPosicao(tempo);
				tag.setNome(nome);
				tags.add(tag);

				// At most one tag per sample, so several thresholds crossed at once are tagged on
				// the following samples. After 402.5, p rests on the sentinel until the next zero
				// starts a new run.
				if (p < pos.length - 1) {
					p++;
				}
			}
		}

		if (tags.size() > 0) {
			for (Tag tag : tags) {
				// Se ja existir, substituir pela nova
				log.getListaTags().removeIf(t -> t.getPosicao() == tag.getPosicao());

				log.getListaTags().add(tag);
			}

			log.getListaTags().sort((tag1, tag2) -> Float.compare(tag1.getPosicao(), tag2.getPosicao()));

			// Redesenhar as tags
			desenharTags();

			panelInfo.atualizarGradeTags();
		}
	}

	/**
	 * Marcar a tag atual
	 */
	public void marcarTag() {
		float pontoSelecionado = grafico.getPontoSelecionado();

		Tag tagSelecionada = null;

		// Primeiro ver se ja existe uma tag no ponto
		for (Tag tag : log.getListaTags()) {
			// Exact float match; if several tags share the time, the last one wins.
			if (tag.getPosicao() == pontoSelecionado) {
				tagSelecionada = tag;
			}
		}

		boolean novaTag = false;
		if (tagSelecionada == null) {
			novaTag = true;
			tagSelecionada = new Tag();
			tagSelecionada.setPosicao(pontoSelecionado);
		}

		TelaTagEdicao telaTagEdicao = new TelaTagEdicao(TelaPrincipal.instance.getTela(), tagSelecionada, log, tempoFrequencia);
		// Changes apply only when the dialog returns true. A new tag is added then, and an
		// existing one stays in the list in either case.
		if (telaTagEdicao.abrir()) {

			// Incluir se necessario
			if (novaTag) {
				log.getListaTags().add(tagSelecionada);
			}

			// Ordenar as tags
			log.getListaTags().sort((tag1, tag2) -> new Float(tag1.getPosicao()).compareTo(tag2.getPosicao()));

			// Redesenhar as tags
			desenharTags();

			panelInfo.atualizarGradeTags();
		}
	}

	public Log getLog() {
		return log;
	}

	public GraficoDatalogger getGrafico() {
		return grafico;
	}

	public GraficoDataloggerBarra getGraficoBarra() {
		return graficoBarra;
	}

	public TabLogPanel getPanel() {
		return panel;
	}

	public TempoFrequencia getTempoFrequencia() {
		return tempoFrequencia;
	}

	public boolean isAcompanharPonteiro() {
		return log.isAcompanharPonteiro();
	}

	public void setAcompanharPonteiro(boolean acompanharPonteiro) {
		// Keeps the log flag and the chart behaviour in step.
		log.setAcompanharPonteiro(acompanharPonteiro);
		grafico.setAcompanharPonteiro(acompanharPonteiro);
	}

	/**
	 * Calcular os tempos (GAP) das marchas 2 a 4
	 */
	public void calcularControleTracaoMarcha() {

		// The control list is read at index 0 and at indexes 1 to 3 below, and each entry at item
		// index 6, so it needs at least four entries with seven items each.
		if (log.getControleTracao() == null || log.getControleTracao().size() == 0) {
			return;
		}

		Optional<DataCanal> result = log.getListaDados().stream().filter(d -> d.getCanal().getId() == DataloggerEnum.H_TRACTION_ESTAGIO.getValue()).findFirst();
		if (!result.isPresent()) {
			return;
		}

		DataCanal canalTractionEstagio = result.get();


		int posInicial = tempoFrequencia.getPosicaoByTempo(0);

		// Localizar a troca das marchas e o seu tempo
		int posMarcha[] = {-1, -1, -1};

		float[] valores = canalTractionEstagio.getValores();

		boolean localizouMarcha = false;
		// Records the first sample from the start where the rounded stage reads 2, 3 or 4, and
		// stops once all three are found.
		for (int i = posInicial; i < valores.length; i++) {
			int marcha = Math.round(valores[i]);
			if (marcha >= 2 && marcha <= 4) {
				if (posMarcha[marcha - 2] == -1) {
					posMarcha[marcha - 2] = i;
					localizouMarcha = true;
				}
			}
			boolean todosPreenchidos = true;
			for (float val : posMarcha) {
				if (val == -1) {
					todosPreenchidos = false;
				}
			}
			if (todosPreenchidos) {
				break;
			}
		}

		// If no gear change is found at all, the stored gaps are left untouched.
		if (!localizouMarcha) {
			return;
		}
		// Primeira marcha, tempo do gap sera a somatoria do comando de desengate
		ControleTracaoMarcha controleTracao = log.getControleTracao().get(0);
		// Default gap for the next gear: the first-gear item 6 time plus one sample period.
		float faixaTempo = controleTracao.getItens().get(6).getTempo() + tempoFrequencia.getFracaoTempo();

		for (int marcha = 2; marcha <= 4; marcha++) {
			int pos = posMarcha[marcha - 2];
			controleTracao = log.getControleTracao().get(marcha - 1);
			// Se a marcha foi alterada
			if (pos != -1) {
				float tempo = tempoFrequencia.getTempos()[pos];
				controleTracao.setTempoGap(tempo);
			}
			// Se a marcha nao foi trocada, cravar o tempo calculado
			else {
				controleTracao.setTempoGap(faixaTempo);
			}

			// Aplicar tempo de engate
			faixaTempo = controleTracao.getTempoGap() + controleTracao.getItens().get(6).getTempo() + tempoFrequencia.getFracaoTempo();
		}
	}
	
	public void fechar() {
		panelInfo.fechar();
	}

	public File getArquivo() {
		return arquivo;
	}

	public int getVersao() {
		return versao;
	}

	public void setVersao(int versao) {
		this.versao = versao;
	}
	
	/**
	 * Rounds to two decimals HALF_UP through a BigDecimal of the exact double, as aplicarRange
	 * does for zoom bounds.
	 */
	private float round(double valor){
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).floatValue();
	}
}
