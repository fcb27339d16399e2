/*
 * Builds the Swing settings panel for the PowerGrip traction-control feature. Each field is bound
 * to a `MapaEnum` key through `setCampoMapa`, and each `criar*` method stores its widget in a
 * field so the handlers can reach it later. The control-mode combo is not bound that way. Its
 * choice is written to the map only after the popup closes with a confirmed change in
 * `tratarTrocaControleTracao`, which then swaps sub-panels, refreshes the tree, updates the
 * gear-detection notice and reloads the values. The lifecycle hooks sync the combo's enabled
 * items, its value and the visible sub-panel with the map and the ECU model.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.PowerTractionControleEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Opção: configuração do Power Traction.
 *
 */
public class OpcaoRedeCan_PowerGrip_PowerTraction_Setup extends PanelOpcao {

	/**
	 * These references are assigned only inside their `criar*` methods during
	 * `criarPanelConteudo`, so every handler that uses them needs the content panel built first.
	 */
	private CheckCampo chkAtivarRetardoECorteIgn;
	private ComboCampo cboControleTracao;
	private TxtDouble txtIniciarControleAposLargada;
	private TxtInt txtIniciarControleTpsMin;
	private TxtInt txtMarchasControladas;
	private TxtInt txtFaixaCorte;
	private TxtInt txtFaixaAtraso;
	private TxtInt txtVelocidadeCorteEntrada;
	private TxtInt txtVelocidadeCorteSaida;
	/**
	 * `tratarModoControleTracao` shows one of these two sub-panels and hides the other, according
	 * to the mode in the combo.
	 */
	private JPanel panelPorVelocidade;
	private JPanel panelPorMarcha;
	private JPanel panelAvisoDeteccaoMarcha;

	public OpcaoRedeCan_PowerGrip_PowerTraction_Setup() {
		super(R.get("powergrip.op.powertraction.setup.caminho"), R.get("powergrip.op.powertraction.setup.title"),
				ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Two columns 10 dlu apart, with the form on the left and the notice panel on the right,
		// both aligned to the top of the single row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
		builder.append(criarPanelCadastro());
		builder.append(criarPanel2Div());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelCadastro() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:80dlu, 4dlu, pref, 4dlu, 85dlu"));
		builder.append("", criarCheckAtivarRetardoECorteIgn(), 3);
		builder.append(R.get("powergrip.op.powertraction.setup.controletracao"), criarComboControleTracao(), 3);
		// The row gap is set to zero only for the speed sub-panel's row and restored to 3 dlu
		// before the gear sub-panel.
		builder.lineGapSize(Sizes.ZERO);
		// The span of 5 makes each sub-panel take the full width of the three-column form, label
		// column included.
		builder.append(criarPanelPorVelocidade(), 5);
		builder.lineGapSize(Sizes.DLUX3);
		builder.append(criarPanelPorMarcha(), 5);
		builder.append("", criarBotaoAbrirMapaConfig(), 3);
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.velocidadecorte"));
		builder.append(R.get("powergrip.op.powertraction.setup.entrada"), criarCampoVelocidadeCorteEntrada(), new JLabel());
		builder.append(R.get("powergrip.op.powertraction.setup.saida"), criarCampoVelocidadeCorteSaida(), new JLabel());
		return builder.getPanel();
	}
	
	private JPanel criarPanel2Div() {
		// `nextRow` skips the first 15 dlu row, so the notice starts 15 dlu below the top of the
		// right column.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "15dlu, pref"));
		builder.nextRow();
		builder.append(criarPanelAvisoDeteccaoMarcha());
		return builder.getPanel();
	}
	
	private JPanel criarPanelPorVelocidade() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:80dlu, 4dlu, pref, 4dlu, 85dlu"));
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.iniciarcontrole"));
		builder.append(R.get("powergrip.op.powertraction.setup.aposlargada"), criarCampoIniciarControleAposLargada(), new JLabel("s"));
		builder.append(R.get("powergrip.op.powertraction.setup.tpsmin"), criarCampoIniciarControleTpsMin(), new JLabel("%"));
		JPanel panel = builder.getPanel();
		panelPorVelocidade = panel;
		return panel;
	}
	
	private JPanel criarPanelPorMarcha() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:80dlu, 4dlu, pref, 4dlu, 85dlu"));
		builder.append(R.get("powergrip.op.powertraction.setup.sep.marchascontroladas"), criarCampoMarchasControladas(), new JLabel());
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.faixacontrole"));
		builder.append(R.get("powergrip.op.powertraction.setup.corte"), criarCampoFaixaCorte(), new JLabel("rpm"));
		builder.append(R.get("powergrip.op.powertraction.setup.atraso"), criarCampoFaixaAtraso(), new JLabel("rpm"));
		JPanel panel = builder.getPanel();
		panelPorMarcha = panel;
		return panel;
	}
	
	private JPanel criarPanelAvisoDeteccaoMarcha() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.avisodeteccaomarcha"));
		JPanel panel = builder.getPanel();
		// The notice starts hidden; only `tratarDetecaoMarcha` makes it visible.
		panel.setVisible(false);
		panelAvisoDeteccaoMarcha = panel;
		return panel;
	}
	
	private CheckCampo criarCheckAtivarRetardoECorteIgn() {
		CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.setup.ativarcorteretardoign"));
		chk.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_CONTROLE);
		chkAtivarRetardoECorteIgn = chk;
		return chk;
	}

	private ComboCampo criarComboControleTracao() {
		ComboCampo cbo = new ComboCampo();
		// The item order here must match `PowerTractionControleEnum`, because the combo index is
		// used directly as `values()[index]` and written back as `ordinal()`.
		cbo.setModel(new ComboCampoModel(
				R.get("powergrip.op.powertraction.setup.controletracao.porvelocidade"),
				R.get("powergrip.op.powertraction.setup.controletracao.porgear"),
				R.get("powergrip.op.powertraction.setup.controletracao.pormarcha")
			));
		// A popup listener is used instead of an item listener so the mode change is handled once,
		// when the list closes, and not while the user browses the items.
		cbo.addPopupMenuListener(new PopupMenuListener() {

			private boolean cancelado;

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// The flag is reset each time the list opens, so a cancel from an earlier opening
				// cannot suppress this one.
				this.cancelado = false;
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// The change is handled on close only if no cancel was reported since the list
				// opened.
				if (!this.cancelado) {
					tratarTrocaControleTracao();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				this.cancelado = true;
			}
		});
		cboControleTracao = cbo;
		return cbo;
	}

	private TxtDouble criarCampoIniciarControleAposLargada() {
		TxtDouble txt = new TxtDouble(1, 1)
				.minMax(0, 3)
				.setIncrDescr(0.1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ATRASO);
		txtIniciarControleAposLargada = txt;
		return txt;
	}

	private TxtInt criarCampoIniciarControleTpsMin() {
		TxtInt txt = new TxtInt(3)
				.minMax(0, 100)
				.setIncrDescr(1)
				.format("#0.0")
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_TPS_MIN);
		txtIniciarControleTpsMin = txt;
		return txt;
	}

	private TxtInt criarCampoMarchasControladas() {
		TxtInt txt = new TxtInt(1)
				.minMax(1, 4)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_QTDE_MARCHA);
		// Changing the number of controlled gears rebuilds the PowerGrip tree through a deferred
		// call.
		txt.setGatilhoAteracaoValor(this::tratarOpcaoArvore);
		txtMarchasControladas = txt;
		return txt;
	}

	private TxtInt criarCampoFaixaCorte() {
		TxtInt txt = new TxtInt(4)
				.minMax(0, 2500)
				.setIncrDescr(10)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_FAIXA_CORTE);
		txtFaixaCorte = txt;
		return txt;
	}

	private TxtInt criarCampoFaixaAtraso() {
		TxtInt txt = new TxtInt(4)
				.minMax(0, 2500)
				.setIncrDescr(10)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_FAIXA_ATRASO);
		txtFaixaAtraso = txt;
		return txt;
	}

	private JButton criarBotaoAbrirMapaConfig() {
		JButton botao = new JButton(R.get("powergrip.op.powerboost.setup.irparamapa"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/avancar.png")));
		// The button moves the main tree selection to the traction item, deferred to the event
		// thread's queue.
		botao.addActionListener(e -> abrirMapaConfig());
		return botao;
	}

	private TxtInt criarCampoVelocidadeCorteEntrada() {
		TxtInt txt = new TxtInt(3)
				.minMax(1, 250)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_ENTRADA_CORTE);
		txtVelocidadeCorteEntrada = txt;
		return txt;
	}

	private TxtInt criarCampoVelocidadeCorteSaida() {
		TxtInt txt = new TxtInt(3)
				.minMax(1, 250)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SAIDA_CORTE);
		txtVelocidadeCorteSaida = txt;
		return txt;
	}

	/**
	 * Compares the mode stored in the map with the combo's selection and, if they differ, asks for
	 * confirmation when the change involves `POR_VELOCIDADE`. For example, `POR_VELOCIDADE` to
	 * `POR_GEAR` shows the dialog, with "nao" as the default button. `POR_GEAR` to `POR_MARCHA` is
	 * accepted without asking.
	 */
	private void tratarTrocaControleTracao() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		// The stored value must be a valid ordinal of the enum; it is cast to `int` and used as an
		// array index.
		PowerTractionControleEnum controleAtual = PowerTractionControleEnum.values()[(int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE)];
		PowerTractionControleEnum controleNovo = PowerTractionControleEnum.values()[cboControleTracao.getValue()];
		if (controleNovo != controleAtual) {
			// Deferring lets the popup finish closing before a modal dialog opens or the combo is
			// reset.
			SwingUtilities.invokeLater(() -> {
				int resp;
				// troca entre modos por marcha/gear não pede confirmação
				if (controleAtual != PowerTractionControleEnum.POR_VELOCIDADE &&
						controleNovo != PowerTractionControleEnum.POR_VELOCIDADE) {
					resp = JOptionPane.YES_OPTION;
				} else {
					resp = JOptionPane.showOptionDialog(TelaPrincipal.instance.getTela(),
							R.get("powergrip.op.powertraction.setup.msgtrocacontrole"),
							R.get("powergrip.op.powertraction.setup.msgtrocacontrole.title"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
							new String[] { R.get("powergrip.op.powertraction.setup.msgtrocacontrole.sim"), R.get("powergrip.op.powertraction.setup.msgtrocacontrole.nao") },
							R.get("powergrip.op.powertraction.setup.msgtrocacontrole.nao"));
				}
				// Closing the dialog without choosing returns CLOSED_OPTION, which is not
				// YES_OPTION and so keeps the current mode like "nao".
				if (resp != JOptionPane.YES_OPTION) {
					// Declining puts the stored mode back in the combo, so the map and the display
					// agree again.
					cboControleTracao.setValue(controleAtual.ordinal());
					cboControleTracao.requestFocus();
				} else {
					// The map is written before the follow-up handlers, so that
					// `carregarDadosDoMapa` later reads the new mode back into the combo.
					motorMapa.set(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE, controleNovo.ordinal());
					tratarModoControleTracao();
					tratarOpcaoArvore();
					tratarDetecaoMarcha();
					// Queued after the tasks already posted by `tratarOpcaoArvore` and
					// `tratarDetecaoMarcha`, so the reload runs after the tree refresh and the
					// notice update.
					SwingUtilities.invokeLater(this::carregarDadosDoMapa);
				}
			});
		}
	}

	/**
	 * Reads the mode from the combo rather than from the map. `POR_GEAR` and `POR_MARCHA` share
	 * the gear sub-panel, and any other value leaves visibility unchanged.
	 */
	private void tratarModoControleTracao() {
		PowerTractionControleEnum controleNovo = PowerTractionControleEnum.values()[cboControleTracao.getValue()];
		switch (controleNovo) {
		case POR_VELOCIDADE:
			panelPorVelocidade.setVisible(true);
			panelPorMarcha.setVisible(false);
			break;
		case POR_GEAR:
		case POR_MARCHA:
			panelPorVelocidade.setVisible(false);
			panelPorMarcha.setVisible(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Deferred so the tree rebuild runs after the current event, such as a value change or a mode
	 * switch, has finished.
	 */
	private void tratarOpcaoArvore() {
		SwingUtilities.invokeLater(TelaPrincipal.instance::atualizarArvorePowerGrip);
	}

	private void abrirMapaConfig() {
		SwingUtilities.invokeLater(TelaPrincipal.instance::setarItemArvorePowerTraction);
	}

	/**
	 * Every ECU model other than `BOX_INJECT` disables the `POR_GEAR` and `POR_MARCHA` items, and
	 * `BOX_INJECT` re-enables them; `POR_VELOCIDADE` is never disabled here.
	 */
	private void tratarLimitacaoModulo() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		ModeloECU modeloECU = motorMapa.getModeloECU();
		boolean bloquearControleTracaoPorVelocidade = false;
		if (modeloECU != ModeloECU.BOX_INJECT) {
			bloquearControleTracaoPorVelocidade = true;
		}
		if (bloquearControleTracaoPorVelocidade) {
			cboControleTracao.disableItem(PowerTractionControleEnum.POR_GEAR.ordinal());
			cboControleTracao.disableItem(PowerTractionControleEnum.POR_MARCHA.ordinal());
		} else {
			cboControleTracao.enableItem(PowerTractionControleEnum.POR_GEAR.ordinal());
			cboControleTracao.enableItem(PowerTractionControleEnum.POR_MARCHA.ordinal());
		}
	}

	/**
	 * The notice appears only for `POR_MARCHA` with gear detection off. For example, `POR_GEAR`
	 * with detection off hides it, and so does `POR_MARCHA` with detection on. Both inputs are
	 * read now, and the visibility is applied in a queued task. The map value must be a `Boolean`
	 * for the cast to succeed.
	 */
	private void tratarDetecaoMarcha() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		boolean detecaoMarchaAtivado = (boolean) motorMapa.get(MapaEnum.GERAL_DETECCAO_MARCA_LIG_DESLIG);
		PowerTractionControleEnum controle = PowerTractionControleEnum.values()[cboControleTracao.getValue()];
		SwingUtilities.invokeLater(() -> panelAvisoDeteccaoMarcha.setVisible(
				controle == PowerTractionControleEnum.POR_MARCHA && !detecaoMarchaAtivado));
	}

	@Override
	public void carregarDadosDoMapa() {
		// The superclass load runs first, then the combo, which has no `setCampoMapa` binding, is
		// filled by hand.
		super.carregarDadosDoMapa();
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		MotorMapa motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();
		// The base map supplies the combo's initial value and the working map its shown value,
		// both read from the same mode key.
		cboControleTracao.setValorInicial((int) motorBasedMapa.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE));
		cboControleTracao.setValue((int) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_MARCHA_VELOCIDADE));
	}

	@Override
	public void eventoAntesCarregarMapa() {
		// Enables or disables the combo items for the current ECU model before the map data is
		// loaded into the panel.
		tratarLimitacaoModulo();
	}

	@Override
	public void eventoCarregar() {
		// Syncs sub-panel visibility and the gear-detection notice with the mode now in the combo.
		tratarModoControleTracao();
		tratarDetecaoMarcha();
	}
}
