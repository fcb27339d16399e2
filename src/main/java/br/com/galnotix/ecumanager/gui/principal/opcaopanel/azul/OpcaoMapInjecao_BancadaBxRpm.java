/*
 * Shows the injection values for bank B as an editable grid next to a 3D area chart, each cell
 * being a base MAP or TPS injection value scaled by the RPM correction at that column.
 * eventoCarregar sends the user to the welcome panel unless bank B runs in independent mode.
 * Otherwise it sets the decimal places by ECU model and, once the chart panel is displayable,
 * rebuilds the grid data, the chart and the table in that order. criarModelECalculos fills shared
 * fields (colunas, linhas, valores, axis labels, formats and integer flags) that
 * criarECarregarGrafico and the table then read, so it must run first. The new chart component is
 * attached on the event thread after a short background delay.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OpcaoMapInjecao_BancadaBxRpm extends PanelOpcao {

    private FixedColumnTable table;
    private JLabel lblEixoHorizontal;
    private JLabel lblEixoVertical;

    /**
     * Number format patterns for the axis headers, handed to the table together with the data.
     */
    private String formatoEixoHorizontal;
    private String formatoEixoVeritical;
    /**
     * True when an axis holds whole numbers; the chart then gets 0 instead of 2 as its tick
     * setting.
     */
    private boolean horizontalInteiro;
    private boolean verticalInteiro;

    private JPanel panelGrafico;
    /**
     * Guards removing and unloading the old chart, shared by the rebuild and by eventoFechar.
     */
    private final Object lockGrafico = new Object();
    private GraficoArea grafico;
    /**
     * Column headers, row headers and the grid of values, indexed as valores[row][column] after
     * any transpose or reversal.
     */
    private double[] colunas;
    private double[] linhas;
    private double[][] valores;
    private String rotuloX;
    private String rotuloY;
    private String rotuloZ;
    /**
     * Decimal places for the chart's value axis, reset to 2 or 3 by ECU model on each load.
     */
    private int qtdCasasDecimaisEixoZ = 3;

    public OpcaoMapInjecao_BancadaBxRpm() {
        super(R.get("op.azul.bancadabxrpm.caminho"), //
                R.get("op.azul.bancadabxrpm.title"), //
                ItemOpcaoCor.AZUL);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder( //
                new FormLayout("fill:min:grow, 4dlu, pref", "fill:pref:grow"));

        builder.append(criarPanelTable());
        builder.append(criarPanelGrafico());
        builder.border(Borders.DIALOG);

        // eventoCarregar runs while the chart panel is not yet in a window, so its displayable
        // check skips the data build and only the table format is set.
        setIs3DChart(true);
        eventoCarregar();

        return builder.getPanel();
    }

    private JPanel criarPanelTable() {
        CellConstraints cc = new CellConstraints();
        FormLayout layout = new FormLayout( //
                "fill:pref, 4dlu, fill:pref:grow", //
                "fill:pref, 4dlu, fill:pref:grow");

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
        lblEixoVertical.setHorizontalAlignment(SwingConstants.RIGHT);

        return lblEixoVertical;
    }

    private FixedColumnTable criarTable() {
        table = new FixedColumnTable("#,##0.00");
        // A reload request from the table rebuilds the data and the chart through eventoCarregar.
        table.setEventoRecarregar(this::eventoCarregar);

        return table;
    }

    private void criarModelECalculos() {
        List<double[]> itens = new ArrayList<>();

        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // The stored mode is used as an ordinal, so a value outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        ModoOperacaoEnum modoOperacao = ModoOperacaoEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_OPERACAO)];
        List<LimiterItem> limiteRpm = new RpmLimiter().getItens();

        // Only these three operating modes fill linhas and itens; they decide whether rows are MAP
        // or TPS breakpoints.
        switch (modoOperacao) {
            case ASPIRADO_MAP:
            case TURBO_MAP:
                List<LimiterItem> limiteMap = new BarLimiter().getItens();
                int qtdLimite = limiteMap.size();
                linhas = new double[qtdLimite];

                for (int i = 0; i < qtdLimite; i++) {
                    double[] linha = new double[limiteRpm.size() + 1];
                    linhas[i] = limiteMap.get(i).getValor();
                    // One base value per MAP breakpoint, read at that breakpoint's map position
                    // and then spread across every RPM column.
                    double valorMap = (double) motorMapa.get(MapaEnum.B0_INJ_MAP_B, limiteMap.get(i).getPosicao());

                    int qtdLimiteRpm = limiteRpm.size();

                    for (int j = 0; j < qtdLimiteRpm; j++) {
                        double valorCorrecaoRpm = (double) motorMapa.get(MapaEnum.B1_INJ_CORR_RPM, limiteRpm.get(j).getPosicao());
                        // The RPM correction is a percentage of the base value: base 4.0 with
                        // correction 10 gives 4.0 + 0.4 = 4.4, and correction -5 gives 3.8.
                        double valorCorrigido = valorMap + (valorMap * (valorCorrecaoRpm / 100));
                        linha[j] = valorCorrigido;
                    }

                    itens.add(linha);
                }

                formatoEixoVeritical = "#,##0.00";
                verticalInteiro = false;
                lblEixoVertical.setText(R.get("op.azul.bancadaaxrpm.tabela.map"));
                rotuloY = R.get("op.azul.bancadabxrpm.grafico.map");
                break;
            case ASPIRADO_TPS:
                List<LimiterItem> limiteTps = new TpsLimiter().getItens();
                qtdLimite = limiteTps.size();
                linhas = new double[qtdLimite];

                for (int i = 0; i < qtdLimite; i++) {
                    double[] linha = new double[limiteRpm.size()];
                    linhas[i] = limiteTps.get(i).getValor();
                    double valorTps = (double) motorMapa.get(MapaEnum.B0_INJ_TPS_B, limiteTps.get(i).getPosicao());

                    int qtdLimiteRpm = limiteRpm.size();

                    for (int j = 0; j < qtdLimiteRpm; j++) {
                        double valorCorrecaoRpm = (double) motorMapa.get(MapaEnum.B1_INJ_CORR_RPM, limiteRpm.get(j).getPosicao());
                        double valorCorrigido = valorTps + (valorTps * (valorCorrecaoRpm / 100));
                        linha[j] = valorCorrigido;
                    }

                    itens.add(linha);
                }

                // TPS row headers are whole percentages shown with a literal percent sign.
                formatoEixoVeritical = "0'%'";
                verticalInteiro = true;
                lblEixoVertical.setText(R.get("op.azul.bancadaaxrpm.tabela.tps"));
                rotuloY = R.get("op.azul.bancadabxrpm.grafico.tps");
                break;
        }

        lblEixoHorizontal.setText(R.get("op.azul.bancadaaxrpm.tabela.rpm"));
        horizontalInteiro = true;
        formatoEixoHorizontal = "#,##0";

        colunas = new double[limiteRpm.size()];
        for (int i = 0; i < colunas.length; i++) {
            colunas[i] = limiteRpm.get(i).getValor();
        }

        // Copies the per-row arrays into a rectangular grid, reading only the first colunas.length
        // entries of each row.
        valores = new double[linhas.length][colunas.length];
        for (int l = 0; l < linhas.length; l++) {
            for (int c = 0; c < colunas.length; c++) {
                valores[l][c] = itens.get(l)[c];
            }
        }

        rotuloX = "rpm";
        rotuloZ = "ms";
        
        EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
        eixoLoader.processar();
        
        // When the 3D axis settings put MAP/TPS on the horizontal axis, labels, formats, integer
        // flags, headers and values are all swapped together so each header still matches its
        // data. Example: 16 MAP rows by 20 RPM columns become 20 RPM rows by 16 MAP columns, with
        // tempVal[c][l] taken from valores[l][c].
        switch (eixoLoader.getCampoEixoHorizontal()) {
            case EIXO_MAP_TPS:
                String temp = rotuloX;
                rotuloX = rotuloY;
                rotuloY = temp;
                
                temp = lblEixoHorizontal.getText();
                lblEixoHorizontal.setText(lblEixoVertical.getText());
                lblEixoVertical.setText(temp);
                
                temp = formatoEixoHorizontal;
                formatoEixoHorizontal = formatoEixoVeritical;
                formatoEixoVeritical = temp;
                
                double[][] tempVal = new double[colunas.length][linhas.length];
                for (int l = 0; l < linhas.length; l++) {
                    for (int c = 0; c < colunas.length; c++) {
                        tempVal[c][l] = valores[l][c];
                    }
                }
                valores = tempVal.clone();
                
                double[] tempHeaders = linhas;
                linhas = colunas.clone();
                colunas = tempHeaders.clone();
                
                boolean tempB = horizontalInteiro;
                horizontalInteiro = verticalInteiro;
                verticalInteiro = tempB;
                
                break;
        }
        
        // A descending vertical axis reverses the row headers and the value rows in step, so each
        // header keeps its row; swapping up to length / 2 leaves the middle row of an odd count in
        // place.
        switch (eixoLoader.getOrdemEixoVertical()) {
            case DECRESCENTE:
                for (int i = 0; i < linhas.length / 2; i++) {
                    double temp1 = linhas[i];
                    linhas[i] = linhas[linhas.length - 1 - i];
                    linhas[linhas.length - 1 - i] = temp1;
                }
                
                for (int i = 0; i < valores.length / 2; i++) {
                    double[] temp1 = valores[i];
                    valores[i] = valores[valores.length - 1 - i];
                    valores[valores.length - 1 - i] = temp1;
                }
                break;
        }
    }

    /**
     * The chart area has a fixed 450 by 450 pixel size, set both in the layout and as the
     * preferred size.
     */
    private JPanel criarPanelGrafico() {
        FormLayout layout = new FormLayout( //
                "fill:450px", //
                "fill:450px");

        panelGrafico = new JPanel(layout);
        panelGrafico.setDoubleBuffered(true);
        panelGrafico.setPreferredSize(new Dimension(450, 450));

        return panelGrafico;
    }

    /**
     * The previous chart is removed from the panel and unloaded under the lock before a new one is
     * built from the current fields.
     */
    private synchronized void criarECarregarGrafico() {
        synchronized (lockGrafico) {
            panelGrafico.removeAll();
            if (grafico != null) {
                grafico.descarregar();
            }
        }

        grafico = new GraficoArea(valores, linhas, colunas, rotuloX, rotuloY, rotuloZ, qtdCasasDecimaisEixoZ, 1.7, -0.4);
        grafico.setarTickEixoX(horizontalInteiro ? 0 : 2);
        grafico.setarTickEixoY(verticalInteiro ? 0 : 2);

        // The background thread waits 200 ms and then checks that the option panel is still
        // displayable, so a panel closed in the meantime gets no chart component.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (getPanel().isDisplayable()) {
                Component component = grafico.getComponent();
                if (component != null) {
                    // Swing components are only added on the event dispatch thread.
                    SwingUtilities.invokeLater(() -> {
                        CellConstraints cc = new CellConstraints();
                        panelGrafico.add(component, cc.xy(1, 1));
                        panelGrafico.updateUI();
                        TelaPrincipal.instance.atualizarTabs();
                        // Focus is cleared after the chart is inserted, and the table's focus
                        // request is queued behind this update so it runs after it.
                        FocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                        FocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();

                        // Devolve o foco para a tabela
                        SwingUtilities.invokeLater(() -> table.getTable().requestFocus());
                    });
                }
            }
        }).start();
    }

    @Override
    public void eventoCarregar() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
        ModeloECU modeloECU = motorMapa.getModeloECU();

        // Any other bank B mode has no independent bank B map to show here.
        if (modoBancadaB != ModoBancadaBEnum.B_INDEPENDENTE) {
            TelaPrincipal.instance.abrirPanelWelcome();
            return;
        }

        // These three ECU models show two decimals in the table and chart; every other model shows
        // three.
        switch (modeloECU) {
            case FUEL_INJECT:
            case POWER_INJECT:
            case POWER_INJECT_LCD:
                table.setFormato("#,##0.00");
                qtdCasasDecimaisEixoZ = 2;
                break;
            default:
                table.setFormato("#,##0.000");
                qtdCasasDecimaisEixoZ = 3;
                break;
        }
        
        // The data must be built before the chart, and the chart before setValores, because the
        // table receives the newly created grafico.
        if (panelGrafico.isDisplayable()) {
            criarModelECalculos();
            criarECarregarGrafico();
            table.setValores(colunas, linhas, valores, grafico, formatoEixoHorizontal, formatoEixoVeritical);
        }
    }

    @Override
    public void eventoFechar() {
        // Closing frees the chart resources but keeps the grafico field; the next load unloads it
        // again before replacing it.
        if (grafico != null) {
            synchronized (lockGrafico) {
                panelGrafico.removeAll();
                grafico.descarregar();
            }
        }
    }

}
