/*
 * Builds the option panel where the user picks which channels the datalogger records, each channel
 * a CheckCampo bound to one MapaEnum flag of the map. criarPanelConteudo creates every checkbox
 * once, in a fixed order, and leaves two empty column panels. Before each map load,
 * eventoAntesCarregarMapa reads the installed wideband/EGT count and the ECU model from
 * MotorMapaFactory, relabels the first lambda checkbox and, only when count or model changed,
 * rebuilds both columns from a filtered copy of the master list. The index arithmetic in that
 * rebuild depends on the creation order in criarComponentes.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.amarelo;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The checkbox fields are kept so that eventoAntesCarregarMapa can relabel or remove specific
 * entries by identity; what gets displayed is driven by listaCampos, not by the fields.
 */
public class OpcaoDatalogger_Canais extends PanelOpcao {

	/**
	 * Index 0 of listaCampos; its label is rewritten on every map load to match the probe type in
	 * use.
	 */
	private CheckCampo chkSondaLambda;
	/**
	 * The seven digital wideband checkboxes sit at indices 1 to 7 of listaCampos, directly after
	 * chkSondaLambda; the probe-hiding loop removes them by position.
	 */
	private CheckCampo chkSondaWidebandDigital2;
	private CheckCampo chkSondaWidebandDigital3;
	private CheckCampo chkSondaWidebandDigital4;
	private CheckCampo chkSondaWidebandDigital5;
	private CheckCampo chkSondaWidebandDigital6;
	private CheckCampo chkSondaWidebandDigital7;
	private CheckCampo chkSondaWidebandDigital8;
	private CheckCampo chkCorrecaoSonda;
	/**
	 * The eight EGT checkboxes follow the probe correction entry at indices 9 to 16 of the master
	 * list, so their position after trimming is computed rather than looked up.
	 */
	private CheckCampo chkEgt1;
	private CheckCampo chkEgt2;
	private CheckCampo chkEgt3;
	private CheckCampo chkEgt4;
	private CheckCampo chkEgt5;
	private CheckCampo chkEgt6;
	private CheckCampo chkEgt7;
	private CheckCampo chkEgt8;
	private CheckCampo chkRotacaoMotor;
	private CheckCampo chkSensorMapInterno;
	private CheckCampo chkPosicaoBorboleta;
	private CheckCampo chkTempMotor;
	private CheckCampo chkTempAr;
	private CheckCampo chkPressaoOleo;
	private CheckCampo chkPressaoCombustivel;
	private CheckCampo chkContrapressao;
	private CheckCampo chkPressaoAuxiliar;
	private CheckCampo chkBotaoCorte;
	private CheckCampo chkBotaoBurnout;
	private CheckCampo chkBotaoNitro;
	private CheckCampo chkBotaoArCondicionado;
	private CheckCampo chkBotaoPowerShiftGear;
	private CheckCampo chkSolenoideBooster;
	private CheckCampo chkAvancoIgnicao;
	private CheckCampo chkTempoCargaBobina;
	private CheckCampo chkTempoInjecaoBancadaA;
	private CheckCampo chkDutyA;
	private CheckCampo chkTempoInjecaoBancadaB;
	private CheckCampo chkDutyB;
	private CheckCampo chkAvancoInjecao;
	private CheckCampo chkBateria;
	private CheckCampo chkRotacaoAuxiliar;
	private CheckCampo chkAntiLagRally;
	private CheckCampo chkNivelCombustivel;
	private CheckCampo chkSaidasEcu;
	private CheckCampo chkSaidasPowergrip;
	private CheckCampo chkPowerBoost;
	private CheckCampo chkPowerGear;
	private CheckCampo chkDistanciaPercorrida;
	private CheckCampo chkVelocidadeTracao;
	private CheckCampo chkVelocidadeArrasto;
	private CheckCampo chkDestracionamento;
	private CheckCampo chkRetardoCorteIgnicao;
	private CheckCampo chkTractionBoost;
	private CheckCampo chkBotaoEmbreagem;
	private CheckCampo chkTempAgua;
	private CheckCampo chkTempCombustivel;
	private CheckCampo chkTempCooler;
	private CheckCampo chkTempOleo;
	
	/**
	 * Both column panels are created empty and only filled by eventoAntesCarregarMapa, so the
	 * panel shows nothing until a map is about to load.
	 */
	private JPanel panelColuna1;
	private JPanel panelColuna2;
	/**
	 * Starting at -1 guarantees the first comparison in eventoAntesCarregarMapa fails for any real
	 * count, forcing the first column build.
	 */
	private int ultimaQuantidadeSondaDigitalInstalada = -1; //Enquanto não atualizar o mapa não poderá ser 0
	/**
	 * Paired with the count above; a change in either value triggers a rebuild of the columns.
	 */
	private ModeloECU ultimoModelo = null;
	
	/**
	 * Master list in creation order, never altered after criarComponentes; each rebuild filters a
	 * copy of it.
	 */
	private List<CheckCampo> listaCampos;
	
	/**
	 * Title, navigation path and colour group are passed to PanelOpcao, using localized strings
	 * from R.
	 */
	public OpcaoDatalogger_Canais() {
		super( R.get("op.amarelo.selcanaislog.caminho"), R.get("op.amarelo.selcanaislog.title"), ItemOpcaoCor.AMARELO );
	}

	@Override
	protected JPanel criarPanelConteudo() {
		listaCampos = new ArrayList<>();
		criarComponentes();

		// Three columns: the first column panel, a 30dlu gap, then the second column panel, both
		// aligned to the top.
		DefaultFormBuilder builder = new DefaultFormBuilder( new FormLayout( "pref, 30dlu, pref", "top:pref" ) );
		builder.append( criarPanelColuna1() );
		builder.append( criarPanelColuna2() );
		builder.border( Borders.DIALOG );
		
		return builder.getPanel();
	}
	
	/**
	 * Returns an empty single-cell panel whose content is replaced on each rebuild.
	 */
	private JPanel criarPanelColuna1() {
		FormLayout layout = new FormLayout( "pref", "pref" );
		panelColuna1 = new JPanel( layout );
		
		return panelColuna1;
	}
	
	private JPanel criarPanelColuna2() {
		FormLayout layout = new FormLayout( "pref", "pref" );
		panelColuna2 = new JPanel( layout );
		
		return panelColuna2;
	}
	
	/**
	 * The call order here fixes each entry's index in listaCampos, which the position-based
	 * removals in eventoAntesCarregarMapa depend on; inserting or reordering entries before the
	 * EGT group shifts those indices.
	 */
	private void criarComponentes() {
		// setCampoMapa returns the CheckCampo itself, so the field, the map binding and the list
		// entry are set in a single expression.
		add( chkSondaLambda = new CheckCampo( R.get("op.amarelo.selcanaislog.sondalambda") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_SONDA) );
		add( chkSondaWidebandDigital2 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital2") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL2) );
		add( chkSondaWidebandDigital3 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital3") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL3) );
		add( chkSondaWidebandDigital4 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital4") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL4) );
		add( chkSondaWidebandDigital5 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital5") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL5) );
		add( chkSondaWidebandDigital6 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital6") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL6) );
		add( chkSondaWidebandDigital7 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital7") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL7) );
		add( chkSondaWidebandDigital8 = new CheckCampo( R.get("op.amarelo.selcanaislog.sondawidebanddigital8") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_WIDE_DIGITAL8) );
		add( chkCorrecaoSonda = new CheckCampo( R.get("op.amarelo.selcanaislog.correcaosonda") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_CORRECAO_SONDA) );
		add( chkEgt1 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt1") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_1) );
		add( chkEgt1 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt2") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_2) );
		add( chkEgt3 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt3") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_3) );
		add( chkEgt4 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt4") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_4) );
		add( chkEgt5 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt5") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_5) );
		add( chkEgt6 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt6") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_6) );
		add( chkEgt7 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt7") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_7) );
		add( chkEgt8 = new CheckCampo( R.get("op.amarelo.selcanaislog.egt8") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_EGT_8) );
		add( chkRotacaoMotor = new CheckCampo( R.get("op.amarelo.selcanaislog.rotacaomotor") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_RPM) );
		add( chkSensorMapInterno = new CheckCampo( R.get("op.amarelo.selcanaislog.sensormapinterno") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_MAP) );
		add( chkPosicaoBorboleta = new CheckCampo( R.get("op.amarelo.selcanaislog.posicaoborboleta") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TPS) );
		add( chkTempMotor = new CheckCampo( R.get("op.amarelo.selcanaislog.tempmotor") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_MOTOR) );
		add( chkTempAr = new CheckCampo( R.get("op.amarelo.selcanaislog.tempar") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_AR) );
		add( chkPressaoOleo = new CheckCampo( R.get("op.amarelo.selcanaislog.pressaooleo") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_OLEO) );
		add( chkPressaoCombustivel = new CheckCampo( R.get("op.amarelo.selcanaislog.pressaocombustivel") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_COMB) );
		add( chkContrapressao = new CheckCampo( R.get("op.amarelo.selcanaislog.contrapressao") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_CONTRAPRESSAO) );
		add( chkPressaoAuxiliar = new CheckCampo( R.get("op.amarelo.selcanaislog.pressaoauxiliar") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_PRESSAO_AUX_1) );
		add( chkBotaoCorte = new CheckCampo( R.get("op.amarelo.selcanaislog.botaocorte") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_CORTE) );
		add( chkBotaoBurnout = new CheckCampo( R.get("op.amarelo.selcanaislog.modoburnout") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_BURNOUT) );
		add( chkBotaoNitro = new CheckCampo( R.get("op.amarelo.selcanaislog.botaonitro") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_NITRO) );
		add( chkBotaoArCondicionado = new CheckCampo( R.get("op.amarelo.selcanaislog.botaoarcondicionado") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_AR_CONDICIONADO) );
		add( chkBotaoPowerShiftGear = new CheckCampo( R.get("op.amarelo.selcanaislog.botaopowershiftgear") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_POWERSHIFT) );
		add( chkSolenoideBooster = new CheckCampo( R.get("op.amarelo.selcanaislog.solenoidebooster") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOOSTER_INTERNO) );
		add( chkAvancoIgnicao = new CheckCampo( R.get("op.amarelo.selcanaislog.avancoignicao") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_AVANCO) );
		add( chkTempoCargaBobina = new CheckCampo( R.get("op.amarelo.selcanaislog.tempocargabobina") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_DWELL) );
		add( chkTempoInjecaoBancadaA = new CheckCampo( R.get("op.amarelo.selcanaislog.tempoinjecaobancadaa") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TI_A) );
		add( chkDutyA = new CheckCampo( R.get("op.amarelo.selcanaislog.dutya") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_DUTY_A) );
		add( chkTempoInjecaoBancadaB = new CheckCampo( R.get("op.amarelo.selcanaislog.tempoinjecaobancadab") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TI_B) );
		add( chkDutyB = new CheckCampo( R.get("op.amarelo.selcanaislog.dutyb") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_DUTY_B) );
		add( chkAvancoInjecao = new CheckCampo( R.get("op.amarelo.selcanaislog.avancoinjecao") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_AVANCO_INJECAO) );
		add( chkBateria = new CheckCampo( R.get("op.amarelo.selcanaislog.bateria") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BATERIA) );
		add( chkRotacaoAuxiliar = new CheckCampo( R.get("op.amarelo.selcanaislog.rotacaoauxiliar") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_ROTACAO_AUXILIAR) );
		add( chkAntiLagRally = new CheckCampo( R.get("op.amarelo.selcanaislog.antilagrally") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_ANTI_LAG_RALLY) );
		add( chkNivelCombustivel = new CheckCampo( R.get("op.amarelo.selcanaislog.nivelcombustivel") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_NIVEL_COMBUSTIVEL) );
		add( chkSaidasEcu = new CheckCampo( R.get("op.amarelo.selcanaislog.saidasecu") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_SAIDAS_AUXILIARES) );
		add( chkPowerBoost = new CheckCampo( R.get("op.amarelo.selcanaislog.boost") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_POWERBOOST) );
		add( chkPowerGear = new CheckCampo( R.get("op.amarelo.selcanaislog.gear") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_POWERGEAR) );
		add( chkDistanciaPercorrida = new CheckCampo( R.get("op.amarelo.selcanaislog.distanciapercorrida") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_DISTANCIA) );
		add( chkVelocidadeTracao = new CheckCampo( R.get("op.amarelo.selcanaislog.velocidadetracao") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_COM_TRACAO) );
		add( chkVelocidadeArrasto = new CheckCampo( R.get("op.amarelo.selcanaislog.velocidadearrasto") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_SEM_TRACAO) );
		add( chkDestracionamento = new CheckCampo( R.get("op.amarelo.selcanaislog.destracionamento") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_DESTRACIONAMENTO) );
		add( chkRetardoCorteIgnicao = new CheckCampo( R.get("op.amarelo.selcanaislog.traction") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_INTENSIDADE) );
		add( chkTractionBoost = new CheckCampo( R.get("op.amarelo.selcanaislog.tractionboost") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TRACTION_BOOST) );
		add( chkBotaoEmbreagem = new CheckCampo( R.get("op.amarelo.selcanaislog.botaoembreagem") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_BOTAO_EMBREAGEM));
		add( chkTempAgua = new CheckCampo( R.get("op.amarelo.selcanaislog.tempagua") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_AGUA));
		add( chkTempCombustivel = new CheckCampo( R.get("op.amarelo.selcanaislog.tempcombustivel") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_COMB));
		add( chkTempCooler = new CheckCampo( R.get("op.amarelo.selcanaislog.tempcooler") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_COOLER));
		add( chkTempOleo = new CheckCampo( R.get("op.amarelo.selcanaislog.tempoleo") ).setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_CANAL_TEMP_OLEO));
	}
	

	/**
	 * Appends to the master list only; it does not add the component to any Swing container.
	 */
	private void add(CheckCampo campo) {
		listaCampos.add(campo);
	}

	/**
	 * Runs before a map is loaded: relabels the lambda checkbox every time, then rebuilds the two
	 * columns only when the installed count or ECU model differs from the previous call.
	 */
	@Override
	public void eventoAntesCarregarMapa() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		
		// The same count decides both how many digital wideband probes and how many EGT channels
		// stay visible.
		int qtdWideEgtInstalada = (Integer)motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		ModeloECU modeloECU = motorMapa.getModeloECU();

		// Labels are chosen from the hardware setup: any digital probe makes index 0 digital
		// wideband 1, otherwise input 4's configured type decides between narrowband and analog
		// wideband.
		if(qtdWideEgtInstalada > 0){
			chkSondaLambda.setText("Wideband digital 1 (λ)");
		} else {
			// The map stores the input as an ordinal; a value outside EntradaEnum's range would
			// throw ArrayIndexOutOfBoundsException.
			EntradaEnum entrada4FioAmareloPreto = EntradaEnum.values()[(Integer)motorMapa.get(MapaEnum.B2_ENTRADAS_4) ];
			if( entrada4FioAmareloPreto == EntradaEnum.E_SONDA_NARROW_ANALOG ) {
				chkSondaLambda.setText("Sonda Narrowband (mV)");
			} else {
				chkSondaLambda.setText("Wideband analógica (λ)");
			}
		}
		
		// The relabel above runs before this early exit, so the text stays current even when the
		// layout is reused.
		if( qtdWideEgtInstalada == ultimaQuantidadeSondaDigitalInstalada 
		 && modeloECU == ultimoModelo){
			return;
		}
		
		// State is updated before the rebuild, so the next call with the same values skips work.
		ultimaQuantidadeSondaDigitalInstalada = qtdWideEgtInstalada;
		ultimoModelo = modeloECU;
		
		//Lista local que será modificada e usada nas colunas
		List<CheckCampo> lista = new ArrayList<>( listaCampos );
		
		//Remove itens não-suportados
		if( modeloECU != ModeloECU.BOX_INJECT ) {
			// Model-specific removals are done by identity and both items lie after index 16, so
			// the index-based removals below are unaffected.
			lista.remove( chkAvancoInjecao );
		}
		// Fuel level is hidden only for these three models; every other model keeps it.
		if( modeloECU == ModeloECU.FUEL_INJECT || modeloECU == ModeloECU.POWER_INJECT
		 ||	modeloECU == ModeloECU.POWER_INJECT_LCD ) {
			lista.remove( chkNivelCombustivel );
		}
		
		//Esconde sondas wideband do LOG
		int posSonda = qtdWideEgtInstalada;
		// With no digital probe, index 0 stays visible as the analog or narrowband lambda channel,
		// so trimming starts at 1.
		if( posSonda == 0 ) {
			posSonda = 1; //Se nenhuma sonda instalada, esconde todas menos a primeira
		}
		// Removing repeatedly at the same index deletes the block from posSonda to 7. Example:
		// count 3 gives posSonda 3, five removals drop digital probes 4 to 8, leaving lambda,
		// probes 2 and 3, then probe correction at index 3.
		int sondasDigitaisRemover = 8 - posSonda;
		// For a count of 8, sondasDigitaisRemover is 0 and nothing is removed.
		for( int i=0; i<sondasDigitaisRemover; i++ ) {
			lista.remove( posSonda );
		}
		
		//Esconde EGTs do LOG
		int posEgt = posSonda + 1 + posSonda;
		// After trimming, correction sits at posSonda and EGT 1 at posSonda+1; skipping count EGTs
		// lands at posSonda+1+posSonda. Example: count 3 gives posEgt 7, removing five items drops
		// EGT 4 to 8.
		int egtRemover = sondasDigitaisRemover;
			//Não instalou nenhuma EGT? Então remove todas
		if( qtdWideEgtInstalada == 0 ) {
			// Count 0 was forced to posSonda 1, which would keep one EGT; stepping back to index 2
			// and removing one more hides all eight.
			posEgt--;
			egtRemover++;
		}
		for( int i=0; i<egtRemover; i++ ) {
			lista.remove(posEgt);
		}
		
		// Odd counts put the extra item in the first column. Example: 47 items give divisaoColunas
		// 23 and temResto true, so indices 0 to 23 (24 items) go left and 23 go right.
		int qtdItens = lista.size();
		int divisaoColunas = qtdItens / 2;
		boolean temResto = (qtdItens % 2) != 0;
		
		DefaultFormBuilder builderCol1 = new DefaultFormBuilder( new FormLayout("pref") );
		DefaultFormBuilder builderCol2 = new DefaultFormBuilder( new FormLayout("pref") );
		for( int i=0; i<qtdItens; i++ ) {
			// Items are split in list order, so the first column is filled top to bottom before
			// the second starts.
			if( i < divisaoColunas || (temResto && i == divisaoColunas) ) {
				builderCol1.append( lista.get(i) );
			} else {
				builderCol2.append( lista.get(i) );
			}
		}
		
		CellConstraints cc = new CellConstraints();
		
		// Previous content is cleared before adding the new column, so a rebuild replaces rather
		// than stacks the checkboxes.
		panelColuna1.removeAll();
		panelColuna1.add(builderCol1.getPanel(), cc.xy(1,1));
		
		panelColuna2.removeAll();
		panelColuna2.add(builderCol2.getPanel(), cc.xy(1,1));
	}

}
