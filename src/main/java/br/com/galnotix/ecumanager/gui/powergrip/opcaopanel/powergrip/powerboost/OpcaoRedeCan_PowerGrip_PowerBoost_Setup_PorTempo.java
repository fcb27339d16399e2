/*
 * Shows a power boost curve as twelve time/pressure rows under a fixed zero-time start row, next
 * to an XY chart whose point 0 is the start row and whose points 1 to 12 are the rows.
 * criarPanelContent builds the fields first, so their arrays exist before the chart and listeners
 * use them. Editing a field redraws its chart point, and focusing a field highlights that point.
 * Editing a time pushes neighbouring times apart so they stay strictly increasing in 0.1 s steps.
 * eventoCarregar attaches the value triggers on its first call and then reapplies the time limits
 * and redraws every point.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorTempo extends PanelOpcao {

	private TxtDouble txtPressaoInicial;
	private JLabel[] lblEspaco;
	private JLabel[] lblPos, lblTempo, lblPressao;
	private TxtDouble[] txtTempo, txtPressao;
	private GraficoXY grafico;
	/**
	 * Set once the value triggers are attached, so repeated loads do not attach them again.
	 */
	private boolean eventosAdicionadosControles = false;

	public OpcaoRedeCan_PowerGrip_PowerBoost_Setup_PorTempo() {
		super(R.get("powergrip.op.powerboost.setup.caminho"), R.get("powergrip.op.powerboost.setup.title.portempo"), ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		lblPos = new JLabel[12];
		lblTempo = new JLabel[12];
		lblPressao = new JLabel[12];
		// One spacer sits between each pair of rows and none after the last, hence one fewer than
		// the rows.
		lblEspaco = new JLabel[lblPos.length - 1];
		txtTempo = new TxtDouble[lblPos.length];
		txtPressao = new TxtDouble[lblPos.length];

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
		builder.append(criarPanelTempoPressao());
		builder.append(criarPanelGraficos());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelGraficos() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "10dlu, pref"));
		builder.nextRow();
		builder.append(criarPanelGrafico());
		return builder.getPanel();
	}

	private JPanel criarPanelGrafico() {
		// Thirteen points hold the start row plus the twelve rows.
		grafico = new GraficoXY(13, R.get("powergrip.op.powerboost.setup.tempo") + " (s)", R.get("powergrip.op.powerboost.setup.pressao") + " (bar)",
				"#0.00", "#0.00", false);
		// Until eventoCarregar runs, points 0 to 11 sit at X = 1000, 2000 … 12000 with Y = 0.
		for (int i = 0; i < txtTempo.length; i++) {
			grafico.atualizarValorX(i, (i + 1) * 1000);
			grafico.atualizarValorY(i, 0.);
		}
		grafico.setColorLine(new Color(70, 130, 180));

		JPanel panel = grafico.getPanel();
		panel.setPreferredSize(new Dimension(650, 300));

		grafico.setIntervaloMakeXY(0.09, 0.04);
		return panel;
	}

	private JPanel criarPanelTempoPressao() {
		StringBuilder rowDefs = new StringBuilder();
		// Fourteen pairs of "pref, pref" give 28 rows, enough for the heading, the start row, the
		// twelve rows and the spacers between them.
		for (int i = 0; i < 14; i++) {
			rowDefs.append("pref, pref");
			if (i < 13)
				rowDefs.append(", ");
		}
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:30dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref",
				rowDefs.toString()));
		// The spacers are 3dlu tall, converted to pixels for this panel.
		int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
		JLabel lblEspacoInicial = new JLabel();
		lblEspacoInicial.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));

		builder.append("");
		builder.appendTitle(R.get("powergrip.op.powerboost.setup.tempo")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("powergrip.op.powerboost.setup.pressao")).setHorizontalAlignment(SwingConstants.CENTER);

		builder.append("");
		builder.append(lblEspacoInicial, 9);
		builder.append(R.get("powergrip.op.powerboost.setup.inicial"));
		builder.append(criarCampoTempoZero(), new JLabel("s"));
		builder.append(criarCampoPressaoInicial(), new JLabel("bar"));

		lblEspacoInicial = new JLabel();
		lblEspacoInicial.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
		builder.append(lblEspacoInicial, 9);

		for (int pos = 1; pos <= lblPos.length; pos++) {
			int i = pos - 1;
			lblPos[i] = new JLabel("#");
			lblTempo[i] = new JLabel("s");
			lblPressao[i] = new JLabel("bar");

			txtTempo[i] = criarCampoTempo(pos);
			txtPressao[i] = criarCampoPressao(pos);

			builder.append(lblPos[i]);
			builder.append(txtTempo[i], lblTempo[i]);
			builder.append(txtPressao[i], lblPressao[i]);

			if (pos < lblPos.length) {
				lblEspaco[i] = new JLabel();
				lblEspaco[i].setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
				builder.append(lblEspaco[i], 9);
			}
		}
		return builder.getPanel();
	}

	private TxtDouble criarCampoTempoZero() {
		// The start time always shows 0.00 and cannot be edited.
		TxtDouble txt = new TxtDouble(2, 2).format("0.00");
		txt.setEnabled(false);
		txt.setValue(0.);
		return txt;
	}

	private TxtDouble criarCampoPressaoInicial() {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0., 6.).setIncrDescr(0.05).setCampoMapa(MapaEnum.GERAL_POWER_BOOST_PRESSAO_INICIAL);
		txt.setGatilhoAteracaoValor(() -> {
			double valor = txtPressaoInicial.getValue();
			// The point is highlighted only while the user is editing this field, so load-time
			// changes leave the chart unmarked.
			if (FocusManager.getCurrentManager().getFocusOwner() == txtPressaoInicial)
				grafico.marcarValorY(0);
			grafico.atualizarValorY(0, valor);
		});

		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}

			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorY(0);
			}
		});
		txtPressaoInicial = txt;
		return txt;
	}

	private TxtDouble criarCampoTempo(int pos) {
		// Each row reserves 0.1 s per row before and after it, so all twelve times fit strictly
		// increasing between 0 and 20. For example, pos 1 allows 0 to 18.9 and pos 12 allows 1.1
		// to 20.
		double limiteInferior = 0.1 * (pos - 1);
		double limiteSuperior = 0.1 * (lblPos.length - pos);
		TxtDouble txt = new TxtDouble(2, 2).minMax(0. + limiteInferior, 20. - limiteSuperior).setIncrDescr(0.1).format("0.00")
				.setCampoMapa(MapaEnum.GERAL_POWER_BOOST_TEMPO, pos - 1);

		txtTempo[pos - 1] = txt;

		// Only time fields get arrow-key navigation.
		adicionarEventoSetasFoco(txt);

		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}

			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorX(pos);
			}
		});
		return txt;
	}

	private TxtDouble criarCampoPressao(int pos) {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0., 6.).setIncrDescr(0.05).setCampoMapa(MapaEnum.GERAL_POWER_BOOST_PRESSAO, pos - 1);

		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}

			@Override
			public void focusGained(FocusEvent e) {
				grafico.marcarValorY(pos);
			}
		});
		txtPressao[pos - 1] = txt;
		return txt;
	}

	/**
	 * Left arrow with the caret at the start moves focus to the previous component. Right arrow
	 * with the caret at the end moves it to the next one. Otherwise the key only moves the caret.
	 */
	private void adicionarEventoSetasFoco(TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();

				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0)
					focusManager.focusPreviousComponent();
				else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length())
					focusManager.focusNextComponent();
			}
		});
	}

	private void adicionarEventoAtualizacaoValores() {
		for (int i = 0; i < txtTempo.length; i++) {
			int pos = i + 1;
			txtTempo[i].setGatilhoAteracaoValor(() -> {
				TxtDouble txt = txtTempo[pos - 1];
				double valor = txt.getValue();
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
				// Neighbours are shifted only for user edits, so values written programmatically
				// do not cascade.
				if (temFoco)
					tratarAlteracaoValoresTempo(pos);

				// atualiza valor do grafico
				grafico.atualizarValorX(pos, valor);
				if (temFoco)
					grafico.marcarValorX(pos);
			});
		}

		for (int i = 0; i < txtPressao.length; i++) {
			int pos = i + 1;
			txtPressao[i].setGatilhoAteracaoValor(() -> {
				TxtDouble txt = txtPressao[pos - 1];
				double valor = txt.getValue();

				// atualiza valor no grafico
				grafico.atualizarValorY(pos, valor);
				if (FocusManager.getCurrentManager().getFocusOwner() == txt)
					grafico.marcarValorY(pos);
			});
		}
	}

	/**
	 * Walks outward from the edited row. Earlier times are pushed below it and later times above
	 * it, 0.1 s apart. Example: times 1.0, 2.0, 3.0 with row 2 set to 3.5 leave row 1 alone and
	 * move row 3 to 3.6. Each compares against the value just kept or written, so a push can
	 * ripple to the end of the list.
	 */
	private void tratarAlteracaoValoresTempo(int pos) {
		double valorAtual = txtTempo[pos - 1].getValue();
		double valorAnterior = valorAtual;

		for (int i = pos - 2; i >= 0; i--) {
			double valor = txtTempo[i].getValue();
			if (valor >= valorAnterior) {
				valor = round(valorAnterior - 0.1);
				try {
					// Triggers are suspended so this write does not start another cascade. The
					// finally block re-enables them even if setValue throws.
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}

		valorAnterior = valorAtual;
		for (int i = pos; i < txtTempo.length; i++) {
			double valor = txtTempo[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + 0.1);
				try {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}

		// Redraws only the other visible rows, the later ones first and then the earlier ones.
		for (int i = txtTempo.length - 1; i >= pos; i--)
			if (txtTempo[i].isVisible()) {
				grafico.atualizarValorX(i + 1, txtTempo[i].getValue());
			}
		for (int i = 0; i < pos - 1; i++)
			if (txtTempo[i].isVisible()) {
				grafico.atualizarValorX(i + 1, txtTempo[i].getValue());
			}
	}

	private void tratarMinMaxTempoTroca() {
		// All twelve rows count as visible here.
		int posVisivel = txtTempo.length - 0;

		grafico.atualizarValorX(0, 0.);
		grafico.atualizarValorY(0, txtPressaoInicial.getValue());

		for (int i = 0; i < txtTempo.length; i++) {
			int pos = i + 1;
			// Unlike criarCampoTempo, the lower limit starts at 0.1 for pos 1, keeping row 1 above
			// the fixed 0.00 start time. Example: pos 1 gets 0.1 to 18.9 and pos 12 gets 1.2 to
			// 20.
			double limiteInferior = 0.1 * pos;
			double limiteSuperior = 20. - (0.1 * (posVisivel - pos));
			txtTempo[i].minMax(limiteInferior, limiteSuperior);
			// Each value is written back after its limits change.
			txtTempo[i].setValue(txtTempo[i].getValue());

			grafico.atualizarValorX(i + 1, txtTempo[i].getValue());
			grafico.atualizarValorY(i + 1, txtPressao[i].getValue());
		}
	}

	@Override
	public void eventoCarregar() {
		// The triggers are attached here rather than at construction, and the flag stops them from
		// being added on later loads.
		if (!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		// The chart is cleared before tratarMinMaxTempoTroca redraws all thirteen points from the
		// current fields.
		grafico.limparValoresGrafico();
		tratarMinMaxTempoTroca();
	}

	private double round(double valor) {
		// Adding or subtracting 0.1 leaves binary noise, so the result is rounded half-up to two
		// decimals. Example: 0.1 + 0.2 gives 0.30000000000000004, which becomes 0.3.
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
