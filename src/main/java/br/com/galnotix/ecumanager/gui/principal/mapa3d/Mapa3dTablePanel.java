/*
 * Provides the editing panel for one 3D calibration map: a JTable of cell values, a second table
 * that acts as the row header for the vertical axis, a 3D area chart and groups of buttons and key
 * bindings that smooth, interpolate, step, paste or retype the selected cells. Every edit first
 * writes the value into MotorMapa3d through gravarNoMapa, then updates the table model, and then
 * refreshes the chart and the duty label. A background thread started by iniciarMonitoramento
 * polls MotorMonitor and moves a translucent circle over the table to the live operating point,
 * and it can also drive the selection to that point and feed a trace recorder. Callers must supply
 * the axes through setEixoHorizontal and setEixoVertical and the data through setConteudo before
 * calling atualizarGrafico or using any edit action, because those read eixoHorizontal,
 * eixoVertical, the parser and modoOperacao.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import br.com.galnotix.ecumanager.data.CalculoDutyMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.ConfigEixoMapaEnum;
import br.com.galnotix.ecumanager.data.mapa3d.EixoVerticalOrdemEnum;
import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.MotorRastroMapa3d;
import br.com.galnotix.ecumanager.data.mapa3d.rastro.RastroMapa3d;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.EcuDataloggerComandoRapido;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.chart.area.GraficoArea;
import br.com.galnotix.ecumanager.gui.chart.area.table.DefaultTableHeaderCellRenderer;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.TelaConfigEixoMapa3d;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TelaAjusteRapido3d;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.ajusterapido.TipoAjusteRapido3dEnum;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.control.FormattedTableCellRenderer;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.control.RowHeaderTableCellRenderer;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListSelectionModel;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

import org.jzy3d.plot3d.primitives.axes.layout.renderers.FixedDecimalTickRenderer;
import org.jzy3d.plot3d.primitives.axes.layout.renderers.IntegerTickRenderer;

/**
 * Not a Swing component itself: the constructor assembles the widgets into a JPanel that callers
 * embed through getPanel. Table, model and renderer fields are set while that panel is being
 * built, so every method other than the constructor can assume they are non-null.
 */
public class Mapa3dTablePanel {

    /**
     * Root panel built by the constructor; atualizarGrafico attaches a new chart component only
     * while this panel is displayable.
     */
    private JPanel panel;

    /**
     * Fixed per instance. It selects the value range and step sizes, which MotorMapa3d setter
     * receives edits, whether the bank B rules apply (-1 cells skipped and selection clamped), and
     * whether SONDA_LEARN disables editing and hides the buttons.
     */
    private TipoMapa3dEnum tipoMapa;

    /**
     * Null until the first atualizarGrafico(true) builds it. finalizarMonitoramentoEGrafico
     * unloads the chart but keeps this reference, and the next rebuild replaces it.
     */
    private GraficoArea grafico;
    private JPanel panelGrafico;
    private JPanel panelBotoes;
    private JTable table;

    private JLabel lblDes;
    private JLabel lblPos;

    private JCheckBox chkSeguirAlvo;
    private JCheckBox chkExibirRastro;
    private JCheckBox chkExibirGrafico;
    private JLabel lblIconSeguirAlvo;
    private JLabel lblIconExibirRastro;

    private JLabel lblDadosRastro;

    /**
     * Holds the one renderer created in criarTable. It is kept in a list so that setConteudo,
     * setarSeguirAlvoEExibirRastro and atualizarGrafico can push the axis loader, the trace flag
     * and the chart to every renderer in one loop.
     */
    private List<FormattedTableCellRenderer> cellRenderers;

    /**
     * Row-header table that shows the vertical axis labels beside the main table; its cell
     * renderer highlights the rows selected in the main table.
     */
    private JTable tableHeader;
    private Mapa3dTableModel model;
    private Mapa3dTableHeaderModel modelHeader;

    private JButton botaoAjustar;
    private JButton botaoInterpolar;
    private JButton botaoInterpolarHorizontal;
    private JButton botaoInterpolarVertical;
    private JButton botaoSuavizarMapaTodo;
    private JButton botaoSuavizarHorizontal;
    private JButton botaoSuavizarVertical;
    private JButton botaoIncrementar;
    private JButton botaoIncrementarMenos;
    private JButton botaoIncrementarMais;
    private JButton botaoDecrementar;
    private JButton botaoDecrementarMenos;
    private JButton botaoDecrementarMais;

    private JPanel panelRastro;
    private JButton botaoRastroGravar;
    private JButton botaoRastroZerar;

    /**
     * Callback run after an axis configuration dialog or the quick-adjust dialog returns true;
     * when it is null those dialogs change nothing on this panel.
     */
    private Runnable eventoRecarregar;

    /**
     * Serialises removing the chart component from panelGrafico and unloading the chart between
     * finalizarMonitoramentoEGrafico, the chart checkbox handler and atualizarGrafico.
     */
    private final Object lockGrafico = new Object();

    /**
     * Created only for the two injection banks by carregarCalculoDutyMapa; for other map types it
     * stays null, which keeps the duty label empty.
     */
    private CalculoDutyMapa calculoDutyMapa;

    /**
     * Numeric axis values indexed by column (eixoHorizontal) and by row (eixoVertical).
     * Interpolation uses them as the x coordinate and the live hint uses them to place the circle,
     * so their length must match the table's column and row counts.
     */
    private double eixoHorizontal[];
    private double eixoVertical[];

    /**
     * Set by setConteudo. The monitor thread uses it to choose TPS or MAP as the load value, and
     * atualizarGrafico uses it to format the chart ticks.
     */
    private ModoOperacaoEnum modoOperacao;

    /**
     * Characters typed while the table has focus: digits, plus a comma only after at least one
     * digit. abrirTelaGravacao(true) replays them into the value dialog and then clears the list.
     */
    private List<Character> digitos = new ArrayList<>();

    /**
     * Builds the table first, because criarTable fills the table and model fields that the
     * row-header renderer and listeners below read. The form layout has one growing 450dlu column
     * beside a preferred-width column; the rows are the description bar, a 185dlu table row and
     * the buttons.
     */
    public Mapa3dTablePanel(TipoMapa3dEnum tipoMapa) {
        this.tipoMapa = tipoMapa;
        cellRenderers = new ArrayList<>();

        JScrollPane scrollTable = new JScrollPane(criarTable());

        // The row-header table sits in its own viewport that is set as the scroll pane's row
        // header, so it scrolls vertically together with the main table; its column header fills
        // the upper-left corner.
        final JTable tableHeader = criarTabelaHeader();
        final JViewport viewport = new JViewport();
        viewport.setView(tableHeader);
        scrollTable.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, tableHeader.getTableHeader());
        scrollTable.setRowHeaderView(viewport);

        // Paints a header row light gray when its index is among the main table's selected rows.
        // The selection listener in criarTable repaints this table so the highlight follows the
        // selection.
        tableHeader.getColumnModel().getColumn(0).setCellRenderer(new RowHeaderTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus,
                    int r, int c) {
                JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, sel, focus, r, c);
                for (int rowSel : Mapa3dTablePanel.this.table.getSelectedRows()) {
                    if (rowSel == r) {
                        setBackground(Color.LIGHT_GRAY);
                        break;
                    }
                }
                return comp;
            }
        });
        tableHeader.getColumnModel().getColumn(0).setPreferredWidth(45);

        // Header of the row-header column shows a configuration icon; pressing it opens the axis
        // options dialog wired in criarTabelaHeader.
        tableHeader.getTableHeader().setDefaultRenderer(new DefaultTableHeaderCellRenderer() {

            private Icon icon = new ImageIcon(getClass().getResource("/images/config_small.png"));

            @Override
            protected Icon getIcon(JTable table, int column) {
                return icon;
            }

        });

        // Fixes the viewport at the header table's preferred size so the row-header column does
        // not stretch with the scroll pane.
        final Dimension fixedSize = tableHeader.getPreferredSize();
        viewport.setPreferredSize(fixedSize);
        viewport.setMaximumSize(fixedSize);

        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:450dlu:grow, 2dlu, pref, 2dlu",
                        "pref, 185dlu, pref"));
        // The description bar spans three layout columns, and the button panel also spans three
        // columns on the last row, under both the table and the chart.
        builder.append(criarPanelDescricao(), 3);
        builder.append(scrollTable);
        builder.append(criarPanelGrafico());
        builder.nextColumn();
        builder.append(criarPanelBotoes(), 3);

        this.panel = builder.getPanel();
    }

    /**
     * Picks the configuration entries used for the duty calculation of bank A or bank B. Other map
     * types fall through and leave calculoDutyMapa null. setConteudo calls this on every load.
     */
    private void carregarCalculoDutyMapa() {
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
                calculoDutyMapa = new CalculoDutyMapa(MapaEnum.B0_CONFIG_MODO_INJECAO, MapaEnum.B0_CONFIG_DEADTIME_A);
                break;
            case INJECAO_BANCADA_B:
                calculoDutyMapa = new CalculoDutyMapa(MapaEnum.B0_CONFIG_MODO_BANCADA_B, MapaEnum.B0_CONFIG_DEADTIME_B);
                break;
            default:
                break;

        }
    }

    /**
     * Single 170dlu cell that later receives the chart component at cc.xy(1, 1); the component is
     * swapped in and out rather than the panel itself.
     */
    private JPanel criarPanelGrafico() {
        FormLayout layout = new FormLayout("fill:170dlu", "fill:170dlu");
        panelGrafico = new JPanel(layout);
        panelGrafico.setDoubleBuffered(true);
        return panelGrafico;
    }

    /**
     * Moves the hint circle only when its top-left corner changes. It first repaints the old
     * circle rectangle and the two old one-pixel crosshair strips, then stores the new corner and
     * repaints the new circle rectangle, so that paint draws the overlay only where needed. Runs
     * on the EDT through invokeLater from setarPosicaoHint.
     */
    private void moveSquare(int x, int y) {
        final int OFFSET = 1;
        if ((squareX != x) || (squareY != y)) {

            int xAntigo = squareX;
            int yAntigo = squareY;

            table.repaint(squareX, squareY, squareW + OFFSET, squareH + OFFSET);
            table.repaint(0, squareY + (squareH / 2), limitW, OFFSET);
            table.repaint(squareX + (squareW / 2), 0, OFFSET, limitH);

            squareX = x;
            squareY = y;

            table.repaint(squareX, squareY, squareW + OFFSET, squareH + OFFSET);

        }
    }

    /**
     * Top-left corner and size in table pixels of the hint circle drawn by the table's paint
     * override; the default size is 20 by 20.
     */
    private int squareX = 0;
    private int squareY = 0;
    private int squareW = 20;
    private int squareH = 20;

    /**
     * Current table width and height in pixels, updated by the resize listener and by
     * atualizarGrafico. The initial 450 by 200 applies only until one of those runs.
     */
    private int limitW = 450;
    private int limitH = 200;

    /**
     * desenharHint is set by the monitor thread while live data is shown, and paint draws the
     * overlay only when it is true. monitorar keeps the monitor loop running and also prevents a
     * second thread from starting.
     */
    private boolean desenharHint = false;
    private boolean monitorar = false;

    /**
     * Converts an operating point in axis units into table pixels. It finds the two axis entries
     * that bracket each coordinate, takes the centre pixel of their two slots, and interpolates
     * linearly between those centres. Example: horizontal axis 1000, 2000, … and eixoX 1500 give
     * the pair 0 and 1; with limitW 450, offsetW is 28.125, the centres are 14.06 and 42.19, and
     * the fraction 0.5 gives x ≈ 28.1, so the circle's left edge is at 28 − 10 = 18.
     */
    private void setarPosicaoHint(float eixoX, float eixoY) {

        int posXAnt = 0;
        int posXProx = 0;
        float eixoXAnt = 0;
        float eixoXProx = 0;

        int posYAnt = 0;
        int posYProx = 0;
        float eixoYAnt = 0;
        float eixoYProx = 0;

        // Stops at the first entry greater than eixoX, or at the last entry. When that entry is
        // the first or the last one, both bracket indices are equal, and the special cases below
        // handle them.
        for (int i = 0; i < eixoHorizontal.length; i++) {
            if (eixoX < eixoHorizontal[i] || i == eixoHorizontal.length - 1) {
                posXProx = i;
                if (i == 0 || i == eixoHorizontal.length - 1) {
                    posXAnt = i;
                } else {
                    posXAnt = i - 1;
                }
                break;
            }
        }

        eixoXAnt = (float) eixoHorizontal[posXAnt];
        eixoXProx = (float) eixoHorizontal[posXProx];

        // For an ascending vertical axis the scan runs from row 0 down; for a descending axis it
        // runs from the last row upward and takes the row below (i + 1) as the other bracket.
        if (model.getParser().getEixoLoader().getOrdemEixoVertical() == EixoVerticalOrdemEnum.CRESCENTE) {
            for (int i = 0; i < eixoVertical.length; i++) {
                if (eixoY < eixoVertical[i] || i == eixoVertical.length - 1) {
                    posYProx = i;
                    if (i != 0 && i != eixoVertical.length - 1) {
                        posYAnt = i - 1;
                    } else {
                        posYAnt = i;
                    }
                    break;
                }
            }
        } else {
            for (int i = eixoVertical.length - 1; i >= 0; i--) {
                if (eixoY < eixoVertical[i] || i == 0) {
                    posYProx = i;
                    if (i != 0 && i != eixoVertical.length - 1) {
                        posYAnt = i + 1;
                    } else {
                        posYAnt = i;
                    }
                    break;
                }
            }
        }

        eixoYAnt = (float) eixoVertical[posYAnt];
        eixoYProx = (float) eixoVertical[posYProx];

        // Treats the table as 16 equal slots in each direction; the centre of slot k is at offset
        // * k + offset / 2.
        float offsetW = limitW / 16f;
        float offsetH = limitH / 16f;

        float x1 = 0;
        float x2 = 0;
        float y1 = 0;
        float y2 = 0;

        // Below the first column the lower reference becomes axis value 0 at pixel 0, so the
        // circle slides from the left edge to the first column's centre. Past the last column the
        // pair is moved back one column, so the slope of the last two columns is extended; the
        // result can exceed limitW and is clamped below.
        if (posXAnt == posXProx) {
            if (posXAnt == 0) {
                eixoXAnt = 0;
                x2 = offsetW * posXProx + (offsetW / 2);
            } else if (posXProx == eixoHorizontal.length - 1) {
                posXAnt--;
                x1 = offsetW * posXAnt + (offsetW / 2);
                x2 = offsetW * posXProx + (offsetW / 2);

                eixoXAnt = (float) eixoHorizontal[posXAnt];
                eixoXProx = (float) eixoHorizontal[posXProx];
            }
        } else {
            x1 = offsetW * posXAnt + (offsetW / 2);
            x2 = offsetW * posXProx + (offsetW / 2);

        }

        // A collapsed vertical pair at index 0 moves the upper index forward, and one at the other
        // end steps the lower index back, so the interpolation always uses two distinct rows and
        // values outside the axis extrapolate.
        if (posYAnt == posYProx) {
            if (posYAnt == 0) {
                posYProx++;
            } else if (posYProx == eixoHorizontal.length - 1) {
                posYAnt--;
            }
            y1 = offsetH * posYAnt + (offsetH / 2);
            y2 = offsetH * posYProx + (offsetH / 2);

            eixoYAnt = (float) eixoVertical[posYAnt];
            eixoYProx = (float) eixoVertical[posYProx];

        } else {
            y1 = offsetH * posYAnt + (offsetH / 2);
            y2 = offsetH * posYProx + (offsetH / 2);

        }

        // Linear interpolation; the fraction is below 0 or above 1 when the reading lies outside
        // the bracket, which the clamping below absorbs.
        float x = x1 + (x2 - x1) * ((eixoX - eixoXAnt) / (eixoXProx - eixoXAnt));
        float y = y1 + (y2 - y1) * ((eixoY - eixoYAnt) / (eixoYProx - eixoYAnt));

        // Keeps the circle's centre inside the table: negative values become 0 and values past the
        // edge become two pixels inside it.
        if (x < 0) {
            x = 0;
        } else if (x > limitW) {
            x = limitW - 2;
        }

        if (y < 0) {
            y = 0;
        } else if (y > limitH) {
            y = limitH - 2;
        }

        // Turns the centre point into the circle's top-left corner by subtracting half the circle
        // size.
        final int finalX = Math.round(x) - (squareW / 2);
        final int finalY = Math.round(y) - (squareH / 2);

        SwingUtilities.invokeLater(() -> moveSquare(finalX, finalY));

        // When follow-target is stored as on, maps the pixel point back to a slot index and
        // selects that single cell. Example: y = 100 with limitH = 200 gives row 8. The selection
        // change fires the table's selection listener, so the duty label, header highlights, chart
        // marker and trace label follow the live point.
        if (model.getParser().getEixoLoader().isSeguirAlvo()) {
            final int finalPosVertAlvo = (int) ((y * 16f) / limitH);
            final int finalPosHorAlvo = (int) ((x * 16f) / limitW);

            SwingUtilities.invokeLater(() -> {
                table.setRowSelectionInterval(finalPosVertAlvo, finalPosVertAlvo);
                table.setColumnSelectionInterval(finalPosHorAlvo, finalPosHorAlvo);
            });
        }

    }

    /**
     * Starts at most one polling thread; a second call while monitorar is true returns at once.
     * The loop keeps the follow-target and trace controls visible only in real-time mode, and the
     * trace panel and follow-target control also stay hidden for SONDA_LEARN. Visibility changes
     * are posted to the EDT only when the current state differs.
     */
    public void iniciarMonitoramento() {
        if (monitorar) {
            return;
        }
        monitorar = true;
        new Thread(() -> {
            MotorMonitor motorMonitor = MotorMonitor.getInstance();
            MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
            while (monitorar) {
                try {
                    // The thread can start before criarTable has stored the table; until then it
                    // waits one second per pass.
                    if (table == null) {
                        Thread.sleep(1000);
                        continue;
                    }

                    boolean exibirSeguirAlvoERastro = TelaPrincipal.instance.isModoTempoReal()
                            && tipoMapa != TipoMapa3dEnum.SONDA_LEARN;

                    if (exibirSeguirAlvoERastro != chkSeguirAlvo.isVisible()) {
                        SwingUtilities.invokeLater(() -> {
                            chkSeguirAlvo.setVisible(exibirSeguirAlvoERastro);
                            lblIconSeguirAlvo.setVisible(exibirSeguirAlvoERastro);
                        });
                    }
                    if (exibirSeguirAlvoERastro != panelRastro.isVisible()) {
                        SwingUtilities.invokeLater(() -> panelRastro.setVisible(exibirSeguirAlvoERastro));
                    }
                    boolean exibirRastro = TelaPrincipal.instance.isModoTempoReal();
                    if (exibirRastro != chkExibirRastro.isVisible()) {
                        SwingUtilities.invokeLater(() -> {
                            chkExibirRastro.setVisible(exibirRastro);
                            lblIconExibirRastro.setVisible(exibirRastro);
                        });
                    }

                    // Live branch: runs only while the table is on screen and the main screen is
                    // in real-time mode. MotorMonitor is started on every 50 ms pass before the
                    // readings are taken.
                    if (table.isShowing() && TelaPrincipal.instance.isModoTempoReal()) {

                        motorMonitor.iniciarMonitoramento();
                        int rpm = (int) ((Float) motorMonitor.get(MonitoramentoEnum.F1_RPM)).floatValue();
                        float mapTps = 0;
                        float tps = (Float) motorMonitor.get(MonitoramentoEnum.F1_TPS);
                        int tpsRaw = (int) ((Float) motorMonitor.getRaw(MonitoramentoEnum.F1_TPS)).floatValue();
                        float map = (Float) motorMonitor.get(MonitoramentoEnum.F1_MAP);
                        int sonda = (int) ((Float) motorMonitor.get(MonitoramentoEnum.F1_SONDA)).floatValue();

                        // While a trace is recording, each sample is passed to the recorder; a
                        // false result shows a balloon on the record button for two seconds.
                        if (motorRastro.isGravando()) {
                            if (!motorRastro.processar(rpm, map, tps, tpsRaw, sonda, 0, 0)) {
                                SwingUtilities.invokeLater(() -> {
                                    BalloonTip balao = new BalloonTip(botaoRastroGravar,
                                            R.get("op.azul.mapa3d.rastro_msggravacao"));
                                    TimingUtils.showTimedBalloon(balao, 2000);
                                });
                            }
                        }

                        // Picks the load value for the hint. ASPIRADO_TPS uses TPS, except that a
                        // raw reading of 0xFFFF forces 0; the MAP modes use MAP; any other mode
                        // leaves 0. If modoOperacao is still null the switch throws, and the catch
                        // block below waits 1.5 s before the next pass.
                        switch (modoOperacao) {
                            case ASPIRADO_TPS:
                                if (tpsRaw == 0xFFFF) {
                                    mapTps = 0;
                                } else {
                                    mapTps = tps;
                                }
                                break;
                            case ASPIRADO_MAP:
                            case TURBO_MAP:
                                mapTps = map;
                                break;
                            default:
                                break;
                        }

                        // Repaints the whole table once, when the overlay first turns on; after
                        // that only moveSquare repaints the small regions.
                        if (!desenharHint) {
                            desenharHint = true;
                            table.repaint();
                        }

                        // Passes the coordinates in the order of the map's axes: RPM horizontal
                        // gives (rpm, load); otherwise the pair is swapped.
                        if (model.getParser().getEixoLoader()
                                .getCampoEixoHorizontal() == ConfigEixoMapaEnum.EIXO_RPM) {
                            setarPosicaoHint(rpm, mapTps);
                        } else {
                            setarPosicaoHint(mapTps, rpm);
                        }
                        Thread.sleep(50);
                    } else {
                        if (desenharHint) {
                            desenharHint = false;
                        }
                        if (!TelaPrincipal.instance.isProcessaMonitoramento()) {
                            motorMonitor.finalizarMonitoramento();
                        }

                        if (panelRastro.isVisible()) {
                            SwingUtilities.invokeLater(() -> panelRastro.setVisible(false));
                        }

                        Thread.sleep(1500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Clears monitorar so the thread exits after its current sleep, discards a trace that is still
     * recording, clears the trace label and, under the chart lock, removes and unloads the chart.
     * The grafico reference is kept, so a later atualizarGrafico(true) unloads it again before
     * rebuilding.
     */
    public void finalizarMonitoramentoEGrafico() {
        monitorar = false;
        MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
        if (motorRastro.isGravando()) {
            motorRastro.zerar();
        }
        SwingUtilities.invokeLater(() -> {
            lblDadosRastro.setText("");

        });

        if (grafico != null) {
            synchronized (lockGrafico) {
                panelGrafico.removeAll();
                grafico.descarregar();
            }
        }
    }

    /**
     * Builds the main table together with its paint overlay, selection rules, header handling,
     * listeners and key bindings. The listeners capture the local table and model, which are
     * stored in the fields only at the very end.
     */
    private JTable criarTable() {
        Mapa3dTableModel model = new Mapa3dTableModel(tipoMapa);
        final JTable table = new JTable(model) {
            @Override
            public void paint(Graphics g) {
                super.paint(g);
                if (desenharHint) {
                    Graphics2D g2 = (Graphics2D) g;

                    Map<RenderingHints.Key, Object> hints = new HashMap<RenderingHints.Key, Object>();
                    hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
                    hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
                    hints.put(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
                    RenderingHints rh = new RenderingHints(hints);
                    g2.setRenderingHints(rh);

                    g2.setColor(new Color(65, 105, 225, 94));
                    g2.fillOval(squareX, squareY, squareW, squareH);
                    g2.setColor(Color.BLUE);
                    g2.drawOval(squareX, squareY, squareW, squareH);

                    g.drawLine(0, squareY + (squareH / 2), limitW, squareY + (squareH / 2));
                    g.drawLine(squareX + (squareW / 2), 0, squareX + (squareW / 2), limitH);

                }
            }
        };
        // Keeps limitW and limitH equal to the table size so the pixel mapping in setarPosicaoHint
        // stays aligned after resizing.
        table.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                limitW = e.getComponent().getWidth();
                limitH = e.getComponent().getHeight();
            }
        });
        table.setDoubleBuffered(true);
        table.setOpaque(false);
        // Renders String cells; it is registered in cellRenderers so it later receives the axis
        // loader, the chart and the trace flag.
        FormattedTableCellRenderer renderer = new FormattedTableCellRenderer(tipoMapa);
        cellRenderers.add(renderer);
        table.setDefaultRenderer(String.class, renderer);
        // Single-interval cell selection means the selection is always one rectangle; the edit
        // actions rely on this when they use only the first and last selected index.
        table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        table.setCellSelectionEnabled(true);
        // For bank B the row and column selection models clamp every requested index before
        // selecting. With a descending vertical axis rows above 9 become 9; otherwise rows below 6
        // become 6; columns below 6 always become 6. Example: clicking row 12 with a descending
        // axis selects row 9.
        if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B) {

            // se for decrescente só poder pegar as 10 primeiras linhas
            // se for crescente só poder pegar as 10 ultimas linhas

            table.setSelectionModel(new DefaultListSelectionModel() {
                @Override
                public void setSelectionInterval(int index0, int index1) {
                    if (model.getParser().getEixoLoader().getOrdemEixoVertical() == EixoVerticalOrdemEnum.DECRESCENTE) {
                        if (index0 > 9) {
                            index0 = 9;
                        }
                        if (index1 > 9) {
                            index1 = 9;
                        }
                    } else {
                        if (index0 < 6) {
                            index0 = 6;
                        }
                        if (index1 < 6) {
                            index1 = 6;
                        }
                    }
                    super.setSelectionInterval(index0, index1);
                }
            });
            table.getColumnModel().setSelectionModel(new DefaultListSelectionModel() {
                @Override
                public void setSelectionInterval(int index0, int index1) {
                    if (index0 < 6) {
                        index0 = 6;
                    }
                    if (index1 < 6) {
                        index1 = 6;
                    }
                    super.setSelectionInterval(index0, index1);
                }
            });
        }
        table.getTableHeader().setReorderingAllowed(false);
        // A left double-click on a column header opens the horizontal axis configuration at that
        // column and runs eventoRecarregar when the dialog returns true. Any other press selects
        // the whole column. Focus then returns to the table so its key bindings keep working.
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int col = table.getTableHeader().columnAtPoint(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    // abrir tela configuração do eixo
                    TelaConfigEixoMapa3d tela = new TelaConfigEixoMapa3d(TelaPrincipal.instance.getTela(),
                            model.getParser().getEixoLoader().getCampoEixoHorizontal(), col);
                    if (tela.abrir()) {
                        if (eventoRecarregar != null) {
                            eventoRecarregar.run();
                        }
                    }

                } else {
                    table.setRowSelectionInterval(0, table.getRowCount() - 1);
                    table.setColumnSelectionInterval(col, col);
                    table.requestFocus();
                }

                table.requestFocus();
            }

        });

        // Paints a column header light gray when the column is selected; the selection listener
        // repaints the header so the highlight follows the selection.
        table.getTableHeader().setDefaultRenderer(new DefaultTableHeaderCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean sel, boolean focus,
                    int r, int c) {
                JLabel comp = (JLabel) super.getTableCellRendererComponent(table, value, sel, focus, r, c);
                for (int colSel : table.getSelectedColumns()) {
                    if (colSel == c) {
                        setBackground(Color.LIGHT_GRAY);
                        break;
                    }
                }
                return comp;
            }
        });

        // Shared by the row and column selection models, so it fires when either axis of the
        // selection changes. For a single selected cell on an injection map it computes the duty
        // percentage from the cell's time and the RPM at that cell; a -1 cell leaves the value
        // blank. Example: 42.37 is shown as 42.4%. Labels are not touched for SONDA_LEARN. The
        // chart marker is set in a nested invokeLater, after the header repaints.
        ListSelectionListener listenerSelecao = (e) -> {
            String descricao = "";
            String posicao = "";
            if (calculoDutyMapa != null && table.getSelectedRowCount() == 1 && table.getSelectedColumnCount() == 1) {
                int col = table.getSelectedColumn();
                int row = table.getSelectedRow();
                descricao = R.get("op.azul.mapa3d.abertura");
                int rpm = model.getParser().getEixoRpm(row, col);
                double tempoMs = model.getValorAt(row, col);
                if (tempoMs != -1) {
                    posicao = String.format("%.1f%%", calculoDutyMapa.calcular3D(tempoMs, rpm));
                }
            }
            final String finalPosicao = posicao;
            final String finalDescricao = descricao;
            final int[] rows = table.getSelectedRows();
            final int[] cols = table.getSelectedColumns();
            SwingUtilities.invokeLater(() -> {
                if (tipoMapa != TipoMapa3dEnum.SONDA_LEARN) {
                    lblDes.setText(finalDescricao);
                    lblPos.setText(finalPosicao);
                }
                table.getTableHeader().repaint();
                if (tableHeader != null) {
                    tableHeader.repaint();
                }
                if (grafico != null) {
                    SwingUtilities.invokeLater(() -> {
                        grafico.selecionarPosicao(rows, cols);
                    });
                }

            });

            if (tipoMapa != TipoMapa3dEnum.SONDA_LEARN) {
                atualizarDadosRastro();
            }

        };
        table.getSelectionModel().addListSelectionListener(listenerSelecao);
        table.getColumnModel().getSelectionModel().addListSelectionListener(listenerSelecao);

        // While follow-target is on, a left click first unchecks it; that fires the checkbox
        // change listener, which stores the setting. The clicked cell is selected only after a 60
        // ms pause on a separate thread, and then on the EDT. Without follow-target, a left
        // double-click opens the value dialog.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (chkSeguirAlvo.isSelected()) {
                        int row = table.rowAtPoint(e.getPoint());
                        int col = table.columnAtPoint(e.getPoint());

                        SwingUtilities.invokeLater(() -> {
                            chkSeguirAlvo.setSelected(false);

                            new Thread(() -> {
                                try {
                                    Thread.sleep(60);
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                SwingUtilities.invokeLater(() -> {
                                    table.setColumnSelectionInterval(col, col);
                                    table.setRowSelectionInterval(row, row);
                                });
                            }).start();

                        });
                    } else if (e.getClickCount() == 2) {
                        abrirTelaGravacao(false);
                    }
                }
            }
        });

        // Collects the typed characters for replay. Swing notifies key listeners before it
        // processes key bindings, so a digit is already in digitos when the digit bindings below
        // call abrirTelaGravacao(true).
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (Character.isDigit(e.getKeyChar()) || (e.getKeyChar() == ',' && digitos.size() > 0)) {
                    digitos.add(e.getKeyChar());
                }
            }
        });

        // Editing shortcuts are not installed for SONDA_LEARN. They are registered with
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they also fire while a descendant of the table,
        // such as a cell editor, has focus.
        if (tipoMapa != TipoMapa3dEnum.SONDA_LEARN) {
            String ENTER_KEY_EVENT = "EnterKeyEvent";

            String PLUS_KEY_EVENT = "PlusKeyEvent";
            String MINUS_KEY_EVENT = "MinusKeyEvent";

            String PLUS_KEY_CONTROL_EVENT = "PlusKeyControlEvent";
            String MINUS_KEY_CONTROL_EVENT = "MinusKeyControlEvent";

            String PLUS_KEY_SHIFT_EVENT = "PlusKeyShiftEvent";
            String MINUS_KEY_SHIFT_EVENT = "MinusKeyShiftEvent";

            String NUM_0_KEY_EVENT = "Num0KeyEvent";
            String NUM_1_KEY_EVENT = "Num1KeyEvent";
            String NUM_2_KEY_EVENT = "Num2KeyEvent";
            String NUM_3_KEY_EVENT = "Num3KeyEvent";
            String NUM_4_KEY_EVENT = "Num4KeyEvent";
            String NUM_5_KEY_EVENT = "Num5KeyEvent";
            String NUM_6_KEY_EVENT = "Num6KeyEvent";
            String NUM_7_KEY_EVENT = "Num7KeyEvent";
            String NUM_8_KEY_EVENT = "Num8KeyEvent";
            String NUM_9_KEY_EVENT = "Num9KeyEvent";

            String S_KEY_EVENT = "SKeyEvent";
            String H_KEY_EVENT = "HKeyEvent";
            String V_KEY_EVENT = "VKeyEvent";

            String H_SHIFT_KEY_EVENT = "HShiftKeyEvent";
            String V_SHIFT_KEY_EVENT = "VShiftKeyEvent";

            String I_KEY_EVENT = "IKeyEvent";

            String G_KEY_EVENT = "GKeyEvent";
            String Z_KEY_EVENT = "ZKeyEvent";

            String V_CONTROL_KEY_EVENT = "VControleKeyEvent";

            // Enter opens the value dialog without replaying typed digits.
            KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(enterKeyStroke, ENTER_KEY_EVENT);
            table.getActionMap().put(ENTER_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(false);
                }
            });

            // Plus, equals and Page Up increment with the normal step; the Ctrl variants below use
            // the large step and the Shift variants the small step, and the minus groups mirror
            // them for decrementing.
            KeyStroke plusKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0);
            KeyStroke equalsKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0);
            KeyStroke pgUpKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(plusKeyStroke, PLUS_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(equalsKeyStroke, PLUS_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pgUpKeyStroke, PLUS_KEY_EVENT);
            table.getActionMap().put(PLUS_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    incrementarOuDecrementarSelecao(true, false, false);
                }
            });

            KeyStroke substractKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0);
            KeyStroke minusKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0);
            KeyStroke pgDownKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(substractKeyStroke, MINUS_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(minusKeyStroke, MINUS_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pgDownKeyStroke, MINUS_KEY_EVENT);
            table.getActionMap().put(MINUS_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    incrementarOuDecrementarSelecao(false, false, false);
                }
            });

            KeyStroke plusKeyControlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.CTRL_MASK);
            KeyStroke equalsKeyControlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.CTRL_MASK);
            KeyStroke pgUpKeyControlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.CTRL_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(plusKeyControlStroke,
                    PLUS_KEY_CONTROL_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(equalsKeyControlStroke,
                    PLUS_KEY_CONTROL_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pgUpKeyControlStroke,
                    PLUS_KEY_CONTROL_EVENT);
            table.getActionMap().put(PLUS_KEY_CONTROL_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    incrementarOuDecrementarSelecao(true, true, false);
                }
            });

            KeyStroke substractKeyControlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, KeyEvent.CTRL_MASK);
            KeyStroke minusKeyControlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.CTRL_MASK);
            KeyStroke pgDownKeyControlStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.CTRL_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(substractKeyControlStroke,
                    MINUS_KEY_CONTROL_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(minusKeyControlStroke,
                    MINUS_KEY_CONTROL_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pgDownKeyControlStroke,
                    MINUS_KEY_CONTROL_EVENT);
            table.getActionMap().put(MINUS_KEY_CONTROL_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    incrementarOuDecrementarSelecao(false, true, false);
                }
            });

            KeyStroke plusKeyShiftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.SHIFT_MASK);
            KeyStroke equalsKeyShiftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.SHIFT_MASK);
            KeyStroke pgUpKeyShiftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(plusKeyShiftStroke, PLUS_KEY_SHIFT_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(equalsKeyShiftStroke, PLUS_KEY_SHIFT_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pgUpKeyShiftStroke, PLUS_KEY_SHIFT_EVENT);
            table.getActionMap().put(PLUS_KEY_SHIFT_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    incrementarOuDecrementarSelecao(true, false, true);
                }
            });

            KeyStroke substractKeyShiftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, KeyEvent.SHIFT_MASK);
            KeyStroke minusKeyShiftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, KeyEvent.SHIFT_MASK);
            KeyStroke pgDownKeyShiftStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(substractKeyShiftStroke,
                    MINUS_KEY_SHIFT_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(minusKeyShiftStroke, MINUS_KEY_SHIFT_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pgDownKeyShiftStroke,
                    MINUS_KEY_SHIFT_EVENT);
            table.getActionMap().put(MINUS_KEY_SHIFT_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    incrementarOuDecrementarSelecao(false, false, true);
                }
            });

            // Each digit key, on the main row or the keypad, opens the value dialog in digit mode
            // so that the digit just typed is replayed into it.
            KeyStroke num0KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, 0);
            KeyStroke num0PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num0KeyStroke, NUM_0_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num0PadKeyStroke, NUM_0_KEY_EVENT);
            table.getActionMap().put(NUM_0_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num1KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, 0);
            KeyStroke num1PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num1KeyStroke, NUM_1_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num1PadKeyStroke, NUM_1_KEY_EVENT);
            table.getActionMap().put(NUM_1_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num2KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, 0);
            KeyStroke num2PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num2KeyStroke, NUM_2_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num2PadKeyStroke, NUM_2_KEY_EVENT);
            table.getActionMap().put(NUM_2_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num3KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, 0);
            KeyStroke num3PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num3KeyStroke, NUM_3_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num3PadKeyStroke, NUM_3_KEY_EVENT);
            table.getActionMap().put(NUM_3_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num4KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, 0);
            KeyStroke num4PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num4KeyStroke, NUM_4_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num4PadKeyStroke, NUM_4_KEY_EVENT);
            table.getActionMap().put(NUM_4_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num5KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, 0);
            KeyStroke num5PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num5KeyStroke, NUM_5_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num5PadKeyStroke, NUM_5_KEY_EVENT);
            table.getActionMap().put(NUM_5_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num6KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, 0);
            KeyStroke num6PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num6KeyStroke, NUM_6_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num6PadKeyStroke, NUM_6_KEY_EVENT);
            table.getActionMap().put(NUM_6_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num7KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, 0);
            KeyStroke num7PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num7KeyStroke, NUM_7_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num7PadKeyStroke, NUM_7_KEY_EVENT);
            table.getActionMap().put(NUM_7_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num8KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, 0);
            KeyStroke num8PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num8KeyStroke, NUM_8_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num8PadKeyStroke, NUM_8_KEY_EVENT);
            table.getActionMap().put(NUM_8_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke num9KeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, 0);
            KeyStroke num9PadKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num9KeyStroke, NUM_9_KEY_EVENT);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(num9PadKeyStroke, NUM_9_KEY_EVENT);
            table.getActionMap().put(NUM_9_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    abrirTelaGravacao(true);
                }
            });

            KeyStroke hKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_H, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(hKeyStroke, H_KEY_EVENT);
            table.getActionMap().put(H_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    suavizarSelecaoHorizontal();
                }
            });

            KeyStroke vKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(vKeyStroke, V_KEY_EVENT);
            table.getActionMap().put(V_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    suavizarSelecaoVertical();
                }
            });

            KeyStroke hShiftKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.SHIFT_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(hShiftKeyStroke, H_SHIFT_KEY_EVENT);
            table.getActionMap().put(H_SHIFT_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    interpolarSelecaoHorizontal();
                }
            });

            KeyStroke vShiftKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.SHIFT_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(vShiftKeyStroke, V_SHIFT_KEY_EVENT);
            table.getActionMap().put(V_SHIFT_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    interpolarSelecaoVertical();
                }
            });

            KeyStroke iKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_I, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(iKeyStroke, I_KEY_EVENT);
            table.getActionMap().put(I_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    interpolarSelecao();
                }
            });

            KeyStroke sKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_S, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(sKeyStroke, S_KEY_EVENT);
            table.getActionMap().put(S_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    suavizarSelecao();
                }
            });

            KeyStroke vControlKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(vControlKeyStroke, V_CONTROL_KEY_EVENT);
            table.getActionMap().put(V_CONTROL_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    lerClipboard();
                }
            });

            KeyStroke gKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_G, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(gKeyStroke, G_KEY_EVENT);
            table.getActionMap().put(G_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    gravarOuCancelarRastro();
                }
            });

            KeyStroke zKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Z, 0);
            table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(zKeyStroke, Z_KEY_EVENT);
            table.getActionMap().put(Z_KEY_EVENT, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    zerarRastro();
                }
            });

        }

        // The fields are assigned only after every listener is wired, so code running before this
        // point must use the local table and model.
        this.table = table;
        this.model = model;
        return table;
    }

    /**
     * Lays out the duty description and value labels, then the follow-target, show-trace and
     * show-chart checkboxes, each with an icon. The follow-target and trace icons start hidden,
     * and the monitor thread shows them with their checkboxes. Any change to either of those two
     * checkboxes, including setSelected calls from setConteudo, stores both flags through
     * setarSeguirAlvoEExibirRastro.
     */
    private JPanel criarPanelDescricao() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref, fill:min:grow, pref, 2dlu, pref, 30dlu, pref, 2dlu, pref, 30dlu, pref, 2dlu, pref"));

        builder.append(lblDes = new JLabel(), lblPos = new JLabel());

        builder.append(criarCheckSeguirAlvo());
        builder.append(
                lblIconSeguirAlvo = new JLabel(new ImageIcon(getClass().getResource("/images/seguir_alvo.png"))));
        builder.append(criarCheckExibirRastro());
        builder.append(lblIconExibirRastro = new JLabel(new ImageIcon(getClass().getResource("/images/rastro.png"))));
        builder.append(criarCheckExibirGrafico());
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/datalogger_small.png"))));

        lblIconSeguirAlvo.setVisible(false);
        lblIconExibirRastro.setVisible(false);

        ChangeListener changeListener = (e) -> SwingUtilities.invokeLater(this::setarSeguirAlvoEExibirRastro);

        chkSeguirAlvo.addChangeListener(changeListener);
        chkExibirRastro.addChangeListener(changeListener);

        builder.border(Borders.DLU2);
        return builder.getPanel();
    }

    /**
     * Follow-target checkbox, hidden until the monitor thread detects real-time mode; it is not
     * focusable so keyboard focus stays on the table.
     */
    private JCheckBox criarCheckSeguirAlvo() {
        JCheckBox check = new JCheckBox(R.get("op.azul.mapa3d.seguiralvo"));
        check.setMnemonic(R.getChar("op.azul.mapa3d.seguiralvo_key"));
        check.setOpaque(false);
        check.setVisible(false);
        check.setFocusable(false);
        chkSeguirAlvo = check;
        return check;
    }

    /**
     * Show-trace checkbox, hidden until real-time mode and not focusable, like the follow-target
     * checkbox.
     */
    private JCheckBox criarCheckExibirRastro() {
        JCheckBox check = new JCheckBox(R.get("op.azul.mapa3d.exibirrastro"));
        check.setMnemonic(R.getChar("op.azul.mapa3d.exibirrastro_key"));
        check.setOpaque(false);
        check.setVisible(false);
        check.setFocusable(false);
        chkExibirRastro = check;
        return check;
    }

    /**
     * Starts selected. Toggling it shows or hides the chart panel and then, in a second EDT pass,
     * either rebuilds the chart through atualizarGrafico or removes its component under the chart
     * lock.
     */
    private JCheckBox criarCheckExibirGrafico() {
        JCheckBox check = new JCheckBox(R.get("op.azul.mapa3d.exibirgrafico"));
        check.setMnemonic(R.getChar("op.azul.mapa3d.exibirgrafico_key"));
        check.setOpaque(false);
        check.setFocusable(false);
        check.setSelected(true);
        check.addActionListener((e) -> {
            SwingUtilities.invokeLater(() -> {
                panelGrafico.setVisible(chkExibirGrafico.isSelected());
                SwingUtilities.invokeLater(() -> {
                    if (chkExibirGrafico.isSelected()) {
                        atualizarGrafico();
                    } else {
                        synchronized (lockGrafico) {
                            panelGrafico.removeAll();
                        }
                    }
                });
            });

        });
        chkExibirGrafico = check;
        return check;
    }

    /**
     * Builds the one-column row-header table that cannot be resized, reordered or column-selected.
     * Any press on its header opens the axis options dialog at position 0.
     */
    private JTable criarTabelaHeader() {
        Mapa3dTableHeaderModel model = new Mapa3dTableHeaderModel();
        final JTable tableHeader = new JTable(model);
        tableHeader.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tableHeader.setColumnSelectionAllowed(false);
        tableHeader.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tableHeader.getTableHeader().setReorderingAllowed(false);
        tableHeader.getTableHeader().setResizingAllowed(false);

        tableHeader.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TelaConfigEixoMapa3d tela = new TelaConfigEixoMapa3d(TelaPrincipal.instance.getTela(),
                        ConfigEixoMapaEnum.EIXO_OPCOES, 0);
                if (tela.abrir()) {
                    if (eventoRecarregar != null) {
                        eventoRecarregar.run();
                    }
                }

            }
        });
        // A left double-click opens the vertical axis configuration for the clicked row. With a
        // descending axis the row is mirrored first: with 16 rows, row 0 becomes position 15. Any
        // other press selects the whole row in the main table and gives it focus.
        tableHeader.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = tableHeader.rowAtPoint(e.getPoint());
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    // abrir tela configuração do eixo
                    int posicao = row;
                    EixoMapa3dLoader eixoLoader = Mapa3dTablePanel.this.model.getParser().getEixoLoader();
                    if (eixoLoader.getOrdemEixoVertical() == EixoVerticalOrdemEnum.DECRESCENTE) {
                        posicao = table.getRowCount() - 1 - row;
                    }
                    TelaConfigEixoMapa3d tela = new TelaConfigEixoMapa3d(TelaPrincipal.instance.getTela(),
                            eixoLoader.getCampoEixoVertical(), posicao);
                    if (tela.abrir()) {
                        if (eventoRecarregar != null) {
                            eventoRecarregar.run();
                        }
                    }

                } else {
                    table.setRowSelectionInterval(row, row);
                    table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
                    table.requestFocus();
                }
            }

        });

        modelHeader = model;
        this.tableHeader = tableHeader;
        return tableHeader;
    }

    private void atualizarDadosRastro() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        String conteudo = "";
        if (rows.length == 1 && cols.length == 1) {
            int l = rows[0];
            int c = cols[0];

            if (model.getParser().getEixoLoader().getCampoEixoHorizontal() == ConfigEixoMapaEnum.EIXO_MAP_TPS) {
                l = cols[0];
                c = rows[0];
            }

            if (model.getParser().getEixoLoader().getOrdemEixoVertical() == EixoVerticalOrdemEnum.DECRESCENTE) {
                if (model.getParser().getEixoLoader().getCampoEixoHorizontal() == ConfigEixoMapaEnum.EIXO_MAP_TPS) {
                    c = 15 - c;
                } else {
                    l = 15 - l;
                }
            }

            MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
            RastroMapa3d rastro = null;
            if (chkExibirRastro.isSelected() && !motorRastro.isGravando() && TelaPrincipal.instance.isModoTempoReal()) {

                RastroMapa3d r = motorRastro.getValor(l, c);
                if (r != null) {
                    rastro = r;
                }
            }

            if (rastro != null) {
                conteudo = rastro.getValorExibicao();
            }

        }

        // Posts a label update only when the text really changes, because this runs on every
        // selection change.
        if (!conteudo.equals(lblDadosRastro.getText())) {
            final String finalConteudo = conteudo;
            SwingUtilities.invokeLater(() -> lblDadosRastro.setText(finalConteudo));
        }
    }

    /**
     * Pastes a tab-separated block such as one copied from a spreadsheet. Lines split on newlines
     * and cells on tabs, each cell is parsed with the pattern #,##0.000 in the default locale and
     * passed through tratarValor. An unparsable cell or rows of different lengths abort the paste
     * before anything is written.
     */
    private void lerClipboard() {
        try {
            DecimalFormat format = new DecimalFormat("#,##0.000");
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            String[] linhas = data.split("\\n+");
            List<double[]> valores = new ArrayList<>();
            for (String linha : linhas) {
                String[] cols = linha.split("\\t+");
                double[] cells = new double[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    try {
                        cells[i] = tratarValor(format.parse(cols[i]).doubleValue());
                    } catch (ParseException ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
                valores.add(cells);
            }

            if (valores.size() == 0) {
                return;
            }

            int qtdLinhas = valores.size();
            int qtdColunas = valores.get(0).length;

            for (int i = 1; i < qtdLinhas; i++) {
                if (valores.get(i).length != qtdColunas) {
                    return;
                }
            }

            // The block's top-left corner is the lowest selected row and column; parts that fall
            // past the table edges are dropped. Example: a 2 × 3 block pasted at row 14, column 10
            // of a 16-row table covers rows 14–15 and columns 10–12.
            int rowStart = table.getSelectedRow();
            int colStart = table.getSelectedColumn();

            int rowEnd = rowStart + (qtdLinhas - 1);
            int colEnd = colStart + (qtdColunas - 1);

            if (rowEnd >= table.getRowCount()) {
                rowEnd = table.getRowCount() - 1;
            }

            if (colEnd >= table.getColumnCount()) {
                colEnd = table.getColumnCount() - 1;
            }

            for (int r = 0; r < qtdLinhas; r++) {
                if (r + rowStart > rowEnd) {
                    continue;
                }

                double[] cells = valores.get(r);
                for (int c = 0; c < qtdColunas; c++) {
                    if (c + colStart > colEnd) {
                        continue;
                    }
                    // Bank B cells holding -1 are skipped; every other cell is written to
                    // MotorMapa3d first and then to the model.
                    if (tipoMapa != TipoMapa3dEnum.INJECAO_BANCADA_B
                            || model.getValorAt(r + rowStart, c + colStart) != -1) {
                        gravarNoMapa(cells[c], r + rowStart, c + colStart);
                        model.setValorAt(cells[c], r + rowStart, c + colStart);
                    }

                }

            }

            // Selects exactly the pasted rectangle, then refreshes the chart values and its
            // marker.
            table.setRowSelectionInterval(rowStart, rowEnd);
            table.setColumnSelectionInterval(colStart, colEnd);

            try {
                SwingUtilities.invokeLater(() -> {
                    grafico.atualizarValores(model.getConteudoLinhaColuna());
                    table.repaint();
                    final int[] rows = table.getSelectedRows();
                    final int[] cols = table.getSelectedColumns();
                    SwingUtilities.invokeLater(() -> grafico.selecionarPosicao(rows, cols));
                });
            } catch (Exception ex) {
                TrataErro.tratar(ex);
            }

        } catch (UnsupportedFlavorException | IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Time of the last accepted step; calls less than 100 ms apart are ignored, which throttles
     * auto-repeat of held keys.
     */
    private long ultimaExecucaoIncDec;

    /**
     * Steps every selected cell up or down. Injection maps use 0.01 plain, 0.1 with Ctrl and 0.001
     * with Shift; ignition uses 0.5, 1.0 and 0.25; other types step by 0 and only pass through
     * tratarValor. Example: an ignition cell at 10.0 with Ctrl+minus becomes 9.0.
     */
    private void incrementarOuDecrementarSelecao(final boolean inc, boolean control, boolean shift) {
        double valInc = 0;
        long agora = System.currentTimeMillis();
        if (agora - ultimaExecucaoIncDec < 100) {
            return;
        }
        ultimaExecucaoIncDec = agora;

        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                if (shift) {
                    valInc = 0.001;
                } else if (control) {
                    valInc = 0.1;
                } else {
                    valInc = 0.01;
                }
                break;
            case IGNICAO:
                if (shift) {
                    valInc = 0.25;
                } else if (control) {
                    valInc = 1.0;
                } else {
                    valInc = 0.5;
                }
                break;
            default:

                break;

        }

        // Local record of a selected cell's coordinates and its value before the edit;
        // abrirTelaGravacao declares an identical one.
        class Item {
            private int row;
            private int col;
            private double value;
        }

        List<Item> itens = new ArrayList<>();

        for (int r : table.getSelectedRows()) {
            for (int c : table.getSelectedColumns()) {
                Item item = new Item();
                item.row = r;
                item.col = c;
                item.value = model.getValorAt(r, c);
                // Bank B cells holding -1 are left out; an empty selection or one with only such
                // cells returns without any change.
                if (tipoMapa != TipoMapa3dEnum.INJECAO_BANCADA_B || item.value != -1) {
                    itens.add(item);
                }
            }
        }

        if (itens.size() == 0) {
            return;
        }

        boolean teveAlteracao = false;
        // Every collected cell is written, even when clamping leaves its value unchanged;
        // teveAlteracao only decides whether the chart and duty label are refreshed.
        for (Item item : itens) {
            double vCalc = incrementarOuDecrementar(item.value, inc, valInc);
            if (vCalc != item.value) {
                teveAlteracao = true;
            }
            gravarNoMapa(vCalc, item.row, item.col);
            model.setValorAt(vCalc, item.row, item.col);
        }

        try {
            if (teveAlteracao) {
                final int[] rows = table.getSelectedRows();
                final int[] cols = table.getSelectedColumns();
                SwingUtilities.invokeLater(() -> {
                    grafico.atualizarValores(model.getConteudoLinhaColuna());
                    table.repaint();
                    SwingUtilities.invokeLater(() -> grafico.selecionarPosicao(rows, cols));
                });
                // The duty label is refreshed here because changing a value does not change the
                // selection, so the selection listener does not fire.
                atualizarDutty(rows, cols);
            }
        } catch (Exception ex) {
            TrataErro.tratar(ex);
        }

    }

    /**
     * Performs the same duty calculation as the selection listener for a single selected cell, but
     * leaves the labels untouched when the selection is larger.
     */
    private void atualizarDutty(final int[] rows, final int[] cols) {
        if (calculoDutyMapa != null && rows.length == 1 && cols.length == 1) {

            String descricao = R.get("op.azul.mapa3d.abertura");
            int row = rows[0];
            int col = cols[0];

            String posicao;
            int rpm = model.getParser().getEixoRpm(row, col);
            double tempoMs = model.getValorAt(row, col);
            if (tempoMs != -1) {
                posicao = String.format("%.1f%%", calculoDutyMapa.calcular3D(tempoMs, rpm));
            } else {
                posicao = "";
            }

            SwingUtilities.invokeLater(() -> {
                lblDes.setText(descricao);
                lblPos.setText(posicao);
            });

        }
    }

    /**
     * Opens the value dialog seeded with the first selected cell's value and writes the confirmed
     * value into every selected cell that differs from it. Bank B cells holding -1 are skipped,
     * and SONDA_LEARN returns at once.
     */
    private void abrirTelaGravacao(boolean digito) {
        if (tipoMapa == TipoMapa3dEnum.SONDA_LEARN) {
            return;
        }

        class Item {
            private int row;
            private int col;
            private double value;
        }

        List<Item> itens = new ArrayList<>();

        for (int r : table.getSelectedRows()) {
            for (int c : table.getSelectedColumns()) {
                Item item = new Item();
                item.row = r;
                item.col = c;
                item.value = model.getValorAt(r, c);
                if (tipoMapa != TipoMapa3dEnum.INJECAO_BANCADA_B || item.value != -1) {
                    itens.add(item);
                }
            }
        }

        if (itens.size() == 0) {
            return;
        }

        boolean teveAlteracao = false;

        TelaGravaMapa3d telaGravacao = new TelaGravaMapa3d(TelaPrincipal.instance.getTela(), tipoMapa,
                itens.get(0).value, digito);
        // In digit mode a helper thread replays the collected characters through Robot, which
        // presses keys by virtual key code; the characters 0–9 and the comma have the same numeric
        // values as VK_0–VK_9 and VK_COMMA. The list is cleared afterwards.
        if (digito) {
            // digitar os caracteres acumulados

            new Thread(() -> {
                try {
                    Robot robot = new Robot();
                    for (char letra : digitos) {
                        robot.keyPress(letra);
                        robot.keyRelease(letra);
                    }

                    digitos.clear();
                } catch (AWTException e) {
                    e.printStackTrace();
                }

            }).start();

        }
        double retorno = telaGravacao.abrir();

        // The dialog returns Integer.MIN_VALUE when nothing is to be written. Each differing cell
        // gets the value passed through tratarValor; for ignition, 12.3 becomes 12.25.
        if (retorno != Integer.MIN_VALUE) {
            for (Item item : itens) {
                if (retorno != item.value) {
                    retorno = tratarValor(retorno);
                    gravarNoMapa(retorno, item.row, item.col);
                    model.setValorAt(retorno, item.row, item.col);
                    teveAlteracao = true;
                }
            }
        }

        try {
            if (teveAlteracao) {
                final int[] rows = table.getSelectedRows();
                final int[] cols = table.getSelectedColumns();
                SwingUtilities.invokeLater(() -> {
                    grafico.atualizarValores(model.getConteudoLinhaColuna());
                    table.repaint();

                });
                atualizarDutty(rows, cols);
            }
        } catch (Exception ex) {
            TrataErro.tratar(ex);
        }
    }

    /**
     * Builds the button area: the quick-adjust button, a smoothing-and-interpolation group, an
     * increment-and-decrement group, and the trace group with its data label. The trace group
     * starts hidden and is shown by the monitor thread; the whole area is hidden for SONDA_LEARN.
     */
    private JPanel criarPanelBotoes() {
        DefaultFormBuilder builderOp1 = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref, 4dlu, pref", "pref, pref, 1dlu, pref, pref"));
        JComponent separator;
        separator = builderOp1.appendSeparator(R.get("op.azul.mapa3d.suavizar"));
        setarIconeSeparator(separator, "/images/suavizar.png");

        builderOp1.append(criarBotaoSuavizar());
        builderOp1.append(criarBotaoSuavizarHorizontal());
        builderOp1.append(criarBotaoSuavizarVertical());

        builderOp1.nextRow();
        separator = builderOp1.appendSeparator(R.get("op.azul.mapa3d.interporlar"));
        setarIconeSeparator(separator, "/images/interpolar.png");

        builderOp1.append(criarBotaoInterpolacao());
        builderOp1.append(criarBotaoInterpolacaoHorizontal());
        builderOp1.append(criarBotaoInterpolacaoVertical());

        DefaultFormBuilder builderOp2 = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref, 4dlu, pref", "pref, pref, 1dlu, pref, pref"));
        separator = builderOp2.appendSeparator(R.get("op.azul.mapa3d.incrementar"));
        setarIconeSeparator(separator, "/images/incrementar.png");
        builderOp2.append(criarBotaoIncrementar());
        builderOp2.append(criarBotaoIncrementarMenos());
        builderOp2.append(criarBotaoIncrementarMais());

        builderOp2.nextRow();
        separator = builderOp2.appendSeparator(R.get("op.azul.mapa3d.decrementar"));
        setarIconeSeparator(separator, "/images/decrementar.png");
        builderOp2.append(criarBotaoDecrementar());
        builderOp2.append(criarBotaoDecrementarMenos());
        builderOp2.append(criarBotaoDecrementarMais());

        DefaultFormBuilder builderOp3 = new DefaultFormBuilder(
                new FormLayout("pref", "pref, fill:pref:grow, pref"));
        builderOp3.append(criarBotaoRastroGravar());
        builderOp3.nextRow();
        builderOp3.append(criarBotaoRastroZerar());

        DefaultFormBuilder builderOp4 = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref:grow", "pref, fill:pref:grow"));

        separator = builderOp4.appendSeparator(R.get("op.azul.mapa3d.sep.rastro"));
        setarIconeSeparator(separator, "/images/rastro.png");

        builderOp4.append(builderOp3.getPanel());
        builderOp4.append(lblDadosRastro = new JLabel());

        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref, 10dlu, pref, 10dlu, pref", "fill:pref"));
        builder.append(criarBotaoAjustar());
        builder.append(builderOp1.getPanel());
        builder.append(builderOp2.getPanel());
        builder.append(panelRastro = builderOp4.getPanel());
        panelRastro.setVisible(false);
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        panelBotoes = panel;

        if (tipoMapa == TipoMapa3dEnum.SONDA_LEARN) {
            panel.setVisible(false);
        }

        return panel;
    }

    /**
     * Puts an icon on a titled separator, reading its first child as the title JLabel.
     */
    private void setarIconeSeparator(JComponent separator, String img) {
        JLabel lbl = ((JLabel) separator.getComponent(0));
        lbl.setIcon(new ImageIcon(getClass().getResource(img)));
    }

    /**
     * Like every button in this panel it is not focusable, so the table keeps focus and its key
     * bindings. The action runs through invokeLater, and the button is disabled for SONDA_LEARN.
     */
    private JButton criarBotaoAjustar() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.ajusterapido"));
        botao.setMnemonic(R.getChar("op.azul.mapa3d.ajusterapido_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/ajuste_rapido.png")));
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        botao.setFocusable(false);

        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::ajustar));

        if (tipoMapa == TipoMapa3dEnum.SONDA_LEARN) {
            botao.setEnabled(false);
        }

        botaoAjustar = botao;
        return botao;
    }

    private JButton criarBotaoInterpolacao() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.interporlar_todos"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::interpolarSelecao));
        botaoInterpolar = botao;
        return botao;
    }

    private JButton criarBotaoInterpolacaoHorizontal() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.interporlar_horizontal"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::interpolarSelecaoHorizontal));
        botaoInterpolarHorizontal = botao;
        return botao;
    }

    private JButton criarBotaoInterpolacaoVertical() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.interporlar_vertical"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::interpolarSelecaoVertical));
        botaoInterpolarVertical = botao;
        return botao;
    }

    private JButton criarBotaoSuavizar() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.suavizar_todos"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::suavizarSelecao));
        botaoSuavizarMapaTodo = botao;
        return botao;
    }

    private JButton criarBotaoSuavizarHorizontal() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.suavizar_horizontal"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::suavizarSelecaoHorizontal));
        botaoSuavizarHorizontal = botao;
        return botao;
    }

    private JButton criarBotaoSuavizarVertical() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.suavizar_vertical"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(this::suavizarSelecaoVertical));
        botaoSuavizarVertical = botao;
        return botao;
    }

    /**
     * Chooses the label key by map type, one family for ignition and another for the injection
     * banks and other types. Each of these six buttons calls incrementarOuDecrementarSelecao with
     * the flags of the matching key binding.
     */
    private JButton criarBotaoIncrementar() {
        String label;

        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                label = "op.azul.mapa3d.incrementar.normalms";
                break;
            case IGNICAO:
                label = "op.azul.mapa3d.incrementar.normalapms";
                break;
            default:
                label = "op.azul.mapa3d.incrementar.normalms";
                break;
        }
        JButton botao = new JButton(R.get(label));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> incrementarOuDecrementarSelecao(true, false, false)));
        botaoIncrementar = botao;
        return botao;
    }

    private JButton criarBotaoIncrementarMenos() {
        String label;
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                label = "op.azul.mapa3d.incrementar.passoreduzidoms";
                break;
            case IGNICAO:
                label = "op.azul.mapa3d.incrementar.passoreduzidoapms";
                break;
            default:
                label = "op.azul.mapa3d.incrementar.passoreduzidoms";
                break;
        }
        JButton botao = new JButton(R.get(label));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> incrementarOuDecrementarSelecao(true, false, true)));
        botaoIncrementarMenos = botao;
        return botao;
    }

    private JButton criarBotaoIncrementarMais() {
        String label;

        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                label = "op.azul.mapa3d.incrementar.passorapidoms";
                break;
            case IGNICAO:
                label = "op.azul.mapa3d.incrementar.passorapidoapms";
                break;
            default:
                label = "op.azul.mapa3d.incrementar.passorapidoms";
                break;
        }

        JButton botao = new JButton(R.get(label));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> incrementarOuDecrementarSelecao(true, true, false)));
        botaoIncrementarMais = botao;
        return botao;
    }

    private JButton criarBotaoDecrementar() {
        String label;
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                label = "op.azul.mapa3d.decrementar.normalms";
                break;
            case IGNICAO:
                label = "op.azul.mapa3d.decrementar.normalapms";
                break;
            default:
                label = "op.azul.mapa3d.decrementar.normalms";
                break;

        }
        JButton botao = new JButton(R.get(label));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> incrementarOuDecrementarSelecao(false, false, false)));
        botaoDecrementar = botao;
        return botao;
    }

    private JButton criarBotaoDecrementarMenos() {
        String label;

        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                label = "op.azul.mapa3d.decrementar.passoreduzidoms";
                break;
            case IGNICAO:
                label = "op.azul.mapa3d.decrementar.passoreduzidoapms";
                break;
            default:
                label = "op.azul.mapa3d.decrementar.passoreduzidoms";
                break;
        }

        JButton botao = new JButton(R.get(label));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> incrementarOuDecrementarSelecao(false, false, true)));
        botaoDecrementarMenos = botao;
        return botao;
    }

    private JButton criarBotaoDecrementarMais() {
        String label;
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                label = "op.azul.mapa3d.decrementar.passorapidoms";
                break;
            case IGNICAO:
                label = "op.azul.mapa3d.decrementar.passorapidoapms";
                break;
            default:
                label = "op.azul.mapa3d.decrementar.passorapidoms";
                break;

        }
        JButton botao = new JButton(R.get(label));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> incrementarOuDecrementarSelecao(false, true, false)));
        botaoDecrementarMais = botao;
        return botao;
    }

    private JButton criarBotaoRastroGravar() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.rastro_gravar"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> gravarOuCancelarRastro()));
        botaoRastroGravar = botao;
        return botao;
    }

    private JButton criarBotaoRastroZerar() {
        JButton botao = new JButton(R.get("op.azul.mapa3d.rastro_zerar"));
        botao.setFocusable(false);
        botao.addActionListener((e) -> SwingUtilities.invokeLater(() -> zerarRastro()));
        botaoRastroZerar = botao;
        return botao;
    }

    /**
     * Opens the quick-adjust dialog for the map positions of the selected cells, taken from the
     * parser. For bank B, positions of -1 are dropped, and nothing happens when no position
     * remains. After the dialog the selection captured beforehand is applied again, using its
     * first and last indices.
     */
    private void ajustar() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();

        TipoAjusteRapido3dEnum tipoAjuste = TipoAjusteRapido3dEnum.NENHUM;
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
                tipoAjuste = TipoAjusteRapido3dEnum.INJ_BANCADA_A;
                break;
            case INJECAO_BANCADA_B:
                tipoAjuste = TipoAjusteRapido3dEnum.INJ_BANCADA_B;
                break;
            case IGNICAO:
                tipoAjuste = TipoAjusteRapido3dEnum.IGNICAO;
                break;
            default:

                break;

        }

        List<Integer> posicoes = new ArrayList<>();

        if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B) {
            for (int row : rows) {
                for (int col : cols) {
                    int pos = model.getParser().getPosBancadaB(row, col);
                    if (pos != -1) {
                        posicoes.add(pos);
                    }
                }
            }
        } else {
            for (int row : rows) {
                for (int col : cols) {
                    posicoes.add(model.getParser().getPos(row, col));
                }
            }
        }

        if (posicoes.size() == 0) {
            return;
        }

        TelaAjusteRapido3d tela = new TelaAjusteRapido3d(TelaPrincipal.instance.getTela(), tipoAjuste, posicoes);

        if (tela.abrir()) {
            if (eventoRecarregar != null) {
                eventoRecarregar.run();
            }
        }

        SwingUtilities.invokeLater(() -> {
            table.setRowSelectionInterval(rows[0], rows[rows.length - 1]);
            table.setColumnSelectionInterval(cols[0], cols[cols.length - 1]);
        });

    }

    /**
     * Requires at least three rows or three columns. It interpolates across columns when three or
     * more are selected and down rows when three or more are selected; each call re-reads the
     * selection and refreshes the chart. Example: a 4-row by 2-column selection runs only the
     * vertical pass.
     */
    private void interpolarSelecao() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0 || (rows.length < 3 && cols.length < 3)) {
            JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
                    R.get("op.azul.mapa3d.msgaviso3linhasou3colunassel"), R.get("msg.atencao"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (cols.length >= 3) {
            interpolarSelecaoHorizontal();
        }

        if (rows.length >= 3) {
            interpolarSelecaoVertical();
        }
    }

    /**
     * For each selected row, recomputes the cells strictly between the first and last selected
     * columns from those two endpoints, which stay unchanged; the chart is refreshed without being
     * rebuilt.
     */
    private void interpolarSelecaoHorizontal() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length < 3) {
            JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
                    R.get("op.azul.mapa3d.msgaviso3colunassel"), R.get("msg.atencao"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        for (int row : rows) {
            interpolarHorizontal(row, cols[0], cols[cols.length - 1]);
        }

        SwingUtilities.invokeLater(() -> {
            atualizarGrafico(false);
            table.requestFocus();
        });

    }

    /**
     * Interpolates by axis value rather than by column index, so unevenly spaced axes give
     * proportional results. Example: axis 1000, 1500, 3000 with end values 2.0 and 5.0 sets the
     * middle cell to 2 + 3 × (500 / 2000) = 2.75. For bank B, -1 endpoints count as 0 and -1
     * interior cells are left alone.
     */
    private void interpolarHorizontal(int row, int colStart, int colEnd) {
        double x0 = eixoHorizontal[colStart];
        double y0 = model.getValorAt(row, colStart);
        double x1 = eixoHorizontal[colEnd];
        double y1 = model.getValorAt(row, colEnd);

        if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B) {
            if (y0 == -1) {
                y0 = 0;
            }
            if (y1 == -1) {
                y1 = 0;
            }
        }

        for (int c = colStart + 1; c < colEnd; c++) {
            if (tipoMapa != TipoMapa3dEnum.INJECAO_BANCADA_B || model.getValorAt(row, c) != -1) {
                double x = eixoHorizontal[c];
                double y = y0 + (y1 - y0) * ((x - x0) / (x1 - x0));
                y = tratarValor(y);
                gravarNoMapa(y, row, c);
                model.setValorAt(y, row, c);
            }

        }
    }

    /**
     * Column-wise counterpart of interpolarSelecaoHorizontal, using the first and last selected
     * rows of each selected column as endpoints.
     */
    private void interpolarSelecaoVertical() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (cols.length == 0 || rows.length < 3) {
            JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
                    R.get("op.azul.mapa3d.msgaviso3linhassel"), R.get("msg.atencao"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        for (int col : cols) {
            interpolarVertical(col, rows[0], rows[rows.length - 1]);
        }
        SwingUtilities.invokeLater(() -> {
            atualizarGrafico(false);
            table.requestFocus();
        });

    }

    /**
     * Same linear rule as interpolarHorizontal, along the vertical axis values, with the same bank
     * B handling of -1 endpoints and cells.
     */
    private void interpolarVertical(int col, int rowStart, int rowEnd) {
        double x0 = eixoVertical[rowStart];
        double y0 = model.getValorAt(rowStart, col);
        double x1 = eixoVertical[rowEnd];
        double y1 = model.getValorAt(rowEnd, col);

        if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B) {
            if (y0 == -1) {
                y0 = 0;
            }
            if (y1 == -1) {
                y1 = 0;
            }
        }

        for (int r = rowStart + 1; r < rowEnd; r++) {
            if (tipoMapa != TipoMapa3dEnum.INJECAO_BANCADA_B || model.getValorAt(r, col) != -1) {

                double x = eixoVertical[r];
                double y = y0 + (y1 - y0) * ((x - x0) / (x1 - x0));
                y = tratarValor(y);
                gravarNoMapa(y, r, col);
                model.setValorAt(y, r, col);
            }

        }
    }

    /**
     * Smooths each selected row between its first and last selected columns; the end columns are
     * left unchanged.
     */
    private void suavizarSelecaoHorizontal() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length < 3) {
            JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
                    R.get("op.azul.mapa3d.msgaviso3colunassel"), R.get("msg.atencao"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        for (int row : rows) {
            suavizarHorizontal(row, cols[0], cols[cols.length - 1]);
        }
        SwingUtilities.invokeLater(() -> {
            atualizarGrafico(false);
            table.requestFocus();
        });

    }

    /**
     * Replaces each interior cell with the interpolation of its two neighbours, working from left
     * to right in place, so each step already uses the new left neighbour. Example: equally spaced
     * values 1, 5, 1, 5 become 1, 1, 3, 5.
     */
    private void suavizarHorizontal(int row, int colStart, int colEnd) {
        for (int c = colStart + 1; c < colEnd; c++) {
            interpolarHorizontal(row, c - 1, c + 1);
        }
    }

    /**
     * Column-wise smoothing between the first and last selected rows; the end rows are left
     * unchanged.
     */
    private void suavizarSelecaoVertical() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (cols.length == 0 || rows.length < 3) {
            JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
                    R.get("op.azul.mapa3d.msgaviso3linhassel"), R.get("msg.atencao"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        for (int col : cols) {
            suavizarVertical(col, rows[0], rows[rows.length - 1]);
        }

        SwingUtilities.invokeLater(() -> {
            atualizarGrafico(false);
            table.requestFocus();
        });

    }

    /**
     * Applies the same three-row-or-three-column rule as interpolarSelecao, running horizontal and
     * then vertical smoothing.
     */
    private void suavizarSelecao() {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0 || (rows.length < 3 && cols.length < 3)) {
            JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(),
                    R.get("op.azul.mapa3d.msgaviso3linhasou3colunassel"), R.get("msg.atencao"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        if (cols.length >= 3) {
            suavizarSelecaoHorizontal();
        }

        if (rows.length >= 3) {
            suavizarSelecaoVertical();
        }
    }

    /**
     * Vertical counterpart of suavizarHorizontal, working downward in place, so each step uses the
     * row above as already updated.
     */
    private void suavizarVertical(int col, int rowStart, int rowEnd) {
        for (int r = rowStart + 1; r < rowEnd; r++) {
            interpolarVertical(col, r - 1, r + 1);
        }
    }

    /**
     * Stores the numeric values used by interpolation and the hint, and hands the text labels to
     * the table model for the column headers.
     */
    public void setEixoHorizontal(double[] eixoHorizontal, String label[]) {
        this.eixoHorizontal = eixoHorizontal;
        this.model.setEixoHorizontal(label);
    }

    /**
     * Stores the numeric vertical axis and gives its labels to the row-header model.
     */
    public void setEixoVertical(double[] eixoVertical, String label[]) {
        this.eixoVertical = eixoVertical;
        this.modelHeader.setEixoVertical(label);
    }

    /**
     * Loads new data while keeping the user's selection; with no selection, for example on the
     * first load, cell (0, 0) is selected. The checkboxes are synced from the axis loader, which
     * fires their change listener and stores the same flags back, and the duty calculator is
     * rebuilt at the end.
     */
    public void setConteudo(double[] conteudo, Mapa3dParser parser, ModoOperacaoEnum modoOperacao) {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();

        if (rows.length == 0) {
            rows = new int[] { 0 };
        }
        if (cols.length == 0) {
            cols = new int[] { 0 };
        }

        this.model.setConteudo(conteudo, parser);

        for (FormattedTableCellRenderer renderer : cellRenderers) {
            renderer.setEixoLoader(parser.getEixoLoader());
        }
        this.modoOperacao = modoOperacao;

        chkSeguirAlvo.setSelected(parser.getEixoLoader().isSeguirAlvo());
        chkExibirRastro.setSelected(parser.getEixoLoader().isExibirRastro());

        table.setColumnSelectionInterval(cols[0], cols[cols.length - 1]);
        table.setRowSelectionInterval(rows[0], rows[rows.length - 1]);

        carregarCalculoDutyMapa();
    }

    /**
     * Stores both checkbox states in the axis loader, passes the trace flag to the renderers and
     * repaints the table so trace shading appears or disappears.
     */
    public void setarSeguirAlvoEExibirRastro() {
        this.model.getParser().getEixoLoader().gravarSeguirAlvoEExibirRastro(chkSeguirAlvo.isSelected(),
                chkExibirRastro.isSelected());
        for (FormattedTableCellRenderer renderer : cellRenderers) {
            renderer.setExibirRastro(chkExibirRastro.isSelected());
        }
        table.repaint();
    }

    /**
     * Replaces only the values, keeping the parser, and refreshes the chart in place. It expects
     * an existing chart and a non-empty selection, because grafico and rows[0] and cols[0] are
     * used directly.
     */
    public void atualizarValores(double[] conteudo) {
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();

        this.model.setConteudo(conteudo);

        grafico.atualizarValores(model.getConteudoLinhaColuna());
        table.repaint();

        table.setRowSelectionInterval(rows[0], rows[rows.length - 1]);
        table.setColumnSelectionInterval(cols[0], cols[cols.length - 1]);
    }

    /**
     * Adds or subtracts the step and then applies tratarValor, so every stepped value ends up
     * rounded and inside the map's range.
     */
    private double incrementarOuDecrementar(double v, boolean inc, double valInc) {

        if (inc) {
            v += valInc;
        } else {
            v -= valInc;
        }
        return tratarValor(v);
    }

    /**
     * Rounds to three decimals, then applies the map type's limits: injection values are held
     * between 0 and 30. Ignition values are held between −15 and 48.75 and then snapped by
     * magnitude to the nearest 0.25, with a remainder of 0.125 or more rounding away from zero.
     * Example: 7.4 has a remainder of 0.15 and becomes 7.5, while −7.3 becomes −7.25. Other types
     * are only rounded.
     */
    private double tratarValor(double v) {
        v = round(v);

        switch (tipoMapa) {

            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                if (v < 0) {
                    v = 0;
                } else if (v > 30.0) {
                    v = 30.0;
                }

                break;
            case IGNICAO:
                if (v < -15.0) {
                    v = -15.0;
                } else if (v > 48.75) {
                    v = 48.75;
                }

                final boolean negativo = v < 0;
                v = Math.abs(v);

                // arredonda para o passo de 0.25 mais próximo
                final double resto = v % 0.25;
                if (resto > 0) {
                    v -= resto;
                    if (resto >= 0.125) {
                        v += 0.25;
                    }
                }

                if (negativo) {
                    v *= -1;
                }

                // Rounds again, because subtracting a floating-point remainder can leave tiny
                // binary residue.
                v = round(v);

                break;
            default:

                break;

        }

        return v;
    }

    /**
     * Converts the cell to its linear map position through the parser, using the bank B mapping
     * for that bank, and writes the rounded value through the matching MotorMapa3d setter. Other
     * map types write nothing here; callers update the table model right after.
     */
    private void gravarNoMapa(double val, int row, int col) {
        val = round(val);
        int pos;
        if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B) {
            pos = model.getParser().getPosBancadaB(row, col);
        } else {
            pos = model.getParser().getPos(row, col);
        }

        switch (tipoMapa) {

            case INJECAO_BANCADA_A:
                MotorMapa3d.setValorInj3dA(pos, val);
                break;
            case INJECAO_BANCADA_B:
                MotorMapa3d.setValorInj3dB(pos, val);
                break;

            case IGNICAO:
                MotorMapa3d.setValorIgn3d(pos, val);
                break;

            default:

                break;

        }

    }

    /**
     * Null checks let this run before setConteudo has supplied a parser; it syncs both checkboxes
     * from the stored flags and refreshes the trace label.
     */
    public void atualizarSeguirAlvoEExibirRastro() {
        if (model != null && model.getParser() != null && chkSeguirAlvo != null && chkExibirRastro != null) {
            chkSeguirAlvo.setSelected(model.getParser().getEixoLoader().isSeguirAlvo());
            chkExibirRastro.setSelected(model.getParser().getEixoLoader().isExibirRastro());
            atualizarDadosRastro();
        }
    }

    public void atualizarGrafico() {
        atualizarGrafico(true);
    }

    /**
     * Synchronized so that overlapping rebuilds do not interleave. It refreshes the pixel limits
     * and the checkbox states and returns early without a parser. With recria it unloads the old
     * chart under the lock and builds a new one from the model grid and both axes; without recria
     * it only pushes new values and the selection marker to the existing chart.
     */
    public synchronized void atualizarGrafico(boolean recria) {

        limitW = table.getWidth();
        limitH = table.getHeight();
        atualizarSeguirAlvoEExibirRastro();

        if (model.getParser() == null) {
            return;
        }

        if (recria) {
            synchronized (lockGrafico) {
                panelGrafico.removeAll();
                if (grafico != null) {
                    grafico.descarregar();
                }
            }

            grafico = new GraficoArea(model.getConteudoLinhaColuna(), eixoVertical, eixoHorizontal, "", "", "", 2,
                    3.3, -0.4, false);
            grafico.setarCorFundo(new Color(255, 255, 255, 0));

            // Tick formatting follows the axis layout: with MAP/TPS horizontal, X shows one
            // decimal in TPS mode and two otherwise, and Y shows integers. With RPM horizontal,
            // only TPS mode sets Y to one decimal.
            if (model.getParser().getEixoLoader().getCampoEixoHorizontal() == ConfigEixoMapaEnum.EIXO_MAP_TPS) {
                if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
                    grafico.getChart().getAxeLayout().setXTickRenderer(new FixedDecimalTickRenderer(1));
                } else {
                    grafico.getChart().getAxeLayout().setXTickRenderer(new FixedDecimalTickRenderer(2));
                }
                grafico.getChart().getAxeLayout().setYTickRenderer(new IntegerTickRenderer());

            } else {
                if (modoOperacao == ModoOperacaoEnum.ASPIRADO_TPS) {
                    grafico.getChart().getAxeLayout().setYTickRenderer(new FixedDecimalTickRenderer(1));
                }
            }

            for (FormattedTableCellRenderer renderer : cellRenderers) {
                renderer.setGraficoArea(grafico);
                renderer.setExibirRastro(chkExibirRastro.isSelected());
            }

            SwingUtilities.invokeLater(() -> table.repaint());
            // The new chart component is attached after 200 ms on a background thread, and only if
            // the panel is still displayable and the chart checkbox is still selected. Global
            // focus is then cleared and handed back to the table.
            new Thread(() -> {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (panel.isDisplayable() && chkExibirGrafico.isSelected()) {
                    final Component component = grafico.getComponent();
                    if (component != null) {
                        CellConstraints cc = new CellConstraints();
                        panelGrafico.add(component, cc.xy(1, 1));
                        panelGrafico.updateUI();
                        TelaPrincipal.instance.atualizarTabs();
                        FocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                        FocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();

                        SwingUtilities.invokeLater(() -> table.requestFocus());

                    }
                }

            }).start();
        } else {
            grafico.atualizarValores(model.getConteudoLinhaColuna());
            table.repaint();
            final int[] rows = table.getSelectedRows();
            final int[] cols = table.getSelectedColumns();
            SwingUtilities.invokeLater(() -> grafico.selecionarPosicao(rows, cols));
        }

    }

    /**
     * When not recording: refreshes the trace label, asks the datalogger to start and begins
     * recording, while a thread blinks the record button icon every 300 ms with the clear button
     * disabled. When recording stops, the thread restores the button, repaints and refreshes the
     * label. When already recording, the trace is cleared, which ends recording.
     */
    private void gravarOuCancelarRastro() {

        MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
        if (!motorRastro.isGravando()) {

            atualizarDadosRastro();

            iniciarOuPararDatalogger(true);

            motorRastro.iniciaGravacao();
            new Thread(() -> {

                SwingUtilities.invokeLater(() -> {
                    botaoRastroZerar.setEnabled(false);
                    botaoRastroGravar.setText(R.get("op.azul.mapa3d.rastro_gravando"));
                });

                boolean flagAceso = true;
                while (motorRastro.isGravando()) {
                    if (flagAceso) {
                        SwingUtilities.invokeLater(
                                () -> botaoRastroGravar.setIcon(new ImageIcon(getClass().getResource("/images/rec_on.png"))));
                    } else {
                        SwingUtilities.invokeLater(() -> botaoRastroGravar
                                .setIcon(new ImageIcon(getClass().getResource("/images/rec_off_original.png"))));
                    }
                    flagAceso = !flagAceso;

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                SwingUtilities.invokeLater(() -> {
                    botaoRastroZerar.setEnabled(true);
                    botaoRastroGravar.setText(R.get("op.azul.mapa3d.rastro_gravar"));
                    botaoRastroGravar.setIcon(null);
                    table.repaint();
                });

                atualizarDadosRastro();

            }).start();
        } else {
            motorRastro.zerar();
        }
        table.repaint();

    }

    /**
     * Runs on its own thread. A call with true returns the datalogger status, and a second call
     * with false is made only when that status differs from the wanted state; errors are only
     * printed.
     */
    private void iniciarOuPararDatalogger(final boolean iniciar) {
        new Thread(() -> {
            try {
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                EcuDataloggerComandoRapido status = comunicadorEcu.processarComandoRapidoDatalogger(true);
                if (iniciar) {
                    if (!status.isGravando()) {
                        comunicadorEcu.processarComandoRapidoDatalogger(false);
                    }
                } else {
                    if (status.isGravando()) {
                        comunicadorEcu.processarComandoRapidoDatalogger(false);
                    }
                }

            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }).start();

    }

    /**
     * Clears the trace data, then refreshes the label and repaints so trace shading disappears at
     * once.
     */
    public void zerarRastro() {
        MotorRastroMapa3d motorRastro = MotorRastroMapa3d.getInstance();
        motorRastro.zerar();
        atualizarDadosRastro();
        table.repaint();

    }

    public double[] getConteudo() {
        return this.model.getConteudo();
    }

    public void setEventoRecarregar(Runnable eventoRecarregar) {
        this.eventoRecarregar = eventoRecarregar;
    }

    public JTable getTable() {
        return table;
    }

    /**
     * Reuses the duty labels for SONDA_LEARN: a status caption and a bold value shown in dark
     * green when on and red when off.
     */
    public void setarStatusSondaLearn(boolean ativado) {
        lblDes.setText(R.get("op.azul.sondalearn.status") + ":");

        Font f = lblPos.getFont();
        lblPos.setFont(f.deriveFont(Font.BOLD));
        if (ativado) {
            lblPos.setText(R.get("op.azul.sondalearn.ativado"));
            lblPos.setForeground(new Color(0, 100, 0));
        } else {
            lblPos.setText(R.get("op.azul.sondalearn.desativado"));
            lblPos.setForeground(Color.red);
        }

    }

    /**
     * Selects from the first to the last index of each array, so non-contiguous indices become the
     * full span; an empty array leaves that axis of the selection unchanged.
     */
    public void setarSelecao(int[] rows, int[] cols) {
        if (rows.length > 0) {
            table.setRowSelectionInterval(rows[0], rows[rows.length - 1]);
        }
        if (cols.length > 0) {
            table.setColumnSelectionInterval(cols[0], cols[cols.length - 1]);
        }
    }

    public void requestFocusTable() {
        SwingUtilities.invokeLater(() -> table.requestFocus());
    }

    /**
     * Rounds half-up to three decimals using the exact binary value of the double; for example
     * 1.23456 becomes 1.235.
     */
    private double round(double valor) {
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).doubleValue();
    }

    public JPanel getPanel() {
        return panel;
    }

    /**
     * Callback shape that receives the selected row and column indices.
     */
    interface SelecaoEvento {
        void selecao(int[] rows, int cols[]);
    }

}
