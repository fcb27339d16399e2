/*
 * Builds and runs the initial engine-configuration panel. It has an injection column and an
 * ignition column of combos and numeric fields, each bound through setCampoMapa to a MapaEnum
 * entry. criarPanelConteudo snapshots the stored injection map mode, ignition map mode and
 * operation mode, then builds both columns. The value callbacks and popup listeners on the fields
 * call the tratar* rules, which enable or disable combo items, change ranges, show or hide rows
 * and ask for confirmation. salvarDadosDoMapa compares the edited values with the snapshot, asks
 * about axis recalculation and learning data, calls the inherited save and then rewrites the 3D or
 * 2D injection and ignition tables.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.FiringOrderTratamento;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.SensorFaseVerificacao;
import br.com.galnotix.ecumanager.data.enuns.FiringOrderEnum;
import br.com.galnotix.ecumanager.data.enuns.LentaPorEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoEdicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoMapaInjecaoIgnicao;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoSensorFaseEnum;
import br.com.galnotix.ecumanager.data.enuns.ModuloIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorRotacaoEnum;
import br.com.galnotix.ecumanager.data.enuns.SincronismoFaseEnum;
import br.com.galnotix.ecumanager.data.enuns.TipoBobinaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.AjusteMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.CalculoEixoMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.Mapa2d3dConversao;
import br.com.galnotix.ecumanager.data.mapa3d.Mapa3d2dConversao;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.data.rules.InterpolacaoAlteracaoModoEdicaoRules;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.TxtCilindro;
import br.com.galnotix.ecumanager.gui.control.TxtDenteSincronismoConfig;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtMapConfig;
import br.com.galnotix.ecumanager.gui.control.TxtQtdSaidasInjetores;
import br.com.galnotix.ecumanager.gui.control.TxtRpmConfig;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.control.combo.ComboItem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class OpcaoConfigMod_ConfigIniciais extends PanelOpcao {

	/**
	 * Injection map mode read from the stored map in criarPanelConteudo and not changed afterwards
	 * by this class; the save logic compares the combo against it to detect 2D/3D transitions.
	 */
	private ModoMapaInjecaoIgnicao modoMapaInjecaoAnterior;
	private ModoMapaInjecaoIgnicao modoMapaIgnicaoAnterior;
	/**
	 * Operation mode at panel build time, the reference for deciding whether a change enters or
	 * leaves ASPIRADO_TPS, both in the popup prompt and during save.
	 */
	private ModoOperacaoEnum modoOperacaoAnterior;
	/**
	 * Created in criarPanelConteudo right after its axis backup is loaded; only zerarMapaModoTps3D
	 * and ajustarMapa3d use it, both during save.
	 */
	private AjusteMapa3d ajusteMapa3d;
	
	  
	private ComboCampo cboConfigInjecao_EdicaoMapas;
	
	private ComboCampo cboConfigInjecao_ModoOperacao;
	
	private ComboCampo cboConfigInjecao_ModoMapa;
	
	private ComboCampo cboConfigIgnicao_ModoMapa;

	private TxtDouble txtConfigInjecao_LimiteMapaMap;
	
	private TxtInt txtConfigInjecao_LimiteMapaRpm;
	
	private ComboCampo cboConfigInjecao_MarchaLentaPor;
	
	private TxtInt txtConfigInjecao_MarchaLentaTpsAbaixoDe;

	private TxtInt txtConfigInjecao_MarchaLentaAbaixoDe;

	  
	private TxtInt txtConfigInjecao_NumCilindros;

	private ComboCampo cboConfigInjecao_ModoInjecaoBancadaA;
	
	private TxtQtdSaidasInjetores txtConfigInjecao_QtdSaidasBancadaA;

	private ComboCampo cboConfigInjecao_BancadaB;
	
	private ComboCampo cboConfigInjecao_ModoInjecaoBancadaB;

	private TxtQtdSaidasInjetores txtConfigInjecao_QtdSaidasBancadaB;
 
	private TxtDouble txtConfigInjecao_DeadtimeA;
	
	private TxtDouble txtConfigInjecao_DeadtimeB;
	

	private ComboCampo cboConfigInjecao_LeituraRotacao;
	
	private ComboCampo cboConfigIgnicao_RodaFonica;
	
	private TxtInt txtConfigIgnicao_DenteSincronismo;
	
	private ComboCampo cboConfigIgnicao_SensorRotacao;

	private ComboCampo cboConfigIgnicao_TipoBobina;
	
	private ComboCampo cboConfigIgnicao_ModoIgnicao;
	
	private ComboCampo cboConfigIgnicao_SincronismoFase;
	
	private ComboCampo cboConfigIgnicao_DeteccaoSincronismoFase;
	
	private TxtInt txtConfigIgnicao_PulsosFaseSincronismo;

	private ComboCampo cboConfigIgnicao_IndicacaoSincronismoFase;
	
	private ComboCampo cboConfigIgnicao_SensorFase;
	
	private ComboCampo cboConfigIgnicao_AguardarSinalFase;
	
	private ComboCampo cboConfigIgnicao_MultiplasCentelhas;


	private ComboCampo cboConfigIgnicao_ModuloIgnicao;

	private ComboCampo cboConfigIgnicao_OrdemIgnicao;
	
	private TxtInt txtConfigIgnicao_MotorFrio;
	
	private TxtInt txtConfigIgnicao_MotorQuente;
		

	private JLabel lblEspacoModoMapaInjecao;
	private JLabel lblModoMapaInjecao;

	private JLabel lblEspacoModoMapaIgnicao;
	private JLabel lblModoMapaIgnicao;
	
	private JLabel lblEspacoModoInjecaoBancadaB;
	private JLabel lblModoInjecaoBancadaB;

	private JLabel lblEspacoQtdSaidasBancadaB;
	private JLabel lblQtdSaidasBancadaB;
	private JLabel lblUnidQtdSaidasBancadaB;

	private JLabel lblDeadtimeA;
	private JLabel lblEspacoDeadtimeB;
	private JLabel lblDeadtimeB;
	private JLabel lblUnidDeadtimeB;
	
	private JLabel lblSincronismoFase;
	private JLabel lblEspacoSincronismoFase;
	private JLabel lblPulsosSincronismoFase;
	private JLabel lblUnidPulsosSincronismoFase;
	private JLabel lblIndicacaoSincronismoFase;
	
	/**
	 * Output caps by model: BOX_INJECT gets 5 injector outputs, every other model 2.
	 * tratarQtdSaidasBancadaB also uses the value 2 as the most outputs bank B may take on any
	 * model.
	 */
	private static final int QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO = 2;
	private static final int QTDE_SAIDAS_INJETORES_BOX = 5;

	/**
	 * Shared column spec for both sub-panels: right-aligned 110dlu label, gap, preferred-width
	 * field, gap, 85dlu unit column. A field appended with span 3 covers the field, gap and unit
	 * columns.
	 */
	private final String LAYOUT_POSITION = "right:110dlu, 4dlu, pref, 4dlu, 85dlu";
	
	/**
	 * RodaFonicaEnum ordinals in the sequence that tratarRodaFonicaPorNumCilindros walks and
	 * passes to filtrarEOrdenar; a wheel left out of this array is never offered, whatever the
	 * cylinder count.
	 */
	private int[] rodasFonicas;

	
	/**
	 * Registers the option with its localized path, title and the violet option color.
	 */
	public OpcaoConfigMod_ConfigIniciais() {
		super(R.get("op.violeta.configiniciais.caminho"), R.get("op.violeta.configiniciais.title"), ItemOpcaoCor.VIOLETA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Baselines are read from the stored map before any field is built, so they hold the
		// values from before this editing session; each stored number is used directly as an enum
		// ordinal.
		MotorMapa motorMapa = MotorMapaFactory.getInstance();

		modoMapaInjecaoAnterior = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
		modoMapaIgnicaoAnterior = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];
		modoOperacaoAnterior = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
		// The axis backup is loaded once per panel build, before any save can reach
		// zerarMapaModoTps3D or ajustarMapa3d.
		ajusteMapa3d = new AjusteMapa3d();
		ajusteMapa3d.carregarBackupEixos();
		
		// Rebuilt on every panel build; this sequence is the one the filtered wheel list is built
		// from.
		rodasFonicas = new int[] {
				RodaFonicaEnum.FONICA_60__2.ordinal(),
				RodaFonicaEnum.FONICA_48__2.ordinal(),
				RodaFonicaEnum.FONICA_36__1.ordinal(),
				RodaFonicaEnum.FONICA_36__2.ordinal(),
				RodaFonicaEnum.FONICA_36__2__1.ordinal(),
				RodaFonicaEnum.FONICA_36__2__2__2.ordinal(),
				RodaFonicaEnum.FONICA_32__1.ordinal(),
				RodaFonicaEnum.FONICA_32__2.ordinal(),
				RodaFonicaEnum.FONICA_30__1.ordinal(),
				RodaFonicaEnum.FONICA_30__2.ordinal(),
				RodaFonicaEnum.FONICA_24__1.ordinal(),
				RodaFonicaEnum.FONICA_24__2.ordinal(),
				RodaFonicaEnum.FONICA_16__1.ordinal(),
				RodaFonicaEnum.FONICA_16__2.ordinal(),
				RodaFonicaEnum.FONICA_16__3.ordinal(),
				RodaFonicaEnum.FONICA_15__1.ordinal(),
				RodaFonicaEnum.FONICA_15__2.ordinal(),
				RodaFonicaEnum.FONICA_15__3.ordinal(),
				RodaFonicaEnum.FONICA_12__1.ordinal(),
				RodaFonicaEnum.FONICA_12__2.ordinal(),
				RodaFonicaEnum.FONICA_12__3.ordinal(),
				RodaFonicaEnum.FONICA_12_1.ordinal(),
				RodaFonicaEnum.FONICA_2_1_2_1.ordinal(),
				RodaFonicaEnum.FONICA_2_1_2_1_2_1.ordinal(),
				RodaFonicaEnum.FONICA_2_VIRA.ordinal(),
				RodaFonicaEnum.FONICA_3_VIRA.ordinal(),
				RodaFonicaEnum.FONICA_4_VIRA.ordinal(),
				RodaFonicaEnum.FONICA_12_VIRA.ordinal(),
				RodaFonicaEnum.FONICA_CRESCENTE.ordinal(),
				RodaFonicaEnum.FONICA_DECRESCENTE.ordinal(),
		};
		
		// Two columns with a 10dlu gap; the column group set below makes columns 1 and 3 share one
		// width, so the injection and ignition panels come out equally wide.
		FormLayout layout = new FormLayout("pref, 10dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// top:pref aligns each sub-panel to the top of its cell when one column is taller than the
		// other.
		builder.defaultRowSpec(RowSpec.decode("top:pref"));

		builder.append(criarPanelConfigInjecao());
		builder.append(criarPanelConfigIgnicao());
		layout.setColumnGroups(new int[][] { { 1, 3 } });

		builder.border(Borders.DIALOG);

		// Must run after both sub-panels exist, because it shows or hides the map-mode labels and
		// combos created in criarPanelConfigInjecao.
		tratarMapaModoMapaVisivel();
		return builder.getPanel();
	}

	private JPanel criarPanelConfigInjecao() {
		
		// Labels of rows that can be hidden are stored in fields so the tratar* rules can toggle
		// them together with their inputs; fixed rows use plain label strings.
		JLabel lblUnidQtdSaidaBancadaA = new JLabel(R.get("op.violeta.configiniciais.qtdsaidas.comp"));
		lblModoMapaInjecao = new JLabel(R.get("op.violeta.configiniciais.modomapainj"));
		lblModoMapaIgnicao = new JLabel(R.get("op.violeta.configiniciais.modomapaign"));
		lblModoInjecaoBancadaB = new JLabel(R.get("op.violeta.configiniciais.modoinjecao_bancadaB"));
		lblQtdSaidasBancadaB = new JLabel(R.get("op.violeta.configiniciais.qtdsaidas_bancadaB"));
		lblUnidQtdSaidasBancadaB = new JLabel(R.get("op.violeta.configiniciais.qtdsaidas.comp"));
		lblDeadtimeA = new JLabel(R.get("op.violeta.configiniciais.deadtimea"));
		lblDeadtimeB = new JLabel(R.get("op.violeta.configiniciais.deadtimeb"));
		lblUnidDeadtimeB = new JLabel("ms");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		// Spacers are created before any row is appended, since getLabelMargin measures 3 dialog
		// units against this builder's panel.
		lblEspacoModoMapaInjecao = getLabelMargin(builder);
		lblEspacoModoMapaIgnicao = getLabelMargin(builder);
		lblEspacoModoInjecaoBancadaB = getLabelMargin(builder);
		lblEspacoQtdSaidasBancadaB = getLabelMargin(builder);
		lblEspacoDeadtimeB = getLabelMargin(builder);
		
		builder.append(R.get("op.violeta.configiniciais.modooperacao"), criarComboConfigInjecao_ModoOperacao(), 3);

		builder.append(R.get("op.violeta.configiniciais.numcilindros"), criarCampoConfigInjecao_NumCilindros(), new JLabel());
		
		// With a zero line gap, the spacer appended before each optional row takes the place of
		// the usual gap and is shown or hidden with that row; the gap goes back to Sizes.DLUX3
		// after the optional rows.
		builder.lineGapSize(Sizes.ZERO);
		
		// The spacer sits alone on its row; nextRow moves on so the optional label and combo start
		// on the following line.
		builder.append(lblEspacoModoMapaInjecao);
		builder.nextRow();
		builder.append(lblModoMapaInjecao);
		builder.append(criarComboConfigInjecao_ModoMapa(), 3);
		
		builder.append(lblEspacoModoMapaIgnicao);
		builder.nextRow();
		builder.append(lblModoMapaIgnicao);
		builder.append(criarComboConfigIgnicao_ModoMapa(), 3);
		
		builder.lineGapSize(Sizes.DLUX3);
		
		builder.append(R.get("op.violeta.configiniciais.edicaomapas"), criarComboConfigInjecao_EdicaoMapas(), 3);
		
		// The MAP limit in bar and the rpm limit; their ranges and edit mode are changed later by
		// tratarLimiteMapaMap, tratarIncrementoLimiteMap and tratarIncrementoLimiteRpm.
		builder.append(R.get("op.violeta.configiniciais.limitemapamap"), criarCampoConfigInjecao_LimiteMapaMap(), new JLabel("bar"));
		builder.append(R.get("op.violeta.configiniciais.limitemaparpm"), criarCampoConfigInjecao_LimiteMapaRmp(), new JLabel("rpm"));
		
		builder.append(R.get("op.violeta.configiniciais.marchalentapor"), criarComboConfigInjecao_MarchaLentaPor(), 3);
		builder.append(R.get("op.violeta.configiniciais.marchalentatpsabaixode"), criarCampoConfigInjecao_MarchaLentaTpsAbaixoDe(), new JLabel("%"));
		builder.append(R.get("op.violeta.configiniciais.marchalentabaixode"), criarCampoConfigInjecao_MarchaLentaAbaixoDe(), new JLabel("rpm"));

		builder.append(R.get("op.violeta.configiniciais.modoinjecao_bancadaA"), criarComboConfigInjecao_ModoInjecaoBancadaA(), 3);
		
		builder.append(R.get("op.violeta.configiniciais.qtdsaidas_bancadaA"), criarCampoConfigInjecao_QtdeSaidasBancadaA(), lblUnidQtdSaidaBancadaA);
		
		builder.append(R.get("op.violeta.configiniciais.bancadabutilizada"), criarComboConfigInjecao_BancadaB(), 3);
		
		builder.lineGapSize(Sizes.ZERO);
		builder.append(lblEspacoModoInjecaoBancadaB);
		builder.nextRow();
		builder.append(lblModoInjecaoBancadaB);
		builder.append(criarComboConfigInjecao_ModoInjecaoBancadaB(), 3);

		builder.append(lblEspacoQtdSaidasBancadaB);
		builder.nextRow();
		// Label, field and unit are passed together here, so all three columns are filled without
		// a span.
		builder.append(lblQtdSaidasBancadaB, criarCampoConfigInjecao_QtdeSaidasBancadaB(), lblUnidQtdSaidasBancadaB);
		
		builder.lineGapSize(Sizes.DLUX3);
		
		// The text of this label is swapped by tratarDeadtimeB depending on whether bank B is
		// independent.
		builder.append(lblDeadtimeA, criarCampoConfigInjecao_DeadtimeA(), new JLabel("ms"));
		builder.lineGapSize(Sizes.ZERO);
		builder.append(lblEspacoDeadtimeB);
		builder.nextRow();
		builder.append(lblDeadtimeB, criarCampoConfigInjecao_DeadtimeB(), lblUnidDeadtimeB);
		builder.lineGapSize(Sizes.DLUX3);
		
		return builder.getPanel();
	}

	/**
	 * lblUnidPulsosSincronismoFase starts with no text; tratarPulsosFaseSincronismo gives it a
	 * unit only in level detection mode and clears it in pulse-count mode.
	 */
	private JPanel criarPanelConfigIgnicao() {
		lblSincronismoFase = new JLabel(R.get("op.violeta.configiniciais.sincronismofase"));
		lblPulsosSincronismoFase = new JLabel(R.get("op.violeta.configiniciais.pulsosfaseantespms1"));
		lblUnidPulsosSincronismoFase = new JLabel();
		lblIndicacaoSincronismoFase = new JLabel(R.get("op.violeta.configiniciais.indicacaosincronismofase"));
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		lblEspacoSincronismoFase = getLabelMargin(builder);
		
		builder.append(R.get("op.violeta.configiniciais.leiturarotacao"), criarComboConfigIgnicao_LeituraRotacao(), 3);
		builder.append(R.get("op.violeta.configiniciais.rodafonica"), criarComboConfigIgnicao_RodaFonica(), 3);
		builder.append(R.get("op.violeta.configiniciais.dentesincronismo"), criarCampoConfigIgnicao_DenteSincronismo(), new JLabel());
		
		builder.append(R.get("op.violeta.configiniciais.sensorrotacao"), criarComboConfigIgnicao_SensorRotacao(), 3);
		builder.append(R.get("op.violeta.configiniciais.modoignicao"), criarComboConfigIgnicao_ModoIgnicao(), 3);
		builder.append(R.get("op.violeta.configiniciais.tipobobina"), criarComboConfigIgnicao_TipoBobina(), 3);
		
		builder.append(R.get("op.violeta.configiniciais.deteccaosincronismofase"), criarComboConfigIgnicao_DeteccaoSincronismoFase(), 3);
	
		builder.append(lblSincronismoFase);
		builder.append(criarComboConfigIgnicao_SincronismoFase(), 3);

		builder.lineGapSize(Sizes.ZERO);
		// The spacer spans all five columns because it fills a row by itself between the
		// phase-sync combo and the pulse-count field.
		builder.append(lblEspacoSincronismoFase, 5);
		builder.append(lblPulsosSincronismoFase, criarCampoConfigIgnicao_PulsosFaseSincronismo(), lblUnidPulsosSincronismoFase);
		builder.append(lblIndicacaoSincronismoFase);
		builder.append(criarComboConfigIgnicao_IndicacaoSincronismoFase(), 3);
		
		builder.lineGapSize(Sizes.DLUX3);
		
		builder.append(R.get("op.violeta.configiniciais.sensorfase"), criarComboConfigIgnicao_SensorFase(), 3);
		builder.append(R.get("op.violeta.configiniciais.aguardarsinalfase"), criarComboConfigIgnicao_AguardarSinalFase(), 3);
		builder.append(R.get("op.violeta.configiniciais.mulpilhascentelhas"), criarComboConfigIgnicao_MultiplasCentelhas(), 3);
		
		builder.append(R.get("op.violeta.configiniciais.moduloign"), criarComboConfigIgnicao_ModuloIgnicao(), 3);
		builder.append(R.get("op.violeta.configiniciais.ordemignicao"), criarComboConfigIgnicao_OrdemIgnicao(), 3);
		builder.append(R.get("op.violeta.configiniciais.motorfrio"), criarCampoConfigIgnicao_MotorFrio(), new JLabel("°C"));
		builder.append(R.get("op.violeta.configiniciais.motorquente"), criarCampoConfigIgnicao_MotorQuente(), new JLabel("°C"));
		
		return builder.getPanel();
	}
	
	/**
	 * Returns an empty square label 3 horizontal dialog units wide, converted to pixels against
	 * the builder's panel so it scales with that panel's font; used as a collapsible gap above
	 * optional rows.
	 */
	private JLabel getLabelMargin(DefaultFormBuilder builder) {
		int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
		JLabel lbl = new JLabel();
		lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
		return lbl;
	}
	
	/**
	 * Edit mode combo; its callback passes the selected ModoEdicaoEnum to both limit fields and
	 * queues a refresh of each.
	 */
	private ComboCampo criarComboConfigInjecao_EdicaoMapas() {
		cboConfigInjecao_EdicaoMapas = new ComboCampo();
		cboConfigInjecao_EdicaoMapas.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.edicaomapas.simples"),
				R.get("op.violeta.configiniciais.edicaomapas.avancado")));
		cboConfigInjecao_EdicaoMapas.setNaoGravaNoMapa();
		cboConfigInjecao_EdicaoMapas.setCampoMapa(MapaEnum.B0_CONFIG_MODO_EDICAO);
		cboConfigInjecao_EdicaoMapas.setGatilhoAteracaoValor(() -> {
			tratarIncrementoLimiteMap();
			tratarIncrementoLimiteRpm();
		});
		return cboConfigInjecao_EdicaoMapas;
	}
	
	/**
	 * Operation mode combo. The value callback narrows the MAP limit range and the idle-by
	 * options, while the popup listener handles the confirmation needed when a 3D map is in use.
	 */
	private ComboCampo criarComboConfigInjecao_ModoOperacao() {
		cboConfigInjecao_ModoOperacao = new ComboCampo();
		cboConfigInjecao_ModoOperacao.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.modooperacao.aspiradotps"),
				R.get("op.violeta.configiniciais.modooperacao.aspiradomap"),
				R.get("op.violeta.configiniciais.modooperacao.turbomap")));
		cboConfigInjecao_ModoOperacao.setNaoGravaNoMapa();
		cboConfigInjecao_ModoOperacao.setCampoMapa(MapaEnum.B0_CONFIG_MODO_OPERACAO);
		cboConfigInjecao_ModoOperacao.setGatilhoAteracaoValor(() -> {
			tratarLimiteMapaMap();
			tratarMarchaLentaPor();
		});
		// Records the value as the popup opens. On close, tratarModoOperacaoMapa3D runs only if
		// the popup was not cancelled and the value differs, and it receives the opening value so
		// a refused change can be put back. Values set from code never open the popup and so skip
		// this check.
		cboConfigInjecao_ModoOperacao.addPopupMenuListener(new PopupMenuListener() {
			private boolean cancelado;
			private int valor;
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				cancelado = false;
				valor = cboConfigInjecao_ModoOperacao.getValue();
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (!cancelado && valor != cboConfigInjecao_ModoOperacao.getValue()) {
					tratarModoOperacaoMapa3D(cboConfigInjecao_ModoOperacao, valor);
				}
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				cancelado = true;
			}
		});
		return cboConfigInjecao_ModoOperacao;
	}
	
	/**
	 * Injection 2D/3D combo. Both map-mode combos share tratarEdicaoMapas as their value callback,
	 * and a change picked in the popup goes through tratarModoMapa3d for confirmation.
	 */
	private ComboCampo criarComboConfigInjecao_ModoMapa() {
		cboConfigInjecao_ModoMapa = new ComboCampo();
		cboConfigInjecao_ModoMapa.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.modomapa2d"),
				R.get("op.violeta.configiniciais.modomapa3d")));
		cboConfigInjecao_ModoMapa.setNaoGravaNoMapa();
		cboConfigInjecao_ModoMapa.setCampoMapa(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D);
		cboConfigInjecao_ModoMapa.setGatilhoAteracaoValor(this::tratarEdicaoMapas);
		// Same open/close check as the operation mode combo; no old value is passed because
		// tratarModoMapa3d reverts to the opposite mode on refusal.
		cboConfigInjecao_ModoMapa.addPopupMenuListener(new PopupMenuListener() {
			private boolean cancelado;
			private int valor;
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				cancelado = false;
				valor = cboConfigInjecao_ModoMapa.getValue();
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (!cancelado && valor != cboConfigInjecao_ModoMapa.getValue()) {
					tratarModoMapa3d(cboConfigInjecao_ModoMapa);
				}
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				cancelado = true;
			}
		});
		return cboConfigInjecao_ModoMapa;
	}
	
	private ComboCampo criarComboConfigIgnicao_ModoMapa() {
		cboConfigIgnicao_ModoMapa = new ComboCampo();
		cboConfigIgnicao_ModoMapa.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.modomapa2d"),
				R.get("op.violeta.configiniciais.modomapa3d")));
		cboConfigIgnicao_ModoMapa.setNaoGravaNoMapa();
		cboConfigIgnicao_ModoMapa.setCampoMapa(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D);
		cboConfigIgnicao_ModoMapa.setGatilhoAteracaoValor(this::tratarEdicaoMapas);
		cboConfigIgnicao_ModoMapa.addPopupMenuListener(new PopupMenuListener() {
			private boolean cancelado;
			private int valor;
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				cancelado = false;
				valor = cboConfigIgnicao_ModoMapa.getValue();
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (!cancelado && valor != cboConfigIgnicao_ModoMapa.getValue()) {
					tratarModoMapa3d(cboConfigIgnicao_ModoMapa);
				}
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				cancelado = true;
			}
		});
		return cboConfigIgnicao_ModoMapa;
	}
	
	/**
	 * TxtMapConfig brings its own initial range; tratarLimiteMapaMap replaces it according to the
	 * operation mode.
	 */
	private TxtDouble criarCampoConfigInjecao_LimiteMapaMap() {
		txtConfigInjecao_LimiteMapaMap = new TxtMapConfig()
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_LIMITE_MAPA_MAP_FLASH);

		return txtConfigInjecao_LimiteMapaMap;
	}
	
	private TxtInt criarCampoConfigInjecao_LimiteMapaRmp() {
		txtConfigInjecao_LimiteMapaRpm = new TxtRpmConfig()
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
		return txtConfigInjecao_LimiteMapaRpm;
	}

	/**
	 * Idle detection by MAP or TPS; its callback enables or disables the two idle threshold fields
	 * below.
	 */
	private ComboCampo criarComboConfigInjecao_MarchaLentaPor() {
		cboConfigInjecao_MarchaLentaPor = new ComboCampo();
		cboConfigInjecao_MarchaLentaPor.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.marchalentapor.map"),
				R.get("op.violeta.configiniciais.marchalentapor.tps")));
		cboConfigInjecao_MarchaLentaPor.setNaoGravaNoMapa();
		cboConfigInjecao_MarchaLentaPor.setCampoMapa(MapaEnum.B0_CONFIG_LENTA_TPS_MAP);
		cboConfigInjecao_MarchaLentaPor.setGatilhoAteracaoValor(this::tratarMarchaLentaAbaixo);
		return cboConfigInjecao_MarchaLentaPor;
	}
	
	/**
	 * Idle TPS threshold, 1 to 5 in steps of 1.
	 */
	private TxtInt criarCampoConfigInjecao_MarchaLentaTpsAbaixoDe() {
		txtConfigInjecao_MarchaLentaTpsAbaixoDe = new TxtInt(1)
				.minMax(1, 5)
				.setIncrDescr(1)
				.setNaoGravaNoMapa().setCampoMapa(MapaEnum.B0_CONFIG_LENTA_MAX_TPS);
		return txtConfigInjecao_MarchaLentaTpsAbaixoDe;
	}
	/**
	 * Idle rpm threshold, 500 to 2500 in steps of 10, shown with a grouping separator by the #,##0
	 * pattern.
	 */
	private TxtInt criarCampoConfigInjecao_MarchaLentaAbaixoDe() {
		txtConfigInjecao_MarchaLentaAbaixoDe = new TxtInt(4)
				.minMax(500, 2500)
				.setIncrDescr(10)
				.format("#,##0")
				.setNaoGravaNoMapa().setCampoMapa(MapaEnum.B0_CONFIG_LENTA_MAX_RPM);
		return txtConfigInjecao_MarchaLentaAbaixoDe;
	}
	
	/**
	 * The cylinder count feeds most other rules. Its callback reruns them in a fixed sequence:
	 * injection mode and outputs, bank B, rotation reading, trigger wheel and tooth, ignition mode
	 * and coil, the phase-sensor rows, and last the firing order.
	 */
	private TxtInt criarCampoConfigInjecao_NumCilindros() {
		txtConfigInjecao_NumCilindros = new TxtCilindro()
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_CILINDROS);
		txtConfigInjecao_NumCilindros.setGatilhoAteracaoValor(() -> {
			tratarModoInjecao();
			tratarQtdSaidasBancadaA();
			tratarModoInjecaoBancadaB();
			tratarQtdSaidasBancadaB();
			tratarLeituraRotacao();
			tratarRodaFonica();
			tratarRodaFonicaPorNumCilindros();
			tratarDenteSincronismo();
			tratarModoIgnicao();
			tratarTipoBobina();
			tratarSensorFase();
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
			tratarOrdemIgnicao();
		});
		return txtConfigInjecao_NumCilindros;
	}
	
	/**
	 * Bank A injection mode. The rules read getValue as a ModoInjecaoEnum ordinal, so the empty
	 * third label keeps each later label at the index that ModoInjecaoEnum.values() gives it. The
	 * callback reruns the output, bank B, rotation reading and phase-sensor rules.
	 */
	private ComboCampo criarComboConfigInjecao_ModoInjecaoBancadaA() {
		cboConfigInjecao_ModoInjecaoBancadaA = new ComboCampo();
		cboConfigInjecao_ModoInjecaoBancadaA.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.modoinjecao.normal"),
				R.get("op.violeta.configiniciais.modoinjecao.alternada"),
				"",
				R.get("op.violeta.configiniciais.modoinjecao.semissequencial"),
				R.get("op.violeta.configiniciais.modoinjecao.sequencial")));
		cboConfigInjecao_ModoInjecaoBancadaA.setNaoGravaNoMapa();
		cboConfigInjecao_ModoInjecaoBancadaA.setCampoMapa(MapaEnum.B0_CONFIG_MODO_INJECAO);
		cboConfigInjecao_ModoInjecaoBancadaA.setGatilhoAteracaoValor(() -> {
			tratarNumCilindros();
			tratarQtdSaidasBancadaA();
			tratarModoInjecaoBancadaB();
			tratarQtdSaidasBancadaB();
			tratarLeituraRotacao();
			tratarRodaFonica();
			tratarSensorFase(); 
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
			tratarAguardarSinalFase();
		});
		return cboConfigInjecao_ModoInjecaoBancadaA;
	}
	
	/**
	 * Bank A output count; changing it recomputes whether bank B can be independent, which bank B
	 * modes are allowed and how many outputs bank B may use.
	 */
	private TxtInt criarCampoConfigInjecao_QtdeSaidasBancadaA() {
		txtConfigInjecao_QtdSaidasBancadaA = new TxtQtdSaidasInjetores();
		txtConfigInjecao_QtdSaidasBancadaA.setNaoGravaNoMapa();
		txtConfigInjecao_QtdSaidasBancadaA.setCampoMapa(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
		txtConfigInjecao_QtdSaidasBancadaA.setGatilhoAteracaoValor(() -> {
			tratarBancadaB();
			tratarModoInjecaoBancadaB();
			tratarQtdSaidasBancadaB();
		});
		return txtConfigInjecao_QtdSaidasBancadaA;
	}

	/**
	 * Bank B usage. Index 0 holds an empty label so the two real labels sit at the indexes read
	 * back through ModoBancadaBEnum.values().
	 */
	private ComboCampo criarComboConfigInjecao_BancadaB() {
		cboConfigInjecao_BancadaB = new ComboCampo();
		cboConfigInjecao_BancadaB.setModel(new ComboCampoModel(
				"",
				R.get("op.violeta.configiniciais.bancadabutilizada.sim"),
				R.get("op.violeta.configiniciais.bancadabutilizada.nao")));
		cboConfigInjecao_BancadaB.setNaoGravaNoMapa();
		cboConfigInjecao_BancadaB.setCampoMapa(MapaEnum.B0_CONFIG_MODO_BANCADA_B);
		cboConfigInjecao_BancadaB.setGatilhoAteracaoValor(() -> {
			tratarModoInjecaoBancadaB();
			tratarQtdSaidasBancadaB();
			tratarDeadtimeB();
			tratarSensorFase();
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
		});
		return cboConfigInjecao_BancadaB;
	}
	
	/**
	 * Same item list as bank A so both combos map to ModoInjecaoEnum ordinals alike;
	 * tratarModoInjecaoBancadaB decides which items are enabled.
	 */
	private ComboCampo criarComboConfigInjecao_ModoInjecaoBancadaB() {
		cboConfigInjecao_ModoInjecaoBancadaB = new ComboCampo();
		cboConfigInjecao_ModoInjecaoBancadaB.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.modoinjecao.normal"),
				R.get("op.violeta.configiniciais.modoinjecao.alternada"),
				"",
				R.get("op.violeta.configiniciais.modoinjecao.semissequencial"),
				R.get("op.violeta.configiniciais.modoinjecao.sequencial")));
		cboConfigInjecao_ModoInjecaoBancadaB.setNaoGravaNoMapa();
		cboConfigInjecao_ModoInjecaoBancadaB.setCampoMapa(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B);
		cboConfigInjecao_ModoInjecaoBancadaB.setGatilhoAteracaoValor(() -> {
			tratarQtdSaidasBancadaB();
			tratarSensorFase();
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
		});
		return cboConfigInjecao_ModoInjecaoBancadaB;
	}
	
	/**
	 * Bank B output count has no callback; its limits and visibility come from
	 * tratarQtdSaidasBancadaB.
	 */
	private TxtInt criarCampoConfigInjecao_QtdeSaidasBancadaB() {
		txtConfigInjecao_QtdSaidasBancadaB = new TxtQtdSaidasInjetores();
		txtConfigInjecao_QtdSaidasBancadaB.setNaoGravaNoMapa();
		txtConfigInjecao_QtdSaidasBancadaB.setCampoMapa(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);
		return txtConfigInjecao_QtdSaidasBancadaB;
	}
	
	/**
	 * Deadtime accepts 0 to 2.55 ms in 0.01 steps, shown with two decimals; the bank B field uses
	 * the same limits.
	 */
	private TxtDouble criarCampoConfigInjecao_DeadtimeA() {
		txtConfigInjecao_DeadtimeA = new TxtDouble(1, 2)
				.minMax(0, 2.55)
				.setIncrDescr(0.01)
				.format("0.00")
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_DEADTIME_A);
		return txtConfigInjecao_DeadtimeA;
	}
	
	private TxtDouble criarCampoConfigInjecao_DeadtimeB() {
		txtConfigInjecao_DeadtimeB = new TxtDouble(1, 2)
				.minMax(0, 2.55)
				.setIncrDescr(0.01)
				.format("0.00")
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_DEADTIME_B);
		return txtConfigInjecao_DeadtimeB;
	}

	/**
	 * Rotation reading source; its callback reruns the wheel, ignition mode, coil type and all
	 * phase-sensor rules, which branch on it.
	 */
	private ComboCampo criarComboConfigIgnicao_LeituraRotacao() {
		cboConfigInjecao_LeituraRotacao = new ComboCampo();
		cboConfigInjecao_LeituraRotacao.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.leiturarotacao.distribuidor"),
				R.get("op.violeta.configiniciais.leiturarotacao.rodafonica"),
				R.get("op.violeta.configiniciais.leiturarotacao.rodafonicadistribuidor")));
		cboConfigInjecao_LeituraRotacao.setNaoGravaNoMapa();
		cboConfigInjecao_LeituraRotacao.setCampoMapa(MapaEnum.B0_CONFIG_LEITURA_ROTACAO);
		cboConfigInjecao_LeituraRotacao.setGatilhoAteracaoValor(() -> {
			tratarRodaFonica();
			tratarRodaFonicaPorNumCilindros();
			tratarModoIgnicao();
			tratarTipoBobina();
			tratarSensorFase();
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
			tratarAguardarSinalFase();
		});
		return cboConfigInjecao_LeituraRotacao;
	}
	
	/**
	 * The rules index RodaFonicaEnum.values() with getValue, so these labels are listed in that
	 * enum's ordinal sequence; the sequence passed to filtrarEOrdenar comes from rodasFonicas
	 * instead.
	 */
	private ComboCampo criarComboConfigIgnicao_RodaFonica() {
		cboConfigIgnicao_RodaFonica = new ComboCampo();
		cboConfigIgnicao_RodaFonica.setModel(new ComboCampoModel(
				"60-2",
				"48-2",
				"36-1",
				"36-2",
				"24-1",
				"12-1",
				"12-3",
				"2+1 / 2+1 / 2+1",
				"32-1",
				"32-2",
				"30-1",
				"30-2",
				"24-2",
				"16-1",
				"16-2",
				"16-3",
				"15-1",
				"15-2",
				"15-3",
				"12-2",
				"2+1 / 2+1",
				"36-2-2-2",
				R.get("op.violeta.configiniciais.rodafonica.crescente"),
				R.get("op.violeta.configiniciais.rodafonica.decrescente"),
				"12+1",
				R.get("op.violeta.configiniciais.rodafonica.2vira4comando"),
				R.get("op.violeta.configiniciais.rodafonica.3vira6comando"),
				R.get("op.violeta.configiniciais.rodafonica.4vira8comando"),
				R.get("op.violeta.configiniciais.rodafonica.12vira24comando"),
				"36-2-1"));
		cboConfigIgnicao_RodaFonica.setNaoGravaNoMapa();
		cboConfigIgnicao_RodaFonica.setCampoMapa(MapaEnum.B0_CONFIG_RODA_FONICA_DENTES);
		cboConfigIgnicao_RodaFonica.setGatilhoAteracaoValor(() -> {
			tratarRodaFonica();
			tratarDenteSincronismo();
			tratarSensorFase();
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
			tratarAguardarSinalFase();
		});
		return cboConfigIgnicao_RodaFonica;
	}
	
	/**
	 * The tooth field's limits follow the wheel and cylinder count handed to it by
	 * tratarDenteSincronismo.
	 */
	private TxtInt criarCampoConfigIgnicao_DenteSincronismo() {
		txtConfigIgnicao_DenteSincronismo = new TxtDenteSincronismoConfig()
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_DENTE_SINCRONISMO);
		return txtConfigIgnicao_DenteSincronismo;
	}	
	
	/**
	 * No rule reads this combo, so it registers no callback.
	 */
	private ComboCampo criarComboConfigIgnicao_SensorRotacao() {
		cboConfigIgnicao_SensorRotacao = new ComboCampo();
		cboConfigIgnicao_SensorRotacao.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.sensorrotacao.hall"),
				R.get("op.violeta.configiniciais.sensorrotacao.indutivo"),
				R.get("op.violeta.configiniciais.sensorrotacao.halldescida"),
				R.get("op.violeta.configiniciais.sensorrotacao.indutivodescida")));
		cboConfigIgnicao_SensorRotacao.setNaoGravaNoMapa();
		cboConfigIgnicao_SensorRotacao.setCampoMapa(MapaEnum.B0_CONFIG_ROTACAO_INDUTIVO_HALL);

		return cboConfigIgnicao_SensorRotacao;
	}
	
	/**
	 * Which coil types may be picked is decided by tratarTipoBobina; the combo has no callback of
	 * its own.
	 */
	private ComboCampo criarComboConfigIgnicao_TipoBobina() {
		cboConfigIgnicao_TipoBobina = new ComboCampo();
		cboConfigIgnicao_TipoBobina.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.tipobobina.simplesdistribuidor"),
				R.get("op.violeta.configiniciais.tipobobina.dupla"),
				R.get("op.violeta.configiniciais.tipobobina.individualcilindro")));
		cboConfigIgnicao_TipoBobina.setNaoGravaNoMapa();
		cboConfigIgnicao_TipoBobina.setCampoMapa(MapaEnum.B0_CONFIG_TIPO_BOBINA);
		
		return cboConfigIgnicao_TipoBobina;
	}

	/**
	 * Ignition mode; its callback reruns the coil rule and every phase-sensor rule, since both
	 * read this value.
	 */
	private ComboCampo criarComboConfigIgnicao_ModoIgnicao() {
		cboConfigIgnicao_ModoIgnicao = new ComboCampo();
		cboConfigIgnicao_ModoIgnicao.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.modoignicao.distribuidor"),
				R.get("op.violeta.configiniciais.modoignicao.centelhaperdida"),
				R.get("op.violeta.configiniciais.modoignicao.sequencial")));
		cboConfigIgnicao_ModoIgnicao.setNaoGravaNoMapa();
		cboConfigIgnicao_ModoIgnicao.setCampoMapa(MapaEnum.B0_CONFIG_MODO_IGNICAO);
		cboConfigIgnicao_ModoIgnicao.setGatilhoAteracaoValor(() -> {
			tratarTipoBobina();
			tratarSensorFase();
			tratarDeteccaoSincronismoFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
			tratarAguardarSinalFase();
		});
		return cboConfigIgnicao_ModoIgnicao;
	}

	/**
	 * Before/after sync choice; its callback reruns tratarPulsosFaseSincronismo, which picks the
	 * pulse label text from this value.
	 */
	private ComboCampo criarComboConfigIgnicao_SincronismoFase() {
		cboConfigIgnicao_SincronismoFase = new ComboCampo();
		cboConfigIgnicao_SincronismoFase.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.sincronismofase.antespms1"),
				R.get("op.violeta.configiniciais.sincronismofase.apospms1")));
		cboConfigIgnicao_SincronismoFase.setNaoGravaNoMapa();
		cboConfigIgnicao_SincronismoFase.setCampoMapa(MapaEnum.B0_CONFIG_LEITURA_FASE);
		cboConfigIgnicao_SincronismoFase.setGatilhoAteracaoValor(this::tratarPulsosFaseSincronismo);
		
		return cboConfigIgnicao_SincronismoFase;
	}
	
	/**
	 * Phase detection mode by simple pulse, pulse size or level; it decides which phase rows show
	 * and which label set the phase sensor combo uses.
	 */
	private ComboCampo criarComboConfigIgnicao_DeteccaoSincronismoFase() {
		cboConfigIgnicao_DeteccaoSincronismoFase = new ComboCampo();
		cboConfigIgnicao_DeteccaoSincronismoFase.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.deteccaosincronismofase.pulsosimples"),
				R.get("op.violeta.configiniciais.deteccaosincronismofase.tamanho"),
				R.get("op.violeta.configiniciais.deteccaosincronismofase.nivel")));
		cboConfigIgnicao_DeteccaoSincronismoFase.setNaoGravaNoMapa();
		cboConfigIgnicao_DeteccaoSincronismoFase.setCampoMapa(MapaEnum.B2_CONFIG2_MODO_SENSOR_FASE);
		cboConfigIgnicao_DeteccaoSincronismoFase.setGatilhoAteracaoValor(() -> {
			tratarSensorFase();
			tratarSincronismoFase();
			tratarPulsosFaseSincronismo();
			tratarIndicacaoSincronismoFase();
		});
		return cboConfigIgnicao_DeteccaoSincronismoFase;
	}
	
	/**
	 * Shown only in pulse-size detection mode, as set by tratarIndicacaoSincronismoFase.
	 */
	private ComboCampo criarComboConfigIgnicao_IndicacaoSincronismoFase() {
		cboConfigIgnicao_IndicacaoSincronismoFase = new ComboCampo();
		cboConfigIgnicao_IndicacaoSincronismoFase.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.indicacaosincronismofase.menorpulso"),
				R.get("op.violeta.configiniciais.indicacaosincronismofase.maiorpulso")));
		cboConfigIgnicao_IndicacaoSincronismoFase.setNaoGravaNoMapa();
		cboConfigIgnicao_IndicacaoSincronismoFase.setCampoMapa(MapaEnum.B2_CONFIG2_FASE_TAMANHO_MAIOR_MENOR);
		return cboConfigIgnicao_IndicacaoSincronismoFase;
	}
	
	/**
	 * Starts at 1 to 10 pulses; tratarPulsosFaseSincronismo widens it to 1 to 60 in level mode.
	 */
	private TxtInt criarCampoConfigIgnicao_PulsosFaseSincronismo() {
		txtConfigIgnicao_PulsosFaseSincronismo = new TxtInt(2)
				.minMax(1, 10)
				.setIncrDescr(1)
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_PULSOS_FASE_SINCRONISMO);
		return txtConfigIgnicao_PulsosFaseSincronismo;
	}
	
	/**
	 * This label set is replaced by tratarSensorFase when the detection mode calls for another.
	 */
	private ComboCampo criarComboConfigIgnicao_SensorFase() {
		cboConfigIgnicao_SensorFase = new ComboCampo();
		cboConfigIgnicao_SensorFase.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.sensorfase.hall"),
				R.get("op.violeta.configiniciais.sensorfase.indutivo"),
				R.get("op.violeta.configiniciais.sensorfase.halldescida"),
				R.get("op.violeta.configiniciais.sensorfase.indutivodescida")));
		cboConfigIgnicao_SensorFase.setNaoGravaNoMapa();
		cboConfigIgnicao_SensorFase.setCampoMapa(MapaEnum.B0_CONFIG_FASE_INDUTIVO_HALL);
		return cboConfigIgnicao_SensorFase;
	}
	
	/**
	 * Item 1 is disabled and item 0 forced by tratarAguardarSinalFase whenever no phase sensor is
	 * needed.
	 */
	private ComboCampo criarComboConfigIgnicao_AguardarSinalFase() {
		cboConfigIgnicao_AguardarSinalFase = new ComboCampo();
		cboConfigIgnicao_AguardarSinalFase.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.aguardarsinalfase.nao"),
				R.get("op.violeta.configiniciais.aguardarsinalfase.sim")));
		cboConfigIgnicao_AguardarSinalFase.setNaoGravaNoMapa();
		cboConfigIgnicao_AguardarSinalFase.setCampoMapa(MapaEnum.B2_CONFIG2_AGUARDAR_SINAL_FASE);

		return cboConfigIgnicao_AguardarSinalFase;
	}
	
	private ComboCampo criarComboConfigIgnicao_MultiplasCentelhas() {
		cboConfigIgnicao_MultiplasCentelhas = new ComboCampo();
		cboConfigIgnicao_MultiplasCentelhas.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.mulpilhascentelhas.nao"),
				R.get("op.violeta.configiniciais.mulpilhascentelhas.sim")));
		cboConfigIgnicao_MultiplasCentelhas.setNaoGravaNoMapa();
		cboConfigIgnicao_MultiplasCentelhas.setCampoMapa(MapaEnum.B2_CONFIG2_MULTIPLAS_CENTELHAS);
		return cboConfigIgnicao_MultiplasCentelhas;
	}
	
	/**
	 * No value callback; the popup listener asks for confirmation when MSD is picked and reverts
	 * otherwise.
	 */
	private ComboCampo criarComboConfigIgnicao_ModuloIgnicao() {
		cboConfigIgnicao_ModuloIgnicao = new ComboCampo();
		cboConfigIgnicao_ModuloIgnicao.setModel(new ComboCampoModel(
				R.get("op.violeta.configiniciais.moduloign.bobinaigninterna"),
				R.get("op.violeta.configiniciais.moduloign.powerspark"),
				R.get("op.violeta.configiniciais.moduloign.msd")));
		cboConfigIgnicao_ModuloIgnicao.setNaoGravaNoMapa();
		cboConfigIgnicao_ModuloIgnicao.setCampoMapa(MapaEnum.B0_CONFIG_MODULO_IGNICAO);
		cboConfigIgnicao_ModuloIgnicao.addPopupMenuListener(new PopupMenuListener() {
			private boolean cancelado;
			private int valor;
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				cancelado = false;
				valor = cboConfigIgnicao_ModuloIgnicao.getValue();
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (!cancelado && valor != cboConfigIgnicao_ModuloIgnicao.getValue()) {
					tratarModuloIgnicao();
				}
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				cancelado = true;
			}
		});
		return cboConfigIgnicao_ModuloIgnicao;
	}
	
	/**
	 * Each item's text and value come from FiringOrderEnum, the value being the firing-order code;
	 * tratarOrdemIgnicao compares getValue with the codes in FiringOrderTratamento.
	 */
	private ComboCampo criarComboConfigIgnicao_OrdemIgnicao() {
		List<ComboItem> itens = new ArrayList<>();
		for (FiringOrderEnum ordem : FiringOrderEnum.values()) {
			ComboItem item = new ComboItem();
			item.setTexto(ordem.getNome());
			item.setValor(ordem.getCodigo());
			itens.add(item);
		}
		cboConfigIgnicao_OrdemIgnicao = new ComboCampo();
		cboConfigIgnicao_OrdemIgnicao.setModel(new ComboCampoModel(itens));
		cboConfigIgnicao_OrdemIgnicao.setNaoGravaNoMapa();
		cboConfigIgnicao_OrdemIgnicao.setCampoMapa(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO);
		return cboConfigIgnicao_OrdemIgnicao;
	}
	
	/**
	 * Cold-engine limit 0 to 149; its callback pushes the warm limit up if needed so cold always
	 * stays below warm.
	 */
	private TxtInt criarCampoConfigIgnicao_MotorFrio() {
		txtConfigIgnicao_MotorFrio = new TxtInt(3)
				.minMax(0, 149)
				.setIncrDescr(1)
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_TEMP_MOTOR_FRIO);
		txtConfigIgnicao_MotorFrio.setGatilhoAteracaoValor(this::tratarTempMotorQuente);
		return txtConfigIgnicao_MotorFrio;
	}
	
	/**
	 * Warm-engine limit 1 to 150; its callback pulls the cold limit down if needed. The ranges
	 * leave room: cold 149 gives warm 150, warm 1 gives cold 0.
	 */
	private TxtInt criarCampoConfigIgnicao_MotorQuente() {
		txtConfigIgnicao_MotorQuente = new TxtInt(3)
				.minMax(1, 150)
				.setIncrDescr(1)
				.setNaoGravaNoMapa()
				.setCampoMapa(MapaEnum.B0_CONFIG_TEMP_MOTOR_QUENTE);
		txtConfigIgnicao_MotorQuente.setGatilhoAteracaoValor(this::tratarTempMotorFrio);

		return txtConfigIgnicao_MotorQuente;
	}
	
	/**
	 * Simple edit mode is disabled as soon as either map combo shows 3D and re-enabled when both
	 * show 2D; updateUI repaints the combo so the change is visible.
	 */
	private void tratarEdicaoMapas() {
		ModoMapaInjecaoIgnicao modoMapaInj = ModoMapaInjecaoIgnicao.values()[cboConfigInjecao_ModoMapa.getValue()];
		ModoMapaInjecaoIgnicao modoMapaIgn = ModoMapaInjecaoIgnicao.values()[cboConfigIgnicao_ModoMapa.getValue()];
		if (modoMapaInj == ModoMapaInjecaoIgnicao.MAPA_3D || modoMapaIgn == ModoMapaInjecaoIgnicao.MAPA_3D) {
			cboConfigInjecao_EdicaoMapas.disableItem(ModoEdicaoEnum.MODO_SIMPLES.ordinal());
		} else {
			cboConfigInjecao_EdicaoMapas.enableItem(ModoEdicaoEnum.MODO_SIMPLES.ordinal());
		}
		cboConfigInjecao_EdicaoMapas.updateUI();
	}
	
	/**
	 * ASPIRADO_MAP and ASPIRADO_TPS allow a MAP limit of 0 to 0.30 bar, TURBO_MAP 0 to 6.00 bar.
	 * The refresh is queued with invokeLater so it runs after the current event has finished.
	 */
	private void tratarLimiteMapaMap() {
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[cboConfigInjecao_ModoOperacao.getValue()];
		
		switch (modoOperacao) {
		case ASPIRADO_MAP:
		case ASPIRADO_TPS:
			txtConfigInjecao_LimiteMapaMap.minMax(0.00, 0.30);
			break;
		case TURBO_MAP:
			txtConfigInjecao_LimiteMapaMap.minMax(0.00, 6.00);
			break;
		default:
			break;
		}
		
		SwingUtilities.invokeLater(() -> txtConfigInjecao_LimiteMapaMap.atualizar());
	}
	
	/**
	 * The cast holds because criarCampoConfigInjecao_LimiteMapaMap always creates a TxtMapConfig.
	 */
	private void tratarIncrementoLimiteMap() {
		ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[cboConfigInjecao_EdicaoMapas.getValue()];

		((TxtMapConfig)txtConfigInjecao_LimiteMapaMap).setModoEdicao(modoEdicao);
		SwingUtilities.invokeLater(() -> txtConfigInjecao_LimiteMapaMap.atualizar());
	}
	
	/**
	 * The cast holds because criarCampoConfigInjecao_LimiteMapaRmp always creates a TxtRpmConfig.
	 */
	private void tratarIncrementoLimiteRpm() {
		ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[cboConfigInjecao_EdicaoMapas.getValue()];

		((TxtRpmConfig)txtConfigInjecao_LimiteMapaRpm).setModoEdicao(modoEdicao);
		SwingUtilities.invokeLater(() -> txtConfigInjecao_LimiteMapaRpm.atualizar());
	}
	
	/**
	 * In ASPIRADO_TPS mode idle detection by MAP is disabled; any other mode enables it again.
	 */
	private void tratarMarchaLentaPor() {
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[cboConfigInjecao_ModoOperacao.getValue()];
		
		if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
			cboConfigInjecao_MarchaLentaPor.disableItem(LentaPorEnum.LENTA_MAP.ordinal());
		} else {
			cboConfigInjecao_MarchaLentaPor.enableItem(LentaPorEnum.LENTA_MAP.ordinal());
		}

		SwingUtilities.invokeLater(() -> cboConfigInjecao_MarchaLentaPor.updateUI());
	}
	
	/**
	 * Both idle threshold fields are disabled when idle is detected by MAP and enabled for TPS.
	 */
	private void tratarMarchaLentaAbaixo() {
		LentaPorEnum lentaPor = LentaPorEnum.values()[cboConfigInjecao_MarchaLentaPor.getValue()];
		if (lentaPor == LentaPorEnum.LENTA_MAP) {
			txtConfigInjecao_MarchaLentaTpsAbaixoDe.setEnabled(false);
			txtConfigInjecao_MarchaLentaAbaixoDe.setEnabled(false);
		} else {
			txtConfigInjecao_MarchaLentaTpsAbaixoDe.setEnabled(true);
			txtConfigInjecao_MarchaLentaAbaixoDe.setEnabled(true);
		}
	}
	
	private void tratarNumCilindros() {
	}
	
	/**
	 * Decides which bank A modes may be picked. On BOX_INJECT, 3, 4 or 5 cylinders allow
	 * semi-sequential and sequential, 6 or 8 allow semi-sequential only, and any other count
	 * neither. On other models semi-sequential is allowed only for PRO_INJECT with 4 cylinders,
	 * and sequential never. Items other than these two are left as they were.
	 */
	private void tratarModoInjecao() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		boolean proInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.PRO_INJECT;
		boolean boxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;
		
		if (boxInject) {
			boolean hablitaSemissequencial = false;
			boolean hablitaSequencial = false;
  
			switch (numCilindros) {
				case 3:
				case 4:
				case 5:
					hablitaSemissequencial = true;
					hablitaSequencial = true;
					break;
				case 6:
				case 8:
					hablitaSemissequencial = true;
					break;
				default:
					break;
			}

			if (hablitaSemissequencial) {
				cboConfigInjecao_ModoInjecaoBancadaA.enableItem(ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal());	
			} else {
				cboConfigInjecao_ModoInjecaoBancadaA.disableItem(ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal());
			}
			
			if (hablitaSequencial) {
				cboConfigInjecao_ModoInjecaoBancadaA.enableItem(ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal());	
			} else {
				cboConfigInjecao_ModoInjecaoBancadaA.disableItem(ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal());
			}
		} else {
			if (numCilindros == 4 && proInject){
				cboConfigInjecao_ModoInjecaoBancadaA.enableItem(ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal());
			} else {
				cboConfigInjecao_ModoInjecaoBancadaA.disableItem(ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal());
			}
			cboConfigInjecao_ModoInjecaoBancadaA.disableItem(ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal());
		}

		SwingUtilities.invokeLater(() -> cboConfigInjecao_ModoInjecaoBancadaA.updateUI());
	}

	/**
	 * On BOX_INJECT, bank B may be semi-sequential only with 4 cylinders, bank A semi-sequential
	 * or sequential, and at least half the cylinder count in outputs left. With bank A using 3 of
	 * 5, 2 remain and 4 / 2 = 2, so it is allowed; with 4 used, 1 remains and it is not.
	 * Sequential is always disabled there. Other models enable only bank A's mode and copy it into
	 * bank B.
	 */
	private void tratarModoInjecaoBancadaB() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		ModoInjecaoEnum modoInjecaoBancadaA = ModoInjecaoEnum.values()[cboConfigInjecao_ModoInjecaoBancadaA.getValue()];
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[cboConfigInjecao_BancadaB.getValue()];
		int qtdSaidaBancadaA = txtConfigInjecao_QtdSaidasBancadaA.getValue();
		boolean boxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;
		
		if (boxInject) {
			boolean hablitaSemissequencial = false;
			int qtdDisponivel = QTDE_SAIDAS_INJETORES_BOX - qtdSaidaBancadaA;
			int medadeCilindros = numCilindros / 2;

			if (numCilindros == 4 && (modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL || modoInjecaoBancadaA == ModoInjecaoEnum.INJ_SEQUENCIAL)) {
				if (qtdDisponivel >= medadeCilindros) {
					hablitaSemissequencial = true;
				}
			}

			if (hablitaSemissequencial) {
				cboConfigInjecao_ModoInjecaoBancadaB.enableItem(ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal());
			} else {
				cboConfigInjecao_ModoInjecaoBancadaB.disableItem(ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL.ordinal());
			}
			cboConfigInjecao_ModoInjecaoBancadaB.disableItem(ModoInjecaoEnum.INJ_SEQUENCIAL.ordinal());
		} else {
			for (ModoInjecaoEnum modoInjecao : ModoInjecaoEnum.values()) {
				if (modoInjecao == modoInjecaoBancadaA) {
					cboConfigInjecao_ModoInjecaoBancadaB.enableItem(modoInjecao.ordinal());
				} else {
					cboConfigInjecao_ModoInjecaoBancadaB.disableItem(modoInjecao.ordinal());
				}
			}
			cboConfigInjecao_ModoInjecaoBancadaB.setValue(modoInjecaoBancadaA.ordinal());
		}
		
		// The row shows only for an independent bank B on BOX_INJECT and only while this panel is
		// visible.
		boolean visivel = modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE && boxInject && getPanel().isVisible();
		lblEspacoModoInjecaoBancadaB.setVisible(visivel);
		lblModoInjecaoBancadaB.setVisible(visivel);
		cboConfigInjecao_ModoInjecaoBancadaB.setVisible(visivel);
		SwingUtilities.invokeLater(() -> cboConfigInjecao_ModoInjecaoBancadaB.updateUI());
	}
	
	/**
	 * Passes the cylinder count, the model cap (5 or 2) and bank A's mode to the output field,
	 * then sets its current value again so it is applied under the new limits.
	 */
	private void tratarQtdSaidasBancadaA() {
		ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
		ModoInjecaoEnum modoInjecao = ModoInjecaoEnum.values()[cboConfigInjecao_ModoInjecaoBancadaA.getValue()];
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		int max;

		if (modeloEcu == ModeloECU.BOX_INJECT) {
			max = QTDE_SAIDAS_INJETORES_BOX;
		} else {
			max = QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO;
		}

		txtConfigInjecao_QtdSaidasBancadaA.set(numCilindros, max, modoInjecao, false);
		txtConfigInjecao_QtdSaidasBancadaA.setValue(txtConfigInjecao_QtdSaidasBancadaA.getValue());
		
		SwingUtilities.invokeLater(() -> txtConfigInjecao_QtdSaidasBancadaA.updateUI());
	}
	
	/**
	 * Outputs left for bank B are the model cap minus bank A, at most 2, and 0 once bank A covers
	 * every cylinder. On BOX_INJECT with 6 cylinders and bank A at 2: 5 - 2 = 3, capped to 2. With
	 * 4 cylinders and bank A at 4: 0. The last argument to set is true whenever bank B is not
	 * independent.
	 */
	private void tratarQtdSaidasBancadaB() {
		ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
		ModoInjecaoEnum modoInjecao = ModoInjecaoEnum.values()[cboConfigInjecao_ModoInjecaoBancadaB.getValue()];
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[cboConfigInjecao_BancadaB.getValue()];
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		int qtdSaidaBancadaA = txtConfigInjecao_QtdSaidasBancadaA.getValue();
		boolean boxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;
		int max;

		if (modeloEcu == ModeloECU.BOX_INJECT) {
			max = QTDE_SAIDAS_INJETORES_BOX;
		} else {
			max = QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO;
		}
		
		int disponivel = max - qtdSaidaBancadaA;
		if (disponivel > QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO) {
			disponivel = QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO;
		}
		if (qtdSaidaBancadaA >= numCilindros) {
			disponivel = 0;
		}

		boolean adicionarZero = modoBancadaB != ModoBancadaBEnum.B_INDEPENDENTE;
		txtConfigInjecao_QtdSaidasBancadaB.set(numCilindros, disponivel, modoInjecao, adicionarZero);
		txtConfigInjecao_QtdSaidasBancadaB.setValue(txtConfigInjecao_QtdSaidasBancadaB.getValue());
		// Same visibility rule as the bank B mode row: independent, BOX_INJECT and panel visible.
		boolean visivel = modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE && boxInject && getPanel().isVisible();
		lblEspacoQtdSaidasBancadaB.setVisible(visivel);
		lblQtdSaidasBancadaB.setVisible(visivel);
		lblUnidQtdSaidasBancadaB.setVisible(visivel);
		
		txtConfigInjecao_QtdSaidasBancadaB.setVisible(visivel);
		SwingUtilities.invokeLater(() -> txtConfigInjecao_QtdSaidasBancadaB.updateUI());
	}

	/**
	 * With 1, 2, 3 or 5 cylinders only the trigger-wheel reading is allowed. Otherwise,
	 * semi-sequential or sequential injection removes the distributor-only reading, and any other
	 * mode allows all three.
	 */
	private void tratarLeituraRotacao() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		ModoInjecaoEnum modoInjecao = ModoInjecaoEnum.values()[cboConfigInjecao_ModoInjecaoBancadaA.getValue()];
		
		if (numCilindros == 1 || numCilindros == 2 || numCilindros == 3 || numCilindros == 5) {
			cboConfigInjecao_LeituraRotacao.enableItem(SensorRotacaoEnum.RODA_FONICA.ordinal());
			cboConfigInjecao_LeituraRotacao.disableItem(SensorRotacaoEnum.DISTRIBUIDOR.ordinal());
			cboConfigInjecao_LeituraRotacao.disableItem(SensorRotacaoEnum.RODA_FONICA_DISTR.ordinal());
		} else if (modoInjecao == ModoInjecaoEnum.INJ_SEMI_SEQUENCIAL || modoInjecao == ModoInjecaoEnum.INJ_SEQUENCIAL) {
			cboConfigInjecao_LeituraRotacao.enableItem(SensorRotacaoEnum.RODA_FONICA.ordinal());
			cboConfigInjecao_LeituraRotacao.enableItem(SensorRotacaoEnum.RODA_FONICA_DISTR.ordinal());
			cboConfigInjecao_LeituraRotacao.disableItem(SensorRotacaoEnum.DISTRIBUIDOR.ordinal());
		} else {
			cboConfigInjecao_LeituraRotacao.enableItem(SensorRotacaoEnum.DISTRIBUIDOR.ordinal());
			cboConfigInjecao_LeituraRotacao.enableItem(SensorRotacaoEnum.RODA_FONICA.ordinal());
			cboConfigInjecao_LeituraRotacao.enableItem(SensorRotacaoEnum.RODA_FONICA_DISTR.ordinal());
		}
		
		SwingUtilities.invokeLater(() -> cboConfigInjecao_LeituraRotacao.updateUI());
	}
	
	/**
	 * A distributor reading disables both the wheel combo and the sync tooth field. With any wheel
	 * reading, the tooth field is disabled for the wheels listed below and enabled for the rest.
	 */
	private void tratarRodaFonica() {
		SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[cboConfigInjecao_LeituraRotacao.getValue()];
		RodaFonicaEnum rodaFonica = RodaFonicaEnum.values()[cboConfigIgnicao_RodaFonica.getValue()];
		if (sensorRotacao == SensorRotacaoEnum.DISTRIBUIDOR) {
			cboConfigIgnicao_RodaFonica.setEnabled(false);
			txtConfigIgnicao_DenteSincronismo.setEnabled(false);
		} else {
			cboConfigIgnicao_RodaFonica.setEnabled(true);
			
			if (rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1_2_1 ||
				rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1 ||
				rodaFonica == RodaFonicaEnum.FONICA_36__2__2__2 ||
				rodaFonica == RodaFonicaEnum.FONICA_CRESCENTE ||
				rodaFonica == RodaFonicaEnum.FONICA_DECRESCENTE ||
				rodaFonica == RodaFonicaEnum.FONICA_2_VIRA ||
				rodaFonica == RodaFonicaEnum.FONICA_3_VIRA ||
				rodaFonica == RodaFonicaEnum.FONICA_4_VIRA ||
				rodaFonica == RodaFonicaEnum.FONICA_12_VIRA) {
				txtConfigIgnicao_DenteSincronismo.setEnabled(false);
			} else {
				txtConfigIgnicao_DenteSincronismo.setEnabled(true);
			}
		}
	}
	
	/**
	 * Walks rodasFonicas, skips each wheel a rule excludes for the cylinder count, rotation
	 * reading and ECU model, and filters the combo to what is left. Example: 5 cylinders leave
	 * only 60-2, 30-1, 30-2 and 15-1, in that sequence.
	 */
	private void tratarRodaFonicaPorNumCilindros() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		int rodaFonicaAtual = cboConfigIgnicao_RodaFonica.getValue();
		SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[cboConfigInjecao_LeituraRotacao.getValue()];
		boolean isFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
		ComboCampoModel model = (ComboCampoModel) cboConfigIgnicao_RodaFonica.getModel();
		List<Integer> listaRodasFonicasPermitidas = new ArrayList<>();

		for (int index : rodasFonicas) {
			RodaFonicaEnum rodaFonica = RodaFonicaEnum.values()[index];
			
			// The first rules tie specific wheels to one cylinder count; on FUEL_INJECT several of
			// them also require the combined wheel plus distributor reading.
			if (rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1_2_1 &&
					(numCilindros != 6 || sensorRotacao != SensorRotacaoEnum.RODA_FONICA_DISTR)) {
				continue;
			};
			
			if (rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1 &&
					(numCilindros != 4 || (isFuelInject && sensorRotacao != SensorRotacaoEnum.RODA_FONICA_DISTR))) {
				continue;
			};
			
			if ((rodaFonica == RodaFonicaEnum.FONICA_36__2__2__2 || rodaFonica == RodaFonicaEnum.FONICA_36__2__1) &&
					numCilindros != 4) {
				continue;
			};
			
			if ((rodaFonica == RodaFonicaEnum.FONICA_CRESCENTE || rodaFonica == RodaFonicaEnum.FONICA_DECRESCENTE) &&
					(numCilindros != 4 && numCilindros != 6 && numCilindros != 8)) {
				continue;
			};
			
			if (rodaFonica == RodaFonicaEnum.FONICA_12_1 &&
					numCilindros != 4) {
				continue;
			};
			
			if (rodaFonica == RodaFonicaEnum.FONICA_2_VIRA &&
					(numCilindros != 4 || (isFuelInject && sensorRotacao != SensorRotacaoEnum.RODA_FONICA_DISTR))) {
				continue;
			};
			
			if (rodaFonica == RodaFonicaEnum.FONICA_3_VIRA &&
					(numCilindros != 6 || (isFuelInject && sensorRotacao != SensorRotacaoEnum.RODA_FONICA_DISTR))) {
				continue;
			};
			
			if (rodaFonica == RodaFonicaEnum.FONICA_4_VIRA &&
					(numCilindros != 8 || (isFuelInject && sensorRotacao != SensorRotacaoEnum.RODA_FONICA_DISTR))) {
				continue;
			};
			
			// FONICA_12_VIRA is skipped in every case, so it is never offered.
			if (rodaFonica == RodaFonicaEnum.FONICA_12_VIRA) {
				continue;
			};
					
			// The remaining rules drop wheels by cylinder count alone; 5 cylinders keep a fixed
			// set of four.
			if (numCilindros == 2) {
				if (rodaFonica == RodaFonicaEnum.FONICA_15__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__3) {
					continue;
				}
			};
			
			if (numCilindros == 3) {
				if (rodaFonica == RodaFonicaEnum.FONICA_32__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_32__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__3 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__3) {
					continue;
				}
			};
			
			if (numCilindros == 4) {
				if (rodaFonica == RodaFonicaEnum.FONICA_15__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__3) {
					continue;
				}
			};
			
			if (numCilindros == 5) {
				if (rodaFonica != RodaFonicaEnum.FONICA_60__2 &&
						rodaFonica != RodaFonicaEnum.FONICA_30__1 &&
						rodaFonica != RodaFonicaEnum.FONICA_30__2 &&
						rodaFonica != RodaFonicaEnum.FONICA_15__1) {
					continue;
				}
			};
			
			if (numCilindros == 6) {
				if (rodaFonica == RodaFonicaEnum.FONICA_32__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_32__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__3 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__3 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__3) {
					continue;
				}
			};
			
			if (numCilindros == 8) {
				if (rodaFonica == RodaFonicaEnum.FONICA_30__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_30__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_15__3 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__3 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__2 ||
						rodaFonica == RodaFonicaEnum.FONICA_16__3 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__1 ||
						rodaFonica == RodaFonicaEnum.FONICA_12__2) {
					continue;
				}
			};
			
			listaRodasFonicasPermitidas.add(rodaFonica.ordinal());
		}
		int [] rodasFonicasPermitidas = listaRodasFonicasPermitidas.stream().mapToInt(i -> i).toArray();
		
		// The current wheel is read before filtering. If it is no longer allowed, the selection
		// falls back to value 0; otherwise a non-zero selection is set again. Both happen on a
		// later event, after the model has been filtered.
		boolean setarRodaFonica0 = !listaRodasFonicasPermitidas.contains(rodaFonicaAtual);
		model.filtrarEOrdenar(rodasFonicasPermitidas);
		
		final int finalRodaFonica = rodaFonicaAtual;
		SwingUtilities.invokeLater(()-> {
			if (setarRodaFonica0) {
				cboConfigIgnicao_RodaFonica.setValue(0);
			} else if (finalRodaFonica != 0) {
				cboConfigIgnicao_RodaFonica.setValue(finalRodaFonica);
			}
			cboConfigIgnicao_RodaFonica.updateUI();
		});
	}
	
	/**
	 * Hands the current wheel and cylinder count to the tooth field, a TxtDenteSincronismoConfig
	 * as created in criarCampoConfigIgnicao_DenteSincronismo, then refreshes it so its limits take
	 * effect.
	 */
	private void tratarDenteSincronismo() {
		RodaFonicaEnum rodaFonica = RodaFonicaEnum.values()[cboConfigIgnicao_RodaFonica.getValue()];
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		((TxtDenteSincronismoConfig)txtConfigIgnicao_DenteSincronismo).setRodaFonica(rodaFonica, numCilindros);
		txtConfigIgnicao_DenteSincronismo.atualizar();
	}

	/**
	 * 1 or 2 cylinders allow only wasted spark, and 3 or 5 allow wasted spark or sequential. Other
	 * counts depend on the reading: any distributor-based reading allows only distributor
	 * ignition, a wheel-only reading allows wasted spark or sequential.
	 */
	private void tratarModoIgnicao() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[cboConfigInjecao_LeituraRotacao.getValue()];
		
		if (numCilindros == 1 || numCilindros == 2) {
			cboConfigIgnicao_ModoIgnicao.enableItem(ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal());
			cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal());
			cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal());
		} else if (numCilindros == 3 || numCilindros == 5) {
			cboConfigIgnicao_ModoIgnicao.enableItem(ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal());
			cboConfigIgnicao_ModoIgnicao.enableItem(ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal());
			cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal());
		} else {
			if (sensorRotacao == SensorRotacaoEnum.DISTRIBUIDOR || sensorRotacao == SensorRotacaoEnum.RODA_FONICA_DISTR) {
				cboConfigIgnicao_ModoIgnicao.enableItem(ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal());
				cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal());
				cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal());
			} else {
				cboConfigIgnicao_ModoIgnicao.enableItem(ModoIgnicaoEnum.IGN_CENTELHA_PERDIDA.ordinal());
				cboConfigIgnicao_ModoIgnicao.enableItem(ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal());
				cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal());
			}
		}
		
		// Applied after the branches, so FUEL_INJECT never offers sequential ignition whatever was
		// enabled above.
		if (MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT) {
			cboConfigIgnicao_ModoIgnicao.disableItem(ModoIgnicaoEnum.IGN_SEQUENCIAL.ordinal());
		}

		SwingUtilities.invokeLater(() -> cboConfigIgnicao_ModoIgnicao.updateUI());
	}
	
	/**
	 * Sequential ignition or 1, 2, 3 or 5 cylinders allow only individual coils. Otherwise a
	 * distributor-based reading allows only the single coil, and a wheel-only reading allows
	 * individual or dual coils.
	 */
	private void tratarTipoBobina() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[cboConfigInjecao_LeituraRotacao.getValue()];
		ModoIgnicaoEnum modoIgnicao = ModoIgnicaoEnum.values()[cboConfigIgnicao_ModoIgnicao.getValue()];

		if (modoIgnicao == ModoIgnicaoEnum.IGN_SEQUENCIAL || numCilindros == 1 || numCilindros == 2 || numCilindros == 3 || numCilindros == 5) {
			cboConfigIgnicao_TipoBobina.enableItem(TipoBobinaEnum.TIPO_BOBINA_INDIVIDUAL.ordinal());
			cboConfigIgnicao_TipoBobina.disableItem(TipoBobinaEnum.TIPO_BOBINA_SIMPLES.ordinal());
			cboConfigIgnicao_TipoBobina.disableItem(TipoBobinaEnum.TIPO_BOBINA_DUPLA.ordinal());
		} else {
			if (sensorRotacao == SensorRotacaoEnum.DISTRIBUIDOR || sensorRotacao == SensorRotacaoEnum.RODA_FONICA_DISTR) {
				cboConfigIgnicao_TipoBobina.enableItem(TipoBobinaEnum.TIPO_BOBINA_SIMPLES.ordinal());
				cboConfigIgnicao_TipoBobina.disableItem(TipoBobinaEnum.TIPO_BOBINA_INDIVIDUAL.ordinal());
				cboConfigIgnicao_TipoBobina.disableItem(TipoBobinaEnum.TIPO_BOBINA_DUPLA.ordinal());
			} else {
				cboConfigIgnicao_TipoBobina.enableItem(TipoBobinaEnum.TIPO_BOBINA_INDIVIDUAL.ordinal());
				cboConfigIgnicao_TipoBobina.enableItem(TipoBobinaEnum.TIPO_BOBINA_DUPLA.ordinal());
				cboConfigIgnicao_TipoBobina.disableItem(TipoBobinaEnum.TIPO_BOBINA_SIMPLES.ordinal());
			}
		}

		SwingUtilities.invokeLater(() -> cboConfigIgnicao_TipoBobina.updateUI());
	}
	
	/**
	 * Whether a phase sensor is needed comes from SensorFaseVerificacao, given the raw values of
	 * bank A mode, rotation reading, ignition mode and wheel; every phase rule asks through this
	 * method.
	 */
	private boolean verificarPossuiSensorFase() {
		return SensorFaseVerificacao.verificarNecessidade(cboConfigInjecao_ModoInjecaoBancadaA.getValue(),
				cboConfigInjecao_LeituraRotacao.getValue(),
				cboConfigIgnicao_ModoIgnicao.getValue(),
				cboConfigIgnicao_RodaFonica.getValue());
	}
	
	private void tratarSensorFase() {
		boolean temSensorFase = verificarPossuiSensorFase();
		ModoSensorFaseEnum deteccaoSincronismo = ModoSensorFaseEnum.values()[cboConfigIgnicao_DeteccaoSincronismoFase.getValue()];
		cboConfigIgnicao_SensorFase.setEnabled(temSensorFase);
		cboConfigIgnicao_SincronismoFase.setEnabled(temSensorFase);
		
		int valor = cboConfigIgnicao_SensorFase.getValue();
		
		if (deteccaoSincronismo == ModoSensorFaseEnum.FASE_NIVEL_PULSO) {
			cboConfigIgnicao_SensorFase.setModel(new ComboCampoModel(
					R.get("op.violeta.configiniciais.sensorfase.hall_alto"),
					R.get("op.violeta.configiniciais.sensorfase.indutivo_alto"),
					R.get("op.violeta.configiniciais.sensorfase.hall_baixo"),
					R.get("op.violeta.configiniciais.sensorfase.indutivo_baixo")));
		} else {
			cboConfigIgnicao_SensorFase.setModel(new ComboCampoModel(
					R.get("op.violeta.configiniciais.sensorfase.hall"),
					R.get("op.violeta.configiniciais.sensorfase.indutivo"),
					R.get("op.violeta.configiniciais.sensorfase.halldescida"),
					R.get("op.violeta.configiniciais.sensorfase.indutivodescida")));
		}
		
		cboConfigIgnicao_SensorFase.setValue(valor);
	}
	
	/**
	 * Detection mode and before/after choice are enabled only when a phase sensor is needed.
	 */
	private void tratarDeteccaoSincronismoFase() {
		boolean temSensorFase = verificarPossuiSensorFase();

		cboConfigIgnicao_DeteccaoSincronismoFase.setEnabled(temSensorFase);
		cboConfigIgnicao_SincronismoFase.setEnabled(temSensorFase);
	}
	
	/**
	 * The before/after row is hidden in level detection mode and shown in the other two.
	 */
	private void tratarSincronismoFase() {
		ModoSensorFaseEnum deteccaoSincronismo = ModoSensorFaseEnum.values()[cboConfigIgnicao_DeteccaoSincronismoFase.getValue()];
		boolean exibir = deteccaoSincronismo != ModoSensorFaseEnum.FASE_NIVEL_PULSO;
		
		lblSincronismoFase.setVisible(exibir);
		lblEspacoSincronismoFase.setVisible(exibir);
		cboConfigIgnicao_SincronismoFase.setVisible(exibir);
	}
	
	/**
	 * Enables the pulse field only when a phase sensor is needed, then sets its range, label and
	 * unit for the detection mode.
	 */
	private void tratarPulsosFaseSincronismo() {
		SincronismoFaseEnum sincronismo = SincronismoFaseEnum.values()[cboConfigIgnicao_SincronismoFase.getValue()];
		ModoSensorFaseEnum deteccaoSincronismo = ModoSensorFaseEnum.values()[cboConfigIgnicao_DeteccaoSincronismoFase.getValue()];
		int pulsos = txtConfigIgnicao_PulsosFaseSincronismo.getValue();
		boolean temSensorFase = verificarPossuiSensorFase();
		
		txtConfigIgnicao_PulsosFaseSincronismo.setEnabled(temSensorFase);
		txtConfigIgnicao_PulsosFaseSincronismo.setEnabled(temSensorFase);
		
		// This check uses the limits in force before the minMax calls below, and resets an
		// out-of-range count to 1.
		if (pulsos < txtConfigIgnicao_PulsosFaseSincronismo.getMinValue() || pulsos > txtConfigIgnicao_PulsosFaseSincronismo.getMaxValue()) {
			txtConfigIgnicao_PulsosFaseSincronismo.setValue(1);
			txtConfigIgnicao_PulsosFaseSincronismo.atualizar();
		}
		
		// Shown for pulse-count and level modes, hidden for pulse-size mode, where the indication
		// combo is shown instead.
		boolean exibir = deteccaoSincronismo == ModoSensorFaseEnum.FASE_QTDE_PULSOS || 
				deteccaoSincronismo == ModoSensorFaseEnum.FASE_NIVEL_PULSO;

		lblPulsosSincronismoFase.setVisible(exibir);
		txtConfigIgnicao_PulsosFaseSincronismo.setVisible(exibir);
		lblUnidPulsosSincronismoFase.setVisible(exibir);
		
		// Pulse-count mode allows 1 to 10 and labels by the before/after choice; level mode allows
		// 1 to 60 and adds a unit text.
		if (deteccaoSincronismo == ModoSensorFaseEnum.FASE_QTDE_PULSOS) {
			txtConfigIgnicao_PulsosFaseSincronismo.minMax(1, 10);
			txtConfigIgnicao_PulsosFaseSincronismo.setValue(txtConfigIgnicao_PulsosFaseSincronismo.getValue());
			lblUnidPulsosSincronismoFase.setText("");
			
			if (sincronismo == SincronismoFaseEnum.ANTES_PMS_1) {
				lblPulsosSincronismoFase.setText(R.get("op.violeta.configiniciais.pulsosfaseantespms1"));
			} else {
				lblPulsosSincronismoFase.setText(R.get("op.violeta.configiniciais.pulsosfaseapospms1"));
			}
		} else if (deteccaoSincronismo == ModoSensorFaseEnum.FASE_NIVEL_PULSO) {
			txtConfigIgnicao_PulsosFaseSincronismo.minMax(1, 60);
			txtConfigIgnicao_PulsosFaseSincronismo.setValue(txtConfigIgnicao_PulsosFaseSincronismo.getValue());
			
			lblPulsosSincronismoFase.setText(R.get("op.violeta.configiniciais.nivelfase"));
			lblUnidPulsosSincronismoFase.setText(R.get("op.violeta.configiniciais.nivelfaseunidade"));
		}
	}
	
	/**
	 * The indication combo is enabled only when a phase sensor is needed and shown only in
	 * pulse-size detection mode.
	 */
	private void tratarIndicacaoSincronismoFase() {
		ModoSensorFaseEnum deteccaoSincronismo = ModoSensorFaseEnum.values()[cboConfigIgnicao_DeteccaoSincronismoFase.getValue()];
		boolean temSensorFase = verificarPossuiSensorFase();
		
		cboConfigIgnicao_IndicacaoSincronismoFase.setEnabled(temSensorFase);
		cboConfigIgnicao_IndicacaoSincronismoFase.setEnabled(temSensorFase);
		
		boolean exibir = deteccaoSincronismo == ModoSensorFaseEnum.FASE_TAMANHO_PULSO;

		lblIndicacaoSincronismoFase.setVisible(exibir);
		cboConfigIgnicao_IndicacaoSincronismoFase.setVisible(exibir);
	}
	
	private void tratarAguardarSinalFase() {
		boolean temSensorFase = verificarPossuiSensorFase();

		// item 0 = "nao", item 1 = "sim"
		if (temSensorFase) {
			cboConfigIgnicao_AguardarSinalFase.enableItem(1);
		} else {
			// Without a phase sensor the selection is forced to item 0 before item 1 is disabled,
			// so the combo never rests on a disabled item.
			cboConfigIgnicao_AguardarSinalFase.setValue(0);
			cboConfigIgnicao_AguardarSinalFase.disableItem(1);
		}
		
		cboConfigIgnicao_AguardarSinalFase.setEnabled(temSensorFase);
		cboConfigIgnicao_AguardarSinalFase.updateUI();
	}
	
	/**
	 * If bank A uses every output the model has, the independent option is disabled and the combo
	 * locked. Example on a 2-output model with bank A at 2: 2 - 2 = 0. B_NAO_UTILIZADA stays
	 * enabled in both cases.
	 */
	private void tratarBancadaB() {
		ModeloECU modeloEcu = MotorMapaFactory.getInstance().getModeloECU();
		int max;
		int qtdSaidasBancadaA = txtConfigInjecao_QtdSaidasBancadaA.getValue();

		if (modeloEcu == ModeloECU.BOX_INJECT) {
			max = QTDE_SAIDAS_INJETORES_BOX;
		} else {
			max = QTDE_SAIDAS_INJETORES_FUEL_POWER_PRO;
		}
		
		int qtdSaidasDisponiveis = max - qtdSaidasBancadaA;
		
		if (qtdSaidasDisponiveis > 0) {
			cboConfigInjecao_BancadaB.enableItem(ModoBancadaBEnum.B_INDEPENDENTE.ordinal());
			cboConfigInjecao_BancadaB.enableItem(ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal());
			cboConfigInjecao_BancadaB.setEnabled(true);
		} else {
			cboConfigInjecao_BancadaB.disableItem(ModoBancadaBEnum.B_INDEPENDENTE.ordinal());
			cboConfigInjecao_BancadaB.enableItem(ModoBancadaBEnum.B_NAO_UTILIZADA.ordinal());
			cboConfigInjecao_BancadaB.setEnabled(false);
		}
		
		SwingUtilities.invokeLater(() -> cboConfigInjecao_BancadaB.updateUI());
	}
	
	/**
	 * Deadtime B shows only for an independent bank B, and deadtime A's label text switches
	 * between its bank-A and shared forms; both changes are queued for a later event.
	 */
	private void tratarDeadtimeB() {
		ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[cboConfigInjecao_BancadaB.getValue()];
		boolean visivelDeadtimeB = modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE;

		String textoDeadtimeA = visivelDeadtimeB ? R.get("op.violeta.configiniciais.deadtimea") : R.get("op.violeta.configiniciais.deadetime");
		
		SwingUtilities.invokeLater(() -> {
			lblEspacoDeadtimeB.setVisible(visivelDeadtimeB);
			lblDeadtimeB.setVisible(visivelDeadtimeB);
			txtConfigInjecao_DeadtimeB.setVisible(visivelDeadtimeB);
			lblUnidDeadtimeB.setVisible(visivelDeadtimeB);

			lblDeadtimeA.setText(textoDeadtimeA);
		});
	}
	
	/**
	 * Picking MSD asks for confirmation on a later event; any answer but the first button,
	 * including closing the dialog, reverts to BOBINA_IGN_INTERNA and returns focus to the combo.
	 */
	private void tratarModuloIgnicao() {
		ModuloIgnicaoEnum moduloIgnicao = ModuloIgnicaoEnum.values()[cboConfigIgnicao_ModuloIgnicao.getValue()];
		
		if (moduloIgnicao == ModuloIgnicaoEnum.MSD) {
			SwingUtilities.invokeLater(() -> {
 				int resp = JOptionPane.showOptionDialog(
						TelaPrincipal.instance.getTela(),
						R.get("op.violeta.configiniciais.msgavisomodoign"),
						R.get("msg.atencao"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new String[] {
								R.get("op.violeta.configiniciais.msgavisomodoign.sim"),
								R.get("op.violeta.configiniciais.msgavisomodoign.nao")
						},
						R.get("op.violeta.configiniciais.msgavisomodoign.nao"));
 				
				if (resp != JOptionPane.YES_OPTION) {
					cboConfigIgnicao_ModuloIgnicao.setValue(ModuloIgnicaoEnum.BOBINA_IGN_INTERNA.ordinal());
					cboConfigIgnicao_ModuloIgnicao.requestFocus();
				}
			});
		}
	}
	
	/**
	 * Picks the firing-order codes allowed for 1 to 6 or 8 cylinders. Any other count, such as 7,
	 * allows only FIRING_ORDER_NAO_CONFIGURADA.
	 */
	private void tratarOrdemIgnicao() {
		int numCilindros = txtConfigInjecao_NumCilindros.getValue();
		int ordemIgnicaoSelecionada = cboConfigIgnicao_OrdemIgnicao.getValue();
		
		final int[] ordensCilindro;
		switch (numCilindros) {
		case 1:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder1;
			break;
		case 2:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder2;
			break;
		case 3:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder3;
			break;
		case 4:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder4;
			break;
		case 5:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder5;
			break;
		case 6:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder6;
			break;
		case 8:
			ordensCilindro = FiringOrderTratamento.matrizFiringOrder8;
			break;
		default:
			ordensCilindro = new int[] { FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo() };
			break;
		}
 
		boolean temOpcao = false;
		for (int ordem : ordensCilindro) {
			if (ordemIgnicaoSelecionada == ordem) {
				temOpcao = true;
				break;
			}
		}
		
		// The reset happens before the model is filtered, so the selection is already a code that
		// stays in the filtered list.
		if (!temOpcao) {
			cboConfigIgnicao_OrdemIgnicao.setValue(FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo());
		}

		ComboCampoModel model = (ComboCampoModel) cboConfigIgnicao_OrdemIgnicao.getModel();
		model.filtrarEOrdenar(ordensCilindro);
		SwingUtilities.invokeLater(() -> cboConfigIgnicao_OrdemIgnicao.updateUI());
	}
	
	/**
	 * Keeps warm above cold after cold changes. Example: cold raised to 95 while warm is 90 gives
	 * warm 96.
	 */
	private void tratarTempMotorQuente() {
		int tempFrio = txtConfigIgnicao_MotorFrio.getValue();
		int tempQuente = txtConfigIgnicao_MotorQuente.getValue();
		
		if (tempFrio >= tempQuente) {
			tempQuente = tempFrio + 1;
		}
		txtConfigIgnicao_MotorQuente.setValue(tempQuente);
	}

	/**
	 * Keeps cold below warm after warm changes. Example: warm lowered to 60 while cold is 70 gives
	 * cold 59.
	 */
	private void tratarTempMotorFrio() {
		int tempFrio = txtConfigIgnicao_MotorFrio.getValue();
		int tempQuente = txtConfigIgnicao_MotorQuente.getValue();
		
		if (tempFrio >= tempQuente) {
			tempFrio = tempQuente - 1;
		}
		int novaTemp = tempFrio;
		txtConfigIgnicao_MotorFrio.setValue(novaTemp);
	}
	
	/**
	 * The 2D/3D map rows are hidden for FUEL_INJECT, POWER_INJECT, POWER_INJECT_LCD and
	 * PRO_INJECT, and shown for every other model.
	 */
	private void tratarMapaModoMapaVisivel() {
		ModeloECU modeloECU = MotorMapaFactory.getInstance().getModeloECU();
		boolean visivel;
		
		switch (modeloECU) {
		case FUEL_INJECT:
		case POWER_INJECT:
		case POWER_INJECT_LCD:
		case PRO_INJECT:
			visivel = false;
			break;
		default:
			visivel = true;
			break;
		}

		lblEspacoModoMapaInjecao.setVisible(visivel);
		lblModoMapaInjecao.setVisible(visivel);
		cboConfigInjecao_ModoMapa.setVisible(visivel);
		
		lblEspacoModoMapaIgnicao.setVisible(visivel);
		lblModoMapaIgnicao.setVisible(visivel);
		cboConfigIgnicao_ModoMapa.setVisible(visivel);
	}
	
	/**
	 * Asks only when either map was 3D at panel build and the new value moves into or out of
	 * ASPIRADO_TPS compared with the mode at panel build. Example: built as ASPIRADO_MAP,
	 * switching to TURBO_MAP asks nothing, switching to ASPIRADO_TPS asks.
	 */
	private void tratarModoOperacaoMapa3D(ComboCampo combo, int valorAnterior) {
		if (modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D || modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D) {
			ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[combo.getValue()];
			
			if ((modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS || modoOperacaoAnterior == ModoOperacaoEnum.ASPIRADO_TPS)
					&& modoOperacao != modoOperacaoAnterior) {
				SwingUtilities.invokeLater(() -> {
					int resp = JOptionPane.showOptionDialog(
							TelaPrincipal.instance.getTela(),
							R.get("op.violeta.configiniciais.msgmodotps"),
							R.get("msg.atencao"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							new String[] {
									R.get("op.violeta.configiniciais.msgmodotps.sim"),
									R.get("op.violeta.configiniciais.msgmodotps.nao")
							},
							R.get("op.violeta.configiniciais.msgmodotps.nao"));
					
					if (resp != JOptionPane.YES_OPTION) { 
						// valorAnterior is the value seen when the popup opened, so refusing
						// restores exactly the previous selection.
						combo.setValue(valorAnterior);
						combo.requestFocus();
					}
				});
			}
		}
	}

	/**
	 * Both directions are confirmed on a later event; refusing, or closing the dialog, sets the
	 * combo back to the opposite mode and returns focus to it.
	 */
	private void tratarModoMapa3d(ComboCampo combo) {
		ModoMapaInjecaoIgnicao modoMapa = ModoMapaInjecaoIgnicao.values()[combo.getValue()];
		
		if (modoMapa == ModoMapaInjecaoIgnicao.MAPA_3D) {
			SwingUtilities.invokeLater(() -> {
				int resp = JOptionPane.showOptionDialog(
						TelaPrincipal.instance.getTela(),
						R.get("op.violeta.configiniciais.msgavisomodomapa3d"),
						R.get("msg.atencao"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new String[] {
								R.get("op.violeta.configiniciais.msgavisomodomapa3d.sim"),
								R.get("op.violeta.configiniciais.msgavisomodomapa3d.nao")
						},
						R.get("op.violeta.configiniciais.msgavisomodomapa3d.nao"));
				
				if (resp != JOptionPane.YES_OPTION) { 
					combo.setValue(ModoMapaInjecaoIgnicao.MAPA_2D.ordinal());
					combo.requestFocus();
				}
			});
		} else {
			SwingUtilities.invokeLater(() -> {
				int resp = JOptionPane.showOptionDialog(
						TelaPrincipal.instance.getTela(),
						R.get("op.violeta.configiniciais.msgavisomodomapa2d"),
						R.get("msg.atencao"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new String[] {
								R.get("op.violeta.configiniciais.msgavisomodomapa2d.sim"),
								R.get("op.violeta.configiniciais.msgavisomodomapa2d.nao")
						},
						R.get("op.violeta.configiniciais.msgavisomodomapa2d.nao"));
				
				if (resp != JOptionPane.YES_OPTION) { 
					combo.setValue(ModoMapaInjecaoIgnicao.MAPA_3D.ordinal());
					combo.requestFocus();
				}
			});
		}
	}

	/**
	 * Moves injection and ignition tables between 2D and 3D according to what the save just
	 * stored, compared with the modes at panel build.
	 */
	private void tratarMigracaoMapa2D_3D(boolean aplicarAprendizado) {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();

		// Reads the modes from the stored map, so it only sees the user's choice once
		// super.salvarDadosDoMapa has written the combos.
		ModoMapaInjecaoIgnicao modoMapaInjecao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_INJ_3D_2D)];
		ModoMapaInjecaoIgnicao modoMapaIgnicao = ModoMapaInjecaoIgnicao.values()[(int) motorMapa.get(MapaEnum.B2_CONFIG2_MAPA_IGN_3D_2D)];
		
		// The 3D axes are computed only when both maps were 2D at panel build and at least one is
		// now 3D; a map that was already 3D keeps its axes.
		if (modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_2D && modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_2D &&
				(modoMapaInjecao == ModoMapaInjecaoIgnicao.MAPA_3D || modoMapaIgnicao == ModoMapaInjecaoIgnicao.MAPA_3D)) {
			processarFaixaEixo3D();
		}
		
		// Going to 2D first applies or clears the learning map, as chosen in salvarDadosDoMapa,
		// then converts both banks from 3D to 2D. Going to 3D converts both banks into the 3D
		// tables and clears the learning map.
		if (modoMapaInjecao != modoMapaInjecaoAnterior) {
			switch (modoMapaInjecao) {
			case MAPA_2D:
				if (aplicarAprendizado) {
					motorSondaLearn.aplicarMapa();
				} else {
					motorSondaLearn.zerarMapa();
				}
				
				// The learning map is sent to the ECU only in real-time mode; a send failure goes
				// to TrataErro and the conversion still runs.
				if (ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
					try {
						motorSondaLearn.enviarMapaEcu();
					} catch (Exception e) {
						TrataErro.tratar(e);
					}
				}
				
				Mapa3d2dConversao conversao3dPara2d = new Mapa3d2dConversao();
				conversao3dPara2d.getBancadaA();
				conversao3dPara2d.getBancadaB();
				conversao3dPara2d.gravarBancadaAMapa();
				conversao3dPara2d.gravarBancadaBMapa();
				break;
				
			case MAPA_3D:
				Mapa2d3dConversao conversao2dPara3d = new Mapa2d3dConversao();
				double[] bancadaA = conversao2dPara3d.getBancadaA();
				double[] bancadaB = conversao2dPara3d.getBancadaB();
				
				// Each converted cell is written by its position, so the 3D table receives the
				// arrays in the order the converter returned them.
				for (int i = 0; i < bancadaA.length; i++) {
					MotorMapa3d.setValorInj3dA(i, bancadaA[i]);
				}
				for (int i = 0; i < bancadaB.length; i++) {
					MotorMapa3d.setValorInj3dB(i, bancadaB[i]);
				}
				
				motorSondaLearn.zerarMapa();
				if (ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
					try {
						motorSondaLearn.enviarMapaEcu();
					} catch (Exception e) {
						TrataErro.tratar(e);
					}
				}
				
				break;

			default:
				break;
			}
		}
		
		// Ignition has no learning map; only its table is converted in the new direction.
		if (modoMapaIgnicao != modoMapaIgnicaoAnterior) {
			switch (modoMapaIgnicao) {
			case MAPA_2D:
				Mapa3d2dConversao conversao3dPara2d = new Mapa3d2dConversao();
				conversao3dPara2d.getIgnicao();
				conversao3dPara2d.gravarIgnicao();
				break;
				
			case MAPA_3D:
				Mapa2d3dConversao conversao2dPara3d = new Mapa2d3dConversao();
				double[] ignicao = conversao2dPara3d.getIgnicao();
				for (int i = 0; i < ignicao.length; i++) {
					MotorMapa3d.setValorIgn3d(i, ignicao[i]);
				}
				break;

			default:
				break;
			}
		}
		
		
	}
	
	/**
	 * Fills the custom 3D rpm axis from CalculoEixoMapa3d as is, and the MAP/TPS axis scaled by
	 * the stored operation mode.
	 */
	private void processarFaixaEixo3D() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
		CalculoEixoMapa3d calculoEixo = new CalculoEixoMapa3d();
		int[] eixoRpm = calculoEixo.getEixoRpm();
		double[] eixoMapTps = calculoEixo.getEixoMapTps();
		
		int valor;
		for (int i = 0; i < eixoRpm.length; i++) {
			motorMapa.set(MapaEnum.B2_EIXO_RPM_3D_CUSTOM, eixoRpm[i], i);
		}
		for (int i = 0; i < eixoMapTps.length; i++) {
			if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
				// TPS axis: value * 10 / 5, so 50 gives 100. MAP axis: (bar * 100 + 100) / 5, so
				// 1.0 bar gives 40 and -0.5 bar gives 10. round keeps three decimals before the
				// int cast truncates, so 27.9999 becomes 28 rather than 27.
				valor = (int) round((eixoMapTps[i] * 10) / 5);
			} else {
				valor = (int) round(((eixoMapTps[i] * 100) + 100) / 5);
			}

			motorMapa.set(MapaEnum.B2_EIXO_MAP_TPS_3D_CUSTOM, valor, i);
		}
	}

	
	/**
	 * True only when either map was 3D at panel build and the operation mode on screen has moved
	 * into or out of ASPIRADO_TPS compared with the mode at panel build.
	 */
	private boolean verificarAlteracaoModoTps3D() {
		if (modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D || modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D) {
			ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[cboConfigInjecao_ModoOperacao.getValue()];
			
			if ((modoOperacaoAnterior == ModoOperacaoEnum.ASPIRADO_TPS || modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS)
					&& modoOperacaoAnterior != modoOperacao) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reports whether the 3D axis ends no longer match the limit fields. It returns false when
	 * either map was 2D at panel build or a TPS mode switch is pending, so reaching the comparison
	 * means both maps were 3D.
	 */
	private boolean verificarAlteracaoEixo3D() {
		if (modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_2D || modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_2D) {
			return false;
		}
		
		if (verificarAlteracaoModoTps3D()) {
			return false;
		}
		
		boolean retorno = false;
		if (modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D || modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D) {
			int limiteRpm = txtConfigInjecao_LimiteMapaRpm.getValue();
			double limiteMap = txtConfigInjecao_LimiteMapaMap.getValue();
			// Entry 15 of each axis is treated as its last point. Example: a 7000 rpm limit
			// against an axis ending at 6500 reports a change. The MAP end is not compared in
			// ASPIRADO_TPS mode.
			int rpmEixoFinal = (Integer) MotorMapa3d.getValorEixoRpm(15);
			double mapEixoFinal = (Double) MotorMapa3d.getValorEixoMapTps(15);

			if (rpmEixoFinal != limiteRpm) {
				retorno = true;
			}
			if (cboConfigInjecao_ModoOperacao.getValue() != ModoOperacaoEnum.ASPIRADO_TPS.ordinal() && mapEixoFinal != limiteMap) {
				retorno = true;
			}
		}
		
		return retorno;
	}
	
	/**
	 * After a TPS mode switch the MAP/TPS axes are recalculated and the 3D map cleared; the
	 * learning map is cleared too and sent to the ECU only in real-time mode.
	 */
	private void zerarMapaModoTps3D() {
		ajusteMapa3d.recalcularEixosMapTps();
		ajusteMapa3d.zerarMapa3D();
		
		MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
		motorSondaLearn.zerarMapa();
		if (ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
			try {
				motorSondaLearn.enviarMapaEcu();
			} catch (Exception e) {
				TrataErro.tratar(e);
			}
		}
	}
	
	/**
	 * Axes are recalculated or kept according to the user's answer in salvarDadosDoMapa.
	 */
	private void ajustarMapa3d(boolean recalcularEixos) {
		ajusteMapa3d.processarEixosEMapa(recalcularEixos);
	}
	
	/**
	 * Sets the four static transition flags from the modes at panel build against the combos, and
	 * returns true only for a 3D to 2D move of injection or ignition.
	 */
	private boolean tratarEstadoTransicaoMapa3D2D() {
		ModoMapaInjecaoIgnicao modoMapaInjecao = ModoMapaInjecaoIgnicao.values()[cboConfigInjecao_ModoMapa.getValue()];
		ModoMapaInjecaoIgnicao modoMapaIgnicao = ModoMapaInjecaoIgnicao.values()[cboConfigIgnicao_ModoMapa.getValue()];
		
		MotorMapa3d.TRANSICAO_3D_2D_INJ = modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D && modoMapaInjecao == ModoMapaInjecaoIgnicao.MAPA_2D;
		MotorMapa3d.TRANSICAO_3D_2D_IGN = modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D && modoMapaIgnicao == ModoMapaInjecaoIgnicao.MAPA_2D;
		MotorMapa3d.TRANSICAO_2D_3D_INJ = modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_2D && modoMapaInjecao == ModoMapaInjecaoIgnicao.MAPA_3D;
		MotorMapa3d.TRANSICAO_2D_3D_IGN = modoMapaIgnicaoAnterior == ModoMapaInjecaoIgnicao.MAPA_2D && modoMapaIgnicao == ModoMapaInjecaoIgnicao.MAPA_3D;
		
		return MotorMapa3d.TRANSICAO_3D_2D_INJ || MotorMapa3d.TRANSICAO_3D_2D_IGN;
	}
	
    /**
     * Runs the save in a fixed order: transition flags, prompts, inherited save, 3D map clearing
     * or adjustment, 2D/3D migration, then flag clearing and interpolation.
     */
    @Override
    public void salvarDadosDoMapa() {
    	boolean houveTransicao3D2D = false;
    	
    	try {
			// The static flags are set before any prompt or save step and stay set until the
			// finally block clears them, whether the save completes or a prompt throws.
			houveTransicao3D2D = tratarEstadoTransicaoMapa3D2D();
			
	    	boolean temAleracaoEixo3D = verificarAlteracaoEixo3D();
	    	boolean temAlteracaoModoTps3D = verificarAlteracaoModoTps3D();
			boolean recalcularEixos = false;
			
			// Choosing cancel or closing the dialog throws CancellationException before
			// super.salvarDadosDoMapa, so nothing from this panel is saved.
			if (temAleracaoEixo3D) {
				int resp = JOptionPane.showOptionDialog(
						TelaPrincipal.instance.getTela(),
						R.get("op.violeta.configiniciais.msgrecalculareixo"),
						R.get("msg.atencao"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new String[] {
								R.get("op.violeta.configiniciais.msgrecalculareixo.sim"),
								R.get("op.violeta.configiniciais.msgrecalculareixo.nao"),
								R.get("op.violeta.configiniciais.msgrecalculareixo.cancelar")
						},
						R.get("op.violeta.configiniciais.msgrecalculareixo.sim"));
				
				switch (resp) {
				case JOptionPane.YES_OPTION:
					recalcularEixos = true;
					break;
					
				case JOptionPane.NO_OPTION:
					recalcularEixos = false;
					break;

				default:
					throw new CancellationException();
				}
			}
			
			MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
			boolean aplicarAprendizado = false;
			// The learning prompt appears only when injection moves from 3D to 2D, learning
			// data exists and no TPS mode switch is about to clear it.
			if (modoMapaInjecaoAnterior == ModoMapaInjecaoIgnicao.MAPA_3D &&
					cboConfigInjecao_ModoMapa.getValue() == ModoMapaInjecaoIgnicao.MAPA_2D.ordinal() &&
					motorSondaLearn.verificarTemAplicacao() && !temAlteracaoModoTps3D) {
				int resp = JOptionPane.showOptionDialog(
						TelaPrincipal.instance.getTela(),
						R.get("op.violeta.configiniciais.msgsondalearn"),
						R.get("msg.atencao"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						new String[] {
								R.get("op.violeta.configiniciais.msgsondalearn.sim"),
								R.get("op.violeta.configiniciais.msgsondalearn.nao"),
								R.get("op.violeta.configiniciais.msgsondalearn.cancelar")
						},
						R.get("op.violeta.configiniciais.msgsondalearn.sim"));
				
				switch (resp) {
				case JOptionPane.YES_OPTION:
					aplicarAprendizado = true;
					break;
					
				case JOptionPane.NO_OPTION:
					aplicarAprendizado = false;
					break;

				default:
					throw new CancellationException();
				}
			}
			
			// The inherited save writes the fields first; processarFaixaEixo3D and
			// tratarMigracaoMapa2D_3D then read the stored values it leaves.
			super.salvarDadosDoMapa();
			
			// A TPS mode switch takes precedence: the 3D map is cleared with fresh MAP/TPS axes
			// instead of adjusted. verificarAlteracaoEixo3D already returns false in that case, so
			// both branches never apply together.
			if (temAlteracaoModoTps3D) {
				zerarMapaModoTps3D();
			} else if (temAleracaoEixo3D) {
				ajustarMapa3d(recalcularEixos);
			}
			
			tratarMigracaoMapa2D_3D(aplicarAprendizado);
		} finally {
			MotorMapa3d.TRANSICAO_3D_2D_INJ = false;
			MotorMapa3d.TRANSICAO_3D_2D_IGN = false;
			MotorMapa3d.TRANSICAO_2D_3D_INJ = false;
			MotorMapa3d.TRANSICAO_2D_3D_IGN = false;
			
			// Interpolation runs after the flags are cleared and only when the combos showed a 3D
			// to 2D move at the start of the save.
			if (houveTransicao3D2D) {
				tratarInterpolacao3D2D();
			}
		}

    	
    }
    
    /**
     * Only in simple edit mode, it fires the edit-mode change rule with the same value as old and
     * new, so the interpolation runs without the mode changing.
     */
    private void tratarInterpolacao3D2D() {
    	MotorMapa motorMapa = MotorMapaFactory.getInstance();
    	ModoEdicaoEnum modoEdicao = ModoEdicaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_EDICAO)];
		
		if (modoEdicao == ModoEdicaoEnum.MODO_SIMPLES) {
			new InterpolacaoAlteracaoModoEdicaoRules(motorMapa).changeEvent(MapaEnum.B0_CONFIG_MODO_EDICAO,
					modoEdicao.ordinal(), modoEdicao.ordinal(), 0);
		}
    }

    /**
     * Rounds half up to three decimals, starting from the exact binary value of the double, and
     * returns the result as a float.
     */
    private float round(double valor) {
    	return new BigDecimal(valor).setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
