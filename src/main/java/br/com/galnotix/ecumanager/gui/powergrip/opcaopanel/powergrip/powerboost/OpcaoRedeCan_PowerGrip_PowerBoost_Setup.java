/*
 * Builds the Swing settings panel for the PowerGrip PowerBoost options and keeps its dependent
 * controls in step with one another. criarPanelConteudo lays out a form on the left and a column
 * of notices on the right. Each input is tied to a map field through setCampoMapa, and some inputs
 * have change triggers that update unit labels, ranges or the navigation tree. The stage-switch
 * combo is different: a popup listener sends a changed choice through a confirmation dialog, and
 * only a confirmed choice is written to the map. carregarDadosDoMapa sets the combo from the
 * working and base maps, and eventoCarregar then recomputes labels, ranges and visibility from the
 * loaded values.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powerboost;

import static br.com.galnotix.ecumanager.data.MapaEnum.*;

import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.PowerBoostTrocaEnum;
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
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Option panel shown in the main window's tree; the content is built lazily through
 * criarPanelConteudo.
 */
public class OpcaoRedeCan_PowerGrip_PowerBoost_Setup extends PanelOpcao {

	/**
	 * Inputs kept as fields because the handlers below read or reconfigure them after
	 * construction.
	 */
	private TxtDouble txtMapAcimaDe;
	private ComboCampo cboTrocaEstagio;
	private TxtInt txtNumeroEstagios;
	private TxtDouble txtBurnout2step;
	private TxtDouble txtBurnout;
	private TxtDouble txtPressaoLargada;
	private TxtDouble txtBoostMais;
	private TxtDouble txtBoostMenos;
	private TxtInt txtDesativarApos;

	/**
	 * Unit labels whose text changes with the value: an "off" text when the value is zero,
	 * otherwise a unit.
	 */
	private JLabel lblUnidadeAcimdaDe;
	private JLabel lblUnidadeDesativarApos;
	/**
	 * Gear-detection notice, hidden at creation and shown only by tratarDetecaoMarcha.
	 */
	private JPanel panelAvisoDeteccaoMarcha;

	/**
	 * Spacer, caption and unit of the stage-count row, always shown or hidden together by
	 * tratarNumeroEstagios so that no gap is left behind.
	 */
	private JLabel lblEspacoNumEstagios;
	private JLabel lblLabelNumEstagios;
	private JLabel lblUnidadeNumEstagios;

	//
	// Construtor
	//
	public OpcaoRedeCan_PowerGrip_PowerBoost_Setup() {
		// Menu path, title and colour of the option, with the texts taken from the resource bundle
		// through R.
		super(R.get("powergrip.op.powerboost.setup.caminho"), R.get("powergrip.op.powerboost.setup.title"), ItemOpcaoCor.VERDE);
	}

	//
	// Criação da Tela da Opção
	//
	@Override
	protected JPanel criarPanelConteudo() {
		// Created here, before criarPanelDados runs, because that method appends both labels into
		// the form and the handlers later write their text.
		lblUnidadeAcimdaDe = new JLabel();
		lblUnidadeDesativarApos = new JLabel();

		// @formatter:off
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
					"pref, 10dlu, pref",
					"top:pref"
				));
		// @formatter:on
		builder.append(criarPanelDados());
		// The data form goes in the first column and the notices after the 10dlu gap, with both
		// rows aligned to the top.
		builder.append(criarPanel2Div());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	/**
	 * The fixed 30dlu and 18dlu rows act as vertical spacing, and nextRow moves the cursor past
	 * them so that each notice sits below its gap.
	 */
	private JPanel criarPanel2Div() {
		// @formatter:off
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
					"pref",
					"30dlu, pref, 18dlu, pref"
			));
		// @formatter:on
		builder.nextRow();
		// Static informational notice, always visible.
		builder.append(criarPanelAvisoMapasPorRotacao());

		builder.nextRow();
		builder.append(criarPanelAvisoDeteccaoMarcha());

		return builder.getPanel();
	}

	private JPanel criarPanelAvisoMapasPorRotacao() {
		ImageIcon img = new ImageIcon(this.getClass().getResource("/images/info.png"));

		// @formatter:off
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
					"pref, 4dlu, pref"
			));
		// @formatter:on
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("powergrip.op.powerboost.setup.msgmapasporrotacao"));
		JPanel panel = builder.getPanel();
		return panel;
	}

	private JPanel criarPanelAvisoDeteccaoMarcha() {
		ImageIcon img = new ImageIcon(this.getClass().getResource("/images/info.png"));

		// @formatter:off
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
					"pref, 4dlu, pref"
			));
		// @formatter:on
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("powergrip.op.powerboost.setup.avisodeteccaomarcha"));
		JPanel panel = builder.getPanel();
		// Starts hidden; the reference is kept so the notice can be shown once a gear-based mode
		// is chosen while gear detection is off.
		panel.setVisible(false);
		panelAvisoDeteccaoMarcha = panel;
		return panel;
	}

	private JPanel criarPanelDados() {
		// @formatter:off
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
					"right:80dlu, 4dlu, pref, 4dlu, 65dlu"
			));
		// @formatter:on
		lblEspacoNumEstagios = getLabelMargin(builder);
		lblLabelNumEstagios = new JLabel(R.get("powergrip.op.powerboost.setup.numero"));
		lblUnidadeNumEstagios = new JLabel();

		// An empty caption puts the checkbox under the controls, spanning the field, gap and unit
		// columns.
		builder.append("", criarCheckAtivado(), 3);

		builder.appendSeparator(R.get("powergrip.op.powerboost.setup.sep.ativarautomaticamente"));
		builder.append(R.get("powergrip.op.powerboost.setup.mapacimade"), criarCampoMapAcimaDe(), lblUnidadeAcimdaDe);

		builder.appendSeparator(R.get("powergrip.op.powerboost.setup.sep.estagios"));
		builder.append(R.get("powergrip.op.powerboost.setup.troca"), criarComboTrocaEstagio(), 3);

		// A zero line gap keeps the spacer and the stage-count row tight under the combo, so
		// hiding them leaves no extra space.
		builder.lineGapSize(Sizes.ZERO);
		// The spacer spans all five columns and supplies the small gap that the zero line gap
		// removed.
		builder.append(lblEspacoNumEstagios, 5);
		builder.append(lblLabelNumEstagios, criarCampoNumeroEstagios(), lblUnidadeNumEstagios);

		// Restores the normal 3 dlu gap for the remaining rows.
		builder.lineGapSize(Sizes.DLUX3);
		builder.appendSeparator(R.get("powergrip.op.powerboost.setup.sep.burnout"));
		builder.append(R.get("powergrip.op.powerboost.setup.2step"), criarCampoBurnout2step(), new JLabel("bar"));
		// The empty caption places the second burnout pressure field under the same 2-step
		// caption.
		builder.append("", criarCampoBurnout(), new JLabel("bar"));

		builder.appendSeparator(R.get("powergrip.op.powerboost.setup.sep.largada"));
		builder.append(R.get("powergrip.op.powerboost.setup.2step"), criarCampoPressaoLargada(), new JLabel("bar"));
		// Button that jumps to the PowerBoost map item in the tree.
		builder.append("", criarBotaoAbrirMapaConfig(), 3);

		builder.appendSeparator(R.get("powergrip.op.powerboost.setup.sep.botaoboost"));
		builder.append(R.get("powergrip.op.powerboost.setup.boost+"), criarCampoBoostMais(), new JLabel("bar"));
		builder.append(R.get("powergrip.op.powerboost.setup.boost-"), criarCampoBoostMenos(), new JLabel("bar"));

		builder.appendSeparator(R.get("powergrip.op.powerboost.setup.sep.desativarauto"));
		builder.append(R.get("powergrip.op.powerboost.setup.autodesativarapos"), criarCampoDesativarApos(), lblUnidadeDesativarApos);

		return builder.getPanel();
	}

	private JLabel getLabelMargin(DefaultFormBuilder builder) {
		// Converts 3 horizontal dialog units to pixels, which are used for both sides of the
		// spacer's preferred size.
		int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
		JLabel lbl = new JLabel();
		lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
		return lbl;
	}

	private CheckCampo criarCheckAtivado() {
		CheckCampo chk = new CheckCampo(R.get("powergrip.op.powerboost.setup.ativado"));
		// Checkbox bound to the PowerBoost on/off map field.
		chk.setCampoMapa(GERAL_POWER_BOOST_LIG_DESLIG);
		return chk;
	}

	private TxtDouble criarCampoMapAcimaDe() {
		// Threshold in bar, from 0.0 to 1.0 in steps of 0.1, where 0 is shown as off.
		TxtDouble txt = new TxtDouble(2, 2).minMax(0.0, 1.0).setIncrDescr(0.1).setCampoMapa(GERAL_POWER_BOOST_AUTOMATICO_MAP);
		// Each value change updates the unit label and the lower bound of the auto-deactivate
		// field.
		txt.setGatilhoAteracaoValor(this::tratarUnidadeMapAcimaDe);
		txtMapAcimaDe = txt;
		return txt;
	}

	/**
	 * The strings are entries of the combo model, and filtrarEOrdenar receives the enum ordinals
	 * in display order. The combo's getValue is later used as an index into
	 * PowerBoostTrocaEnum.values(), so combo values are read as enum ordinals.
	 */
	private ComboCampo criarComboTrocaEstagio() {
		ComboCampo cbo = new ComboCampo();
		// @formatter:off
		ComboCampoModel model = new ComboCampoModel(new String[] {
					R.get("powergrip.op.powerboost.setup.troca.portempo"),
					R.get("powergrip.op.powerboost.setup.troca.porgearetempo"),
					R.get("powergrip.op.powerboost.setup.troca.porbotaoetempo"),
					R.get("powergrip.op.powerboost.setup.troca.porgearerotacao"),
					R.get("powergrip.op.powerboost.setup.troca.porbotaoerotacao"),
					R.get("powergrip.op.powerboost.setup.troca.pormarchaetempo"),
					R.get("powergrip.op.powerboost.setup.troca.pormarchaerotacao")
			});
		// @formatter:on
		model.filtrarEOrdenar(new int[] {
					PowerBoostTrocaEnum.POR_TEMPO.ordinal(),
					PowerBoostTrocaEnum.POR_GEAR_E_TEMPO.ordinal(),
					PowerBoostTrocaEnum.POR_MARCHA_E_TEMPO.ordinal(),
					PowerBoostTrocaEnum.POR_BOTAO_E_TEMPO.ordinal(),
					PowerBoostTrocaEnum.POR_GEAR_E_ROTACAO.ordinal(),
					PowerBoostTrocaEnum.POR_MARCHA_E_ROTACAO.ordinal(),
					PowerBoostTrocaEnum.POR_BOTAO_E_ROTACAO.ordinal()
			});
		cbo.setModel(model);

		// Runs the stage-switch handling only when the popup closes through a selection. The
		// cancelado flag is cleared on every open and set when the popup is cancelled, so
		// dismissing the list skips the confirmation.
		cbo.addPopupMenuListener(new PopupMenuListener() {
			private boolean cancelado;

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				this.cancelado = false;
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (!this.cancelado) {
					tratarTrocaEstagio();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				this.cancelado = true;
			}
		});

		cboTrocaEstagio = cbo;

		return cbo;
	}

	private TxtInt criarCampoNumeroEstagios() {
		// Stage count from 1 to 6. Each change asks the main window to rebuild the PowerGrip tree.
		TxtInt txt = new TxtInt(1).minMax(1, 6).setIncrDescr(1).setCampoMapa(GERAL_POWER_BOOST_QTDE_ESTAGIOS);
		txt.setGatilhoAteracaoValor(this::tratarOpcaoArvore);
		txtNumeroEstagios = txt;
		return txt;
	}

	private TxtDouble criarCampoBurnout2step() {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(GERAL_POWER_BOOST_PRESSAO_BURNOUT_TWO_STEP);
		txtBurnout2step = txt;
		return txt;
	}

	private TxtDouble criarCampoBurnout() {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(GERAL_POWER_BOOST_PRESSAO_BURNOUT);
		txtBurnout = txt;
		return txt;
	}

	private TxtDouble criarCampoPressaoLargada() {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(GERAL_POWER_BOOST_PRESSAO_LARGADA);
		txtPressaoLargada = txt;
		return txt;
	}

	private JButton criarBotaoAbrirMapaConfig() {
		JButton botao = new JButton(R.get("powergrip.op.powerboost.setup.irparamapa"));
		botao.setIcon(new ImageIcon(this.getClass().getResource("/images/botao/avancar.png")));
		botao.addActionListener(e -> abrirMapaConfig());

		return botao;
	}

	private TxtDouble criarCampoBoostMais() {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(GERAL_POWER_BOOST_BOOST_MAIS);
		txtBoostMais = txt;
		return txt;
	}

	private TxtDouble criarCampoBoostMenos() {
		TxtDouble txt = new TxtDouble(1, 2).minMax(0.0, 6.0).setIncrDescr(0.05).setCampoMapa(GERAL_POWER_BOOST_BOOST_MENOS);
		txtBoostMenos = txt;
		return txt;
	}

	private TxtInt criarCampoDesativarApos() {
		// Seconds from 0 to 60, where 0 is shown as off. The lower bound becomes 5 whenever the
		// MAP threshold is nonzero; see tratarUnidadeMapAcimaDe.
		TxtInt txt = new TxtInt(2).minMax(0, 60).setIncrDescr(1).setCampoMapa(GERAL_POWER_BOOST_AUTO_DESATIVAR);
		txt.setGatilhoAteracaoValor(this::tratarUnidadeDesativarApos);
		txtDesativarApos = txt;
		return txt;
	}

	//
	// Ações
	//

	private void tratarNumeroEstagios() {
		// The stage count is hidden only in the pure time mode, POR_TEMPO, and shown in every
		// other mode.
		int opcaoTroca = this.cboTrocaEstagio.getValue();
		boolean visivel = true;
		if (opcaoTroca == PowerBoostTrocaEnum.POR_TEMPO.ordinal()) {
			visivel = false;
		}
		lblEspacoNumEstagios.setVisible(visivel);
		lblLabelNumEstagios.setVisible(visivel);
		txtNumeroEstagios.setVisible(visivel);
		lblUnidadeNumEstagios.setVisible(visivel);
	}

	private void tratarTrocaEstagio() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		// The stored mode is read from the working map as an ordinal and compared with the combo's
		// choice. Picking the mode already stored does nothing.
		PowerBoostTrocaEnum trocaEstagioAtual = PowerBoostTrocaEnum.values()[(int) motorMapa.get(GERAL_POWER_BOOST_TROCA_ESTAGIO)];
		PowerBoostTrocaEnum trocaEstagioNovo = PowerBoostTrocaEnum.values()[OpcaoRedeCan_PowerGrip_PowerBoost_Setup.this.cboTrocaEstagio.getValue()];
		if (trocaEstagioNovo != trocaEstagioAtual) {
			// The dialog is deferred onto the event queue so that it opens after the popup-close
			// event has finished.
			SwingUtilities.invokeLater(() -> {
				// The default button is "no", so any answer other than yes, including closing the
				// dialog, counts as a refusal.
				int resp = JOptionPane.showOptionDialog(
							TelaPrincipal.instance.getTela(),
							R.get("powergrip.op.powerboost.setup.msgtrocaestagio"),
							R.get("powergrip.op.powerboost.setup.msgtrocaestagio.title"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							new String[] { R.get("powergrip.op.powerboost.setup.msgtrocaestagio.sim"),
										R.get("powergrip.op.powerboost.setup.msgtrocaestagio.nao") },
							R.get("powergrip.op.powerboost.setup.msgtrocaestagio.nao"));
				if (resp != JOptionPane.YES_OPTION) {
					// On refusal the combo returns to the stored mode, and the map is not touched.
					OpcaoRedeCan_PowerGrip_PowerBoost_Setup.this.cboTrocaEstagio.setValue(trocaEstagioAtual.ordinal());
					OpcaoRedeCan_PowerGrip_PowerBoost_Setup.this.cboTrocaEstagio.requestFocus();
				} else {
					// The map is written here, and after that the stage row, the tree and the gear
					// notice are refreshed for the new mode.
					motorMapa.set(GERAL_POWER_BOOST_TROCA_ESTAGIO, trocaEstagioNovo.ordinal());
					tratarNumeroEstagios();
					tratarOpcaoArvore();
					tratarDetecaoMarcha();
				}
			});
		}
	}

	private void tratarDetecaoMarcha() {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		// Gear detection state, read from the working map and unboxed as a Boolean.
		boolean detecaoMarchaAtivado = (Boolean) motorMapa.get(GERAL_DETECCAO_MARCA_LIG_DESLIG);
		PowerBoostTrocaEnum controle = PowerBoostTrocaEnum.values()[this.cboTrocaEstagio.getValue()];
		SwingUtilities.invokeLater(() -> {
			// The notice shows only for the two gear-based modes while detection is off. For
			// example, POR_MARCHA_E_TEMPO with detection off shows it, and POR_GEAR_E_TEMPO always
			// hides it.
			this.panelAvisoDeteccaoMarcha.setVisible((controle == PowerBoostTrocaEnum.POR_MARCHA_E_ROTACAO || controle == PowerBoostTrocaEnum.POR_MARCHA_E_TEMPO)
						&& !detecaoMarchaAtivado);
		});
	}

	private void tratarOpcaoArvore() {
		// Deferred so that the tree is rebuilt after the current event finishes.
		SwingUtilities.invokeLater(TelaPrincipal.instance::atualizarArvorePowerGrip);
	}

	private void abrirMapaConfig() {
		SwingUtilities.invokeLater(TelaPrincipal.instance::setarItemArvorePowerBoost);
	}

	private void tratarUnidadeMapAcimaDe() {
		String msg;
		int min;
		// A zero threshold is treated as off and lets auto-deactivate go down to 0. Any other
		// value shows "bar" and raises the minimum to 5.
		if (this.txtMapAcimaDe.getValue() == 0) {
			msg = "(" + R.get("powergrip.op.powerboost.setup.mapacimade.deslig") + ")";
			min = 0;
		} else {
			msg = "bar";
			min = 5;
		}
		this.lblUnidadeAcimdaDe.setText(msg);

		// Both the bound and the value of the auto-deactivate field are set here. For example, a
		// value of 3 with the threshold moved from 0 to 0.5 is set again under the range 5 to 60.
		this.txtDesativarApos.minMax(min, 60);
		this.txtDesativarApos.setValue(this.txtDesativarApos.getValue());
	}

	private void tratarUnidadeDesativarApos() {
		String msg;
		// Zero shows the off text, and any other value shows seconds.
		if (this.txtDesativarApos.getValue() == 0) {
			msg = "(" + R.get("powergrip.op.powerboost.setup.autodesativarapos.deslig") + ")";
		} else {
			msg = "s";
		}
		SwingUtilities.invokeLater(() -> {
			this.lblUnidadeDesativarApos.setText(msg);
		});
	}

	//
	// Dados
	//
	@Override
	public void carregarDadosDoMapa() {
		// The superclass load runs first, and the combo's initial value and current value are then
		// set explicitly here.
		super.carregarDadosDoMapa();

		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
		MotorMapa motorBasedMapa = MotorMapaPowerGripFactory.getBasedMapa();

		// The base map gives the combo's initial value and the working map gives its current
		// value; both are read as ordinals.
		this.cboTrocaEstagio.setValorInicial((Integer) motorBasedMapa.get(GERAL_POWER_BOOST_TROCA_ESTAGIO));
		this.cboTrocaEstagio.setValue((Integer) motorMapa.get(GERAL_POWER_BOOST_TROCA_ESTAGIO));
	}

	@Override
	public void eventoCarregar() {
		// Recomputes the derived state from the values already loaded: the unit labels, the
		// auto-deactivate range, the stage-row visibility and the gear notice.
		tratarUnidadeMapAcimaDe();
		tratarNumeroEstagios();
		tratarUnidadeDesativarApos();
		tratarDetecaoMarcha();
	}

}
