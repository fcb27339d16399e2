/*
 * Shows a table and a 3D area chart of injection time for bank A's load map, corrected by the RPM
 * correction table. criarModelECalculos builds a grid of load points (throttle or pressure) by RPM
 * points, where each cell is the base time times (1 + correction/100). Axis preferences from
 * EixoMapa3dLoader may then transpose the grid and reverse its row order. eventoCarregar sets the
 * title and number format. Only while the chart panel is displayable does it recompute the grid,
 * recreate the chart and hand the same arrays and chart to the table. The chart component is
 * attached asynchronously: a background thread waits, then adds it on the Swing event thread.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
import br.com.galnotix.ecumanager.gui.chart.area.GraficoArea;
import br.com.galnotix.ecumanager.gui.chart.area.table.FixedColumnTable;
import br.com.galnotix.ecumanager.gui.control.VerticalLabelUI;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.EixoMapa3dLoader;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OpcaoMapInjecao_BancadaAxRpm extends PanelOpcao {

	private FixedColumnTable table;
	private JLabel lblEixoHorizontal;
	private JLabel lblEixoVertical;

	/**
	 * Axis number formats and integer flags; they are swapped together with the axis labels when
	 * the axes are transposed.
	 */
	private String formatoEixoHorizontal;
	private String formatoEixoVeritical;
	private boolean horizontalInteiro;
	private boolean verticalInteiro;

	/**
	 * Serializes clearing the chart panel and unloading the chart between criarECarregarGrafico
	 * and eventoFechar.
	 */
	private final Object lockGrafico = new Object();
	private JPanel panelGrafico;
	private GraficoArea grafico;
	/**
	 * colunas and linhas are the axis header values and valores is indexed [row][column]. All
	 * three are rebuilt on each displayable eventoCarregar.
	 */
	private double[] colunas;
	private double[] linhas;
	private double[][] valores;
	private String rotuloX;
	private String rotuloY;
	private String rotuloZ;
	/**
	 * Decimals shown on the Z axis; eventoCarregar sets 2 or 3 from the ECU model before the chart
	 * is built.
	 */
	private int qtdCasasDecimaisEixoZ = 3;

	public OpcaoMapInjecao_BancadaAxRpm() {
		super(R.get("op.azul.bancadaaxrpm.caminho"), R.get("op.azul.bancadaaxrpm.title"), ItemOpcaoCor.AZUL);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 4dlu, pref", "fill:pref:grow"));

		builder.append(criarPanelTable());
		builder.append(criarPanelGrafico());

		builder.border(Borders.DIALOG);

		setIs3DChart(true);
		// The new panel is not yet inside a window here, so isDisplayable is false and this call
		// only applies the title and number format.
		eventoCarregar();

		return builder.getPanel();
	}

	private JPanel criarPanelTable() {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("fill:pref, 4dlu, fill:pref:grow", "fill:pref, 4dlu, fill:pref:grow");

		JPanel panel = new JPanel(layout);
		panel.add(criarLabelEixoHorizontal(), cc.xy(3, 1));
		panel.add(criarLabelEixoVertical(), cc.xy(1, 3));
		panel.add(new JScrollPane(criarTable().getScrollPane()), cc.xy(3, 3));

		return panel;
	}

	private JLabel criarLabelEixoHorizontal() {
		lblEixoHorizontal = new JLabel();

		return lblEixoHorizontal;
	}

	private JLabel criarLabelEixoVertical() {
		lblEixoVertical = new JLabel();
		lblEixoVertical.setUI(new VerticalLabelUI(false));
		lblEixoVertical.setHorizontalAlignment(SwingConstants.RIGHT);

		return lblEixoVertical;
	}

	private FixedColumnTable criarTable() {
		table = new FixedColumnTable("#,##0.00");
		// A reload requested by the table reruns eventoCarregar, recomputing the grid and
		// recreating the chart.
		table.setEventoRecarregar(this::eventoCarregar);

		return table;
	}

	private void criarModelECalculos() {
		List<double[]> itens = new ArrayList<>();
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];

		// Before any transposition, the RPM points are always the columns.
		List<LimiterItem> limiteRpm = new RpmLimiter().getItens();

		rotuloY = "";
		switch (modoOperacao) {
		case ASPIRADO_TPS:
			List<LimiterItem> limiteTps = new TpsLimiter().getItens();

			int qtdLimite = limiteTps.size();
			linhas = new double[qtdLimite];
			for (int i = 0; i < qtdLimite; i += 1) {
				double[] linha = new double[limiteRpm.size()];
				linhas[i] = limiteTps.get(i).getValor();
				// Base time read from bank A's throttle map at this limiter's position.
				double valorTps = (double) motorMapa.get(MapaEnum.B0_INJ_TPS_A, limiteTps.get(i).getPosicao());

				int qtdLimiteRpm = limiteRpm.size();
				for (int j = 0; j < qtdLimiteRpm; j += 1) {
					double valorCorrecaoRpm = (double) motorMapa.get(MapaEnum.B1_INJ_CORR_RPM, limiteRpm.get(j).getPosicao());
					// The correction is a percentage. A base of 4.000 ms with a correction of 10
					// gives 4.400 ms; with -5 it gives 3.800 ms.
					double valorCorrigido = (valorTps + (valorTps * (valorCorrecaoRpm / 100.000)));

					linha[j] = valorCorrigido;
				}

				itens.add(linha);
			}

			// The quoted '%' is a literal in DecimalFormat, so 50 prints as "50%" instead of being
			// multiplied by 100.
			formatoEixoVeritical = "0'%'";
			verticalInteiro = true;
			lblEixoVertical.setText(R.get("op.azul.bancadaaxrpm.tabela.tps"));
			rotuloY = R.get("op.azul.bancadaaxrpm.grafico.tps");
			break;

		case ASPIRADO_MAP:
		case TURBO_MAP:
			List<LimiterItem> limiteMap = new BarLimiter().getItens();

			qtdLimite = limiteMap.size();
			linhas = new double[qtdLimite];
			for (int i = 0; i < qtdLimite; i += 1) {
				double[] linha = new double[limiteRpm.size() + 1];
				linhas[i] = limiteMap.get(i).getValor();
				double valorMap = (double) motorMapa.get(MapaEnum.B0_INJ_MAP_A, limiteMap.get(i).getPosicao());

				int qtdLimiteRpm = limiteRpm.size();
				for (int j = 0; j < qtdLimiteRpm; j += 1) {
					double valorCorrecaoRpm = (double) motorMapa.get(MapaEnum.B1_INJ_CORR_RPM, limiteRpm.get(j).getPosicao());
					double valorCorrigido = (valorMap + (valorMap * (valorCorrecaoRpm / 100.000)));

					linha[j] = valorCorrigido;
				}

				itens.add(linha);
			}

			formatoEixoVeritical = "#,##0.00";
			verticalInteiro = false;
			lblEixoVertical.setText(R.get("op.azul.bancadaaxrpm.tabela.map"));
			rotuloY = R.get("op.azul.bancadaaxrpm.grafico.map");
			break;
		}

		lblEixoHorizontal.setText(R.get("op.azul.bancadaaxrpm.tabela.rpm"));
		horizontalInteiro = true;
		formatoEixoHorizontal = "#,##0";

		colunas = new double[limiteRpm.size()];
		for (int i = 0; i < colunas.length; i += 1) {
			colunas[i] = limiteRpm.get(i).getValor();
		}

		// Copies the rows into a rectangular array with one column per RPM point, keeping the load
		// order of the limiter.
		valores = new double[linhas.length][colunas.length];
		for (int l = 0; l < linhas.length; l += 1) {
			for (int c = 0; c < colunas.length; c += 1) {
				valores[l][c] = itens.get(l)[c];
			}
		}

		rotuloX = "rpm";
		rotuloZ = "ms";

		// Trata o grafico conforme as configuracoes
		EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
		// Loads the axis preferences read by the two switches below.
		eixoLoader.processar();
		switch (eixoLoader.getCampoEixoHorizontal()) {
		// When the load axis goes horizontal, labels, formats, integer flags and headers are
		// swapped and the grid is transposed. For example, 2 loads by 3 RPM points becomes 3 by 2.
		case EIXO_MAP_TPS:
			String temp = rotuloX;
			rotuloX = rotuloY;
			rotuloY = temp;

			temp = lblEixoHorizontal.getText();
			lblEixoHorizontal.setText(lblEixoVertical.getText());
			lblEixoVertical.setText(temp);

			temp = formatoEixoHorizontal;
			formatoEixoHorizontal = formatoEixoVeritical;
			formatoEixoVeritical = temp;

			double[][] tempVal = new double[colunas.length][linhas.length];
			for (int l = 0; l < linhas.length; l += 1) {
				for (int c = 0; c < colunas.length; c += 1) {
					tempVal[c][l] = valores[l][c];
				}
			}
			valores = tempVal.clone();

			double[] tempHeaders = linhas;
			linhas = colunas.clone();
			colunas = tempHeaders.clone();

			boolean tempB = horizontalInteiro;
			horizontalInteiro = verticalInteiro;
			verticalInteiro = tempB;
			break;
		}

		// Descending order reverses the row headers and the row arrays in the same way, so each
		// header still matches its row. With 5 rows, it swaps 0 and 4 and 1 and 3, and row 2 stays
		// put.
		switch (eixoLoader.getOrdemEixoVertical()) {
		case DECRESCENTE:
			// Invertendo a ordem das linhas.
			for (int i = 0; i < linhas.length / 2; i += 1) {
				double temp1 = linhas[i];
				linhas[i] = linhas[linhas.length - 1 - i];
				linhas[linhas.length - 1 - i] = temp1;
			}

			for (int i = 0; i < valores.length / 2; i += 1) {
				double[] temp2 = valores[i];
				valores[i] = valores[valores.length - 1 - i];
				valores[valores.length - 1 - i] = temp2;
			}
			break;

		}
	}

	private JPanel criarPanelGrafico() {
		FormLayout layout = new FormLayout("fill:450px", "fill:450px");
		panelGrafico = new JPanel(layout);
		panelGrafico.setDoubleBuffered(true);
		panelGrafico.setPreferredSize(new Dimension(450, 450));

		return panelGrafico;
	}

	/**
	 * The old chart is removed and unloaded under the lock, the new chart is built on the calling
	 * thread, and its component is added later by the worker thread.
	 */
	private synchronized void criarECarregarGrafico() {
		synchronized (lockGrafico) {
			panelGrafico.removeAll();

			if (grafico != null) {
				grafico.descarregar();
			}
		}

		grafico = new GraficoArea(valores, linhas, colunas, rotuloX, rotuloY, rotuloZ, qtdCasasDecimaisEixoZ, 1.7, -0.4);
		// A tick setting of 0 is used for integer axes and 2 otherwise.
		grafico.setarTickEixoX(horizontalInteiro ? 0 : 2);
		grafico.setarTickEixoY(verticalInteiro ? 0 : 2);

		// Iniciando Thread
		new Thread(() -> {
			// Dormindo a thread por 200 millis
			try {
				// The worker waits 200 ms before asking the chart for its component. A null
				// component means nothing is attached.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Skips attaching if the option's panel has left the window during the wait.
			if (getPanel().isDisplayable()) {
				// grafico is read when the thread wakes, not when it started, so a chart replaced
				// during the wait is the one attached.
				final Component component = grafico.getComponent();
				if (component != null) {
					// Panel changes are queued on the Swing event thread.
					SwingUtilities.invokeLater(() -> {
						CellConstraints cc = new CellConstraints();

						panelGrafico.add(component, cc.xy(1, 1));
						panelGrafico.updateUI();
						TelaPrincipal.instance.atualizarTabs();

						// Focus is cleared, then requested for the table in a later event-thread
						// pass, so the table ends up with keyboard focus after the chart is
						// inserted.
						FocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
						FocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();
						SwingUtilities.invokeLater(() -> table.getTable().requestFocus());
					});
				}
			}
		}).start();
	}

	@Override
	public void eventoCarregar() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
		ModeloECU modeloECU = motorMapa.getModeloECU();

		// The title depends on whether bank B runs independently.
		if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
			setTitulo(R.get("op.azul.bancadaaxrpm.title"));
		} else {
			setTitulo(R.get("op.azul.bancadaaxrpm.bancada"));
		}

		// Three models use two decimals in the table and on the Z axis, and every other model uses
		// three.
		switch (modeloECU) {
		case FUEL_INJECT:
		case POWER_INJECT:
		case POWER_INJECT_LCD:
			table.setFormato("#,##0.00");
			qtdCasasDecimaisEixoZ = 2;
			break;

		default:
			table.setFormato("#,##0.000");
			qtdCasasDecimaisEixoZ = 3;
			break;
		}

		// Atualizar gráfico e tabela
		if (panelGrafico.isDisplayable()) { // Otimiza do carregar quando não está visível
			// The order matters: the arrays must exist before the chart is built, and the table
			// receives those same arrays and the new chart instance.
			criarModelECalculos();
			criarECarregarGrafico();
			table.setValores(colunas, linhas, valores, grafico, formatoEixoHorizontal, formatoEixoVeritical);
		}
	}

	@Override
	public void eventoFechar() {
		// Closing detaches the chart component and unloads the chart under the same lock used when
		// it is recreated.
		if (grafico != null) {
			synchronized (lockGrafico) {
				panelGrafico.removeAll();
				grafico.descarregar();
			}
		}
	}
}
