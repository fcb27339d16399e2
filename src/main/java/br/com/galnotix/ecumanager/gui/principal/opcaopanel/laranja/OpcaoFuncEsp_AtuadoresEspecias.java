/*
 * Builds one options screen of the orange "Funções especiais" group, where the user edits settings
 * for four actuators: idle solenoid, engine fan, air conditioning and variable cam. The
 * constructor passes the group, title and colour to PanelOpcao, and criarPanelConteudo assembles
 * four sub-panels that all share the LAYOUT_POSITION column spec. Each sub-panel calls factory
 * methods that create an input control, store it in a field, set its limits, step and display
 * pattern, pass a MapaEnum key to setCampoMapa, and return it so the builder can place it beside a
 * label and a unit. The fields are assigned only when criarPanelConteudo runs, so they stay null
 * before that call.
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

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoFuncEsp_AtuadoresEspecias extends PanelOpcao {

    // solenoide de marcha lenta
    private CheckCampo chkSolenoideMarcaLenta_Habilitado;
    /**
     * The controls of each section are kept in fields as well as placed in the panel, so other
     * members of this class can reach them after the form is built.
     */
    private TxtInt txtSolenoideMarcaLenta_ManterAcionadoAbaixoDe;
    private TxtInt txtSolenoideMarcaLenta_AcionarAbaixoDe;
    private TxtInt txtSolenoideMarcaLenta_PermanecerAcionadoPor;
    private TxtInt txtSolenoideMarcaLenta_PermanecerNaPartidaPor;
    private TxtDouble txtSolenoideMarcaLenta_CorrigirInjecao;

    // ventoinha
    private TxtInt txtVentoinha_LigarCom;
    private TxtInt txtVentoinha_DesligarCom;
    private TxtDouble txtVentoinha_CorrigirETps;
    private TxtInt txtVentoinha_ManterCorrecaoETpsPor;

    // ar-condicionado
    private CheckCampo chkArCond_Habilitado;
    private TxtInt txtArCond_RotacaoMin;
    private TxtDouble txtArCond_AtrasoLigarEmbreagem;
    private TxtDouble txtArCond_AtrasoLigarVentoinha;
    private TxtDouble txtArCond_CorrigirInjecao;
    private TxtDouble txtArCond_CorrigirIgnicao;
    private TxtDouble txtArCond_CorrigirETps;
    private ComboCampo cboArCond_AtivarSolenoideLenta;
    private TxtInt txtArCond_AutoDesligarTpsAcimaDe;


    // Comando Variavel
    private CheckCampo chkComandoVariavel_Habilitado;
    private TxtInt txtComandoVariavel_AcionarComandoAcimaDe;
    private ComboCampo cboComandoVariavel_AcionamentoInvertido;

    // layout
    private final String LAYOUT_POSITION = "right:pref:grow, 4dlu, pref, 4dlu, 22dlu";

    public OpcaoFuncEsp_AtuadoresEspecias() {
        // The group name, the screen title and the colour enum are handed to PanelOpcao.
        super("Funções especiais", "Atuadores Especiais", ItemOpcaoCor.LARANJA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // Two 160dlu columns with a 10dlu gap. Each single-component append fills the next free
        // column and wraps after the second one, so the sections form a two-by-two grid: solenoid
        // and fan on the first row, air conditioning and variable cam on the second.
        FormLayout layout = new FormLayout("160dlu, 10dlu, 160dlu");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // Top alignment keeps sections of different heights, such as the six-row solenoid block
        // beside the four-row fan block, starting level instead of being centred in their row.
        builder.defaultRowSpec(RowSpec.decode("top:pref"));
        // The order of these appends sets each section's grid cell, so reordering them moves the
        // sections around.
        builder.append(criarPanelSolenoideMarcaLenta());
        builder.append(criarPanelVentoinhaMotor());
        builder.append(criarPanelArCondicionado());
        builder.append(criarPanelComandoVariavel());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Only the check box and the five value rows are set up here; the factory calls inside the
     * append arguments are what fill the matching fields.
     */
    private JPanel criarPanelSolenoideMarcaLenta() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        builder.appendSeparator("Solenoide marcha lenta");
        // An empty label followed by the check box with a column span of 3 lets the box stretch
        // across the control, gap and unit columns instead of being squeezed into the control
        // column.
        builder.append("", criarCheckSolenoideMarcaLenta_Habilitado(), 3);

        // Label, field and unit go into columns 1, 3 and 5, which fills the five-column row, so
        // the next append starts a new line.
        builder.append("Manter acionado abaixo de", criarCampoSolenoideMarcaLenta_ManterAcionadoAbaixoDe(), new JLabel("ºC"));
        builder.append("Acionar abaixo de", criarCampoSolenoideMarcaLenta_AcionarAbaixoDe(), new JLabel("rpm"));
        builder.append("Permanecer acionado por", criarCampoSolenoideMarcaLenta_PermanecerAcionadoPor(), new JLabel("s"));
        builder.append("Permanecer na partida por", criarCampoSolenoideMarcaLenta_PermanecerNaPartidaPor(), new JLabel("s"));
        builder.append("Corrigir injeção", criarCampoSolenoideMarcaLenta_CorrigirInjecao(), new JLabel("%"));

        return builder.getPanel();
    }

    private JPanel criarPanelVentoinhaMotor() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        // This section has no enable check box, so its value rows start right under the separator.
        builder.appendSeparator("Ventoinha do motor");
        builder.append("Ligar com", criarCampoVentoinha_LigarCom(), new JLabel("ºC"));
        builder.append("Desligar com", criarCampoVentoinha_DesligarCom(), new JLabel("ºC"));
        builder.append("Corrigir E-TPS", criarCampoVentoinha_CorrigirETps(), new JLabel("%"));
        builder.append("Manter correção E-TPS por", criarCampoVentoinha_ManterCorrecaoETpsPor(), new JLabel("s"));

        return builder.getPanel();
    }

    private JPanel criarPanelArCondicionado() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        builder.appendSeparator("Ar-condicionado");
        builder.append("", criarCheckArCond_Habilitado(), 3);

        builder.append("Rotação mínima", criarCampoArCond_RotacaoMin(), new JLabel("rpm"));
        builder.append("Atraso ligar embreagem", criarCampoArCond_AtrasoLigarEmbreagem(), new JLabel("s"));
        builder.append("Atraso ligar ventoinha", criarCampoArCond_AtrasoLigarVentoinha(), new JLabel("s"));
        builder.append("Corrigir injeção", criarCampoArCond_CorrigirInjecao(), new JLabel("%"));
        // The unit text is shown as written, next to the two-decimal ignition field.
        builder.append("Corrigir ignição", criarCampoArCond_CorrigirIgnicao(), new JLabel("ºAMPS"));
        builder.append("Corrigir E-TPS", criarCampoArCond_CorrigirETps(), new JLabel("%"));
        // An empty JLabel fills the unit column so this combo row has the same three cells as the
        // numeric rows.
        builder.append("Ativar solenoide de lenta?", criarComboArCond_AtivarSolenoideDeLenta(), new JLabel());
        builder.append("Auto desligar TPS acima de", criarCampoArCond_AutoDesligarTpsAcimaDe(), new JLabel("%"));

        return builder.getPanel();
    }

    private JPanel criarPanelComandoVariavel() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        builder.appendSeparator("Comando Variável");
        builder.append("", criarCheckComandoVariavel_Habilitado(), 3);
        builder.append("Acionar comando acima de", criarCampoComandoVariavel_AcionarComandoAcimaDe(), new JLabel("rpm"));
        builder.append("Acionamento invertido?", criarComboComandoVariavel_AcionamentoInvertido(), new JLabel());

        return builder.getPanel();
    }

    // region Campos

    // -------------------------------------------------------------------------------------------
    // Solenoide Marcha Lenta
    // -------------------------------------------------------------------------------------------
    private CheckCampo criarCheckSolenoideMarcaLenta_Habilitado() {
        // Each enable box in this class follows the same steps: create it, show the text
        // "Ativado", pass its MapaEnum flag key to setCampoMapa, then return it to the section
        // builder.
        chkSolenoideMarcaLenta_Habilitado = new CheckCampo();
        chkSolenoideMarcaLenta_Habilitado.setText("Ativado");
        chkSolenoideMarcaLenta_Habilitado.setCampoMapa(MapaEnum.B1_FLAG_SOLENOIDE_LENTA_LIG_DESLIG);
        return chkSolenoideMarcaLenta_Habilitado;
    }

    private TxtInt criarCampoSolenoideMarcaLenta_ManterAcionadoAbaixoDe() {
        // The constructor argument 3 matches the digit count of the largest bound, 180. The same
        // pattern holds for every TxtInt in the class, for example 4 for 2500 and 5 for 16000.
        // Negative values down to -10 are allowed here.
        txtSolenoideMarcaLenta_ManterAcionadoAbaixoDe = new TxtInt(3).minMax(-10, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_TEMP);
        return txtSolenoideMarcaLenta_ManterAcionadoAbaixoDe;
    }

    private TxtInt criarCampoSolenoideMarcaLenta_AcionarAbaixoDe() {
        // "#,##0" is a grouping pattern in DecimalFormat syntax, so a value such as 2500 is shown
        // with a thousands separator. The step of 10 moves the value from 10 to 20, 30 and so on.
        txtSolenoideMarcaLenta_AcionarAbaixoDe = new TxtInt(4).minMax(10, 2500).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_RMP);
        return txtSolenoideMarcaLenta_AcionarAbaixoDe;
    }

    private TxtInt criarCampoSolenoideMarcaLenta_PermanecerAcionadoPor() {
        // The holding time and the cranking time below use the same range of 2 to 60 with a step
        // of 1.
        txtSolenoideMarcaLenta_PermanecerAcionadoPor = new TxtInt(2).minMax(2, 60).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_ACIONADO);
        return txtSolenoideMarcaLenta_PermanecerAcionadoPor;
    }

    private TxtInt criarCampoSolenoideMarcaLenta_PermanecerNaPartidaPor() {
        txtSolenoideMarcaLenta_PermanecerNaPartidaPor = new TxtInt(2).minMax(2, 60).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_PARTIDA);
        return txtSolenoideMarcaLenta_PermanecerNaPartidaPor;
    }

    private TxtDouble criarCampoSolenoideMarcaLenta_CorrigirInjecao() {
        // The chained result is stored in a TxtDouble field, so the chain on TxtPorcentagem yields
        // a value that can be assigned to TxtDouble; the percentage is limited to 0 through 100.
        txtSolenoideMarcaLenta_CorrigirInjecao = new TxtPorcentagem().minMax(0, 100).setCampoMapa(MapaEnum.B1_SOLENOIDE_LENTA_COMB);
        return txtSolenoideMarcaLenta_CorrigirInjecao;
    }

    // -------------------------------------------------------------------------------------------
    // Ventoinha Motor
    // -------------------------------------------------------------------------------------------
    private TxtInt criarCampoVentoinha_LigarCom() {
        txtVentoinha_LigarCom = new TxtInt(3).minMax(1, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B1_ACIONADOS_VENTILADOR_LIG);
        return txtVentoinha_LigarCom;
    }

    private TxtInt criarCampoVentoinha_DesligarCom() {
        txtVentoinha_DesligarCom = new TxtInt(3).minMax(1, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B1_ACIONADOS_VENTILADOR_DESLIG);
        return txtVentoinha_DesligarCom;
    }

    private TxtDouble criarCampoVentoinha_CorrigirETps() {
        // The two constructor arguments match the digits of the bounds and of the format: two
        // whole digits for 10 and one decimal for "0.0". A step of 0.5 goes 0.0, 0.5, 1.0 and so
        // on up to 10.0.
        txtVentoinha_CorrigirETps = new TxtDouble(2, 1).minMax(0, 10).setIncrDescr(0.5).format("0.0").setCampoMapa(MapaEnum.B1_VENTOINHA2_MOTOR_RPM);
        return txtVentoinha_CorrigirETps;
    }

    private TxtInt criarCampoVentoinha_ManterCorrecaoETpsPor() {
        // A zero lower bound is allowed here, unlike the solenoid timers, whose minimum is 2.
        txtVentoinha_ManterCorrecaoETpsPor = new TxtInt(2).minMax(0, 10).setIncrDescr(1).setCampoMapa(MapaEnum.B1_VENTOINHA2_MOTOR_ETPS_TEMPO);
        return txtVentoinha_ManterCorrecaoETpsPor;
    }

    // -------------------------------------------------------------------------------------------
    // Ar-condicionado
    // -------------------------------------------------------------------------------------------
    private CheckCampo criarCheckArCond_Habilitado() {
        chkArCond_Habilitado = new CheckCampo();
        chkArCond_Habilitado.setText("Ativado");
        chkArCond_Habilitado.setCampoMapa(MapaEnum.B1_FLAG_AR_LIG_DESLIG);
        return chkArCond_Habilitado;
    }

    private TxtInt criarCampoArCond_RotacaoMin() {
        // Same limits, step and grouping pattern as the solenoid rpm field: 10 to 2500 in steps of
        // 10.
        txtArCond_RotacaoMin = new TxtInt(4).minMax(10, 2500).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO3_RPM_MIN);
        return txtArCond_RotacaoMin;
    }

    private TxtDouble criarCampoArCond_AtrasoLigarEmbreagem() {
        // One whole digit and one decimal cover the range of 0.1 to 9.9 exactly, and the step of
        // 0.1 matches the single decimal shown.
        txtArCond_AtrasoLigarEmbreagem = new TxtDouble(1, 1).minMax(0.1, 9.9).setIncrDescr(0.1).format("0.0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_ATRASO_EMBREAGEM);
        return txtArCond_AtrasoLigarEmbreagem;
    }

    private TxtDouble criarCampoArCond_AtrasoLigarVentoinha() {
        txtArCond_AtrasoLigarVentoinha = new TxtDouble(1, 1).minMax(0.1, 9.9).setIncrDescr(0.1).format("0.0").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_ATRASO_VENTOINHA);
        return txtArCond_AtrasoLigarVentoinha;
    }

    private TxtDouble criarCampoArCond_CorrigirInjecao() {
        // Unlike the solenoid correction field, no minMax call is chained here, so the limits are
        // whatever TxtPorcentagem applies on its own.
        txtArCond_CorrigirInjecao = new TxtPorcentagem().setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_CORR_COMB);
        return txtArCond_CorrigirInjecao;
    }

    private TxtDouble criarCampoArCond_CorrigirIgnicao() {
        // Two whole digits and two decimals fit the bounds -20 and 43.75, and the "0.00" format
        // shows both decimals even though the step is 0.1.
        txtArCond_CorrigirIgnicao = new TxtDouble(2, 2).minMax(-20, 43.75).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO_CORR_PONTO);
        return txtArCond_CorrigirIgnicao;
    }

    private TxtDouble criarCampoArCond_CorrigirETps() {
        txtArCond_CorrigirETps = new TxtDouble(2, 2).minMax(0, 10).setIncrDescr(0.5).format("0.00").setCampoMapa(MapaEnum.B1_AR_CONDICIONADO2_CORR_ETPS);
        return txtArCond_CorrigirETps;
    }

    private ComboCampo criarComboArCond_AtivarSolenoideDeLenta() {
        cboArCond_AtivarSolenoideLenta = new ComboCampo();
        // The options are listed in the order "Não", then "Sim". The variable-cam combo uses the
        // same model, so both yes/no choices are presented alike.
        cboArCond_AtivarSolenoideLenta.setModel(new ComboCampoModel("Não", "Sim"));
        cboArCond_AtivarSolenoideLenta.setCampoMapa(MapaEnum.B1_FLAG_AR_SOLENOIDE_LENTA);
        return cboArCond_AtivarSolenoideLenta;
    }

    private TxtInt criarCampoArCond_AutoDesligarTpsAcimaDe() {
        // The shutoff threshold can be set only from 30 to 100, in steps of 1.
        txtArCond_AutoDesligarTpsAcimaDe = new TxtInt(3).minMax(30, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B1_AR_CONDICIONADO2_TPS_DESLIG);
        return txtArCond_AutoDesligarTpsAcimaDe;
    }

    // -------------------------------------------------------------------------------------------
    // Comando Variavel
    // -------------------------------------------------------------------------------------------
    private CheckCampo criarCheckComandoVariavel_Habilitado() {
        // Same enable-box pattern as the other sections, with the variable-cam flag key.
        chkComandoVariavel_Habilitado = new CheckCampo();
        chkComandoVariavel_Habilitado.setText("Ativado");
        chkComandoVariavel_Habilitado.setCampoMapa(MapaEnum.B1_FLAG_COMANDO_LIG_DESLIG);
        return chkComandoVariavel_Habilitado;
    }

    private TxtInt criarCampoComandoVariavel_AcionarComandoAcimaDe() {
        // Five digits fit the 16000 upper bound. The step of 100 moves the value 100, 200 and so
        // on, and the grouping pattern shows values such as 16000 with a separator.
        txtComandoVariavel_AcionarComandoAcimaDe = new TxtInt(5).minMax(100, 16000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B1_ACIONADOS_COMANDO_RPM_LIG);
        return txtComandoVariavel_AcionarComandoAcimaDe;
    }

    private ComboCampo criarComboComandoVariavel_AcionamentoInvertido() {
        cboComandoVariavel_AcionamentoInvertido = new ComboCampo();
        // Uses the same two-option model as the air-conditioning combo, but passes the
        // inverted-drive flag key to setCampoMapa.
        cboComandoVariavel_AcionamentoInvertido.setModel(new ComboCampoModel("Não", "Sim"));
        cboComandoVariavel_AcionamentoInvertido.setCampoMapa(MapaEnum.B1_FLAG_COMANDO_INVERTIDO);
        return cboComandoVariavel_AcionamentoInvertido;
    }
    //endregion
}
