/*
 * Builds the gear-detection options panel: an enable checkbox, a gear count from 1 to 6, six
 * gear-ratio fields, and a live readout of the current transmission value. `eventoCarregar`
 * attaches the ratio-change handlers, shows only as many ratio rows as the count, and starts a
 * background polling thread. `eventoFechar` clears `processarExibicao`, which ends that thread's
 * loop. When the focused ratio field is edited, the other ratios are adjusted so the list stays
 * non-decreasing from gear 1 to gear 6.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Dimension;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoRedeCan_PowerGrip_PowerTraction_DeteccaoMarcha extends PanelOpcao {

    private CheckCampo chkAtivado;
    private TxtInt txtQuantidade;

    /**
     * These three parallel arrays hold six entries each, and index i belongs to gear i+1.
     */
    private JLabel[] lblRatio;
    private TxtDouble[] txtRatio;
    private JLabel[] lblRatioEspaco;

    private JPanel panelTransmissaoAtual;
    private JLabel lblTransmissaoAtual;

    /**
     * True while the polling thread should keep running, and also the guard that stops a second
     * thread from starting.
     */
    private boolean processarExibicao;

    /**
     * Column spec for the gear rows, matching the column spec of the data panel so the labels line
     * up.
     */
    private static final String COL_SPECS = "right:80dlu, " +
                                            "4dlu, " +
                                            "pref, " +
                                            "4dlu, " +
                                            "pref"
    ;

    public OpcaoRedeCan_PowerGrip_PowerTraction_DeteccaoMarcha() {
        super(
                R.get("powergrip.op.powertraction.deteccaomarcha.caminho"),
                R.get("powergrip.op.powertraction.deteccaomarcha.title"),
                ItemOpcaoCor.VERDE
        );
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref"));
        // The data panel and the live readout panel sit side by side with a 10dlu gap.
        builder.append(criarPanelDados(), criarPanelTransmissaoAtual());

        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "right:80dlu, " +
                "4dlu, " +
                "pref, " +
                "4dlu, " +
                "pref"
        ));

        builder.append("", criarCheckAtivado(), 3);
        builder.append(R.get("powergrip.op.powertraction.deteccaomarcha.quantidade"), criarCampoQuantidade(), new JLabel());
        // The gear panel spans all five columns of the data panel.
        builder.append(criarPanelMarcha(), 5);

        return builder.getPanel();
    }

    private CheckCampo criarCheckAtivado() {
        CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.deteccaomarcha.ativado"));
        chk.setCampoMapa(MapaEnum.GERAL_DETECCAO_MARCA_LIG_DESLIG);
        this.chkAtivado = chk;
        return chk;
    }

    private TxtInt criarCampoQuantidade() {
        TxtInt txt = new TxtInt(1)
                .minMax(1, 6)
                .setIncrDescr(1)
                .setCampoMapa(MapaEnum.GERAL_DETECCAO_QTDE_MARCHA)
        ;
        // Changing the gear count re-runs `tratarMarchas`, which shows or hides the ratio rows.
        txt.setGatilhoAteracaoValor(this::tratarMarchas);
        this.txtQuantidade = txt;

        return txt;
    }

    private JPanel criarPanelMarcha() {
        lblRatio = new JLabel[6];
        txtRatio = new TxtDouble[6];
        lblRatioEspaco = new JLabel[6];

        // Each gear takes two pref rows, one for the label and field and one for a spacer, so six
        // gears give twelve rows.
        StringBuilder rowSpecs = new StringBuilder();
        for (int i = 0; i < txtRatio.length; i++) {
            if (i > 0) {
                rowSpecs.append(", ");
            }
            rowSpecs.append("pref, pref");
        }

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                COL_SPECS,
                rowSpecs.toString()
        ));

        for (int i = 0; i < txtRatio.length; i++) {
            int pos = i + 1;
            String label = pos + "ª " + R.get("powergrip.op.powertraction.deteccaomarcha.marcha");

            lblRatio[i] = new JLabel(label);
            txtRatio[i] = criarCampoMarcha(pos);
            // The spacer is 3 horizontal dialog units converted to pixels and sits in the row
            // below its gear, so it is hidden along with that gear.
            lblRatioEspaco[i] = getLabelMargin(builder);

            builder.append(lblRatio[i], txtRatio[i]);
            builder.nextRow();
            builder.append(lblRatioEspaco[i]);
        }

        return builder.getPanel();
    }

    private JLabel getLabelMargin(DefaultFormBuilder builder) {
        int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(3, builder.getPanel());
        JLabel lbl = new JLabel();
        lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
        return lbl;
    }

    private TxtDouble criarCampoMarcha(int pos) {
        // The upper limit rises by 0.005 per gear. Gear 1 gets 1.275 - 5*0.005 = 1.25 and gear 6
        // gets 1.275. The rounding removes floating-point noise.
        double max = round(1.275 - ((txtRatio.length - pos) * 0.005));
        TxtDouble txt = new TxtDouble(1, 3)
                .minMax(0.0, max)
                .setIncrDescr(0.005)
                .format("#0.000")
                .setCampoMapa(MapaEnum.valueOf("GERAL_DETECCAO_MARCHA_" + pos + "_RATIO"))
        ;
        return txt;
    }

    private JPanel criarPanelTransmissaoAtual() {
        lblTransmissaoAtual = new JLabel("0,000");

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, " +
                "4dlu, " +
                "pref",

                "26dlu, " +
                "pref"
        ));

        // Skipping the 26dlu first row pushes the readout down.
        builder.nextRow();
        builder.append(R.get("powergrip.op.powertraction.deteccaomarcha.transmissaoatual"), lblTransmissaoAtual);
        JPanel panel = builder.getPanel();
        // The readout stays hidden until the polling thread sees real-time mode.
        panel.setVisible(false);

        this.panelTransmissaoAtual = panel;
        return panel;
    }

    private void tratarMarchas() {
        int quantidade = txtQuantidade.getValue();
        // Rows with an index below the count are shown, so a count of 3 shows gears 1 to 3 and
        // hides gears 4 to 6.
        for (int i = 0; i < txtRatio.length; i++) {
            boolean visivel = i < quantidade;
            lblRatio[i].setVisible(visivel);
            txtRatio[i].setVisible(visivel);
            lblRatioEspaco[i].setVisible(visivel);
        }
    }

    // Keeps the gear ratios non-decreasing: earlier gears are capped and later gears raised to the edited value
    private void tratarAlteracaoValoresMarcha(int pos) {
        double valorAtual = txtRatio[pos - 1].getValue();
        double valorAnterior = valorAtual;
        // Walks downward from the edited gear, comparing each gear with the value already settled
        // for the gear above it, so a cap carries down the chain. With ratios 0.5, 0.8, 1.0,
        // setting gear 3 to 0.4 caps gear 2 and then gear 1 at 0.4.
        for (int i = pos - 2; i >= 0; i--) {
            double valor = txtRatio[i].getValue();
            if (valor > valorAnterior) {
                valor = round(valorAnterior);

                try {
                    // Triggers are turned off while a neighbour is rewritten so its own handler
                    // does not fire, and the `finally` turns them back on even if `setValue`
                    // throws.
                    txtRatio[i].setExecutarGatilhoAlteracaoValores(false);
                    txtRatio[i].setValue(valor);
                } finally {
                    txtRatio[i].setExecutarGatilhoAlteracaoValores(true);
                }
            }

            valorAnterior = valor;
        }

        valorAnterior = valorAtual;
        // Walks upward in the same way, raising later gears that fall below the edited value. With
        // 0.5, 0.8, 1.0, setting gear 1 to 0.9 raises gear 2 to 0.9 and leaves gear 3 at 1.0.
        for (int i = pos; i < txtRatio.length; i++) {
            double valor = txtRatio[i].getValue();
            if (valor < valorAnterior) {
                valor = round(valorAnterior);

                try {
                    txtRatio[i].setExecutarGatilhoAlteracaoValores(false);
                    txtRatio[i].setValue(valor);
                } finally {
                    txtRatio[i].setExecutarGatilhoAlteracaoValores(true);
                }
            }

            valorAnterior = valor;
        }
    }

    private double round(double valor) {
        // `new BigDecimal(double)` takes the exact binary value, which is then rounded half-up to
        // three decimals.
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    private void adicionarEventoAtualizacaoValores() {
        for (int i = 0; i < txtRatio.length; i++) {
            int pos = i + 1;
            txtRatio[i].setGatilhoAteracaoValor(() -> {
                TxtDouble txt = txtRatio[pos - 1];
                // Only an edit made in the focused field starts the reordering, so values written
                // while another component has focus leave the other gears alone.
                boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
                if (temFoco) {
                    tratarAlteracaoValoresMarcha(pos);
                }
            });
        }
    }

    private void tratarExibicaoTransmissaoAtual() {
        if (processarExibicao) {
            return;
        }
        this.processarExibicao = true;

        // Polls every 850 ms while the ECU is in real-time mode and every 2000 ms otherwise,
        // showing or hiding the readout panel to match the mode.
        new Thread(() -> {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            MotorMonitor motorMonitor = MotorMonitor.getInstance();
            DecimalFormat format = new DecimalFormat("#0.000");

            while (processarExibicao) {
                try {
                    if (comunicadorEcu.isModoTempoReal()) {
                        if (!panelTransmissaoAtual.isVisible()) {
                            panelTransmissaoAtual.setVisible(true);
                        }

                        // The monitor value is cast to `Float`, so any other type ends up in the
                        // catch below.
                        float valor = (Float) motorMonitor.get(MonitoramentoEnum.F1_TRANSMISSAO);
                        lblTransmissaoAtual.setText(format.format(valor));
                        Thread.sleep(850);
                    } else {
                        if (panelTransmissaoAtual.isVisible()) {
                            panelTransmissaoAtual.setVisible(false);
                        }

                        Thread.sleep(2000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    TrataErro.gravarLog(ex);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        // Keep polling; the loop flag decides when to stop.
                    }
                }
            }
        }).start();
    }

    @Override
    public void eventoFechar() {
        this.processarExibicao = false;
    }

    @Override
    public void eventoCarregar() {
        // Handlers are attached first, then row visibility is applied from the current count, then
        // polling starts.
        adicionarEventoAtualizacaoValores();
        tratarMarchas();
        tratarExibicaoTransmissaoAtual();
    }

}
