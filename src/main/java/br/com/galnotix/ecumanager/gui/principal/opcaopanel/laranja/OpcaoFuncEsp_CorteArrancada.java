/*
 * Builds the option panel for the launch cut (two-step) settings. Each field is bound to a
 * MapaEnum entry through setCampoMapa and grouped under separators, with an info notice to the
 * right. The "release cut at" rpm is never stored as such: the map keeps only its distance below
 * the cut rpm, in tens of rpm, and rpmDiferencaLiberaCorte holds that distance in rpm. Change
 * triggers link the two rpm fields in both directions. eventoCarregar restores the stored
 * distance, recomputes the release limits and hides rolling-start rows according to the checkbox
 * state and the ECU model.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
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
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class OpcaoFuncEsp_CorteArrancada extends PanelOpcao {

    private CheckCampo chkBoostSpoolAtivado;
    private TxtDouble txtBoostSpoolPressao;

    private TxtInt txtCorteArrancada;
    private TxtInt txtLiberarCorteEm;
    private TxtDouble txtPontoIgnicaoFixo;
    private TxtPorcentagem txtAjusteCombustivel;
    private TxtInt txtIniciarAjustes;
    private TxtDouble txtManterBotaoPressionado;

    private CheckCampo chkRollingStart;
    private ComboCampo cboSolenoideBooster;
    private TxtInt txtTpsMinAjustes;
    private CheckCampo chkVelocidadeDefinida;
    private TxtInt txtLarguraLancada;

    private ComboCampo cboUtilizarCorteInstantaneo;
    private TxtInt txtManterAjustes;
    private TxtInt txtLiberacaoSuave;

    private JLabel lblEspacoRollingStart;
    private JPanel panelRollingStart;
    private JLabel lblEspacoVelocidadeDefinida;
    private JLabel lblEspacoLargadaLancada;
    private JLabel lblLabelLargadaLancada;
    private JLabel lblUnidadeLargadaLancada;

    /**
     * Distance in rpm between the cut rpm and the release rpm. The map stores it divided by 10, so
     * a stored 30 means 300 rpm. It is refreshed whenever the release field changes and reloaded
     * in eventoCarregar.
     */
    private int rpmDiferencaLiberaCorte;

    /**
     * The label column is right-aligned at 100dlu, the field column is pref and the unit column is
     * 50dlu, with 4dlu gaps between them. The main and rolling-start forms share these specs so
     * their columns line up. A span of 3 covers field, gap and unit; a span of 5 covers every
     * column.
     */
    private final static String COL_SPECS = "right:100dlu, 4dlu, pref, 4dlu, 50dlu";

    public OpcaoFuncEsp_CorteArrancada() {
        super(R.get("op.laranja.cortearrancada.caminho"),
                R.get("op.laranja.cortearrancada.title"),
                ItemOpcaoCor.LARANJA);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // The data form sits on the left and the boost spool notice on the right, 20dlu apart,
        // both aligned to the top.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 20dlu, pref", "top:pref"));
        builder.append(criarPanelDados());
        builder.append(criarPanel2Div());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    protected JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));

        // The builder is passed only to convert dialog units to pixels. The label itself is placed
        // at the top of the rolling-start panel, and it is kept in a field so
        // tratarLimitacaoModulo can hide it together with that panel.
        lblEspacoRollingStart = getLabelMargin(builder);
        
        builder.appendSeparator(R.get("op.laranja.cortearrancada.sep.boostspool"));
        // The empty label leaves the label column blank, and the checkbox spans the field, gap and
        // unit columns.
        builder.append("", criarCheckBoostSpoolAtivado(), 3);
        builder.append(R.get("op.laranja.cortearrancada.pressaodesejada"), criarCampoBoostSpoolPressaoDesejada(), new JLabel("bar"));

        builder.appendSeparator(R.get("op.laranja.cortearrancada.sep.twostep"));
        builder.append(R.get("op.laranja.cortearrancada.cortearrancada"), criarCampoCorteArrancada(), new JLabel("rpm"));
        builder.append(R.get("op.laranja.cortearrancada.liberacorteem"), criarCampoLiberaCorteEm(), new JLabel("rpm"));

        builder.appendSeparator(R.get("op.laranja.cortearrancada.sep.ajustes"));
        builder.append(R.get("op.laranja.cortearrancada.pontoignfixo"), criarCampoPontoIgnicaoFixo(), new JLabel("ºAPMS"));
        builder.append(R.get("op.laranja.cortearrancada.combustivel"), criarCampoAjusteCombustivel(), new JLabel("%"));
        builder.append(R.get("op.laranja.cortearrancada.iniciarajustes"), criarCampoIniciarAjustes(), new JLabel("rpm antes"));
        builder.append(R.get("op.laranja.cortearrancada.manterbotaopressionado"), criarCampoManterBotaoPressionado(), new JLabel("s"));

        // The gap before the rolling-start panel is zeroed because the panel brings its own 3dlu
        // spacer label. When the panel is hidden for unsupported modules, no empty gap is left
        // behind. The 3dlu gap is restored afterwards for the following rows.
        builder.lineGapSize(Sizes.ZERO); // Rolling start não tem espaçamento da linha
        builder.append(criarPanelRollingStart(), 5);
        builder.lineGapSize(Sizes.DLUX3); // Espaçamento da linha 3dlu

        builder.appendSeparator(R.get("op.laranja.cortearrancada.sep.corteinstantaneo"));
        builder.append(R.get("op.laranja.cortearrancada.utilizarcorteinstantaneo"), criarComboUtilizarCorteInstantaneo(), new JLabel());

        builder.appendSeparator(R.get("op.laranja.cortearrancada.sep.aposliberarbotaocorte"));
        builder.append(R.get("op.laranja.cortearrancada.manterajustes"), criarCampoManterAjustes(), new JLabel("ms"));
        builder.append(R.get("op.laranja.cortearrancada.liberacaosuave"), criarCampoLiberacaoSuave(), new JLabel("ms"));

        return builder.getPanel();
    }

    private JPanel criarPanelRollingStart() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));

        // Spacer labels stand in for line gaps, so hiding a spacer along with its row removes that
        // row's spacing as well.
        lblEspacoVelocidadeDefinida = getLabelMargin(builder);
        lblEspacoLargadaLancada = getLabelMargin(builder);
        lblLabelLargadaLancada = new JLabel(R.get("op.laranja.cortearrancada.largadalancada"));
        lblUnidadeLargadaLancada = new JLabel("km/h");

        builder.append(lblEspacoRollingStart, 5);

        builder.appendSeparator(R.get("op.laranja.cortearrancada.sep.rollingstart"));
        builder.append("", criarCheckRollingStart(), 3);
        builder.append(R.get("op.laranja.cortearrancada.solenoidebooster"), criarComboSolenoideBooster(), new JLabel());
        builder.append(R.get("op.laranja.cortearrancada.tpsminajustes"), criarCampoTpsMinAjustes(), new JLabel("%"));

        // These rows use spacer labels instead of builder gaps, so tratarRollingStart can collapse
        // them completely.
        builder.lineGapSize(Sizes.ZERO); // Velocidade definida não tem espaçamento da linha
        builder.append(lblEspacoVelocidadeDefinida, 5);
        builder.append("", criarCheckVelocidadeDefinida(), 3);
        builder.append(lblEspacoLargadaLancada, 5);
        builder.append(lblLabelLargadaLancada, criarCampoLargadaLancada(), lblUnidadeLargadaLancada);
        builder.lineGapSize(Sizes.DLUX3); // Espaçamento da linha 3dlu

        JPanel panel = builder.getPanel();
        // Kept so tratarLimitacaoModulo can hide the whole rolling-start block.
        panelRollingStart = panel;
        return panel;
    }

    private JLabel getLabelMargin(DefaultFormBuilder builder) {
        // Converts 3 horizontal dialog units to pixels for this panel, matching the DLUX3 line gap
        // that the spacer replaces.
        int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
        JLabel lbl = new JLabel();
        lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
        return lbl;
    }

    private JPanel criarPanel2Div() {
        // The empty 15dlu first row is skipped by nextRow, which pushes the notice down below the
        // top of the form.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "15dlu, top:pref"));

        builder.nextRow();
        builder.append(criarPanelAvisoBoostSpool());

        return builder.getPanel();
    }

    private JPanel criarPanelAvisoBoostSpool() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

        // The icon and the title share the first row; the 14dlu second row adds space beneath
        // them.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "pref, 14dlu"));

        builder.append(new JLabel(img));
        builder.appendTitle(R.get("op.laranja.cortearrancada.msgboostspool"));

        return builder.getPanel();
    }

    private CheckCampo criarCheckBoostSpoolAtivado() {
        CheckCampo chk = new CheckCampo(R.get("op.laranja.cortearrancada.ativado"));
        chk.setCampoMapa(MapaEnum.B2_BOOST_SPOOL_LIG_DESLIG);
        chkBoostSpoolAtivado = chk;
        return chk;
    }

    private TxtDouble criarCampoBoostSpoolPressaoDesejada() {
        // Target pressure runs from 0.1 to 6 bar in 0.1 steps and is shown with two decimals.
        TxtDouble txt = new TxtDouble(2, 2).
                minMax(.1, 6).
                setIncrDescr(.1).
                format("0.00").
                setCampoMapa(MapaEnum.B2_BOOST_SPOOL_PRESSAO);
        txtBoostSpoolPressao = txt;
        return txt;
    }

    private TxtInt criarCampoCorteArrancada() {
        txtCorteArrancada = new TxtInt(5).
                minMax(1500, 16000).
                setIncrDescr(100).
                format("#,##0").
                setCampoMapa(MapaEnum.B1_3STEP_ARRANCADA_RPM);
        // Every change to the cut rpm moves the release field so that it keeps the same distance
        // below the cut.
        txtCorteArrancada.setGatilhoAteracaoValor(() -> tratarLiberaCorteEm());
        return txtCorteArrancada;
    }

    private TxtInt criarCampoLiberaCorteEm() {
        // This value is not written to the map directly. Its trigger stores the distance to the
        // cut rpm under B1_3STEP_ARRANCADA_LIBERA instead.
        txtLiberarCorteEm = new TxtInt(5).
                minMax(500, 16000).
                setIncrDescr(10).
                format("#,##0").
                setNaoGravaNoMapa();
        // Editing the release rpm recomputes the stored distance, which is the reverse direction
        // of the trigger on the cut field.
        txtLiberarCorteEm.setGatilhoAteracaoValor(() -> tratarCorteArrancada());
        return txtLiberarCorteEm;
    }

    private TxtDouble criarCampoPontoIgnicaoFixo() {
        // Fixed timing runs from -15 to 48.75 degrees in 0.25 steps.
        txtPontoIgnicaoFixo = new TxtDouble(2, 2).
                minMax(-15, 48.75).
                setIncrDescr(.25).
                format("0.00").
                setCampoMapa(MapaEnum.B1_3STEP_ARRANCADA_PONTO);
        return txtPontoIgnicaoFixo;
    }

    private TxtPorcentagem criarCampoAjusteCombustivel() {
        txtAjusteCombustivel = new TxtPorcentagem();
        txtAjusteCombustivel.setCampoMapa(MapaEnum.B1_3STEP_ARRANCADA_INJ);
        txtAjusteCombustivel.fixedSignal();
        return txtAjusteCombustivel;
    }

    private TxtInt criarCampoIniciarAjustes() {
        // Start adjustments runs from 0 to 1000 rpm before the cut, in 100 rpm steps.
        txtIniciarAjustes = new TxtInt(4).
                minMax(0, 1000).
                setIncrDescr(100).
                format("#,##0").
                setCampoMapa(MapaEnum.B1_3STEP_ARRANCADA_ANTES);
        return txtIniciarAjustes;
    }

    private TxtDouble criarCampoManterBotaoPressionado() {
        // Button hold time runs from 0.1 to 2 seconds in 0.1 steps.
        txtManterBotaoPressionado = new TxtDouble(1, 1).
                minMax(.1, 2).
                setIncrDescr(.1).
                format("0.0").
                setCampoMapa(MapaEnum.B1_3STEP_ARRANCADA_BOTAO);
        return txtManterBotaoPressionado;
    }

    private CheckCampo criarCheckRollingStart() {
        CheckCampo chk = new CheckCampo(R.get("op.laranja.cortearrancada.ativado"));
        chk.setCampoMapa(MapaEnum.B2_ACC_ROLLING_START_LIG_DESLIG);
        // Any change event on the checkbox reruns tratarRollingStart, so the dependent rows follow
        // the selection.
        chk.addChangeListener(e -> tratarRollingStart());
        chkRollingStart = chk;
        return chk;
    }

    private ComboCampo criarComboSolenoideBooster() {
        ComboCampo cbo = new ComboCampo();
        cbo.setModel(new ComboCampoModel(new String[] {
                R.get("op.laranja.cortearrancada.solenoidebooster.zerar"),
                R.get("op.laranja.cortearrancada.solenoidebooster.manter"),
        }));
        cbo.setCampoMapa(MapaEnum.B2_ACC_ROLLING_START_BOOSTER);
        cboSolenoideBooster = cbo;
        return cbo;
    }

    private TxtInt criarCampoTpsMinAjustes() {
        txtIniciarAjustes = new TxtInt(3).
                minMax(20, 100).
                setIncrDescr(1).
                format("#0").
                setCampoMapa(MapaEnum.B2_ACC_ROLLING_START_TPS_MIN);
        return txtIniciarAjustes;
    }

    private CheckCampo criarCheckVelocidadeDefinida() {
        CheckCampo chk = new CheckCampo(R.get("op.laranja.cortearrancada.velocidadedefinida"));
        chk.setCampoMapa(MapaEnum.B2_ACC_ROLLING_START_KM_H_LIG_DESLIG);
        chkVelocidadeDefinida = chk;
        return chk;
    }

    private TxtInt criarCampoLargadaLancada() {
        // Target speed runs from 20 to 250 km/h.
        txtLarguraLancada = new TxtInt(3).
                minMax(20, 250).
                setIncrDescr(1).
                format("#0").
                setCampoMapa(MapaEnum.B2_ACC_ROLLING_START_KM_H_ALVO);
        return txtLarguraLancada;
    }

    private ComboCampo criarComboUtilizarCorteInstantaneo() {
        cboUtilizarCorteInstantaneo = new ComboCampo();
        cboUtilizarCorteInstantaneo.setModel(new ComboCampoModel(new String[] {
                R.get("op.laranja.cortearrancada.utilizarcorteinstantaneo.nao"), // Não (0)
                R.get("op.laranja.cortearrancada.utilizarcorteinstantaneo.sim"), // Sim (1)
        }));
        cboUtilizarCorteInstantaneo.setCampoMapa(MapaEnum.B1_FLAG_3STEP_ARRANCADA_INSTANTANEA);
        return cboUtilizarCorteInstantaneo;
    }

    private TxtInt criarCampoManterAjustes() {
        // Both "after release" times run from 0 to 2000 ms in 10 ms steps.
        txtManterAjustes = new TxtInt(4).
                minMax(0, 2000).
                setIncrDescr(10).
                format("#,##0").
                setCampoMapa(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_PERMANECIA);
        return txtManterAjustes;
    }

    private TxtInt criarCampoLiberacaoSuave() {
        txtLiberacaoSuave = new TxtInt(4).
                minMax(0, 2000).
                setIncrDescr(10).
                format("#,##0").
                setCampoMapa(MapaEnum.B1_3STEP2_ARRANCADA_TEMPO_DECAIMENTO);
        return txtLiberacaoSuave;
    }

    private void tratarLiberaCorteEm() {
        int corteArrancada = txtCorteArrancada.getValue();
        // Example: with a cut of 6000 and a distance of 300, the release becomes 5700, within the
        // limits 5000 to 5990. The release can never reach the cut rpm and can never be more than
        // 1000 rpm below it.
        int liberaCorteEm = corteArrancada - rpmDiferencaLiberaCorte;
        int max = corteArrancada - 10;
        int min = corteArrancada - 1000;
        // Clamps the lower limit at 0 for cut values under 1000 rpm.
        min = min < 0 ? 0 : min;
        txtLiberarCorteEm.minMax(min, max);
        // O setValue precisa ser após a definição do min e max, 
        // caso o valor atual não esteja entre o min e máx novo... ele é validado
        txtLiberarCorteEm.setValue(liberaCorteEm);
    }

    private void tratarCorteArrancada() {
        int corteArrancada = txtCorteArrancada.getValue();
        int liberaCorteEm = txtLiberarCorteEm.getValue();
        // Example: a cut of 6000 with a release of 5800 gives 200, which is written to the map as
        // 20.
        rpmDiferencaLiberaCorte = corteArrancada - liberaCorteEm;
        gravarLiberaCorteNoMapa();
    }

    private void gravarLiberaCorteNoMapa() {
        // While the shared block flag is set, the distance is kept only in memory and nothing is
        // written to the map.
        if (!PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE) {
            MotorMapa motorMapa = MotorMapaFactory.getInstance();
            // Integer division truncates, so a 255 rpm distance is stored as 25 and comes back as
            // 250 on reload.
            motorMapa.set(MapaEnum.B1_3STEP_ARRANCADA_LIBERA, rpmDiferencaLiberaCorte / 10);
        }
    }

    private void tratarRollingStart() {
        // Only the defined-speed and launched-start rows toggle. The rolling-start checkbox,
        // booster combo and TPS rows stay visible.
        boolean ativado = chkRollingStart.isSelected();
        lblEspacoVelocidadeDefinida.setVisible(ativado);
        chkVelocidadeDefinida.setVisible(ativado);
        txtLarguraLancada.setVisible(ativado);
        lblEspacoLargadaLancada.setVisible(ativado);
        lblLabelLargadaLancada.setVisible(ativado);
        lblUnidadeLargadaLancada.setVisible(ativado);
    }

    private void tratarLimitacaoModulo() {
        ModeloECU modeloECU = MotorMapaFactory.getInstance().getModeloECU();
        boolean temRollingStart = true;
        // The three listed models have no rolling start; any other model leaves the block visible.
        switch (modeloECU) {
            case FUEL_INJECT:
            case POWER_INJECT:
            case POWER_INJECT_LCD:
                temRollingStart = false;
                break;
        }
        // The leading spacer is hidden as well, so no gap remains where the panel was.
        lblEspacoRollingStart.setVisible(temRollingStart);
        panelRollingStart.setVisible(temRollingStart);
    }

    @Override
    public void carregarDadosDoMapa() {
        // Runs after the base class has loaded the bound fields, because the release field is not
        // bound and needs its initial value computed separately.
        super.carregarDadosDoMapa();
        carregarValorInicialLiberaCorteEm();
    }

    @Override
    public void eventoCarregar() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Reads the stored tens and scales them back to rpm. This must come before
        // tratarLiberaCorteEm, which uses the distance to place the release value.
        rpmDiferencaLiberaCorte = (int) motorMapa.get(MapaEnum.B1_3STEP_ARRANCADA_LIBERA) * 10;
        carregarValorInicialLiberaCorteEm();
        // Recomputes the release limits and value from the loaded cut rpm.
        tratarLiberaCorteEm();
        // Visibility is applied here because loading may change the checkbox without the user
        // clicking it.
        tratarRollingStart();
        tratarLimitacaoModulo();
    }

    private void carregarValorInicialLiberaCorteEm() {
        MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();
        // Reads from the based map rather than the current instance. Example: a stored 30 with a
        // cut of 6000 gives an initial release of 5700.
        int libera = ((int) motorBasedMapa.get(MapaEnum.B1_3STEP_ARRANCADA_LIBERA)) * 10;
        int corte = (int) motorBasedMapa.get(MapaEnum.B1_3STEP_ARRANCADA_RPM);
        txtLiberarCorteEm.setValorInicial(corte - libera);
    }
}
