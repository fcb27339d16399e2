/*
 * Edits the 16-point TPS or MAP axis of a custom 3D map. Each point has a numeric field and a
 * point on an XY chart. The mode is read from the engine map: with ASPIRADO_TPS the values are
 * throttle percentages in steps of 0.5, and otherwise they are MAP pressures in bar in steps of
 * 0.05. eventoCarregar turns the stored integers into field values, sets a per-field range so the
 * axis stays increasing, and attaches the change triggers once. salvarDadosDoMapa converts the
 * values back to integers. When the user edits a field, the fields before and after it are pushed
 * so they stay at least one increment apart.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.mapa3d.CalculoEixoMapa3d;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoConfigMod_EixoMapTps3d extends PanelOpcao {

	private TxtDouble[] txtFaixa;
	private GraficoXY grafico;
	/**
	 * Set by carregarModoOperacao; it decides the field formats, the unit labels, the ranges and
	 * the conversions to and from the map.
	 */
	private boolean modoOperacaoTps;
	private double incremento;
	/**
	 * Guards adicionarEventoAtualizacaoValores so that repeated eventoCarregar calls do not attach
	 * a second trigger to each field.
	 */
	private boolean eventosAdicionadosControles = false;

	public OpcaoConfigMod_EixoMapTps3d() {
		super(R.get("op.violeta.eixomaptps3d.caminho"), R.get("op.violeta.eixomaptps3d.title"), ItemOpcaoCor.VIOLETA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// The array and the mode must exist before the chart and the fields are built, because
		// both read txtFaixa.length and modoOperacaoTps.
		txtFaixa = new TxtDouble[16];

		carregarModoOperacao();

		DefaultFormBuilder builder2Col = new DefaultFormBuilder(new FormLayout("left:pref"));
		builder2Col.append(criarPanelGrafico());
		builder2Col.append(criarBotaoAjusteAutomatico());

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
		builder.append(criarPanelDados());
		builder.append(builder2Col.getPanel());
		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	private JPanel criarPanelGrafico() {
		String titulo;
		String formato;
		if (modoOperacaoTps) {
			titulo = R.get("op.violeta.eixomaptps3d.grafico.tps");
			formato = "#0.0";
		} else {
			titulo = R.get("op.violeta.eixomaptps3d.grafico.map");
			formato = "#0.00";
		}
		
		grafico = new GraficoXY(txtFaixa.length, R.get("op.violeta.eixomaptps3d.grafico.posicao"), 
				titulo, "#0", formato, false);
		grafico.iniciarDesdeZeroX(false);
		
		JPanel panel = grafico.getPanel();
		panel.setPreferredSize(new Dimension(500, 300));

		grafico.setIntervaloMakeXY(0.9, 0.09);

		// X runs from 1 to 16 to match the "#n" field labels; the Y values are replaced by
		// eventoCarregar.
		for (int i = 0; i < txtFaixa.length; i++) {
			grafico.atualizarValorX(i, i + 1);
			grafico.atualizarValorY(i, 100000.0);
		}

		return panel;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref"));
		builder.append("");
		builder.appendTitle(R.get(modoOperacaoTps? "op.violeta.eixomaptps3d.tps":"op.violeta.eixomaptps3d.map")).setHorizontalAlignment(JLabel.CENTER);
		builder.nextRow();

		for (int pos = 1; pos <= txtFaixa.length; pos++) {
			builder.append(
					String.format("#%d", pos), 
					criarCampo(pos),
					new JLabel(modoOperacaoTps? "%" : "bar"));
		}
		
		return builder.getPanel();
	}

	private JButton criarBotaoAjusteAutomatico() {
		JButton botao = new JButton(R.get("op.violeta.eixorpm3d.ajusteauto"));
		botao.setMnemonic(R.getChar("op.violeta.eixorpm3d.ajusteauto_key"));
		botao.setIcon(new ImageIcon(this.getClass().getResource("/images/config_canal_small.png")));
		// ajustarEixo is queued on the event thread instead of running inside the click handler.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::ajustarEixo));
		return botao;
	}

	private TxtDouble criarCampo(int pos) {
		TxtDouble txt;
		if (modoOperacaoTps) 
			txt = new TxtDouble(3, 1)
				.minMax(0, 100)
				.setIncrDescr(0.5)
				.format("#0.0").setNaoGravaNoMapa();
		else 
			txt = new TxtDouble(1, 2)
				.minMax(-2, 10)
				.setIncrDescr(0.05)
				.format("#0.00").setNaoGravaNoMapa();
		
		txtFaixa[pos - 1] = txt;
		// The last point is not editable; eventoCarregar always forces it to the axis limit.
		if (pos == txtFaixa.length) {
			txt.setEnabled(false);
		}
		
		adicionarEventoSetasFoco(txt);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Chart indexes are zero-based, while pos runs from 1 to 16.
				grafico.marcarValorX(pos - 1);
			}
			
			@Override
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});
		
		return txt;
	}

	private void adicionarEventoSetasFoco(TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();
				// The arrow keys move to the neighbouring field only when the caret is already at
				// the start or end of the text, so the cursor can still move inside the text.
				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0)
					focusManager.focusPreviousComponent();
				else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length())
					focusManager.focusNextComponent();
			}
		});
	}

	// força para os valores não ficarem para trás ou a frente
	private void tratarAlteracaoValoresRotacao(int pos) {
		// pos is 1-based. Example in TPS mode: field 3 is set to 20.0 while fields 1 and 2 hold
		// 19.5 and 20.0. Field 2 becomes 19.5, then field 1 becomes 19.0.
		double valorAtual = txtFaixa[pos - 1].getValue();

		double valorAnterior = valorAtual;
		for (int i = pos - 2; i >= 0; i--) {
			double valor = txtFaixa[i].getValue();
			if (valor >= valorAnterior) {
				valor = round(valorAnterior - incremento);
				try {
					// Turning off the change trigger stops setValue from calling back into this
					// cascade for each neighbour; finally turns it back on even if setValue
					// throws.
					txtFaixa[i].setExecutarGatilhoAlteracaoValores(false);
					txtFaixa[i].setValue(valor);
				} finally {
					txtFaixa[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}

			valorAnterior = valor;
		}

		valorAnterior = valorAtual;
		for (int i = pos; i < txtFaixa.length; i++) {
			double valor = txtFaixa[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + incremento);
				try {
					txtFaixa[i].setExecutarGatilhoAlteracaoValores(false);
					txtFaixa[i].setValue(valor);
				} finally {
					txtFaixa[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}

		// The chart is refreshed for every point except pos itself, which the calling trigger
		// updates.
		for (int i = txtFaixa.length - 1; i >= pos; i--)
			grafico.atualizarValorY(i, txtFaixa[i].getValue());

		for (int i = 0; i < pos - 1; i++)
			grafico.atualizarValorY(i, txtFaixa[i].getValue());
	}

	private void ajustarEixo() {
		CalculoEixoMapa3d calculoEixo = new CalculoEixoMapa3d();
		
		double[] valores = calculoEixo.getEixoMapTps();
		// valores is indexed straight into txtFaixa, so it may hold at most 16 entries. Each
		// setValue fires the field's trigger, which updates the chart.
		for (int i = 0; i < valores.length; i++) {
			txtFaixa[i].setValue(valores[i]);
		}
	}

	private double round(double valor) {
		// Rounds to two decimals, half up. This removes binary noise such as 0.05 * 3 =
		// 0.15000000000000002.
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * posicao is zero-based, unlike the pos used elsewhere.
	 */
	public void setarNoControle(int posicao) {
		SwingUtilities.invokeLater(() -> txtFaixa[posicao].requestFocus());
	}

	private void adicionarEventoAtualizacaoValores() {
		for (int i = 0; i < txtFaixa.length; i++) {
			final int pos = i + 1;
			txtFaixa[i].setGatilhoAteracaoValor(() -> {
				double valor = txtFaixa[pos - 1].getValue();

				// Only the field that owns focus cascades to its neighbours. Programmatic setValue
				// calls during loading or auto adjust only update that field's chart point.
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txtFaixa[pos - 1];

				if (temFoco)
					tratarAlteracaoValoresRotacao(pos);

				grafico.atualizarValorY(pos - 1, valor);
				
				if (temFoco)
					grafico.marcarValorY(pos - 1);
			});
		}
	}

	private void carregarModoOperacao() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The stored configuration value is used as the ordinal of ModoOperacaoEnum.
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
		modoOperacaoTps = modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS;
		
		if (modoOperacaoTps)
			incremento = 0.5;
		else
			incremento = 0.05;
	}
	
	public List<Double> getValores() {
		List<Double> lista = new ArrayList<>();
		for (TxtDouble txt : txtFaixa) {
			lista.add(txt.getValue());
		}
		return lista;
	}

	@Override
	public void salvarDadosDoMapa() {
		super.salvarDadosDoMapa();
		
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Inverse of the conversion in eventoCarregar. TPS 50.0% gives 50.0 * 10 / 5 = 100. MAP
		// 1.00 bar gives (100 + 100) / 5 = 40. The cast drops any fraction left after rounding.
		for (int i = 0; i < txtFaixa.length; i++) {
			int valor;
			if (modoOperacaoTps)
				valor = (int) round(txtFaixa[i].getValue() * 10 / 5);
			else
				valor = (int) round((txtFaixa[i].getValue() * 100 + 100) / 5);
			
			motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, valor, i);
		}
	}

	@Override
	public void eventoCarregar() {
		if (!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		
		// recarrega o modo de operação para saber se é TPS ou MAP para definir o incremento
		carregarModoOperacao();
		
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();
		for (int i = 0; i < txtFaixa.length; i++) {
			int valorMapa = (int) motorMapa.get(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, i, false);
			// The matching value from the based map becomes the field's initial value.
			int valorBased = (int) motorBasedMapa.get(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, i, false);
			
			double valor, valorInicial;
			if (modoOperacaoTps) {
				// Stored units are steps of 0.5%: raw 100 gives 50.0%. For MAP, (raw * 5 - 100) /
				// 100 gives bar, so raw 40 gives 1.00 and raw 0 gives -1.00.
				valor = round(valorMapa * 5 / 10.0);
				valorInicial = round(valorBased * 5 / 10.0);
			} else {
				valor = round((valorMapa * 5 - 100) / 100.0);
				valorInicial = round((valorBased * 5 - 100) / 100.0);
			}
			
			txtFaixa[i].setValorInicial(valorInicial);
			txtFaixa[i].setValue(valor);
		}

		double limite;
		if (modoOperacaoTps) {
			limite = 100;
		} else {
			// In MAP mode the top of the axis comes from the map's flash limit setting.
			limite = (Double) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);
		}
		
		for (int i = 0; i < txtFaixa.length; i ++) {
			// a posição inicial avança um incremento por índice
			double posInicial;
			if (modoOperacaoTps)
				posInicial = round(incremento * i);
			else
				posInicial = round(incremento * i - 1);
			// faz a posição final ficar para trás de acordo com o seu índice na lista. Em resumo, o valor da frente tem que ser maior em 1 incremento
			double posFinal = round(limite - ((txtFaixa.length - 1) - i) * incremento); 
			
			txtFaixa[i].carregarValorMapa();
			txtFaixa[i].minMax(posInicial, posFinal);

			// Reads the value back after carregarValorMapa and minMax, so the chart shows what the
			// field holds at this point.
			grafico.atualizarValorY(i, txtFaixa[i].getValue());
		}
		
		// o último sempre recebe o limite
		txtFaixa[txtFaixa.length-1].setValue(limite);		
	}
}
