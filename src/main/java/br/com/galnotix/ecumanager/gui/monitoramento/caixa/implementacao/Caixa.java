/*
 * Drives one gauge box on the monitoring screen: a black Swing panel with a title strip and a
 * content area that shows one channel's live value, or, for a lambda-probe box, the probe reading,
 * its target and its correction. setCanal rebuilds the content layout for the chosen channel, then
 * atualizar is called repeatedly to read MotorMonitor and MotorAlerta and write text, min/max, bar
 * percentage and probe LEDs into whichever labels the current layout created. Label and bar fields
 * are swapped by the layout builders and may be null, so every writer checks them first. Two
 * background threads share state through the emAlerta and piscarHallmeter flags: one flashes the
 * content background while an alert is active, the other blinks the last probe LED.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;
import br.com.galnotix.ecumanager.gui.alertas.MotorAlerta;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.CaixaTipoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.ICaixaMonitor;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.SelecaoCaixaEventListener;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.progressbar.CorClaraProgressBarUI;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.progressbar.MapProgressBarUI;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.progressbar.RpmProgressBarUI;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.progressbar.TpsProgressBarUI;
import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class Caixa {

    /**
     * Outer panel returned by getPanel: title strip on top and content area below; mouse and popup
     * listeners are attached here.
     */
    private JPanel panel;
    /**
     * Channel currently shown; null means the box shows the empty "---" placeholder. It stays null
     * for probe boxes because setCanal returns before assigning it.
     */
    private Canal canal;
    /**
     * Container this box belongs to; it is passed back to the listener for add, move and remove
     * actions so that the listener knows where to act.
     */
    private ICaixaMonitor caixaPai;
    private JLabel lblTitulo;
    private JLabel lblValor;
    private JLabel lblUnidadeMedida;
    private JLabel lblValorMin;
    private JLabel lblValorMax;
    /**
     * Only set by the layouts that have a bar, so it stays null for boxes without one and
     * setarBarraProgresso then does nothing.
     */
    private JProgressBar barraProgresso;
    private JLabel lblSondaObjetivo;
    private JLabel lblSondaObjetivoUnidade;
    private JLabel lblSondaCorrecao;
    /**
     * Content area whose single child is replaced by setCanal and by exibirCaixaSonda; its
     * background is also the one flashed during alerts.
     */
    private JPanel panelConteudo;
    /**
     * Either the gray normal title panel or the red probe overlay panel; selecionar and desmarcar
     * recolor it.
     */
    private JPanel panelTitulo;
    /**
     * Fixed at construction; it picks the title layout, the popup items, the alert list and the
     * whole probe display path in atualizar.
     */
    private boolean caixaSonda;
    /**
     * With caixaSondaWide, records which probe content layout is currently built, so that
     * exibirCaixaSonda rebuilds only when the probe type family changes.
     */
    private boolean caixaSondaNarrow = false;
    private boolean caixaSondaWide = false;
    /**
     * Ten LED labels of the narrowband level meter, index 0 at the left; index 9 is the one that
     * blinks above the top of the scale.
     */
    private JLabel[] lblHallmeter;
    /**
     * Shared with the blink thread: setting it to false ends that thread's loop, and while it is
     * true the regular LED update leaves index 9 to the thread.
     */
    private boolean piscarHallmeter = false;

    /**
     * Read by the alert thread on every flash cycle, so a later call to iniciarAlerta with another
     * color changes the flash color without a new thread.
     */
    private Color corAlerta;
    private SelecaoCaixaEventListener selecionarListener;
    /**
     * Large boxes get the full title, the layout with a progress bar and long probe error
     * messages; small ones get the short title and short error codes.
     */
    private boolean grande;

    // Listas de Canais

    private List<MonitoramentoEnum> canaisTemperatura = new ArrayList<>();
    /**
     * These category lists are filled in the constructor and are read only by
     * verificarValorDesconectado to pick which sentinel raw value means the ECU stopped sending
     * data.
     */
    private List<MonitoramentoEnum> canaisPressao = new ArrayList<>();
    private List<MonitoramentoEnum> canaisBotao = new ArrayList<>();
    private List<MonitoramentoEnum> canaisTiDuttyCilindros = new ArrayList<>();
    private List<MonitoramentoEnum> canaisRotacao = new ArrayList<>();
    private List<MonitoramentoEnum> canaisCombustivel = new ArrayList<>();
    private List<MonitoramentoEnum> canaisEgt = new ArrayList<>();

    /**
     * True while an alert thread is running; finalizarAlerta clears it, which makes the thread
     * restore the background and exit.
     */
    private boolean emAlerta;

    /**
     * Builds a regular, non-probe box.
     */
    public Caixa(boolean grande, ICaixaMonitor caixaPai) {
        this(false, grande, caixaPai);
    }

    /**
     * Fills the channel category lists, builds the title and an empty content area, then attaches
     * the popup menu and the mouse handling. The builder methods store labels into fields, so the
     * field values depend on which of them ran last.
     */
    public Caixa(boolean caixaSonda, boolean grande, ICaixaMonitor caixaPai) {
        this.caixaSonda = caixaSonda;
        this.grande = grande;
        this.caixaPai = caixaPai;

        // Criar listas de canais para verificação de invalidos

        // Temperaturas
        canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_MOTOR);
        canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_AR);
        canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_OLEO);
        canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_AGUA);
        canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_COMB);
        canaisTemperatura.add(MonitoramentoEnum.S1_TEMP_COOLER);

        // Pressoes

        canaisPressao.add(MonitoramentoEnum.M1_PRESSAO_OLEO);
        canaisPressao.add(MonitoramentoEnum.M1_PRESSAO_COMB);
        canaisPressao.add(MonitoramentoEnum.M1_CONTRAPRESSAO);
        canaisPressao.add(MonitoramentoEnum.M1_PRESSAO_AUXILIAR);

        // Botoes

        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_CORTE);
        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_BURNOUT);
        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_NITRO);
        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_AR_CONDICIONADO);
        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_ALS);
        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_POWERSHIFT);
        canaisBotao.add(MonitoramentoEnum.F1_BOTAO_VALET);

        canaisBotao.add(MonitoramentoEnum.F2_BOTAO_EMBREAGEM);
        canaisBotao.add(MonitoramentoEnum.F2_BOTAO_BOOST_MAIS);
        canaisBotao.add(MonitoramentoEnum.F2_BOTAO_BOOST_MENOS);

        canaisBotao.add(MonitoramentoEnum.F2_SITUACAO_2_STEP_BOTAO_CORTE);
        canaisBotao.add(MonitoramentoEnum.F2_SITUACAO_2_STEP_POWERSHIFT);
        canaisBotao.add(MonitoramentoEnum.F2_SITUACAO_2_STEP_VELOCIDADE);

        // Tempo de injeção e duty

        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_TI_A_1_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_TI_A_2_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_TI_A_3_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_TI_A_4_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_TI_A_5_APLICADO);

        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_DUTY_A_1_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_DUTY_A_2_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_DUTY_A_3_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_DUTY_A_4_APLICADO);
        canaisTiDuttyCilindros.add(MonitoramentoEnum.F3_DUTY_A_5_APLICADO);

        // Rotacao

        canaisRotacao.add(MonitoramentoEnum.F1_KM_H_RODA_TRACAO);
        canaisRotacao.add(MonitoramentoEnum.F1_RPM_COM_TRACAO);
        canaisRotacao.add(MonitoramentoEnum.F1_KM_H_RODA_ARRASTO);
        canaisRotacao.add(MonitoramentoEnum.F1_RPM_SEM_TRACAO);
        canaisRotacao.add(MonitoramentoEnum.F1_RPM_AUX);

        // Combustivel

        canaisCombustivel.add(MonitoramentoEnum.M1_NIVEL_COMB_PORCENTAGEM);
        canaisCombustivel.add(MonitoramentoEnum.M1_NIVEL_COMB_LITROS);

        // EGT

        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_1);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_2);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_3);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_4);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_5);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_6);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_7);
        canaisEgt.add(MonitoramentoEnum.M1_TEMP_EGT_8);

        // Array para indicicadores de nivel .. Hallmeter

        lblHallmeter = new JLabel[10];

        // One column that grows; the title row takes its preferred height and the content row
        // takes the rest.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "pref, fill:min:grow"));
        builder.append(criarPanelTitulo());
        builder.append(criarPanelConteudo());
        panel = builder.getPanel();
        // Opaque black so the gaps around the content area are black rather than the default panel
        // color.
        panel.setOpaque(true);
        panel.setBackground(Color.BLACK);

        // Popup Menu

        criarMenuPopup();

        // The listener fields are read at event time, so events are ignored until
        // setSelecionarListener has been called.
        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (selecionarListener != null) {
                    selecionarListener.eventoSelecao(Caixa.this);
                }
                // Probe boxes never open the channel chooser or the alert screen on click, because
                // a probe box has no selectable channel; they are still reported through
                // eventoSelecao above.
                if (selecionarListener != null && caixaSonda == false) {
                    // A left double click opens the channel chooser; a single left click opens the
                    // alert screen only while this box is flashing an alert.
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                        selecionarListener.selecionarCanalCaixa(Caixa.this);
                    } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1 && emAlerta) {
                        TelaPrincipal.instance.abrirAlertas();
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // Press highlights the title and release clears it, so the highlight lasts only
                // while the left button is held; invokeLater queues each change after the current
                // mouse event.
                if (SwingUtilities.isLeftMouseButton(e)) {
                    SwingUtilities.invokeLater(() -> selecionar());
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    SwingUtilities.invokeLater(() -> desmarcar());
                }
            }
        });
    }

    /**
     * Builds the right-click menu. Each action only forwards to selecionarListener, passing this
     * box or its parent container, and does nothing while no listener is set.
     */
    private void criarMenuPopup() {
        JMenuItem itemSelecionarCanal = new JMenuItem(R.get("monitoramento.opcao.selecionarcanal"), new ImageIcon(getClass().getResource("/images/botao/editar.png")));
        itemSelecionarCanal.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.selecionarCanalCaixa(Caixa.this);
            }
        });

        JMenuItem itemAdicionarCaixaGrande = new JMenuItem(R.get("monitoramento.opcao.adicionarcaixagrande"), new ImageIcon(getClass().getResource("/images/caixa/icon_caixa_grande.png")));
        itemAdicionarCaixaGrande.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.adicionarNovaCaixa(CaixaTipoEnum.CAIXA_GRANDE, caixaPai);
            }
        });

        JMenuItem itemAdicionarCaixaDupla = new JMenuItem(R.get("monitoramento.opcao.adicionarcaixadupla"), new ImageIcon(getClass().getResource("/images/caixa/icon_caixa_dupla.png")));
        itemAdicionarCaixaDupla.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.adicionarNovaCaixa(CaixaTipoEnum.CAIXA_DUPLA, caixaPai);
            }
        });

        JMenuItem itemAdicionarCaixaSonda = new JMenuItem(R.get("monitoramento.opcao.adicionarcaixasonda"), new ImageIcon(getClass().getResource("/images/caixa/icon_caixa_sonda.png")));
        itemAdicionarCaixaSonda.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.adicionarNovaCaixa(CaixaTipoEnum.CAIXA_SONDA, caixaPai);
            }
        });

        JMenuItem itemMoverParaCima = new JMenuItem(R.get("monitoramento.opcao.movercima"), new ImageIcon(getClass().getResource("/images/valor_max.png")));
        itemMoverParaCima.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.moverParaCima(caixaPai);
            }
        });

        JMenuItem itemMoverParaBaixo = new JMenuItem(R.get("monitoramento.opcao.moverbaixo"), new ImageIcon(getClass().getResource("/images/valor_min.png")));
        itemMoverParaBaixo.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.moverParaBaixo(caixaPai);
            }
        });

        JMenuItem itemRemover = new JMenuItem(R.get("monitoramento.opcao.remover"), new ImageIcon(getClass().getResource("/images/botao/remover.png")));
        itemRemover.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.removerCaixa(Caixa.this, caixaPai);
            }
        });

        JMenuItem itemVoltarPadrao = new JMenuItem(R.get("monitoramento.opcao.voltarpadrao"), new ImageIcon(getClass().getResource("/images/botao/restore.png")));
        itemVoltarPadrao.addActionListener(e -> {
            if (selecionarListener != null) {
                selecionarListener.voltarPadrao();
            }
        });

        JPopupMenu menuPopop = new JPopupMenu();

        // Probe boxes have no channel to choose, so their menu starts directly with the add items.
        if (caixaSonda == false) {
            menuPopop.add(itemSelecionarCanal);
            menuPopop.addSeparator();
        }

        menuPopop.add(itemAdicionarCaixaGrande);
        menuPopop.add(itemAdicionarCaixaDupla);
        menuPopop.add(itemAdicionarCaixaSonda);
        menuPopop.addSeparator();
        menuPopop.add(itemMoverParaCima);
        menuPopop.add(itemMoverParaBaixo);
        menuPopop.addSeparator();
        menuPopop.add(itemRemover);
        menuPopop.addSeparator();
        menuPopop.add(itemVoltarPadrao);

        // Keeps the title highlighted while the menu is open and clears it whether the menu closes
        // through an action or by cancelling.
        menuPopop.addPopupMenuListener(new PopupMenuListener() {
            // Quando menu aberto, seleciona
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(() -> {
                    selecionar();
                });
            }

            // Quando menu fechado para operacao, desmarca
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(() -> {
                    desmarcar();
                });
            }

            // Quando menu fechada por cancelamento de operacao, desmarca
            public void popupMenuCanceled(PopupMenuEvent e) {
                SwingUtilities.invokeLater(() -> {
                    desmarcar();
                });
            }
        });

        // setComponentPopupMenu lets Swing open the menu on the platform popup trigger, so no
        // mouse code is needed for it.
        panel.setComponentPopupMenu(menuPopop);
    }

    /**
     * Probe boxes get a title with target and correction readouts; other boxes get a plain
     * centered title.
     */
    private JPanel criarPanelTitulo() {
        JPanel panel;
        if (caixaSonda) {
            panel = criarPanelTituloSonda();
        } else {
            panel = criarPanelTituloNormal();
        }
        return panel;
    }

    /**
     * Stacks two layers with OverlayLayout: a row with target value and unit at the left and
     * correction and "%" at the right, and on top of it a title centered across the full width.
     * Each append in the DefaultFormBuilder advances two columns, skipping the gap columns in the
     * spec.
     */
    private JPanel criarPanelTituloSonda() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("2dlu, pref, 2dlu, pref, 0dlu, center:min:grow, 4dlu, pref, 2dlu, pref, 2dlu"));
        builder.nextColumn();
        builder.append(criarLabelSondaObjetivo());
        builder.append(criarLabelSondaObjetivoUnidade());
        // Empty placeholder for the growing center column, keeping the correction labels pushed to
        // the right edge.
        builder.append("");
        builder.append(criarLabelSondaCorrecao());
        builder.append(criarLabelSondaCorrecaoUnidade());

        JPanel panelConteudo = builder.getPanel();
        panelConteudo.setOpaque(false);

        JPanel panelTitulo = criarPanelTituloCentralizado();

        // The overlay panel is the one whose background shows, since both layers are transparent;
        // its red matches the color desmarcar restores for probe boxes.
        JPanel panelOverlay = new JPanel();
        panelOverlay.setLayout(new OverlayLayout(panelOverlay));

        panelOverlay.add(panelConteudo);
        panelOverlay.add(panelTitulo);

        panelOverlay.setBackground(new Color(238, 0, 0));
        panelOverlay.setBorder(new LineBorder(Color.DARK_GRAY, 1));

        // Stored so that selecionar and desmarcar can recolor this probe title panel.
        this.panelTitulo = panelOverlay;

        return panelOverlay;
    }

    /**
     * Transparent single-cell panel that centers the title label; used as the top layer of the
     * probe title overlay.
     */
    private JPanel criarPanelTituloCentralizado() {
        FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panel.add(criarLabelTitulo(), cc.xy(1, 1));

        return panel;
    }

    /**
     * Gray title bar with one stretching column; its color matches the one desmarcar restores for
     * non-probe boxes.
     */
    private JPanel criarPanelTituloNormal() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow"));
        builder.append(criarLabelTitulo());

        JPanel panel = builder.getPanel();
        panel.setOpaque(true);
        panel.setBackground(new Color(77, 77, 77));
        panel.setBorder(new LineBorder(Color.DARK_GRAY, 1));

        // Stored so that selecionar and desmarcar can recolor it.
        panelTitulo = panel;

        return panel;
    }

    /**
     * Creates the title label and stores it in lblTitulo; setCanal or exibirCaixaSonda replace the
     * "---" text later.
     */
    private JLabel criarLabelTitulo() {
        JLabel lbl = new JLabel("---");
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);
        // Probe boxes show a generic probe title until exibirCaixaSonda sets the narrowband or
        // wideband title.
        if (caixaSonda) {
            lbl.setText(R.get("monitoramento.sondalambda"));
        }

        // Each call replaces lblTitulo, so only the most recently built title label gets updated.
        lblTitulo = lbl;

        return lbl;
    }

    private JLabel criarLabelSondaObjetivo() {
        JLabel lbl = new JLabel("---");
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);

        lblSondaObjetivo = lbl;

        return lbl;
    }

    private JLabel criarLabelSondaObjetivoUnidade() {
        JLabel lbl = new JLabel("---");
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);

        lblSondaObjetivoUnidade = lbl;

        return lbl;
    }

    private JLabel criarLabelSondaCorrecao() {
        JLabel lbl = new JLabel("---");
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);

        lblSondaCorrecao = lbl;

        return lbl;
    }

    /**
     * The unit of the correction is always percent, so this label is not stored in a field and
     * never changes.
     */
    private JLabel criarLabelSondaCorrecaoUnidade() {
        JLabel lbl = new JLabel("%");
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);

        return lbl;
    }

    /**
     * Content container reused for the box's whole life; its one cell is emptied and refilled
     * whenever the layout changes. The 2-pixel empty border keeps the content off the edges.
     */
    private JPanel criarPanelConteudo() {
        FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(true);
        panel.setBackground(Color.BLACK);
        panel.setBorder(new EmptyBorder(2, 2, 2, 2));

        CellConstraints cc = new CellConstraints();
        panel.add(criarPanelVazio(), cc.xy(1, 1));

        // Kept so setCanal and exibirCaixaSonda can swap its child and so alerts can recolor its
        // background.
        panelConteudo = panel;

        return panel;
    }

    /**
     * Placeholder shown when no channel is set or before the probe type is known; it creates no
     * field labels, so the setters do nothing meanwhile.
     */
    private JPanel criarPanelVazio() {
        JLabel lbl = new JLabel("---");
        lbl.setFont(new Font("Arial", Font.BOLD, 20));
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setVerticalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);

        FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panel.add(lbl, cc.xy(1, 1));

        return panel;
    }

    /**
     * Narrowband probe layout: value and unit centered in the first row, with the ten-LED meter
     * spanning all six columns below.
     */
    private JPanel criarPanelConteudoSondaNarrow() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, 0dlu, pref, 4dlu, pref, fill:min:grow", "fill:min:grow, pref, 2dlu"));
        builder.append("");
        builder.append(criarLabelValor());
        builder.append(criarLabelUnidadeMedida());
        // The value and unit fill the row, so the meter moves to the next row and spans its full
        // width.
        builder.append(criarPanelHallmeter(), 6);

        JPanel panel = builder.getPanel();
        panel.setOpaque(false);

        // criarLabelUnidadeMedida makes a small, gray, hidden label; here it is enlarged, whitened
        // and shown to sit beside the value.
        lblUnidadeMedida.setFont(new Font("Arial", Font.BOLD, 20));
        lblUnidadeMedida.setForeground(Color.WHITE);
        lblUnidadeMedida.setVisible(true);

        return panel;
    }

    /**
     * Builds a row of ten LED labels that all start gray and stores them in lblHallmeter for
     * setValorHallmeter to recolor.
     */
    private JPanel criarPanelHallmeter() {
        // Monta as colunas

        StringBuilder cols = new StringBuilder();
        // Produces ten "pref" columns separated by nine 1dlu gaps, nineteen columns in all, so the
        // LEDs sit evenly spaced.
        for (int i = 0; i < 10; i++) {
            cols.append("pref");
            if (i < 9) {
                cols.append(", 1dlu, ");
            }
        }

        // Monta os indicadores de nivel

        DefaultFormBuilder builderLeds = new DefaultFormBuilder(new FormLayout(cols.toString()));
        // The loop length comes from the array, so the column spec above and the array size must
        // both stay at ten.
        for (int i = 0; i < lblHallmeter.length; i++) {
            ImageIcon icon = new ImageIcon(getClass().getResource("/images/led/hallmeter_cinza.png"));
            builderLeds.append(lblHallmeter[i] = new JLabel(icon));
        }

        // Monta o panel

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:min:grow", "pref"));
        builder.append(builderLeds.getPanel());

        JPanel panel = builder.getPanel();

        return panel;
    }

    /**
     * Wideband probe layout: value and unit side by side between two growing columns, which keep
     * the pair centered.
     */
    private JPanel criarPanelConteudoSondaWide() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow, pref, 4dlu, pref, fill:min:grow", "fill:min:grow"));
        builder.nextColumn();
        builder.append(criarLabelValor());
        builder.append(criarLabelUnidadeMedida());

        JPanel panel = builder.getPanel();
        panel.setOpaque(false);

        // Large red text is used here; exibirCaixaSonda later switches the value font between 34
        // and 15 depending on whether an error text is shown.
        lblValor.setFont(new Font("Arial", Font.BOLD, 34));
        lblUnidadeMedida.setFont(new Font("Arial", Font.BOLD, 34));
        lblValor.setForeground(new Color(238, 0, 0));
        lblUnidadeMedida.setForeground(new Color(238, 0, 0));
        lblUnidadeMedida.setVisible(true);

        return panel;
    }

    /**
     * Layout without a bar: unit at top right, min at bottom left, max at bottom right, with the
     * value centered over the whole area on an overlay layer.
     */
    private JPanel criarPanelCaixaSemBarra() {
        FormLayout layoutConteudo = new FormLayout("pref, fill:min:grow, right:pref", "pref, fill:min:grow, pref");
        JPanel panelConteudo = new JPanel(layoutConteudo);
        panelConteudo.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panelConteudo.add(criarLabelUnidadeMedida(), cc.xy(3, 1));
        panelConteudo.add(criarLabelValorMin(), cc.xy(1, 3));
        panelConteudo.add(criarLabelValorMax(), cc.xy(3, 3));

        JPanel panelValor = criarPanelValorCentralizado();

        JPanel panelOverlay = new JPanel();
        panelOverlay.setLayout(new OverlayLayout(panelOverlay));

        // OverlayLayout paints later children first, so the value layer added last lies underneath
        // the corner labels.
        panelOverlay.add(panelConteudo);
        panelOverlay.add(panelValor);

        panelOverlay.setOpaque(false);

        return panelOverlay;
    }

    /**
     * Small layout with a bar: unit at top right, min and max above a full-width bar, value
     * centered on an overlay layer.
     */
    private JPanel criarPanelCaixaPequenaComBarra() {
        FormLayout layoutConteudo = new FormLayout("pref, fill:min:grow, right:pref", "pref, bottom:min:grow, pref");
        JPanel panelConteudo = new JPanel(layoutConteudo);
        panelConteudo.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panelConteudo.add(criarLabelUnidadeMedida(), cc.xy(3, 1));
        panelConteudo.add(criarLabelValorMin(), cc.xy(1, 2));
        panelConteudo.add(criarLabelValorMax(), cc.xy(3, 2));
        panelConteudo.add(criarPanelBarraProgresso(), cc.xyw(1, 3, 3));

        JPanel panelValor = criarPanelValorCentralizado();

        JPanel panelOverlay = new JPanel();
        panelOverlay.setLayout(new OverlayLayout(panelOverlay));

        panelOverlay.add(panelConteudo);
        panelOverlay.add(panelValor);

        // deriveFont keeps the bold Arial face and only shrinks it to 8 points to fit the small
        // box.
        lblUnidadeMedida.setFont(lblUnidadeMedida.getFont().deriveFont(8f));
        lblValor.setVerticalAlignment(JLabel.TOP);
        panelOverlay.setOpaque(false);

        return panelOverlay;
    }

    /**
     * Large layout with a bar in three overlay layers: min, max and bar at the bottom, the unit at
     * a fixed offset, and the value centered and top-aligned.
     */
    private JPanel criarPanelCaixaGrandeComBarra() {
        FormLayout layoutConteudo = new FormLayout("5dlu, pref, fill:min:grow, right:pref, 5dlu", "bottom:min:grow, pref, 2dlu");
        JPanel panelConteudo = new JPanel(layoutConteudo);
        panelConteudo.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panelConteudo.add(criarLabelValorMin(), cc.xy(2, 1));
        panelConteudo.add(criarLabelValorMax(), cc.xy(4, 1));
        panelConteudo.add(criarPanelBarraProgresso(), cc.xyw(2, 2, 3));

        JPanel panelValor = criarPanelValorCentralizado();
        JPanel panelUnidadeMedida = criarPanelUnidadeMedidaComBarra();

        JPanel panelOverlay = new JPanel();
        panelOverlay.setLayout(new OverlayLayout(panelOverlay));

        panelOverlay.add(panelConteudo);
        // The unit sits on its own layer so its fixed offset puts it beside the centered value
        // instead of in a corner.
        panelOverlay.add(panelUnidadeMedida);
        panelOverlay.add(panelValor);

        lblValor.setVerticalAlignment(JLabel.TOP);
        panelOverlay.setOpaque(false);

        return panelOverlay;
    }

    /**
     * Transparent single-cell panel that centers the value label; it replaces lblValor each time
     * it is built.
     */
    private JPanel criarPanelValorCentralizado() {
        FormLayout layout = new FormLayout("fill:min:grow", "fill:min:grow");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panel.add(criarLabelValor(), cc.xy(1, 1));

        return panel;
    }

    /**
     * Places the unit 170 pixels from the left and 5 pixels down, a fixed position that does not
     * follow the box width.
     */
    private JPanel criarPanelUnidadeMedidaComBarra() {
        FormLayout layout = new FormLayout("170px, pref", "5px, pref");
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);

        CellConstraints cc = new CellConstraints();
        panel.add(criarLabelUnidadeMedida(), cc.xy(2, 2));

        return panel;
    }

    /**
     * Hidden by default; setCanal shows it only when the channel has a minimum source channel.
     */
    private JLabel criarLabelValorMin() {
        JLabel lbl = new JLabel();
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setVerticalAlignment(JLabel.BOTTOM);
        lbl.setForeground(new Color(153, 153, 153));
        lbl.setVisible(false);
        lbl.setText("---");

        lblValorMin = lbl;

        return lbl;
    }

    /**
     * Creates the main value label at 20 points and makes it the one every value setter writes to.
     */
    private JLabel criarLabelValor() {
        JLabel lbl = new JLabel();
        lbl.setFont(new Font("Arial", Font.BOLD, 20));
        lbl.setVerticalAlignment(JLabel.CENTER);
        lbl.setHorizontalAlignment(JLabel.CENTER);
        lbl.setForeground(Color.WHITE);
        lbl.setText("---");

        lblValor = lbl;

        return lbl;
    }

    /**
     * Hidden, small and gray by default; setCanal shows it when the channel has a non-empty unit,
     * and the probe layouts show and restyle it themselves.
     */
    private JLabel criarLabelUnidadeMedida() {
        JLabel lbl = new JLabel();
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setVerticalAlignment(JLabel.TOP);
        lbl.setForeground(new Color(153, 153, 153));
        lbl.setVisible(false);

        lblUnidadeMedida = lbl;

        return lbl;
    }

    private JLabel criarLabelValorMax() {
        JLabel lbl = new JLabel();
        lbl.setFont(new Font("Arial", Font.BOLD, 12));
        lbl.setVerticalAlignment(JLabel.BOTTOM);
        lbl.setForeground(new Color(153, 153, 153));
        lbl.setVisible(false);
        lbl.setText("---");

        lblValorMax = lbl;

        return lbl;
    }

    /**
     * Wraps the bar with side margins, wider in large boxes, and a fixed 10-pixel row height.
     */
    private JPanel criarPanelBarraProgresso() {
        String margem = grande == true ? "9dlu" : "5dlu";
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(margem + ", fill:min:grow, " + margem, "10px"));
        builder.nextColumn();
        builder.append(criarBarraProgresso());

        return builder.getPanel();
    }

    private JProgressBar criarBarraProgresso() {

        // Horizontal bar (orientation 0) with range 0 to 100, so its value is a percentage;
        // out-of-range values set through the model are clamped to the range.
        JProgressBar bar = new JProgressBar(0, 0, 100);
        bar.setBorder(new LineBorder(Color.GRAY, 1));

        barraProgresso = bar;

        return bar;
    }

    /**
     * Rebuilds the content for a new channel, or shows the placeholder when the channel is null.
     * The bar is kept only when the channel has no text table, is not a "tempo" channel, and asks
     * for one; small boxes always use the layout without a bar.
     */
    public void setCanal(Canal canal) {
        // Probe boxes always show the probe readings, so a channel assignment is ignored for them.
        if (caixaSonda) {
            return;
        }

        this.canal = canal;

        // Zerar controles, se nao serao considerados ao mudar os layout
        lblValor = null;
        // The fields are cleared first because the chosen layout only recreates the controls it
        // contains; a control it lacks stays null instead of pointing at a removed component.
        lblValorMin = null;
        lblValorMax = null;
        barraProgresso = null;

        CellConstraints cc = new CellConstraints();
        panelConteudo.removeAll();
        // With no channel the old labels are already cleared above, so atualizar and the setters
        // have nothing to write to.
        if (canal == null) {
            panelConteudo.add(criarPanelVazio(), cc.xy(1, 1));
            lblTitulo.setText("---");
            return;
        }
        // Text-table and "tempo" channels show words or durations, so a bar would have no meaning
        // for them.
        boolean exibirBarraProgresso = (canal.getTextos() == null
                && (canal.getFormato().equals("tempo") == false)
                && canal.isExibeBarraProgresso());

        // Only large boxes can host the bar layout; a small box falls back to the layout without a
        // bar even when exibirBarraProgresso is true, and barraProgresso then stays null.
        if (grande) {
            if (exibirBarraProgresso) {
                panelConteudo.add(criarPanelCaixaGrandeComBarra(), cc.xy(1, 1));
            } else {
                panelConteudo.add(criarPanelCaixaSemBarra(), cc.xy(1, 1));
            }
        } else {
            panelConteudo.add(criarPanelCaixaSemBarra(), cc.xy(1, 1));
        }

        // Exibir controles

        lblValorMin.setVisible(canal.getIdValorMin() != null);
        // A label appears only if the channel has a source for it, so boxes without min/max or
        // unit stay uncluttered.
        lblValorMax.setVisible(canal.getIdValorMax() != null);
        lblUnidadeMedida.setVisible(!canal.getUnidadeMedida().equals(""));

        // Barra de progresso

        if (exibirBarraProgresso && barraProgresso != null) {
            // RPM, MAP and TPS get their own bar painters; every other channel uses a light
            // painter colored with the channel's color.
            switch (canal.getId()) {
                case F1_RPM:
                    barraProgresso.setUI(new RpmProgressBarUI());
                    break;
                case F1_MAP:
                    barraProgresso.setUI(new MapProgressBarUI());
                    break;
                case F1_TPS:
                    barraProgresso.setUI(new TpsProgressBarUI());
                    break;

                default:
                    barraProgresso.setUI(new CorClaraProgressBarUI(canal.getCor()));
                    break;
            }
        }

        // Texto

        if (canal.getTextos() != null || (canal.getFormato().equals("tempo") && grande == false)) {
            // Texts and small-box durations are longer than numbers, so the value font drops to 13
            // points; the current-gear channel keeps the 20-point font since its text is short.
            if (canal.getId() != MonitoramentoEnum.F1_MARCHA_ATUAL) {
                lblValor.setFont(new Font("Arial", Font.BOLD, 13));
            }
            lblValor.setVerticalAlignment(JLabel.CENTER);
        }

        // Large boxes show the full title, small ones the short title.
        lblTitulo.setText(grande ? canal.getTitulo() : canal.getTituloPequeno());

        // Writes the unit once here; only the "tensao_gear" display changes it later.
        setarUnidadeMedida(canal.getUnidadeMedida());
    }

    /**
     * Refresh step, called repeatedly: first updates the alert state, then writes the current
     * reading in the form the channel's format calls for. An exception thrown while formatting a
     * reading is printed and not rethrown, so one bad channel does not stop the caller.
     */
    public void atualizar() {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

        // Alerts are checked only for boxes that show something: a channel box with a channel, or
        // any probe box.
        if (canal != null || caixaSonda) {
            MotorAlerta motorAlerta = MotorAlerta.getInstance();
            boolean ativarAlerta = false;
            Color cor = null;

            // Alerts count only in real-time mode; in any other mode ativarAlerta stays false, so
            // a running alert is stopped.
            if (comunicadorEcu.isModoTempoReal()) {
                AlertaEnum[] alertas;

                // Probe boxes watch a fixed set of three probe-related alerts; channel boxes use
                // the alerts listed by their channel.
                if (caixaSonda) {
                    alertas = new AlertaEnum[]{AlertaEnum.ALERTA_WIDEBAND_AUSENTE, AlertaEnum.ALERTA_SONDA_N_CONFIGURADA, AlertaEnum.ALERTA_PLENA_CARGA_WOT_ACIMA};
                } else {
                    alertas = canal.getAlertas();
                }

                // The first active alert in list order decides the flash color.
                for (AlertaEnum alerta : alertas) {
                    if (motorAlerta.get(alerta)) {
                        ativarAlerta = true;
                        cor = alerta.getCor();
                        break;
                    }
                }
            }

            if (ativarAlerta) {
                iniciarAlerta(cor);
            } else {
                finalizarAlerta();
            }
        }

        // Probe boxes take their own display path and skip the channel-based formatting below.
        if (caixaSonda) {
            exibirCaixaSonda();
            return;
        }

        if (canal == null) {
            return;
        }

        // A sentinel raw value means the ECU sent no valid reading, so dashes are shown instead of
        // a misleading number.
        if (verificarValorDesconectado()) {
            setarValoresVazios();
            return;
        }

        try {
            String formato = canal.getFormato();
            // "tempo" and "tensao_gear" are special formats; any other value is treated as a
            // DecimalFormat pattern, and a text table, if present, takes precedence over it.
            switch (formato) {
                case "tempo":
                    exibirEmTempo();
                    break;

                case "tensao_gear":
                    exibirTensaoGear();
                    break;

                default:
                    if (canal.getTextos() == null) {
                        exibirNormal();
                    } else {
                        exibirTexto();
                    }
                    break;
            }
        } catch (Exception ex) {
            // Printing keeps refreshing alive; the box keeps the values it showed before the
            // failure.
            ex.printStackTrace();
        }
    }

    /**
     * Shows a numeric channel: value, optional min and max, bar percentage and, for the digital
     * wideband channels, probe status text in place of the number.
     */
    private void exibirNormal() {
        // The channel's format string is used directly as the DecimalFormat pattern, such as
        // "#,##0.00".
        DecimalFormat format = new DecimalFormat(canal.getFormato());
        MotorMonitor motorMonitor = MotorMonitor.getInstance();

        // MotorMonitor.get returns the converted value, unlike getRaw used in
        // verificarValorDesconectado; it is narrowed to float before formatting.
        float valor = (float) motorMonitor.get(canal.getId());
        setarValor(format.format(valor));

        // A missing min or max source leaves that label as it was; setCanal has already hidden it
        // in that case.
        if (canal.getIdValorMin() != null) {
            float valorMin = (float) motorMonitor.get(canal.getIdValorMin());
            setarValorMin(format.format(valorMin));
        }

        // valorMax stays 0 when the channel has no max source, which also keeps the MAP range from
        // being widened below.
        float valorMax = 0;

        if (canal.getIdValorMax() != null) {
            valorMax = (float) motorMonitor.get(canal.getIdValorMax());
            setarValorMax(format.format(valorMax));
        }

        // Percent = (valor - rangeMin) * 100 / (rangeMax - rangeMin), rounded. For example, with
        // range 0 to 8000 and valor 2000 the bar gets 25.
        if (canal.isExibeBarraProgresso()) {
            float rangeMax = canal.getRangeMax();

            // The RPM scale grows when the recorded maximum passes 8000, so the bar still fits the
            // highest reading.
            if (canal.getId() == MonitoramentoEnum.F1_RPM) {
                if (valorMax > 8000) {
                    // Rounds the maximum up to the next multiple of 500: valorMax 8200 gives
                    // 8200/500 = 16.4, truncated to 16, plus 1 is 17, times 500 is 8500.
                    rangeMax = ((int) (valorMax / 500F) + 1) * 500;
                }

            } else if (canal.getId() == MonitoramentoEnum.F1_MAP && valorMax > 0) {
                // Rounds the MAP maximum up to the next tenth: valorMax 2.34 gives 23.4, truncated
                // to 23, plus 1 is 24, times 0.1 is 2.4.
                rangeMax = ((int) ((valorMax * 100) / 10F) + 1) * 0.1F;
            }
            float range = rangeMax - canal.getRangeMin();
            float valorRange = valor - canal.getRangeMin();
            int porcProgresso = 0;

            // A zero-width range would divide by zero, so the bar stays at 0 in that case.
            if (range != 0) {
                porcProgresso = Math.round((valorRange * 100) / range);
            }

            setarBarraProgresso(porcProgresso);
        }

        // Relies on the enum order: every constant declared from F2_WIDE_DIGITAL_1 through
        // F2_WIDE_DIGITAL_8 is treated as a digital wideband lambda channel.
        if (canal.getId().ordinal() >= MonitoramentoEnum.F2_WIDE_DIGITAL_1.ordinal() && canal.getId().ordinal() <= MonitoramentoEnum.F2_WIDE_DIGITAL_8.ordinal()) {
            boolean sondaWideDigitalComErro = false;
            // Readings outside 0.58 to 1.31 are status codes or out-of-scale values rather than
            // lambda readings.
            if (valor < 0.58f || valor > 1.31f) {
                // Below 0.20 the value carries an error code in hundredths, such as 0.05 meaning
                // code 5.
                if (valor < 0.20f) {
                    // Large boxes have room for a full message; small ones show only a short code.
                    if (grande == true) {
                        sondaWideDigitalComErro = true;
                        String msg = "";
                        // Rounding value times 100 gives the code: 0.05 becomes 5, which selects
                        // the short-circuit-to-ground signal message. Codes 7 to 10 share one
                        // message, and codes not listed leave msg empty.
                        int erro = Math.round(valor * 100);

                        switch (erro) {
                            case 0:
                                msg = R.get("monitoramento.sonda.semcomunicacao");
                                break;
                            case 1:
                                msg = R.get("monitoramento.sonda.desconectada");
                                break;
                            case 2:
                                msg = R.get("monitoramento.sonda.heatercurtobat");
                                break;
                            case 3:
                                msg = R.get("monitoramento.sonda.heatercurtognd");
                                break;
                            case 4:
                                msg = R.get("monitoramento.sonda.baixatensaobat");
                                break;
                            case 5:
                                msg = R.get("monitoramento.sonda.sinalcurtognd");
                                break;
                            case 6:
                                msg = R.get("monitoramento.sonda.sinalcurtobat");
                                break;
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                                msg = R.get("monitoramento.sonda.comunicacaospi");
                                break;
                            case 11:
                                msg = R.get("monitoramento.sonda.naoaquece");
                                break;
                            case 12:
                                msg = R.get("monitoramento.sonda.terrapotencia");
                                break;
                        }

                        // Replaces the formatted number written by setarValor above.
                        lblValor.setText(String.format("Erro %d: %s", erro, msg));
                    } else {
                        // Two-digit short code, so 0.05 shows as "E05".
                        lblValor.setText(String.format("E%02d", Math.round(valor * 100)));
                    }
                } else {
                    // Out of scale but not an error code: values from 0.20 up to 0.58, and values
                    // above 1.31, show dots.
                    lblValor.setText("....");
                }
            } else if (valor == 0.58f) {
                // Exactly the lower limit reads "Lo"; any value inside the range keeps the number
                // written above.
                lblValor.setText("Lo");
            } else if (valor >= 1.31f) {
                lblValor.setText("Hi");
            }

            // The unit is hidden while an error text replaces the number, and the font shrinks to
            // 15 points so the longer text fits.
            lblUnidadeMedida.setVisible(!sondaWideDigitalComErro);
            if (sondaWideDigitalComErro) {
                lblValor.setFont(lblValor.getFont().deriveFont(15f));
            } else {
                lblValor.setFont(lblValor.getFont().deriveFont(20f));
            }
        }
    }

    /**
     * Algumas colunas a ECU preenche com 0xFF ou 0xFFFF ao desconectar. Neste
     * caso o valor nao tem interpretacao e tem que ser descartado pra evitar
     * exibir valore estranhos.
     */
    private boolean verificarValorDesconectado() {
        // Integer.MAX_VALUE is only a start value; any channel not found in a category returns
        // before the comparison below.
        int valorDesconectado = Integer.MAX_VALUE;
        boolean estaNaLista = false;
        // Most categories match one exact sentinel; EGT instead treats any reading at or above its
        // limit as disconnected.
        boolean comparacaoMaior = false;

        // The first matching category wins, so a channel listed in two categories takes the
        // sentinel of the earlier one.
        if (canaisTemperatura.contains(canal.getId())) {
            // Temperaturas
            valorDesconectado = 0xFF;
            estaNaLista = true;
        } else if (canal.getId() == MonitoramentoEnum.F1_TPS) {
            // TPS
            valorDesconectado = 0xFFFF;
            estaNaLista = true;
        } else if (canal.getId() == MonitoramentoEnum.F1_AVANCO_INJ_APLICADO) {
            // Avanco de injecao aplicado
            valorDesconectado = 0xFFFF;
            estaNaLista = true;
        } else if (canaisPressao.contains(canal.getId())) {
            // Pressoes
            valorDesconectado = 0xFF;
            estaNaLista = true;
        } else if (canaisBotao.contains(canal.getId())) {
            // Botoes
            valorDesconectado = 0xFF;
            estaNaLista = true;
        } else if (canaisRotacao.contains(canal.getId())) {
            // Rotacao
            valorDesconectado = 0xFFFF;
            estaNaLista = true;
        } else if (canaisCombustivel.contains(canal.getId())) {
            // Combustivel
            valorDesconectado = 0xFFFF;
            estaNaLista = true;
        } else if (canaisTiDuttyCilindros.contains(canal.getId())) {
            // Tempo de injecao e Duty por cilindro
            valorDesconectado = 0xFFFF;
            estaNaLista = true;
        } else if (canal.getId() == MonitoramentoEnum.F1_DISTANCIA_PERCORRIDA) {
            // Distancia percorrida
            valorDesconectado = 0xFFFFFFFF;
            estaNaLista = true;
        } else if (canaisEgt.contains(canal.getId())) {
            // EGT
            valorDesconectado = 1501;
            // For EGT a raw value of 1501 or more, not one exact value, counts as no reading.
            comparacaoMaior = true;
            estaNaLista = true;
        }

        // Channels in no category are never treated as disconnected.
        if (estaNaLista == false) {
            return false;
        }

        MotorMonitor motorMonitor = MotorMonitor.getInstance();
        // The raw value is checked, not the converted one, since the sentinels are raw ECU values;
        // it is narrowed to float and then truncated to int.
        int valor = (int) (float) motorMonitor.getRaw(canal.getId());
        // As an int literal, 0xFFFFFFFF used for distance equals -1, so that sentinel matches a
        // raw value that truncates to -1.
        if (comparacaoMaior) {
            return valor >= valorDesconectado;
        }
        return valor == valorDesconectado;
    }

    /**
     * Maps the numeric value to the channel's text table, such as a gear or state name, by using
     * it as the index.
     */
    private void exibirTexto() {
        MotorMonitor motorMonitor = MotorMonitor.getInstance();
        int valor = (int) (float) motorMonitor.get(canal.getId());
        String texto;

        // Values past the end of the table are shown as the bare number instead of failing.
        if (valor < canal.getTextos().length) {
            texto = canal.getTextos()[valor];
        } else {
            texto = String.valueOf(valor);
        }

        setarValor(texto);
    }

    /**
     * Decodes a value whose top four bits select the display mode and whose lower twelve bits hold
     * the reading: mode 0 shows volts, mode 1 shows force, and any other mode shows dashes.
     */
    private void exibirTensaoGear() {
        MotorMonitor motorMonitor = MotorMonitor.getInstance();
        boolean forca = false;
        boolean volts = false;

        int valorInt = (int) (float) motorMonitor.get(canal.getId());
        // Extracts bits 12 to 15: 0x1096 gives 1, the force mode.
        int tipo = (valorInt >> 12) & 0x0F;

        // Unknown modes return early, so the unit and bar keep their last values apart from the
        // dashes written by setarValoresVazios.
        switch (tipo) {
            case 0:
                volts = true;
                break;
            case 1:
                forca = true;
                break;

            default:
                setarValoresVazios();
                return;
        }

        // Keeps the twelve reading bits: 0x1096 becomes 0x096, which is 150.
        valorInt = valorInt & 0x0FFF;

        float rangeMin, rangeMax, valorProcessado;
        String formato, unidadeMedida;

        // Volts run from 0 to 5 in steps of 1/50; force runs from -125 to 125, offset by 125.
        if (volts) {
            rangeMin = 0;
            rangeMax = 5;
            // Example: a reading of 125 gives 2.5 V and a bar of (2.5 - 0) * 100 / 5 = 50.
            valorProcessado = round(valorInt / 50F);
            formato = "#,##0.00";
            unidadeMedida = "Volts";
        } else {
            rangeMin = -125;
            rangeMax = 125;
            // Example: a reading of 150 gives +25, and the bar gets (25 + 125) * 100 / 250 = 60.
            valorProcessado = valorInt - 125;
            // Positive values get an explicit plus sign; negative ones use the default minus.
            formato = "+#,##0;-#";
            unidadeMedida = "força";
        }

        float range = rangeMax - rangeMin;
        float valorRange = valorProcessado - rangeMin;
        int porcProgresso = 0;

        // Same percentage formula as exibirNormal, with the fixed range of the chosen mode.
        if (range != 0) {
            porcProgresso = Math.round((valorRange * 100) / range);
        }

        DecimalFormat format = new DecimalFormat(formato);
        String valor = format.format(valorProcessado);

        // The unit is set on every refresh because it depends on the mode carried in each reading.
        setarUnidadeMedida(unidadeMedida);
        setarValor(valor);
        setarBarraProgresso(porcProgresso);
    }

    /**
     * Shows a count of seconds as hours, minutes and seconds, leaving out leading zero units.
     */
    private void exibirEmTempo() {
        MotorMonitor motorMonitor = MotorMonitor.getInstance();
        String retorno;

        int valor = (int) (float) motorMonitor.get(canal.getId());
        // Example: 3725 seconds gives 5 s, 2 min and 1 h, shown as "01 h 02 min 05 s"; 125 seconds
        // shows "02 min 05 s".
        int segundo = valor % 60;
        int minuto = (valor / 60) % 60;
        int hora = valor / 3600;

        // Minutes are checked only when there are no whole hours, so "00 min" can appear only
        // inside the hour form.
        if (hora > 0) {
            retorno = String.format("%02d h %02d min %02d s", hora, minuto, segundo);
        } else if (minuto > 0) {
            retorno = String.format("%02d min %02d s", minuto, segundo);
        } else {
            retorno = String.format("%02d s", segundo);
        }

        setarValor(retorno);
    }

    /**
     * Probe box refresh: reads the probe value, target and correction, uses the top nibble of the
     * probe value to pick the probe type, switches to the matching layout when the type family
     * changes, then formats the three readouts and the status text.
     */
    private void exibirCaixaSonda() {
        boolean sondaWidebandAnalogica = false;
        boolean sondaWidebandDigital = false;
        boolean sondaNarrowband = false;
        int sondaWidebandDigitalSelecionada = 0;

        MotorMonitor motorMonitor = MotorMonitor.getInstance();

        // Captura todas as informacoes da sonda

        int valorInt = (int) (float) motorMonitor.get(MonitoramentoEnum.F1_SONDA);
        int valorObjetivoInt = (int) (float) motorMonitor.get(MonitoramentoEnum.F1_OBJETIVO_SONDA);
        float valorCorrecao = (float) motorMonitor.get(MonitoramentoEnum.F1_FATOR_INJ_CORR_SONDA);

        // Bits 12 to 15 give the probe type: 0 is analog wideband, 15 is narrowband, and 1 to 8
        // are digital wideband with that number identifying the probe.
        int tipo = (valorInt >> 12) & 0x0F;

        // Types 9 to 14 are unknown and show dashes without touching the layout.
        switch (tipo) {
            case 0:
                sondaWidebandAnalogica = true;
                break;
            case 15:
                sondaNarrowband = true;
                break;
            default:
                // Keeps the probe number for the large error message format.
                if (tipo >= 1 && tipo <= 8) {
                    sondaWidebandDigital = true;
                    sondaWidebandDigitalSelecionada = tipo;
                } else {
                    setarValoresVazios();
                    return;
                }
                break;
        }

        // Verifica se os layout precisam ser alterados de acordo com o tipo da
        // sonda

        JPanel panelCriar = null;
        // Rebuilds only when the family changes, so the new labels replace the fields once and not
        // on every refresh; a switch between analog and digital wideband keeps the same layout.
        if (sondaNarrowband && caixaSondaNarrow == false) {
            panelCriar = criarPanelConteudoSondaNarrow();
            caixaSondaNarrow = true;
            caixaSondaWide = false;
        } else if ((sondaWidebandAnalogica || sondaWidebandDigital) && caixaSondaWide == false) {
            panelCriar = criarPanelConteudoSondaWide();
            caixaSondaNarrow = false;
            caixaSondaWide = true;
        }

        if (panelCriar != null) {
            panelConteudo.removeAll();
            CellConstraints cc = new CellConstraints();
            panelConteudo.add(panelCriar, cc.xy(1, 1));
            // updateUI is queued so the new child is laid out and painted after the current
            // refresh finishes.
            SwingUtilities.invokeLater(() -> panelConteudo.updateUI());
        }

        // Remove os 4 bits mais altos (tipo da sonda), mantendo os 12 bits do valor
        valorInt = valorInt & 0x0FFF;
        // The target carries the same four type bits as the probe value, so they are stripped the
        // same way.
        valorObjetivoInt = valorObjetivoInt & 0x0FFF;

        // Faz o tratamento de todos os dados necessarios

        float rangeMin, rangeMax, valor, valorObjetivo;
        String formato;
        String unidadeMedida;
        String titulo;

        // Narrowband readings are in millivolts on a 0 to 1000 scale; wideband readings are lambda
        // in thousandths.
        if (sondaNarrowband) {
            rangeMin = 0;
            rangeMax = 1000;
            // Each raw step is 5 mV: a raw value of 90 gives 450 mV.
            valor = valorInt * 5;
            // Integer division first drops the last digit: a raw target of 95 gives 9, times 5 is
            // 45, plus 50 is 95 mV.
            valorObjetivo = (valorObjetivoInt / 10) * 5 + 50;
            formato = "#,##0";
            unidadeMedida = "mV";
            titulo = R.get("monitoramento.sondanarrowband");
        } else {
            // The digital probe's valid range starts at 0.58, the analog one at 0.64; both end at
            // 1.31.
            if (sondaWidebandDigital) {
                rangeMin = 0.58f;
                rangeMax = 1.31f;
            } else {
                rangeMin = 0.64f;
                rangeMax = 1.31f;
            }
            // Raw 1000 gives 1.000, rounded to three decimals, which shows as 1.00.
            valor = round(valorInt / 1000F);
            valorObjetivo = round(valorObjetivoInt / 1000F);
            formato = "#,##0.00";
            unidadeMedida = "λ";
            titulo = R.get("monitoramento.sondawideband");
        }
        DecimalFormat format = new DecimalFormat(formato);
        // Correction always has one decimal and a sign, such as "+3.5" or "-2".
        DecimalFormat formatCorrecao = new DecimalFormat("+#0.0;-#");
        String valorStr = "";
        String valorObjetivoStr = format.format(valorObjetivo);
        String valorCorrecaoStr = formatCorrecao.format(valorCorrecao);
        boolean sondaWideDigitalComErro = false;

        // Range and error handling apply only to wideband; narrowband always shows the plain
        // millivolt value.
        if (sondaWidebandAnalogica || sondaWidebandDigital) {
            if (valor < rangeMin || valor > rangeMax) {
                // A zero analog reading means the probe is disabled, so the readouts are dashed.
                if (valor == 0 && sondaWidebandAnalogica) {
                    // Desabilitado
                    setarValoresVazios();
                } else {
                    // Below 0.20 the reading encodes an error code in hundredths, such as 0.03
                    // meaning code 3.
                    if (valor < 0.20f) {
                        sondaWideDigitalComErro = true;
                        if (sondaWidebandDigital) {
                            // Small digital boxes show the short code, such as "E03".
                            if (grande == false) {
                                valorStr = String.format("E%02d", Math.round(valor * 100));
                            } else {
                                String msg = "";
                                int erro = Math.round(valor * 100);

                                switch (erro) {
                                    case 0:
                                        msg = R.get("monitoramento.sonda.semcomunicacao");
                                        break;
                                    case 1:
                                        msg = R.get("monitoramento.sonda.desconectada");
                                        break;
                                    case 2:
                                        msg = R.get("monitoramento.sonda.heatercurtobat");
                                        break;
                                    case 3:
                                        msg = R.get("monitoramento.sonda.heatercurtognd");
                                        break;
                                    case 4:
                                        msg = R.get("monitoramento.sonda.baixatensaobat");
                                        break;
                                    case 5:
                                        msg = R.get("monitoramento.sonda.sinalcurtognd");
                                        break;
                                    case 6:
                                        msg = R.get("monitoramento.sonda.sinalcurtobat");
                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                        msg = R.get("monitoramento.sonda.comunicacaospi");
                                        break;
                                    case 11:
                                        msg = R.get("monitoramento.sonda.naoaquece");
                                        break;
                                    case 12:
                                        msg = R.get("monitoramento.sonda.terrapotencia");
                                        break;
                                }

                                // The localized pattern receives the probe number from the type
                                // nibble, the error code and the message.
                                valorStr = String.format(R.get("monitoramento.sonda.msgerro"), sondaWidebandDigitalSelecionada, erro, msg);
                            }
                        } else {
                            // Analog probes below 0.20 also show only the short code, in boxes of
                            // any size.
                            valorStr = String.format("E%02d", Math.round(valor * 100));
                        }
                    } else {
                        // Out of range but not an error: readings from 0.20 up to the lower limit,
                        // or above 1.31, show dots.
                        valorStr = "....";
                    }
                }
            } else if (valor == rangeMin) {
                // Exactly the lower limit reads "Lo"; exactly 1.31 reads "Hi".
                valorStr = "Lo";
            } else if (valor >= rangeMax) {
                valorStr = "Hi";
            } else {
                valorStr = format.format(valor);
            }
        } else {
            // Narrowband always shows the millivolt number, such as "450".
            valorStr = format.format(valor);
        }

        // Outros tratamentos

        if (valorObjetivoInt == 0) {
            // A zero target means none is set, so dashes replace the formatted zero.
            valorObjetivoStr = "---";
        }

        if (sondaNarrowband) {
            // The meter exists only in the narrowband layout, so it is updated only for that type.
            setValorHallmeter((int) valor);
        }

        // Exibir controles

        lblUnidadeMedida.setVisible(!sondaWideDigitalComErro);

        // Error text uses 15 points to fit; wideband numbers return to 34 points; the narrowband
        // font is left as its layout set it.
        if (sondaWideDigitalComErro) {
            lblValor.setFont(lblValor.getFont().deriveFont(15f));
        } else if (sondaWidebandDigital || sondaWidebandAnalogica) {
            lblValor.setFont(lblValor.getFont().deriveFont(34f));
        }

        // Acessa todos os labels e aplica os dados coletados

        lblTitulo.setText(titulo);
        // The target shares the probe's unit, mV or λ.
        lblUnidadeMedida.setText(unidadeMedida);
        lblSondaObjetivoUnidade.setText(unidadeMedida);
        lblValor.setText(valorStr);
        lblSondaObjetivo.setText(valorObjetivoStr);
        lblSondaCorrecao.setText(valorCorrecaoStr);
    }

    /**
     * Lights one of ten LEDs for a 0 to 1000 mV reading: levels 1 to 3 red, 4 to 7 yellow, 8 to 10
     * green. Above 1100 mV it also starts a thread that blinks the last LED until a later call
     * clears piscarHallmeter.
     */
    protected void setValorHallmeter(int valor) {
        // Calcula o nivel
        int lampada;

        // Each LED covers 100 mV: 450 gives level 4, lighting index 3 in yellow. Readings under
        // 100 still light the first LED, and 1000 or more light the tenth.
        if (valor > 1000) {
            lampada = 10;
        } else {
            lampada = valor / 100;
            if (lampada == 0) {
                lampada = 1;
            }
        }

        // Seleciona os icones

        Icon iconeDesligado = new ImageIcon(getClass().getResource("/images/led/hallmeter_cinza.png"));
        Icon iconeAcesso;

        // Level 0 cannot happen after the adjustment above, so the default only covers unexpected
        // levels by showing every LED off.
        switch (lampada) {
            case 1:
            case 2:
            case 3:
                iconeAcesso = new ImageIcon(getClass().getResource("/images/led/hallmeter_vermelho.png"));
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                iconeAcesso = new ImageIcon(getClass().getResource("/images/led/hallmeter_amarelo.png"));
                break;
            case 8:
            case 9:
            case 10:
                iconeAcesso = new ImageIcon(getClass().getResource("/images/led/hallmeter_verde.png"));
                break;

            default:
                iconeAcesso = iconeDesligado;
                break;
        }

        // Apaga todos, somente quem deve ficar acesso fica.

        for (int i = 0; i < lblHallmeter.length; i++) {
            // While blinking, index 9 belongs to the blink thread, so this loop leaves it
            // untouched.
            if (i != 9 || piscarHallmeter == false) {
                if (i == lampada - 1) {
                    lblHallmeter[i].setIcon(iconeAcesso);
                } else {
                    lblHallmeter[i].setIcon(iconeDesligado);
                }
            }
        }

        // Se passar do nivel, piscar o ultimo.

        if (valor > 1100) {
            // Only one blink thread is started; later calls above 1100 find the flag already set
            // and rely on the running thread.
            if (piscarHallmeter == false) {
                piscarHallmeter = true;

                // The thread keeps the icon chosen on the call that started it, the green one,
                // since any value above 1100 gives level 10.
                new Thread(new Runnable() {
                    private boolean aceso = true;
                    int contador = 0;

                    public void run() {
                        while (piscarHallmeter) {
                            // The counter grows 100 per sleep, so the icon toggles about every 300
                            // ms.
                            if (contador >= 300) {
                                SwingUtilities.invokeLater(() -> lblHallmeter[9].setIcon(aceso ? iconeAcesso : iconeDesligado));
                                aceso = !aceso;
                                contador = 0;
                            }

                            try {
                                Thread.sleep(100);
                                contador += 100;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Depois de finalizado deixa o ultimo apagado

                        SwingUtilities.invokeLater(() -> lblHallmeter[9].setIcon(iconeDesligado));
                    }
                }).start();
            }
        } else {
            // Clearing the flag ends the blink thread's loop, which then turns the last LED off.
            piscarHallmeter = false;
        }
    }

    /**
     * Starts flashing the content background with the given color; if a flash is already running
     * only the color is updated, so there is at most one thread per box while emAlerta is true.
     */
    public void iniciarAlerta(Color corAtual) {
        corAlerta = corAtual;
        // The color is stored before this check, so a repeated call still changes the color of the
        // running flash.
        if (emAlerta)
            return;

        emAlerta = true;

        // The thread follows MotorAlerta's shared flash flag, so all boxes in alert flash in step.
        new Thread(() -> {
            boolean flagAtual = false;

            MotorAlerta motorAlerta = MotorAlerta.getInstance();
            // Captured once at thread start and restored when the alert ends.
            Color corFundoNormal = panelConteudo.getBackground();

            while (emAlerta) {
                try {
                    // The background changes only when the shared flag flips, not on every poll.
                    if (motorAlerta.isFlagAlerta() != flagAtual) {
                        flagAtual = motorAlerta.isFlagAlerta();
                        Color cor;
                        if (motorAlerta.isFlagAlerta()) {
                            // darker() keeps the alert color's hue while tinting the black area
                            // less harshly.
                            cor = corAlerta.darker();
                        } else {
                            cor = corFundoNormal;
                        }

                        SwingUtilities.invokeLater(() -> {
                            panelConteudo.setBackground(cor);
                        });
                    }

                    // Polls every 50 ms, so the flash follows the shared flag within about that
                    // delay.
                    Thread.sleep(50);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Once finalizarAlerta clears emAlerta the loop ends and the original background is
            // put back on the Swing thread.
            SwingUtilities.invokeLater(() -> {
                panelConteudo.setBackground(corFundoNormal);
            });

        }).start();
    }

    /**
     * Only clears the flag; the alert thread notices it on its next poll and restores the
     * background.
     */
    public void finalizarAlerta() {
        emAlerta = false;
    }

    /**
     * Shows dashes in every text label the current layout has, fills the bar to 100 and stops any
     * LED blinking.
     */
    public void setarValoresVazios() {
        setarValor("---");
        setarValorMin("---");
        setarValorMax("---");
        // A full bar goes with the dashes here, as used by the disconnected and unknown-type
        // paths.
        setarBarraProgresso(100);
        setarObjetivoSonda("---");
        setarCorrecaoSonda("---");
        // Stops the blink thread so the last LED turns off when readings are unavailable.
        piscarHallmeter = false;
    }

    /**
     * This and the setters below write only when their control exists in the current layout, so
     * callers need not know which layout is built.
     */
    private void setarValor(String valor) {
        if (lblValor != null) {
            lblValor.setText(valor);
        }
    }

    private void setarUnidadeMedida(String valor) {
        if (lblUnidadeMedida != null) {
            lblUnidadeMedida.setText(valor);
        }
    }

    private void setarValorMin(String valor) {
        if (lblValorMin != null) {
            lblValorMin.setText(valor);
        }
    }

    private void setarValorMax(String valor) {
        if (lblValorMax != null) {
            lblValorMax.setText(valor);
        }
    }

    private void setarBarraProgresso(int valor) {
        if (barraProgresso != null) {
            barraProgresso.setValue(valor);
        }
    }

    private void setarObjetivoSonda(String valor) {
        if (lblSondaObjetivo != null) {
            lblSondaObjetivo.setText(valor);
        }
    }

    private void setarCorrecaoSonda(String valor) {
        if (lblSondaCorrecao != null) {
            lblSondaCorrecao.setText(valor);
        }
    }

    /**
     * Rounds half up to three decimals through BigDecimal: 0.8466667 becomes 0.847, so probe
     * values and volts compare and format at that precision.
     */
    private float round(float valor) {
        return new BigDecimal(valor).setScale(3, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Highlights the title in blue; called from mouse press and popup opening.
     */
    public void selecionar() {
        panelTitulo.setBackground(new Color(30, 144, 255));
    }

    /**
     * Restores the title color of the box type: red for probe boxes, gray for the others, the same
     * colors the title builders set.
     */
    public void desmarcar() {
        if (caixaSonda)
            panelTitulo.setBackground(new Color(238, 0, 0));
        else
            panelTitulo.setBackground(new Color(77, 77, 77));
    }

    /**
     * Until this is called, clicks and menu actions that forward to the listener do nothing.
     */
    public void setSelecionarListener(SelecaoCaixaEventListener listener) {
        this.selecionarListener = listener;
    }

    /**
     * The outer panel to place in the screen layout; it keeps the same instance while the content
     * inside it is rebuilt.
     */
    public JPanel getPanel() {
        return panel;
    }

    /**
     * Null when no channel is set and always null for probe boxes.
     */
    public Canal getCanal() {
        return canal;
    }
}
