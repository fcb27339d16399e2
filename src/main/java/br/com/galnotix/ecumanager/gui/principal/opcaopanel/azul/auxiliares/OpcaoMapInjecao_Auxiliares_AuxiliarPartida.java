/*
 * Builds and drives a Swing options page for starting-aid, petrol-injector and injector-pulsing
 * settings, laid out with a JGoodies DefaultFormBuilder on a five-column grid. criarPanelConteudo
 * creates the controls through the criar* helpers, each of which stores its control in a field and
 * ties it to one MapaEnum entry with setCampoMapa. Checkbox change listeners and eventoCarregar
 * call tratarInjGasolina and tratarPulsarBicos, which show or hide dependent rows based on the
 * current selections. eventoCarregar also reads the bank mode from the MotorMapaFactory instance
 * and narrows both bank combos when bank B is not independent. The two petrol-injector temperature
 * fields each correct the other, so the start temperature stays below the end temperature.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul.auxiliares;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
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
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Overrides criarPanelConteudo to supply the page body and eventoCarregar to re-apply bank
 * filtering and row visibility.
 */
public class OpcaoMapInjecao_Auxiliares_AuxiliarPartida extends PanelOpcao {

    /**
     * Starting-aid controls; each is assigned by its criar* helper during criarPanelConteudo, so
     * these fields stay null until that method has run.
     */
    private CheckCampo chkAuxiliarPartida_Ativado;
    private TxtDouble txtAuxiliarPartida_MotorFrio;
    private TxtDouble txtAuxiliarPartida_MotorQuente;
    private TxtInt txtAuxiliarPartida_AbaixoDe;
    private ComboCampo cboAuxiliarPartida_Bancada;
    private TxtInt txtAuxiliarPartida_EnriquecimentoPos_FrioCorrecao;
    private TxtInt txtAuxiliarPartida_EnriquecimentoPos_FrioTempo;
    private TxtInt txtAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao;
    private TxtInt txtAuxiliarPartida_EnriquecimentoPos_QuenteTempo;
    private TxtDouble txtAuxiliarPartida_CorrigirETps;
    private TxtInt txtAuxiliarPartida_ManterCorrecaoETps;

    /**
     * Petrol-injector controls; the two temperature fields are kept in order by the
     * tratarInjecaoGasolina*Temperatura handlers.
     */
    private CheckCampo chkInjGasolina_PelaTela;
    private CheckCampo chkInjGasolina_Ativada;
    private TxtInt txtInjGasolina_InicioTemperatura;
    private TxtDouble txtInjGasolina_InicioTempo;
    private TxtInt txtInjGasolina_FimTemperatura;
    private TxtDouble txtInjGasolina_FimTempo;

    /**
     * Injector-pulsing controls; the Frio, Quente and bank controls sit inside panelPulsarBicos
     * rather than in the main grid.
     */
    private CheckCampo chkPulsarBicos_PelaTela;
    private CheckCampo chkPulsarBicos_PulsarAutomatico;
    private TxtInt txtPulsarBicos_InjetarAutoTemperatura;
    private TxtInt txtPulsarBicos_InjetarAutoPulsos;
    private TxtInt txtPulsarBicos_Frio;
    private TxtInt txtPulsarBicos_Quente;
    private ComboCampo cboPulsarBicos_Bancada;

    /**
     * Nested panel from criarPanelPulsarBicos, kept so tratarPulsarBicos can hide it as one block.
     */
    private JPanel panelPulsarBicos;

    /**
     * Labels are held as fields so tratarInjGasolina can hide each label together with its field
     * and unit.
     */
    private JLabel lblInjGasolina_InicioTemperatura;
    private JLabel lblInjGasolina_InicioTemperaturaUnid;
    private JLabel lblInjGasolina_InicioTempo;
    private JLabel lblInjGasolina_InicioTempoUnid;
    private JLabel lblInjGasolina_FimTemperatura;
    private JLabel lblInjGasolina_FimTemperaturaUnid;
    private JLabel lblInjGasolina_FimTempo;
    private JLabel lblInjGasolina_FimTempoUnid;

    private JLabel lblEspacosInjGasolinaPelaTela;
    /**
     * Four 3-dlu spacer labels, one placed before each of the four petrol-injector value rows and
     * hidden together with those rows.
     */
    private JLabel[] lblEspacosInjGasolina;

    private JLabel lblPulsarBicos_InjetarAutoTemperatura;
    private JLabel lblPulsarBicos_InjetarAutoTemperaturaUnid;
    private JLabel lblPulsarBicos_InjetarAutoPulsos;
    private JLabel lblPulsarBicos_InjetarAutoPulsosUnid;

    /**
     * Spacer placed just above the nested pulsing panel; it is visible only while automatic
     * pulsing is ticked.
     */
    private JLabel lblEspacoPulsarBicos;

    /**
     * Column spec shared by the main grid and the nested pulsing panel: right-aligned label column
     * of 140, gap, field at preferred width, gap, then a 185dlu column. A row appended with a span
     * of 3 starts at column 3 and covers the field, the gap and the last column.
     */
    private final String LAYOUT_POSITION = "right:140, 4dlu, pref, 4dlu, 185dlu";

    public OpcaoMapInjecao_Auxiliares_AuxiliarPartida() {
        super(R.get("op.azul.auxiliares.auxiliarpartida.caminho"), R.get("op.azul.auxiliares.auxiliarpartida.title"), ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Each three-argument append puts the label, field and unit label in columns 1, 3 and 5,
        // in display order.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        //Auxiliar de partida
        builder.append("", criarCheckAuxiliarPartida_Ativado(), 3);
        builder.append(R.get("op.azul.auxiliares.rpmabaixode"), criarCampoAuxiliarPartida_AbaixoDe(), new JLabel("rpm"));
        builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoAuxiliarPartida_MotorFrio(), new JLabel("ms"));
        builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoAuxiliarPartida_MotorQuente(), new JLabel("ms"));
        builder.append(R.get("op.azul.auxiliares.acionarbancada"), criarComboAuxiliarPartida_Bancada(), new JLabel());
        // Titled separator built by criarPanelTitulo, spanning the field and last columns like the
        // checkboxes.
        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.enriquecimentopospartida")), 3);
        builder.append(R.get("op.azul.auxiliares.motorfrio"), criarCampoAuxiliarPartida_EnriquecimentoPos_FrioCorrecao(), new JLabel("%"));
        builder.append(R.get("op.azul.auxiliares.decaimento"), criarCampoAuxiliarPartida_EnriquecimentoPos_FrioTempo(), new JLabel("s"));
        builder.append(R.get("op.azul.auxiliares.motorquente"), criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao(), new JLabel("%"));
        builder.append(R.get("op.azul.auxiliares.decaimento"), criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteTempo(), new JLabel("s"));
        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.borboletaeletronica")), 3);
        builder.append(R.get("op.azul.auxiliares.corrigirabertura"), criarCampoAuxiiliarPartida_CorrigirETps(), new JLabel("%"));
        builder.append(R.get("op.azul.auxiliares.mantercorrecao"), criarCampoAuxiliarPartida_ManterETPS(), new JLabel("s"));

        //Injetor de gasolina
        lblInjGasolina_InicioTemperatura = new JLabel(R.get("op.azul.auxiliares.injgasolinaem"));
        // The petrol-injector labels are created here rather than inline in append because
        // tratarInjGasolina toggles their visibility later.
        lblInjGasolina_InicioTemperaturaUnid = new JLabel("ºC");
        lblInjGasolina_InicioTempo = new JLabel(R.get("op.azul.auxiliares.injgasolinainjetar"));
        lblInjGasolina_InicioTempoUnid = new JLabel("s");

        lblInjGasolina_FimTemperatura = new JLabel(R.get("op.azul.auxiliares.injgasolinafim"));
        lblInjGasolina_FimTemperaturaUnid = new JLabel("ºC");
        lblInjGasolina_FimTempo = new JLabel(R.get("op.azul.auxiliares.injgasolinainjetar"));
        lblInjGasolina_FimTempoUnid = new JLabel("s");

        // Spacers are created before their rows; getLabelMargin measures against the builder's
        // panel, which already exists at this point.
        lblEspacosInjGasolinaPelaTela = getLabelMargin(builder);
        lblEspacosInjGasolina = new JLabel[4];
        for (int i = 0; i < 4; i++) {
            lblEspacosInjGasolina[i] = getLabelMargin(builder);
        }

        // Injetor de gasolina
        builder.lineGapSize(Sizes.ZERO);
        // With the line gap at zero, this spacer row stands in for the gap above the petrol
        // section; tratarInjGasolina hides it together with the PelaTela checkbox.
        builder.append(lblEspacosInjGasolinaPelaTela);
        builder.nextRow();

        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.injetorgasolina")), 3);
        builder.append("", criarCheckInjGasolina_PelaTela(), 3);

        // The normal 3-dlu gap is used only for the Ativada row, then set back to zero so the
        // spacer labels supply the spacing between the value rows.
        builder.lineGapSize(Sizes.DLUX3);
        builder.append("", criarCheckInjGasolina_Ativada(), 3);

        builder.lineGapSize(Sizes.ZERO);
        // Each value row is preceded by its own spacer, so the spacing is tied to components that
        // tratarInjGasolina hides along with the rows.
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

        // Pulsar bicos
        builder.lineGapSize(Sizes.DLUX3);

        // The spacer is created here but appended only after the automatic rows, directly above
        // the nested panel.
        lblEspacoPulsarBicos = getLabelMargin(builder);
        // The automatic-pulsing labels are fields because tratarPulsarBicos hides them when
        // automatic pulsing is off.
        lblPulsarBicos_InjetarAutoTemperatura = new JLabel(R.get("op.azul.auxiliares.abaixode"));
        lblPulsarBicos_InjetarAutoTemperaturaUnid = new JLabel("ºC");
        lblPulsarBicos_InjetarAutoPulsos = new JLabel(R.get("op.azul.auxiliares.qtdpulsos"));
        lblPulsarBicos_InjetarAutoPulsosUnid = new JLabel("");

        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.pulsarinjetores")), 3);
        builder.append("", criarCheckPulsarBicos_PelaTela(), 3);
        builder.append("", criarCheckPulsarBicos_PulsarAutomatico(), 3);

        builder.append(lblPulsarBicos_InjetarAutoTemperatura, criarCampoPulsarBicos_InjetarAutoTemperatura(), lblPulsarBicos_InjetarAutoTemperaturaUnid);
        builder.append(lblPulsarBicos_InjetarAutoPulsos, criarCampoPulsarBicos_InjetarAutoPulsos(), lblPulsarBicos_InjetarAutoPulsosUnid);

        builder.lineGapSize(Sizes.ZERO);
        builder.append(lblEspacoPulsarBicos);
        builder.nextRow();

        // The nested panel spans all five columns; criarPanelPulsarBicos also stores it in
        // panelPulsarBicos.
        builder.append(criarPanelPulsarBicos(), 5);
        // The gap is restored to 3 dlu and the dialog border applied before the finished panel is
        // returned.
        builder.lineGapSize(Sizes.DLUX3);
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    /**
     * Returns an empty label whose preferred width and height both equal 3 horizontal dialog units
     * converted to pixels for the given builder's panel, so the spacer scales with that panel's
     * font.
     */
    private JLabel getLabelMargin(DefaultFormBuilder builder) {
        int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
        JLabel lbl = new JLabel();
        lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
        return lbl;
    }

    /**
     * Wraps a JGoodies title separator in a single growing-column panel, so it can be placed in
     * the outer grid as one spanning component.
     */
    private JPanel criarPanelTitulo(String texto) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:pref:grow"));
        builder.appendTitle(texto);
        return builder.getPanel();
    }

    // Auxiliar de partida
    private CheckCampo criarCheckAuxiliarPartida_Ativado() {
        // The starting-aid on/off checkbox has no listener; unlike the other sections, its rows
        // stay visible whatever its state.
        chkAuxiliarPartida_Ativado = new CheckCampo();
        chkAuxiliarPartida_Ativado.setText(R.get("op.azul.auxiliares.ativado"));
        chkAuxiliarPartida_Ativado.setCampoMapa(MapaEnum.B1_FLAG_PARTIDA_LIG_DESLIG);
        return chkAuxiliarPartida_Ativado;
    }

    private TxtDouble criarCampoAuxiliarPartida_MotorFrio() {
        // The cold and hot starting times share the same setup: 0 to 102.3 in 0.1 steps, shown
        // with two decimals.
        txtAuxiliarPartida_MotorFrio = new TxtDouble(3, 2).minMax(0, 102.3).setIncrDescr(0.1).format("0.00").fixedSignal()
                .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_TI_FRIO);
        return txtAuxiliarPartida_MotorFrio;
    }

    private TxtDouble criarCampoAuxiliarPartida_MotorQuente() {
        txtAuxiliarPartida_MotorQuente = new TxtDouble(3, 2).minMax(0, 102.3).setIncrDescr(0.1).format("0.00").fixedSignal()
                .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_TI_QUENTE);
        return txtAuxiliarPartida_MotorQuente;
    }

    private TxtInt criarCampoAuxiliarPartida_AbaixoDe() {
        // The RPM threshold is limited to 200..800 in steps of 10 and formatted with the #,##0
        // grouping pattern.
        txtAuxiliarPartida_AbaixoDe = new TxtInt(3).minMax(200, 800).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_RPM_MAX);
        return txtAuxiliarPartida_AbaixoDe;
    }

    private ComboCampo criarComboAuxiliarPartida_Bancada() {
        cboAuxiliarPartida_Bancada = new ComboCampo();
        // Options are indexed 0 = "A+B", 1 = "A", 2 = "B"; tratarComboBancadaSimultanea filters by
        // these indexes.
        cboAuxiliarPartida_Bancada.setModel(new ComboCampoModel(new String[]{"A+B", "A", "B"}));
        cboAuxiliarPartida_Bancada.setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA_BANCADAS);
        return cboAuxiliarPartida_Bancada;
    }

    private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_FrioCorrecao() {
        // Cold and hot post-start corrections both span 0..100 %, and their decay times both span
        // 0..60 s.
        txtAuxiliarPartida_EnriquecimentoPos_FrioCorrecao = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#0").fixedSignal()
                .setCampoMapa(MapaEnum.B2_PARTIDA_POS_FRIO_CORRECAO);
        return txtAuxiliarPartida_EnriquecimentoPos_FrioCorrecao;
    }

    private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_FrioTempo() {
        txtAuxiliarPartida_EnriquecimentoPos_FrioTempo = new TxtInt(2).minMax(0, 60).setIncrDescr(1).format("#0")
                .setCampoMapa(MapaEnum.B2_PARTIDA_POS_FRIO_TEMPO);
        return txtAuxiliarPartida_EnriquecimentoPos_FrioTempo;
    }

    private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao() {
        txtAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#0").fixedSignal()
                .setCampoMapa(MapaEnum.B2_PARTIDA_POS_QUENTE_CORRECAO);
        return txtAuxiliarPartida_EnriquecimentoPos_QuenteCorrecao;
    }

    private TxtInt criarCampoAuxiliarPartida_EnriquecimentoPos_QuenteTempo() {
        txtAuxiliarPartida_EnriquecimentoPos_QuenteTempo = new TxtInt(2).minMax(0, 60).setIncrDescr(1).format("#0")
                .setCampoMapa(MapaEnum.B2_PARTIDA_POS_QUENTE_TEMPO);
        return txtAuxiliarPartida_EnriquecimentoPos_QuenteTempo;
    }

    private TxtDouble criarCampoAuxiiliarPartida_CorrigirETps() {
        // Electronic throttle correction ranges 0..10 % in 0.5 steps.
        txtAuxiliarPartida_CorrigirETps = new TxtDouble(2, 1).minMax(0, 10.0).setIncrDescr(0.5).fixedSignal()
                .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS);
        return txtAuxiliarPartida_CorrigirETps;
    }

    private TxtInt criarCampoAuxiliarPartida_ManterETPS() {
        // The hold time starts at 1, unlike the other duration fields on this page, which accept
        // 0.
        txtAuxiliarPartida_ManterCorrecaoETps = new TxtInt(2).minMax(1, 10).setIncrDescr(1)
                .setCampoMapa(MapaEnum.B1_INJ_AUX_PARTIDA2_ETPS_TEMPO);
        return txtAuxiliarPartida_ManterCorrecaoETps;
    }

    // Injetor de gasolina
    private CheckCampo criarCheckInjGasolina_PelaTela() {
        // Visibility of this checkbox depends on the ECU model rather than on any other control;
        // see tratarInjGasolina.
        chkInjGasolina_PelaTela = new CheckCampo();
        chkInjGasolina_PelaTela.setText(R.get("op.azul.auxiliares.injgasolinapelatela"));
        chkInjGasolina_PelaTela.setCampoMapa(MapaEnum.B2_INJ_GASOLINA_TELA);
        return chkInjGasolina_PelaTela;
    }

    private CheckCampo criarCheckInjGasolina_Ativada() {
        chkInjGasolina_Ativada = new CheckCampo();
        chkInjGasolina_Ativada.setText(R.get("op.azul.auxiliares.injgasolinaautomatico"));
        chkInjGasolina_Ativada.setCampoMapa(MapaEnum.B1_FLAG_INJ_GASOLINA_LIG_DESLIG);
        // Every change re-runs tratarInjGasolina, which shows or hides the four value rows and
        // their spacers.
        chkInjGasolina_Ativada.addChangeListener((e) -> tratarInjGasolina());
        return chkInjGasolina_Ativada;
    }

    private TxtInt criarCampoInjGasolina_InicioTemperatura() {
        // Start temperature ranges -10..39 and end temperature -9..40, one degree apart at each
        // end, so any in-range value on one side leaves room for start < end on the other.
        txtInjGasolina_InicioTemperatura = new TxtInt(2).minMax(-10, 39).setIncrDescr(1).format("#0")
                .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPERATURA);
        txtInjGasolina_InicioTemperatura.setPausarNoZeroIncremento(false);
        // Editing the start temperature runs tratarInjecaoGasolinaFimTemperatura, which raises the
        // end when needed; the end field is wired the opposite way.
        txtInjGasolina_InicioTemperatura.setGatilhoAteracaoValor(this::tratarInjecaoGasolinaFimTemperatura);
        return txtInjGasolina_InicioTemperatura;
    }

    private TxtDouble criarCampoInjGasolina_InicioTempo() {
        // Start and end injection times both take 0..10 with one decimal and 0.1 steps.
        txtInjGasolina_InicioTempo = new TxtDouble(2, 1).minMax(0, 10.0).setIncrDescr(0.1).format("#0.0")
                .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_INICIO_TEMPO);
        return txtInjGasolina_InicioTempo;
    }

    private TxtInt criarCampoInjGasolina_FimTemperatura() {
        txtInjGasolina_FimTemperatura = new TxtInt(2).minMax(-9, 40).setIncrDescr(1).format("#0")
                .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPERATURA);
        txtInjGasolina_FimTemperatura.setPausarNoZeroIncremento(false);
        // Editing the end temperature runs tratarInjecaoGasolinaInicioTemperatura, which lowers
        // the start when needed.
        txtInjGasolina_FimTemperatura.setGatilhoAteracaoValor(this::tratarInjecaoGasolinaInicioTemperatura);
        return txtInjGasolina_FimTemperatura;
    }

    private TxtDouble criarCampoInjGasolina_FimTempo() {
        txtInjGasolina_FimTempo = new TxtDouble(2, 1).minMax(0, 10.0).setIncrDescr(0.1).format("#0.0")
                .setCampoMapa(MapaEnum.B2_INJ_GASOLINA_FIM_TEMPO);
        return txtInjGasolina_FimTempo;
    }

    // Pulsar bicos
    private CheckCampo criarCheckPulsarBicos_PelaTela() {
        // Both pulsing checkboxes call tratarPulsarBicos, because the nested panel depends on the
        // two of them together.
        chkPulsarBicos_PelaTela = new CheckCampo();
        chkPulsarBicos_PelaTela.setText(R.get("op.azul.auxiliares.pulsarbicospelatela"));
        chkPulsarBicos_PelaTela.setCampoMapa(MapaEnum.B1_FLAG_PULSAR_BICOS_TELA_LIG_DESLIG);
        chkPulsarBicos_PelaTela.addChangeListener((e) -> tratarPulsarBicos());
        return chkPulsarBicos_PelaTela;
    }

    private CheckCampo criarCheckPulsarBicos_PulsarAutomatico() {
        chkPulsarBicos_PulsarAutomatico = new CheckCampo();
        chkPulsarBicos_PulsarAutomatico.setText(R.get("op.azul.auxiliares.pulsarautomatico"));
        chkPulsarBicos_PulsarAutomatico.setCampoMapa(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_LIG_DESLIG);
        chkPulsarBicos_PulsarAutomatico.addChangeListener((e) -> tratarPulsarBicos());
        return chkPulsarBicos_PulsarAutomatico;
    }

    /**
     * Uses LAYOUT_POSITION like the outer grid; the empty label spanning all five columns adds a
     * blank row between the pulse times and the bank combo.
     */
    private JPanel criarPanelPulsarBicos() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
        builder.append("", criarPanelTitulo(R.get("op.azul.auxiliares.sep.tempocadapulso")), 3);
        builder.append(R.get("op.azul.auxiliares.frio"), criarCampoPulsarBicos_Frio(), new JLabel("ms"));
        builder.append(R.get("op.azul.auxiliares.quente"), criarCampoPulsarBicos_Quente(), new JLabel("ms"));
        builder.append(new JLabel(), 5);
        builder.append(R.get("op.azul.auxiliares.acionarbancada"), criarComboPulsarBicos_Bancada(), new JLabel());
        JPanel panel = builder.getPanel();
        this.panelPulsarBicos = panel;
        return panel;
    }

    private TxtInt criarCampoPulsarBicos_InjetarAutoTemperatura() {
        // The automatic-pulsing temperature threshold is 0..100 and the pulse count below is
        // 1..20.
        txtPulsarBicos_InjetarAutoTemperatura = new TxtInt(3).minMax(0, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_TEMP);
        return txtPulsarBicos_InjetarAutoTemperatura;
    }

    private TxtInt criarCampoPulsarBicos_InjetarAutoPulsos() {
        txtPulsarBicos_InjetarAutoPulsos = new TxtInt(2).minMax(1, 20).setIncrDescr(1).setCampoMapa(MapaEnum.B2_AUX_PARTIDA3_PULSAR_BICOS_AUTO_PULSOS);
        return txtPulsarBicos_InjetarAutoPulsos;
    }

    private TxtInt criarCampoPulsarBicos_Frio() {
        // The cold pulse time is limited to 1..254, while the hot one below goes up to 255.
        txtPulsarBicos_Frio = new TxtInt(3).minMax(1, 254).setIncrDescr(1).setCampoMapa(MapaEnum.B0_INJ_AUX_PULSAR_BICOS_FRIO_MS);
        return txtPulsarBicos_Frio;
    }

    private TxtInt criarCampoPulsarBicos_Quente() {
        txtPulsarBicos_Quente = new TxtInt(3).minMax(1, 255).setIncrDescr(1).setCampoMapa(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_QUENTE_MS);
        return txtPulsarBicos_Quente;
    }

    private ComboCampo criarComboPulsarBicos_Bancada() {
        cboPulsarBicos_Bancada = new ComboCampo();
        // Same index order as the starting-aid combo, so the same filtering in
        // tratarComboBancadaSimultanea applies to both.
        cboPulsarBicos_Bancada.setModel(new ComboCampoModel(new String[]{"A+B", "A", "B"}));
        cboPulsarBicos_Bancada.setCampoMapa(MapaEnum.B1_INJ_AUX_PULSAR_BICOS_BANCADAS);
        return cboPulsarBicos_Bancada;
    }

    /**
     * Runs after the end temperature changes. When start >= end, start is set to end - 1; for
     * example, end lowered to 15 with start at 20 gives start 14. The start field's trigger flag
     * is off around setValue and is turned back on in finally even if setValue throws, so this
     * correction does not start the start field's own handler.
     */
    private void tratarInjecaoGasolinaInicioTemperatura() {

        int inicioTemperatura = txtInjGasolina_InicioTemperatura.getValue();
        int fimTemperatura = txtInjGasolina_FimTemperatura.getValue();

        if (inicioTemperatura >= fimTemperatura) {
            inicioTemperatura = fimTemperatura - 1;
            txtInjGasolina_InicioTemperatura.setExecutarGatilhoAlteracaoValores(false);
            try {
                txtInjGasolina_InicioTemperatura.setValue(inicioTemperatura);
            } finally {
                txtInjGasolina_InicioTemperatura.setExecutarGatilhoAlteracaoValores(true);
            }
        }
    }

    /**
     * Mirror of the previous handler, run after the start temperature changes. When end <= start,
     * end becomes start + 1; for example, start raised to 25 with end at 22 gives end 26. Equal
     * values count as a conflict in both handlers, so they are pushed apart as well.
     */
    private void tratarInjecaoGasolinaFimTemperatura() {
        int inicioTemperatura = txtInjGasolina_InicioTemperatura.getValue();
        int fimTemperatura = txtInjGasolina_FimTemperatura.getValue();

        if (fimTemperatura <= inicioTemperatura) {
            fimTemperatura = inicioTemperatura + 1;
            txtInjGasolina_FimTemperatura.setExecutarGatilhoAlteracaoValores(false);
            try {
                txtInjGasolina_FimTemperatura.setValue(fimTemperatura);
            } finally {
                txtInjGasolina_FimTemperatura.setExecutarGatilhoAlteracaoValores(true);
            }
        }
    }

    /**
     * Needs criarPanelConteudo to have run, because each field used here is assigned there.
     * Re-applies bank filtering and both visibility rules from the current map value and checkbox
     * states.
     */
    @Override
    public void eventoCarregar() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();

        // The stored mode is cast to int and used as an index into ModoBancadaBEnum.values(), so
        // it must lie between 0 and the enum size minus one or an ArrayIndexOutOfBoundsException
        // is thrown. Any mode other than B_INDEPENDENTE turns filtering on.
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
        boolean filtrarBancada = (modoBancadaB != ModoBancadaBEnum.B_INDEPENDENTE);

        tratarComboBancadaSimultanea(cboAuxiliarPartida_Bancada, filtrarBancada);
        tratarComboBancadaSimultanea(cboPulsarBicos_Bancada, filtrarBancada);

        tratarInjGasolina();
        tratarPulsarBicos();
    }

    /**
     * The PelaTela checkbox and its spacer show only for the FUEL_INJECT, POWER_INJECT and
     * POWER_INJECT_LCD models. The four value rows, with their labels, units and spacers, follow
     * the Ativada checkbox. The MotorMapa is fetched on each call, so the model check uses
     * whatever instance the factory returns at that moment.
     */
    private void tratarInjGasolina() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModeloECU modeloECU = motorMapa.getModeloECU();
        boolean modeloSemTFT = (modeloECU == ModeloECU.FUEL_INJECT || modeloECU == ModeloECU.POWER_INJECT || modeloECU == ModeloECU.POWER_INJECT_LCD);

        lblEspacosInjGasolinaPelaTela.setVisible(modeloSemTFT);
        chkInjGasolina_PelaTela.setVisible(modeloSemTFT);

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

    /**
     * The automatic-pulsing rows and the spacer above the nested panel follow the automatic
     * checkbox alone, while the nested panel shows when either box is ticked. For example,
     * PelaTela on and automatic off shows the Frio/Quente/bank panel but hides the temperature and
     * pulse-count rows.
     */
    private void tratarPulsarBicos() {
        boolean pulsarBicosTela = chkPulsarBicos_PelaTela.isSelected();
        boolean pulsarBicosAutomatico = chkPulsarBicos_PulsarAutomatico.isSelected();

        lblPulsarBicos_InjetarAutoTemperatura.setVisible(pulsarBicosAutomatico);
        txtPulsarBicos_InjetarAutoTemperatura.setVisible(pulsarBicosAutomatico);
        lblPulsarBicos_InjetarAutoTemperaturaUnid.setVisible(pulsarBicosAutomatico);
        lblPulsarBicos_InjetarAutoPulsos.setVisible(pulsarBicosAutomatico);
        txtPulsarBicos_InjetarAutoPulsos.setVisible(pulsarBicosAutomatico);
        lblPulsarBicos_InjetarAutoPulsosUnid.setVisible(pulsarBicosAutomatico);

        lblEspacoPulsarBicos.setVisible(pulsarBicosAutomatico);

        panelPulsarBicos.setVisible(pulsarBicosAutomatico || pulsarBicosTela);
    }

    /**
     * When filtrar is true, the model is reduced to index 1 ("A" in both combos built here), the
     * combo is set to 1, and gravarValorMapa is called after that forced selection. Otherwise
     * indexes 0, 1 and 2 are restored. updateUI runs after either branch to refresh the combo's
     * look.
     */
    public void tratarComboBancadaSimultanea(ComboCampo combo, boolean filtrar) {
        ComboCampoModel model = (ComboCampoModel) combo.getModel();

        if (filtrar) {
            model.filtrarEOrdenar(new int[]{1});
            combo.setValue(1);
            combo.gravarValorMapa();
        } else {
            model.filtrarEOrdenar(new int[]{0, 1, 2});
        }

        combo.updateUI();
    }

}
