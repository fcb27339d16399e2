/*
 * Shows the ignition advance map as a table beside a 3D area chart, where each cell is a load
 * correction plus the RPM advance read from the engine map. eventoCarregar drives the flow:
 * criarModelECalculos fills colunas, linhas, valores and the axis labels and formats,
 * criarECarregarGrafico builds a GraficoArea from those fields, and the table then receives the
 * same arrays plus that chart. The load axis comes from TPS or bar limiter points depending on the
 * configured operation mode, and EixoMapa3dLoader may transpose the grid or reverse its rows.
 * Removing and unloading the chart is guarded by lockGrafico, and eventoFechar unloads the current
 * chart.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.vermelho;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoOperacaoEnum;
import br.com.galnotix.ecumanager.data.limiter.BarLimiter;
import br.com.galnotix.ecumanager.data.limiter.LimiterItem;
import br.com.galnotix.ecumanager.data.limiter.RpmLimiter;
import br.com.galnotix.ecumanager.data.limiter.TpsLimiter;
import br.com.galnotix.ecumanager.gui.chart.area.GraficoArea;
import br.com.galnotix.ecumanager.gui.chart.area.table.FixedColumnTable;
import br.com.galnotix.ecumanager.gui.control.VerticalLabelUI;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.EixoMapa3dLoader;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class OpcaoMapIgnicao_MapPrincIgnicao extends PanelOpcao {

    private FixedColumnTable table;
    private JLabel lblEixoHorizontal;
    private JLabel lblEixoVertical;
    /**
     * Number patterns handed to the table for the header values; they are swapped together with
     * the labels when the axes are transposed.
     */
    private String formatoEixoHorizontal;
    private String formatoEixoVeritical;
    /**
     * Choose chart tick decimals: true gives 0 decimals and false gives 2 (see
     * criarECarregarGrafico).
     */
    private boolean horizontalInteiro;
    private boolean verticalInteiro;
    /**
     * Guards removal of the chart component and descarregar of the old chart, shared by chart
     * rebuilding and eventoFechar.
     */
    private final Object lockGrafico = new Object();
    private JPanel panelGrafico;
    private GraficoArea grafico;
    /**
     * Horizontal axis headers; these are the RPM points unless the grid was transposed.
     */
    private double[] colunas;
    /**
     * Vertical axis headers, one per row of valores.
     */
    private double[] linhas;
    /**
     * Cell grid indexed [row][column], sized linhas.length by colunas.length.
     */
    private double[][] valores;
    private String rotuloX;
    private String rotuloY;
    private String rotuloZ;

    public OpcaoMapIgnicao_MapPrincIgnicao() {
        super(R.get("op.vermelho.ignrpmxmap.caminho"), R.get("op.vermelho.ignrpmxmap.title"),
                ItemOpcaoCor.VERMELHO);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:min:grow, 4dlu, pref", "fill:pref:grow"));

        builder.append(criarPanelTable());
        builder.append(criarPanelGrafico());

        builder.border(Borders.DIALOG);

        setIs3DChart(true);

        // Loads right away, but eventoCarregar does nothing while panelGrafico is not displayable,
        // so the data may only appear on a later call.
        eventoCarregar();

        return builder.getPanel();
    }

    private JPanel criarPanelTable() {
        CellConstraints cc = new CellConstraints();

        FormLayout layout =
                new FormLayout("fill:pref, 4dlu, fill:pref:grow", "fill:pref, 4dlu, fill:pref:grow");

        JPanel panel = new JPanel(layout);
        panel.add(criarLabelEixoHorizontal(), cc.xy(3, 1));
        panel.add(criarLabelEixoVertical(), cc.xy(1, 3));
        panel.add(new JScrollPane(criarTable().getScrollPane()), cc.xy(3, 3));
        return panel;
    }

    private JLabel criarLabelEixoHorizontal() {
        lblEixoHorizontal = new JLabel();
        return lblEixoHorizontal;
    }

    private JLabel criarLabelEixoVertical() {
        lblEixoVertical = new JLabel();
        lblEixoVertical.setUI(new VerticalLabelUI(false));
        lblEixoVertical.setHorizontalAlignment(JLabel.RIGHT);
        return lblEixoVertical;
    }

    private FixedColumnTable criarTable() {
        table = new FixedColumnTable("#,##0.00");
        // Lets the table ask for a full reload, which recomputes the grid and rebuilds the chart.
        table.setEventoRecarregar(this::eventoCarregar);
        return table;
    }

    private void criarModelECalculos() {
        List<double[]> itens = new ArrayList<>();
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The stored mode value is used as an ordinal into ModoOperacaoEnum, so it must lie within
        // the enum's range or this throws.
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa
                .get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        List<LimiterItem> limiteRpm = new RpmLimiter().getItens();

        rotuloY = "";
        // The load axis depends on the mode: TPS limiter points for ASPIRADO_TPS, bar limiter
        // points for the two MAP modes.
        switch (modoOperacao) {
            case ASPIRADO_TPS:
                List<LimiterItem> limiteTps = new TpsLimiter().getItens();
                int qtdLimite = limiteTps.size();
                linhas = new double[qtdLimite];
                for (int i = 0; i < qtdLimite; i++) {
                    double[] linha = new double[limiteRpm.size()];
                    linhas[i] = limiteTps.get(i).getValor();
                    // Each row adds one TPS correction to every RPM advance; a TPS correction of 2
                    // with RPM advances 10 and 12 gives the row 12, 14.
                    final double valorTps = (double) motorMapa
                            .get(MapaEnum.B1_IGN_CORR_TPS, limiteTps.get(i).getPosicao());

                    final int qtdLimiteRpm = limiteRpm.size();
                    for (int j = 0; j < qtdLimiteRpm; j++) {
                        final double valorCorrecaoRpm = (double) motorMapa
                                .get(MapaEnum.B1_IGN_AVANCO_RPM, limiteRpm.get(j).getPosicao());
                        final double valorCorrigido = valorTps + valorCorrecaoRpm;
                        linha[j] = valorCorrigido;
                    }
                    itens.add(linha);
                }
                // TPS headers show as whole percentages, so vertical ticks use no decimals.
                formatoEixoVeritical = "0'%'";
                verticalInteiro = true;
                lblEixoVertical.setText(R.get("op.vermelho.ignrpmxmap.tabela.tps"));
                rotuloY = R.get("op.vermelho.ignrpmxmap.grafico.tps");
                break;
            case TURBO_MAP:
            case ASPIRADO_MAP:
                List<LimiterItem> limiteMap = new BarLimiter().getItens();
                qtdLimite = limiteMap.size();
                linhas = new double[qtdLimite];
                for (int i = 0; i < qtdLimite; i++) {
                    // The row has one slot more than there are RPM points; only the first
                    // colunas.length entries are copied into valores below.
                    double[] linha = new double[limiteRpm.size() + 1];
                    linhas[i] = limiteMap.get(i).getValor();
                    final double valorMap = (double) motorMapa
                            .get(MapaEnum.B1_IGN_CORR_MAP, limiteMap.get(i).getPosicao());

                    final int qtdLimiteRpm = limiteRpm.size();
                    for (int j = 0; j < qtdLimiteRpm; j++) {
                        final double valorCorrecaoRpm = (double) motorMapa
                                .get(MapaEnum.B1_IGN_AVANCO_RPM, limiteRpm.get(j).getPosicao());
                        final double valorCorrigido = valorMap + valorCorrecaoRpm;
                        linha[j] = valorCorrigido;
                    }
                    itens.add(linha);
                }
                formatoEixoVeritical = "#,##0.00";
                verticalInteiro = false;
                lblEixoVertical.setText(R.get("op.vermelho.ignrpmxmap.tabela.map"));
                rotuloY = R.get("op.vermelho.ignrpmxmap.grafico.map");
                break;
        }

        rotuloX = "rpm";
        rotuloZ = "º";

        lblEixoHorizontal.setText(R.get("op.vermelho.ignrpmxmap.tabela.rpm"));
        horizontalInteiro = true;
        formatoEixoHorizontal = "#,##0";

        // RPM points always form the columns before any transposition.
        colunas = new double[limiteRpm.size()];
        for (int i = 0; i < colunas.length; ++i) {
            colunas[i] = limiteRpm.get(i).getValor();
        }

        // Copies the rows into a rectangular array sized by the headers, dropping any extra slot
        // in a row.
        valores = new double[linhas.length][colunas.length];
        for (int l = 0; l < linhas.length; ++l) {
            for (int c = 0; c < colunas.length; ++c) {
                valores[l][c] = itens.get(l)[c];
            }
        }

        EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
        eixoLoader.processar();

        // When the loader puts the MAP/TPS field on the horizontal axis, the grid is transposed
        // and every axis-specific setting (labels, chart titles, formats, integer flags, headers)
        // is swapped so each stays with its data.
        switch (eixoLoader.getCampoEixoHorizontal()) {
            case EIXO_MAP_TPS:
                // eixo vertical vai para horizontal
                String temp = rotuloX;
                rotuloX = rotuloY;
                rotuloY = temp;

                temp = lblEixoHorizontal.getText();
                lblEixoHorizontal.setText(lblEixoVertical.getText());
                lblEixoVertical.setText(temp);

                // faz troca de tipos
                temp = formatoEixoHorizontal;
                formatoEixoHorizontal = formatoEixoVeritical;
                formatoEixoVeritical = temp;

                // troca valores da matrix
                double[][] tempVal = new double[colunas.length][linhas.length];
                for (int l = 0; l < linhas.length; ++l) {
                    for (int c = 0; c < colunas.length; ++c) {
                        tempVal[c][l] = valores[l][c];
                    }
                }
                valores = tempVal.clone();

                // troca linhas e coluna
                double[] tempHeaders = linhas;
                linhas = colunas.clone();
                colunas = tempHeaders.clone();

                // diz se é inteiro
                boolean tempInteiro = horizontalInteiro;
                horizontalInteiro = verticalInteiro;
                verticalInteiro = tempInteiro;

                break;
        }

        // Reversal runs after any transposition, so it acts on whatever ended up as rows.
        switch (eixoLoader.getOrdemEixoVertical()) {
            case DECRESCENTE:
                // troca primeira linha pela ultima linha
                for (int i = 0; i < linhas.length / 2; ++i) {
                    final double temp = linhas[i];
                    linhas[i] = linhas[linhas.length - 1 - i];
                    linhas[linhas.length - 1 - i] = temp;
                }
                // troca para os valores
                for (int i = 0; i < valores.length / 2; ++i) {
                    // Whole row arrays are swapped, keeping each row aligned with its header in
                    // linhas.
                    final double[] temp = valores[i];
                    valores[i] = valores[valores.length - 1 - i];
                    valores[valores.length - 1 - i] = temp;
                }
                break;
        }
    }

    private JPanel criarPanelGrafico() {
        // The chart area is fixed at 450 by 450 pixels.
        FormLayout layout = new FormLayout("fill:450px", "fill:450px");
        panelGrafico = new JPanel(layout);
        panelGrafico.setDoubleBuffered(true);
        panelGrafico.setPreferredSize(new Dimension(450, 450));
        return panelGrafico;
    }

    /**
     * Drops the old chart under lockGrafico, then builds a new one from the current fields, so
     * criarModelECalculos must have run first.
     */
    private synchronized void criarECarregarGrafico() {
        synchronized (lockGrafico) {
            panelGrafico.removeAll();
            if (grafico != null) {
                grafico.descarregar();
            }
        }
        grafico = new GraficoArea(valores, linhas, colunas, rotuloX, rotuloY, rotuloZ, 2, 5, -0.4);
        // Integer axes get no tick decimals, the others get 2.
        grafico.setarTickEixoX(horizontalInteiro ? 0 : 2);
        grafico.setarTickEixoY(verticalInteiro ? 0 : 2);

        // The chart component is attached on a background thread after a 200 ms pause, and only if
        // the option panel is still displayable; otherwise the new chart is built but not shown.
        new Thread(() -> {
            // aguarda um pouco pra iniciar o grafico
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (getPanel().isDisplayable()) {

                Component component = grafico.getComponent();

                if (component != null) {
                    CellConstraints cc = new CellConstraints();

                    // adiciona o grafico ao painel
                    panelGrafico.add(component, cc.xy(1, 1));

                    // força renderização
                    SwingUtilities.invokeLater(() -> {
                        // On the event thread: repaint the chart panel, refresh the main tabs and
                        // clear keyboard focus.
                        panelGrafico.updateUI();
                        TelaPrincipal.instance.atualizarTabs();
                        FocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                        FocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();
                        // The nested invokeLater queues the focus request after the focus clearing
                        // above, so the table ends up focused.
                        SwingUtilities.invokeLater(() -> table.getTable().requestFocus());
                    });
                }
            }
        }).start();
    }

    @Override
    public void eventoCarregar() {
        // Nothing is computed until the chart panel is displayable.
        if (panelGrafico.isDisplayable()) {
            // Order matters: the chart and the table both read the fields filled here, and the
            // table receives the newly built chart.
            criarModelECalculos();
            criarECarregarGrafico();

            table.setValores(colunas, linhas, valores, grafico, formatoEixoHorizontal,
                    formatoEixoVeritical);
        }
    }

    @Override
    public void eventoFechar() {
        if (grafico != null) {
            // Uses the same lock as the rebuild so the panel is cleared and the chart unloaded
            // together.
            synchronized (lockGrafico) {
                panelGrafico.removeAll();
                grafico.descarregar();
            }
        }
    }
}
