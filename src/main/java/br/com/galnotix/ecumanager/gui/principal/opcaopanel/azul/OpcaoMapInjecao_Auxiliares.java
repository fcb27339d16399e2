/*
 * Builds a two-column Swing option panel of auxiliary injection settings with JGoodies
 * DefaultFormBuilder. Each criar* factory creates one control, stores it in an instance field,
 * gives it a MapaEnum key through setCampoMapa and returns it for placement. The layout code and
 * the handlers share those fields, so criarPanelConteudo must run before eventoCarregar or any
 * listener, since none of them checks for null. eventoAntesCarregarMapa sets the idle
 * injection-time precision per ECU model, and eventoCarregar reads MotorMapa values to filter the
 * bank combos, enable the idle checkbox and set the initial row visibility. Listeners and value
 * triggers then keep field pairs consistent and show or hide dependent rows.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.CheckCampoInt;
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
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoMapInjecao_Auxiliares extends PanelOpcao {
  
  // Marcha Lenta TPS
  private CheckCampo chkMarchaLentaTps_Ativado;
  /**
   * Created with three decimals, a 0.001 step and the 0.000 format. eventoAntesCarregarMapa
   * reapplies that setup for most ECU models and switches three models to two decimals, so this
   * field's precision depends on the loaded map.
   */
  private TxtDouble txtMarchaLentaTps_TempoInjecao;
  private TxtPorcentagem txtMarchaLentaTps_CorrecaoMotorFrio;
  /**
   * Accepts only whole values from 1 to 5. The field below accepts 500 to 2500 rpm.
   */
  private TxtInt txtMarchaLentaTps_TpsAbaixoDe;
  private TxtInt txtMarchaLentaTps_RpmAbaixoDe;
  
  // Auxiliar Partida
  private CheckCampo chkAuxiliarPartida_Ativado;
  /**
   * The cold and hot cranking times share the range 0 to 102.3 in 0.1 steps. That is 1023
   * increments above zero, or 1024 selectable values.
   */
  private TxtDouble txtAuxiliarPartida_MotorFrio;
  private TxtDouble txtAuxiliarPartida_MotorQuente;
  /**
   * The cranking rpm limit, 200 to 800 in steps of 10, is placed above the two cranking-time rows.
   */
  private TxtInt txtAuxiliarPartida_AbaixoDe;
  /**
   * One of three bank combos that eventoCarregar passes to tratarComboBancadaSimultanea, which may
   * narrow its entries to one.
   */
  private ComboCampo cboAuxiliarPartida_Bancada;
  private TxtInt txtAuxiliarPartida_EnriquecimentoPos_FrioCorrecao;
  private TxtInt txtAuxiliarPartida_EnriquecimentoPos_FrioTempo;
  private TxtInt txtAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao;
  private TxtInt txtAuxiliarPartida_EnriquecimentoPos_QuenteTempo;
  private TxtDouble txtAuxiliarPartida_CorrigirETps;
  private TxtInt txtAuxiliarPartida_ManterCorrecaoETps;
  /**
   * tratarInjGasolina shows this checkbox and its spacer label only for FUEL_INJECT, POWER_INJECT
   * and POWER_INJECT_LCD, and hides both for every other model.
   */
  private CheckCampo chkInjGasolina_PelaTela;
  /**
   * A change listener on this checkbox runs tratarInjGasolina, so its selection decides whether
   * the four start/end temperature and time rows are visible.
   */
  private CheckCampo chkInjGasolina_Ativada;
  /**
   * Start and end temperature are linked by value triggers so that the start stays at least one
   * degree below the end; see the two tratarInjecaoGasolina* handlers.
   */
  private TxtInt txtInjGasolina_InicioTemperatura;
  private TxtDouble txtInjGasolina_InicioTempo;
  private TxtInt txtInjGasolina_FimTemperatura;
  private TxtDouble txtInjGasolina_FimTempo;
  
  // Aceleração Rápida
  private CheckCampo chkAceleracaoRapida_Ativado;
  /**
   * The cold and hot acceleration enrichments share 0 to 40.92 in 0.04 steps, so 40.92 is reached
   * after 1023 increments.
   */
  private TxtDouble txtAceleracaoRapida_MotorFrio;
  private TxtDouble txtAceleracaoRapida_MotorQuente;
  /**
   * Its two entries come from the keys ending in map and tps, in that order, so the selected index
   * is 0 or 1.
   */
  private ComboCampo cboAceleracaoRapida_AceleracaoRapidaPor;
  private TxtInt txtAceleracaoRapida_QuandoVariar;
  private TxtInt txtAceleracaoRapida_AbaixoDe;
  private TxtInt txtAceleracaoRapida_DuracaoMotorFrio;
  private TxtInt txtAceleracaoRapida_DuracaoMotorQuente;
  private ComboCampo cboAceleracaoRapida_Bancada;
  private TxtInt txtDesaceleracaoRapida_ReducaoFrio;
  private TxtInt txtDesaceleracaoRapida_ReducaoQuente;
  private CheckCampo chkDesaceleracaoRapida_ProporcionalPosInicial;
  private CheckCampo chkDesaceleracaoRapida_AtrasarIgnicao;
  private TxtDouble txtDesaceleracaoRapida_AvancoMinimo;
  private TxtDouble txtDesaceleracaoRapida_SuavizarPor;
  
  // Corte por Desaceleração
  private CheckCampo chkCorteDesaceleracao_Ativado;
  /**
   * The cold and hot cut-off rpm values are cross-linked by triggers so that the hot value never
   * ends up above the cold one.
   */
  private TxtInt txtCorteDesaceleracao_RotacaoMotorFrio;
  private TxtInt txtCorteDesaceleracao_RotacaoMotorQuente;
  private TxtInt txtCorteDesaceleracao_AnteciparSaida;
  private TxtInt txtCorteDesaceleracao_ArCondicionado;
  private TxtDouble txtCorteDesaceleracao_TpsEm0p;
  /**
   * The change listener on this checkbox drives the visibility of
   * panelCorteDesaceleracao_PopsBangs.
   */
  private CheckCampo chkCorteDesaceleracao_PopsBangsAtivado;
  private TxtInt txtCorteDesaceleracao_PopsBangsTps;
  private TxtInt txtCorteDesaceleracao_PopsBangsRpm;
  /**
   * This integer opening (0 to 100) is the field with a MapaEnum key. The decimal twin below shows
   * the same value divided by 10, and inicializarPopsBangsAberturaAr decides which of the two is
   * visible.
   */
  private TxtInt txtCorteDesaceleracao_PopsBangs_AberturaAr;
  private TxtDouble txtCorteDesaceleracao_PopsBangs_AberturaArEtps;
  private TxtDouble txtCorteDesaceleracao_PopsBangsAvaco;
  private TxtDouble txtCorteDesaceleracao_CombustivelEntrada;
  private TxtInt txtCorteDesaceleracao_CombustivelSaida;
  private TxtInt txtCorteDesaceleracao_IgnicaoEntrada;
  private TxtInt txtCorteDesaceleracao_IgnicaoSaidaTps0;
  private TxtInt txtCorteDesaceleracao_IgnicaoSaidaTps50;
  /**
   * Its two entries come from the keys ending in nao and sim, in that order.
   */
  private ComboCampo cboCorteDesaceleracao_ETpsFechar;
  
  // Pulsar Bicos
  private CheckCampo chkPulsarBicos_PelaTela;
  /**
   * Both pulse checkboxes feed tratarPulsarBicos, because the time and bank rows depend on the
   * pair together.
   */
  private CheckCampo chkPulsarBicos_PulsarAutomatico;
  private TxtInt txtPulsarBicos_InjetarAutoTemperatura;
  private TxtInt txtPulsarBicos_InjetarAutoPulsos;
  private TxtInt txtPulsarBicos_Tempo;
  private ComboCampo cboPulsarBicos_Bancada;
  
  // Injetor Gasolina e Pulsar Bicos, labels com visibilidade controlada
  private JLabel lblInjGasolina_InicioTemperatura;
  private JLabel lblInjGasolina_InicioTemperaturaUnid;
  private JLabel lblInjGasolina_InicioTempo;
  private JLabel lblInjGasolina_InicioTempoUnid;
  private JLabel lblInjGasolina_FimTemperatura;
  private JLabel lblInjGasolina_FimTemperaturaUnid;
  private JLabel lblInjGasolina_FimTempo;
  private JLabel lblInjGasolina_FimTempoUnid;
  /**
   * This spacer sits before the injector-gasoline title and follows the visibility of
   * chkInjGasolina_PelaTela.
   */
  private JLabel lblEspacosInjGasolinaPelaTela;
  /**
   * Holds four spacers, one placed before each start/end temperature and time row. They are
   * toggled together with those rows.
   */
  private JLabel[] lblEspacosInjGasolina;
  private JLabel lblPulsarBicos_InjetarAutoTemperatura;
  private JLabel lblPulsarBicos_InjetarAutoTemperaturaUnid;
  private JLabel lblPulsarBicos_InjetarAutoPulsos;
  private JLabel lblPulsarBicos_InjetarAutoPulsosUnid;
  private JLabel lblPulsarBicos_Tempo;
  private JLabel lblPulsarBicos_TempoUnid;
  private JLabel lblPulsarBicos_Bancada;
  private JLabel lblPulsarBicos_BancadaUnid;
  /**
   * This spacer sits before the injector-time row and is visible only while automatic pulsing is
   * selected.
   */
  private JLabel lblEspacoPulsarBicos;
  /**
   * Holds the Pops and Bangs sub-panel, which starts hidden, so that tratarCamposPopsBangs can
   * reach it later.
   */
  private JPanel panelCorteDesaceleracao_PopsBangs;
  
  //@formatter:off
  private final String LAYOUT_POSITION 
    = "right:140:grow, 4dlu, pref, 4dlu, 185dlu";
  //@formatter:on
  
  public OpcaoMapInjecao_Auxiliares() {
    super(R.get("op.azul.auxiliares.caminho"), R.get("op.azul.auxiliares.title"), ItemOpcaoCor.AZUL);
  }
  
  /**
   * Cria o conteúdo da tela, dos diferentes elementos do Viewport 
   * @return Panel pronto e configurado com os campos
   */
  @Override
  protected JPanel criarPanelConteudo() {
    // Declarar Panel Principal
    FormLayout layout = new FormLayout("205dlu, 10dlu, 225dlu");
    // Defines three columns: 205dlu for the first group column, a 10dlu gap, and 225dlu for the
    // second column. The builder's append steps over the gap column, so the two appends below land
    // in columns 1 and 3.
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    // Rows are top-aligned at their preferred height. The two columns have different heights, and
    // this makes both start at the top.
    builder.defaultRowSpec(RowSpec.decode("top:pref"));
    
    // Coluna 1
    builder.append(criarPanelOpcoesCol1());
    
    // Coluna 3
    builder.append(criarPanelOpcoesCol2());
    
    // Retornar Painel
    builder.border(Borders.DIALOG);
    // The DIALOG border puts the standard dialog margin around the whole content before the panel
    // is returned to PanelOpcao.
    return builder.getPanel();
  }
  
  /**
   * Configura an Coluna 1 da tela
   * @return Panel pronto e configurado com as colunas 1
   */
  private JPanel criarPanelOpcoesCol1() {
    // Uses a single-column form, so each append takes its own row. The two empty-string appends
    // add two blank label rows as vertical space between the idle and cranking groups.
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
    builder.append(criarPanelMarchaLentaTps());
    builder.append("");
    builder.append("");
    builder.append(criarPanelAuxliarPartida());
    return builder.getPanel(); 
  }
  
  /**
   * Configura as Colunas 2 da tela
   * @return Panel pronto e configurado com as colunas 2
   */
  private JPanel criarPanelOpcoesCol2() {
    // Stacks its groups the same way as column 1, with two blank rows between the acceleration
    // group and the deceleration cut-off group.
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
    builder.append(criarPanelAceleracaoRapida());
    builder.append("");
    builder.append("");
    builder.append(criarPanelCorteDesaceleracao());
    return builder.getPanel(); 
  }
  
  /**
   * Comfigura o Panel Marcha Lenta Por TPS
   * @return Panel pronto e configurado com os campos referêntes a este grupo
   */
  private JPanel criarPanelMarchaLentaTps() {
    // Definir Layout
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

    // Declarar Título
    builder.appendSeparator(R.get("op.azul.auxiliares.sep.marchalentatps"));
    
    // 1ª Linha | item específico
    builder.append("", criarCheckMarchaLentaTps_Ativado(), 3);
    
    // Campos
    builder.append    (R.get("op.azul.auxiliares.tempoinj")           , criarCampoMarchaLentaTps_TempoInjecao(), new JLabel("ms"));
    // Every group uses LAYOUT_POSITION, with right-aligned labels in column 1, the input in column
    // 3 and a unit label in column 5. Each append(label, field, unit) fills one row, and the
    // checkbox above follows an empty label and spans columns 3 to 5.
    builder.append    (R.get("op.azul.auxiliares.correcaomotorfrio")  , criarCampoMarchaLentaTps_CorrecaoMotorFrio(), new JLabel("%"));
    builder.append    (R.get("op.azul.auxiliares.tpsabaixode")        , criarCampoMarchaLentaTps_TpsAbaixoDe(), new JLabel("%"));
    builder.append    (R.get("op.azul.auxiliares.rpmabaixode")        , criarCampoMarchaLentaTps_RpmAbaixoDe(), new JLabel("rpm"));
    
    return builder.getPanel();
  }
  
  /**
   * Configura o Panel Auxiliar de Partida
   * @return Panel pronto e configurado com os campos referêntes a este grupo
   */
  private JPanel criarPanelAuxliarPartida() {
    // Definir Layout
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
    
    // Declarar Título
    builder.appendSeparator(R.get("op.azul.auxiliares.sep.auxiliarpartida"));
    
    // 1ª Linha | item específico
    builder.append("", criarCheckAuxiliarPartida_Ativado(), 3);
    
    // Campos
    builder.append(R.get("op.azul.auxiliares.rpmabaixode")             , criarCampoAuxiliarPartida_AbaixoDe(), new JLabel("rpm"));
    builder.append(R.get("op.azul.auxiliares.motorfrio")               , criarCampoAuxiliarPartida_MotorFrio(), new JLabel("ms"));
    builder.append(R.get("op.azul.auxiliares.motorquente")             , criarCampoAuxiliarPartida_MotorQuente(), new JLabel("ms"));
    // An empty JLabel fills the unit cell of the combo row, so that row still holds three cells
    // and the next append starts on a fresh row, as it does for the other rows.
    builder.append(R.get("op.azul.auxiliares.acionarbancada")           , criarComboAuxiliarPartida_Bancada(), new JLabel());
    
    // Enriquecimento Pós-Partida
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.enriquecimentopospartida")), 3);
    // Sub-titles are criarPanelTitulo panels placed after an empty label and spanning columns 3 to
    // 5, so they line up with the inputs rather than with the labels.
    builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoAuxiliarPartida_EnriquecimentoPos_FrioCorrecao(), new JLabel("%"));
    builder.append(R.get("op.azul.auxiliares.decaimento"), criarCampoAuxiliarPartida_EnriquecimentoPos_FrioTempo(), new JLabel("s"));
    builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao(), new JLabel("%"));
    builder.append(R.get("op.azul.auxiliares.decaimento"), criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteTempo(), new JLabel("s"));
    
    // Borboleta Eletrônica
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.borboletaeletronica")), 3);
    // The throttle correction on cranking accepts 0 to 10 in 0.5 steps, which gives 21 values. The
    // next field holds that correction for 1 to 10 s.
    builder.append(R.get("op.azul.auxiliares.corrigirabertura"), criarCampoAuxiilarPartida_CorrigirETps(), new JLabel("%"));
    builder.append(R.get("op.azul.auxiliares.mantercorrecao"), criarCampoAuxiliarPartida_ManterETPS(), new JLabel("s"));
    
    // These labels are built here instead of inline because the fields must keep them for
    // tratarInjGasolina.
    lblInjGasolina_InicioTemperatura = new JLabel(R.get("op.azul.auxiliares.injgasolinaem"));
    lblInjGasolina_InicioTemperaturaUnid = new JLabel("ºC");
    lblInjGasolina_InicioTempo = new JLabel(R.get("op.azul.auxiliares.injgasolinainjetar"));
    lblInjGasolina_InicioTempoUnid = new JLabel("s");
    lblInjGasolina_FimTemperatura = new JLabel(R.get("op.azul.auxiliares.injgasolinafim"));
    lblInjGasolina_FimTemperaturaUnid = new JLabel("ºC");
    lblInjGasolina_FimTempo = new JLabel(R.get("op.azul.auxiliares.injgasolinainjetar"));
    lblInjGasolina_FimTempoUnid = new JLabel("s");
    
    // The spacers are created before any of their rows are appended. getLabelMargin uses the
    // builder's panel only as the reference for converting 3 dlu into pixels.
    lblEspacosInjGasolinaPelaTela = getLabelMargin(builder);
    
    // Exactly four spacers are created, matching the four rows below. The loop bound and the
    // indices 0 to 3 used later must stay in step.
    lblEspacosInjGasolina = new JLabel[4];
    for (int i = 0; i < 4; i++) {
      lblEspacosInjGasolina[i] = getLabelMargin(builder); 
    }
    
    // Injetor Gasolina
    builder.lineGapSize(Sizes.ZERO);
    // The line gap is zero here, so the space before the title comes only from this spacer. Hiding
    // the spacer together with the on-screen checkbox therefore also drops that space.
    builder.append(lblEspacosInjGasolinaPelaTela);
    builder.nextRow();
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.injetorgasolina")), 3);
    builder.append("", criarCheckInjGasolina_PelaTela(), 3);
    // A normal 3-dlu gap is used only between the two checkboxes. It is then set back to zero, so
    // the rows that follow are spaced by their own spacer labels.
    builder.lineGapSize(Sizes.DLUX3);
    builder.append("", criarCheckInjGasolina_Ativada(), 3);
    builder.lineGapSize(Sizes.ZERO);
    // Each spacer precedes one of the four rows and is toggled with that row, so the spacing
    // between these rows appears and disappears along with them.
    builder.append(lblEspacosInjGasolina[0]);
    builder.nextRow();
    builder.append(lblInjGasolina_InicioTemperatura, criarCampoInjGasolina_InicioTemperatura(), lblInjGasolina_InicioTemperaturaUnid);
    builder.append(lblEspacosInjGasolina[1]);
    builder.nextRow();
    builder.append(lblInjGasolina_InicioTempo, criarCampoInjGasolina_InicioTempo(), lblInjGasolina_InicioTempoUnid);
    builder.append(lblEspacosInjGasolina[2]);
    builder.nextRow();
    builder.append(lblInjGasolina_FimTemperatura, criarCampoInjGasolina_FimTemperatura(), lblInjGasolina_FimTemperaturaUnid);
    builder.append(lblEspacosInjGasolina[3]);
    builder.nextRow();
    builder.append(lblInjGasolina_FimTempo, criarCampoInjGasolina_FimTempo(), lblInjGasolina_FimTempoUnid);
    
    // Pulsar Bicos
    builder.lineGapSize(Sizes.DLUX3);
    // The gap goes back to 3 dlu for the pulse section. Only the injector-time row below is
    // preceded by a zero gap plus this spacer, and the spacer is visible only in automatic mode.
    lblEspacoPulsarBicos = getLabelMargin(builder);
    lblPulsarBicos_InjetarAutoTemperatura = new JLabel(R.get("op.azul.auxiliares.abaixode"));
    lblPulsarBicos_InjetarAutoTemperaturaUnid = new JLabel("ºC");
    lblPulsarBicos_InjetarAutoPulsos = new JLabel(R.get("op.azul.auxiliares.qtdpulsos"));
    lblPulsarBicos_InjetarAutoPulsosUnid = new JLabel();
    lblPulsarBicos_Tempo = new JLabel(R.get("op.azul.auxiliares.acioneinjpor"));
    lblPulsarBicos_TempoUnid = new JLabel("ms");
    lblPulsarBicos_Bancada = new JLabel(R.get("op.azul.auxiliares.acionarbancada"));
    lblPulsarBicos_BancadaUnid = new JLabel();
    
    // The checkbox listeners call tratarPulsarBicos. It shows the temperature and pulse-count rows
    // for automatic pulsing, and the time and bank rows when either checkbox is ticked.
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.pulsarinjetores")), 3);
    builder.append("", criarCheckPulsarBicos_PelaTela(), 3);
    builder.append("", criarCheckPulsarBicos_PulsarAutomatico(), 3);
    builder.append(lblPulsarBicos_InjetarAutoTemperatura, criarCampoPulsarBicos_InjetarAutoTemperatura(), lblPulsarBicos_InjetarAutoTemperaturaUnid);
    builder.append(lblPulsarBicos_InjetarAutoPulsos, criarCampoPulsarBicos_InjetarAutoPulsos(), lblPulsarBicos_InjetarAutoPulsosUnid);
    builder.lineGapSize(Sizes.ZERO);
    builder.append(lblEspacoPulsarBicos);
    builder.nextRow();
    builder.append(lblPulsarBicos_Tempo, criarCampoPulsarBicos_Tempo(), lblPulsarBicos_TempoUnid);
    // The normal gap is restored for the bank row, which is the last row of this column.
    builder.lineGapSize(Sizes.DLUX3);
    builder.append(lblPulsarBicos_Bancada, criarComboPulsarBicos_Bancada(), lblPulsarBicos_BancadaUnid);
    
    return builder.getPanel();
  }
  
  /**
   * Comfigura o Panel Aceleração Rápida
   * @return Panel pronto e configurado com os campos referêntes a este grupo
   */
  private JPanel criarPanelAceleracaoRapida() {
    // Definir Layout
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
    
    // Declarar Título
    builder.appendSeparator(R.get("op.azul.auxiliares.sep.aceleracaorapida"));
    
    // 1ª Linha | item específico
    builder.append("", criarCheckAceleracaoRapida_Ativado(), 3);
    
    // Campos
    builder.append(R.get("op.azul.auxiliares.motorfrio")               , criarCampoAceleracaoRapida_MotorFrio(), new JLabel("ms"));
    builder.append(R.get("op.azul.auxiliares.motorquente")             , criarCampoAceleracaoRapida_MotorQuente(), new JLabel("ms"));
    // Its model holds two entries from the keys ending in map and tps, so the stored selection is
    // index 0 or 1.
    builder.append(R.get("op.azul.auxiliares.aceleracaorapidapor")     , criarComboAceleracaoRapida_AceleracaoRapidaPor(), new JLabel());
    builder.append(R.get("op.azul.auxiliares.quandovariar")            , criarCampoAceleracaoRapida_QuandoVariar(), new JLabel("%"));
    builder.append(R.get("op.azul.auxiliares.rpmabaixode")             , criarCampoAceleracaoRapida_AbaixoDe(), new JLabel("rpm"));
    
    // Duração Durante Desaceleração
    builder.append   ("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.duracaodurantedesacel")), 3);
    // Both duration rows reuse the nivel text as their unit label and accept 0 to 20 in whole
    // steps.
    builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoAceleracaoRapida_DuracaoMotorFrio(), new JLabel(R.get("op.azul.auxiliares.nivel")));
    builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoAceleracaoRapida_DuracaoMotorQuente(), new JLabel(R.get("op.azul.auxiliares.nivel")));
    
    // Redução Durante Desaceleração
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.reducaodurantedesacel")), 3);
    // The reduction during deceleration accepts 0 to 500 in steps of 5 for each engine
    // temperature.
    builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoDesaceleracaoRapida_ReducaoFrio(), new JLabel("%"));
    builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoDesaceleracaoRapida_ReducaoQuente(), new JLabel("%"));
    builder.append("", criarCheckDeceleracaoRapida_ProporcionalPosInicial(), 3);

    // Atraso da Ignição
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.atrasoign")), 3);
    builder.append("", criarCheckDesaceleracaoRapida_AtrasarIgnicao(), 3);
    // The minimum advance runs from -10 to 25 in 0.25 steps, which is 140 increments. The
    // smoothing time in the next row runs from 0.1 to 2.5 s.
    builder.append(R.get("op.azul.auxiliares.avancomin"), criarCampoDesaceleracaoRapida_AvancoMin(), new JLabel("ºAPMS"));
    
    // Suavizar por
    builder.append(R.get("op.azul.auxiliares.suavizarpor"), criarCampoDesaceleracaoRapida_SuavizarPor(), new JLabel("s"));
    
    // Bancadas
    builder.append(R.get("op.azul.auxiliares.acionarbancada"), criarComboAceleracaoRapida_Bancada(), new JLabel());
    
    return builder.getPanel();
  }
  
  /**
   * Comfigura o Panel Corte por Desaceleração
   * @return Panel pronto e configurado com os campos referêntes a este grupo
   */
  private JPanel criarPanelCorteDesaceleracao() {
    // Definir Layout
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
    
    // Declarar Título
    builder.appendSeparator(R.get("op.azul.auxiliares.sep.cortedesacel"));
    
    // 1ª Linha | item específico
    builder.append("", criarCheckCorteDesaceleracao_Ativado(), 3);
    
    // Campos
    // -> Começa na coluna 3
    builder.append  (R.get("op.azul.auxiliares.motorfrio")        , criarCampoCorteDesaceleracao_RotacaoMotorFrio(), new JLabel("rpm"));
    // The cold and hot cut-off rpm fields both accept 1000 to 2500. Their value triggers correct
    // the opposite field so that the hot value never ends above the cold one.
    builder.append  (R.get("op.azul.auxiliares.motorquente")      , criarCampoCorteDesaceleracao_RotacaoMotorQuente(), new JLabel("rpm"));
    builder.append  (R.get("op.azul.auxiliares.anteciparsaida")   , criarCampoCorteDesaceleracao_AnteciparSaida(), new JLabel("reação"));
    // The air-conditioning rpm field accepts 0 to 1000 in steps of 10.
    builder.append  (R.get("op.azul.auxiliares.arcondicionado")   , criarCampoCorteDesaceleracao_ArCondicionado(), new JLabel("rpm"));
    builder.append  (R.get("op.azul.auxiliares.tps0porc")         , criarCampoCorteDesaceleracao_TpsEm0p(), new JLabel("s"));

    // Pops e Bangs
    builder.append  ("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.popsbangs")), 3);
    // The listener on this checkbox shows or hides the sub-panel appended next, which spans all
    // five columns of this grid.
    builder.append("", criarCheckCorteDesaceleracao_PopsBangsAtivado(), 3);
    builder.append  (criarPanelPopsBangs(), 5);
    
    // Combustível
    builder.lineGapSize(Sizes.ZERO);
    // The zero gap before the fuel title is set back to 3 dlu right after it. This removes only
    // the spacing between the Pops and Bangs panel, hidden or not, and the title.
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.combustivel")), 3);
    builder.lineGapSize(Sizes.DLUX3);
    builder.append(R.get("op.azul.auxiliares.entrada")            , criarCampoCorteDesaceleracao_CombustivelEntrada(), new JLabel("%"));
    builder.append(R.get("op.azul.auxiliares.saida")              , criarCampoCorteDesaceleracao_CombustivelSaida(), new JLabel("%"));
    
    // Ignição
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.ignicao")), 3);
    // The entry ignition ramp accepts only -65 to -5. The two exit ramps, for TPS 0 and TPS 50,
    // accept 5 to 65.
    builder.append(R.get("op.azul.auxiliares.entrada")            , criarCampoCorteDesaceleracao_IgnicaoEntrada(), new JLabel("ºAPMS/s"));
    builder.append(R.get("op.azul.auxiliares.saidatps0")          , criarCampoCorteDesaceleracao_IgnicaoSaidaTps0(), new JLabel("ºAPMS/s"));
    builder.append(R.get("op.azul.auxiliares.saidatps50")         , criarCampoCorteDesaceleracao_IgnicaoSaidaTps50(), new JLabel("ºAPMS/s"));
    
    // Borboleta Eletronica
    builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.borboletaeletronica")), 3);
    // The combo model lists the nao entry first and the sim entry second.
    builder.append(R.get("op.azul.auxiliares.fecharcompletamente"), criarComboCorteDesaceleracao_ETpsFechar(), new JLabel());
    
    return builder.getPanel();
  }
  
  /**
   * Configura o Panel do Pops e Bangs
   * @return Panel pronto e configurado com os campos referêntes a este grupo
   */
  private JPanel criarPanelPopsBangs() {
    // Definir Layout
    DefaultFormBuilder builder = new DefaultFormBuilder(
        new FormLayout(LAYOUT_POSITION, "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu"));
    
     // Campos
    builder.append(R.get("op.azul.auxiliares.tpsmin"), criarCampoCorteDesaceleracao_PopsBangsTps(), new JLabel("%"));
    // Unlike the other groups, this layout declares its own rows: five pref rows, each followed by
    // a 3dlu row. nextRow is called between fields to step through them.
    builder.nextRow();
    builder.append(R.get("op.azul.auxiliares.acimade"), criarCampoCorteDesaceleracao_PopsBangsRpm(), new JLabel("rpm"));
    builder.nextRow();
    // The air-opening cell is itself a small panel that holds the integer and decimal opening
    // fields side by side.
    builder.append(R.get("op.azul.auxiliares.aberturaar"), criarPanelPopsBangsAberturaAr(), new JLabel("%"));
    builder.nextRow();
    builder.append(R.get("op.azul.auxiliares.avancofixo"), criarCampoCorteDesaceleracao_PopsBangsAvancoFixo(), new JLabel("ºAPMS"));
    builder.nextRow();
    // The cut-level field is not kept in an instance field, so no handler reads or changes it
    // after it is created.
    builder.append(R.get("op.azul.auxiliares.nivelcorte"), criarCampoCorteDesaceleracao_PopsBangsNivelCorte(), new JLabel(R.get("op.azul.auxiliares.nivel")));
    
    JPanel panel = builder.getPanel();
    // The panel starts hidden, and only tratarCamposPopsBangs, run by the checkbox's change
    // listener, changes its visibility.
    panel.setVisible(false);
    panelCorteDesaceleracao_PopsBangs = panel;
    return panel;
  }
  
  /**
   * Configura o Panel de abertura do AR
   * @return Panel pronto e configurado com os campos referêntes a este grupo
   */
  private JPanel criarPanelPopsBangsAberturaAr() {
    // Uses two pref columns with a 0dlu gap, so the two alternative fields sit next to each other.
    // inicializarPopsBangsAberturaAr shows one and hides the other when the module count is
    // non-negative.
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
    builder.append(criarCampoCorteDesaceleracao_AberturaAr());
    builder.append(criarCampoCorteDesaceleracao_AberturaArEtps());
    return builder.getPanel();
  }
  
  /**
   * Cria um controle JLabel, que será preenchido vazio para ajuste de esitlo em 
   *  alguns spacings
   * @param builder Objeto {@link DefaultFormBuilder} no qual este label vai ser
   *  inserido. 
   * @return Label vazio com tamanho preferido de 3 dlu
   */
  private JLabel getLabelMargin(DefaultFormBuilder builder) {
    // Converts 3 horizontal dialog units into pixels, using the builder's panel as the font
    // reference. The same number is used for width and height, so the spacer is square.
    int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
    JLabel lbl = new JLabel();
    lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
    return lbl;
  }
  
  /**
   * Cria um separador + título 
   * @param texto Texto do título
   * @return Panel preenchido com o texto passado
   */
  private JPanel criarPanelTitulo(String texto) {
    // One growing column lets the title fill the cell it is placed in. The title text is added
    // with appendTitle.
    DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
    builder.appendTitle(texto);
    return builder.getPanel();
  }
  
  /**
   * Unlike the other checkboxes, this one is a CheckCampoInt. eventoCarregar disables it when the
   * operating mode is ASPIRADO_TPS and enables it otherwise.
   */
  private CheckCampo criarCheckMarchaLentaTps_Ativado() {
    chkMarchaLentaTps_Ativado = new CheckCampoInt();
    chkMarchaLentaTps_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
    chkMarchaLentaTps_Ativado.setCampoMapa(MapaEnum.B0_CONFIG_LENTA_TPS_MAP);
    return chkMarchaLentaTps_Ativado;
  }

  private TxtDouble criarCampoMarchaLentaTps_TempoInjecao() {
    // Accepts 0.2 to 10 ms. The three-decimal format and 0.001 step set here are the same values
    // that the default branch of eventoAntesCarregarMapa applies again.
    txtMarchaLentaTps_TempoInjecao = new TxtDouble(2, 3)
      .minMax(0.2d, 10d)
      .setIncrDescr(0.001d)
      .format("0.000")
      .setCampoMapa(MapaEnum.B0_INJ_LENTA_TPS_TI);
    return txtMarchaLentaTps_TempoInjecao;
  }
  
  private TxtPorcentagem criarCampoMarchaLentaTps_CorrecaoMotorFrio() {
    txtMarchaLentaTps_CorrecaoMotorFrio = new TxtPorcentagem();
    txtMarchaLentaTps_CorrecaoMotorFrio.minMax(-50.0, 100.0);
    txtMarchaLentaTps_CorrecaoMotorFrio.fixedSignal();
    txtMarchaLentaTps_CorrecaoMotorFrio.setCampoMapa(MapaEnum.B0_INJ_LENTA_TPS_CORR_FRIO);
    return txtMarchaLentaTps_CorrecaoMotorFrio;
  }

  private TxtInt criarCampoMarchaLentaTps_TpsAbaixoDe() {
    // Accepts only 1 to 5 in whole steps.
    txtMarchaLentaTps_TpsAbaixoDe = new TxtInt(1)
      .minMax(1, 5)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B0_CONFIG_LENTA_MAX_TPS);
    return txtMarchaLentaTps_TpsAbaixoDe;
  }
  
  private TxtInt criarCampoMarchaLentaTps_RpmAbaixoDe() {
    // Accepts 500 to 2500 rpm in steps of 10. The #,##0 pattern groups thousands, so 1500 is shown
    // with a grouping separator.
    txtMarchaLentaTps_RpmAbaixoDe = new TxtInt(5)
      .minMax(500, 2500)
      .setIncrDescr(10)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B0_CONFIG_LENTA_MAX_RPM);
    return txtMarchaLentaTps_RpmAbaixoDe;
  }

  private CheckCampo criarCheckAuxiliarPartida_Ativado() {
    chkAuxiliarPartida_Ativado = new CheckCampo();
    chkAuxiliarPartida_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
    chkAuxiliarPartida_Ativado.setCampoMapa(MapaEnum.B1_FLAG_PARTIDA_LIG_DESLIG);
    return chkAuxiliarPartida_Ativado;
  }
  
  private TxtDouble criarCampoAuxiliarPartida_MotorFrio() {
    txtAuxiliarPartida_MotorFrio = new TxtDouble(3, 2)
      .minMax(0d, 102.3d)
      .setIncrDescr(0.1d)
      .format("0.00")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_TI_FRIO);
    return txtAuxiliarPartida_MotorFrio;
  }
  
  private TxtDouble criarCampoAuxiliarPartida_MotorQuente() {
    txtAuxiliarPartida_MotorQuente = new TxtDouble(3, 2)
      .minMax(0d, 102.3d)
      .setIncrDescr(0.1d)
      .format("0.00")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_TI_QUENTE);
    return txtAuxiliarPartida_MotorQuente;
  }

  private TxtInt criarCampoAuxiliarPartida_AbaixoDe() {
    // The cranking rpm limit accepts 200 to 800 in steps of 10.
    txtAuxiliarPartida_AbaixoDe = new TxtInt(3)
      .minMax(200, 800)
      .setIncrDescr(10)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_RPM_MAX);
    return txtAuxiliarPartida_AbaixoDe;
  }
  
  private ComboCampo criarComboAuxiliarPartida_Bancada()
  {
    cboAuxiliarPartida_Bancada = new ComboCampo();
    // The entries are in the order A+B, A, B. tratarComboBancadaSimultanea may reduce them to
    // index 1, which is A.
    cboAuxiliarPartida_Bancada.setModel(new ComboCampoModel(new String[]{ "A+B", "A", "B" }));
    cboAuxiliarPartida_Bancada.setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS);
    return cboAuxiliarPartida_Bancada;
  }

  private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_FrioCorrecao() {
    // The post-start correction accepts 0 to 100. Its paired decay time accepts 0 to 60 s, as do
    // the hot-engine pair that follows.
    txtAuxiliarPartida_EnriquecimentoPos_FrioCorrecao = new TxtInt(3)
      .minMax(0, 100)
      .setIncrDescr(1)
      .format("#0")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B2_PARTIDA_POS_FRIO_CORRECAO);
    return txtAuxiliarPartida_EnriquecimentoPos_FrioCorrecao;
  }
  
  private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_FrioTempo() {
    txtAuxiliarPartida_EnriquecimentoPos_FrioTempo = new TxtInt(2)
      .minMax(0, 60)
      .setIncrDescr(1)
      .format("#0")
      .setCampoMapa(MapaEnum.B2_PARTIDA_POS_FRIO_TEMPO);
    return txtAuxiliarPartida_EnriquecimentoPos_FrioTempo;
  }
  
  private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao() {
    txtAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao = new TxtInt(3)
      .minMax(0, 100)
      .setIncrDescr(1)
      .format("#0")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B2_PARTIDA_POS_QUENTE_CORRECAO);
    return txtAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao;
  }
  
  private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteTempo() {
    txtAuxiliarPartida_EnriquecimentoPos_QuenteTempo = new TxtInt(2)
      .minMax(0, 60)
      .setIncrDescr(1)
      .format("#0")
      .setCampoMapa(MapaEnum.B2_PARTIDA_POS_QUENTE_TEMPO);
    return txtAuxiliarPartida_EnriquecimentoPos_QuenteTempo;
  }

  private TxtDouble criarCampoAuxiilarPartida_CorrigirETps() {
   // Accepts 0 to 10 in 0.5 steps, so the valid values are 0, 0.5, 1.0 and so on up to 10.0.
   txtAuxiliarPartida_CorrigirETps = new TxtDouble(2, 1)
     .minMax(0d, 10d)
     .setIncrDescr(0.5d)
     .fixedSignal()
     .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS);
    return txtAuxiliarPartida_CorrigirETps;
  }

  private TxtInt criarCampoAuxiliarPartida_ManterETPS() {
    // The hold time accepts 1 to 10 s in whole steps.
    txtAuxiliarPartida_ManterCorrecaoETps = new TxtInt(2)
      .minMax(1, 10)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS_TEMPO);
    return txtAuxiliarPartida_ManterCorrecaoETps;
  }
  
  private CheckCampo criarCheckInjGasolina_PelaTela() {
    chkInjGasolina_PelaTela = new CheckCampo();
    chkInjGasolina_PelaTela.setText(R.get("op.azul.auxiliares.injgasolinapelatela"));
    chkInjGasolina_PelaTela.setCampoMapa(MapaEnum.B2_INJ_GASOLINA_TELA);
    return chkInjGasolina_PelaTela;
  }

  private CheckCampo criarCheckInjGasolina_Ativada() {
    chkInjGasolina_Ativada = new CheckCampo();
    chkInjGasolina_Ativada.setText(R.get("op.azul.auxiliares.injgasolinaautomatico"));
    chkInjGasolina_Ativada.setCampoMapa(MapaEnum.B1_FLAG_INJ_GASOLINA_LIG_DESLIG);
    // The listener runs tratarInjGasolina on every state change. That method also reads the ECU
    // model, so MotorMapaFactory must already hold a map when the checkbox changes.
    chkInjGasolina_Ativada.addChangeListener(e -> tratarInjGasolina());
    return chkInjGasolina_Ativada;
  }

  private TxtInt criarCampoInjGasolina_InicioTemperatura() {
    // Accepts -10 to 39, one degree below the end field's -9 to 40, so the start can always sit
    // one degree under the end.
    txtInjGasolina_InicioTemperatura = new TxtInt(2)
      .minMax(-10, 39)
      .setIncrDescr(1)
      .format("#0")
      .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPERATURA);
    txtInjGasolina_InicioTemperatura.setPausarNoZeroIncremento(false);
    // Every edit of the start temperature runs tratarInjecaoGasolinaFimTemperatura, which pushes
    // the end temperature up when needed.
    txtInjGasolina_InicioTemperatura.setGatilhoAteracaoValor(this::tratarInjecaoGasolinaFimTemperatura);
    return txtInjGasolina_InicioTemperatura;
  }

  private TxtDouble criarCampoInjGasolina_InicioTempo() {
    // The injection time at the start temperature accepts 0 to 10 s in 0.1 steps. The end-time
    // field below uses the same range.
    txtInjGasolina_InicioTempo = new TxtDouble(2, 1)
      .minMax(0d, 10d)
      .setIncrDescr(0.1d)
      .format("#0.0")
      .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPO);
    return txtInjGasolina_InicioTempo;
  }

  private TxtInt criarCampoInjGasolina_FimTemperatura() {
    txtInjGasolina_FimTemperatura = new TxtInt(2)
      .minMax(-9, 40)
      .setIncrDescr(1)
      .format("#0")
      .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPERATURA);
    txtInjGasolina_FimTemperatura.setPausarNoZeroIncremento(false);
    // Every edit of the end temperature runs tratarInjecaoGasolinaInicioTemperatura, which pulls
    // the start temperature down when needed.
    txtInjGasolina_FimTemperatura.setGatilhoAteracaoValor(this::tratarInjecaoGasolinaInicioTemperatura);
    return txtInjGasolina_FimTemperatura;
  }

  private TxtDouble criarCampoInjGasolina_FimTempo() {
    txtInjGasolina_FimTempo = new TxtDouble(2, 1)
      .minMax(0d, 10d)
      .setIncrDescr(0.1d)
      .format("#0.0")
      .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPO);
    return txtInjGasolina_FimTempo;
  }
  
  private CheckCampo criarCheckAceleracaoRapida_Ativado() {
    chkAceleracaoRapida_Ativado = new CheckCampo();
    chkAceleracaoRapida_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
    chkAceleracaoRapida_Ativado.setCampoMapa(MapaEnum.B1_FLAG_ACC_LIG_DESLIG);
    return chkAceleracaoRapida_Ativado;
  }

  private TxtDouble criarCampoAceleracaoRapida_MotorFrio() {
    // Starts at 0 and moves in 0.04 steps, so 40.92 is reached after 1023 increments. The
    // hot-engine field below has the same setup.
    txtAceleracaoRapida_MotorFrio = new TxtDouble(2, 2)
      .minMax(0d, 40.92d)
      .setIncrDescr(0.04d)
      .format("0.00")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_TI_FRIO);
    return txtAceleracaoRapida_MotorFrio;
  }
  
  private TxtDouble criarCampoAceleracaoRapida_MotorQuente() {
    txtAceleracaoRapida_MotorQuente = new TxtDouble(2, 2)
      .minMax(0d, 40.92d)
      .setIncrDescr(0.04d)
      .format("0.00")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_TI_QUENTE);
    return txtAceleracaoRapida_MotorQuente;
  }

  private ComboCampo criarComboAceleracaoRapida_AceleracaoRapidaPor() {
    cboAceleracaoRapida_AceleracaoRapidaPor = new ComboCampo();
    // The two entries come from the keys ending in map and tps, so B1_FLAG_ACC_TPS_MAP pairs with
    // index 0 or 1.
    cboAceleracaoRapida_AceleracaoRapidaPor.setModel(new ComboCampoModel(new String[]{ 
      R.get("op.azul.auxiliares.aceleracaorapidapor.map"), R.get("op.azul.auxiliares.aceleracaorapidapor.tps") 
    }));
    cboAceleracaoRapida_AceleracaoRapidaPor.setCampoMapa(MapaEnum.B1_FLAG_ACC_TPS_MAP);
    return cboAceleracaoRapida_AceleracaoRapidaPor;
  }

  private TxtInt criarCampoAceleracaoRapida_QuandoVariar() {
    txtAceleracaoRapida_QuandoVariar = new TxtInt(2)
      .minMax(5, 95)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_VARIACAO);
    return txtAceleracaoRapida_QuandoVariar;
  }
  
  private TxtInt criarCampoAceleracaoRapida_AbaixoDe() {
    // Accepts 0 to 16000 rpm in steps of 100.
    txtAceleracaoRapida_AbaixoDe = new TxtInt(5)
      .minMax(0, 16000)
      .setIncrDescr(100)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_RPM_MAX);
    return txtAceleracaoRapida_AbaixoDe;
  }

  private TxtInt criarCampoAceleracaoRapida_DuracaoMotorFrio() {
    // Both duration fields accept 0 to 20 in whole steps.
    txtAceleracaoRapida_DuracaoMotorFrio = new TxtInt(5)
      .minMax(0, 20)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B2_ACC_DECAIMENTO_FRIO);
    return txtAceleracaoRapida_DuracaoMotorFrio;
  }
  
  private TxtInt criarCampoAceleracaoRapida_DuracaoMotorQuente() {
    txtAceleracaoRapida_DuracaoMotorQuente = new TxtInt(5)
      .minMax(0, 20)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B2_ACC_DECAIMENTO_QUENTE);
    return txtAceleracaoRapida_DuracaoMotorQuente;
  }
  
  private TxtInt criarCampoDesaceleracaoRapida_ReducaoFrio() {
    // Both reduction fields accept 0 to 500 in steps of 5 and use the #,##0 grouping pattern.
    txtDesaceleracaoRapida_ReducaoFrio = new TxtInt(5)
      .minMax(0, 500)
      .setIncrDescr(5)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_FRIO);
    return txtDesaceleracaoRapida_ReducaoFrio;
  }

  private TxtInt criarCampoDesaceleracaoRapida_ReducaoQuente() {
    txtDesaceleracaoRapida_ReducaoQuente = new TxtInt(5)
      .minMax(0, 500)
      .setIncrDescr(5)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_QUENTE);
    return txtDesaceleracaoRapida_ReducaoQuente;
  }

  private CheckCampo criarCheckDeceleracaoRapida_ProporcionalPosInicial() {
    chkDesaceleracaoRapida_ProporcionalPosInicial = new CheckCampo();
    chkDesaceleracaoRapida_ProporcionalPosInicial.setText(R.get("op.azul.auxiliares.proporcionalposinicial"));
    chkDesaceleracaoRapida_ProporcionalPosInicial.setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_SUAVIZACAO_LIG_DESLIG);
    return chkDesaceleracaoRapida_ProporcionalPosInicial;
  }
  
  private CheckCampo criarCheckDesaceleracaoRapida_AtrasarIgnicao() {
    chkDesaceleracaoRapida_AtrasarIgnicao = new CheckCampo();
    chkDesaceleracaoRapida_AtrasarIgnicao.setText(R.get("op.azul.auxiliares.atrasarigndesacel"));
    chkDesaceleracaoRapida_AtrasarIgnicao.setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_LIG_DESLIG);
    return chkDesaceleracaoRapida_AtrasarIgnicao;
  }
  
  private TxtDouble criarCampoDesaceleracaoRapida_AvancoMin() {
    // Accepts -10 to 25 in 0.25 steps: 35 / 0.25 = 140 increments.
    txtDesaceleracaoRapida_AvancoMinimo = new TxtDouble(2, 2)
      .minMax(-10d, 25d)
      .setIncrDescr(0.25d)
      .format("0.00")
      .setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_AVANCO_IGN);
    return txtDesaceleracaoRapida_AvancoMinimo;
  }
  
  private TxtDouble criarCampoDesaceleracaoRapida_SuavizarPor() {
    // Accepts 0.1 to 2.5 s in 0.1 steps and shows one decimal.
    txtDesaceleracaoRapida_SuavizarPor = new TxtDouble(1, 1)
      .minMax(0.1d, 2.5d)
      .setIncrDescr(0.1d)
      .format("0.0")
      .setCampoMapa(MapaEnum.B2_ACC_RAPIDA2_ACC_DESACELERACAO_IGN_TEMPO);
    return txtDesaceleracaoRapida_SuavizarPor;
  }
  
  private ComboCampo criarComboAceleracaoRapida_Bancada()
  {
    cboAceleracaoRapida_Bancada = new ComboCampo();
    // Uses the same three-entry bank model as the other bank combos, and is filtered the same way
    // in eventoCarregar.
    cboAceleracaoRapida_Bancada.setModel(new ComboCampoModel(new String[]{ "A+B", "A", "B" }));
    cboAceleracaoRapida_Bancada.setCampoMapa(MapaEnum.B1_INJ_AUX_ACC_BANCADAS);
    return cboAceleracaoRapida_Bancada;
  }
  
  private CheckCampo criarCheckCorteDesaceleracao_Ativado() {
    chkCorteDesaceleracao_Ativado = new CheckCampo();
    chkCorteDesaceleracao_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
    chkCorteDesaceleracao_Ativado.setCampoMapa(MapaEnum.B1_FLAG_CUT_OFF_LIG_DESLIG);
    return chkCorteDesaceleracao_Ativado;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_RotacaoMotorFrio() {
    txtCorteDesaceleracao_RotacaoMotorFrio = new TxtInt(4)
      .minMax(1000, 2500)
      .setIncrDescr(10)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_FRIO);
    // Editing the cold rpm runs tratarCorteDesaceleracaoMotorQuente, which lowers the hot rpm to
    // match if the hot value is now higher.
    txtCorteDesaceleracao_RotacaoMotorFrio.setGatilhoAteracaoValor(this::tratarCorteDesaceleracaoMotorQuente);
    return txtCorteDesaceleracao_RotacaoMotorFrio;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_RotacaoMotorQuente() {
    txtCorteDesaceleracao_RotacaoMotorQuente = new TxtInt(4)
      .minMax(1000, 2500)
      .setIncrDescr(10)
      .format("#,##0")
      .setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_RPM_QUENTE);
    // Editing the hot rpm runs tratarCorteDesaceleracaoMotorFrio, which raises the cold rpm to
    // match if the cold value is now lower.
    txtCorteDesaceleracao_RotacaoMotorQuente.setGatilhoAteracaoValor(this::tratarCorteDesaceleracaoMotorFrio);
    return txtCorteDesaceleracao_RotacaoMotorQuente;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_AnteciparSaida() {
    // Accepts 0 to 10 in whole steps.
    txtCorteDesaceleracao_AnteciparSaida = new TxtInt(2)
      .minMax(0, 10)
      .setIncrDescr(1)
      .format("#0")
      .setCampoMapa(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_SUAVIZAR_QUEDA_RPM);
    return txtCorteDesaceleracao_AnteciparSaida;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_ArCondicionado() {
    txtCorteDesaceleracao_ArCondicionado = new TxtInt(4)
      .minMax(0, 1000)
      .setIncrDescr(10)
      .format("#,##0")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B2_CUT_OFF_AR_CONDICIONADO);
    return txtCorteDesaceleracao_ArCondicionado;
  }
  
  private TxtDouble criarCampoCorteDesaceleracao_TpsEm0p() {
    // Accepts 0.1 to 3 s in 0.1 steps.
    txtCorteDesaceleracao_TpsEm0p = new TxtDouble(1, 1)
      .minMax(0.1d, 3d)
      .setIncrDescr(0.1d)
      .format("0.0")
      .setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_ATRASO);
    return txtCorteDesaceleracao_TpsEm0p;
  }

  private CheckCampo criarCheckCorteDesaceleracao_PopsBangsAtivado() {
    // The checkbox text is passed to the constructor and setCampoMapa is chained before the object
    // is stored. The listener added next shows or hides the Pops and Bangs panel.
    CheckCampo chk = new CheckCampo(R.get("op.azul.auxiliares.ativado"))
      .setCampoMapa(MapaEnum.B2_CUT_OFF_ATRASAR_IGN_LIG_DESLIG);
    chk.addChangeListener(e -> tratarCamposPopsBangs());
    chkCorteDesaceleracao_PopsBangsAtivado = chk;
    return chk;
  }

  private TxtInt criarCampoCorteDesaceleracao_PopsBangsTps() {
    // Accepts 0 to 100 in whole steps.
    TxtInt txt = new TxtInt(3)
        .minMax(0, 100)
        .setIncrDescr(1)
        .format("#0")
        .setCampoMapa(MapaEnum.B3_CUT_OFF_POPS_AND_BANGS_TPS);
    txtCorteDesaceleracao_PopsBangsTps = txt;
    return txt;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_PopsBangsRpm() {
    // Accepts 1000 to 16000 rpm in steps of 100.
    TxtInt txt = new TxtInt(5)
        .minMax(1000, 16000)
        .setIncrDescr(100)
        .format("#,##0")
        .setCampoMapa(MapaEnum.B2_CUT_OFF_RPM_ATRASAR_IGN);
    txtCorteDesaceleracao_PopsBangsRpm = txt;
    return txt;
  }

  private TxtInt criarCampoCorteDesaceleracao_AberturaAr() {
    TxtInt txt = new TxtInt(5)
        .minMax(0, 100)
        .setIncrDescr(1)
        .format("#0")
        .fixedSignal()
        .setCampoMapa(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);
    // Every change to the integer opening recomputes the decimal twin as value / 10.
    txt.setGatilhoAteracaoValor(this::tratarPopsBangsAberturaArEtps);
    txtCorteDesaceleracao_PopsBangs_AberturaAr = txt;
    return txt;
  }

  private TxtDouble criarCampoCorteDesaceleracao_AberturaArEtps() {
    // Unlike the integer field, this one gets no MapaEnum key. Its edits are converted into the
    // integer field by tratarPopsBangsAberturaAr.
    TxtDouble txt = new TxtDouble(2, 1)
      .minMax(0d, 10d)
      .setIncrDescr(0.1d)
      .format("#0.0")
      .fixedSignal();
    // Stays hidden unless inicializarPopsBangsAberturaAr reads a B2_MAPA_ETPS_QTDE_MODULOS value
    // above zero.
    txt.setVisible(false);
    txt.setGatilhoAteracaoValor(this::tratarPopsBangsAberturaAr);
    txtCorteDesaceleracao_PopsBangs_AberturaArEtps = txt;
    return txt;
  }
  
  private TxtDouble criarCampoCorteDesaceleracao_PopsBangsAvancoFixo() {
    // Accepts -15 to 48.75 in 0.25 steps: 63.75 / 0.25 = 255 increments, which is 256 values.
    TxtDouble txt = new TxtDouble(2, 2)
        .minMax(-15d, 48.75d)
        .setIncrDescr(0.25d)
        .format("#0.00")
        .setCampoMapa(MapaEnum.B2_CUT_OFF_AVANCO_FIXO);
    txtCorteDesaceleracao_PopsBangsAvaco = txt;
    return txt;
  }

  private TxtInt criarCampoCorteDesaceleracao_PopsBangsNivelCorte() {
    TxtInt txt = new TxtInt(2)
        .minMax(0, 10)
        .setIncrDescr(1)
        .format("#0")
        .setCampoMapa(MapaEnum.B2_CUT_OFF_POPS_BANGS_NIVEL_CORTE);
    return txt;
  }

  private TxtDouble criarCampoCorteDesaceleracao_CombustivelEntrada() {
    // The field is typed TxtDouble but built as a TxtPorcentagem. It accepts -50 to 50 and shows
    // two decimals.
    txtCorteDesaceleracao_CombustivelEntrada = new TxtPorcentagem()
      .minMax(-50d, 50d)
      .format("#0.00")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF_REDUCAO_PRE_CORTE);
    return txtCorteDesaceleracao_CombustivelEntrada;
  }

  private TxtInt criarCampoCorteDesaceleracao_CombustivelSaida() {
    // Accepts 0 to 250 in whole steps.
    txtCorteDesaceleracao_CombustivelSaida = new TxtInt(3)
      .minMax(0, 250)
      .setIncrDescr(1)
      .format("#0.0")
      .fixedSignal()
      .setCampoMapa(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_ENRIQUECIMENTO_RETORNO);
    return txtCorteDesaceleracao_CombustivelSaida;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_IgnicaoEntrada() {
    // Accepts only negative values, from -65 to -5.
    txtCorteDesaceleracao_IgnicaoEntrada = new TxtInt(2)
     .minMax(-65, -5)
     .setIncrDescr(1)
     .format("#0")
     .setCampoMapa(MapaEnum.B3_CUT_OFF_RAMPA_IGN_ENTRADA);
    return txtCorteDesaceleracao_IgnicaoEntrada;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_IgnicaoSaidaTps0() {
    // Both exit ramps accept 5 to 65 in whole steps.
    txtCorteDesaceleracao_IgnicaoSaidaTps0 = new TxtInt(2)
      .minMax(5, 65)
      .setIncrDescr(1)
      .format("#0")
     .fixedSignal()
      .setCampoMapa(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_0);
    return txtCorteDesaceleracao_IgnicaoSaidaTps0;
  }
  
  private TxtInt criarCampoCorteDesaceleracao_IgnicaoSaidaTps50() {
    txtCorteDesaceleracao_IgnicaoSaidaTps50 = new TxtInt(2)
      .minMax(5, 65)
      .setIncrDescr(1)
      .format("#0")
     .fixedSignal()
      .setCampoMapa(MapaEnum.B3_CUT_OFF_RAMPA_IGN_SAIDA_TPS_50);
    return txtCorteDesaceleracao_IgnicaoSaidaTps50;
  }
  
  private ComboCampo criarComboCorteDesaceleracao_ETpsFechar() {
    cboCorteDesaceleracao_ETpsFechar = new ComboCampo();
    cboCorteDesaceleracao_ETpsFechar.setModel(new ComboCampoModel(new String[]{ 
      R.get("op.azul.auxiliares.fecharcompletamente.nao"), R.get("op.azul.auxiliares.fecharcompletamente.sim") 
    }));
    cboCorteDesaceleracao_ETpsFechar.setCampoMapa(MapaEnum.B1_INJ_AUX_CUT_OFF2_ETPS);
    return cboCorteDesaceleracao_ETpsFechar;
  }
  
  private CheckCampo criarCheckPulsarBicos_PelaTela() {
    chkPulsarBicos_PelaTela = new CheckCampo();
    chkPulsarBicos_PelaTela.setText(R.get("op.azul.auxiliares.pulsarbicospelatela"));
    chkPulsarBicos_PelaTela.setCampoMapa(MapaEnum.B1_FLAG_PULSAR_BICOS_TELA_LIG_DESLIG);
    // Both pulse checkboxes call tratarPulsarBicos, because the time and bank rows depend on the
    // two states together.
    chkPulsarBicos_PelaTela.addChangeListener(e -> tratarPulsarBicos());
    return chkPulsarBicos_PelaTela;
  }

  private CheckCampo criarCheckPulsarBicos_PulsarAutomatico() {
    chkPulsarBicos_PulsarAutomatico = new CheckCampo();
    chkPulsarBicos_PulsarAutomatico.setText(R.get("op.azul.auxiliares.pulsarautomatico"));
    chkPulsarBicos_PulsarAutomatico.setCampoMapa(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_LIG_DESLIG);
    chkPulsarBicos_PulsarAutomatico.addChangeListener(e -> tratarPulsarBicos());
    return chkPulsarBicos_PulsarAutomatico;
  }
  
  private TxtInt criarCampoPulsarBicos_InjetarAutoTemperatura() {
    // Accepts 0 to 100 in whole steps, and the pulse count below accepts 1 to 20.
    txtPulsarBicos_InjetarAutoTemperatura = new TxtInt(3)
      .minMax(0, 100)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_TEMP);
    return txtPulsarBicos_InjetarAutoTemperatura;
  }

  private TxtInt criarCampoPulsarBicos_InjetarAutoPulsos() {
    txtPulsarBicos_InjetarAutoPulsos = new TxtInt(2)
      .minMax(1, 20)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_PULSOS);
    return txtPulsarBicos_InjetarAutoPulsos;
  }
  
  private TxtInt criarCampoPulsarBicos_Tempo() {
    // Accepts 1 to 255 ms in whole steps.
    txtPulsarBicos_Tempo = new TxtInt(3)
      .minMax(1, 255)
      .setIncrDescr(1)
      .setCampoMapa(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS);
    return txtPulsarBicos_Tempo;
  }
  
  private ComboCampo criarComboPulsarBicos_Bancada()
  {
    cboPulsarBicos_Bancada = new ComboCampo();
    // Uses the same A+B, A, B model as the other bank combos, and is filtered in eventoCarregar.
    cboPulsarBicos_Bancada.setModel(new ComboCampoModel(new String[]{ "A+B", "A", "B" }));
    cboPulsarBicos_Bancada.setCampoMapa(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_BANCADAS);
    return cboPulsarBicos_Bancada;
  }
  
  /**
   * Garante que o motor quente não tenha valor maior que o motor frio
   */
  private void tratarCorteDesaceleracaoMotorQuente( ) {
    // Keeps hot rpm at or below cold rpm by lowering the hot value. Example: cold is edited from
    // 1800 to 1200 while hot is 1400, so hot becomes 1200.
    int motorFrio = txtCorteDesaceleracao_RotacaoMotorFrio.getValue();
    int motorQuente = txtCorteDesaceleracao_RotacaoMotorQuente.getValue();
    if ( motorQuente > motorFrio ) {
      motorQuente = motorFrio;
      // The hot field's own trigger is switched off during setValue, so this correction does not
      // run tratarCorteDesaceleracaoMotorFrio in turn. The finally block turns the trigger back on
      // even if setValue throws.
      txtCorteDesaceleracao_RotacaoMotorQuente.setExecutarGatilhoAlteracaoValores(false);
      try {
        txtCorteDesaceleracao_RotacaoMotorQuente.setValue(motorQuente);
      } finally {
        txtCorteDesaceleracao_RotacaoMotorQuente.setExecutarGatilhoAlteracaoValores(true);
      }
    }
  }
  
  /**
   * Runs after the end temperature changes and keeps the start strictly below the end by moving
   * the start. Example: start is 20 and end is lowered to 15, so start becomes 14. An end of at
   * least -9 keeps the result at or above the start minimum of -10.
   */
  private void tratarInjecaoGasolinaInicioTemperatura() {
    int inicioTemperatura = txtInjGasolina_InicioTemperatura.getValue();
    int fimTemperatura    = txtInjGasolina_FimTemperatura.getValue();
    if (inicioTemperatura >= fimTemperatura) {
      inicioTemperatura = fimTemperatura - 1;
      // The start field's trigger is suppressed so that this correction does not run
      // tratarInjecaoGasolinaFimTemperatura in response.
      txtInjGasolina_InicioTemperatura.setExecutarGatilhoAlteracaoValores(false);
      try {
        txtInjGasolina_InicioTemperatura.setValue(inicioTemperatura);
      } finally {
        txtInjGasolina_InicioTemperatura.setExecutarGatilhoAlteracaoValores(true);
      }
    }
  }
  
  /**
   * Runs after the start temperature changes and keeps the end strictly above the start. Example:
   * start is raised to 30 while end is 28, so end becomes 31. A start of at most 39 keeps the
   * result within the end maximum of 40.
   */
  private void tratarInjecaoGasolinaFimTemperatura() {
    int inicioTemperatura = txtInjGasolina_InicioTemperatura.getValue();
    int fimTemperatura    = txtInjGasolina_FimTemperatura.getValue();
    if (fimTemperatura <= inicioTemperatura) {
      fimTemperatura = inicioTemperatura + 1;
      // The end field's trigger is suppressed so that this correction does not run
      // tratarInjecaoGasolinaInicioTemperatura in response.
      txtInjGasolina_FimTemperatura.setExecutarGatilhoAlteracaoValores(false);
      try {
        txtInjGasolina_FimTemperatura.setValue(fimTemperatura);
      } finally {
        txtInjGasolina_FimTemperatura.setExecutarGatilhoAlteracaoValores(true);
      }
    }
  }
  
  /**
   * Garante que o motor frio não tenha valor menor que o motor quente
   */
  private void tratarCorteDesaceleracaoMotorFrio( ) {
    // Runs after the hot rpm changes and raises the cold rpm to equal it when the cold value is
    // lower. Example: hot is 1800 and cold is 1500, so cold becomes 1800. Both fields share 1000
    // to 2500, so the copied value stays in range.
    int motorFrio = txtCorteDesaceleracao_RotacaoMotorFrio.getValue();
    int motorQuente = txtCorteDesaceleracao_RotacaoMotorQuente.getValue();
    if ( motorFrio < motorQuente ) {
      motorFrio = motorQuente;
      // The cold field's trigger is suppressed so that this correction does not run
      // tratarCorteDesaceleracaoMotorQuente in response.
      txtCorteDesaceleracao_RotacaoMotorFrio.setExecutarGatilhoAlteracaoValores(false);
      try {
        txtCorteDesaceleracao_RotacaoMotorFrio.setValue(motorFrio);
      } finally {
        txtCorteDesaceleracao_RotacaoMotorFrio.setExecutarGatilhoAlteracaoValores(true);
      }
    }
  }
  
  /**
   * Converter o valor do PINJ Abertura AR Etps = Abertura do Ar / 10
   */
  private void tratarPopsBangsAberturaArEtps( ) {
    // Example: 37 becomes 3.7. Dividing by 10.0 keeps the fraction, whereas integer division would
    // give 3.
    int aberturaAr = txtCorteDesaceleracao_PopsBangs_AberturaAr.getValue();
    double aberturaArEtps = (aberturaAr / 10.0d );
    txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setValue(aberturaArEtps);
  }

  /**
   * Converter o valor do PINJ Abertura AR = Abertura AR Etps * 10
   */
  private void tratarPopsBangsAberturaAr() {
    // Math.round is needed because a value reached by repeated 0.1 steps can sit slightly below n
    // / 10. A plain cast of its product with 10 would then truncate to n - 1 instead of n.
    double aberturaArEtps = txtCorteDesaceleracao_PopsBangs_AberturaArEtps.getValue();
    int aberturaAr = (int) Math.round( (aberturaArEtps * 10) );
    txtCorteDesaceleracao_PopsBangs_AberturaAr.setValue(aberturaAr);
  }
  
  /**
   * Called from eventoCarregar. It reads the current and base map values of the integer opening
   * and seeds the decimal field with both after dividing by 10. Example: current 45 and base 30
   * give 4.5 and 3.0.
   */
  private void inicializarPopsBangsAberturaAr() {
    MotorMapa motorMapa      = MotorMapaFactory.getInstance();
    MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();

    // These casts require the maps to hold an Integer for this key. Another type throws
    // ClassCastException, and a null value throws NullPointerException when it is unboxed.
    int aberturaAr           = (Integer) motorMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);
    int aberturaArBased      = (Integer) motorBasedMapa.get(MapaEnum.B3_B1_INJ_AUX_CUT_OFF_POPS_BANGS_AR);
    
    double aberturaArEtps    = (aberturaAr / 10.0d );
    double aberturaArEtpsBased = (aberturaArBased / 10.0d );
    // The base value goes through setValorInicial and the current value through setValue, in that
    // order.
    txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setValorInicial(aberturaArEtpsBased);
    txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setValue(aberturaArEtps);
    
    // A module count of 0 shows the integer field. Any positive count shows the decimal field
    // instead, and a negative count would hide both.
    int qtdEtps = (Integer) motorMapa.get(MapaEnum.B2_MAPA_ETPS_QTDE_MODULOS);
    txtCorteDesaceleracao_PopsBangs_AberturaAr.setVisible(qtdEtps == 0);
    txtCorteDesaceleracao_PopsBangs_AberturaArEtps.setVisible(qtdEtps > 0);
  }

  @Override
  public void eventoAntesCarregarMapa() {
    // For FUEL_INJECT, POWER_INJECT and POWER_INJECT_LCD, the idle injection time uses two
    // decimals and a 0.01 step. Every other model gets three decimals and 0.001, the same as when
    // the field was created, and each branch ends with atualizar.
    MotorMapa motorMapa = MotorMapaFactory.getInstance();
    ModeloECU modeloECU = motorMapa.getModeloECU();
    switch (modeloECU) {
      case FUEL_INJECT:
      case POWER_INJECT:
      case POWER_INJECT_LCD:
        txtMarchaLentaTps_TempoInjecao
          .setCasasDecimais(2)
          .setIncrDescr(0.01)
          .format("0.00")
          .atualizar();
        break;
      default:
        txtMarchaLentaTps_TempoInjecao
          .setCasasDecimais(3)
          .setIncrDescr(0.001)
          .format("0.000")
          .atualizar();
        break;
    }
  }

  @Override
  public void eventoCarregar() {
    // Configurar combos de bancadas
    MotorMapa motorMapa = MotorMapaFactory.getInstance();
    // values()[...] treats the stored number as an ordinal, so a number outside the enum's range
    // throws ArrayIndexOutOfBoundsException. Every mode other than B_INDEPENDENTE filters the bank
    // combos.
    ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
    boolean filtrarBancada = (modoBancadaB != ModoBancadaBEnum.B_INDEPENDENTE);
    
    // All three bank combos get the same treatment. When filtering, the forced selection is also
    // written back through gravarValorMapa.
    tratarComboBancadaSimultanea(cboAuxiliarPartida_Bancada, filtrarBancada);
    tratarComboBancadaSimultanea(cboAceleracaoRapida_Bancada, filtrarBancada);
    tratarComboBancadaSimultanea(cboPulsarBicos_Bancada, filtrarBancada);
    
    // Configurar "Marcha Lenta por TPS"
    ModoOperacaoEnum modoOperacao 
      = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
    // Uses the same ordinal lookup for the operating mode. ASPIRADO_TPS disables the idle-by-TPS
    // checkbox, and every other mode enables it.
    if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
      chkMarchaLentaTps_Ativado.setEnabled(false);
    } else {
      chkMarchaLentaTps_Ativado.setEnabled(true);
    }
    
    // Visibility is recomputed from the loaded checkbox states and the map. The Pops and Bangs
    // panel is not touched here; it follows only its checkbox listener.
    tratarInjGasolina();
    tratarPulsarBicos();
    inicializarPopsBangsAberturaAr();
  }
  
  private void tratarInjGasolina() {
    MotorMapa motorMapa = MotorMapaFactory.getInstance();
    ModeloECU modeloECU = motorMapa.getModeloECU();
    // Only these three models show the on-screen gasoline-injector checkbox and its spacer, and
    // all other models hide both.
    boolean modeloSemTFT = modeloECU == ModeloECU.FUEL_INJECT
                        || modeloECU == ModeloECU.POWER_INJECT
                        || modeloECU == ModeloECU.POWER_INJECT_LCD;
    lblEspacosInjGasolinaPelaTela.setVisible(modeloSemTFT);
    chkInjGasolina_PelaTela.setVisible(modeloSemTFT);
    
    // All twelve label, field and unit components of the four rows, plus the four spacers, follow
    // the automatic checkbox.
    boolean ativado = chkInjGasolina_Ativada.isSelected();
    lblInjGasolina_InicioTemperatura.setVisible(ativado);
    txtInjGasolina_InicioTemperatura.setVisible(ativado);
    lblInjGasolina_InicioTemperaturaUnid.setVisible(ativado);
    lblInjGasolina_InicioTempo.setVisible(ativado);
    txtInjGasolina_InicioTempo.setVisible(ativado);
    lblInjGasolina_InicioTempoUnid.setVisible(ativado);
    lblInjGasolina_FimTemperatura.setVisible(ativado);
    txtInjGasolina_FimTemperatura.setVisible(ativado);
    lblInjGasolina_FimTemperaturaUnid.setVisible(ativado);
    lblInjGasolina_FimTempo.setVisible(ativado);
    txtInjGasolina_FimTempo.setVisible(ativado);
    lblInjGasolina_FimTempoUnid.setVisible(ativado);
    for (JLabel lbl : lblEspacosInjGasolina) {
      lbl.setVisible(ativado);
    }
  }

  private void tratarPulsarBicos() {
    // With neither box ticked, every row below the checkboxes is hidden. With only the on-screen
    // box ticked, the time and bank rows show. With the automatic box ticked, the temperature,
    // pulse-count and spacer rows show as well.
    boolean pulsarBicosTela       = chkPulsarBicos_PelaTela.isSelected();
    boolean pulsarBicosAutomatico = chkPulsarBicos_PulsarAutomatico.isSelected();
    
    lblPulsarBicos_InjetarAutoTemperatura.setVisible(pulsarBicosAutomatico);
    txtPulsarBicos_InjetarAutoTemperatura.setVisible(pulsarBicosAutomatico);
    lblPulsarBicos_InjetarAutoTemperaturaUnid.setVisible(pulsarBicosAutomatico);
    lblPulsarBicos_InjetarAutoPulsos.setVisible(pulsarBicosAutomatico);
    txtPulsarBicos_InjetarAutoPulsos.setVisible(pulsarBicosAutomatico);
    lblPulsarBicos_InjetarAutoPulsosUnid.setVisible(pulsarBicosAutomatico);
    lblEspacoPulsarBicos.setVisible(pulsarBicosAutomatico);
    lblPulsarBicos_Tempo.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
    txtPulsarBicos_Tempo.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
    lblPulsarBicos_TempoUnid.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
    lblPulsarBicos_Bancada.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
    cboPulsarBicos_Bancada.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
    lblPulsarBicos_BancadaUnid.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
  }
  
  public void tratarComboBancadaSimultanea(ComboCampo combo, boolean filtrar) {
    // Requires the combo's model to be a ComboCampoModel, as set by the criarCombo* factories; any
    // other model throws ClassCastException.
    ComboCampoModel model = (ComboCampoModel) combo.getModel();
    if (filtrar) {
      // Passes only index 1, which is A in the A+B, A, B arrays. The value is then set to 1 and
      // written to the map, so the stored bank matches the single remaining choice.
      model.filtrarEOrdenar(new int[]{ 1 });
      combo.setValue(1);
      combo.gravarValorMapa();
    } else {
      // When not filtering, all three indices 0, 1 and 2 are passed again, and the current value
      // is left as it is.
      model.filtrarEOrdenar(new int[]{ 0, 1, 2 });
    }
    // updateUI is called after the model contents change, on both branches.
    combo.updateUI();
  }
  
  public void tratarCamposPopsBangs() {
    // Shows the Pops and Bangs panel exactly while its checkbox is selected.
    boolean visivel = chkCorteDesaceleracao_PopsBangsAtivado.isSelected();
    panelCorteDesaceleracao_PopsBangs.setVisible(visivel);
  }
}
