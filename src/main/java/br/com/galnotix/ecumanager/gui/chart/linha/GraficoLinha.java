/*
 * Draws an editable line chart of map values, one point per ItemGraficoLinha, above a one-row
 * JTable whose columns are the same items, and keeps chart, table, editor field and the engine map
 * (MotorMapa) in step. Edits arrive from the table editor, arrow keys, mouse clicks or drags on
 * the chart, and the quick-adjust dialog. Each ends in atualizarValorGrafico, which writes the
 * dataset and the map and can run interpolation. The current series (serieSelecionada/campoMapa)
 * picks which of camposMapa is edited; the others are drawn for reference. The selected category
 * (dominioSelecionado) drives the markers, the table selection and the title. The setters that
 * show the bank and cylinder panels need getPanel to have run first.
 */
package br.com.galnotix.ecumanager.gui.chart.linha;

import br.com.galnotix.ecumanager.data.CalculoDutyMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido.TelaAjusteRapido;
import br.com.galnotix.ecumanager.gui.chart.linha.ajusterapido.TipoAjusteRapidoEnum;
import br.com.galnotix.ecumanager.gui.control.CampoMapa;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.CellEditor;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.ui.Layer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.category.DefaultCategoryDataset;

public class GraficoLinha {

    /**
     * Concrete ChartPanelMapa, so the map loader can call carregarValorMapa through the CampoMapa
     * interface.
     */
    protected ChartPanel chartPanel;
    protected JFreeChart chart;
    /**
     * Rows are keyed "S" plus the index into camposMapa and columns by each item's valorX, so
     * getColumnIndex(valorX) equals the index into itens.
     */
    protected DefaultCategoryDataset dataset;
    protected List<ItemGraficoLinha> itens;
    protected CategoryMarker marker;
    /**
     * Extra blue markers for the selected columns other than the one in dominioSelecionado;
     * removed and rebuilt on each selecionarItem.
     */
    protected List<CategoryMarker> markerMulti = new ArrayList<>();
    /**
     * Shared by the Y axis and the table model; replaced by definirValoresY.
     */
    protected DecimalFormat formatRange = new DecimalFormat();
    /**
     * Category key (valorX) of the focused item, or null when none; rangeSelecionado holds its Y
     * value for the title.
     */
    protected String dominioSelecionado = null;
    protected JTable table;
    protected TxtCampo txtCampo;
    /**
     * Optional separate field passed to interpolation instead of txtCampo.
     */
    private TxtCampo txtCampoInterpolacao;
    protected double rangeSelecionado;
    private boolean trataMinMaxIndividual;
    private boolean tratarInterpolacao;
    /**
     * Set on mouse release and move, so the next drag event is taken as the start of a new drag
     * and anchors the range.
     */
    private boolean mouseDragInicioProcesso;
    /**
     * Lower and upper bounds the Y axis always includes when habilitarRangeMinMax is on; data
     * outside widens them.
     */
    private double rangeYMin;
    private double rangeYMax;
    private String rotuloDominio;
    private String rotuloRange;
    private boolean exibirUnidadeTitulo;
    private String unidadeDominio;
    private String unidadeRange;
    private TipoAjusteRapidoEnum tipoAjusteRapido;

    private JPanel panelBotaoAlteracaoSerie;
    private JButton botaoAlteracaoSerie;
    /**
     * Index into camposMapa of the edited series; also the suffix of its dataset row key.
     */
    private int serieSelecionada = 0;
    /**
     * Map field written on each edit; VAZIO skips all map writes and interpolation.
     */
    private MapaEnum campoMapa = MapaEnum.VAZIO;
    private boolean habilitarControleBancadas;
    private MapaEnum[] camposMapa;
    /**
     * Indexed by series; index 0 also colours the cylinder panel background at creation.
     */
    private Color[] coresSeries = new Color[]{Color.YELLOW, Color.WHITE};
    private boolean habilitarRangeMinMax = false;
    /**
     * Cylinder number to series index; null hides the cylinder panel and disables the C key
     * action.
     */
    private HashMap<Integer, Integer> mapCilindros = new HashMap<>();
    private JPanel panelNumeroCilindro;
    private JPanel panelFundoNumeroCilindros;
    private JLabel lblNumCilindrosTitulo;
    private JLabel lblNumCilindro;
    private JButton botaoCilindroAnterior;
    private JButton botaoCilindroProximo;
    private CalculoDutyMapa calculoDutyMapa;
    /**
     * Counts from 1 up to camposMapa.length and wraps at both ends.
     */
    private int cilindroSelecionado = 1;
    /**
     * Optional callback run after each series switch.
     */
    private Runnable gatilhoMudancaSerie;

    /**
     * Builds dataset, then chart, then panel in that order because each step reads the field set
     * by the previous one; the table is not built until getPanel.
     */
    public GraficoLinha(String rotuloDominio, String rotuloRange, TxtCampo txtCampo, List<ItemGraficoLinha> itens, double rangeYMin,
                        double rangeYMax, TipoAjusteRapidoEnum tipoAjusteRapido) {
        this.rotuloDominio = rotuloDominio;
        this.rotuloRange = rotuloRange;
        this.txtCampo = txtCampo;
        this.itens = itens;
        this.rangeYMin = rangeYMin;
        this.rangeYMax = rangeYMax;
        this.tipoAjusteRapido = tipoAjusteRapido;
        this.dataset = criarDataset();
        this.chart = criarChart();
        this.chartPanel = criarChartPanel();

        // No effect unless habilitarRangeMinMax, which is still false here unless set elsewhere
        // first.
        definirRangeY(rangeYMin, rangeYMax);

        // Runs whenever the editor value changes while triggers are enabled; reads the value as
        // int or double depending on the field's type.
        this.txtCampo.setGatilhoAteracaoValor(() -> {
            double valor = 0;
            if (txtCampo instanceof TxtInt) {
                TxtInt txtInt = (TxtInt) txtCampo;
                valor = txtInt.getValue();
            } else if (txtCampo instanceof TxtDouble) {
                TxtDouble txtDouble = (TxtDouble) txtCampo;
                valor = txtDouble.getValue();
            }

            // The column index of dominioSelecionado is also the item index, so the edit lands on
            // the focused item before the chart and map are updated.
            itens.get(dataset.getColumnIndex(dominioSelecionado)).setValorY(valor);
            atualizarValorGrafico(valor, dominioSelecionado);
            alterarTitulo();
            // With several columns selected, the same value is copied to the other selected items.
            propagarValorNosItensSelecionados();
        });

        // Writes the editor text to standard output when it loses focus.
        txtCampo.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                System.out.println(txtCampo.getText());
            }
        });
    }


    /**
     * Chart takes the growing top row, a 4dlu gap, then the table strip at its preferred height.
     */
    public JPanel getPanel() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "fill:pref:grow, 4dlu, pref"));
        builder.append(chartPanel);
        builder.nextRow();
        builder.append(criarPanelTable());
        return builder.getPanel();
    }

    /**
     * Builds the bottom strip: optional quick-adjust button, bank toggle panel, cylinder panel and
     * the table, whose horizontal scrollbar always shows. The bank and cylinder panels start
     * hidden and are created here, so their setters only work after this runs.
     */
    private JComponent criarPanelTable() {
        JScrollPane panelTable = new JScrollPane(criarTable(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);

        panelBotaoAlteracaoSerie = criarPanelBotaoAlteracaoSerie();
        panelNumeroCilindro = criarPanelNumCilindro();

        DefaultFormBuilder builder;
        if (tipoAjusteRapido == TipoAjusteRapidoEnum.NENHUM) {
            // In this branch the series panel and the cylinder panel fill the two pref columns;
            // the table takes the growing column.
            builder = new DefaultFormBuilder(new FormLayout("pref, 0dlu, pref, 0dlu, fill:pref:grow", "fill:38dlu"));
            builder.append(panelBotaoAlteracaoSerie, panelNumeroCilindro, panelTable);
        } else {
            // Here the quick-adjust button, a 4dlu gap, the bank panel, the cylinder panel and the
            // table fill the five pref and grow columns in order.
            builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 0dlu, pref, 0dlu, fill:pref:grow", "fill:38dlu"));
            builder.append(criarBotaoAjusteRapido(), panelBotaoAlteracaoSerie);
            builder.append(panelNumeroCilindro, panelTable);
        }
        builder.getLayout().setRowGroups(new int[][]{{1}});
        return builder.getPanel();
    }

    /**
     * Wraps the bank toggle with a 4dlu right margin; hidden until
     * setHabilitarControleBancadas(true).
     */
    private JPanel criarPanelBotaoAlteracaoSerie() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:86dlu:grow, 4dlu", "fill:38dlu"));
        builder.append(criarBotaoAlteracaoSerie());
        JPanel panel = builder.getPanel();
        panel.setVisible(false);
        return panel;
    }

    /**
     * Not focusable so that clicking it keeps keyboard focus in the table.
     */
    private JButton criarBotaoAjusteRapido() {
        JButton botao = new JButton("Ajuste Rápido");
        botao.setMnemonic('R');
        botao.setFocusable(false);
        botao.setIcon(new ImageIcon(getClass().getResource("/images/ajuste_rapido.png")));
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        botao.addActionListener(e -> {
            // Commits any value being typed in a cell so the dialog starts from the current item
            // values.
            if (table.getCellEditor() != null) {
                table.getCellEditor().stopCellEditing();
            }

            // Deferred so the dialog opens after the commit and its events have been handled.
            SwingUtilities.invokeLater(this::executarAjusteRapido);

        });
        return botao;
    }

    /**
     * Toggles between series 0 and 1; the current series is read at click time and the switch runs
     * later on the event thread.
     */
    private JButton criarBotaoAlteracaoSerie() {
        JButton botao = new JButton("Em edição: Bancada A");
        botao.setMnemonic('A');
        botao.setFocusable(false);
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        botao.setIconTextGap(0);
        botao.addActionListener(e -> {
            int serie = serieSelecionada;
            SwingUtilities.invokeLater(() -> {
                if (serie == 0) {
                    alterarSerieGrafico(1);
                } else {
                    alterarSerieGrafico(0);
                }
            });
        });
        this.botaoAlteracaoSerie = botao;
        // Sets the initial yellow "A" look with its icon.
        atualizarBotaoSerie(0);
        return botao;
    }

    /**
     * Two-row panel: a title across all five columns, then minus button, number label and plus
     * button; the column group gives both buttons the same width. The coloured panel is wrapped
     * with a 4dlu margin and starts hidden until setMapCilindros is given a non-null map.
     */
    private JPanel criarPanelNumCilindro() {

        botaoCilindroAnterior = criarBotaoNumCilindro(false);
        botaoCilindroProximo = criarBotaoNumCilindro(true);

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, 20dlu, 4dlu, pref", "pref, 3dlu, fill:pref:grow"));

        builder.append(criarLabelNumCilindroTitulo(), 5);
        builder.nextRow();
        builder.append(botaoCilindroAnterior);
        builder.append(criarLabelNumCilindro());
        builder.append(botaoCilindroProximo);

        builder.getLayout().setColumnGroups(new int[][]{{1, 5}});

        JPanel panel = builder.getPanel();
        panel.setOpaque(true);
        panel.setBackground(coresSeries[0]);
        panel.setBorder(new CompoundBorder(new SoftBevelBorder(SoftBevelBorder.RAISED), new EmptyBorder(5, 5, 5, 5)));

        this.panelFundoNumeroCilindros = panel;


        DefaultFormBuilder builderComMargem = new DefaultFormBuilder(new FormLayout("pref, 4dlu", "fill:38dlu"));
        builderComMargem.append(panel);
        JPanel panelComMargim = builderComMargem.getPanel();

        panelComMargim.setVisible(false);

        return panelComMargim;
    }

    private JLabel criarLabelNumCilindroTitulo() {
        JLabel lbl = new JLabel(R.get("op.azul.correcaoindividualcilindro.cilindro"));
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        this.lblNumCilindrosTitulo = lbl;
        return lbl;
    }

    private JLabel criarLabelNumCilindro() {
        JLabel lbl = new JLabel();
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        // Number label is drawn at 1.5 times the default font size.
        lbl.setFont(lbl.getFont().deriveFont(lbl.getFont().getSize() * 1.5f));
        lblNumCilindro = lbl;
        return lbl;
    }

    /**
     * Shows a cylinder by switching to the series mapped to it; an unmapped cylinder falls back to
     * series 0. The switch and the label and colour changes run later on the event thread.
     */
    public void setarNumeroCilindro(int numCilindro) {
        this.cilindroSelecionado = numCilindro;

        Integer retornoSerie = mapCilindros.get(numCilindro);

        int serie;
        if (retornoSerie == null) {
            serie = 0;
        } else {
            serie = retornoSerie;
        }

        SwingUtilities.invokeLater(() -> {
            alterarSerieGrafico(serie);
            lblNumCilindro.setText(String.format("%d", numCilindro));
            // Background takes the series colour; text turns white from series 2 up and black for
            // 0 and 1, for example series 1 with WHITE background gets black text.
            panelFundoNumeroCilindros.setBackground(coresSeries[serie]);

            Color cor;
            if (serie >= 2) {
                cor = Color.WHITE;
            } else {
                cor = Color.BLACK;
            }

            lblNumCilindrosTitulo.setForeground(cor);
            lblNumCilindro.setForeground(cor);
        });
    }

    /**
     * Builds the plus or minus cylinder button; each click steps cilindroSelecionado and wraps
     * around camposMapa.length.
     */
    private JButton criarBotaoNumCilindro(boolean avancar) {
        JButton botao = new JButton();
        if (avancar) {
            botao.setToolTipText(R.get("op.azul.correcaoindividualcilindro.botaocilindroproximo"));
            botao.setText(" + ");
        } else {
            botao.setToolTipText(R.get("op.azul.correcaoindividualcilindro.botaocilindroanteior"));
            botao.setText(" - ");
        }
        botao.setMargin(new Insets(0, 0, 0, 0));
        botao.setFocusable(false);
        botao.setFont(botao.getFont().deriveFont(Font.BOLD));

        botao.addActionListener(e -> {
            if (avancar) {
                // With four fields: plus on cylinder 4 goes to 1, minus on cylinder 1 goes to 4.
                if (cilindroSelecionado == camposMapa.length) {
                    cilindroSelecionado = 1;
                } else {
                    cilindroSelecionado++;
                }
            } else { // decremento
                if (cilindroSelecionado == 1) {
                    cilindroSelecionado = camposMapa.length;
                } else {
                    cilindroSelecionado--;
                }
            }

            setarNumeroCilindro(cilindroSelecionado);
            // Returns focus to the table so arrow keys keep editing.
            table.requestFocus();
        });

        return botao;
    }

    /**
     * Opens the quick-adjust dialog over the selected column range; the editor field is passed as
     * TxtDouble. On confirm the dialog's new item values are pushed into the dataset and, unless
     * the field is VAZIO, into the map with interpolation up to the last item's map position.
     */
    private void executarAjusteRapido() {
        TelaAjusteRapido telaAjuste = new TelaAjusteRapido(
                TelaPrincipal.instance.getTela(),
                tipoAjusteRapido,
                (TxtDouble) txtCampo,
                itens,
                table.getSelectedColumn(),
                table.getSelectedColumnCount(),
                unidadeDominio);

        if (telaAjuste.abrir()) {
            if (campoMapa != null) {
                MotorMapa motorMapa = MotorMapaFactory.getInstance();
                // Interpolation always runs up to the map position of the last item.
                int posFinal = itens.get(itens.size() - 1).getPosMapa();
                for (ItemGraficoLinha item : itens) {
                    dataset.addValue(item.getValorY(), "S" + serieSelecionada, item.getValorX());
                    if (campoMapa != MapaEnum.VAZIO) {
                        motorMapa.set(campoMapa, item.getValorY(), item.getPosMapa());
                        processarInterpolacao(motorMapa, item.getValorY(), item.getPosMapa(), posFinal);
                    }
                }
                // Rescales once after all points are rewritten instead of per point.
                definirRangeY(rangeYMin, rangeYMax);
            }
            alterarTitulo();
        }

        table.requestFocus();
    }

    /**
     * Configures the Y axis: integer tick units when isInteiro, and a DecimalFormat with pt-BR
     * symbols used by both axis and table. With fixedSignal, positive values get a "+" prefix, for
     * example 5 shows as "+5".
     */
    public void definirValoresY(boolean isInteiro, String formato, boolean fixedSignal) {
        CategoryPlot plot = chart.getCategoryPlot();
        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        if (isInteiro) {
            yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        }

        if (formato != null && !formato.equals("")) {
            formatRange = new DecimalFormat(formato, new DecimalFormatSymbols(new Locale("pt", "BR")));
            if (fixedSignal) {
                formatRange.setPositivePrefix("+");
            }
            yAxis.setNumberFormatOverride(formatRange);


            // The table may not exist yet if this is called before getPanel; later models are
            // built from formatRange anyway.
            if (table != null) {
                GraficoTableModel tableModel = (GraficoTableModel) table.getModel();
                tableModel.setFormatValor(formatRange);
            }
        }
    }

    /**
     * Turns on the chart title built by alterarTitulo; until called the title stays empty.
     */
    public void definirUnidadesTitulo(String unidadeDominio, String unidadeRange) {
        this.unidadeDominio = unidadeDominio;
        this.unidadeRange = unidadeRange;
        this.exibirUnidadeTitulo = true;
    }

    /**
     * Sets the Y axis to span min..max widened to all dataset values, plus a 5% margin each side.
     * Example: bounds 0..100 with data up to 120 gives max 120, margin 6, axis -6..126. When
     * habilitarRangeMinMax is false the axis keeps its auto range.
     */
    private void definirRangeY(double min, double max) {
        if (habilitarRangeMinMax) {
            CategoryPlot plot = chart.getCategoryPlot();
            NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();

            int totalCol = dataset.getColumnCount();
            int totalRow = dataset.getRowCount();

            for (int row = 0; row < totalRow; row++) {
                for (int col = 0; col < totalCol; col++) {
                    double valor = dataset.getValue(row, col).doubleValue();
                    if (valor <= min) {
                        min = valor;
                    }

                    if (valor >= max) {
                        max = valor;
                    }
                }
            }

            double margin = (max - min) * 0.05;

            yAxis.setRange(min - margin, max + margin);
        }
    }

    /**
     * Rebuilds dataset and table model from itens with triggers off, so resetting the model and
     * selecting the first cell does not write values back into the map.
     */
    public void atualizarDataset() {
        try {
            txtCampo.setExecutarGatilhoAlteracaoValores(false);

            dataset.clear();
            for (ItemGraficoLinha item : itens) {
                // addValue replaces an existing cell, so each pass writes the same value and each
                // category ends with one value in the current series.
                for (@SuppressWarnings("UnusedDeclaration") MapaEnum ignored : camposMapa) {
                    dataset.addValue(item.getValorY(), "S" + serieSelecionada, item.getValorX());
                }
            }

            table.setModel(new GraficoTableModel(itens, formatRange));
            setColumnSize();
            // With no items there is no cell to select, so selection is left empty.
            if (itens.size() > 0) {
                table.setRowSelectionInterval(0, 0);
                table.setColumnSelectionInterval(0, 0);
            }
        } finally {
            txtCampo.setExecutarGatilhoAlteracaoValores(true);
        }
    }

    /**
     * Renames the axes and stores new Y bounds, then reloads dataset and table from the current
     * itens.
     */
    public void recriarGrafico(String rotuloDominio, String rotuloRange, double rangeYMin, double rangeYMax) {
        this.rotuloDominio = rotuloDominio;
        this.rotuloRange = rotuloRange;
        this.rangeYMin = rangeYMin;
        this.rangeYMax = rangeYMax;

        chart.getCategoryPlot().getDomainAxis().setLabel(this.rotuloDominio);
        chart.getCategoryPlot().getRangeAxis().setLabel(this.rotuloRange);

        atualizarDataset();
    }

    /**
     * Initial dataset holds only the current series; lerValorMapa later adds the others.
     */
    private DefaultCategoryDataset criarDataset() {
        DefaultCategoryDataset categoryDataset = new DefaultCategoryDataset();
        for (ItemGraficoLinha item : itens) {
            categoryDataset.addValue(item.getValorY(), "S" + serieSelecionada, item.getValorX());
        }

        return categoryDataset;
    }

    /**
     * Line chart without legend, with tooltips, domain labels rotated 90 degrees on a black plot.
     * Points are drawn as shapes with white outlines and black fill.
     */
    private JFreeChart criarChart() {
        JFreeChart chart = ChartFactory.createLineChart("", rotuloDominio, rotuloRange,
                dataset, PlotOrientation.VERTICAL, false, true, true);

        chart.setBackgroundPaint(UIManager.getColor("Frame.background"));

        CategoryPlot plot = chart.getCategoryPlot();
        plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_90);

        plot.setBackgroundPaint(Color.BLACK);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinesVisible(true);
        plot.setDomainGridlinePaint(Color.DARK_GRAY);
        plot.setRangeGridlinePaint(Color.DARK_GRAY);

        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        // Lets auto range leave zero out, so a curve far from zero is not flattened.
        yAxis.setAutoRangeStickyZero(false);

        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();

        renderer.setDefaultLinesVisible(true);
        renderer.setDrawOutlines(true);
        renderer.setUseFillPaint(true);
        renderer.setUseOutlinePaint(true);
        renderer.setDefaultShapesVisible(true);
        renderer.setDefaultOutlinePaint(Color.WHITE);
        renderer.setDefaultFillPaint(Color.BLACK);

        return chart;
    }

    /**
     * Zoom, wheel and popup are off so clicks and drags only select items. Minimum draw size 0 and
     * maximum Integer.MAX_VALUE make ChartPanel always render at the panel's real size instead of
     * scaling a fixed-size image.
     */
    private ChartPanel criarChartPanel() {
        ChartPanel panel = new ChartPanelMapa(chart);

        panel.setMouseWheelEnabled(false);
        panel.setDomainZoomable(false);
        panel.setRangeZoomable(false);
        panel.setMinimumDrawHeight(0);
        panel.setMinimumDrawWidth(0);
        panel.setMaximumDrawHeight(Integer.MAX_VALUE);
        panel.setMaximumDrawWidth(Integer.MAX_VALUE);
        panel.setPopupMenu(null);
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                mouseDragInicioProcesso = true;
            }
        });
        // Drag selection: the first drag event after a move or release anchors posInicial at the
        // nearest item, later events select the table columns between the anchor and the item
        // under the cursor.
        panel.addMouseMotionListener(new MouseMotionListener() {
            private int posInicial;

            @Override
            public void mouseDragged(MouseEvent e) {
                if (mouseDragInicioProcesso) {
                    // posInicial is assigned only when this deferred call runs, after
                    // selecionarItemPeloClick has found and selected the nearest item.
                    SwingUtilities.invokeLater(() -> posInicial = selecionarItemPeloClick(e.getX()));
                    mouseDragInicioProcesso = false;
                } else {
                    int posSelecionada = localizarPosItemPeloClick(e.getX());

                    int start;
                    int end;

                    // Orders the two ends so dragging leftwards gives the same interval as
                    // dragging rightwards, for example anchor 5 and cursor 2 selects columns 2..5.
                    if (posSelecionada >= posInicial) {
                        start = posInicial;
                        end = posSelecionada;
                    } else {
                        start = posSelecionada;
                        end = posInicial;
                    }

                    table.setColumnSelectionInterval(start, end);

                    ItemGraficoLinha item = itens.get(start);
                    // The leftmost selected item becomes the focused one.
                    selecionarItem(item.getValorX());
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                mouseDragInicioProcesso = true;
            }
        });
        panel.addChartMouseListener(new ChartMouseListener() {
            public void chartMouseClicked(ChartMouseEvent event) {
                // A plain click focuses the nearest item, deferred to the event thread.
                SwingUtilities.invokeLater(() -> selecionarItemPeloClick(event.getTrigger().getX()));
            }

            public void chartMouseMoved(ChartMouseEvent event) {
            }
        });
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the chart gives focus back to the table so key bindings apply.
                table.requestFocus();
            }
        });
        return panel;
    }

    /**
     * Returns the index of the category whose middle is nearest to the screen x, or -1 when there
     * are no categories. Middles grow left to right, so the distance falls then rises and the loop
     * stops at the first step that is not closer. Example: middles 50, 150, 250 and a click at 160
     * give distances 110, 10, 90, so it stops at 250 and returns 1.
     */
    private int localizarPosItemPeloClick(int posCliqueX) {
        CategoryPlot plot = chart.getCategoryPlot();
        CategoryAxis xAxis = plot.getDomainAxis();
        Rectangle2D dataArea = chartPanel.getScreenDataArea();

        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), plot.getOrientation());
        int qtdCategory = dataset.getColumnCount();

        // -1 marks that no distance has been stored yet; real distances are never negative.
        double menorDiferenca = -1;
        int keyMenorDiferenca = -1;
        for (int key = 0; key <= qtdCategory - 1; key++) {
            double posDomain = xAxis.getCategoryMiddle(key, qtdCategory, dataArea, domainEdge);
            double diferenca = Math.abs(posCliqueX - posDomain);

            boolean armazenarKey = false;

            if (menorDiferenca == -1) {
                armazenarKey = true;
            } else if (diferenca < menorDiferenca) {
                armazenarKey = true;
            }

            if (!armazenarKey) {
                break;
            }

            menorDiferenca = diferenca;
            keyMenorDiferenca = key;
        }

        return keyMenorDiferenca;
    }

    /**
     * Same nearest-category search as localizarPosItemPeloClick, but it first commits any open
     * cell edit and then schedules selecionarItem for the found key. Returns that index, or -1
     * with nothing selected.
     */
    private int selecionarItemPeloClick(int posCliqueX) {

        CellEditor cellEditor = table.getCellEditor();

        if (cellEditor != null) {
            table.getCellEditor().stopCellEditing();
        }

        CategoryPlot plot = chart.getCategoryPlot();
        CategoryAxis xAxis = plot.getDomainAxis();
        Rectangle2D dataArea = chartPanel.getScreenDataArea();

        RectangleEdge domainEdge = Plot.resolveDomainAxisLocation(plot.getDomainAxisLocation(), plot.getOrientation());
        int qtdCategory = dataset.getColumnCount();

        double menorDiferenca = -1;
        int keyMenorDiferenca = -1;
        for (int key = 0; key <= qtdCategory - 1; key++) {
            double posDomain = xAxis.getCategoryMiddle(key, qtdCategory, dataArea, domainEdge);
            double diferenca = Math.abs(posCliqueX - posDomain);

            boolean armazenarKey = false;

            if (menorDiferenca == -1) {
                armazenarKey = true;
            } else if (diferenca < menorDiferenca) {
                armazenarKey = true;
            }

            if (!armazenarKey) {
                break;
            }

            menorDiferenca = diferenca;
            keyMenorDiferenca = key;
        }

        if (keyMenorDiferenca != -1) {
            Comparable keySelecionada = dataset.getColumnKey(keyMenorDiferenca);
            SwingUtilities.invokeLater(() -> selecionarItem(keySelecionada.toString()));
        }
        return keyMenorDiferenca;
    }

    /**
     * Gives each series present in the dataset its colour from coresSeries, a 3-pixel line and the
     * shape of row 0, so all series share one marker shape.
     */
    private void aplicarCoresLinhas() {
        CategoryPlot plot = chart.getCategoryPlot();
        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();

        for (int i = 0; i < itens.size(); i++) {
            int index = dataset.getRowIndex("S" + i);
            // Series not in the dataset, such as a VAZIO field, are skipped.
            if (index >= 0) {
                renderer.setSeriesPaint(index, coresSeries[i]);
                renderer.setSeriesStroke(index, new BasicStroke(3.0f));
                renderer.setSeriesShape(index, renderer.lookupSeriesShape(0));
            }
        }
    }

    /**
     * Central write path for one item: updates the chart point, the title value if it is the
     * focused item, the Y range, and unless the field is VAZIO the map cell at the item's position
     * plus interpolation up to the last item.
     */
    private void atualizarValorGrafico(double valor, String dominio) {
        dataset.addValue(valor, "S" + serieSelecionada, dominio);

        if (dominio.equals(dominioSelecionado)) {
            rangeSelecionado = valor;
        }

        definirRangeY(rangeYMin, rangeYMax);

        if (campoMapa != MapaEnum.VAZIO) {
            int pos = dataset.getColumnIndex(dominio);
            ItemGraficoLinha item = itens.get(pos);

            MotorMapa motorMapa = MotorMapaFactory.getInstance();
            motorMapa.set(campoMapa, valor, item.getPosMapa());
            int posFinal = itens.get(itens.size() - 1).getPosMapa();
            processarInterpolacao(motorMapa, valor, item.getPosMapa(), posFinal);
        }
    }

    /**
     * Runs only when interpolation is enabled; the chosen field passed to InterpolacaoCore is
     * txtCampoInterpolacao when set, otherwise the main editor.
     */
    private void processarInterpolacao(MotorMapa motorMapa, double valor, int posMapa, int posFinal) {
        if (tratarInterpolacao) {

            TxtCampo txtCampoUtilizado;

            if (txtCampoInterpolacao != null) {
                txtCampoUtilizado = txtCampoInterpolacao;
            } else {
                txtCampoUtilizado = txtCampo;
            }

            InterpolacaoCore interpolacaoCore = new InterpolacaoCore(motorMapa, campoMapa, txtCampoUtilizado, valor, posMapa, posFinal);
            interpolacaoCore.processar();
        }
    }

    /**
     * Builds the single-row table over itens, one column per item, edited with txtCampo and
     * limited to one contiguous cell range. Key bindings run while the table or a child such as
     * the editor has focus, so each action checks focus itself.
     */
    private JTable criarTable() {
        GraficoTableModel model = new GraficoTableModel(itens, formatRange);
        table = new JTable(model);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setCellSelectionEnabled(true);
        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        table.setDefaultRenderer(String.class, new GraficoTableCellRenderer());
        table.setDefaultEditor(String.class, new GraficoTableCellEditor(txtCampo));

        // Rows 5 pixels taller than the look-and-feel default.
        table.setRowHeight(table.getRowHeight() + 5);

        // Fixed column order and width keep column index equal to item index.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);

        InputMap im = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = table.getActionMap();

        String actionIncrement = "actionIncrement";

        // Up and Page Up both step the selected values up; Down and Page Down step them down.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), actionIncrement);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), actionIncrement);

        String actionDecrement = "actionDecrement";

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), actionDecrement);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), actionDecrement);

        String actionAlterSerie1 = "actionAlterSerie1";
        // A and B pick bank 0 or 1 directly, only when bank control is on.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, 0), actionAlterSerie1);

        String actionAlterSerie2 = "actionAlterSerie2";
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, 0), actionAlterSerie2);

        String actionAlterCilindro = "actionAlterCilindro";
        // C acts like pressing the plus cylinder button.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), actionAlterCilindro);

        String actionCell = "actionCell";
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), actionCell);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, 0), actionCell);

        // Codes 48 to 57 are KeyEvent.VK_0 to VK_9 and 96 to 105 are VK_NUMPAD0 to VK_NUMPAD9, so
        // any digit starts editing like Space or comma.
        for (int i = 48; i <= 57; i++) {
            im.put(KeyStroke.getKeyStroke(i, 0), actionCell);
        }

        for (int i = 96; i <= 105; i++) {
            im.put(KeyStroke.getKeyStroke(i, 0), actionCell);
        }

        am.put(actionIncrement, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                processarIncrementoCelula(true);
            }
        });

        am.put(actionDecrement, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                processarIncrementoCelula(false);
            }
        });

        am.put(actionAlterSerie1, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> {
                    if (habilitarControleBancadas) {
                        alterarSerieGrafico(0);
                    }
                });
            }
        });

        am.put(actionAlterSerie2, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> {
                    if (habilitarControleBancadas) {
                        alterarSerieGrafico(1);
                    }
                });


            }
        });

        am.put(actionAlterCilindro, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> {
                    // Guarded because a null cylinder map means the cylinder panel is not in use.
                    if (mapCilindros != null) {
                        botaoCilindroProximo.doClick();
                    }
                });
            }
        });

        am.put(actionCell, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                processarAcaoEdicaoCelula();
            }
        });

        // Enter on the last column moves focus to the next component. Digit, minus and comma keys
        // seed the editor with the typed character.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                int qtdColunas = table.getColumnCount();
                int colunaCorrente = table.getSelectedColumn();

                int key = e.getKeyCode();

                switch (key) {
                    case KeyEvent.VK_ENTER:
                        boolean ultimaColuna = colunaCorrente == qtdColunas - 1;

                        if (ultimaColuna) {
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
                                    manager.focusNextComponent();
                                }
                            });
                        }
                        break;
                }

                if (key >= KeyEvent.VK_0 && key <= KeyEvent.VK_9 || key >= KeyEvent.VK_NUMPAD0 && key <= KeyEvent.VK_NUMPAD9
                        || key == KeyEvent.VK_SUBTRACT || key == KeyEvent.VK_MINUS || key == KeyEvent.VK_COMMA) {
                    // Deferred so it runs after editing has started from the digit binding; the
                    // caret goes after the seeded character so typing continues, and the nested
                    // call clears any selection made when focus arrived.
                    SwingUtilities.invokeLater(() -> {
                        txtCampo.setText(String.valueOf(e.getKeyChar()));
                        txtCampo.requestFocusInWindow();
                        txtCampo.setCaretPosition(1);
                        SwingUtilities.invokeLater(() -> txtCampo.select(1, 1));
                    });
                }
            }
        });

        // On each column selection change, loads the item's own limits into the editor and makes
        // it the focused item; deferred so the selection has settled.
        table.getColumnModel().getSelectionModel().addListSelectionListener((e) -> SwingUtilities.invokeLater(() -> {
            int colunaCorrente = table.getSelectedColumn();
            ItemGraficoLinha item = itens.get(colunaCorrente);

            tratarMinMaxIndividual(item);

            selecionarItem(item.getValorX());


        }));

        // Table background turns COR_FOCO while it has focus and back to the look-and-feel colour
        // when it loses it.
        table.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                GraficoLinha.this.table.setBackground(ControlConstantes.COR_FOCO);
            }

            @Override
            public void focusLost(FocusEvent e) {
                GraficoLinha.this.table.setBackground(UIManager.getColor("Table.background"));
            }
        });

        setColumnSize();

        return table;
    }

    /**
     * Starts editing the selected column and moves focus to the editor, unless the editor already
     * has focus; returns whether editing was started.
     */
    private boolean processarAcaoEdicaoCelula() {
        FocusManager focusManager = FocusManager.getCurrentManager();
        if (focusManager.getFocusOwner() != txtCampo) {
            table.editCellAt(0, table.getSelectedColumn());
            txtCampo.requestFocusInWindow();
            return true;
        }
        return false;
    }

    /**
     * Steps the primary column and every other selected column by the editor's increment, using
     * txtCampo as the calculator: set the value, increment, read it back. Skipped while the editor
     * has focus so the editor's own arrow keys are not applied twice.
     */
    private void processarIncrementoCelula(boolean incremento) {
        FocusManager focusManager = FocusManager.getCurrentManager();
        if (focusManager.getFocusOwner() != txtCampo) {
            ItemGraficoLinha item = itens.get(table.getSelectedColumn());
            double valor = item.getValorY();

            // Pausing at zero applies only when one column is selected.
            txtCampo.setPausarNoZeroIncremento(table.getSelectedColumnCount() == 1);

            if (txtCampo instanceof TxtInt) {
                ((TxtInt) txtCampo).setValue((int) valor);
            } else {
                ((TxtDouble) txtCampo).setValue(valor);
            }

            txtCampo.processarIncrementarOuDecrementar(incremento);

            if (txtCampo instanceof TxtInt) {
                valor = ((TxtInt) txtCampo).getValue();
            } else {
                valor = ((TxtDouble) txtCampo).getValue();
            }

            item.setValorY(valor);

            // getSelectedColumn is the primary column, already handled above, so the loop skips
            // it.
            int[] cols = table.getSelectedColumns();

            try {
                // Triggers are off while the field is reused for other columns, so those temporary
                // values are not written to the focused item.
                txtCampo.setExecutarGatilhoAlteracaoValores(false);

                for (int c : cols) {
                    if (c == table.getSelectedColumn()) {
                        continue;
                    }

                    ItemGraficoLinha itemSel = itens.get(c);

                    // Each other column is stepped within its own limits and increment, for
                    // example a column with max 10 stays at 10.
                    tratarMinMaxIndividual(itemSel);

                    {
                        double valorSel = itemSel.getValorY();
                        if (txtCampo instanceof TxtInt) {
                            ((TxtInt) txtCampo).setValue((int) valorSel);
                        } else {
                            ((TxtDouble) txtCampo).setValue(valorSel);
                        }

                        txtCampo.processarIncrementarOuDecrementar(incremento);

                        if (txtCampo instanceof TxtInt) {
                            valorSel = ((TxtInt) txtCampo).getValue();
                        } else {
                            valorSel = ((TxtDouble) txtCampo).getValue();
                        }

                        itemSel.setValorY(valorSel);
                        atualizarValorGrafico(valorSel, itemSel.getValorX());
                    }
                }
            } finally {
                if (txtCampo instanceof TxtInt) {
                    ((TxtInt) txtCampo).setValue((int) valor);
                } else {
                    ((TxtDouble) txtCampo).setValue(valor);
                }

                tratarMinMaxIndividual(item);

                // Pause-on-zero returns to its default after the multi-column step.
                txtCampo.setPausarNoZeroIncremento(true);

                txtCampo.setExecutarGatilhoAlteracaoValores(true);
            }

            SwingUtilities.invokeLater(() -> table.repaint());
        }
    }

    /**
     * After an edit in the editor with several columns selected, writes the same value to every
     * other selected item. With per-item limits on, the value is clamped to each item's range, for
     * example 15 becomes 10 for an item with max 10.
     */
    private void propagarValorNosItensSelecionados() {
        if (table.getSelectedColumnCount() <= 1) {
            return;
        }

        FocusManager focusManager = FocusManager.getCurrentManager();
        // Only edits typed in the editor are copied, not values set while the table has focus.
        if (focusManager.getFocusOwner() == txtCampo) {
            double valor = 0;
            if (txtCampo instanceof TxtInt) {
                valor = ((TxtInt) txtCampo).getValue();
            } else {
                valor = ((TxtDouble) txtCampo).getValue();
            }

            int[] cols = table.getSelectedColumns();

            for (int c : cols) {
                if (c == table.getSelectedColumn()) {
                    continue;
                }

                double valorSel = valor;

                ItemGraficoLinha itemSel = itens.get(c);

                if (trataMinMaxIndividual) {
                    if (valorSel > itemSel.getMaxValue()) {
                        valorSel = itemSel.getMaxValue();
                    } else if (valorSel < itemSel.getMinValue()) {
                        valorSel = itemSel.getMinValue();
                    }
                }

                itemSel.setValorY(valorSel);
                atualizarValorGrafico(valorSel, itemSel.getValorX());
            }
        }
    }

    /**
     * When per-item limits are enabled, loads the item's minimum, maximum and step into the
     * editor; for an int field they are truncated, for example 2.9 becomes 2.
     */
    private void tratarMinMaxIndividual(ItemGraficoLinha item) {
        if (trataMinMaxIndividual) {
            if (txtCampo instanceof TxtInt) {
                TxtInt txtInt = (TxtInt) txtCampo;
                txtInt.minMax((int) item.getMinValue(), (int) item.getMaxValue());
                txtInt.setIncrDescr((int) item.getIncremento());
            } else if (txtCampo instanceof TxtDouble) {
                TxtDouble txtDouble = (TxtDouble) txtCampo;
                txtDouble.minMax(item.getMinValue(), item.getMaxValue());
                txtDouble.setIncrDescr(item.getIncremento());
            }
        }
    }

    /**
     * Every column gets the width of seven zeros in the table font.
     */
    private void setColumnSize() {
        Font f = table.getFont();
        FontMetrics fm = table.getFontMetrics(f);

        int width = fm.stringWidth("0000000");

        int qtdColunas = table.getColumnCount();
        for (int i = 0; i < qtdColunas; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setPreferredWidth(width);
        }
    }

    /**
     * Switches the edited series to index serie; an index beyond camposMapa or a VAZIO field is
     * ignored, as is the current series. Item values are reloaded from the map for the new field,
     * then the dataset, title and callback are refreshed with triggers off.
     */
    public void alterarSerieGrafico(int serie) {
        if (camposMapa.length <= serie || camposMapa[serie] == MapaEnum.VAZIO) {
            return;
        }
        if (serieSelecionada != serie) {
            try {

                txtCampo.setExecutarGatilhoAlteracaoValores(false);
                // Commits a pending cell edit into the old series before campoMapa changes.
                TableCellEditor editor = table.getCellEditor();
                if (editor != null) {
                    editor.stopCellEditing();
                }

                serieSelecionada = serie;
                campoMapa = camposMapa[serie];

                atualizarBotaoSerie(serieSelecionada);

                MotorMapa motorMapa = MotorMapaFactory.getInstance();

                for (ItemGraficoLinha item : itens) {
                    item.setValorY((double) motorMapa.get(campoMapa, item.getPosMapa()));

                    // Keeps the title value in step with the newly loaded data.
                    if (item.getValorX().equals(dominioSelecionado)) {
                        rangeSelecionado = item.getValorY();
                    }
                }

                lerValorMapa();
                table.updateUI();

                if (gatilhoMudancaSerie != null) {
                    gatilhoMudancaSerie.run();
                }

                alterarTitulo();
            } finally {
                txtCampo.setExecutarGatilhoAlteracaoValores(true);
            }
        }

    }

    /**
     * Yellow "A" for series 0 and white "B" for series 1, each with its mnemonic and icon; other
     * indices leave the button unchanged.
     */
    private void atualizarBotaoSerie(int serie) {
        if (serie == 0) {
            botaoAlteracaoSerie.setBackground(Color.YELLOW);
            botaoAlteracaoSerie.setText("<html>Em edição: Bancada <font size=\"+1\">A</font></html>");
            botaoAlteracaoSerie.setMnemonic('A');
            botaoAlteracaoSerie.setIcon(new ImageIcon(getClass().getResource("/images/bancadaA.png")));
        } else if (serie == 1) {
            botaoAlteracaoSerie.setBackground(Color.WHITE);
            botaoAlteracaoSerie.setText("<html>Em edição: Bancada <font size=\"+1\">B</font></html>");
            botaoAlteracaoSerie.setMnemonic('B');
            botaoAlteracaoSerie.setIcon(new ImageIcon(getClass().getResource("/images/bancadaB.png")));
        }
    }

    /**
     * Selected column count seen by the last selecionarItem, so a change in selection width alone
     * still redraws markers.
     */
    int qtdSelecionados = 0;

    /**
     * Focuses the item with category key value: draws the red marker on it, selects its table
     * cell, scrolls to it, and sets the editor's starting value. Blue markers go on the other
     * selected columns. Returns early when the same key is already focused with the same selection
     * width; null clears the focus and all markers.
     */
    public void selecionarItem(String value) {

        int qtdSel = table.getSelectedColumnCount();
        if ((value != null && value.equals(dominioSelecionado)) && (qtdSel == qtdSelecionados)) {
            return;
        }

        qtdSelecionados = qtdSel;

        CategoryPlot plot = chart.getCategoryPlot();

        if (marker != null) {
            plot.removeDomainMarker(marker, Layer.BACKGROUND);
        }

        for (CategoryMarker markerSel : markerMulti) {
            plot.removeDomainMarker(markerSel, Layer.BACKGROUND);
        }

        markerMulti.clear();

        if (value != null) {
            int index = dataset.getColumnIndex(value);

            // An unknown key still clears markers and redraws blue markers, but leaves
            // dominioSelecionado unchanged.
            if (index > -1) {
                marker = new CategoryMarker(value, new Color(255, 99, 71), new BasicStroke(3),
                        new Color(130, 10, 0), new BasicStroke(2), 0.5f);
                dominioSelecionado = value;

                for (ItemGraficoLinha item : itens) {
                    if (item.getValorX().equals(dominioSelecionado)) {
                        rangeSelecionado = item.getValorY();
                        break;
                    }
                }
                plot.addDomainMarker(marker, Layer.BACKGROUND);

                CellEditor cellEditor = table.getCellEditor();

                if (cellEditor != null) {
                    table.getCellEditor().stopCellEditing();
                }

                // The table has one row, so row 0 is always selected.
                table.setRowSelectionInterval(0, 0);

                // Only changes the column selection when needed, so a multi-column range that
                // already contains this column is kept.
                if (table.getSelectedColumn() != index) {
                    table.setColumnSelectionInterval(index, index);
                }

                table.scrollRectToVisible(new Rectangle(table.getCellRect(0, index, true)));

                if (txtCampo instanceof TxtInt) {
                    ((TxtInt) txtCampo).setValorInicial((int) itens.get(index).getValorY());
                } else if (txtCampo instanceof TxtDouble) {
                    ((TxtDouble) txtCampo).setValorInicial(itens.get(index).getValorY());
                }
            }

            for (int c : table.getSelectedColumns()) {
                ItemGraficoLinha item = itens.get(c);

                if (!item.getValorX().equals(value)) {

                    CategoryMarker markerSel = new CategoryMarker(item.getValorX(), new Color(195, 212, 232), new BasicStroke(3),
                            new Color(16, 30, 232), new BasicStroke(2), 0.5f);

                    markerMulti.add(markerSel);

                    plot.addDomainMarker(markerSel, Layer.BACKGROUND);
                }
            }

        } else {
            dominioSelecionado = null;
            qtdSelecionados = 0;
        }

        alterarTitulo();
    }

    /**
     * Writes "<key> <unit>    <value> <unit>" as the chart title, with "-- " for both when nothing
     * is focused, and the duty percentage appended when a CalculoDutyMapa is set. Example: key
     * "3000", unit "rpm", value formatted "12,5" and unit "ms" give "3000 rpm    12,5 ms". Does
     * nothing until definirUnidadesTitulo has run.
     */
    public void alterarTitulo() {
        if (!exibirUnidadeTitulo) {
            return;
        }

        boolean naoExisteItemSelecionado = dominioSelecionado == null;

        StringBuilder titulo = new StringBuilder();
        if (naoExisteItemSelecionado) {
            titulo.append("-- ");
        } else {
            titulo.append(dominioSelecionado);
        }

        // A unit is appended after a space only when not empty.
        if (!unidadeDominio.equals("")) {
            titulo.append(" ");
            titulo.append(unidadeDominio);
        }

        titulo.append("    ");

        if (naoExisteItemSelecionado) {
            titulo.append("-- ");
        } else {
            titulo.append(formatRange.format(rangeSelecionado));
        }

        if (!unidadeRange.equals("")) {
            titulo.append(" ");
            titulo.append(unidadeRange);
        }

        if (calculoDutyMapa != null) {
            titulo.append("    ");
            // The duty result is shown with grouping separators and a percent sign.
            titulo.append(String.format("%,d%%", calculoDutyMapa.calcular(rangeSelecionado)));
        }

        chart.setTitle(titulo.toString());
    }

    /**
     * Clears dominioSelecionado first so selecionarItem cannot take its early return, then focuses
     * the first item.
     */
    public void selecionarPrimeiroItem() {
        if (itens.size() > 0) {
            dominioSelecionado = null;
            table.setColumnSelectionInterval(0, 0);
            selecionarItem(itens.get(0).getValorX());
        }
    }

    /**
     * Rebuilds the dataset from the map with one row per field in camposMapa and copies the
     * current field's values into itens. Cell edits are cancelled, not committed, so a half-typed
     * value is dropped. The current series is added last so it takes the last row index, then
     * colours and Y range are reapplied.
     */
    private void lerValorMapa() {
        if (campoMapa != MapaEnum.VAZIO) {
            try {

                // Duty settings are reloaded before the title uses them.
                if (calculoDutyMapa != null) {
                    calculoDutyMapa.carregarDefinicoes();
                }

                txtCampo.setExecutarGatilhoAlteracaoValores(false);

                TableCellEditor editor = table.getCellEditor();
                if (editor != null) {
                    editor.cancelCellEditing();
                }

                MotorMapa motorMapa = MotorMapaFactory.getInstance();

                dataset.clear();

                for (int i = 0; i < camposMapa.length; i++) {
                    if (i == serieSelecionada) {
                        continue;
                    }

                    for (ItemGraficoLinha item : itens) {
                        double valor = (double) motorMapa.get(camposMapa[i], item.getPosMapa());
                        dataset.addValue(valor, "S" + i, item.getValorX());
                    }
                }

                for (ItemGraficoLinha item : itens) {
                    double valor = (double) motorMapa.get(camposMapa[serieSelecionada], item.getPosMapa());
                    dataset.addValue(valor, "S" + serieSelecionada, item.getValorX());
                    item.setValorY(valor);
                }

                aplicarCoresLinhas();
                table.updateUI();

                definirRangeY(rangeYMin, rangeYMax);
            } finally {
                txtCampo.setExecutarGatilhoAlteracaoValores(true);
            }
        }
    }

    /**
     * Scrolls to the last column and then back to the first, leaving the view at column 0 after a
     * reload.
     */
    private void atualizarHeaderTable() {
        JViewport viewport = (JViewport) table.getParent();
        Rectangle rect = table.getCellRect(0, table.getColumnCount() - 1, true);
        Point pt = viewport.getViewPosition();
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        table.scrollRectToVisible(rect);

        rect = table.getCellRect(0, 0, true);
        pt = viewport.getViewPosition();
        rect.setLocation(rect.x - pt.x, rect.y - pt.y);
        table.scrollRectToVisible(rect);
    }

    public String getDominioSelecionado() {
        return dominioSelecionado;
    }

    public void setTrataMinMaxIndividual(boolean trataMinMaxIndividual) {
        this.trataMinMaxIndividual = trataMinMaxIndividual;
    }

    public void setTratarInterpolacao(boolean tratarInterpolacao) {
        this.tratarInterpolacao = tratarInterpolacao;
    }

    /**
     * Single-series mode: the given field is both the current field and the only entry of
     * camposMapa.
     */
    public void setCampoMapa(MapaEnum campoMapa) {
        this.campoMapa = campoMapa;
        this.camposMapa = new MapaEnum[]{campoMapa};
    }

    /**
     * Multi-series mode: the first field becomes current; the array must not be empty.
     */
    public void setCamposMapa(MapaEnum[] camposMapa) {
        this.camposMapa = camposMapa;
        this.campoMapa = camposMapa[0];
    }

    public void setCoresSeries(Color[] coresSeries) {
        this.coresSeries = coresSeries;
    }

    /**
     * Shows or hides the bank toggle; panelBotaoAlteracaoSerie exists only after getPanel.
     */
    public void setHabilitarControleBancadas(boolean habilitarControleBancadas) {
        this.habilitarControleBancadas = habilitarControleBancadas;
        panelBotaoAlteracaoSerie.setVisible(habilitarControleBancadas);
    }

    /**
     * Passing null hides the cylinder panel; like the bank setter, it needs getPanel to have run.
     */
    public void setMapCilindros(HashMap<Integer, Integer> mapCilindros) {
        this.mapCilindros = mapCilindros;
        panelNumeroCilindro.setVisible(mapCilindros != null);
    }

    public void setCampoInterpolacao(TxtCampo txtCampo) {
        this.txtCampoInterpolacao = txtCampo;
    }

    public void setGatilhoMudancaSerie(Runnable gatilhoMudancaSerie) {
        this.gatilhoMudancaSerie = gatilhoMudancaSerie;
    }

    public int getSerieSelecionada() {
        return serieSelecionada;
    }

    public void setCalculoDutyMapa(CalculoDutyMapa calculoDutyMapa) {
        this.calculoDutyMapa = calculoDutyMapa;
    }

    /**
     * Rescales immediately when enabling; disabling leaves the last range as it is.
     */
    public void setHabilitarRangeMinMax(boolean habilitarRangeMinMax) {
        this.habilitarRangeMinMax = habilitarRangeMinMax;
        if (habilitarRangeMinMax) {
            definirRangeY(rangeYMin, rangeYMax);
        }
    }

    /**
     * Chart panel that the map loader can refresh through CampoMapa. Values are written to the map
     * on every edit, so gravarValorMapa has nothing left to save.
     */
    class ChartPanelMapa extends ChartPanel implements CampoMapa {

        public ChartPanelMapa(JFreeChart chart) {
            // The second argument turns on ChartPanel's off-screen buffer.
            super(chart, true);
        }

        public Object setCampoMapa(MapaEnum campo) {
            return null;
        }

        public Object setCampoMapa(MapaEnum campo, int index) {
            return null;
        }

        /**
         * Reloads all series from the map, resets the table scroll, and refreshes the focused
         * item's value in the title.
         */
        public void carregarValorMapa() {
            lerValorMapa();
            atualizarHeaderTable();

            for (ItemGraficoLinha item : itens) {
                if (item.getValorX().equals(dominioSelecionado)) {
                    rangeSelecionado = item.getValorY();
                    break;
                }
            }
            alterarTitulo();
        }

        public void gravarValorMapa() {
        }

        public Dimension getPreferredSize() {
            // Preferred size 500 by 230 pixels; the form layout can still stretch it.
            return new Dimension(500, 230);
        }

        public void setEditavel(boolean editavel) {

        }
    }
}
