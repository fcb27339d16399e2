/*
 * Builds the boost-by-PWM settings form. Switches and combos are bound directly to map fields, and
 * an optional fixed-PWM block sits below them. A ten-row table pairs a rotation or speed
 * breakpoint with a PWM duty percentage, and an XY chart beside it draws the same points. Duty
 * fields are bound to the map, but breakpoint fields are written by salvarRotacaoVelocidade
 * because speed mode stores them on an rpm scale. inicializarValores reloads the breakpoints,
 * their limits and the chart for the stored mode, and eventoCarregar then registers the
 * value-change triggers once so later edits keep rows ordered and the chart in step.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBoostPwmEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtFrequencia;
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Painel do funcionamento especial Boost por PWM
 */
public class OpcaoFuncEsp_BoostPorPwm extends PanelOpcao {

    private CheckCampo chkHabilidado;
    private ComboCampo cboProgressivoPorTps;
    private ComboCampo cboSaidaInvertida;
    private TxtDouble txtFrequencia;
    private ComboCampo cboModo;
    private CheckCampo chkPwmFixo;
    private TxtInt txtBurnout;
    private TxtInt txtArrancada;
    private JPanel panelPwmFixo;
    private JLabel lblEspacoPwmFixo;
    private JLabel lblTitulo;
    private GraficoXY grafico;
    /**
     * Breakpoint field per row, holding rpm or km/h depending on the mode; these fields have no
     * map binding.
     */
    private TxtInt[] txtRotacaoVeloc;
    private TxtInt[] txtVelocidade;
    /**
     * Duty percentage per row, bound to B2_BOOST_POR_PWM_DUTY_0 through B2_BOOST_POR_PWM_DUTY_9.
     */
    private TxtInt[] txtPwm;
    /**
     * Unit label beside each breakpoint, switched between rpm and km/h by inicializarValores.
     */
    private JLabel[] lblUnidade;
    /**
     * Guards adicionarEventoAtualizacaoValores so that repeated eventoCarregar calls do not
     * register the triggers a second time.
     */
    private boolean eventosAdicionadosControles = false;

    /**
     * Column spec shared by the data panel and the fixed-PWM panel so their labels and fields line
     * up.
     */
    private static final String LAYOUT_POSITION = "right:80dlu, 4dlu, pref, 4dlu, 38dlu";


    public OpcaoFuncEsp_BoostPorPwm() {
        super(R.get("op.laranja.boostpwm.caminho"), R.get("op.laranja.boostpwm.title"), ItemOpcaoCor.LARANJA);
    }


    @Override
    protected JPanel criarPanelConteudo() {
        // The arrays must exist before criarPanelDados runs, because criarPanelItens fills them as
        // it builds each row.
        txtRotacaoVeloc = new TxtInt[10];
        txtPwm = new TxtInt[10];
        lblUnidade = new JLabel[10];

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
        builder.append(criarPanelDados());
        builder.append(criarPanelGrafico());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }


    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

        // Created first so its pixel size comes from this builder's panel; it is appended later,
        // just above the fixed-PWM panel.
        lblEspacoPwmFixo = getLabelMargin(builder);

        builder.append("", criarCheckHabilitado(), 3);
        builder.append(R.get("op.laranja.boostpwm.progressivoportps"), criarComboProgressivoPorTps(), true);
        builder.append(R.get("op.laranja.boostpwm.saidainvertida"), criarComboSaidaInvertida(), true);
        builder.append(R.get("op.laranja.boostpwm.frequencia"), criarCampoFrequencia(), new JLabel("Hz"));
        builder.append(R.get("op.laranja.boostpwm.modo"), criarComboModo(), 3);
        builder.append("", criarCheckPwmFixo(), 3);

        // With a zero line gap, only the spacer label sets the space above the fixed-PWM panel, so
        // tratarPwmFixo can hide both and leave no gap.
        builder.lineGapSize(Sizes.ZERO);
        builder.append(lblEspacoPwmFixo);
        builder.nextRow();

        builder.append(criarPanelPwmFixo(), 5);

        // Restores the normal gap before the separator and the breakpoint table.
        builder.lineGapSize(Sizes.DLUX3);
        builder.appendSeparator();

        builder.append(criarPanelItens(), 5);
        return builder.getPanel();
    }


    /**
     * Returns an empty square label 3 horizontal dialog units wide, converted to pixels for this
     * panel, to act as a hideable spacer.
     */
    private JLabel getLabelMargin(DefaultFormBuilder builder) {
        // forçando uma margem cima
        int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
        JLabel lbl = new JLabel();
        lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
        return lbl;
    }


    /**
     * Lays out a title row, then ten rows of "#n", breakpoint, unit, duty and a percent sign; the
     * breakpoint title is kept in lblTitulo so inicializarValores can retitle it for speed mode.
     */
    private JPanel criarPanelItens() {
        int pos;
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref, 10dlu, pref, 4dlu, pref"));
        builder.append("");
        lblTitulo = builder.appendTitle(R.get("op.laranja.boostpwm.rotacao"));
        lblTitulo.setHorizontalAlignment(JLabel.CENTER);
        builder.append("");
        builder.appendTitle(R.get("op.laranja.boostpwm.pwm")).setHorizontalAlignment(JLabel.CENTER);
        builder.nextRow();
        for (pos = 1; pos <= 10; pos++) {
            String s = String.format("#%d", pos);
            TxtInt ti = criarCampoRotacaoVelocidade(pos);
            JLabel label2 = lblUnidade[pos - 1] = new JLabel("rpm");
            builder.append(s, ti, label2, criarCampoPwm(pos), new JLabel("%"));
        }
        return builder.getPanel();
    }


    private JPanel criarPanelGrafico() {
        int i;

        // Ten-point chart with the breakpoint on X and duty on Y, sized to 650 by 300 pixels.
        grafico = new GraficoXY(10, R.get("op.laranja.boostpwm.grafico.rotacao"), R.get("op.laranja.boostpwm.grafico.pwm"),
                "#,##0", "##0", false);
        grafico.iniciarDesdeZeroX(false);
        JPanel panel = grafico.getPanel();
        panel.setPreferredSize(new Dimension(650, 300));
        grafico.setIntervaloMakeXY(50f, 0.9);

        // Placeholder points until inicializarValores clears the chart and loads real values: the
        // first nine get X = 10000, 20000 … 90000 and Y = 0.
        for (i = 0; i < 9; i++) {
            grafico.atualizarValorX(i, (i + 1) * 10000);
            grafico.atualizarValorY(i, 0);
        }
        return panel;
    }


    private CheckCampo criarCheckHabilitado() {
        chkHabilidado = new CheckCampo(R.get("op.laranja.boostpwm.ativado"));
        chkHabilidado.setCampoMapa(MapaEnum.B2_BOOST_PWM_LIG_DESLIG);
        return chkHabilidado;
    }


    private ComboCampo criarComboProgressivoPorTps() {
        cboProgressivoPorTps = new ComboCampo();
        cboProgressivoPorTps.setModel(
                new ComboCampoModel(new String[]{
                        R.get("op.laranja.boostpwm.progressivoportps.nao"),
                        R.get("op.laranja.boostpwm.progressivoportps.sim")
                })
        );
        cboProgressivoPorTps.setCampoMapa(MapaEnum.B2_BOOST_PWM_PROGRESSIVO_TPS);
        return cboProgressivoPorTps;
    }


    private ComboCampo criarComboSaidaInvertida() {
        cboSaidaInvertida = new ComboCampo();
        cboSaidaInvertida.setModel(
                new ComboCampoModel(new String[]{
                        R.get("op.laranja.boostpwm.saidainvertida.nao"),
                        R.get("op.laranja.boostpwm.saidainvertida.sim")
                })
        );
        cboSaidaInvertida.setCampoMapa(MapaEnum.B2_BOOST_PWM_ACIONAR);
        return cboSaidaInvertida;
    }


    private TxtDouble criarCampoFrequencia() {
        txtFrequencia = new TxtFrequencia().setCampoMapa(MapaEnum.B2_BOOST_PWM_FREQUENCIA);
        return txtFrequencia;
    }


    private ComboCampo criarComboModo() {
        ComboCampo cbo = new ComboCampo().setCampoMapa(MapaEnum.B2_BOOST_PWM_MODO);
        cbo.setModel(
                new ComboCampoModel(new String[]{
                        R.get("op.laranja.boostpwm.modo.rotacao"),
                        R.get("op.laranja.boostpwm.modo.velocidade")
                })
        );
        // Changing the mode reruns inicializarValores, which reconverts every breakpoint and
        // resets its limits, its unit and the chart.
        cbo.setGatilhoAteracaoValor(this::inicializarValores);
        cboModo = cbo;
        return cbo;
    }


    private CheckCampo criarCheckPwmFixo() {
        CheckCampo chk = new CheckCampo(R.get("op.laranja.boostpwm.pwmfixo"))
                .setCampoMapa(MapaEnum.B2_BOOST_PWM_FIXO_LIG_DESLIG);
        // Any state change of the box shows or hides the burnout and launch fields.
        chk.addChangeListener(e -> tratarPwmFixo());
        chkPwmFixo = chk;
        return chk;
    }


    private JPanel criarPanelPwmFixo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
        builder.append(R.get("op.laranja.boostpwm.burnout"), criarCampoBurnout(), new JLabel("%"));
        builder.append(R.get("op.laranja.boostpwm.arrancada"), criarCampoArrancada(), new JLabel("%"));
        JPanel panel = builder.getPanel();
        panelPwmFixo = panel;
        return panel;
    }


    private TxtInt criarCampoBurnout() {
        TxtInt txt = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#0")
                .setCampoMapa(MapaEnum.B2_BOOST_PWM_BURNOUT);
        txtBurnout = txt;
        return txt;
    }


    private TxtInt criarCampoArrancada() {
        TxtInt txt = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#0")
                .setCampoMapa(MapaEnum.B2_BOOST_PWM_ARRANCADA);
        txtArrancada = txt;
        return txt;
    }


    /**
     * Breakpoint field for row pos (1 to 10); it gets arrow-key navigation, and while it holds
     * focus its chart point is marked on X.
     */
    private TxtInt criarCampoRotacaoVelocidade(int pos) {
        TxtInt txt = new TxtInt(5).format("#,##0");
        txtRotacaoVeloc[pos - 1] = txt;
        adicionarEventoSetasFoco(txt);

        txt.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                grafico.marcarValorX(pos - 1);
            }

            @Override
            public void focusLost(FocusEvent e) {
                grafico.removerMarcacao();
            }
        });

        return txt;
    }


    /**
     * Bound by name, so pos 1 maps to B2_BOOST_POR_PWM_DUTY_0; valueOf throws
     * IllegalArgumentException when no such constant exists.
     */
    private TxtInt criarCampoPwm(int pos) {
        TxtInt txt = new TxtInt(3).minMax(0, 100).setIncrDescr(1)
                .setCampoMapa(MapaEnum.valueOf(String.format("B2_BOOST_POR_PWM_DUTY_%d", pos - 1)));
        txtPwm[pos - 1] = txt;
        adicionarEventoSetasFoco(txt);

        txt.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                grafico.marcarValorY(pos - 1);
            }

            @Override
            public void focusLost(FocusEvent e) {
                grafico.removerMarcacao();
            }
        });

        return txt;
    }


    private void adicionarEventoAtualizacaoValores() {
        for (int i = 0; i < 10; i++) {
            // Each lambda captures its own 1-based row number.
            final int pos = i + 1;

            // The new breakpoint is saved first; only when this field owns focus (the user is
            // editing it) are the neighbouring rows pushed to keep the order.
            txtRotacaoVeloc[i].setGatilhoAteracaoValor(() -> {
                salvarRotacaoVelocidade(pos);
                double valor = txtRotacaoVeloc[pos - 1].getValue();
                boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txtRotacaoVeloc[pos - 1];
                if (temFoco)
                    tratarAlteracaoValoresRotacao(pos);
                // The point is marked again after the X update, so the highlight follows the new
                // value while editing continues.
                grafico.atualizarValorX(pos - 1, valor);
                if (temFoco)
                    grafico.marcarValorX(pos - 1);
            });

            // A duty change only moves the Y of its point; duty values reach the map through the
            // field's own binding.
            txtPwm[i].setGatilhoAteracaoValor(() -> {
                double valor = txtPwm[pos - 1].getValue();
                grafico.atualizarValorY(pos - 1, valor);
                if (FocusManager.getCurrentManager().getFocusOwner() == txtPwm[pos - 1])
                    grafico.marcarValorY(pos - 1);
            });
        }
    }


    /**
     * Lets the arrow keys walk between table fields: Left at caret 0 focuses the previous
     * component, Right at the end of the text focuses the next, and any other key edits normally.
     */
    private void adicionarEventoSetasFoco(TxtCampo txt) {
        txt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int caret = txt.getCaretPosition();
                FocusManager focusManager = FocusManager.getCurrentManager();

                if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0)
                    focusManager.focusPreviousComponent();
                else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length())
                    focusManager.focusNextComponent();
            }
        });
    }


    /**
     * Keeps all ten breakpoints strictly increasing around the edited row pos, at least one step
     * apart (100 rpm or 2 km/h). Walking left, any value not below its right neighbour becomes
     * that neighbour minus the step. Walking right, any value not above its left neighbour becomes
     * that neighbour plus the step. Example in rotation mode: rows 1000, 2000, 3000 with row 2 set
     * to 3000 leave row 1 alone and make row 3 become 3100.
     */
    private void tratarAlteracaoValoresRotacao(int pos) {
        int valor;
        int valorAtual = txtRotacaoVeloc[pos - 1].getValue();
        int valorAnterior;
        ModoBoostPwmEnum modo = ModoBoostPwmEnum.values()[cboModo.getValue()];
        int incremento = modo == ModoBoostPwmEnum.ROTACAO ? 100 : 2;

        valorAnterior = valorAtual;
        for (int i = pos - 2; i >= 0; i--) {
            valor = txtRotacaoVeloc[i].getValue();
            if (valor >= valorAnterior) {
                valor = valorAnterior - incremento;
                // The row's trigger is switched off so this programmatic setValue is not handled
                // as a fresh edit; finally switches it back on even if setting or saving throws.
                try {
                    txtRotacaoVeloc[i].setExecutarGatilhoAlteracaoValores(false);
                    txtRotacaoVeloc[i].setValue(valor);
                    salvarRotacaoVelocidade(i + 1);
                } finally {
                    txtRotacaoVeloc[i].setExecutarGatilhoAlteracaoValores(true);
                }
            }
            valorAnterior = valor;
        }

        valorAnterior = valorAtual;
        for (int i = pos; i <= 9; i++) {
            valor = txtRotacaoVeloc[i].getValue();
            if (valor <= valorAnterior) {
                valor = valorAnterior + incremento;
                try {
                    txtRotacaoVeloc[i].setExecutarGatilhoAlteracaoValores(false);
                    txtRotacaoVeloc[i].setValue(valor);
                    salvarRotacaoVelocidade(i + 1);
                } finally {
                    txtRotacaoVeloc[i].setExecutarGatilhoAlteracaoValores(true);
                }
            }
            valorAnterior = valor;
        }

        // Redraws every row except pos; the caller updates that row's point afterwards.
        for (int i = 9; i >= pos; i--) {
            grafico.atualizarValorX(i, txtRotacaoVeloc[i].getValue());
        }
        for (int i = 0; i < pos - 1; i++) {
            grafico.atualizarValorX(i, txtRotacaoVeloc[i].getValue());
        }
    }


    private void tratarLimitacaoModulo() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        if (motorMapa.getModeloECU() == ModeloECU.FUEL_INJECT || motorMapa.getModeloECU() == ModeloECU.POWER_INJECT
                || motorMapa.getModeloECU() == ModeloECU.POWER_INJECT_LCD) {
            // Speed mode is greyed out in the combo for these three ECU models and enabled for
            // every other model.
            cboModo.disableItem(ModoBoostPwmEnum.VELOCIDADE.ordinal());
        } else {
            cboModo.enableItem(ModoBoostPwmEnum.VELOCIDADE.ordinal());
        }
    }


    //salva os valores de rotação e velocidade no mapa, pois os mesmos possuem escala diferentes
    private void salvarRotacaoVelocidade(int pos) {
        // Speed is stored on an rpm scale as km/h / 2 × 100, so 60 km/h is stored as 3000. Integer
        // division stores an odd speed as the even speed below it, so 61 is also stored as 3000.
        // The mode comes from the combo here.
        int valor = txtRotacaoVeloc[pos - 1].getValue();
        ModoBoostPwmEnum modo = ModoBoostPwmEnum.values()[cboModo.getValue()];
        if (modo == ModoBoostPwmEnum.VELOCIDADE) {
            valor = (valor / 2) * 100;
        }
        // Row pos is stored in B2_BOOST_POR_PWM_RPM_{pos − 1}.
        MapaEnum campo = MapaEnum.valueOf(String.format("B2_BOOST_POR_PWM_RPM_%d", pos - 1));
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        motorMapa.set(campo, valor);
    }


    /**
     * Rebuilds the breakpoint rows from the map for the mode stored in B2_BOOST_PWM_MODO: title,
     * unit, step, chart axis and interval, per-row limits, initial values from the based map, and
     * every chart point.
     */
    private void inicializarValores() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();
        int limiteRpmMapa = (int) motorMapa.get(MapaEnum.B0_CONFIG_LIMITE_MAPA_RPM);
        ModoBoostPwmEnum modo = ModoBoostPwmEnum.values()[(int) motorMapa.get(MapaEnum.B2_BOOST_PWM_MODO)];
        String unidade;
        int i, incremento, valor, valorInicial, valorRpm, valorRpmInicial, min, max;

        if (modo == ModoBoostPwmEnum.ROTACAO) {
            lblTitulo.setText(R.get("op.laranja.boostpwm.rotacao"));
            unidade = "rpm";
            incremento = 100;
            grafico.setLabelAndFormatDomain(R.get("op.laranja.boostpwm.grafico.rotacao"), "#,##0");
            grafico.setIntervaloMakeXY(50f, 0.9);
        } else {
            lblTitulo.setText(R.get("op.laranja.boostpwm.velocidade"));
            unidade = "km/h";
            incremento = 2;
            grafico.setLabelAndFormatDomain(R.get("op.laranja.boostpwm.grafico.velocidade"), "#,##0");
            grafico.setIntervaloMakeXY(1f, 0.9);
        }
        grafico.limparValoresGrafico();

        for (i = 0; i < 10; i++) {
            MapaEnum campo = MapaEnum.valueOf(String.format("B2_BOOST_POR_PWM_RPM_%d", i));
            valorRpm = (int) motorMapa.get(campo);
            valorRpmInicial = (int) motorBasedMapa.get(campo);

            if (modo == ModoBoostPwmEnum.ROTACAO) {
                valor = valorRpm;
                valorInicial = valorRpmInicial;
                // Limits leave room for ten rows 100 rpm apart: row i lies between 500 + 100i and
                // the map rpm limit minus 100(9 − i). With a limit of 8000, row 0 spans 500 to
                // 7100 and row 9 spans 1400 to 8000.
                min = 500 + 100 * i;
                max = limiteRpmMapa - 100 * (10 - (i + 1));

            } else {
                // Converts the rpm-scale value back to km/h as value / 100 × 2, so 3000 reads as
                // 60. Row i then ranges from 2i to 510 − 2(9 − i), which is 0 to 492 for row 0 and
                // 18 to 510 for row 9.
                valor = valorRpm / 100;
                valor *= 2;
                valorInicial = valorRpmInicial / 100;
                valorInicial *= 2;
                min = 2 * i;
                max = 510 - 2 * (10 - (i + 1));
            }
            lblUnidade[i].setText(unidade);
            txtRotacaoVeloc[i].minMax(min, max);
            txtRotacaoVeloc[i].setIncrDescr(incremento);
            txtRotacaoVeloc[i].minMax(min, max);
            // The initial value comes from the based map, converted the same way as the current
            // value.
            txtRotacaoVeloc[i].setValorInicial(valorInicial);
            txtRotacaoVeloc[i].setValue(valor);
            grafico.atualizarValorX(i, txtRotacaoVeloc[i].getValue());
            grafico.atualizarValorY(i, txtPwm[i].getValue());
        }
    }


    private void tratarPwmFixo() {
        boolean pwmFixo = chkPwmFixo.isSelected();
        // The spacer and the fixed-PWM panel are toggled together so no empty gap stays when the
        // fixed PWM is off.
        lblEspacoPwmFixo.setVisible(pwmFixo);
        panelPwmFixo.setVisible(pwmFixo);
    }


    @Override
    public void carregarDadosDoMapa() {
        // super loads the map-bound fields; the breakpoints have no binding, so they are rebuilt
        // here.
        super.carregarDadosDoMapa();
        inicializarValores();
    }


    @Override
    public void eventoCarregar() {
        tratarPwmFixo();

        inicializarValores();
        tratarLimitacaoModulo();

        // Registration comes after the first inicializarValores, so the initial fill happens
        // before any trigger exists; later loads run with the triggers already registered.
        if (!eventosAdicionadosControles) {
            adicionarEventoAtualizacaoValores();
            eventosAdicionadosControles = true;
        }
    }
}
