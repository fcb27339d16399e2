/*
 * Builds the Swing panel for the deceleration fuel-cut settings and binds each control to an
 * engine map entry through setCampoMapa. criarPanelConteudo lays out labelled rows with JGoodies
 * Forms, calling criar* helpers that create a control, store it in a field and return it for
 * placement. Value-change triggers keep the hot-engine RPM at or below the cold-engine RPM and
 * keep the integer and decimal air-opening fields in step, and a check box shows or hides the
 * pops-and-bangs sub-panel. eventoCarregar later reads the current and base maps to set up the
 * air-opening fields, so it relies on the controls already existing.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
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
import com.jgoodies.forms.layout.Sizes;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoMapInjecao_Auxiliares_CorteDesaceleracao extends PanelOpcao {
	
	private CheckCampo chkCorteDesaceleracao_Ativado;
	private TxtInt txtCorteDesaceleracao_RotacaoMotorFrio;
	private TxtInt txtCorteDesaceleracao_RotacaoMotorQuente;
	private TxtInt txtCorteDesaceleracao_AnteciparSaida;
	private TxtInt txtCorteDesaceleracao_ArCondicionado;
	private TxtDouble txtCorteDesaceleracao_TpsEm0p;

	private CheckCampo chkCorteDesaceleracao_PopsBangsAtivado;
	private TxtInt txtCorteDesaceleracao_PopsBangsTps;
	private TxtInt txtCorteDesaceleracao_PopsBangsRpm;
	private TxtInt txtCorteDesaceleracao_PopsBangs_AberturaAr;
	private TxtDouble txtCorteDesaceleracao_PopsBangs_AberturaArEtps;
	private TxtDouble txtCorteDesaceleracao_PopsBangsAvaco;
	
	private TxtDouble txtCorteDesaceleracao_CombustivelEntrada;
	private TxtInt txtCorteDesaceleracao_CombustivelSaida;
	
	private TxtInt txtCorteDesaceleracao_IgnicaoEntrada;
	private TxtInt txtCorteDesaceleracao_IgnicaoSaidaTps0;
	private TxtInt txtCorteDesaceleracao_IgnicaoSaidaTps50;
	
	private ComboCampo cboCorteDesaceleracao_ETpsFechar;
	
	/**
	 * Kept so that tratarCamposPopsBangs can show or hide the whole pops-and-bangs group at once.
	 */
	private JPanel panelCorteDesaceleracao_PopsBangs;
	
	/**
	 * Five columns: a right-aligned label 140 px wide, a gap, the field at preferred width, a gap,
	 * and a 185dlu unit column. The pops-and-bangs sub-panel reuses this spec so its columns line
	 * up with the main form.
	 */
	private final String LAYOUT_POSITION = "right:140, 4dlu, pref, 4dlu, 185dlu";
	
	public OpcaoMapInjecao_Auxiliares_CorteDesaceleracao(){
		super(R.get("op.azul.auxiliares.cortedesaceleracao.caminho"), R.get("op.azul.auxiliares.cortedesaceleracao.title"), ItemOpcaoCor.AZUL);
	}
	
	@Override
	protected JPanel criarPanelConteudo() {
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
		
		// Empty label plus a span of 3 puts the check box across the field, gap and unit columns.
		builder.append("", criarCheckCorteDesaceleracao_Ativado(), 3);
		builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoCorteDesaceleracao_RotacaoMotorFrio(), new JLabel("rpm"));
		builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoCorteDesaceleracao_RotacaoMotorQuente(), new JLabel("rpm"));
		builder.append(R.get("op.azul.auxiliares.anteciparsaida"), criarCampoCorteDesaceleracao_AnteciparSaida(), new JLabel("reação"));
		builder.append(R.get("op.azul.auxiliares.arcondicionado"), criarCampoCorteDesaceleracao_ArCondicionado(), new JLabel("rpm"));
		builder.append(R.get("op.azul.auxiliares.tps0porc"), criarCampoCorteDesaceleracao_TpsEm0p(), new JLabel("s"));
		
		builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.popsbangs")), 3);
		builder.append("", criarCheckCorteDesaceleracao_PopsBangsAtivado(), 3);
		// A span of 5 gives the nested panel the full row, and because it uses the same column
		// spec its labels align with the rows above.
		builder.append(criarPanelPopsBangs(), 5);
		
		// The line gap is zeroed only for the separator row that follows the sub-panel, then
		// restored to 3dlu for the later rows.
		builder.lineGapSize(Sizes.ZERO);
		builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.combustivel")), 3);
		builder.lineGapSize(Sizes.DLUX3);
		
		builder.append(R.get("op.azul.auxiliares.entrada"), criarCampoCorteDesaceleracao_CombustivelEntrada(), new JLabel("%"));
		builder.append(R.get("op.azul.auxiliares.saida"), criarCampoCorteDesaceleracao_CombustivelSaida(), new JLabel("%"));
		
		builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.ignicao")), 3);
		
		builder.append(R.get("op.azul.auxiliares.entrada"), criarCampoCorteDesaceleracao_IgnicaoEntrada(), new JLabel("ºAPMS/s"));
		builder.append(R.get("op.azul.auxiliares.saidatps0"), criarCampoCorteDesaceleracao_IgnicaoSaidaTps0(), new JLabel("ºAPMS/s"));
		builder.append(R.get("op.azul.auxiliares.saidatps50"), criarCampoCorteDesaceleracao_IgnicaoSaidaTps50(), new JLabel("ºAPMS/s"));
		
		builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.borboletaeletronica")), 3);
		
		builder.append(R.get("op.azul.auxiliares.fecharcompletamente"), criarComboCorteDesaceleracao_ETpsFechar(), new JLabel());
		
		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelPopsBangs(){
		
		// Rows are declared explicitly as pref rows separated by 3dlu gap rows. Each nextRow below
		// steps over a gap row so the next append lands on the following pref row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION, "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu"));
		builder.append(R.get("op.azul.auxiliares.tpsmin"), criarCampoCorteDesaceleracao_PopsBangsTps(), new JLabel("%"));
		builder.nextRow();
		builder.append(R.get("op.azul.auxiliares.acimade"), criarCampoCorteDesaceleracao_PopsBangsRpm(), new JLabel("rpm"));
		builder.nextRow();
		builder.append(R.get("op.azul.auxiliares.aberturaar"), criarPanelPopsBangsAberturaAr(), new JLabel("%"));
		builder.nextRow();
		builder.append(R.get("op.azul.auxiliares.avancofixo"), criarCampoCorteDesaceleracao_PopsBangsAvancoFixo(), new JLabel("ºAPMS"));
		builder.nextRow();
		builder.append(R.get("op.azul.auxiliares.nivelcorte"), criarCampoCorteDesaceleracao_PopsBangsNivelCorte(), new JLabel(R.get("op.azul.auxiliares.nivel")));

		JPanel panel = builder.getPanel();
		// Hidden at creation; only the pops-and-bangs check box listener makes it visible.
		panel.setVisible(false);
		
		return (panelCorteDesaceleracao_PopsBangs = panel);
		
	}
	private JPanel criarPanelPopsBangsAberturaAr(){
		// Both air-opening fields share one cell. inicializarPopsBangsAberturaAr makes exactly one
		// of them visible, depending on the electronic throttle module count.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
		
		builder.append(criarCampoCorteDesaceleracao_AberturaAr());
		builder.append(criarCampoCorteDesaceleracao_AberturaArEtps());
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelTitulo(String texto){
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.appendTitle(texto);
		return builder.getPanel();
	}
	
	private CheckCampo criarCheckCorteDesaceleracao_Ativado(){
		
		chkCorteDesaceleracao_Ativado = new CheckCampo();
		chkCorteDesaceleracao_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
		chkCorteDesaceleracao_Ativado.setCampoMapa(MapaEnum.B1_FLAG_CUT_OFF_LIG_DESLIG);
		return chkCorteDesaceleracao_Ativado;
	}
	
	
	private TxtInt criarCampoCorteDesaceleracao_RotacaoMotorFrio(){
		
		txtCorteDesaceleracao_RotacaoMotorFrio = new TxtInt(4).
				minMax(1000, 2500).
				setIncrDescr(10).
				format("#,##0").
				setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_FRIO);
		
		// Changing the cold RPM runs the handler that pulls the hot RPM down to it, so hot never
		// ends above cold.
		txtCorteDesaceleracao_RotacaoMotorFrio.setGatilhoAteracaoValor(this::tratarCorteDesaceleracaoMotorQuente);
		
		return txtCorteDesaceleracao_RotacaoMotorFrio;
	}
	
	private TxtInt criarCampoCorteDesaceleracao_RotacaoMotorQuente(){
		
		txtCorteDesaceleracao_RotacaoMotorQuente = new TxtInt(4).
				minMax(1000, 2500).
				setIncrDescr(10).
				format("#,##0").
				setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_QUENTE);
		
		// The reverse link: changing the hot RPM runs the handler that raises the cold RPM to
		// match.
		txtCorteDesaceleracao_RotacaoMotorQuente.setGatilhoAteracaoValor(this::tratarCorteDesaceleracaoMotorFrio);
		
		return txtCorteDesaceleracao_RotacaoMotorQuente;
	}
	
	private TxtInt criarCampoCorteDesaceleracao_AnteciparSaida(){

		txtCorteDesaceleracao_AnteciparSaida = new TxtInt(2).
				minMax(0, 10).
				setIncrDescr(1).
				format("#0").
				setCampoMapa(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_SUAVIZAR_QUEDA_RPM);
		
		return txtCorteDesaceleracao_AnteciparSaida;
	}
	
	private TxtInt criarCampoCorteDesaceleracao_ArCondicionado(){
		
		txtCorteDesaceleracao_ArCondicionado = new TxtInt(4).
				minMax(0, 1000).
				setIncrDescr(10).
				format("#,##0").
				fixedSignal().
				setCampoMapa(MapaEnum.B2_CUT_OFF_AR_CONDICIONADO);
		
		return txtCorteDesaceleracao_ArCondicionado;
	}
	
	
	private TxtDouble criarCampoCorteDesaceleracao_TpsEm0p(){
		
		txtCorteDesaceleracao_TpsEm0p = new TxtDouble(1,1).
				minMax(0.1, 3.0).
				setIncrDescr(0.1).
				format("0.0").
				setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_ATRASO);
		
		return txtCorteDesaceleracao_TpsEm0p;
	}
	
	private CheckCampo criarCheckCorteDesaceleracao_PopsBangsAtivado(){
		
		CheckCampo chk = new CheckCampo(R.get("op.azul.auxiliares.ativado"));
		chk.setCampoMapa(MapaEnum.B2_CUT_OFF_ATRASAR_IGN_LIG_DESLIG);
		
		// The visibility is recomputed from isSelected on every change event, so repeated events
		// leave the panel in the same state.
		chk.addChangeListener(e -> tratarCamposPopsBangs());
		
		return (chkCorteDesaceleracao_PopsBangsAtivado = chk);
	}
	
	private TxtInt criarCampoCorteDesaceleracao_PopsBangsTps(){
		
		TxtInt txt = new TxtInt(3).
				minMax(0, 100).
				setIncrDescr(1).
				format("#0").
				setCampoMapa(MapaEnum.B3_CUT_OFF_POPS_AND_BANGS_TPS);
		
		return (txtCorteDesaceleracao_PopsBangsTps = txt);
	}
	
	private TxtInt criarCampoCorteDesaceleracao_PopsBangsRpm(){
		
		TxtInt txt = new TxtInt(5).
				minMax(1000, 16000).
				setIncrDescr(100).
				format("#,##0").
				setCampoMapa(MapaEnum.B2_CUT_OFF_RPM_ATRASAR_IGN);
		
		return (txtCorteDesaceleracao_PopsBangsRpm = txt);
	}
	
	private TxtInt criarCampoCorteDesaceleracao_AberturaAr(){

		TxtInt txt = new TxtInt(5).
				minMax(0, 100).
				setIncrDescr(1).
				format("#0").
				fixedSignal().
				setCampoMapa(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);

		// An edit here is mirrored into the decimal field at one tenth of the value.
		txt.setGatilhoAteracaoValor(this::tratarPopsBangsAberturaArEtps);
		
		return (txtCorteDesaceleracao_PopsBangs_AberturaAr = txt);
	}
	
	private TxtDouble criarCampoCorteDesaceleracao_AberturaArEtps(){

		// This field has no map binding of its own; its value is always derived from, and written
		// back through, the integer air-opening field. It starts hidden.
		TxtDouble txt = new TxtDouble(2, 1).
				minMax(0.0, 10.0).
				setIncrDescr(0.1).
				format("#0.0").
				fixedSignal();
		txt.setVisible(false);
		
		// An edit here is written back to the mapped integer field at ten times the value.
		txt.setGatilhoAteracaoValor(this::tratarPopsBangsAberturaAr);

		
		return (txtCorteDesaceleracao_PopsBangs_AberturaArEtps = txt);
	}
	
	
	
	private TxtDouble criarCampoCorteDesaceleracao_PopsBangsAvancoFixo(){
		
		TxtDouble txt = new TxtDouble(2, 2).
				minMax(-15.0, 48.75).
				setIncrDescr(0.25).
				format("#0.00").
				setCampoMapa(MapaEnum.B2_CUT_OFF_AVANCO_FIXO);
		
		return (txtCorteDesaceleracao_PopsBangsAvaco = txt);
	}
	
	private TxtInt criarCampoCorteDesaceleracao_PopsBangsNivelCorte(){
		
		TxtInt txt = new TxtInt(2).
				minMax(0, 10).
				setIncrDescr(1).
				format("#0").
				setCampoMapa(MapaEnum.B2_CUT_OFF_POPS_BANGS_NIVEL_CORTE);
		
		return txt;
	}
	
	
	private TxtDouble criarCampoCorteDesaceleracao_CombustivelEntrada(){
		
		txtCorteDesaceleracao_CombustivelEntrada = new TxtPorcentagem().
				minMax(-50.0, 50.0).
				format("#0.00").
				fixedSignal().
				setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_REDUCAO_PRE_CORTE);
		
		return txtCorteDesaceleracao_CombustivelEntrada;
	}
	
	
	private TxtInt criarCampoCorteDesaceleracao_CombustivelSaida(){

		txtCorteDesaceleracao_CombustivelSaida = new TxtInt(3).
				minMax(0, 250).
				setIncrDescr(1).
				format("#0.0").
				fixedSignal().
				setCampoMapa(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_ENRIQUECIMENTO_RETORNO);
		
		return txtCorteDesaceleracao_CombustivelSaida;
	}
	
	private TxtInt criarCampoCorteDesaceleracao_IgnicaoEntrada(){
		
		txtCorteDesaceleracao_IgnicaoEntrada = new TxtInt(2).
				minMax(-65, -5).
				setIncrDescr(1).
				format("#0").
				setCampoMapa(MapaEnum.B3_CUT_OFF_RAMPA_IGN_ENTRADA);
		
		return txtCorteDesaceleracao_IgnicaoEntrada;
	}
		
	private TxtInt criarCampoCorteDesaceleracao_IgnicaoSaidaTps0(){
		
		txtCorteDesaceleracao_CombustivelSaida = new TxtInt(2).
				minMax(5, 65).
				setIncrDescr(1).
				format("#0").
				fixedSignal().
				setCampoMapa(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_0);
		
		return txtCorteDesaceleracao_CombustivelSaida;
	}

	private TxtInt criarCampoCorteDesaceleracao_IgnicaoSaidaTps50(){
		
		txtCorteDesaceleracao_IgnicaoSaidaTps50 = new TxtInt(2).
				minMax(5, 65).
				setIncrDescr(1).
				format("#0").
				fixedSignal().
				setCampoMapa(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_50);
		
		return txtCorteDesaceleracao_IgnicaoSaidaTps50;
	}
	
	
	private ComboCampo criarComboCorteDesaceleracao_ETpsFechar(){
		
		cboCorteDesaceleracao_ETpsFechar = new ComboCampo();
		
		cboCorteDesaceleracao_ETpsFechar.setModel(new ComboCampoModel(new String[] {
				R.get("op.azul.auxiliares.fecharcompletamente.nao"),
				R.get("op.azul.auxiliares.fecharcompletamente.sim")
		}));
		
		cboCorteDesaceleracao_ETpsFechar.setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF2_ETPS);
		
		return cboCorteDesaceleracao_ETpsFechar;
	}
	
	/**
	 * Clamps the hot-engine RPM to the cold-engine RPM. For example, cold 1500 and hot 1800 sets
	 * hot to 1500, while cold 1500 and hot 1200 changes nothing.
	 */
	private void tratarCorteDesaceleracaoMotorQuente(){
		
		int motorFrio = txtCorteDesaceleracao_RotacaoMotorFrio.getValue();
		int motorQuente = txtCorteDesaceleracao_RotacaoMotorQuente.getValue();

		if(motorQuente > motorFrio){
			
			motorQuente = motorFrio;
			
			// The hot field's own trigger is suspended so that this programmatic set does not fire
			// tratarCorteDesaceleracaoMotorFrio and bounce back.
			txtCorteDesaceleracao_RotacaoMotorQuente.setExecutarGatilhoAlteracaoValores(false);

			try {
				txtCorteDesaceleracao_RotacaoMotorQuente.setValue(motorQuente);
			}finally {
				txtCorteDesaceleracao_RotacaoMotorQuente.setExecutarGatilhoAlteracaoValores(true);
			}
		}
		
	}

	/**
	 * Mirror of the hot-side clamp: it raises cold to hot. For example, hot 2000 and cold 1800
	 * sets cold to 2000, with cold's trigger suspended during the set.
	 */
	private void tratarCorteDesaceleracaoMotorFrio(){
		
		int motorFrio = txtCorteDesaceleracao_RotacaoMotorFrio.getValue();
		int motorQuente = txtCorteDesaceleracao_RotacaoMotorQuente.getValue();

		if(motorFrio < motorQuente){
			
			motorFrio = motorQuente;
			
			txtCorteDesaceleracao_RotacaoMotorFrio.setExecutarGatilhoAlteracaoValores(false);

			try {
				txtCorteDesaceleracao_RotacaoMotorFrio.setValue(motorFrio);
			}finally {
				txtCorteDesaceleracao_RotacaoMotorFrio.setExecutarGatilhoAlteracaoValores(true);
			}
		}
		
	}
	
	/**
	 * Converts the stored integer into the decimal display by dividing by 10, so 55 becomes 5.5
	 * and 0 becomes 0.0.
	 */
	private void tratarPopsBangsAberturaArEtps(){
		
		int aberturaAr = txtCorteDesaceleracao_PopsBangs_AberturaAr.getValue();
		double aberturaArEtps = aberturaAr / 10d;
		
		txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setValue(aberturaArEtps);
		
	}

	/**
	 * Converts back by multiplying by 10 and rounding to the nearest integer. For example, 5.5
	 * becomes 55 and 5.55 becomes round(55.5) = 56. Math.round returns a long, so the value is
	 * cast to int.
	 */
	private void tratarPopsBangsAberturaAr(){
		
		double aberturaArEtps = txtCorteDesaceleracao_PopsBangs_AberturaArEtps.getValue();
		int aberturaAr = (int) Math.round(aberturaArEtps * 10d);
		
		txtCorteDesaceleracao_PopsBangs_AberturaAr.setValue(aberturaAr);
		
	}
	
	
	/**
	 * Fills the decimal air-opening field from the map, because that field is not bound to a map
	 * entry. It then chooses which of the two fields is shown.
	 */
	private void inicializarPopsBangsAberturaAr(){
		
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();
		
		// The raw integer is read from both the current map and the base map. Each is divided by
		// 10 to match the decimal field's scale.
		int aberturaAr = (int) motorMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);
		int aberturaArBased = (int) motorBasedMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);
		
		double aberturaArEtps = aberturaAr / 10d;
		double aberturaArEtpsBased = aberturaArBased / 10d;
		
		// The base-map value is set as the field's initial value before the current value is
		// applied.
		txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setValorInicial(aberturaArEtpsBased);
		
		txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setValue(aberturaArEtps);
		
		int qtdEtps = (int) motorMapa.get(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
		
		// With zero electronic throttle modules only the integer field shows. With one or more,
		// only the decimal field shows. Negative counts hide both.
		txtCorteDesaceleracao_PopsBangs_AberturaAr.setVisible(qtdEtps == 0);
		txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setVisible(qtdEtps > 0);
		
	}
	
	/**
	 * Runs the air-opening setup each time the panel is loaded, so the decimal field and the
	 * visible field choice follow the currently loaded map.
	 */
	@Override
	public void eventoCarregar(){
		inicializarPopsBangsAberturaAr();
	}
	
	
	/**
	 * Restricts a combo to its option with index 1 or restores all three options. The combo is
	 * passed in, so this method does not act on any field of this panel.
	 */
	public void tratarComboBancadaSimultanea(ComboCampo combo, boolean filtrar){
		
		ComboCampoModel model = (ComboCampoModel) combo.getModel();
		
		if(filtrar){
			
			// When filtering, option 1 is both selected and written to the map right away, so the
			// map cannot keep a value the list no longer offers.
			model.filtrarEOrdenar(new int[]{1});
			
			combo.setValue(1);
			combo.gravarValorMapa();
			
		}else{
			
			model.filtrarEOrdenar(new int[]{0, 1, 2});
		}
		
		// updateUI refreshes the combo's look after its model contents change.
		combo.updateUI();
		
	}
	
	/**
	 * Public so callers can resync the sub-panel's visibility with the check box, for example
	 * after values are loaded into it.
	 */
	public void tratarCamposPopsBangs(){
		
		boolean visivel = chkCorteDesaceleracao_PopsBangsAtivado.isSelected();
		panelCorteDesaceleracao_PopsBangs.setVisible(visivel);
		
	}
}
