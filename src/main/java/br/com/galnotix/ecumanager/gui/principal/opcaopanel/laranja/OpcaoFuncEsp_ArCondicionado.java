/*
 * Builds the Swing form for the air-conditioning options: an on/off check, an rpm window, a TPS
 * cut-off, clutch and fan delays, and corrections for idle solenoid, fuel, ignition and electronic
 * throttle. Each control is bound to one MapaEnum entry through setCampoMapa. criarPanelConteudo
 * calls every criar method, and each one stores its control in a field and returns it, so the
 * fields are only set once the panel is built. The two rpm fields check each other through change
 * triggers: editing the lower bound may raise the upper one, and editing the upper bound may lower
 * the lower one.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoFuncEsp_ArCondicionado extends PanelOpcao {

	/**
	 * Each control field is assigned by its criar method during criarPanelConteudo and stays null
	 * before that.
	 */
	private CheckCampo chkArCond_Habilitado;
	private TxtInt txtArCond_RotacaoMax;
	private TxtInt txtArCond_RotacaoMin;
	private TxtDouble txtArCond_AtrasoLigarEmbreagem;
	private TxtDouble txtArCond_AtrasoLigarVentoinha;
	private ComboCampo cboLigarVentoinhaMotor;
	private TxtInt txtArCond_CorrigirSolenoideMarchaLenta;
	private TxtDouble txtArCond_CorrigirInjecao;
	private TxtDouble txtArCond_CorrigirIgnicao;
	private TxtDouble txtArCond_CorrigirETps;
	private ComboCampo cboArCond_AtivarSolenoideLenta;
	private TxtInt txtArCond_AutoDesligarTpsAcimaDe;

	public OpcaoFuncEsp_ArCondicionado() {
		// Passes the localized path and title keys plus the orange color group to PanelOpcao.
		super(R.get("op.laranja.arcondicionado.caminho"), R.get("op.laranja.arcondicionado.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Columns are a right-aligned 100dlu label, a gap, the input, a gap and a unit label, so
		// each three-part append fills one row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:100dlu, 4dlu, pref, 4dlu, pref"));
		// The check gets an empty label and spans the input, gap and unit columns.
		builder.append("", criarCheckArCond_Habilitado(), 3);
		builder.appendSeparator(R.get("op.laranja.arcondicionado.sep.rotacao"));
		builder.append(R.get("op.laranja.arcondicionado.acimade"), criarCampoArCond_RotacaoMin(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.arcondicionado.abaixode"), criarCampoArCond_RotacaoMax(), new JLabel("rpm"));
		builder.appendSeparator(R.get("op.laranja.arcondicionado.sep.autodesligar"));
		builder.append(R.get("op.laranja.arcondicionado.tpsacimade"), criarCampoArCond_AutoDesligarTpsAcimaDe(), new JLabel("%"));
		builder.appendSeparator(R.get("op.laranja.arcondicionado.sep.atrasar"));
		builder.append(R.get("op.laranja.arcondicionado.embreagemar"), criarCampoArCond_AtrasoLigarEmbreagem(), new JLabel("s"));
		builder.append(R.get("op.laranja.arcondicionado.ventoinhaar"), criarCampoArCond_AtrasoLigarVentoinha(), new JLabel("s"));
		// An empty JLabel fills the unit column so the next append starts on a fresh row.
		builder.append(R.get("op.laranja.arcondicionado.ligarventoinhamotor"), criarComboLigarVentoinhaMotor(), new JLabel());
		builder.appendSeparator(R.get("op.laranja.arcondicionado.sep.correcoes"));
		builder.append(R.get("op.laranja.arcondicionado.solenoidemarchalenta"), criarCampoArCond_CorrigirSolenoideMarchaLenta(), new JLabel("%"));
		builder.append(R.get("op.laranja.arcondicionado.combustivel"), criarCampoArCond_CorrigirInjecao(), new JLabel("%"));
		builder.append(R.get("op.laranja.arcondicionado.avancoign"), criarCampoArCond_CorrigirIgnicao(), new JLabel("ºAPMS"));
		builder.append(R.get("op.laranja.arcondicionado.borbeletronica"), criarCampoArCond_CorrigirETps(), new JLabel("%"));
		builder.append(R.get("op.laranja.arcondicionado.acionarsolenoidelenta"), criarComboArCond_AtivarSolenoideDeLenta(), new JLabel());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private CheckCampo criarCheckArCond_Habilitado() {
		chkArCond_Habilitado = new CheckCampo();
		chkArCond_Habilitado.setText(R.get("op.laranja.arcondicionado.ativado"));
		chkArCond_Habilitado.setCampoMapa(MapaEnum.B1_FLAG_AR_LIG_DESLIG);
		return chkArCond_Habilitado;
	}

	private TxtInt criarCampoArCond_RotacaoMin() {
		txtArCond_RotacaoMin = new TxtInt(4).minMax(300, 2500).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO3_RPM_MIN);
		// Changing the minimum runs the maximum's check; for example, with max 2000 and min raised
		// to 2450, max becomes 2400 + 100 = 2500.
		txtArCond_RotacaoMin.setGatilhoAteracaoValor(this::tratarCampoRotacaoMax);
		return txtArCond_RotacaoMin;
	}

	private TxtInt criarCampoArCond_RotacaoMax() {
		txtArCond_RotacaoMax = new TxtInt(5).minMax(400, 16000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO2_RPM_MAX);
		// Changing the maximum runs the minimum's check; for example, with min 1200 and max
		// lowered to 1000, min becomes 990.
		txtArCond_RotacaoMax.setGatilhoAteracaoValor(this::tratarCampoRotacaoMin);
		return txtArCond_RotacaoMax;
	}

	private TxtDouble criarCampoArCond_AtrasoLigarEmbreagem() {
		txtArCond_AtrasoLigarEmbreagem = new TxtDouble(1, 1).minMax(0.1, 9.9).setIncrDescr(0.1).format("0.0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_ATRASO_EMBREAGEM);
		return txtArCond_AtrasoLigarEmbreagem;
	}

	private TxtDouble criarCampoArCond_AtrasoLigarVentoinha() {
		txtArCond_AtrasoLigarVentoinha = new TxtDouble(1, 1).minMax(0.1, 9.9).setIncrDescr(0.1).format("0.0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_ATRASO_VENTOINHA);
		return txtArCond_AtrasoLigarVentoinha;
	}

	private ComboCampo criarComboLigarVentoinhaMotor() {
		cboLigarVentoinhaMotor = new ComboCampo();
		cboLigarVentoinhaMotor.setModel(new ComboCampoModel(new String[] {
				R.get("op.laranja.arcondicionado.ligarventoinhamotor.nao"),
				R.get("op.laranja.arcondicionado.ligarventoinhamotor.sim")}));
		cboLigarVentoinhaMotor.setCampoMapa(MapaEnum.B1_FLAG_AR_LIGAR_VENTOINHA_MOTOR);
		return cboLigarVentoinhaMotor;
	}

	private TxtInt criarCampoArCond_CorrigirSolenoideMarchaLenta() {
		// Assigns the field and returns it in one expression, like the other criar methods do in
		// two steps.
		return txtArCond_CorrigirSolenoideMarchaLenta = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#0").fixedSignal()
				.setCampoMapa(MapaEnum.B2_SOLENOIDE_LENTA_AC);
	}

	private TxtDouble criarCampoArCond_CorrigirInjecao() {
		// Range, step and format come from TxtPorcentagem itself, since none are set here.
		txtArCond_CorrigirInjecao = new TxtPorcentagem().fixedSignal().setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_CORR_COMB);
		return txtArCond_CorrigirInjecao;
	}

	private TxtDouble criarCampoArCond_CorrigirIgnicao() {
		// Ignition correction runs from -20.00 to +43.75 in 0.25 steps, shown with two decimals.
		txtArCond_CorrigirIgnicao = new TxtDouble(2, 2).minMax(-20.0, 43.75).setIncrDescr(0.25).format("0.00").fixedSignal()
				.setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_CORR_PONTO);
		return txtArCond_CorrigirIgnicao;
	}

	private TxtDouble criarCampoArCond_CorrigirETps() {
		txtArCond_CorrigirETps = new TxtDouble(2, 2).minMax(0.0, 10.0).setIncrDescr(0.5).format("0.0").fixedSignal()
				.setCampoMapa(MapaEnum.B1_AR_CONDICIONADO2_CORR_ETPS);
		return txtArCond_CorrigirETps;
	}

	private ComboCampo criarComboArCond_AtivarSolenoideDeLenta() {
		cboArCond_AtivarSolenoideLenta = new ComboCampo();
		cboArCond_AtivarSolenoideLenta.setModel(new ComboCampoModel(new String[] {
				R.get("op.laranja.arcondicionado.acionarsolenoidelenta.nao"),
				R.get("op.laranja.arcondicionado.acionarsolenoidelenta.sim")}));
		cboArCond_AtivarSolenoideLenta.setCampoMapa(MapaEnum.B1_FLAG_AR_SOLENOIDE_LENTA);
		return cboArCond_AtivarSolenoideLenta;
	}

	private TxtInt criarCampoArCond_AutoDesligarTpsAcimaDe() {
		// Unlike the other integer fields, no format pattern is set here.
		txtArCond_AutoDesligarTpsAcimaDe = new TxtInt(3).minMax(30, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B1_AR_CONDICIONADO2_TPS_DESLIG);
		return txtArCond_AutoDesligarTpsAcimaDe;
	}


	/**
	 * Keeps min below max by setting min to max - 10 when min ≥ max. Under the configured ranges,
	 * min ≥ max forces max ≤ 2500, and max is at least 400, so the new min stays between 390 and
	 * 2490, inside the 300–2500 range.
	 */
	private void tratarCampoRotacaoMin() {
		int rpmMin = txtArCond_RotacaoMin.getValue();
		int rpmMax = txtArCond_RotacaoMax.getValue();
		if (rpmMin >= rpmMax) {
			rpmMin = rpmMax - 10;
			txtArCond_RotacaoMin.setValue(rpmMin);
		}
	}

	/**
	 * When max ≤ min, max becomes the next hundred above min, so it stays a multiple of 100 and
	 * strictly greater than min: min 1250 gives 1200 + 100 = 1300, and min 1300 gives 1400. With
	 * min at most 2500, the result is at most 2600, inside the 400–16000 range.
	 */
	private void tratarCampoRotacaoMax() {
		int rpmMin = txtArCond_RotacaoMin.getValue();
		int rpmMax = txtArCond_RotacaoMax.getValue();
		if (rpmMax <= rpmMin) {
			rpmMax = (rpmMin / 100) * 100 + 100;
			txtArCond_RotacaoMax.setValue(rpmMax);
		}
	}

}
