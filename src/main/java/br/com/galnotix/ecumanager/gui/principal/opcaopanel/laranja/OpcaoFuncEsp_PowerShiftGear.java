/*
 * Builds the PowerShift Gear settings form and enables or disables it according to the ECU model.
 * criarPanelConteudo lays out one checkbox, one combo and eight numeric fields. Each is created by
 * its own factory method, which sets its range, step and format and binds it to a MapaEnum entry
 * through setCampoMapa. The finished panel is kept in a field. eventoCarregar reads the ECU model
 * from the MotorMapaFactory singleton and toggles every direct child of that panel, so it depends
 * on criarPanelConteudo having run first.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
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

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Opção Função Específica - PowerShift Gear
 * 
 */
public class OpcaoFuncEsp_PowerShiftGear extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private ComboCampo cboSinalBotaoInvertido;
	private TxtInt txtTpsMin;
	private TxtInt txtRotacaoAcima;
	private TxtInt txtDuracaoCorteIgnicao;
	private TxtInt txtQtdeIgnicao;
	private TxtDouble txtAvancoIgnicao;
	private TxtPorcentagem txtCombustivel;
	private TxtInt txtSuavizacaoPosCorte;
	private TxtDouble txtBotaoSoltoPor;

	/**
	 * Assigned only in criarPanelConteudo and read by eventoCarregar, so it stays null until the
	 * content panel has been built.
	 */
	private JPanel panel;

	public OpcaoFuncEsp_PowerShiftGear() {
		super(R.get("op.laranja.powershift.caminho"), R.get("op.laranja.powershift.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Five columns: a right-aligned label, a gap, the field, a gap and a unit label. Rows with
		// no unit pass an empty JLabel so the unit column is still filled.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:100dlu, 4dlu, pref, 4dlu, pref"));
		// An empty label text with a span of 3 lets the checkbox cover the field, gap and unit
		// columns.
		builder.append("", criarCheckHabilitado(), 3);
		builder.append(R.get("op.laranja.powershift.sinalbotaoinvertido"), criarComboSinalBotaoInvertido(),
				new JLabel());
		builder.append(R.get("op.laranja.powershift.tpsmin"), criarCampoTpsMin(), new JLabel("%"));
		builder.append(R.get("op.laranja.powershift.rotacaoacima"), criarCampoRotacaoAcima(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.powershift.duracaocorteign"), criarCampoDuracaoCorteIgnicao(),
				new JLabel("ms"));
		builder.append(R.get("op.laranja.powershift.qtdeign"), criarCampoQtdeIgnicao(), new JLabel());
		builder.appendSeparator(R.get("op.laranja.powershift.sep.correcoescorteign"));
		builder.append(R.get("op.laranja.powershift.avancoign"), criarCampoAvancoIgnicao(), new JLabel("ºAPMS"));
		builder.append(R.get("op.laranja.powershift.combustivel"), criarCampoCombustivel(), new JLabel("%"));
		builder.append(R.get("op.laranja.powershift.suavizacaocorte"), criarCampoSuavizacaoPosCorte(), new JLabel(
				"ms"));
		builder.appendSeparator(R.get("op.laranja.powershift.sep.executanovocorte"));
		builder.append(R.get("op.laranja.powershift.botaosoltopor"), criarCampoBotaoSoltoPor(), new JLabel("s"));

		builder.border(Borders.DIALOG);
		panel = builder.getPanel();
		return panel;
	}

	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.laranja.powershift.ativado"));
		chkHabilitado.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_LIG_DESLIG);
		return chkHabilitado;
	}

	private TxtInt criarCampoTpsMin() {
		txtTpsMin = new TxtInt(3);
		txtTpsMin.minMax(0, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_TPS_MIN);
		return txtTpsMin;
	}

	private TxtInt criarCampoRotacaoAcima() {
		txtRotacaoAcima = new TxtInt(5);
		// Limited to 1,000–16,000 rpm in 100-rpm steps. The #,##0 pattern groups thousands, so
		// 12500 is shown with a separator after the 12.
		txtRotacaoAcima.minMax(1000, 16000).setIncrDescr(100).format("#,##0")
				.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_RPM_MIN);
		return txtRotacaoAcima;
	}

	private TxtInt criarCampoDuracaoCorteIgnicao() {
		txtDuracaoCorteIgnicao = new TxtInt(4);
		// Cut duration runs from 10 to 1000 ms in 10-ms steps.
		txtDuracaoCorteIgnicao.minMax(10, 1000).setIncrDescr(10)
				.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_TEMPO_CORTE);
		return txtDuracaoCorteIgnicao;
	}

	private TxtInt criarCampoQtdeIgnicao() {
		txtQtdeIgnicao = new TxtInt(2);
		txtQtdeIgnicao.minMax(0, 10).setIncrDescr(1).setCampoMapa(MapaEnum.B2_POWERSHIFT_QTDE_IGN);
		return txtQtdeIgnicao;
	}

	private TxtDouble criarCampoAvancoIgnicao() {
		txtAvancoIgnicao = new TxtDouble(2, 2);
		// From -15.00 to 48.75 in 0.25 steps gives 256 selectable values. The 0.00 format keeps
		// both decimals, so quarter steps such as 12.25 or 12.75 are shown in full.
		txtAvancoIgnicao.minMax(-15.0, 48.75).setIncrDescr(0.25).format("0.00")
				.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_AVANCO_FIXO);
		return txtAvancoIgnicao;
	}

	private TxtPorcentagem criarCampoCombustivel() {
		txtCombustivel = new TxtPorcentagem();
		txtCombustivel.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_CORR_COMB);
		// Unlike the other fields, the binding is set before the range. The range is asymmetric:
		// the correction can go down to -50% or up to +100%.
		txtCombustivel.minMax(-50.0, 100.0);
		txtCombustivel.fixedSignal();
		return txtCombustivel;
	}

	private TxtInt criarCampoSuavizacaoPosCorte() {
		txtSuavizacaoPosCorte = new TxtInt(4);
		txtSuavizacaoPosCorte.minMax(10, 1000).setIncrDescr(10)
				.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_CORR_TEMPO);
		return txtSuavizacaoPosCorte;
	}

	private TxtDouble criarCampoBotaoSoltoPor() {
		txtBotaoSoltoPor = new TxtDouble(2, 2);
		// Release time runs from 0.1 to 10.0 s in 0.1-s steps.
		txtBotaoSoltoPor.minMax(0.1, 10.0).setIncrDescr(0.1)
				.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_BOTAO_SOLTO);
		return txtBotaoSoltoPor;
	}

	private ComboCampo criarComboSinalBotaoInvertido() {
		cboSinalBotaoInvertido = new ComboCampo();
		// The combo's value is the item index (in the pressure-stage panel, value 1 is the second
		// entry), so reordering these two strings changes what the bound field sees.
		cboSinalBotaoInvertido.setModel(new ComboCampoModel(new String[] {
				R.get("op.laranja.powershift.sinalbotaoinvertido.nao"),
				R.get("op.laranja.powershift.sinalbotaoinvertido.sim") }));
		cboSinalBotaoInvertido.setCampoMapa(MapaEnum.B2_POWERSHIFT_GEAR_INVERTIDO);
		return cboSinalBotaoInvertido;
	}

	@Override
	public void eventoCarregar() {
		// When the model is FUEL_INJECT, every direct child, including labels and separators, is
		// disabled. For any other model they are re-enabled, and this is repeated on each load.
		boolean ecuFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;

		// Only direct children are visited; this reaches every field because the form builder adds
		// them straight to panel.
		for (Component component : panel.getComponents()) {
			component.setEnabled(!ecuFuelInject);
		}
	}
}
