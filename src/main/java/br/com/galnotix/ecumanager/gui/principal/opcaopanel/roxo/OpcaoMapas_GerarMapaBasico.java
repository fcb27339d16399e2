/*
 * Collects basic engine settings through combo boxes and one numeric field, then generates a basic
 * injection and ignition map from them. criarPanelConteudo builds the form through
 * criarPanelDados, which creates every control and keeps it in a member field. executarProcesso
 * later reads those members, so the panel must be built before the process runs. Each combo's
 * selected index is turned into the enum constant at the same position and passed to
 * GeradorMapaBasico. When the shared engine map is in 3D mode for injection or ignition, the 3D
 * tables are then refilled from a 2D-to-3D conversion.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.roxo;

import br.com.galnotix.ecumanager.data.GeradorMapaBasico;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.CargaBobinaMapaBasicoEnum;
import br.com.galnotix.ecumanager.data.enuns.ComandoValvulaEnum;
import br.com.galnotix.ecumanager.data.enuns.CombustivelEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.TaxaCompressaoMotorEnum;
import br.com.galnotix.ecumanager.data.enuns.VazaoInjetoresBancadaAEnum;
import br.com.galnotix.ecumanager.data.mapa3d.Mapa2d3dConversao;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtMapConfig;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.ConstantSize;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoMapas_GerarMapaBasico extends PanelOpcao {
	
	/**
	 * The controls are kept as fields so executarProcesso can read them after the form is built.
	 * Each combo's option order must match the order of the enum it is converted to.
	 */
	private ComboCampo cboTaxaCompressaoMotor;
	private ComboCampo cboComandoValvulas;
	private ComboCampo cboCargaBobina;
	private ComboCampo cboVazaoInjetoresBancadaA;
	/**
	 * This field is always created, but it is only placed on screen in independent bank-B mode.
	 * When it is hidden it keeps its initial 0.0, and that value is still passed to the generator.
	 */
	private TxtMapConfig txtInicioInjecaoBancadaB;
	private ComboCampo cboCombustivelUtilizado;

	
	public OpcaoMapas_GerarMapaBasico() {
		super(R.get("op.roxo.mapabasico.caminho"), R.get("op.roxo.mapabasico.title"), ItemOpcaoCor.ROXO_MAPA_BASICO);

	}
	
	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "center:pref:grow"));		
		
		builder.append(criarPanelDados());
		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
	}

	private JPanel criarPanelDados() {
        MotorMapa motorMapa =MotorMapaFactory.getInstance();
        // The bank-B mode is stored in the map as an Integer ordinal and converted by position
        // into the enum.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(Integer)motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
        
		// This call must run before the conditional append below, which adds the field it assigns.
		// The returned control is not used here.
		criarCampoInicioInjecaoBancadaB();
		
		// Columns are label, gap, field, gap, 125dlu. A span of 3 stretches a combo across the
		// last three columns. The injection-start row instead puts its field in column 3 and the
		// "bar" unit label in column 5.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, 125dlu"));
		builder.lineGapSize(new ConstantSize(10, ConstantSize.DLUY));
		
		builder.append(R.get("op.roxo.mapabasico.taxacompressaomotor"), criarComboTaxaCompressaoMotor(), 3);
		builder.append(R.get("op.roxo.mapabasico.comandovalvulas"), criarComboComandoValvulas(), 3);
		builder.append(R.get("op.roxo.mapabasico.cargabobina"), criarComboCargaBobina(), 3);
		builder.append(R.get("op.roxo.mapabasico.vazaoinjetoresbancadaa"), criarComboInjetoresBancadaA(), 3);
		if (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE) {
			builder.append(R.get("op.roxo.mapabasico.inicioinjecaobancadab"), txtInicioInjecaoBancadaB, new JLabel("bar"));
		}
		builder.append(R.get("op.roxo.mapabasico.combustivelutilizado"), criarComboCombustivelUtilizado(),3);
		// A span of 5 makes the note panel cover the full width of the form.
		builder.append(criarPanelObservacao(), 5);
		
		return builder.getPanel();
	}

	private ComboCampo criarComboTaxaCompressaoMotor() {
		cboTaxaCompressaoMotor = new ComboCampo();
		cboTaxaCompressaoMotor.setModel(new ComboCampoModel(
								new String[]{R.get("op.roxo.mapabasico.taxacompressaomotor.alta"), 
										R.get("op.roxo.mapabasico.taxacompressaomotor.media"), R.get("op.roxo.mapabasico.taxacompressaomotor.baixa")})
								);
		// Index 1 is set as both the initial and the current value, so the second option listed is
		// preselected.
		cboTaxaCompressaoMotor.setValorInicial(1);
		cboTaxaCompressaoMotor.setValue(1);
		
		return cboTaxaCompressaoMotor;
	}
	
	private ComboCampo criarComboComandoValvulas() {
		cboComandoValvulas = new ComboCampo();
		cboComandoValvulas.setModel(new ComboCampoModel(
								new String[]{R.get("op.roxo.mapabasico.comandovalvulas.altaperformance"), 
										R.get("op.roxo.mapabasico.comandovalvulas.original")})
								);
		cboComandoValvulas.setValorInicial(1);
		cboComandoValvulas.setValue(1);
		
		return cboComandoValvulas;
	}
	
	/**
	 * Unlike the other combos, no initial value or current value is set here.
	 */
	private ComboCampo criarComboCargaBobina() {
		cboCargaBobina = new ComboCampo();
		cboCargaBobina.setModel(new ComboCampoModel(
								new String[]{R.get("op.roxo.mapabasico.cargabobina.padrao"), 
										R.get("op.roxo.mapabasico.cargabobina.reduzida")})
								);
		
		return cboCargaBobina;
	}
	
	private ComboCampo criarComboInjetoresBancadaA() {
		cboVazaoInjetoresBancadaA = new ComboCampo();
		cboVazaoInjetoresBancadaA.setModel(new ComboCampoModel(
								new String[]{R.get("op.roxo.mapabasico.vazaoinjetoresbancadaa.alta"), 
										R.get("op.roxo.mapabasico.vazaoinjetoresbancadaa.media"), R.get("op.roxo.mapabasico.vazaoinjetoresbancadaa.baixa")})
								);
		cboVazaoInjetoresBancadaA.setValorInicial(1);
		cboVazaoInjetoresBancadaA.setValue(1);
		
		return cboVazaoInjetoresBancadaA;
	}
	
	private TxtDouble criarCampoInicioInjecaoBancadaB() {
        MotorMapa motorMapa =MotorMapaFactory.getInstance();
        // The upper bound comes from the map configuration stored as a Double, so the accepted
        // range runs from 0 to that configured limit.
        double limitMap = (Double)motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);
        ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(Integer)motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
		
		txtInicioInjecaoBancadaB = new TxtMapConfig();
		txtInicioInjecaoBancadaB.minMax(0, limitMap);
		txtInicioInjecaoBancadaB.setValorInicial(0.0);
		txtInicioInjecaoBancadaB.setValue(0.0);
		// The edit mode is taken from the map configuration by ordinal, the same way as the bank-B
		// mode.
		txtInicioInjecaoBancadaB.setModoEdicao(modoEdicao);
		
		return txtInicioInjecaoBancadaB;
	}
	
	private ComboCampo criarComboCombustivelUtilizado() {
		cboCombustivelUtilizado = new ComboCampo();
		cboCombustivelUtilizado.setModel(new ComboCampoModel(
								new String[]{R.get("op.roxo.mapabasico.combustivelutilizado.gasolina"), 
										R.get("op.roxo.mapabasico.combustivelutilizado.etanol"), R.get("op.roxo.mapabasico.combustivelutilizado.metanol")})
								);
		cboCombustivelUtilizado.setValorInicial(1);
		cboCombustivelUtilizado.setValue(1);
		
		return cboCombustivelUtilizado;
	}


	private JPanel criarPanelObservacao() {
		
		// The rows are a 30dlu spacer, the note, a 4dlu gap and the usage note.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "30dlu, pref, 4dlu, pref"));	
		
		// Skips the 30dlu spacer so the first label goes into the second row.
		builder.nextRow();
		builder.append( criarLabelObservacao() );
		// Skips the 4dlu gap row before the usage label.
		builder.nextRow();
		builder.append( criarLabelObservacaoUso() );
		
		return builder.getPanel();
	}

	private JLabel criarLabelObservacao() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("op.roxo.mapabasico.observacao"));
		lbl.setHorizontalAlignment(JLabel.CENTER);
		
		return lbl;
	}
	
	private JLabel criarLabelObservacaoUso() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("op.roxo.mapabasico.observacao.uso"));
		// A dark red foreground sets the usage note apart from the plain note above it.
		lbl.setForeground(new Color(131,17,19));
		lbl.setHorizontalAlignment(JLabel.CENTER);
		
		return lbl;
	}

	@Override
	public void executarProcesso() {
		try {
			// Index-to-enum conversion is positional, so reordering the option strings or the enum
			// constants changes the meaning. An index outside the enum's range throws, and the
			// catch below handles it.
			TaxaCompressaoMotorEnum taxaCompressaoMotor = TaxaCompressaoMotorEnum.values()[cboTaxaCompressaoMotor.getValue()];
			ComandoValvulaEnum comandoValvula = ComandoValvulaEnum.values()[cboComandoValvulas.getValue()];
			VazaoInjetoresBancadaAEnum vazaoInjetoresBancadaA = VazaoInjetoresBancadaAEnum.values()[cboVazaoInjetoresBancadaA.getValue()];
			CargaBobinaMapaBasicoEnum cargaBobina = CargaBobinaMapaBasicoEnum.values()[cboCargaBobina.getValue()];
			CombustivelEnum combustivel = CombustivelEnum.values()[cboCombustivelUtilizado.getValue()];
			
			
			
			// The injection start value is read even when its field is hidden. Generation runs
			// first, and any exception in it skips the 3D refresh below.
			GeradorMapaBasico geradorMapaBasico = new GeradorMapaBasico(taxaCompressaoMotor, comandoValvula,
							vazaoInjetoresBancadaA, cargaBobina, txtInicioInjecaoBancadaB.getValue(), combustivel);
			geradorMapaBasico.processar();

			//atualiza o mapa 3D  caso o usuario esteja nesse modo
	        MotorMapa motorMapa =MotorMapaFactory.getInstance();
	        // Injection and ignition each have their own 2D/3D mode flag, stored as ordinals, so
	        // either one or both can be refreshed.
	        ModoMapaInjecaoIgnicao modoMapaInjecao = ModoMapaInjecaoIgnicao.values()[(Integer)motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
	        ModoMapaInjecaoIgnicao modoMapaIgnicao = ModoMapaInjecaoIgnicao.values()[(Integer)motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];

	        if (modoMapaInjecao == ModoMapaInjecaoIgnicao.MAPA_3D) {
	        	// A separate conversion object is created in each branch. Its bank arrays are
	        	// copied element by element into the static 3D table setters.
	        	Mapa2d3dConversao conversao2dPara3d = new  Mapa2d3dConversao();
	        	double[] bancadaA = conversao2dPara3d.getBancadaA();
	        	double[] bancadaB = conversao2dPara3d.getBancadaB();
	        	// The number of cells written comes from the returned array's length, so a bank A
	        	// array of n values updates indices 0 through n-1.
	        	for (int i = 0; i < bancadaA.length; i++) {
	        		MotorMapa3d.setValorInj3dA( i, bancadaA[i]);
	        	}
	        	for (int i = 0; i < bancadaB.length; i++) {
	        		MotorMapa3d.setValorInj3dB( i, bancadaB[i]);
	        	}
	        } 
	        if (modoMapaIgnicao == ModoMapaInjecaoIgnicao.MAPA_3D) {
	        	Mapa2d3dConversao conversao2dPara3d = new  Mapa2d3dConversao();
	        	double[] ignicao = conversao2dPara3d.getIgnicao();
	        	// Ignition is refreshed independently of injection, using the same index-by-index
	        	// copy.
	        	for (int i = 0; i < ignicao.length; i++) {
	        		MotorMapa3d.setValorIgn3d( i, ignicao[i]);
	        	}
	        } 
		}
		catch (Exception e) {
			// Any exception, including a bad cast or an out-of-range ordinal, is reported against
			// the main window, and the process ends without rethrowing.
			TrataErro.tratar(TelaPrincipal.instance.getTela(), e);
		}	

	}
}
