/*
 * Builds the options panel for up to four booster solenoids and binds each control to a MapaEnum
 * map field through setCampoMapa. Changing the booster count or the activation mode narrows the
 * burnout field and queues tratarBoosterTempoVelocidade. That method shows, hides and re-ranges
 * the per-booster time or speed rows. Editing a visible, focused time or speed field pushes its
 * neighbours so the four values stay strictly increasing. On the panel's events the speed mode is
 * enabled or disabled by ECU model, and on load the rows are refreshed and the times reordered.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.SolenoideBoosterModoEnum;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoFuncEsp_SolenoidesBooster extends PanelOpcao {

	private TxtInt txtNumBooster;
	private TxtInt txtBoosterUsadoBornout;
	private ComboCampo cboBoosterAcionadoPor;
	private ComboCampo cboManterBoosterAnterior;
	private TxtInt txtTemperaturaMinima;
	private ComboCampo cboTpsSolto;
	/**
	 * Each array holds one entry per booster row, at index position minus one; the entries are
	 * filled while the content panel is built and later toggled by tratarBoosterTempoVelocidade.
	 */
	private JLabel[] lblBoosterDesc;
	private JLabel[] lblBoosterUnidade;
	private JLabel[] lblBoosterEspaco;
	private JPanel[] panelBooster;
	private TxtDouble[] txtTempo;
	private TxtInt[] txtVelocidade;

	public OpcaoFuncEsp_SolenoidesBooster() {
		super(R.get("op.laranja.solenoidesbooster.caminho"),
				R.get("op.laranja.solenoidesbooster.title"),
				ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		//inicializando vetores
		txtTempo = new TxtDouble[4];
		// The arrays must exist before the row loop, because the field factory methods write into
		// them by position.
		txtVelocidade = new TxtInt[4];
		lblBoosterDesc = new JLabel[4];
		lblBoosterUnidade = new JLabel[4];
		lblBoosterEspaco = new JLabel[4];
		panelBooster = new JPanel[4];
		// Columns are label, gap, field, gap and a 42dlu unit column; rows append a label with a
		// field on its own line, or span the field over three columns.
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:pref, 4dlu, pref, 4dlu, 42dlu"));

		builder.append(R.get("op.laranja.solenoidesbooster.numerobooster"), criarCampoNumBooster(), true);
		builder.append(R.get("op.laranja.solenoidesbooster.boosterusadoburnout"), criarCampoBoosterUsadoBurnout(), true);
		builder.append(R.get("op.laranja.solenoidesbooster.boosteracionadopor"), criarComboBoosterAcionadoPor(), 3);
		builder.append(R.get("op.laranja.solenoidesbooster.manterboosteranterior"), criarComboManterBoosterAnterior(), 3);

		// With a zero line gap, the spacing between booster rows comes only from the margin
		// labels, which are hidden along with their row so hidden boosters leave no empty gap.
		builder.lineGapSize(Sizes.ZERO);
		builder.append(getLabelMargin(builder), 5);

		//criando campos tempo e velocidade de cada válvula
		for (int pos=1; pos<=4; pos++) {
			JLabel lblDesc = new JLabel(String.format(R.get("op.laranja.solenoidesbooster.booster"), pos));
			JLabel lblUnid = new JLabel("s");
			JLabel lblEspaco = getLabelMargin(builder);
			// The unit starts as seconds and is switched to km/h in speed mode.
			builder.append(lblDesc, criarPanelCampoBoosterTempoVelocidade(pos), lblUnid);
			builder.append(lblEspaco, 5);
			//inserindo labels nos vetores
			lblBoosterDesc[pos-1] = lblDesc;
			lblBoosterUnidade[pos-1] = lblUnid;
			lblBoosterEspaco[pos-1] = lblEspaco;
		}


		builder.append(R.get("op.laranja.solenoidesbooster.temperaturaminima"), criarCampoTemperaturaMinima(), new JLabel("ºC"));

		// Restores a three-dialog-unit gap for the rows after the booster block.
		builder.lineGapSize(Sizes.DLUX3);

		builder.append(R.get("op.laranja.solenoidesbooster.desligartps"), criarComboTpsSolto(), 3);

		builder.append(criarPanelAvisoSomenteMotorEmFuncionamento(), 5);

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelCampoBoosterTempoVelocidade(int pos) {
		// Time and speed fields share one cell; tratarBoosterTempoVelocidade shows at most one of
		// them.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, pref, pref"));
		builder.append(criarCampoBoosterTempo(pos),
				criarCampoBoosterVelocidade(pos));
		JPanel panel = builder.getPanel();
		//inserindo panel no vetor de panels
		panelBooster[pos-1] = panel;
		return panel;
	}

	/**
	 * Cria uma label vazia para servir de margem entre os campos das opções
	 */
	private JLabel getLabelMargin(DefaultFormBuilder builder) {
		// Converts three horizontal dialog units to pixels for the panel's font and uses that as
		// both width and height.
		int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
		JLabel lbl = new JLabel();
		lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
		return lbl;
	}

	private TxtInt criarCampoNumBooster() {
		// The range 0 to 4 matches the four booster rows built in the content panel.
		txtNumBooster = new TxtInt(1)
				.minMax(0, 4)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.B1_BOOSTER_QTDE);
		// The burnout limit is updated at once, while the row refresh is queued with invokeLater
		// so it runs after the current event has finished.
		txtNumBooster.setGatilhoAteracaoValor(() -> {
			tratarCampoBoosterUsadoBurnout();
			SwingUtilities.invokeLater(this::tratarBoosterTempoVelocidade);
		});
		return txtNumBooster;
	}

	private TxtInt criarCampoBoosterUsadoBurnout() {
		txtBoosterUsadoBornout = new TxtInt(1)
				.minMax(0, 4)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.B1_3STEP_BURNOUT_BOOSTER);
		return txtBoosterUsadoBornout;
	}

	private ComboCampo criarComboBoosterAcionadoPor() {
		cboBoosterAcionadoPor = new ComboCampo();
		// The item order must follow SolenoideBoosterModoEnum, because the selected index is used
		// as an ordinal in tratarBoosterTempoVelocidade and tratarLimitacaoModulo.
		cboBoosterAcionadoPor.setModel(new ComboCampoModel(new String[]{
					R.get("op.laranja.solenoidesbooster.boosteracionadopor.botoacorte"),
					R.get("op.laranja.solenoidesbooster.boosteracionadopor.tempo"),
					R.get("op.laranja.solenoidesbooster.boosteracionadopor.velocidade")}));
		cboBoosterAcionadoPor.setCampoMapa(MapaEnum.B2_BOOSTER_MODO_CONTROLE);
		cboBoosterAcionadoPor.setGatilhoAteracaoValor(() -> SwingUtilities.invokeLater(this::tratarBoosterTempoVelocidade));
		return cboBoosterAcionadoPor;
	}

	private ComboCampo criarComboManterBoosterAnterior() {
		cboManterBoosterAnterior = new ComboCampo();
		cboManterBoosterAnterior.setModel(new ComboCampoModel(new String[]{"Não", "Sim"}));
		cboManterBoosterAnterior.setCampoMapa(MapaEnum.B1_FLAG_BOOSTER_MANTER_1_2);
		return cboManterBoosterAnterior;
	}

	private TxtDouble criarCampoBoosterTempo(final int pos) {
		// MapaEnum.valueOf builds names B1_BOOSTER_1_TEMPO through B1_BOOSTER_4_TEMPO and throws
		// IllegalArgumentException if a name has no constant.
		final TxtDouble txt = new TxtDouble(2, 2)
			.minMax(0.0, 20.0)
			.setIncrDescr(0.1)
			.format("0.00")
			.setCampoMapa(MapaEnum.valueOf(String.format("B1_BOOSTER_%d_TEMPO", pos)));
		txtTempo[pos-1] = txt; //atribuindo a um vetor de txtTempo
		// Only a visible field that has focus reacts, so values set by loading or by neighbour
		// adjustment do not start another round of reordering.
		txt.setGatilhoAteracaoValor(() -> {
			if (!txt.isVisible()) return;
			if (FocusManager.getCurrentManager().getFocusOwner() == txt) {
				tratarAlteracaoValoresTempo(pos);
			}
		});
		return txt;
	}

	/**
	 * Walks backward, keeping each earlier time at least 0.1 below its successor, then forward,
	 * keeping each later time at least 0.1 above. Example: 1.0, 2.0, 3.0, 4.0 with field 2 set to
	 * 3.5 gives 1.0, 3.5, 3.6, 4.0.
	 */
	private void tratarAlteracaoValoresTempo(int pos) {
		//descobrindo valor atual do campo
		double valorAtual = txtTempo[pos-1].getValue();
		//percorrendo os campos anteriores
		double valorAnterior = valorAtual;
		for (int i=pos-2; i>=0; i--) {
			double valor = txtTempo[i].getValue();
			if (valor >= valorAnterior) {
				// Rounding to two decimals removes binary error from subtracting 0.1.
				valor = round(valorAnterior - 0.1);
				try {
					// Triggers are off while the value is written so this field's own handler does
					// not run, and finally turns them back on even if setValue throws.
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					//alterando o valor
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			// Carrying the kept or adjusted value forward makes each comparison against the field
			// just processed.
			valorAnterior = valor;
		}
		//percorrendo os campos posteriores
		valorAnterior = valorAtual;
		for (int i=pos; i<=3; i++) {
			double valor = txtTempo[i].getValue();
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + 0.1);
				try {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(false);
					//alterando o valor
					txtTempo[i].setValue(valor);
				} finally {
					txtTempo[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
	}

	private TxtInt criarCampoBoosterVelocidade(final int pos) {
		final TxtInt txt = new TxtInt(3)
			.minMax(1, 200)
			.setIncrDescr(1)
			.format("#0")
			.setCampoMapa(MapaEnum.valueOf(String.format("B1_BOOSTER_%d_VELOCIDADE", pos)));
		txtVelocidade[pos-1] = txt; //atribuindo a um vetor de txtVelocidade
		txt.setGatilhoAteracaoValor(() -> {
			if (!txt.isVisible()) return;
			if (FocusManager.getCurrentManager().getFocusOwner() == txt) {
				tratarAlteracaoValoresVelocidade(pos);
			}
		});
		return txt;
	}

	/**
	 * Same two-pass ordering as for times, with a step of 1 km/h. Example: 50, 60, 70, 80 with
	 * field 3 set to 55 gives 50, 54, 55, 80.
	 */
	private void tratarAlteracaoValoresVelocidade(int pos) {
		//descobrindo valor atual do campo
		int valorAtual = txtVelocidade[pos-1].getValue();
		//percorrendo os campos anteriores
		int valorAnterior = valorAtual;
		for (int i=pos-2; i>=0; i--) {
			int valor = txtVelocidade[i].getValue();
			if (valor >= valorAnterior) {
				valor = valorAnterior-1;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					//alterando o valor
					txtVelocidade[i].setValue(valor);
				} finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		//percorrendo os campos posteriores
		valorAnterior = valorAtual;
		for (int i=pos; i<=3; i++) {
			int valor = txtVelocidade[i].getValue();
			if (valor <= valorAnterior) {
				valor = valorAnterior+1;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					//alterando o valor
					txtVelocidade[i].setValue(valor);
				} finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
	}

	/**
	 * Accepts 10 to 90, shown in ºC.
	 */
	private TxtInt criarCampoTemperaturaMinima() {
		txtTemperaturaMinima = new TxtInt(2)
				.minMax(10, 90)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.B2_BOOSTER_TEMP_MIN);
		return txtTemperaturaMinima;
	}

	private ComboCampo criarComboTpsSolto() {
		cboTpsSolto = new ComboCampo();
		cboTpsSolto.setModel(new ComboCampoModel(new String[]{
				R.get("op.laranja.solenoidesbooster.desligartps.nao"),
				R.get("op.laranja.solenoidesbooster.desligartps.sim")}));
		cboTpsSolto.setCampoMapa(MapaEnum.B2_BOOSTER_TPS_SOLTO);
		return cboTpsSolto;
	}

	private JPanel criarPanelAvisoSomenteMotorEmFuncionamento() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 4dlu, pref", "6dlu, pref"));
		// Skips the 6dlu first row so the notice sits below a top margin.
		builder.nextRow();
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.laranja.solenoidesbooster.avisosomentemotorfunc"));
		JPanel panel = builder.getPanel();
		return panel;
	}

	private double round(double valor) {
		// new BigDecimal(double) takes the exact binary value, then HALF_UP to two places; 0.3 -
		// 0.1 is 0.19999999999999998 and becomes 0.2.
		return new BigDecimal(valor)
	    .setScale(2, RoundingMode.HALF_UP)
	    .doubleValue();
	}

	/**
	 * Ajusta os dados referentes ao campo 'Booster usado no burnout' de acordo
	 * com a quantidade de boosters.
	 */
	private void tratarCampoBoosterUsadoBurnout() {
		// With a count of 2 the burnout field accepts 0 to 2; with a count of 0 only 0.
		txtBoosterUsadoBornout.minMax(0, txtNumBooster.getValue());
		txtBoosterUsadoBornout.atualizar();
	}

	private void tratarBoosterTempoVelocidade() {
		final int qtdBoosters = txtNumBooster.getValue();
		// The combo's selected index is taken as the enum ordinal.
		final SolenoideBoosterModoEnum modoEnum = SolenoideBoosterModoEnum.values()[
		                                               cboBoosterAcionadoPor.getValue()];
		//descobrindo se deve exibir a opção de tempo ou velocidade
		boolean visivel = (modoEnum == SolenoideBoosterModoEnum.POR_TEMPO ||
				modoEnum == SolenoideBoosterModoEnum.POR_VELOCIDADE) &&
				qtdBoosters > 0;
		//se for para exibir...
		if (visivel) {
			// Each row is visible only when its position is within the configured count, and the
			// field shown inside it depends on the mode.
			for (int i=0; i<4; i++) {
				//-> posicao é a posição do vetor + 1 ;)
				int pos = i+1;
				//-> descobrindo se é visível ou não (de acordo com a qtdade de boosters configuradas na ecu)
				visivel = pos <= qtdBoosters; 
				lblBoosterDesc[i].setVisible(visivel);
				lblBoosterUnidade[i].setVisible(visivel);
				panelBooster[i].setVisible(visivel);
				lblBoosterEspaco[i].setVisible(visivel);
				txtTempo[i].setVisible(visivel && modoEnum == SolenoideBoosterModoEnum.POR_TEMPO);
				txtVelocidade[i].setVisible(visivel && modoEnum == SolenoideBoosterModoEnum.POR_VELOCIDADE);
				//alterando unidade e min/max de acordo com a opção
				switch (modoEnum) {
				case POR_TEMPO:
					lblBoosterUnidade[i].setText("s");
					if (visivel) {
						// Reserves 0.1 s per booster below and above each row so the strict
						// ordering can still fit. Example: with 3 boosters, row 1 gets 0.1 to 19.8
						// and row 3 gets 0.3 to 20.0.
						txtTempo[i].minMax(0.1*pos, 20 - (qtdBoosters-pos)/10.0);
					} else {
						// Hidden rows go back to the full range so their stored value is not
						// clipped.
						txtTempo[i].minMax(0.1, 20.0);
					}
					// Reloads the field from its map entry after the range has changed.
					txtTempo[i].carregarValorMapa();
					break;
				case POR_VELOCIDADE:
					lblBoosterUnidade[i].setText("km/h");
					if (visivel) {
						// Same reservation in steps of 1 km/h; with 4 boosters, row 2 gets 2 to
						// 198.
						txtVelocidade[i].minMax(pos, 200 - (qtdBoosters-pos));
					} else {
						txtVelocidade[i].minMax(1, 200);
					}
					txtVelocidade[i].carregarValorMapa();
					break;
				default:
					break;
				}
			}
		} else {
			//ocultando labels e textos das válvulas
			for (int i=0; i<4; i++) {
				// Any other mode, or a count of zero, hides every booster row including its
				// margin.
				lblBoosterDesc[i].setVisible(false);
				lblBoosterUnidade[i].setVisible(false);
				panelBooster[i].setVisible(false);
				txtTempo[i].setVisible(false);
				txtVelocidade[i].setVisible(false);
				lblBoosterEspaco[i].setVisible(false);
			}
		}
	}

	/**
	 * Caso seja um módulo Fuel Inject ou Power Inject, desabilita a opção
	 * 'por Velocidade' do campo de acionamento do solenóide booster
	 */
	private void tratarLimitacaoModulo() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Speed mode is disabled for these three models and enabled for any other, so switching
		// the model re-enables it.
		if ((motorMapa.getModeloECU() == ModeloECU.FUEL_INJECT) ||
				(motorMapa.getModeloECU() == ModeloECU.POWER_INJECT) ||
				(motorMapa.getModeloECU() == ModeloECU.POWER_INJECT_LCD)) {
			//desabilitando
			cboBoosterAcionadoPor.disableItem(SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal());
		} else {
			//habilitando
			cboBoosterAcionadoPor.enableItem(SolenoideBoosterModoEnum.POR_VELOCIDADE.ordinal());
		}
		// Forces the combo to repaint so the enabled or disabled state of the item shows.
		cboBoosterAcionadoPor.updateUI();
	}

	@Override
	public void eventoAntesCarregarMapa() {
		// Restricts the activation options according to the ECU model of the current map.
		tratarLimitacaoModulo();
	}

	@Override
	public void eventoCarregar() {
		//ajustando a visibilidade dos campos de tempo e velocidade
		tratarBoosterTempoVelocidade();
		// With position 1 the backward pass is empty, so only the forward pass runs and times 2 to
		// 4 are pushed above their predecessor; speeds are not reordered here.
		tratarAlteracaoValoresTempo(1);
	}
}
