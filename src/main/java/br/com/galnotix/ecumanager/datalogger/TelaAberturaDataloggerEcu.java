/*
 * Shows a modal dialog that lists the logs stored in the connected ECU's datalogger, where the
 * user can load, delete, reset the numbering, format or e-mail them. abrir fills the dialog
 * through habilitarControlesEcu, starts a background poller and blocks on the modal dialog until
 * it is hidden. It then returns the logs that carregarLog collected. The poller, the communicator
 * listener and the button actions all send their ECU reloads through habilitarControlesEcu on the
 * event dispatch thread. The poller shares two flags with the rest of the class:
 * finalizaProcessoThread stops it, and aguardarExecucaoComandos makes it skip polling while a user
 * command is running.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDatalogger;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDataloggerGravacao;
import br.com.galnotix.ecumanager.datalogger.arquivo.log.LogArquivoGravacao;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.LogInformacao;
import br.com.galnotix.ecumanager.datalogger.tables.tableaberturadatalogger.AberturaDataloggerTableColumnEnum;
import br.com.galnotix.ecumanager.datalogger.tables.tableaberturadatalogger.AberturaDataloggerTableModel;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.BooleanCanalInfoTableRenderer;
import br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.CheckBoxHeader;
import br.com.galnotix.ecumanager.datalogger.util.NomeLogPadraoUtil;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.LogEcu;
import br.com.galnotix.ecumanager.ecu.datalogger.StatusDataloggerEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.email.IEmailVariosArquivos;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudo;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.table.DefaultTableCellRenderer;

public class TelaAberturaDataloggerEcu {

    /**
     * Modal dialog owned by the parent frame; hiding it is what lets abrir's blocking setVisible
     * call return.
     */
    private JDialog tela;

    private JButton botaoCarregar;
    private JButton botaoRemover;
    private JButton botaoReiniciarSeq;
    private JButton botaoFormatar;
    private JButton botaoEnviarPorEmail;
    private JCheckBox chkSelecionarTodos;
    private JLabel lblModeloEcu;
    private JLabel lblApelidoLog;
    private JLabel lblNumSerie;
    private JProgressBar barraProgressoLogs;
    private JProgressBar barraProgressoMemoria;
    private JLabel lblUltimaSeqLog;
    private JLabel lblEcuGravando;

    private JTable tableLogs;
    private AberturaDataloggerTableModel model;

    /**
     * Logs last read from the ECU by carregarLogs. Table row indexes are used directly as
     * positions in this list, so it must keep the model's row order.
     */
    private List<LogEcu> logs;
    /**
     * Logs handed back by abrir. Only carregarLog fills it, and only when not sending by e-mail;
     * it is cleared on cancel or on a download error.
     */
    private List<Log> logsSelecionados = new ArrayList<Log>();

    /**
     * Listener added to the communicator in the constructor and removed again both by abrir after
     * the dialog closes and by fechar.
     */
    private ComunicadorEcuListener eventoDispositivo;

    /**
     * Communicator captured once at construction and used for every ECU command in this class.
     */
    private ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
    
    /**
     * Recording state from the last carregarValoresDatalogger call. The poller compares it with a
     * fresh reading to detect a change, and carregarLogs skips fetching while it is true.
     */
    private boolean ecuGravandoLog;

    /**
     * Set by fechar and after the modal dialog returns, and never reset to false. The poller
     * checks it once per cycle, so it stops within about one polling interval.
     */
    private boolean finalizaProcessoThread;

    /**
     * True while a user command is talking to the ECU. The poller skips its status query during
     * that time, so its requests do not interleave with the command's.
     */
    private boolean aguardarExecucaoComandos;

    /**
     * Builds the header and content panels into a two-row form and wraps them in a non-resizable
     * modal dialog centred on the parent. It also subscribes to connection events and binds
     * Escape. No ECU data is read here; abrir does that.
     */
    public TelaAberturaDataloggerEcu(Frame parent) {
        FormLayout layout = new FormLayout(
                "fill:pref:grow",
                "pref, fill:pref:grow"
        );
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelConteudo());

        tela = new JDialog(parent);
        tela.add(builder.getPanel());
        tela.setTitle(R.get("telaaberturadatalogger.title"));
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
            }
        });

        // The communicator callbacks touch Swing components, so both post their work to the event
        // dispatch thread with invokeLater.
        eventoDispositivo = new ComunicadorEcuListener() {

            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                SwingUtilities.invokeLater(() -> {
                    // A reconnect reloads the status and the log list from scratch.
                    boolean sucesso = habilitarControlesEcu(true);
                    // Fecha a tela se não foi possível carregar os dados da ECU.
                    if (!sucesso) {
                        fechar();
                    }
                });
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                SwingUtilities.invokeLater(() -> {
                    // On disconnect, habilitarControlesEcu(false) disables the action buttons and
                    // resets every field to a dash.
                    habilitarControlesEcu(false);
                });
            }
        };

        // Registered on the current communicator instance, the same one that abrir and fechar
        // remove it from.
        ComunicadorEcu.getCurrentInstance().getListeners().add(eventoDispositivo);

        tratarEscFechar();
    }

    /**
     * Starts the thread that notices when the ECU starts or stops recording while the dialog is
     * open. After an initial one-second wait it loops every two seconds. It runs each check on the
     * event dispatch thread through invokeAndWait, so the check does not run at the same time as
     * other Swing handlers. The loop ends once finalizaProcessoThread becomes true.
     */
    private void criarThreadDispositvoOcupado() {
        Thread processo = new Thread(() -> {
            try {
                // Aguarda antes do primeiro acesso à ECU.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            while (!finalizaProcessoThread) {
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        try {
                            // Polling is skipped while disconnected or while a user command holds
                            // aguardarExecucaoComandos.
                            if (TelaPrincipal.instance.isEcuConectada && !aguardarExecucaoComandos) {
                                boolean ecuOcupada = verificarEcuOcupada();
                                // Reloads only on a change: busy but not yet marked as recording, or
                                // marked as recording but now idle. The check and reload run on the
                                // event dispatch thread.
                                if (ecuOcupada && !ecuGravandoLog || (!ecuOcupada && ecuGravandoLog)) {
                                    habilitarControlesEcu(true);
                                }
                            }
                        } catch (RuntimeException e) {
                            // A runtime failure during the check closes the dialog, and that also
                            // sets the flag that ends this loop.
                            e.printStackTrace();
                            fechar();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    Thread.sleep(2000);
                } catch (RuntimeException e) {
                    // A runtime exception outside the task also closes the dialog and thereby
                    // stops the loop.
                    e.printStackTrace();
                    fechar();
                } catch (Exception e) {
                    // Other exceptions from invokeAndWait, such as an interrupt or a wrapped
                    // failure from the task, are printed and followed by an extra two-second pause
                    // before the next cycle.
                    e.printStackTrace();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        processo.start();
    }

    /**
     * Loads the ECU data, and only if that succeeds starts the poller and shows the modal dialog.
     * After the dialog closes, the poller is stopped and the listener is removed. It returns
     * logsSelecionados, which stays empty unless carregarLog finished a load that was not for
     * e-mail.
     */
    public List<Log> abrir() {
        boolean sucesso = habilitarControlesEcu(true);
        if (sucesso) {
            criarThreadDispositvoOcupado();
            // Blocks here while the modal dialog is visible.
            tela.setVisible(true);
            // This runs however the dialog was closed, including by the window's close button,
            // where fechar is never called.
            finalizaProcessoThread = true;
            ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
        } else {
            // Fecha a tela se não foi possível carregar os dados da ECU.
            fechar();
        }
        return logsSelecionados;
    }

    /**
     * Header row with a spacer, the datalogger image, a bold title and a bar logo, which the
     * growing last column pushes to the right, all on a white etched panel.
     */
    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("8dlu, pref, 8dlu, pref, 4dlu, right:pref:grow"));

        // Skips the leading 8dlu spacer column, so the image lands in the second column.
        builder.nextColumn();
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/datalogger.png"))));
        builder.append(criarLabelCabecalho());
        builder.append(criarIconeBarra());

        JPanel panel = builder.getPanel();
        panel.setBackground(Color.WHITE);
        panel.setOpaque(true);
        panel.setBorder(new EtchedBorder());
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telaaberturadatalogger.cabecalho"));
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        return label;
    }

    private JLabel criarIconeBarra() {
        Icon iconeBarra = new ImageIcon(getClass().getResource("/images/logo_barra.png"));
        return new JLabel(iconeBarra);
    }

    /**
     * Content row holding the button column, a vertical separator, the log table and the ECU data
     * panel, with 4dlu gaps and a 4dlu border.
     */
    private JPanel criarPanelConteudo() {
        FormLayout layout = new FormLayout(
                "pref, 4dlu, pref, 4dlu, pref, 4dlu, pref",
                "fill:pref:grow");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(criarPanelBotoes());
        builder.append(new JSeparator(JSeparator.VERTICAL));
        builder.append(criarPanelConteudoLista());
        builder.append(criarPanelDadosEcu());
        builder.border(Borders.DLU4);
        return builder.getPanel();
    }

    private JPanel criarPanelConteudoLista() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:250dlu:grow",
                "pref, 4dlu, fill:260dlu:grow"));
        builder.appendTitle(R.get("telaaberturadatalogger.lista.title"));

        builder.nextRow();
        builder.append(new JScrollPane(criarTableLogs(), JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        return builder.getPanel();
    }

    /**
     * Fixed 300px column with the ECU model picture in a 164px row and the datalogger data panel
     * below it.
     */
    private JPanel criarPanelDadosEcu() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:300px",
                "164px, 25dlu, fill:pref:grow"));
        builder.append(criarLabelModeloEcu());
        builder.nextRow();

        builder.append(criarPanelDadosDatalogger());
        return builder.getPanel();
    }

    /**
     * The label shows the ECU image with its name centred beneath it; carregarValoresDatalogger
     * fills both, and zerarValoresDatalogger clears them.
     */
    private JLabel criarLabelModeloEcu() {
        JLabel lbl = new JLabel();
        lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setIconTextGap(0);
        lblModeloEcu = lbl;
        return lbl;
    }

    /**
     * Builds the data panel: progress bars for directories and memory, the module name, the serial
     * number, the last sequence, the recording badge and the name-configuration button.
     */
    private JPanel criarPanelDadosDatalogger() {
        // These initial texts are overwritten by carregarValoresDatalogger or
        // zerarValoresDatalogger. habilitarControlesEcu runs one of the two on every path, and
        // abrir calls it before showing the dialog.
        lblApelidoLog = new JLabel("<Apelido do Log>");
        lblNumSerie = new JLabel("9123.234A");
        lblUltimaSeqLog = new JLabel("#53");
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, fill:pref:grow"));

        builder.append(new JLabel(R.get("telaaberturadatalogger.dados.logsgravados")), 3);
        builder.append(criarBarraProgressoLogs(), 3);

        builder.append(new JLabel(R.get("telaaberturadatalogger.dados.memoriaocupada")), 3);
        builder.append(criarBarraProgressoMemoria(), 3);
        builder.appendRow("10dlu");

        builder.append("", new JLabel());
        builder.nextColumn(2);
        builder.append(R.get("telaaberturadatalogger.dados.nomemodulo"), lblApelidoLog);
        builder.append(R.get("telaaberturadatalogger.dados.numserie"), lblNumSerie);
        builder.append(R.get("telaaberturadatalogger.dados.ultimologgravado"), lblUltimaSeqLog);
        builder.append(criarLabelEcuGravandoLog(), 2);
        builder.appendRow("fill:min:grow");
        builder.nextRow();
        builder.append(criarBotaoConfigurarNomePadrao(), 3);
        return builder.getPanel();
    }

    /**
     * Both bar creators build a bar with the shared factory and keep it in the field that
     * carregarValoresDatalogger and zerarValoresDatalogger update.
     */
    private JProgressBar criarBarraProgressoLogs() {
        JProgressBar barraProgresso = criarBarraProgresso();
        barraProgressoLogs = barraProgresso;
        return barraProgresso;
    }

    private JProgressBar criarBarraProgressoMemoria() {
        JProgressBar barraProgresso = criarBarraProgresso();
        barraProgressoMemoria = barraProgresso;
        return barraProgresso;
    }

    /**
     * Progress bar factory: the bar paints its own text and turns red once more than FATOR is
     * filled. Example: 49 of 64 is about 76.6% and turns red, while 48 of 64 is exactly 75% and
     * keeps the normal colour, because the test is strictly greater than.
     */
    private JProgressBar criarBarraProgresso() {
        final double FATOR = 0.75;
        JProgressBar barraProgresso = new JProgressBar(JProgressBar.HORIZONTAL) {

            @Override
            public Color getForeground() {
                if (getPercentComplete() > FATOR) {
                    return Color.RED;
                }
                return super.getForeground();
            }

        };
        barraProgresso.setStringPainted(true);

        // The custom UI changes the colour of the text drawn over the filled part, so above the
        // threshold the string is white on the red bar.
        barraProgresso.setUI(new BasicProgressBarUI() {

            @Override
            protected Color getSelectionForeground() {
                if (barraProgresso.getPercentComplete() > FATOR) {
                    return Color.WHITE;
                }
                return super.getSelectionBackground();
            }

        });
        return barraProgresso;
    }

    /**
     * Builds the log table with single-row selection, a select-all checkbox header on the SELECAO
     * column, a wrapped Boolean renderer and centred numeric columns. It stores the table and the
     * model in fields for the rest of the class.
     */
    private JTable criarTableLogs() {
        AberturaDataloggerTableModel model = new AberturaDataloggerTableModel();
        JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Tratar evento de clique duplo	
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double-click on a real row outside the checkbox column loads a log,
                // which leaves the checkbox column free for toggling. carregarLog(false) closes
                // the dialog on success.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    int row = table.rowAtPoint(e.getPoint());
                    int col = table.columnAtPoint(e.getPoint());
                    if (row >= 0 && col > AberturaDataloggerTableColumnEnum.SELECAO.ordinal()) {
                        carregarLog(false);
                    }
                }
            }
        });

        // Manipular cabeçalho da coluna de seleção
        // para poder marcar tudo
        CheckBoxHeader checkBoxHeader = new CheckBoxHeader(new ItemListener() {

            // Re-entry guard: the setSelected call below fires itemStateChanged again, which would
            // otherwise toggle the whole model a second time.
            private boolean emProcessamento = false;

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (emProcessamento) {
                    return;
                }

                try {
                    emProcessamento = true;
                    JCheckBox check = (JCheckBox) e.getSource();
                    // selecionarTodos returns the resulting state, and the header box is forced to
                    // match it, so the header follows the model rather than the raw click.
                    boolean status = model.selecionarTodos();
                    if (status != check.isSelected()) {
                        check.setSelected(status);
                    }
                } finally {
                    emProcessamento = false;
                }
            }
        });
        chkSelecionarTodos = checkBoxHeader;

        table.getColumnModel()
                .getColumn(AberturaDataloggerTableColumnEnum.SELECAO.ordinal())
                .setHeaderRenderer(checkBoxHeader);
        table.setDefaultRenderer(Boolean.class,
                new BooleanCanalInfoTableRenderer(table.getDefaultRenderer(Boolean.class)));

        tableLogs = table;
        this.model = model;

        DefaultTableCellRenderer centerCellRenderer = new DefaultTableCellRenderer();
        centerCellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        table.getColumnModel()
                .getColumn(AberturaDataloggerTableColumnEnum.SELECAO.ordinal())
                .setMaxWidth(40);
        table.getColumnModel()
                .getColumn(AberturaDataloggerTableColumnEnum.LOG.ordinal())
                .setCellRenderer(centerCellRenderer);
        table.getColumnModel()
                .getColumn(AberturaDataloggerTableColumnEnum.FREQUENCIA.ordinal())
                .setCellRenderer(centerCellRenderer);
        table.getColumnModel()
                .getColumn(AberturaDataloggerTableColumnEnum.CANAIS.ordinal())
                .setCellRenderer(centerCellRenderer);
        table.getColumnModel()
                .getColumn(AberturaDataloggerTableColumnEnum.TEMPO.ordinal())
                .setCellRenderer(centerCellRenderer);

        DefaultTableCellRenderer rightCellRenderer = new DefaultTableCellRenderer();
        rightCellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

        return table;
    }

    /**
     * Builds the vertical column of action buttons, with a glue row that pushes Voltar to the
     * bottom, and wires each button to its action.
     */
    private JPanel criarPanelBotoes() {
        botaoCarregar = criarBotaoOpcao("Carregar log", "/images/carregar_log.png", 'C');
        botaoRemover = criarBotaoOpcao("Remover log", "/images/remover_log.png", 'R');
        botaoReiniciarSeq = criarBotaoOpcao("Reiniciar contagem", "/images/reiniciar_seq.png", 'R');
        botaoFormatar = criarBotaoOpcao("Formatar", "/images/formatar_log.png", 'F');
        botaoEnviarPorEmail = criarBotaoOpcao("Enviar p/ Email", "/images/enviar_email.png", 'E');
        JButton botaoVoltar = criarBotaoOpcao("Voltar", "/images/fechar.png", 'V');

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
        builder.append(botaoCarregar);
        builder.append(botaoRemover);
        builder.append(botaoReiniciarSeq);
        builder.append(botaoFormatar);
        builder.append(botaoEnviarPorEmail);
        builder.appendGlueRow();
        builder.append(new JLabel());
        builder.append(botaoVoltar);

        // Vincula as ações aos botões
        botaoCarregar.addActionListener((e) -> SwingUtilities.invokeLater(() -> carregarLog(false)));
        // Each action is deferred with invokeLater, so it runs in a later event-dispatch cycle
        // after the click has been handled. The handlers still run on the event dispatch thread
        // and hold it while they wait on the ECU.
        botaoRemover.addActionListener((e) -> SwingUtilities.invokeLater(this::removerLog));
        botaoReiniciarSeq.addActionListener((e) -> SwingUtilities.invokeLater(this::reinicializarSequencia));
        botaoVoltar.addActionListener((e) -> SwingUtilities.invokeLater(this::fechar));
        botaoFormatar.addActionListener((e) -> SwingUtilities.invokeLater(this::formatar));
        botaoEnviarPorEmail.addActionListener((e) -> SwingUtilities.invokeLater(this::enviarPorEmail));
        return builder.getPanel();
    }

    /**
     * Creates a large action button with its classpath icon above the text and the given mnemonic.
     */
    private JButton criarBotaoOpcao(String titulo, String icone, char atalho) {
        JButton botao = new JButton(titulo);
        botao.setMnemonic(atalho);
        botao.setIcon(new ImageIcon(getClass().getResource(icone)));
        botao.setVerticalTextPosition(SwingConstants.BOTTOM);
        botao.setHorizontalTextPosition(SwingConstants.CENTER);
        return botao;
    }

    /**
     * Red badge shown only while the ECU reports that it is recording. It is created hidden and
     * toggled by carregarValoresDatalogger and zerarValoresDatalogger; the spaces around the text
     * pad its opaque background.
     */
    private JLabel criarLabelEcuGravandoLog() {
        JLabel lbl = new JLabel();
        lbl.setText(" " + R.get("telaaberturadatalogger.dados.dispositivogravando") + " ");
        lbl.setForeground(Color.WHITE);
        lbl.setBackground(Color.RED);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setVisible(false);
        lbl.setOpaque(true);
        lblEcuGravando = lbl;
        return lbl;
    }

    /**
     * Button that opens the default-log-name dialog with this dialog as its owner. The button does
     * not take keyboard focus when clicked.
     */
    private JButton criarBotaoConfigurarNomePadrao() {
        JButton botao = new JButton(R.get("telaaberturadatalogger.configurarnomelogpadrao"));
        botao.setFocusable(false);
        botao.setMnemonic(R.getChar("telaaberturadatalogger.configurarnomelogpadrao.key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/editar.png")));
        botao.addActionListener((e) -> {
            SwingUtilities.invokeLater(() -> {
                new TelaConfiguraNomeLog(tela).abrir();
            });
        });
        return botao;
    }

    /**
     * Central refresh used at startup, by the connection listener, by the poller and after every
     * command. The requested state is ANDed with the global connection flag and the buttons are
     * enabled to match. Then the status and logs are reloaded, or everything is cleared. The order
     * matters: carregarValoresDatalogger and carregarLogs run after habilitarBotoes and may
     * disable buttons again, for recording or for an empty list. Returns false only when loading
     * threw.
     */
    private boolean habilitarControlesEcu(boolean conectada) {
        conectada = conectada && TelaPrincipal.instance.isEcuConectada;
        boolean sucesso = true;
        habilitarBotoes(conectada);
        if (!conectada) {
            zerarValoresDatalogger();
        } else {
            try {
                carregarValoresDatalogger();
                carregarLogs();
            } catch (Exception e) {
                // On failure the dialog falls back to the cleared, disabled state. ECU errors go
                // to TrataErro.tratar with the dialog as parent; all other errors go to
                // TrataErro.gravarLog.
                sucesso = false;
                zerarValoresDatalogger();
                habilitarBotoes(false);
                if (e instanceof EcuException) {
                    TrataErro.tratar(tela, e);
                } else {
                    TrataErro.gravarLog(e);
                }
            }
        }
        return sucesso;
    }

    /**
     * Enables or disables the five ECU action buttons together; Voltar and the name-configuration
     * button are not touched.
     */
    public void habilitarBotoes(boolean habilitar) {
        botaoCarregar.setEnabled(habilitar);
        botaoRemover.setEnabled(habilitar);
        botaoReiniciarSeq.setEnabled(habilitar);
        botaoFormatar.setEnabled(habilitar);
        botaoEnviarPorEmail.setEnabled(habilitar);
    }

    /**
     * Reads the model, status, serial number and recording state from the ECU and fills the data
     * panel. It throws whatever the communicator throws, and any fields already set stay as they
     * are until habilitarControlesEcu resets them.
     */
    private void carregarValoresDatalogger() throws Exception {
        ModeloECU modeloECU = comunicadorEcu.getModeloECU();
        lblModeloEcu.setIcon(new ImageIcon(getClass().getResource(modeloECU.getImagem())));
        lblModeloEcu.setText(modeloECU.getNome());

        StatusDataloggerEcu status = comunicadorEcu.dataloggerGetStatus();

        // Example: 64 directories with 10 free gives 54 in use, shown as 054/064 and drawn as 54
        // of 64.
        int qtdDiretoriosEmUso = status.getQtdTotalDiretorios() - status.getQtdDiretoriosLivres();
        barraProgressoLogs.setMaximum(status.getQtdTotalDiretorios());
        barraProgressoLogs.setValue(qtdDiretoriosEmUso);
        barraProgressoLogs.setString(String.format("%03d/%03d", qtdDiretoriosEmUso, status.getQtdTotalDiretorios()));

        // Example: 2048 total with 512 available gives 1536 in use, shown as 75.0%.
        int qtdMemoriaEmUso = status.getQtdTotalMemoria() - status.getQtdMemoriaDisponivel();
        barraProgressoMemoria.setMaximum(status.getQtdTotalMemoria());
        barraProgressoMemoria.setValue(qtdMemoriaEmUso);
        double porcMemoriaEmUso = 0;
        // Guards against a zero total, in which case the text stays at 0.0%.
        if (status.getQtdTotalMemoria() > 0) {
            porcMemoriaEmUso = (qtdMemoriaEmUso * 100.0) / status.getQtdTotalMemoria();
        }
        barraProgressoMemoria.setString(String.format("%.01f%%", porcMemoriaEmUso));

        lblApelidoLog.setText(status.getNomeModulo());
        lblNumSerie.setText(comunicadorEcu.getNumSerieFormatado());

        // The %,d pattern groups digits by the default locale, so sequence 1234 becomes #1,234 or
        // #1.234.
        lblUltimaSeqLog.setText(String.format("#%,d", status.getSeqUltimoLog()));

        // A status code of 1 is read as recording, the same test that verificarEcuOcupada uses.
        ecuGravandoLog = status.getStatus() == 1; 
        
        lblEcuGravando.setVisible(ecuGravandoLog);
        
        // While the ECU is recording, every action button is disabled, whatever
        // habilitarControlesEcu enabled just before.
        if (ecuGravandoLog) {
            botaoCarregar.setEnabled(false);
            botaoRemover.setEnabled(false);
            botaoReiniciarSeq.setEnabled(false);
            botaoFormatar.setEnabled(false);
            botaoEnviarPorEmail.setEnabled(false);
        }
    }

    /**
     * Resets every display to a dash, hides the recording badge and empties the table. The bar
     * maxima are left as they were.
     */
    private void zerarValoresDatalogger() {
        lblModeloEcu.setIcon(null);
        lblModeloEcu.setText("-");

        barraProgressoLogs.setValue(0);
        barraProgressoLogs.setString("-");

        barraProgressoMemoria.setValue(0);
        barraProgressoMemoria.setString("-");

        lblApelidoLog.setText("-");
        lblNumSerie.setText("-");

        lblUltimaSeqLog.setText("-");

        lblEcuGravando.setVisible(false);

        model.setLogs(new ArrayList<>());
    }

    /**
     * Fetches the stored log list unless the ECU is recording, in which case the table is only
     * emptied. It must run after carregarValoresDatalogger, which sets ecuGravandoLog. When logs
     * exist, the first row is selected across all columns so that load and remove have a target.
     */
    private void carregarLogs() throws Exception {
        if (!ecuGravandoLog) {
            try {
                logs = comunicadorEcu.dataloggerCarregarLogs();
            } finally {
                // dataloggerDelay(0) is sent even when the fetch throws.
                comunicadorEcu.dataloggerDelay(0);
            }
            model.setLogs(logs);
            
            if (logs.size() > 0) {
                tableLogs.setRowSelectionInterval(0, 0);
                tableLogs.setColumnSelectionInterval(0, model.getColumnCount() - 1);
                botaoCarregar.setEnabled(true);
                botaoRemover.setEnabled(true);
            } else {
                botaoCarregar.setEnabled(false);
                botaoRemover.setEnabled(false);
            }
        } else {
            model.setLogs(new ArrayList<>());
        }
    }

    /**
     * Binds Escape at window level, so it closes the dialog whichever component has focus.
     */
    private void tratarEscFechar() {
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    /**
     * Downloads the chosen logs from the ECU and returns them. Checked rows take priority; if none
     * are checked, the highlighted table row is used. When enviarPorEmail is false, the results
     * also go into logsSelecionados and the dialog closes, so abrir returns them. When it is true,
     * the dialog stays open and only the returned list carries the logs. A cancelled download
     * returns an empty list.
     */
    private List<Log> carregarLog(boolean enviarPorEmail) {
        List<Log> retorno = new ArrayList<>();
        try {
            // Refuses to load while the ECU is recording and returns an empty list.
            if (verificarEcuOcupada()) {
                return retorno;
            }

            this.logsSelecionados.clear();
            // This local list shadows the field, so the field is reached through this in every use
            // within this method.
            List<LogEcu> logsSelecionados = model.getLogsSelecionados();
            if (logsSelecionados.size() == 0) {
                // Falls back to the highlighted row, because logs and the model share the same row
                // order.
                int posLog = tableLogs.getSelectedRow();
                LogEcu log = logs.get(posLog);
                logsSelecionados.add(log);
            }
            try {
                // Pauses the poller for the whole download; the finally block below resets the
                // flag.
                aguardarExecucaoComandos = true;
                // The map buffers start empty and are carried from one TelaLoadingEcu to the next,
                // so maps read while loading one log are passed on to the next.
                byte[] mapaEcu = null;
                byte[] mapaPowerGrip = null;

                String nomeLogPadraoConfig = null;
                try {
                    // A failure reading the configuration is recorded and a null name pattern is
                    // passed on, so loading still goes ahead.
                    ArquivoConfigDatalogger arqConfig = new ArquivoConfigDataloggerGravacao().lerArquivo();
                    nomeLogPadraoConfig = arqConfig.getNomeLogPadrao();
                } catch (Exception e) {
                    TrataErro.gravarLog(e);
                }
                int[] opcaoNomeLogPadrao = NomeLogPadraoUtil.tratarNomeLogConfig(nomeLogPadraoConfig);

                for (LogEcu log : logsSelecionados) {
                    TelaLoadingEcu telaLoadingEcu = new TelaLoadingEcu(tela, mapaEcu, mapaPowerGrip);
                    Log logRetornado = telaLoadingEcu.carregarLog(log);
                    // A null result ends the whole batch: logs already loaded are dropped from
                    // logsSelecionados and an empty list is returned.
                    if (logRetornado == null) {
                        this.logsSelecionados.clear();
                        return new ArrayList<>();
                    }
                    mapaEcu = telaLoadingEcu.getMapaEcu();
                    mapaPowerGrip = telaLoadingEcu.getMapaPowerGrip();

                    // Atualiza informações adicionais do log
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    // The stored name is built from the configured pattern plus the module name,
                    // the current map, the map name and the log number. The download time uses
                    // dd/MM/yyyy HH:mm in local time.
                    String nomeLog = NomeLogPadraoUtil.extrairNomeLog(
                            opcaoNomeLogPadrao,
                            comunicadorEcu.getNomeModulo(),
                            comunicadorEcu.getMapaAtual(),
                            comunicadorEcu.getNomeMapa(),
                            log.getNumLog());
                    LogInformacao logInfo = new LogInformacao();
                    logInfo.setIdLog(log.getNumLog());
                    logInfo.setNomeLog(nomeLog);
                    logInfo.setFrequencia(log.getFrequencia());
                    logInfo.setDataDownload(dateFormat.format(new Date()));
                    logInfo.setModeloEcu(comunicadorEcu.getModeloECU().getId());
                    logInfo.setNumSerieEcu(comunicadorEcu.getNumSerieFormatado());

                    logRetornado.setInformacao(logInfo);
                    retorno.add(logRetornado);
                    if (!enviarPorEmail) {
                        this.logsSelecionados.add(logRetornado);
                    }
                }
                // Closing makes abrir's setVisible return, and abrir then hands logsSelecionados
                // to the caller.
                if (!enviarPorEmail) {
                    fechar();
                }
            } catch (Exception e) {
                e.printStackTrace(); // debugar
                TrataErro.gravarLog(e);
                this.logsSelecionados.clear();
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgerrocarregarlog"),
                        R.get("msg.atencao"),
                        JOptionPane.WARNING_MESSAGE);
            } finally {
                aguardarExecucaoComandos = false;
            }
        } catch (Exception e) {
            // The outer handler covers the busy check and the selection lookup. ECU errors go to
            // TrataErro.tratar; all other errors go to gravarLog and show the same warning.
            if (e instanceof EcuException) {
                TrataErro.tratar(tela, e);
            } else {
                e.printStackTrace(); // debugar
                TrataErro.gravarLog(e);
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgerrocarregarlog"),
                        R.get("msg.atencao"),
                        JOptionPane.WARNING_MESSAGE);
            }
        }
        return retorno;
    }

    /**
     * Deletes the highlighted log after confirmation, then refreshes the status and list and
     * restores a selection near the removed row. aguardarExecucaoComandos is set before the
     * confirmation dialog, because a modal dialog keeps dispatching events and the poller's task
     * could otherwise run while it is open.
     */
    private void removerLog() {
        try {
            if (verificarEcuOcupada()) {
                return;
            }
            aguardarExecucaoComandos = true;
            int posLog = tableLogs.getSelectedRow();
            LogEcu log = logs.get(posLog);
            int resp = JOptionPane.showConfirmDialog(tela,
                    String.format(R.get("telaaberturadatalogger.msgdesejaremoverlog"),
                            log.getNumLog()),
                    R.get("msg.atencao"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.YES_OPTION) {
                // The delete command needs both the log number and its physical number.
                comunicadorEcu.dataloggerExcluirLog(log.getNumLog(), log.getNumFisico());

                carregarValoresDatalogger();
                // Remove a linha selecionada do model				
                model.removerItem(posLog);
                // Atualiza o seleção de acordo com o model
                int qtdItens = model.getRowCount();
                // This reload refetches the list and selects row 0; the code below moves the
                // selection back near the deleted position.
                habilitarControlesEcu(true);

                if (qtdItens > 0) {
                    // Example: with five rows, deleting index 4 leaves four rows with last index
                    // 3, so the selection moves to 3; deleting index 1 keeps the selection on 1.
                    int linhaSelecionada = posLog;
                    int ultimaLinha = model.getRowCount() - 1;
                    if (linhaSelecionada > ultimaLinha) {
                        linhaSelecionada = ultimaLinha;
                    }
                    // Evitar o erro "java.lang.IllegalArgumentException: row -1 is out of range 0-[Numero de linhas]"
                    if (linhaSelecionada != -1) {
                        tableLogs.setRowSelectionInterval(linhaSelecionada, linhaSelecionada);
                    }
                    tableLogs.setColumnSelectionInterval(0, model.getColumnCount() - 1);
                }
                tableLogs.requestFocus();
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msglogremovido"),
                        R.get("telaaberturadatalogger.msglogremovido.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            if (e instanceof EcuException) {
                TrataErro.tratar(tela, e);
            } else {
                e.printStackTrace(); // debugar
                TrataErro.gravarLog(e);
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgerroremoverlog"),
                        R.get("msg.atencao"),
                        JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            aguardarExecucaoComandos = false;
        }
    }

    /**
     * Asks for confirmation, then sends dataloggerAlterarSeqNumerica(1) and reloads, so the
     * last-log label shows the ECU's new value. The poller is paused only after the user confirms,
     * for the command and the reload.
     */
    private void reinicializarSequencia() {
        try {
            if (verificarEcuOcupada()) {
                return;
            }
            int resp = JOptionPane.showConfirmDialog(tela,
                    R.get("telaaberturadatalogger.msgdesejareiniciarseq"),
                    R.get("msg.atencao"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.YES_OPTION) {
                aguardarExecucaoComandos = true;
                comunicadorEcu.dataloggerAlterarSeqNumerica(1);
                habilitarControlesEcu(true);
                tableLogs.requestFocus();
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgseqreiniciada"),
                        R.get("telaaberturadatalogger.msgseqreiniciada.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            if (e instanceof EcuException) {
                TrataErro.tratar(tela, e);
            } else {
                e.printStackTrace(); // debugar
                TrataErro.gravarLog(e);
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgerroreinicioseq"),
                        R.get("msg.atencao"),
                        JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            aguardarExecucaoComandos = false;
        }
    }

    /**
     * Formats the datalogger after confirmation, empties the table at once and then reloads the
     * status and logs from the ECU.
     */
    private void formatar() {
        try {
            if (verificarEcuOcupada()) {
                return;
            }
            int resp = JOptionPane.showConfirmDialog(tela,
                    R.get("telaaberturadatalogger.msgdesejaformatar"),
                    R.get("msg.atencao"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.YES_OPTION) {
                aguardarExecucaoComandos = true;
                comunicadorEcu.dataloggerFormatarEcu(true);
                model.setLogs(new ArrayList<>());
                habilitarControlesEcu(true);
                tableLogs.requestFocus();
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgformatado"),
                        R.get("telaaberturadatalogger.msgformatado.title"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            if (e instanceof EcuException) {
                TrataErro.tratar(tela, e);
            } else {
                e.printStackTrace(); // debugar
                TrataErro.gravarLog(e);
                JOptionPane.showMessageDialog(tela,
                        R.get("telaaberturadatalogger.msgerroformatar"),
                        R.get("msg.atencao"),
                        JOptionPane.WARNING_MESSAGE);
            }
        } finally {
            aguardarExecucaoComandos = false;
        }
    }

    /**
     * Opens the e-mail dialog with a callback that produces the files to attach. The callback
     * downloads through carregarLog(true), which leaves this dialog open, and writes each log into
     * a new timestamped folder under the configured temp location. It caches the file list, so
     * later calls return the same files without downloading again.
     */
    private void enviarPorEmail() {
        new TelaEnvioConteudo(tela, null, "Datalogger", new IEmailVariosArquivos() {
            private List<File> arquivos = new ArrayList<>();

            @Override
            public List<File> carregarArquivos() {
                try {
                    // An empty cache means nothing has been prepared yet. An empty download is not
                    // cached, so the next call tries again.
                    if (arquivos.size() == 0) {
                        List<Log> logs = carregarLog(true);
                        if (logs.size() == 0) {
                            return new ArrayList<>();
                        }

                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss_SSS");
                        GerenciadorConfiguracao config = GerenciadorConfiguracao.getCurrentInstance();
                        File tempDir = config.getLocalTemp();
                        // The millisecond timestamp in the folder name keeps successive sends in
                        // separate folders.
                        File dir = new File(tempDir, "EnvioEmail-" + dateFormat.format(new Date()));
                        if (dir.exists()) {
                            dir.delete();
                        }
                        dir.mkdir();
                        dir.deleteOnExit();

                        LogArquivoGravacao gravacao = new LogArquivoGravacao();
                        for (Log log : logs) {
                            String nomeLog = log.getInformacao().getNomeLog();
                            File arq = new File(dir, nomeLog + ".lpandoo");
                            gravacao.salvarArquivo(log, arq);
                            arquivos.add(arq);
                        }
                    }
                } catch (Exception e) {
                    // Errors go to TrataErro.tratar, and any files written before the failure are
                    // still returned.
                    e.printStackTrace(); // debugar
                    TrataErro.tratar(e);
                }
                return arquivos;
            }
        });
    }

    /**
     * Queries the ECU status on every call instead of using ecuGravandoLog, and treats code 1 as
     * busy. Communication errors propagate to the caller's handler.
     */
    private boolean verificarEcuOcupada() throws Exception {
        StatusDataloggerEcu status = comunicadorEcu.dataloggerGetStatus();
        
        return status.getStatus() == 1;
    }

    /**
     * Stops the poller, unsubscribes from connection events and hides the dialog, which makes
     * abrir's blocking setVisible return. The dialog is only hidden here, not disposed.
     */
    private void fechar() {
        finalizaProcessoThread = true;
        ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
        tela.setVisible(false);
    }

}
