/*
 * Builds the shift light option panel, whose mode combo chooses between one rpm value, an rpm
 * value per gear, or a km/h value per gear. The km/h fields have no MapaEnum binding. Each one is
 * paired with an rpm field, and value-change triggers keep the two in step: a fixed factor of 50
 * for the blink threshold, and calcularVelocidade and calcularRpm for the gears. tratarModo shows
 * only the chosen mode's panels and resets the per-gear rpm limits. After loading from the map,
 * tratarCamposVelocidade recomputes the km/h fields from the loaded rpm values.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.enuns.ShiftLightModoEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtVelocidade;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.control.combo.ComboItem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoFuncEsp_Shiftlight extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private ComboCampo cboAcionamentoInvertido;
	private TxtInt txtComecaPiscarRpm;
	private TxtInt txtComecaPiscarVelocidade;
	private ComboCampo cboModo;
	
	private TxtInt txtValorUnico;
	private TxtInt[] txtMarchaRpm;
	private TxtInt[] txtMarchaVelociade;
	private ComboCampo cboTela;

	private JPanel panelComecarPiscarRpm;
	private JPanel panelComecarPiscarVelocidade;
	private JPanel panelValorUnico;
	private JPanel panelMarchaRpm;
	private JPanel panelMarchaVelocidade;

	/**
	 * The nested panels reuse this column layout, so their label, field and unit columns line up
	 * with the outer form.
	 */
	private static final String COL_SPECS = "right:80dlu, 4dlu, pref, 4dlu, 50dlu";

	public OpcaoFuncEsp_Shiftlight() {
		super(R.get("op.laranja.shiftlight.caminho"), R.get("op.laranja.shiftlight.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));

		builder.append("", criarCheckHabilitado(), 3);
		builder.append(R.get("op.laranja.shiftlight.acionamentoinvertido"), criarComboAcionamentoInvertido(), new JLabel());		
		builder.append(R.get("op.laranja.shiftlight.modo"), criarComboModo(), 3);
		builder.append(criarPanelComecarPiscarRpm(), 5);

		// The rpm and km/h blink panels are shown one at a time, so no line gap is placed between
		// them; the normal gap is restored afterwards.
		builder.lineGapSize(Sizes.ZERO);
		builder.append(criarPanelComecarPiscarVelocidade(), 5);
		builder.lineGapSize(Sizes.DLUX3);

		builder.append(criarPanelValorUnico(), 5);

		// The same applies to the two per-gear panels, which are alternatives as well.
		builder.lineGapSize(Sizes.ZERO);
		builder.append(criarPanelMarchaRpm(), 5);
		builder.append(criarPanelMarchaVelocidade(), 5);

		builder.lineGapSize(Sizes.DLUX3);
		builder.append(R.get("op.laranja.shiftlight.natela"), criarComboTela(), new JLabel());

		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	
	private JPanel criarPanelValorUnico() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		builder.append(R.get("op.laranja.shiftlight.ligar"), criarCampoValorUnico(), new JLabel("rpm"));

		JPanel panel = builder.getPanel();
		panelValorUnico = panel;
		return panel;
	}

	private JPanel criarPanelComecarPiscarRpm() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		builder.append(R.get("op.laranja.shiftlight.comercapiscar"), criarCampoComecaPiscarRpm(), new JLabel("rpm antes"));

		JPanel panel = builder.getPanel();
		panelComecarPiscarRpm = panel;
		return panel;
	}

	private JPanel criarPanelComecarPiscarVelocidade() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		builder.append(R.get("op.laranja.shiftlight.comercapiscar"), criarCampoComecaPiscarVelocidade(), new JLabel("km/h antes"));

		JPanel panel = builder.getPanel();
		panelComecarPiscarVelocidade = panel;
		return panel;
	}

	private JPanel criarPanelMarchaRpm() {
		// Indexed by gear − 1. Each km/h trigger writes into this array and each rpm trigger
		// writes into the km/h array, so both arrays must be filled before any trigger fires.
		txtMarchaRpm = new TxtInt[6];
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		for (int marcha = 1; marcha <= 6; marcha++) {
			builder.append(R.get("op.laranja.shiftlight.marcha" + marcha), criarCampoValorPorMarchaRpm(marcha), new JLabel("rpm"));
		}

		JPanel panel = builder.getPanel();
		panelMarchaRpm = panel;
		return panel;
	}

	private JPanel criarPanelMarchaVelocidade() {
		txtMarchaVelociade = new TxtInt[6];
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		for (int marcha = 1; marcha <= 6; marcha++) {
			builder.append(R.get("op.laranja.shiftlight.marcha" + marcha), criarCampoValorPorMarchaVelocidade(marcha), new JLabel("km/h"));
		}

		JPanel panel = builder.getPanel();
		panelMarchaVelocidade = panel;
		return panel;
	}

	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.laranja.shiftlight.ativado"));
		chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_SHIFT_LIGHT_LIG_DESLIG);

		return chkHabilitado;
	}

	private ComboCampo criarComboAcionamentoInvertido() {
		cboAcionamentoInvertido = new ComboCampo();
		cboAcionamentoInvertido.setModel(new ComboCampoModel(new String[]{
				R.get("op.laranja.shiftlight.acionamentoinvertido.nao"),
				R.get("op.laranja.shiftlight.acionamentoinvertido.sim")}));
		cboAcionamentoInvertido.setCampoMapa(MapaEnum.B1_FLAG_SHIFT_LIGHT_INVERTIDO);

		return cboAcionamentoInvertido;
	}
	
	
	private ComboCampo criarComboModo() {
		cboModo = new ComboCampo();
		cboModo.setModel(new ComboCampoModel(new String[]{
				R.get("op.laranja.shiftlight.modo.valorunico"),
				R.get("op.laranja.shiftlight.modo.pormarcharpm"),
				R.get("op.laranja.shiftlight.modo.pormarchakmh")}));
		// The item order must match the order of ShiftLightModoEnum, because tratarModo turns the
		// selected index into a constant with values()[index].
		cboModo.setCampoMapa(MapaEnum.B2_SHIFT_LIGHT_MARCHA_UNICO);
		cboModo.setGatilhoAteracaoValor(this::tratarModo);

		return cboModo;
	}
	
	
	private TxtInt criarCampoComecaPiscarRpm() {
		TxtInt txt = new TxtInt(4)
				.minMax(0, 2000)
				.setIncrDescr(50)
				.format("#,##0")
				.setCampoMapa(MapaEnum.B1_SHIFT2_LIGHT_PISCA);	
		// The km/h blink threshold is the rpm value divided by 50, so 1000 rpm shows 20. The km/h
		// field's range of 0 to 40 matches the rpm range of 0 to 2000.
		txt.setGatilhoAteracaoValor(() -> txtComecaPiscarVelocidade.setValue(txtComecaPiscarRpm.getValue() / 50));
		txtComecaPiscarRpm = txt;
		return txtComecaPiscarRpm;
	}


	private TxtInt criarCampoComecaPiscarVelocidade() {
		// There is no setCampoMapa here: this value lives only in the panel and is stored through
		// the rpm field's trigger (× 50).
		TxtInt txt = new TxtInt(2).minMax(0, 40).setIncrDescr(1).format("#0");
		txt.setGatilhoAteracaoValor(() -> txtComecaPiscarRpm.setValue(txtComecaPiscarVelocidade.getValue() * 50));
		txtComecaPiscarVelocidade = txt;
		return txtComecaPiscarVelocidade;
	}
	

	private TxtInt criarCampoValorUnico() {
		txtValorUnico = new TxtInt(5)
				.minMax(100, 16000)
				.setIncrDescr(100)
				.format("#,##0")
				.setCampoMapa(MapaEnum.B1_SHIFT_LIGHT_RPM);
		
		return txtValorUnico;
	}

	
	private TxtInt criarCampoValorPorMarchaRpm(int marcha) {
		TxtInt txt = new TxtInt(5)
				.minMax(100, 16000)
				.setIncrDescr(100)
				.format("#,##0")
				.setCampoMapa(MapaEnum.valueOf("B2_SHIFT_LIGHT_RPM_MARCHA" + marcha));
		// The lambda captures the gear and reads the km/h array only when it fires.
		txt.setGatilhoAteracaoValor(() -> txtMarchaVelociade[marcha - 1].setValue(calcularVelocidade(txt.getValue())));
		txtMarchaRpm[marcha - 1] = txt;
		return txt;
	}

	
	private TxtInt criarCampoValorPorMarchaVelocidade(int marcha) {
		TxtVelocidade txt = new TxtVelocidade();		
		// Converting km/h back to rpm keeps only the hundreds of rpm. For example, 12345 rpm
		// becomes 146 km/h, which becomes 12300 rpm.
		txt.setGatilhoAteracaoValor(() -> txtMarchaRpm[marcha - 1].setValue(calcularRpm(txt.getValue())));
		txtMarchaVelociade[marcha - 1] = txt;
		return txt;
	}
	
	
	/*
	 * Mostra os paineis conforme o modo escolhido e ajusta o limite
	 * de rpm dos campos por marcha.
	 */
	private void tratarModo() {
		// Relies on the combo index matching the enum ordinal; an index outside the enum throws
		// ArrayIndexOutOfBoundsException.
		ShiftLightModoEnum modoAcionamento = ShiftLightModoEnum.values()[cboModo.getValue()];

		// Visibility is changed later on the event dispatch thread, while the rpm limits below are
		// applied immediately.
		SwingUtilities.invokeLater(() -> {
			panelValorUnico.setVisible(modoAcionamento == ShiftLightModoEnum.VALOR_UNICO);
			panelMarchaRpm.setVisible(modoAcionamento == ShiftLightModoEnum.MARCHA_RPM);
			panelMarchaVelocidade.setVisible(modoAcionamento == ShiftLightModoEnum.MARCHA_VELOCIDADE);
			panelComecarPiscarRpm.setVisible(modoAcionamento == ShiftLightModoEnum.VALOR_UNICO || modoAcionamento == ShiftLightModoEnum.MARCHA_RPM);
			panelComecarPiscarVelocidade.setVisible(modoAcionamento == ShiftLightModoEnum.MARCHA_VELOCIDADE);
		});
		

		int maxRpm;
		// In km/h mode the per-gear rpm values come from calcularRpm, so their ceiling rises to
		// 25000. Otherwise it stays at 16000, the same as the single-value field.
		if (modoAcionamento == ShiftLightModoEnum.MARCHA_VELOCIDADE) {
			maxRpm = 25000;
		} else {
			maxRpm = 16000;
		}
		
		for (TxtInt txt : txtMarchaRpm) {
			txt.minMax(100, maxRpm);
			// Setting the current value again passes it through the field with its new range.
			txt.setValue(txt.getValue());
		}
	}
	
	
	private void tratarCamposVelocidade() {
		/* Sincroniza os campos em km/h com os valores em rpm */
		txtComecaPiscarVelocidade.setValorInicial(txtComecaPiscarRpm.getValorInicial() / 50);
		txtComecaPiscarVelocidade.setValue(txtComecaPiscarRpm.getValue() / 50);
		
		for (int i = 0; i < txtMarchaRpm.length; i++) {
			txtMarchaVelociade[i].setValorInicial(calcularVelocidade(txtMarchaRpm[i].getValorInicial()));
			txtMarchaVelociade[i].setValue(calcularVelocidade(txtMarchaRpm[i].getValue()));
		}
	}

	/*
	 * Calcula o valor em km/h
	 * 
	 * x = rpm / 100; (x <= 100) ? x : ((x - 100) * 2) + 100
	 */
	private int calcularVelocidade(int rpm) {
		int x = rpm / 100;
		return (x <= 100) ? x : ((x - 100) * 2) + 100;
	}
	
	
	private ComboCampo criarComboTela() {
		List<ComboItem> itens = new ArrayList<ComboItem>();
		// These items carry explicit stored values, 5 and 10, instead of their list index.
		itens.add(new ComboItem(R.get("op.laranja.shiftlight.natela.nao"), 5));
		itens.add(new ComboItem(R.get("op.laranja.shiftlight.natela.sim"), 10));
		
		cboTela = new ComboCampo();						
		cboTela.setModel(new ComboCampoModel(itens));
		cboTela.setCampoMapa(MapaEnum.B2_SHIFTS3_SHIFT_LIGHT_TELA);
		
		return cboTela;
	}
	
	
	/**
	 * Inverse of calcularVelocidade: above 100 km/h the excess is halved, so 140 becomes 120 and
	 * then 12000. Integer division maps odd values such as 141 to the same 12000.
	 */
	private int calcularRpm(int velocidade) {
		int x = (velocidade <= 100) ? velocidade : ((velocidade - 100) / 2) + 100;
		return x * 100;
	}
	
	
	@Override
	public void carregarDadosDoMapa() {
		// The km/h fields are not bound to the map, so they are recomputed from the rpm fields
		// after super loads the bound fields.
		super.carregarDadosDoMapa();
		
		tratarCamposVelocidade();
	}
	
	
	@Override
	public void eventoCarregar() {
		// Applies the loaded mode's panel visibility and rpm limits before syncing the km/h
		// fields.
		tratarModo();
		tratarCamposVelocidade();
	}

	

}
