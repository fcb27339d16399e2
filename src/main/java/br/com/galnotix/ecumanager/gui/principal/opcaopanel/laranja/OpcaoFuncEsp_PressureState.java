/*
 * Builds the Pressure Stage settings form and keeps its turn-on and turn-off pressures consistent
 * with the selected actuation mode. criarPanelConteudo places the bound data fields beside an
 * informational notice. The mode combo's value 0 means a pressure range and 1 means a trigger. In
 * range mode, value-change hooks on both pressure fields and on the mode combo keep the on
 * pressure more than 0.11 bar below the off pressure, restoring a 0.2 bar gap when that is
 * violated. In trigger mode, focus-lost listeners keep the two values at least 0.2 bar apart and
 * also write the corrected value to the MotorMapa singleton.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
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

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Opção Função Específica - Pressure Stage
 * 
 */
public class OpcaoFuncEsp_PressureState extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private ComboCampo cboModoAcionamento;
	private TxtDouble txtLigar;
	private TxtDouble txtDesligar;
	private TxtInt txtTpsMin;
	private ComboCampo cboAcionamentoInvertido;

	public OpcaoFuncEsp_PressureState() {
		super(R.get("op.laranja.pressurestage.caminho"), R.get("op.laranja.pressurestage.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Two columns separated by a 20dlu gap hold the data form on the left and the notice on
		// the right, both top-aligned by the single top:pref row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 20dlu, pref", "top:pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanelSegundoDiv());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelSegundoDiv() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "44dlu, pref"));

		// Skipping the empty 44dlu first row places the notice lower than the top of the data
		// form.
		builder.nextRow();
		builder.append(criarPanelAvisoDiferencaModoGatilho());
		return builder.getPanel();
	}

	private JPanel criarPanelAvisoDiferencaModoGatilho() {
		// The icon is loaded from the classpath root, so /images/info.png must be packaged with
		// the application.
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.laranja.pressurestage.msgdiferenca"));
		return builder.getPanel();
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));
		builder.append("", criarCheckHabilitado(), 3);
		builder.append(R.get("op.laranja.pressurestage.modoacionamento"), criarComboModoAcionamento(), 3);
		builder.append(R.get("op.laranja.pressurestage.ligar"), criarCampoLigar(), new JLabel("bar "));
		builder.append(R.get("op.laranja.pressurestage.desligar"), criarCampoDesligar(), new JLabel("bar"));
		builder.append(R.get("op.laranja.pressurestage.tpsmin"), criarCriarCampoTpsMin(), new JLabel("%"));
		builder.append(R.get("op.laranja.pressurestage.acionamentoinvertido"), criarComboAcionamentoInvertido(),
				new JLabel());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.laranja.pressurestage.ativado"));
		chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_PRESSURE_STAGE_LIG_DESLIG);
		return chkHabilitado;
	}

	private ComboCampo criarComboModoAcionamento() {
		cboModoAcionamento = new ComboCampo();
		cboModoAcionamento.setModel(new ComboCampoModel(new String[] {
				R.get("op.laranja.pressurestage.modoacionamento.faixa"),
				R.get("op.laranja.pressurestage.modoacionamento.gatilho") }));
		cboModoAcionamento.setCampoMapa(MapaEnum.B1_FLAG_PRESSURE_STAGE_GATILHO_FIXO);
		// Switching mode re-runs the range check on the on pressure; in trigger mode that handler
		// returns at once.
		cboModoAcionamento.setGatilhoAteracaoValor(this::tratarModoAcionamentoLigar);
		return cboModoAcionamento;
	}

	private TxtDouble criarCampoLigar() {
		txtLigar = new TxtDouble(1, 1);
		// The range -0.9 to 5.8 bar is the off range (-0.7 to 6.0) shifted down by 0.2. As a
		// result, ligar + 0.2 never exceeds the off maximum and desligar - 0.2 never goes below
		// the on minimum.
		txtLigar.minMax(-0.9, 5.8).setIncrDescr(0.1).format("0.00")
				.setCampoMapa(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_LIG);
		// The handler names are cross-wired: a change to the on pressure corrects the off
		// pressure. The focus-lost listener below covers trigger mode.
		txtLigar.setGatilhoAteracaoValor(this::tratarModoAcionamentoDesligar);
		txtLigar.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				tratarModoAcionamentoLigarGatinho();
			}
		});
		return txtLigar;
	}

	private TxtDouble criarCampoDesligar() {
		txtDesligar = new TxtDouble(1, 1);
		txtDesligar.minMax(-0.7, 6.0).setIncrDescr(0.1).format("0.00")
				.setCampoMapa(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_DESLIG);
		// A change to the off pressure corrects the on pressure, mirroring the hook on txtLigar.
		txtDesligar.setGatilhoAteracaoValor(this::tratarModoAcionamentoLigar);
		txtDesligar.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				tratarModoAcionamentoDesligarGatinho();
			}
		});
		return txtDesligar;
	}

	private TxtInt criarCriarCampoTpsMin() {
		txtTpsMin = new TxtInt(3);
		txtTpsMin.minMax(0, 100).setIncrDescr(1).format("#0")
				.setCampoMapa(MapaEnum.B2_ACIONADOS2_PRESSURE_STAGE_TPS_MIN);
		return txtTpsMin;
	}

	private ComboCampo criarComboAcionamentoInvertido() {
		cboAcionamentoInvertido = new ComboCampo();
		cboAcionamentoInvertido.setModel(new ComboCampoModel(new String[] {
				R.get("op.laranja.pressurestage.acionamentoinvertido.nao"),
				R.get("op.laranja.pressurestage.acionamentoinvertido.sim") }));
		cboAcionamentoInvertido.setCampoMapa(MapaEnum.B1_FLAG_PRESSURE_STAGE_INVERTIDO);
		return cboAcionamentoInvertido;
	}

	private void tratarModoAcionamentoDesligar() {
		// Returns in trigger mode, where the focus-lost handlers apply a different rule.
		if (cboModoAcionamento.getValue() == 1) { // Gatilho
			return;
		}
		double ligar = txtLigar.getValue();
		double desligar = txtDesligar.getValue();
		// A gap of 0.11 bar or less counts as too close, which leaves margin for float error on
		// 0.1 steps. For example, with on 1.0 and off 1.1, 1.11 >= 1.1, so off becomes 1.2.
		if ((ligar + 0.11) >= desligar) {
			desligar = round(ligar + 0.2);
		}
		// setValue runs only when a correction actually changed the value.
		if (txtDesligar.getValue() != desligar) {
			txtDesligar.setValue(desligar);
		}
	}

	private void tratarModoAcionamentoLigar() {
		if (cboModoAcionamento.getValue() == 1) { // Gatilho
			return;
		}
		double ligar = txtLigar.getValue();
		double desligar = txtDesligar.getValue();
		if ((ligar + 0.11) >= desligar) {
			// Here the on pressure yields instead. For example, with off 2.0 and on 1.95, 2.06 >=
			// 2.0, so on becomes 1.8.
			ligar = round(desligar - 0.2);
		}
		if (txtLigar.getValue() != ligar) {
			txtLigar.setValue(ligar);
		}
	}

	private void tratarModoAcionamentoLigarGatinho() {
		if (cboModoAcionamento.getValue() == 0) { // Faixa entre pressoes
			return;
		}
		double ligar = txtLigar.getValue();
		double desligar = txtDesligar.getValue();
		// Trigger mode only needs the values apart, in either order. Rounding the difference first
		// stops an intended 0.2 gap from failing through float noise. For example, on 2.0 and off
		// 2.1 give 0.1 < 0.2, so on becomes 1.9.
		if (round(Math.abs(ligar - desligar)) < 0.2) {
			ligar = round(desligar - 0.2);
		}
		if (txtLigar.getValue() != ligar) {
			txtLigar.setValue(ligar);
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			// Stores the corrected value in the MotorMapa singleton under the same key the field
			// is bound to; the range-mode handlers do not do this.
			motorMapa.set(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_LIG, ligar);
		}
	}

	private void tratarModoAcionamentoDesligarGatinho() {
		if (cboModoAcionamento.getValue() == 0) { // Faixa entre pressoes
			return;
		}
		double ligar = txtLigar.getValue();
		double desligar = txtDesligar.getValue();
		if (round(Math.abs(ligar - desligar)) < 0.2) {
			// For example, on 1.5 and off 1.45 give a difference of 0.05, so off becomes 1.7.
			desligar = round(ligar + 0.2);
		}
		if (txtDesligar.getValue() != desligar) {
			txtDesligar.setValue(desligar);
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			motorMapa.set(MapaEnum.B1_ACIONADOS_PRESSURE_STAGE_DESLIG, desligar);
		}
	}

	private double round(double valor) {
		// new BigDecimal(double) takes the exact binary value before HALF_UP rounding to two
		// decimals. This turns 1.0 + 0.2 = 1.2000000000000002 into 1.2.
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
