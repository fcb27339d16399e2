/*
 * Builds the settings panel that assigns a function to each ECU input wire and a pressure-sensor
 * type to each pressure function, then keeps that panel live. Each selectable combo is bound to an
 * ECU map field through setCampoMapa. eventoCarregar filters the option lists, applies the limits
 * of the ECU model and attaches change triggers that resolve conflicts between inputs. A
 * background thread started in criarPanelContent polls MotorMonitor and posts voltages or pulse
 * counters into a status label per input, until finalizarMonitoramento clears the flag.
 * criarPanelConteudo must run before eventoCarregar, because it creates every combo, label and
 * panel that the other methods read.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.SensorFaseVerificacao;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorEnum;
import br.com.galnotix.ecumanager.data.enuns.SensorRotacaoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoEntrada;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaConfigNivelCombustivel;
import br.com.galnotix.ecumanager.gui.principal.TelaConfigPullUp;
import br.com.galnotix.ecumanager.gui.principal.TelaConfigRotacaoAuxiliar;
import br.com.galnotix.ecumanager.gui.principal.TelaConfigVelocidadeRoda;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings option panel for input wiring and pressure sensors. It overrides the PanelOpcao hooks
 * criarPanelConteudo, which builds the content, and eventoCarregar, which refreshes it.
 */
public class OpcaoConfigMod_EntradasSensores extends PanelOpcao {

    /**
     * Wire-input combos, one per physical wire colour. The last four (LilasPreto, AzulPreto,
     * BrancoVermelho, Mangueira4mm) hold one fixed item and are not bound to a map field.
     */
    private ComboCampo cboEntrada_VerdeBranco;
    private ComboCampo cboEntrada_AzulBranco;
    private ComboCampo cboEntrada_VerdeVermelho;
    private ComboCampo cboEntrada_CinzaAmarelo;
    private ComboCampo cboEntrada_AmareloPreto;
    private ComboCampo cboEntrada_AmareloVerde;
    private ComboCampo cboEntrada_LilasBranco;
    private ComboCampo cboEntrada_LilasPreto;
    private ComboCampo cboEntrada_AzulPreto;
    private ComboCampo cboEntrada_BrancoVermelho;
    private ComboCampo cboEntrada_Mangueira4mm;

    /**
     * Small labels beside each sensor-type combo that show the wire image of the input currently
     * configured for that sensor, or a placeholder.
     */
    private JLabel lblIndicSensorPressaoOleo;
    private JLabel lblIndicSensorPressaoCombustivel;
    private JLabel lblIndicSensorPressaoContraPressao;
    private JLabel lblIndicSensorPressaoPressaoAuxiliar;
    private JLabel lblIndicSensorNivelCombustivel;
    private JLabel lblLabelSensorNivelCombustivel;

    /**
     * Image, text label and spacer of the CinzaAmarelo row, kept so tratarLimitacaoModeloEcu can
     * hide the whole row when the ECU is not a BOX_INJECT.
     */
    private JLabel lblImagem_CinzaAmarelo;
    private JLabel lblTexto_CinzaAmarelo;
    private JLabel lblMargin_CinzaAmarelo;

    private JLabel lblImagem_AmareloVerde;
    private JLabel lblTexto_AmareloVerde;
    private JLabel lblMargin_AmareloVerde;

    /**
     * Sensor-type combos bound to B1 map fields, plus the button that opens the fuel-level
     * configuration dialog.
     */
    private ComboCampo cboSensores_PressaoOleo;
    private ComboCampo cboSensores_PressaoCombustivel;
    private ComboCampo cboSensores_Contrapressao;
    private ComboCampo cboSensores_PressaoAuxiliar;
    private JButton botaoSensores_NivelCombustivel;

    /**
     * EntradaEnum and SensorEnum ordinals that each combo's model is filtered down to. The number
     * in opcoesEntradaN matches the map field B0/B2 input N, not the status slot number used by
     * lblEntradas.
     */
    private int[] opcoesSensores;

    private int[] opcoesEntrada1;
    private int[] opcoesEntrada2;
    private int[] opcoesEntrada3;
    private int[] opcoesEntrada4;
    private int[] opcoesEntrada5;
    private int[] opcoesEntrada6;
    private int[] opcoesEntrada7;

    /**
     * Function buttons and their wrapper panels, hidden by default and shown per selection by
     * tratarEntradaVelocidadeRodaRpmAux and tratarEntrada7PullUp.
     */
    private JButton botaoFuncoes_VerdeVermelho;
    private JButton botaoFuncoes_CinzaAmarelo;
    private JButton botaoFuncoes_AmareloVerde;
    private JPanel panelBotaoFuncoes_VerdeVermelho;
    private JPanel panelBotaoFuncoes_CinzaAmarelo;
    private JPanel panelBotaoFuncoes_AmareloVerde;
    private JPanel panelSensorNivelCombustivel;

    /**
     * Status labels and their combos, indexed by slot minus one. The slots are 1 VerdeBranco, 2
     * AzulBranco, 3 VerdeVermelho, 4 CinzaAmarelo, 5 AmareloPreto, 6 AmareloVerde, 7 LilasBranco,
     * 8 LilasPreto, 9 AzulPreto, 10 BrancoVermelho and 11 Mangueira4mm.
     */
    private JLabel[] lblEntradas;
    private ComboCampo[] cboEntradas;

    private JLabel[] lblSeparadorEntradas;
    private JLabel[] lblSeparadorSaidas;

    /**
     * Loop condition of the polling thread. It is set true just before the thread starts and set
     * false by finalizarMonitoramento.
     */
    private boolean monitorar;

    /**
     * Passes the localized breadcrumb path, the title and the violet colour to the PanelOpcao
     * base.
     */
    public OpcaoConfigMod_EntradasSensores() {
        super(R.get("op.violeta.entrdassaidas.caminho"), R.get("op.violeta.entrdassaidas.entrada.title"),
                ItemOpcaoCor.VIOLETA);
    }

    /**
     * Fills the option arrays, lays out the input rows and the sensor rows, then starts the
     * polling thread bound to the returned panel. The arrays and indicator labels must exist
     * before the builder calls below, because the criarCombo and criarPanel helpers read them.
     */
    @Override
    protected JPanel criarPanelConteudo() {
        // Six pressure-sensor models offered in each of the four pressure combos.
        opcoesSensores = new int[]{
                SensorEnum.SENSOR_10BAR_05_45.ordinal(),
                SensorEnum.SENSOR_10BAR_10_50.ordinal(),
                SensorEnum.SENSOR_11BAR_12_40.ordinal(),
                SensorEnum.SENSOR_12BAR_05_45.ordinal(),
                SensorEnum.SENSOR_12BAR_10_40.ordinal(),
                SensorEnum.SENSOR_17BAR_05_45.ordinal()
        };

        // Input 1 options: buttons, pressures and fuel level. Input 2 below uses the same list.
        opcoesEntrada1 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_ALS.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_PRESSAO_OLEO.ordinal(),
                EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal(),
                EntradaEnum.E_CONTRAPRESSAO.ordinal(),
                EntradaEnum.E_PRESSAO_AUX_1.ordinal(),
                EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
        };

        opcoesEntrada2 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_ALS.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_PRESSAO_OLEO.ordinal(),
                EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal(),
                EntradaEnum.E_CONTRAPRESSAO.ordinal(),
                EntradaEnum.E_PRESSAO_AUX_1.ordinal(),
                EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
        };

        // Input 3 options replace the pressure functions with wheel speed and auxiliary RPM.
        // E_SENSOR_FASE is absent here, so it only becomes selectable when
        // tratarEntrada3SensorFase enables it.
        opcoesEntrada3 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_ALS.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_VELOCIDADE_RODA.ordinal(),
                EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal(),
                EntradaEnum.E_RPM_AUX_1.ordinal()
        };

        // Input 4 options omit E_BOTAO_ALS but add the two analog lambda-probe functions.
        opcoesEntrada4 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_PRESSAO_OLEO.ordinal(),
                EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal(),
                EntradaEnum.E_CONTRAPRESSAO.ordinal(),
                EntradaEnum.E_PRESSAO_AUX_1.ordinal(),
                EntradaEnum.E_SONDA_NARROW_ANALOG.ordinal(),
                EntradaEnum.E_SONDA_WIDE_ANALOG.ordinal(),
                EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal(),
        };

        // Input 5 options add the air-temperature combinations, plain air temperature and oil
        // temperature.
        opcoesEntrada5 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_ALS.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_TEMP_AR_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_TEMP_AR_BURNOUT.ordinal(),
                EntradaEnum.E_TEMP_AR_NITRO.ordinal(),
                EntradaEnum.E_TEMP_AR_ALS.ordinal(),
                EntradaEnum.E_TEMP_AR_POWERSHIFT.ordinal(),
                EntradaEnum.E_TEMP_AR_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_TEMP_AR.ordinal(),
                EntradaEnum.E_TEMP_OLEO.ordinal(),
                EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
        };

        // Input 6 options are identical to input 3: counter-based functions, no pressures.
        opcoesEntrada6 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_ALS.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_VELOCIDADE_RODA.ordinal(),
                EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal(),
                EntradaEnum.E_RPM_AUX_1.ordinal()
        };

        // Input 7 options add oil temperature and cooler temperature to the pressure list.
        opcoesEntrada7 = new int[]{
                EntradaEnum.E_NAO_CONFIGURADA.ordinal(),
                EntradaEnum.E_BOTAO_CORTE.ordinal(),
                EntradaEnum.E_BOTAO_BURNOUT.ordinal(),
                EntradaEnum.E_BOTAO_NITRO.ordinal(),
                EntradaEnum.E_BOTAO_AR_CONDICIONADO.ordinal(),
                EntradaEnum.E_BOTAO_ALS.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT.ordinal(),
                EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal(),
                EntradaEnum.E_BOTAO_VALET.ordinal(),
                EntradaEnum.E_PRESSAO_OLEO.ordinal(),
                EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal(),
                EntradaEnum.E_CONTRAPRESSAO.ordinal(),
                EntradaEnum.E_PRESSAO_AUX_1.ordinal(),
                EntradaEnum.E_TEMP_OLEO.ordinal(),
                EntradaEnum.E_TEMP_COOLER.ordinal(),
                EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal()
        };

        // Eleven status slots. criarPanelEntrada fills them as each row is built, so their order
        // follows slot numbers, not layout order.
        lblEntradas = new JLabel[11];

        cboEntradas = new ComboCampo[11];

        // Created before the layout because the sensor rows append these same instances and
        // tratarIndicativosSensores later changes their icons.
        lblIndicSensorPressaoOleo = criarLabelIndicativoSensor();
        lblIndicSensorPressaoCombustivel = criarLabelIndicativoSensor();
        lblIndicSensorPressaoContraPressao = criarLabelIndicativoSensor();
        lblIndicSensorPressaoPressaoAuxiliar = criarLabelIndicativoSensor();
        lblIndicSensorNivelCombustivel = criarLabelIndicativoSensor();

        // Four columns: wire image, right-aligned caption, combo, and status/function panel,
        // separated by 4 dlu gaps.
        String pos = "pref, 4dlu, right:pref, 4dlu, pref, 4dlu, pref";

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(pos));

        // Each row below appends the wire image, then append(caption, combo, panel) fills the
        // other three columns and wraps to the next row.
        builder.appendSeparator(R.get("op.violeta.entrdassaidas.sep.configentradas"));

        builder.append(criarImagemFio("/images/fios/branco-vermelho.png"));
        // Java evaluates arguments left to right, so criarComboEntrada_BrancoVermelho assigns the
        // field before criarPanelEntrada reads it; swapping the two arguments would register a
        // null combo in slot 10.
        builder.append(R.get("op.violeta.entrdassaidas.entrada.brancovermelho"), criarComboEntrada_BrancoVermelho(),
                criarPanelEntrada(10, cboEntrada_BrancoVermelho));

        builder.append(criarImagemFio("/images/fios/verde-vermelho.png"));
        // Slot 3 gets a function button as well as a status label. criarPanelFuncoesEntrada reads
        // cboEntrada_VerdeVermelho, which the preceding argument has just assigned.
        builder.append(R.get("op.violeta.entrdassaidas.entrada.verdevermelho"), criarComboEntrada_VerdeVermelho(),
                criarPanelFuncoesEntrada(3));

        // With the line gap set to zero, a 3 dlu spacer label supplies the gap instead. That way
        // tratarLimitacaoModeloEcu can hide the spacer together with the row, and no empty gap is
        // left behind.
        builder.lineGapSize(Sizes.ZERO);
        builder.append(lblMargin_CinzaAmarelo = getLabelMargin(builder));
        builder.nextRow();
        builder.append(lblImagem_CinzaAmarelo = criarImagemFio("/images/fios/cinza-amarelo.png"));
        // This append overload returns the caption JLabel it creates, which is kept so the caption
        // can be hidden too.
        lblTexto_CinzaAmarelo = builder.append(R.get("op.violeta.entrdassaidas.entrada.cinzaamarelo"), criarComboEntrada_CinzaAmarelo(),
                criarPanelFuncoesEntrada(4));

        // Restores the normal 3 dlu gap for the following rows.
        builder.lineGapSize(Sizes.DLUX3);

        builder.append(criarImagemFio("/images/fios/verde-branco.png"));
        builder.append(R.get("op.violeta.entrdassaidas.entrada.verdebranco"), criarComboEntrada_VerdeBranco(),
                criarPanelEntrada(1, cboEntrada_VerdeBranco));

        builder.append(criarImagemFio("/images/fios/azul-branco.png"));
        builder.append(R.get("op.violeta.entrdassaidas.entrada.azulbranco"), criarComboEntrada_AzulBranco(),
                criarPanelEntrada(2, cboEntrada_AzulBranco));

        builder.append(criarImagemFio("/images/fios/amarelo-preto.png"));
        builder.append(R.get("op.violeta.entrdassaidas.entrada.amarelopreto"), criarComboEntrada_AmarelhoPreto(),
                criarPanelEntrada(5, cboEntrada_AmareloPreto));

        builder.lineGapSize(Sizes.ZERO);
        builder.append(lblMargin_AmareloVerde = getLabelMargin(builder));
        builder.nextRow();
        builder.append(lblImagem_AmareloVerde = criarImagemFio("/images/fios/amarelo-verde.png"));
        // AmareloVerde uses the pull-up button panel and status slot 6.
        lblTexto_AmareloVerde = builder.append(R.get("op.violeta.entrdassaidas.entrada.amareloverde"), criarComboEntrada_AmareloVerde(),
                criarPanelFuncoesEntrada7PullUp());

        builder.lineGapSize(Sizes.DLUX3);

        builder.append(criarImagemFio("/images/fios/lilas-branco.png"));
        builder.append(R.get("op.violeta.entrdassaidas.entrada.lilasbranco"), criarComboEntrada_LilasBranco(),
                criarPanelEntrada(7, cboEntrada_LilasBranco));

        builder.append(criarImagemFio("/images/fios/lilas-preto.png"));
        builder.append(R.get("op.violeta.entrdassaidas.entrada.lilaspreto"), criarComboEntrada_LilasPreto(),
                criarPanelEntrada(8, cboEntrada_LilasPreto));

        builder.append(criarImagemFio("/images/fios/azul-preto.png"));
        builder.append(R.get("op.violeta.entrdassaidas.entrada.azulpreto"), criarComboEntrada_AzulPreto(),
                criarPanelEntrada(9, cboEntrada_AzulPreto));

        builder.append(criarImagemFio("/images/fios/azul.png"));
        // Mangueira4mm is the fixed MAP-sensor row in slot 11.
        builder.append(R.get("op.violeta.entrdassaidas.entrada.mangueira4mm"), criarComboEntrada_Mangueira4mm(),
                criarPanelEntrada(11, cboEntrada_Mangueira4mm));

        builder.lineGapSize(Sizes.DLUX3);
        // Created as a component, not passed as a string, so the fuel-level caption can be hidden
        // for ECU models without that input.
        lblLabelSensorNivelCombustivel = new JLabel(R.get("op.violeta.entrdassaidas.nivelcombustivel"));

        builder.appendSeparator(R.get("op.violeta.entrdassaidas.sep.sensores"));

        builder.append(lblIndicSensorPressaoOleo);
        // The empty trailing JLabel fills the fourth column so each sensor row takes one full
        // line.
        builder.append(R.get("op.violeta.entrdassaidas.pressaooleo"), criarComboSensores_PressaoOleo(),
                new JLabel());
        builder.append(lblIndicSensorPressaoCombustivel);
        builder.append(R.get("op.violeta.entrdassaidas.pressaocombustivel"), criarComboSensores_PressaoCombustivel(),
                new JLabel());
        builder.append(lblIndicSensorPressaoContraPressao);
        builder.append(R.get("op.violeta.entrdassaidas.contrapressao"), criarComboSensores_Contrapressao(),
                new JLabel());
        builder.append(lblIndicSensorPressaoPressaoAuxiliar);
        builder.append(R.get("op.violeta.entrdassaidas.pressaoauxiliar"), criarComboSensores_PressaoAuxiliar(),
                new JLabel());
        builder.append(lblIndicSensorNivelCombustivel);
        builder.append(lblLabelSensorNivelCombustivel, criarPanelSensores_NivelCombustivel(),
                new JLabel());

        builder.border(Borders.DIALOG);

        JPanel panel = builder.getPanel();

        // Captured once, so the thread checks real-time mode on this instance for as long as it
        // runs.
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

        monitorar = true;

        // Polling loop. It refreshes about every 100 ms while the panel is displayable and the ECU
        // is in real-time mode, clears the labels every 1000 ms when not in real-time mode, and
        // releases the monitor every 1500 ms once the panel is no longer displayable.
        new Thread(() -> {
            // Remembers the last real-time state, so the sensor indicators are recomputed only on
            // a transition. procurarEntradasSensores includes the power-grip inputs only in
            // real-time mode.
            boolean estadoTempoRealAnterior = false;
            while (monitorar) {
                try {
                    MotorMonitor motorMonitor = MotorMonitor.getInstance();
                    // isDisplayable turns false once the panel leaves a displayable window
                    // hierarchy, which moves the loop to the idle branch.
                    if (panel.isDisplayable()) {
                        if (comunicadorEcu.isModoTempoReal()) {
                            if (!estadoTempoRealAnterior) {
                                tratarIndicativosSensores();
                                estadoTempoRealAnterior = true;
                            }
                            // Requests monitoring and faster counters on every pass, which
                            // re-establishes them if another screen stopped them in between.
                            motorMonitor.iniciarMonitoramento();
                            motorMonitor.setAcelerarContadores(true);
                            // Maps analog channels to status slots: ANALOG1 to slot 1 and ANALOG2
                            // to slot 2. Slots 5, 6 and 7 read ANALOG4, ANALOG7 and ANALOG5. Slots
                            // 8, 9 and 11 read the engine-temperature, TPS and MAP channels.
                            escreverTensaoEntrada(1, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_ANALOG1));
                            escreverTensaoEntrada(2, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_ANALOG2));
                            escreverTensaoEntrada(5, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_ANALOG4));
                            escreverTensaoEntrada(6, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_ANALOG7));
                            escreverTensaoEntrada(7, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_ANALOG5));
                            escreverTensaoEntrada(8, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_TEMP_MOTOR));
                            escreverTensaoEntrada(9, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_TPS));
                            escreverTensaoEntrada(11, (float) motorMonitor.get(MonitoramentoEnum.C1_AD_MAP));

                            // The configured rotation sensor is read from the map as a number and
                            // used as an enum index. An out-of-range value throws, which the catch
                            // below absorbs before the next pass.
                            SensorRotacaoEnum sensorRotacao = SensorRotacaoEnum.values()[(int) MotorMapaFactory
                                    .getInstance().get(MapaEnum.B0_CONFIG_LEITURA_ROTACAO)];

                            // Monitor values arrive as numbers that are cast to float and then
                            // truncated to int, so 12.9 pulses displays as 12.
                            int motorCrksnsPulsos = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_PULSOS_RPM));
                            int motorCrksnsSync = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_SINCRONISMOS_RPM));
                            int motorCrksnsProt = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_FILTRO_RPM));

                            // A DISTRIBUIDOR sensor shows only pulses and protection count. Every
                            // other sensor type also shows the synchronism count.
                            if (sensorRotacao == SensorRotacaoEnum.DISTRIBUIDOR) {
                                escreverValorEntrada(10, String.format(
                                        R.get("op.violeta.entrdassaidas.sensorrotaao.pulsosprotecao"),
                                        motorCrksnsPulsos, motorCrksnsProt));
                            } else {
                                escreverValorEntrada(10, String.format(
                                        R.get("op.violeta.entrdassaidas.sensorrotaao.pulsossincronismoprotecao"),
                                        motorCrksnsPulsos, motorCrksnsSync, motorCrksnsProt));
                            }

                            // Slots 3 and 4 can carry phase, wheel-speed or auxiliary-RPM
                            // functions, so their text depends on each combo's current selection.
                            ComboCampo[] cboEspecial = {cboEntrada_VerdeVermelho, cboEntrada_CinzaAmarelo};
                            int[] posEntrada = {3, 4};

                            for (int i = 0; i < cboEspecial.length; i++) {
                                EntradaEnum valorEntrada = EntradaEnum.values()[cboEspecial[i].getValue()];
                                if (valorEntrada == EntradaEnum.E_SENSOR_FASE) {
                                    int sensorFasePulsos = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_PULSOS_FASE));
                                    int sensorFaseSync = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_SINCRONISMOS_FASE));
                                    int sensorFaseProt = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_FILTRO_FASE));
                                    escreverValorEntrada(posEntrada[i], String.format(
                                            R.get("op.violeta.entrdassaidas.sensorfase.pulsossincronismoprotecao"),
                                            sensorFasePulsos, sensorFaseSync, sensorFaseProt));
                                } else if (valorEntrada == EntradaEnum.E_VELOCIDADE_RODA || valorEntrada == EntradaEnum.E_VELOCIDADE_RODA_2STEP) {
                                    int velocidadeRodaPulsos = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_PULSOS_VELOCIDADE_RODA));
                                    float velocidadeRodaKmhArrasto = (float) motorMonitor.get(MonitoramentoEnum.F1_KM_H_RODA_ARRASTO);
                                    float velocidadeRodaDistanciaPercorrida = (float) motorMonitor.get(MonitoramentoEnum.F1_DISTANCIA_PERCORRIDA);
                                    escreverValorEntrada(posEntrada[i], String.format(
                                            R.get("op.violeta.entrdassaidas.velociaderoda.pulsos"),
                                            velocidadeRodaPulsos, velocidadeRodaKmhArrasto, velocidadeRodaDistanciaPercorrida));
                                } else if (valorEntrada == EntradaEnum.E_RPM_AUX_1) {
                                    int rotacaoAuxPulsos = (int) ((float) motorMonitor.get(MonitoramentoEnum.C1_CONTADOR_PULSOS_RPM_AUX));
                                    int rotacaoAuxRpm = (int) ((float) motorMonitor.get(MonitoramentoEnum.F1_RPM_AUX));
                                    escreverValorEntrada(posEntrada[i], String.format(
                                            R.get("op.violeta.entrdassaidas.rpmaux.pulsos"),
                                            rotacaoAuxPulsos, rotacaoAuxRpm));
                                } else {
                                    // When no counter function is selected, the slot falls back to
                                    // its analog voltage: ANALOG3 for VerdeVermelho and ANALOG6
                                    // for CinzaAmarelo.
                                    MonitoramentoEnum campoMonitoramento;
                                    if (i == 0) {
                                        campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG3;
                                    } else {
                                        campoMonitoramento = MonitoramentoEnum.C1_AD_ANALOG6;
                                    }
                                    escreverTensaoEntrada(posEntrada[i],
                                            (float) motorMonitor.get(campoMonitoramento));
                                }
                            }
                            Thread.sleep(100);
                        } else {
                            // Leaving real-time mode drops the power-grip inputs from the
                            // indicators, so they are refreshed once.
                            if (estadoTempoRealAnterior) {
                                tratarIndicativosSensores();
                                estadoTempoRealAnterior = false;
                            }
                            // Clears every status label so stale voltages do not stay on screen
                            // while the ECU is offline.
                            limparTensaoEntrada();
                            Thread.sleep(1000);
                        }
                    } else {
                        // The panel is gone, so counter acceleration stops. Monitoring itself ends
                        // only if the main screen is not using it.
                        motorMonitor.setAcelerarContadores(false);
                        if (!TelaPrincipal.instance.isProcessaMonitoramento()) {
                            motorMonitor.finalizarMonitoramento();
                        }
                        Thread.sleep(1500);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Waits 1.5 s after any failure so a repeating error does not turn the loop
                    // into a busy spin.
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        return panel;
    }

    /**
     * A spacer whose preferred width and height are both 3 horizontal dialog units converted to
     * pixels for the builder's panel. If 3 dlu converts to 5 pixels, the label prefers 5 by 5.
     */
    private JLabel getLabelMargin(DefaultFormBuilder builder) {
        int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
        JLabel lbl = new JLabel();
        lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
        return lbl;
    }

    /**
     * Called when the option is loaded. It re-filters the bound combos, handles the fixed phase
     * sensor, then disables items for the ECU model. The change triggers are attached only after
     * those programmatic setValue calls. Indicators, combo repaint and function-button visibility
     * are refreshed last.
     */
    @Override
    public void eventoCarregar() {
        filtraComboLista(cboEntrada_VerdeBranco, opcoesEntrada1);
        filtraComboLista(cboEntrada_AzulBranco, opcoesEntrada2);
        filtraComboLista(cboEntrada_VerdeVermelho, opcoesEntrada3);
        filtraComboLista(cboEntrada_CinzaAmarelo, opcoesEntrada6);
        filtraComboLista(cboEntrada_AmareloPreto, opcoesEntrada4);
        filtraComboLista(cboEntrada_AmareloVerde, opcoesEntrada7);
        filtraComboLista(cboEntrada_LilasBranco, opcoesEntrada5);
        // Runs after the VerdeVermelho filter above, because in the fixed-phase case it disables
        // every item except E_SENSOR_FASE on the filtered model.
        tratarEntrada3SensorFase();

        tratarLimitacaoModeloEcu();

        vincularEventoEntrada(cboEntrada_VerdeBranco);
        vincularEventoEntrada(cboEntrada_AzulBranco);
        vincularEventoEntrada(cboEntrada_VerdeVermelho);
        vincularEventoEntrada(cboEntrada_CinzaAmarelo);
        vincularEventoEntrada(cboEntrada_AmareloPreto);
        vincularEventoEntrada(cboEntrada_AmareloVerde);
        vincularEventoEntrada(cboEntrada_LilasBranco);

        tratarIndicativosSensores();

        // Walks the whole panel tree and calls updateUI on each ComboCampo so the combos repaint
        // with their new enabled items.
        executarAtualizacaoCombos(getPanel());

        tratarEntradaVelocidadeRodaRpmAux(cboEntrada_VerdeVermelho);
        tratarEntradaVelocidadeRodaRpmAux(cboEntrada_CinzaAmarelo);

        tratarEntrada7PullUp();
    }

    /**
     * Depth-first recursion over nested containers. Components that are not JComponents are
     * skipped, and a container with no children ends that branch.
     */
    private void executarAtualizacaoCombos(JComponent container) {
        Component[] components = container.getComponents();
        if (components.length == 0) {
            return;
        }
        for (Component component : components) {
            if (component instanceof ComboCampo) {
                ComboCampo combo = (ComboCampo) component;
                combo.updateUI();
            } else if (component instanceof JComponent) {
                executarAtualizacaoCombos((JComponent) component);
            }
        }
    }

    /**
     * Posts to the Swing event thread. A voltage of 2.5 renders as a bold 2.50 Volts, four
     * non-breaking spaces, then the bracketed monitored value from getValorMonitoramento.
     */
    private void escreverTensaoEntrada(int nEntrada, float tensao) {
        SwingUtilities.invokeLater(
                () -> lblEntradas[nEntrada - 1].setText(String.format("<html><b>%.02f Volts</b>&nbsp&nbsp&nbsp&nbsp%s</html>",
                        tensao, getValorMonitoramento(nEntrada))));
    }

    /**
     * Same layout as escreverTensaoEntrada, with free text in bold instead of a formatted voltage.
     */
    private void escreverValorEntrada(int nEntrada, String texto) {
        SwingUtilities.invokeLater(
                () -> lblEntradas[nEntrada - 1].setText(String.format("<html><b>%s</b>&nbsp&nbsp&nbsp&nbsp%s</html>", texto,
                        getValorMonitoramento(nEntrada))));
    }

    /**
     * Runs on the event thread inside the posted lambda. Slots 8 to 11 are fixed sensors. Slots 1
     * to 7 look up the function currently selected in their combo, so the value always follows the
     * live selection.
     */
    private String getValorMonitoramento(int nEntrada) {
        EntradaEnum entrada;
        switch (nEntrada) {
            case 8:
                entrada = EntradaEnum.E_TEMP_MOTOR;
                break;
            case 9:
                entrada = EntradaEnum.E_TPS;
                break;
            case 10:
                entrada = EntradaEnum.E_SENSOR_RPM_MOTOR;
                break;
            case 11:
                entrada = EntradaEnum.E_MAP;
                break;
            default:
                ComboCampo cbo = cboEntradas[nEntrada - 1];
                entrada = EntradaEnum.values()[cbo.getValue()];
                break;
        }
        MonitoramentoEntrada monitoramentoEntrada = MonitoramentoEntrada.getInstance();
        String retorno = monitoramentoEntrada.getValor(entrada);
        String desconectado = R.get("op.violeta.entrdassaidas.desconectado");
        // Every occurrence of the localized disconnected text is wrapped in a red font tag so the
        // HTML label highlights it.
        retorno = StringUtils.replace(retorno, desconectado, String.format("<font color='red'>%s</font>", desconectado));

        // Blank or whitespace-only values produce no brackets, so an unconfigured input shows only
        // its voltage.
        if (retorno.trim().isEmpty()) {
            return "";
        }

        return "[" + retorno + "]";
    }

    /**
     * Posts one clear per slot, covering all eleven labels, hidden ones included.
     */
    private void limparTensaoEntrada() {
        for (int i = 0; i < lblEntradas.length; i++) {
            // Copies the loop index into an effectively final local so the lambda can capture it.
            int finalI = i;
            SwingUtilities.invokeLater(() -> lblEntradas[finalI].setText(""));
        }
    }

    /**
     * Registers the status label and its combo in slot nEntrada, which must be 1 to 11. The
     * returned panel holds only the label; the combo is placed by the caller.
     */
    private JPanel criarPanelEntrada(int nEntrada, ComboCampo cbo) {
        JLabel lbl = new JLabel("");
        lblEntradas[nEntrada - 1] = lbl;
        cboEntradas[nEntrada - 1] = cbo;
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
        builder.append(lbl);
        return builder.getPanel();
    }

    /**
     * Only slots 3 and 4 select a combo; the switch leaves cbo null for any other number. The
     * layout places the function button panel and the status label side by side with no gap.
     */
    private JPanel criarPanelFuncoesEntrada(int nEntrada) {
        ComboCampo cbo = null;
        switch (nEntrada) {
            case 3:
                cbo = cboEntrada_VerdeVermelho;
                break;
            case 4:
                cbo = cboEntrada_CinzaAmarelo;
                break;
        }
        // The button panel carries its own trailing 4 dlu column, so hiding the panel also removes
        // the space after the button.
        JPanel panelBotao = criarPanelBotaoFuncao(criarBotaoFuncoesVelocidadeRodaRpmAux(cbo));
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(panelBotao);
        builder.append(criarPanelEntrada(nEntrada, cbo));
        // The wrapper panel is stored per slot so tratarEntradaVelocidadeRodaRpmAux can toggle it
        // along with the button.
        switch (nEntrada) {
            case 3:
                panelBotaoFuncoes_VerdeVermelho = panelBotao;
                break;
            case 4:
                panelBotaoFuncoes_CinzaAmarelo = panelBotao;
                break;
        }
        return builder.getPanel();
    }

    /**
     * Hidden until a wheel-speed or auxiliary-RPM function is selected. The listener reads the
     * combo when clicked, so it opens the dialog that matches the current selection and does
     * nothing for other values.
     */
    private JButton criarBotaoFuncoesVelocidadeRodaRpmAux(ComboCampo cbo) {
        JButton botao = new JButton();
        botao.setVisible(false);
        botao.setIcon(new ImageIcon(getClass().getResource("/images/velocidaderoda.png")));
        botao.setText(R.get("op.violeta.entrdassaidas.entrada.verdevermelho.botaoconfigurar"));
        botao.addActionListener((ActionEvent e) -> {
            int valor = cbo.getValue();
            EntradaEnum valorEnum = EntradaEnum.values()[valor];
            switch (valorEnum) {
                case E_VELOCIDADE_RODA:
                case E_VELOCIDADE_RODA_2STEP:
                    // Opening is deferred with invokeLater so the dialog is built after the click
                    // event finishes.
                    SwingUtilities.invokeLater(this::abrirTelaVelocidadeRoda);
                    break;
                case E_RPM_AUX_1:
                    SwingUtilities.invokeLater(this::abrirTelaRotacaoAuxiliar);
                    break;
            }
        });
        // Stored by combo identity: any combo other than VerdeVermelho is recorded as the
        // CinzaAmarelo button.
        if (cbo == cboEntrada_VerdeVermelho) {
            botaoFuncoes_VerdeVermelho = botao;
        } else {
            botaoFuncoes_CinzaAmarelo = botao;
        }
        return botao;
    }

    /**
     * Pull-up button and status label for AmareloVerde, which is status slot 6 although its map
     * field is input 7.
     */
    private JPanel criarPanelFuncoesEntrada7PullUp() {
        panelBotaoFuncoes_AmareloVerde = criarPanelBotaoFuncao(criarBotaoConfigurarPullUp());
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref"));
        builder.append(panelBotaoFuncoes_AmareloVerde);
        builder.append(criarPanelEntrada(6, cboEntrada_AmareloVerde));
        return builder.getPanel();
    }

    /**
     * Reuses the configure icon and caption of the other function buttons. It starts hidden, and
     * tratarEntrada7PullUp decides when it shows.
     */
    private JButton criarBotaoConfigurarPullUp() {
        JButton botao = new JButton();
        botao.setVisible(false);
        botao.setIcon(new ImageIcon(getClass().getResource("/images/velocidaderoda.png")));
        botao.setText(R.get("op.violeta.entrdassaidas.entrada.verdevermelho.botaoconfigurar"));
        botao.addActionListener((ActionEvent e) -> SwingUtilities.invokeLater(this::abrirTelaConfigurarPullUp));
        botaoFuncoes_AmareloVerde = botao;
        return botao;
    }

    /**
     * Returned hidden. The button and its panel are shown and hidden together.
     */
    private JPanel criarPanelBotaoFuncao(JButton botao) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu"));
        builder.append(botao);
        JPanel panel = builder.getPanel();
        panel.setVisible(false);
        return panel;
    }

    /**
     * For each pressure function and fuel level, finds the wire configured for it and shows that
     * wire's image beside the matching sensor row.
     */
    private void tratarIndicativosSensores() {
        String pressaoOleo = procurarEntradasSensores(EntradaEnum.E_PRESSAO_OLEO.ordinal());
        String pressaoCombustivel = procurarEntradasSensores(EntradaEnum.E_PRESSAO_COMBUSTIVEL.ordinal());
        String contraPressao = procurarEntradasSensores(EntradaEnum.E_CONTRAPRESSAO.ordinal());
        String pressaoAuxiliar = procurarEntradasSensores(EntradaEnum.E_PRESSAO_AUX_1.ordinal());
        String nivelCombustivel = procurarEntradasSensores(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal());

        mudarFiguraSensor(lblIndicSensorPressaoOleo, pressaoOleo);
        mudarFiguraSensor(lblIndicSensorPressaoCombustivel, pressaoCombustivel);
        mudarFiguraSensor(lblIndicSensorPressaoContraPressao, contraPressao);
        mudarFiguraSensor(lblIndicSensorPressaoPressaoAuxiliar, pressaoAuxiliar);
        mudarFiguraSensor(lblIndicSensorNivelCombustivel, nivelCombustivel);
    }

    /**
     * Returns the image path of the first input whose configured value equals valor, or an empty
     * string if none does. The seven main inputs are checked before the eight power-grip inputs.
     * If inputs 2 and 5 both hold oil pressure, the azul-branco image wins.
     */
    private String procurarEntradasSensores(int valor) {
        String retorno = ("");
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        MotorMapa motorMapaPowerGrip = MotorMapaPowerGripFactory.getInstance();
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

        int entrada1 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_1);
        int entrada2 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_2);
        int entrada3 = (int) motorMapa.get(MapaEnum.B0_CONFIG_ENTRADA_3);
        int entrada4 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_4);
        int entrada5 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_5);
        int entrada6 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_6);
        int entrada7 = (int) motorMapa.get(MapaEnum.B2_ENTRADAS_7);

        //Valor não preenchido caso não esteja conectado ao ecuManager
        int pgEntrada1 = -1;
        int pgEntrada2 = -1;
        int pgEntrada3 = -1;
        int pgEntrada4 = -1;
        int pgEntrada5 = -1;
        int pgEntrada6 = -1;
        int pgEntrada7 = -1;
        int pgEntrada8 = -1;

        // Outside real-time mode the power-grip entries stay at -1. Enum ordinals start at 0, so
        // -1 never equals valor.
        if (comunicadorEcu.isModoTempoReal()) {
            pgEntrada1 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1);
            pgEntrada2 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2);
            pgEntrada3 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3);
            pgEntrada4 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4);
            pgEntrada5 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5);
            pgEntrada6 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6);
            pgEntrada7 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7);
            pgEntrada8 = (int) motorMapaPowerGrip.get(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8);
        }

        if (entrada1 == valor) {
            retorno = ("/images/fios/verde-branco.png");
        } else if (entrada2 == valor) {
            retorno = ("/images/fios/azul-branco.png");
        } else if (entrada3 == valor) {
            retorno = ("/images/fios/verde-vermelho.png");
        } else if (entrada4 == valor) {
            retorno = ("/images/fios/amarelo-preto.png");
        } else if (entrada5 == valor) {
            retorno = ("/images/fios/lilas-branco.png");
        } else if (entrada6 == valor) {
            retorno = ("/images/fios/cinza-amarelo.png");
        } else if (entrada7 == valor) {
            retorno = ("/images/fios/amarelo-verde.png");
        } else if (pgEntrada1 == valor) {
            retorno = ("/images/fios/cinza-branco.png");
        } else if (pgEntrada2 == valor) {
            retorno = ("/images/fios/cinza-azul.png");
        } else if (pgEntrada3 == valor) {
            retorno = ("/images/fios/laranja-branco.png");
        } else if (pgEntrada4 == valor) {
            retorno = ("/images/fios/rosa-preto.png");
        } else if (pgEntrada5 == valor) {
            retorno = ("/images/fios/branco-azul.png");
        } else if (pgEntrada6 == valor) {
            retorno = ("/images/fios/branco-verde.png");
        } else if (pgEntrada7 == valor) {
            retorno = ("/images/fios/cinza-verde.png");
        } else if (pgEntrada8 == valor) {
            retorno = ("/images/fios/cinza-vermelho.png");
        }

        return retorno;
    }

    /**
     * An empty path shows the placeholder icon with a fixed prompt in dark gray. Otherwise the
     * text is cleared and the wire image is shown.
     */
    private void mudarFiguraSensor(JLabel label, String figura) {
        if (figura.equals(("")) == true) {
            label.setText("Configure uma entrada");
            label.setForeground(Color.DARK_GRAY);
            label.setIcon(new ImageIcon(getClass().getResource("/images/sem_entrada.png")));
        } else {
            label.setText("");
            label.setIcon(new ImageIcon(getClass().getResource(figura)));
        }
    }

    /**
     * On every value change: first the conflicts with other inputs are resolved, then the function
     * button for that wire is updated, then all sensor indicators are recomputed from the map
     * values.
     */
    private void vincularEventoEntrada(ComboCampo combo) {
        combo.setGatilhoAteracaoValor(() -> {
            tratarEscolherItemEntradas(combo);
            if (combo == cboEntrada_VerdeVermelho || combo == cboEntrada_CinzaAmarelo) {
                tratarEntradaVelocidadeRodaRpmAux(combo);
            } else if (combo == cboEntrada_AmareloVerde) {
                tratarEntrada7PullUp();
            }
            tratarIndicativosSensores();
        });
    }

    /**
     * When SensorFaseVerificacao reports a phase sensor is required, input 3 is locked to
     * E_SENSOR_FASE by disabling every other item. Otherwise the normal list is restored, and a
     * leftover E_SENSOR_FASE value is reset, because that item is not in opcoesEntrada3.
     */
    private void tratarEntrada3SensorFase() {
        boolean sensorFaseFixo = SensorFaseVerificacao.verificarNecessidade();
        if (sensorFaseFixo) {
            ComboCampoModel model = (ComboCampoModel) cboEntrada_VerdeVermelho.getModel();
            int qtdItens = model.getQtdItens();
            for (int i = 0; i < qtdItens; i++) {
                if (i == EntradaEnum.E_SENSOR_FASE.ordinal()) {
                    model.enableItem(i);
                } else {
                    model.disableItem(i);
                }
                // Forces the selection onto the only enabled item. The call repeats on each pass
                // of the loop with the same value.
                cboEntrada_VerdeVermelho.setValue(EntradaEnum.E_SENSOR_FASE.ordinal());
            }
        } else {
            filtraComboLista(cboEntrada_VerdeVermelho, opcoesEntrada3);
            if (cboEntrada_VerdeVermelho.getValue() == EntradaEnum.E_SENSOR_FASE.ordinal()) {
                cboEntrada_VerdeVermelho.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            }
        }
    }

    /**
     * Shows or hides the function button of slot 3 or slot 4 according to the selected function.
     * The CinzaAmarelo row exists only on BOX_INJECT, so on other models its button is hidden
     * straight away.
     */
    private void tratarEntradaVelocidadeRodaRpmAux(ComboCampo cbo) {
        JButton botaoFuncao;
        JPanel panelFuncao;
        if (cbo == cboEntrada_VerdeVermelho) {
            botaoFuncao = botaoFuncoes_VerdeVermelho;
            panelFuncao = panelBotaoFuncoes_VerdeVermelho;
        } else {
            botaoFuncao = botaoFuncoes_CinzaAmarelo;
            panelFuncao = panelBotaoFuncoes_CinzaAmarelo;
        }

        boolean ecuBoxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;
        if (cbo == cboEntrada_CinzaAmarelo && !ecuBoxInject) {
            botaoFuncao.setVisible(false);
            panelFuncao.setVisible(false);
            return;
        }

        // The combo value is an EntradaEnum ordinal, because every bound combo's model is built
        // from EntradaEnum.opcaoEntrada.
        int valor = cbo.getValue();
        EntradaEnum valorEnum = EntradaEnum.values()[valor];
        String textoDica;
        boolean mostrar;
        switch (valorEnum) {
            case E_VELOCIDADE_RODA:
            case E_VELOCIDADE_RODA_2STEP:
                textoDica = R.get("op.violeta.entrdassaidas.entrada.verdevermelho.botaoconfigurar_tipvelocidaderoda");
                mostrar = true;
                break;
            case E_RPM_AUX_1:
                textoDica = R.get("op.violeta.entrdassaidas.entrada.verdevermelho.botaoconfigurar_tiprpmaux");
                mostrar = true;
                break;
            default:
                textoDica = ("");
                mostrar = false;
                break;
        }

        // Visibility changes are posted to the event thread. The tooltip is only set when the
        // button is shown, so a hidden button keeps its previous tooltip.
        SwingUtilities.invokeLater(() -> {
            botaoFuncao.setVisible(mostrar);
            panelFuncao.setVisible(mostrar);
            if (mostrar) {
                botaoFuncao.setToolTipText(textoDica);
            }
        });
    }

    /**
     * The pull-up button appears only on BOX_INJECT. It is hidden when input 7 carries a pressure,
     * oil-temperature or cooler function, and shown for every other value, including not
     * configured.
     */
    private void tratarEntrada7PullUp() {
        boolean ecuBoxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;

        if (!ecuBoxInject) {
            botaoFuncoes_AmareloVerde.setVisible(false);
            panelBotaoFuncoes_AmareloVerde.setVisible(false);
            return;
        }

        EntradaEnum valor = EntradaEnum.values()[cboEntrada_AmareloVerde.getValue()];
        boolean configurarPullUp;
        switch (valor) {
            case E_PRESSAO_OLEO:
            case E_PRESSAO_COMBUSTIVEL:
            case E_CONTRAPRESSAO:
            case E_PRESSAO_AUX_1:
            case E_TEMP_OLEO:
            case E_TEMP_COOLER:
                configurarPullUp = false;
                break;
            default:
                configurarPullUp = true;
                break;
        }

        SwingUtilities.invokeLater(() -> {
            botaoFuncoes_AmareloVerde.setVisible(configurarPullUp);
            panelBotaoFuncoes_AmareloVerde.setVisible(configurarPullUp);
        });
    }

    /**
     * Disables functions the current ECU model lacks and hides the rows it does not have.
     * FUEL_INJECT loses ALS, powershift, the air-temperature combinations and the extra
     * temperatures. Models other than PRO_INJECT and BOX_INJECT lose wheel speed, auxiliary RPM,
     * valet and fuel level.
     */
    private void tratarLimitacaoModeloEcu() {
        boolean ecuFuelInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.FUEL_INJECT;
        boolean ecuProInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.PRO_INJECT;
        boolean ecuBoxInject = MotorMapaFactory.getInstance().getModeloECU() == ModeloECU.BOX_INJECT;

        // CinzaAmarelo and AmareloVerde are left out of this list because the code further down
        // hides them on every model except BOX_INJECT.
        ComboCampo[] combosEntradas = {cboEntrada_VerdeBranco, cboEntrada_AzulBranco, cboEntrada_VerdeVermelho,
                cboEntrada_AmareloPreto, cboEntrada_LilasBranco};

        //Desativar combos
        for (ComboCampo cboEntrada : combosEntradas) {
            if (ecuFuelInject) {
                cboEntrada.disableItem(EntradaEnum.E_BOTAO_ALS.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_BOTAO_POWERSHIFT.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_AR_BOTAO_CORTE.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_AR_BURNOUT.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_AR_NITRO.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_AR_ALS.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_AR_POWERSHIFT.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_AR_POWERSHIFT_2STEP.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_OLEO.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_TEMP_COOLER.ordinal());
            }
            if (!ecuProInject && !ecuBoxInject) {
                cboEntrada.disableItem(EntradaEnum.E_VELOCIDADE_RODA.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_RPM_AUX_1.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_BOTAO_VALET.ordinal());
                cboEntrada.disableItem(EntradaEnum.E_NIVEL_COMBUSTIVEL.ordinal());
            }
        }

        //Filtrar listas
        if (ecuFuelInject) {
            // On FUEL_INJECT, LilasBranco is narrowed to air temperature alone and set to it,
            // overriding any stored value.
            filtraComboLista(cboEntrada_LilasBranco, new int[]{EntradaEnum.E_TEMP_AR.ordinal()});
            cboEntrada_LilasBranco.setValue(EntradaEnum.E_TEMP_AR.ordinal());
        }

        //Configuracoes entrada sensor nivel de combustivel
        panelSensorNivelCombustivel.setVisible((ecuProInject || ecuBoxInject));
        lblIndicSensorNivelCombustivel.setVisible((ecuProInject || ecuBoxInject));
        lblLabelSensorNivelCombustivel.setVisible((ecuProInject || ecuBoxInject));

        lblImagem_CinzaAmarelo.setVisible(ecuBoxInject);
        lblTexto_CinzaAmarelo.setVisible(ecuBoxInject);
        cboEntrada_CinzaAmarelo.setVisible(ecuBoxInject);
        lblMargin_CinzaAmarelo.setVisible(ecuBoxInject);
        // Index 3 is status slot 4 (CinzaAmarelo) and index 5 is slot 6 (AmareloVerde), hidden
        // along with their rows.
        lblEntradas[3].setVisible(ecuBoxInject);

        lblImagem_AmareloVerde.setVisible(ecuBoxInject);
        lblTexto_AmareloVerde.setVisible(ecuBoxInject);
        cboEntrada_AmareloVerde.setVisible(ecuBoxInject);
        lblMargin_AmareloVerde.setVisible(ecuBoxInject);
        lblEntradas[5].setVisible(ecuBoxInject);
    }

    /**
     * Loads the icon from an absolute classpath path relative to this class's loader.
     */
    private JLabel criarImagemFio(String path) {
        Icon icon = new ImageIcon(getClass().getResource(path));
        return new JLabel(icon);
    }

    /**
     * The model holds the full EntradaEnum list, so the combo value equals the enum ordinal. The
     * combo is then bound to input 1 in the map and narrowed to opcoesEntrada1.
     */
    private ComboCampo criarComboEntrada_VerdeBranco() {
        cboEntrada_VerdeBranco = new ComboCampo();
        cboEntrada_VerdeBranco.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_VerdeBranco.setCampoMapa(MapaEnum.B0_CONFIG_ENTRADA_1);
        filtraComboLista(cboEntrada_VerdeBranco, opcoesEntrada1);
        return cboEntrada_VerdeBranco;
    }

    private ComboCampo criarComboEntrada_AzulBranco() {
        cboEntrada_AzulBranco = new ComboCampo();
        cboEntrada_AzulBranco.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_AzulBranco.setCampoMapa(MapaEnum.B0_CONFIG_ENTRADA_2);
        filtraComboLista(cboEntrada_AzulBranco, opcoesEntrada2);
        return cboEntrada_AzulBranco;
    }

    /**
     * Bound to input 3. This combo, CinzaAmarelo and AmareloVerde are the ones that also call
     * setarItemNaoVisivel.
     */
    private ComboCampo criarComboEntrada_VerdeVermelho() {
        cboEntrada_VerdeVermelho = new ComboCampo();
        cboEntrada_VerdeVermelho.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_VerdeVermelho.setCampoMapa(MapaEnum.B0_CONFIG_ENTRADA_3);
        cboEntrada_VerdeVermelho.setarItemNaoVisivel();
        filtraComboLista(cboEntrada_VerdeVermelho, opcoesEntrada3);
        return cboEntrada_VerdeVermelho;
    }

    /**
     * Bound to map input 6 and filtered with opcoesEntrada6, while its status label sits in slot
     * 4.
     */
    private ComboCampo criarComboEntrada_CinzaAmarelo() {
        cboEntrada_CinzaAmarelo = new ComboCampo();
        cboEntrada_CinzaAmarelo.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_CinzaAmarelo.setCampoMapa(MapaEnum.B2_ENTRADAS_6);
        cboEntrada_CinzaAmarelo.setarItemNaoVisivel();
        filtraComboLista(cboEntrada_CinzaAmarelo, opcoesEntrada6);
        return cboEntrada_CinzaAmarelo;
    }

    /**
     * Bound to map input 4, with its status label in slot 5.
     */
    private ComboCampo criarComboEntrada_AmarelhoPreto() {
        cboEntrada_AmareloPreto = new ComboCampo();
        cboEntrada_AmareloPreto.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_AmareloPreto.setCampoMapa(MapaEnum.B2_ENTRADAS_4);
        filtraComboLista(cboEntrada_AmareloPreto, opcoesEntrada4);
        return cboEntrada_AmareloPreto;
    }

    private ComboCampo criarComboEntrada_AmareloVerde() {
        cboEntrada_AmareloVerde = new ComboCampo();
        cboEntrada_AmareloVerde.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_AmareloVerde.setCampoMapa(MapaEnum.B2_ENTRADAS_7);
        cboEntrada_AmareloVerde.setarItemNaoVisivel();
        filtraComboLista(cboEntrada_AmareloVerde, opcoesEntrada7);
        return cboEntrada_AmareloVerde;
    }

    /**
     * Bound to map input 5, with its status label in slot 7. On FUEL_INJECT this list is later
     * narrowed to air temperature alone.
     */
    private ComboCampo criarComboEntrada_LilasBranco() {
        cboEntrada_LilasBranco = new ComboCampo();
        cboEntrada_LilasBranco.setModel(new ComboCampoModel(EntradaEnum.opcaoEntrada));
        cboEntrada_LilasBranco.setCampoMapa(MapaEnum.B2_ENTRADAS_5);
        filtraComboLista(cboEntrada_LilasBranco, opcoesEntrada5);
        return cboEntrada_LilasBranco;
    }

    /**
     * A single fixed item with no map binding. The row exists to show the engine-temperature
     * voltage in slot 8.
     */
    private ComboCampo criarComboEntrada_LilasPreto() {
        cboEntrada_LilasPreto = new ComboCampo();
        cboEntrada_LilasPreto.setModel(new ComboCampoModel(new String[]{R.get("entrada.tempmotor")}));
        return cboEntrada_LilasPreto;
    }

    private ComboCampo criarComboEntrada_AzulPreto() {
        cboEntrada_AzulPreto = new ComboCampo();
        cboEntrada_AzulPreto.setModel(new ComboCampoModel(new String[]{R.get("op.violeta.entrdassaidas.sensortpsacelerador")}));
        return cboEntrada_AzulPreto;
    }

    private ComboCampo criarComboEntrada_BrancoVermelho() {
        cboEntrada_BrancoVermelho = new ComboCampo();
        cboEntrada_BrancoVermelho.setModel(new ComboCampoModel(new String[]{R.get("op.violeta.entrdassaidas.sensorrotacao")}));
        return cboEntrada_BrancoVermelho;
    }

    private ComboCampo criarComboEntrada_Mangueira4mm() {
        cboEntrada_Mangueira4mm = new ComboCampo();
        cboEntrada_Mangueira4mm.setModel(new ComboCampoModel(new String[]{R.get("op.violeta.entrdassaidas.sensormap")}));
        return cboEntrada_Mangueira4mm;
    }

    /**
     * Uses the full SensorEnum list so the value is an ordinal. The list is narrowed to
     * opcoesSensores, and the combo is bound to the oil-pressure sensor field.
     */
    private ComboCampo criarComboSensores_PressaoOleo() {
        cboSensores_PressaoOleo = new ComboCampo();
        cboSensores_PressaoOleo.setModel(new ComboCampoModel(SensorEnum.opcaoSensor));
        filtraComboLista(cboSensores_PressaoOleo, opcoesSensores);
        cboSensores_PressaoOleo.setCampoMapa(MapaEnum.B1_SENSOR_OLEO);
        return cboSensores_PressaoOleo;
    }

    private ComboCampo criarComboSensores_PressaoCombustivel() {
        cboSensores_PressaoCombustivel = new ComboCampo();
        cboSensores_PressaoCombustivel.setModel(new ComboCampoModel(SensorEnum.opcaoSensor));
        filtraComboLista(cboSensores_PressaoCombustivel, opcoesSensores);
        cboSensores_PressaoCombustivel.setCampoMapa(MapaEnum.B1_SENSOR_COMB);
        return cboSensores_PressaoCombustivel;
    }

    private ComboCampo criarComboSensores_Contrapressao() {
        cboSensores_Contrapressao = new ComboCampo();
        cboSensores_Contrapressao.setModel(new ComboCampoModel(SensorEnum.opcaoSensor));
        filtraComboLista(cboSensores_Contrapressao, opcoesSensores);
        cboSensores_Contrapressao.setCampoMapa(MapaEnum.B1_SENSOR2_CONTRAPRESSAO);
        return cboSensores_Contrapressao;
    }

    private ComboCampo criarComboSensores_PressaoAuxiliar() {
        cboSensores_PressaoAuxiliar = new ComboCampo();
        cboSensores_PressaoAuxiliar.setModel(new ComboCampoModel(SensorEnum.opcaoSensor));
        filtraComboLista(cboSensores_PressaoAuxiliar, opcoesSensores);
        cboSensores_PressaoAuxiliar.setCampoMapa(MapaEnum.B1_SENSOR2_PRESSAO_AUX_1);
        return cboSensores_PressaoAuxiliar;
    }

    /**
     * Kept in a field so tratarLimitacaoModeloEcu can hide the fuel-level button on models without
     * that input.
     */
    private JPanel criarPanelSensores_NivelCombustivel() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
        builder.append(criarBotaoConfigurarNivelCombustivel());
        JPanel panel = builder.getPanel();
        panelSensorNivelCombustivel = panel;
        return panel;
    }

    /**
     * Unlike the wire function buttons, this one is visible by default. It opens the fuel-level
     * dialog, owned by the main window, on the event thread.
     */
    private JButton criarBotaoConfigurarNivelCombustivel() {
        JButton botao = new JButton();
        botao.setIcon(new ImageIcon(getClass().getResource("/images/velocidaderoda.png")));
        botao.setText(R.get("op.violeta.entrdassaidas.entrada.sensornivelcombustivel.botaoconfigurar"));
        botao.setToolTipText(R.get("op.violeta.entrdassaidas.entrada.sensornivelcombustivel.botaoconfigurar_tip"));
        botao.addActionListener((ActionEvent e) -> SwingUtilities.invokeLater((Runnable) () -> {
            TelaConfigNivelCombustivel telaConfigNivelCombustivel = new TelaConfigNivelCombustivel(TelaPrincipal.instance.getTela());
            telaConfigNivelCombustivel.abrir();
        }));
        botaoSensores_NivelCombustivel = botao;
        return botao;
    }

    /**
     * The font is two points smaller than the default label font, so a 12-point default becomes
     * 10. The text is centred with a 2-pixel gap between icon and text.
     */
    private JLabel criarLabelIndicativoSensor() {
        JLabel label = new JLabel();
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), f.getStyle(), f.getSize() - 2));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setForeground(Color.DARK_GRAY);
        label.setIconTextGap(2);

        return label;
    }

    /**
     * Assumes the combo's model is a ComboCampoModel; every combo built in this panel is given
     * one.
     */
    private void filtraComboLista(ComboCampo comboCampo, int[] criterio) {
        ComboCampoModel model = (ComboCampoModel) comboCampo.getModel();
        model.filtrarEOrdenar(criterio);
    }

    /**
     * Each of the three dialogs is opened with the main window as owner.
     */
    private void abrirTelaVelocidadeRoda() {
        TelaConfigVelocidadeRoda telaVelocidadeRoda = new TelaConfigVelocidadeRoda(TelaPrincipal.instance.getTela());
        telaVelocidadeRoda.abrir();
    }

    private void abrirTelaRotacaoAuxiliar() {
        TelaConfigRotacaoAuxiliar telaConfigRotacaoAuxiliar = new TelaConfigRotacaoAuxiliar(TelaPrincipal.instance.getTela());
        telaConfigRotacaoAuxiliar.abrir();
    }

    private void abrirTelaConfigurarPullUp() {
        TelaConfigPullUp telaConfigurarPullUp = new TelaConfigPullUp(TelaPrincipal.instance.getTela());
        telaConfigurarPullUp.abrir();
    }

    /**
     * Keeps inputs from clashing after combo has changed. An exact duplicate elsewhere is reset to
     * not configured. Choosing an air-temperature-plus-button function clears that plain button on
     * other inputs, while choosing the plain button downgrades another input's combined function
     * to E_TEMP_AR. Powershift variants exclude each other, and so do wheel-speed variants.
     */
    private void tratarEscolherItemEntradas(ComboCampo combo) {
        ComboCampo[] combosEntradas = {cboEntrada_VerdeBranco, cboEntrada_AzulBranco, cboEntrada_VerdeVermelho,
                cboEntrada_CinzaAmarelo, cboEntrada_AmareloPreto, cboEntrada_AmareloVerde, cboEntrada_LilasBranco};

        int valorComboAtual = combo.getValue();
        // Not configured may repeat on any number of inputs, so it triggers no clean-up.
        if (valorComboAtual == EntradaEnum.E_NAO_CONFIGURADA.ordinal()) return;

        for (ComboCampo cboEntrada : combosEntradas) {
            // The combo that changed is never altered by its own check.
            if (combo == cboEntrada) continue;

            int valorComboEntrada = cboEntrada.getValue();

            if (valorComboAtual == valorComboEntrada) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_BOTAO_BURNOUT.ordinal()
                    && valorComboAtual == EntradaEnum.E_TEMP_AR_BURNOUT.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_TEMP_AR_BURNOUT.ordinal()
                    && valorComboAtual == EntradaEnum.E_BOTAO_BURNOUT.ordinal()) {
                // With LilasBranco on E_TEMP_AR_BURNOUT and VerdeBranco changed to
                // E_BOTAO_BURNOUT, LilasBranco becomes plain E_TEMP_AR and keeps its
                // air-temperature reading.
                cboEntrada.setValue(EntradaEnum.E_TEMP_AR.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_BOTAO_NITRO.ordinal()
                    && valorComboAtual == EntradaEnum.E_TEMP_AR_NITRO.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_TEMP_AR_NITRO.ordinal()
                    && valorComboAtual == EntradaEnum.E_BOTAO_NITRO.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_TEMP_AR.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_BOTAO_ALS.ordinal()
                    && valorComboAtual == EntradaEnum.E_TEMP_AR_ALS.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_TEMP_AR_ALS.ordinal()
                    && valorComboAtual == EntradaEnum.E_BOTAO_ALS.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_TEMP_AR.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_BOTAO_CORTE.ordinal()
                    && valorComboAtual == EntradaEnum.E_TEMP_AR_BOTAO_CORTE.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_TEMP_AR_BOTAO_CORTE.ordinal()
                    && valorComboAtual == EntradaEnum.E_BOTAO_CORTE.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_TEMP_AR.ordinal());
            } else if ((valorComboEntrada == EntradaEnum.E_BOTAO_POWERSHIFT.ordinal()
                    || valorComboEntrada == EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal())
                    && (valorComboAtual == EntradaEnum.E_TEMP_AR_POWERSHIFT.ordinal()
                    || valorComboAtual == EntradaEnum.E_TEMP_AR_POWERSHIFT_2STEP.ordinal())) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if ((valorComboEntrada == EntradaEnum.E_TEMP_AR_POWERSHIFT.ordinal()
                    || valorComboEntrada == EntradaEnum.E_TEMP_AR_POWERSHIFT_2STEP.ordinal())
                    && (valorComboAtual == EntradaEnum.E_BOTAO_POWERSHIFT.ordinal()
                    || valorComboAtual == EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal())) {
                cboEntrada.setValue(EntradaEnum.E_TEMP_AR.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_BOTAO_POWERSHIFT.ordinal()
                    && valorComboAtual == EntradaEnum.E_BOTAO_POWERSHIFT_2STEP
                    .ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_BOTAO_POWERSHIFT_2STEP.ordinal()
                    && valorComboAtual == EntradaEnum.E_BOTAO_POWERSHIFT.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_VELOCIDADE_RODA.ordinal()
                    && valorComboAtual == EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            } else if (valorComboEntrada == EntradaEnum.E_VELOCIDADE_RODA_2STEP.ordinal()
                    && valorComboAtual == EntradaEnum.E_VELOCIDADE_RODA.ordinal()) {
                cboEntrada.setValue(EntradaEnum.E_NAO_CONFIGURADA.ordinal());
            }
        }
    }

    /**
     * Stops the polling loop. The thread exits after its current pass and sleep, once it next
     * checks the flag.
     */
    public void finalizarMonitoramento() {
        monitorar = false;
    }
}
