/*
 * Builds a modal dialog that lists the devices found on the CAN network behind the connected ECU
 * and updates the firmware of the one the user picks. The constructor assembles the form,
 * registers a connection listener and starts a background search, then blocks in setVisible until
 * fechar hides the dialog. Each search and each update runs in a SwingWorker. Worker threads send
 * table changes to the event thread with invokeAndWait and send text output through exibirSaida.
 * The row button triggers atualizar, which loads the firmware file, puts the device into
 * bootloader mode, writes flash with progress, leaves bootloader and then searches again.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.versao.firmware.ArquivosFirmwareLoader;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmwareCan;
import br.com.galnotix.ecumanager.data.ModuloCan;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.DispositivoRedeCan;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.redecan.ButtonColumn;
import br.com.galnotix.ecumanager.gui.principal.redecan.DispositivoRedeCanTableEnum;
import br.com.galnotix.ecumanager.gui.principal.redecan.DispositivoRedeCanTableModel;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.ProgressoListener;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Holds the dialog and the widgets that later methods reach through fields; all of them are
 * assigned while the constructor builds the form, before the listener and the first search use
 * them.
 */
public class TelaUpdateRedeCan {

    /**
     * fechar only hides this dialog, which ends the blocking setVisible call at the end of the
     * constructor.
     */
    private JDialog tela;
    /**
     * Supplies the available firmware version for each module type, read in adicionarDispositivo.
     */
    private VersaoFirmwareCan versaoFirmware;
    /**
     * Range 0 to 100, moved by the update worker's process method.
     */
    private JProgressBar progressBar;
    /**
     * Button column of the device table; enabled and disabled together with the table in
     * habilitarControles.
     */
    private ButtonColumn botaoAtualizar;
    private JTable tableDispositivo;
    private DispositivoRedeCanTableModel tableDispositivoModel;
    /**
     * Set when a search starts and cleared only in that worker's done, so a search requested
     * meanwhile returns at once instead of overlapping.
     */
    private boolean emPesquisaPorDispositivos = false;
    private JTextArea txtSaida;
    /**
     * Registered only when the ECU was connected at opening and stays null otherwise;
     * windowClosing and fechar remove it from the communicator's listener list.
     */
    private ComunicadorEcuListener listener;

    /**
     * The header and data panels are built before the dialog, so the table, progress bar and
     * output area exist before the listener and the first search touch them.
     */
    public TelaUpdateRedeCan(Frame parent, VersaoFirmwareCan versaoFirmware) {
        this.versaoFirmware = versaoFirmware;

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());

        tela = new JDialog(parent);
        tela.add(builder.getPanel());
        tela.setTitle(R.get("telaupdatecan.titulo"));
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);

        tratarEscFechar();

        // Connection state is checked once at opening: when connected, a listener follows later
        // connects and disconnects; when not, controls are disabled and windowOpened closes the
        // dialog.
        final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        if (comunicadorEcu.isEcuConectada()) {
            // Monitora a conexão/desconexão da ECU
            comunicadorEcu.getListeners().add(listener = new ComunicadorEcuListener() {
                @Override
                public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                    // Only connections of type ECU re-enable the controls and start a new search;
                    // other connection types are ignored here.
                    if (tipoConexaoEcu == TipoConexaoEcu.ECU) {
                        habilitarControles(true);
                        //
                        // Se ECU foi conectada, procura por dispositivos conectados
                        //
                        localizarDispositivos();
                    }
                }

                @Override
                public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                    // The clear is queued to the event thread, the thread Swing table models are
                    // meant to be changed on.
                    SwingUtilities.invokeLater(() -> tableDispositivoModel.removerTodos());
                    habilitarControles(false);
                }
            });

            // 
            // Procura módulos ao abrir tela
            // 
            localizarDispositivos();
        } else {
            //
            // Se ECU não está conectada, as ações são desabilitadas
            //
            habilitarControles(false);
        }

        tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Covers closing through the window frame; fechar removes the same listener for
                // ESC and the other close paths.
                comunicadorEcu.getListeners().remove(listener);
            }

            @Override
            public void windowOpened(WindowEvent e) {
                // Runs once the dialog is showing, so the message has a visible owner; with no ECU
                // the dialog is hidden right after the message.
                if (!comunicadorEcu.isEcuConectada()) {
                    JOptionPane.showMessageDialog(tela,
                            R.get("telaupdatecan.procura.msgnenhummoduloencontrado"),
                            R.get("msg.atencao"),
                            JOptionPane.INFORMATION_MESSAGE);
                    fechar();
                }
            }
        });

        // Must stay last: on a modal dialog this call does not return until the dialog is hidden,
        // while the search worker already started keeps running.
        tela.setVisible(true);
    }

    /**
     * Adiciona a tecla ESC para fechar a janela
     */
    private void tratarEscFechar() {
        // Bound in WHEN_IN_FOCUSED_WINDOW so ESC works whichever component has focus; the name
        // "Fechar" links this input map entry to the action registered below.
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    /**
     * Icon and title side by side on a grey background; setOpaque is needed for the background
     * color to be painted.
     */
    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/atualizar_ecu.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telaupdatecan.cabecalho"));
        Font f = label.getFont();
        // Keeps the default font family but forces bold at 16 points.
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    private JPanel criarPanelDados() {
        JScrollPane scrollPane = new JScrollPane(criarTableDispositivos(),
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // One 410dlu column with four rows separated by 4dlu gaps: title, device table, warning,
        // and status.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("410dlu", "pref, 4dlu, pref, 4dlu, pref, 4dlu, pref"));
        builder.appendTitle(R.get("telaupdatecan.dispositivosconectados"));
        builder.nextRow();
        builder.append(scrollPane);
        builder.nextRow();
        builder.append(criarPanelAviso());
        builder.nextRow();
        builder.append(criarPanelStatus());
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private JPanel criarPanelAviso() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(criarIconeAviso());
        builder.append(criarLabelAviso());

        // The icon and text pair is wrapped in a growing centred column so it sits in the middle
        // of the wide data panel.
        DefaultFormBuilder builderCenter = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
        builderCenter.append(builder.getPanel());
        return builderCenter.getPanel();
    }

    private JLabel criarIconeAviso() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/aviso.png"));
        return new JLabel(img);
    }

    private JLabel criarLabelAviso() {
        JLabel lbl = new JLabel();
        lbl.setText(R.get("telaupdatecan.aviso"));
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        return lbl;
    }

    private JTable criarTableDispositivos() {
        DispositivoRedeCanTableModel model = new DispositivoRedeCanTableModel();
        JTable table = new JTable(model);
        // Single selection because atualizar works on exactly one selected row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.setRowHeight(50);

        // Left aligns the product name column and centres every other String column.
        table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                JLabel lbl = (JLabel) super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);
                if (column == DispositivoRedeCanTableEnum.NOME_PRODUTO.ordinal()) {
                    lbl.setHorizontalAlignment(SwingConstants.LEFT);
                } else {
                    lbl.setHorizontalAlignment(SwingConstants.CENTER);
                }
                return lbl;
            }
        });

        table.getColumnModel().getColumn(DispositivoRedeCanTableEnum.NOME_PRODUTO.ordinal()).setPreferredWidth(110);

        // atualizar is queued with invokeLater, so it runs in a later event-thread pass rather
        // than inside the button column's click handling.
        Action atualizarAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> {
                    atualizar();
                });
            }
        };

        ButtonColumn buttonColumn = new ButtonColumn(table, atualizarAction,
                DispositivoRedeCanTableEnum.BOTAO.ordinal());
        // The viewport shows four rows: with the 50 pixel row height that is 200 pixels tall, and
        // the width is left at the table's default.
        table.setPreferredScrollableViewportSize(new Dimension(table.getPreferredScrollableViewportSize().width,
                4 * table.getRowHeight()));

        // Stored in fields for habilitarControles, atualizar and adicionarDispositivo.
        tableDispositivo = table;
        tableDispositivoModel = model;
        botaoAtualizar = buttonColumn;
        return table;
    }

    /**
     * Habilita/desabilita todos os controles da tela
     *
     * @param habilitar Indica se os controles devem ser habilitados ou não
     */
    private void habilitarControles(boolean habilitar) {
        tableDispositivo.setEnabled(habilitar);
        botaoAtualizar.setEnabled(habilitar);
    }

    private JPanel criarPanelStatus() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow"));
        builder.append(criarBarraProgresso());
        builder.append(new JScrollPane(criarCaixaSaida()));
        return builder.getPanel();
    }

    private JProgressBar criarBarraProgresso() {
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        this.progressBar = progressBar;
        return progressBar;
    }

    private JTextArea criarCaixaSaida() {
        // Six rows by thirty columns, neither editable nor focusable, so it only shows the log
        // written by exibirSaida.
        JTextArea txt = new JTextArea(6, 30);
        txt.setEditable(false);
        txt.setFocusable(false);
        txtSaida = txt;
        return txt;
    }

    /**
     * Appends one line and moves the caret to the end so the view follows the newest text; the
     * change is queued to the event thread, which lets the worker threads call this.
     */
    private void exibirSaida(String texto) {
        SwingUtilities.invokeLater(() -> {
            txtSaida.setText(txtSaida.getText() + texto + "\n");
            txtSaida.setCaretPosition(txtSaida.getDocument().getLength());
        });
    }

    /**
     * Localiza todos os dispositivos da rede CAN
     */
    private void localizarDispositivos() {
        if (emPesquisaPorDispositivos) {
            return;
        }

        emPesquisaPorDispositivos = true;
        // Controls stay disabled and the wait cursor shown until done runs on the event thread.
        habilitarControles(false);
        tela.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            // Keeps any failure from doInBackground so done, on the event thread, can report it.
            private Exception exception;

            @Override
            protected Void doInBackground() throws Exception {
                exibirSaida(R.get("telaupdatecan.procura.procurando"));

                // Lista os módulos conectados na rede CAN
                try {
                    // Clears the table before listing so devices that left the bus do not linger;
                    // the change is handed to the event thread.
                    SwingUtilities.invokeAndWait(() -> tableDispositivoModel.removerTodos());

                    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                    // Each device is logged and then added with invokeAndWait, so rows appear in
                    // list order and the loop does not move on before the previous row exists.
                    List<DispositivoRedeCan> lista = comunicadorEcu.redeCanListarDispositivos();
                    for (DispositivoRedeCan disp : lista) {
                        exibirSaida(String.format(R.get("telaupdatecan.procura.localizado"),
                                disp.getModuloCan().getNome(),
                                disp.getNumeroSerieFormatado(),
                                disp.getVersaoSoftwareFormatado()));
                        SwingUtilities.invokeAndWait(() -> adicionarDispositivo(disp));
                    }

                    // Summary line with the device count, followed by an empty line as a separator
                    // in the log.
                    exibirSaida(String.format(R.get("telaupdatecan.procura.fimpesquisa"), lista.size()));
                    exibirSaida("");

                    // With an empty list, done still runs after the dialog is hidden and
                    // re-enables the controls.
                    if (lista.size() == 0) {
                        //
                        // Exibe mensagem caso nenhum dispositivo tenha sido encontrado,
                        // e fecha a janela
                        //
                        JOptionPane.showMessageDialog(tela,
                                R.get("telaupdatecan.procura.msgnenhummoduloencontrado"),
                                R.get("msg.atencao"),
                                JOptionPane.INFORMATION_MESSAGE);
                        fechar();
                    }
                } catch (Exception ex) {
                    exception = ex;
                }

                return null;
            }

            @Override
            protected void done() {
                // Runs on the event thread after doInBackground whether or not it failed, so the
                // controls come back in both cases.
                habilitarControles(true);
                tela.setCursor(Cursor.getDefaultCursor());

                //
                // Caso ocorra alguma exceção, exibe uma mensagem para o usuário
                //
                if (exception != null) {
                    // The stack trace goes to standard error and the message to the log area, then
                    // a dialog tells the user the search failed.
                    exception.printStackTrace();
                    exibirSaida("INFORMATION: " + exception.getMessage());
                    JOptionPane.showMessageDialog(tela, R.get("telaupdatecan.procura.msgerro"),
                            R.get("telaupdatecan.procura.msgerro.title"), JOptionPane.INFORMATION_MESSAGE);
                }

                // Cleared last, so a search requested while this one was finishing is still
                // refused.
                emPesquisaPorDispositivos = false;
            }
        };
        worker.execute();
    }

    /**
     * Adiciona novo dispositivo encontrado na rede CAN no JTable
     *
     * @param resposta Dispositivo retornado pela rede CAN
     */
    private DispositivoRedeCan adicionarDispositivo(DispositivoRedeCan resposta) {
        // The reply's fields are read first so the same values can be written into either an
        // existing row object or a new one.
        int codigoProduto = resposta.getModuloCan().getId();
        byte numSerieHi = resposta.getNumSerieHi();
        byte numSerieLo = resposta.getNumSerieLo();
        int idPlaca = resposta.getIdPlaca();
        int versaoSoftware = resposta.getVersaoSofware();
        char bootloader = resposta.getBootloader();
        char replicando = resposta.getReplicando();

        // A device is identified by product code plus its two serial bytes; a match is updated in
        // place instead of adding a duplicate row.
        DispositivoRedeCan dispositivo = tableDispositivoModel.localizar(codigoProduto, numSerieHi, numSerieLo);
        if (dispositivo == null) {
            // Cria dispositivo
            dispositivo = new DispositivoRedeCan();
        }
        dispositivo.setModuloCan(ModuloCan.getById(codigoProduto));
        dispositivo.setNumSerieHi(numSerieHi);
        dispositivo.setNumSerieLo(numSerieLo);
        dispositivo.setIdPlaca(idPlaca);
        dispositivo.setVersaoSofware(versaoSoftware);
        dispositivo.setBootloader(bootloader);
        dispositivo.setReplicando(replicando);

        //
        // Seta a versão que está disponível
        //
        int versaoDisponivel = 0;
        // Both wideband 4.2 variants share one available version, as do both 4.9 variants; any
        // other module falls to default and keeps 0.
        switch (dispositivo.getModuloCan()) {
            case ETPS:
                versaoDisponivel = versaoFirmware.getVersaoEtps();
                break;
            case WIDEBAND42:
            case WIDEBAND42_EGT:
                versaoDisponivel = versaoFirmware.getVersaoWideband42();
                break;
            case WIDEBAND49:
            case WIDEBAND49_EGT:
                versaoDisponivel = versaoFirmware.getVersaoWideband49();
                break;
            case POWERGRIP:
                versaoDisponivel = versaoFirmware.getVersaoPowerGrip();
                break;
            default:
                break;
        }
        dispositivo.setVersaoDisponivel(versaoDisponivel);
        // The model either refreshes the matching row or appends a new one; the callers run this
        // on the event thread through invokeAndWait.
        tableDispositivoModel.atualizarOuAdicionarDispositivo(dispositivo);
        return dispositivo;
    }

    /**
     * Inicia o processo de atualização de um dispositivo da rede CAN
     */
    private void atualizar() {
        // With no row selected, the user only gets a warning and nothing is sent to the device.
        if (tableDispositivo.getSelectedRowCount() == 0) {
            JOptionPane.showMessageDialog(tela,
                    R.get("telaupdatecan.update.msgselecionedisp"),
                    R.get("msg.atencao"),
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        DispositivoRedeCan dispositivoAtualizando = tableDispositivoModel.getByIndice(tableDispositivo.getSelectedRow());
        // Goes on only when the available version is at least the installed one: installed 12 with
        // available 10 returns silently, while 12 with 12 or 12 with 13 both continue.
        if (dispositivoAtualizando.getVersaoDisponivel() < dispositivoAtualizando.getVersaoSofware()) {
            return;
        }

        habilitarControles(false);
        tela.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>() {
            private Exception exception = null;

            @Override
            protected Void doInBackground() throws Exception {
                //
                // Prepara o equipamento para a transferência dos bytes
                //
                try {
                    exibirSaida(String.format(R.get("telaupdatecan.update.iniciandoprocessoatualizacao"),
                            dispositivoAtualizando.getModuloCan().getNome(),
                            dispositivoAtualizando.getNumeroSerieFormatado()));

                    // Loads the firmware bytes and the flash address range for this module and its
                    // available version; a failure here is caught below and reported in done.
                    ArquivosFirmwareLoader loader = new ArquivosFirmwareLoader(dispositivoAtualizando.getModuloCan(),
                            dispositivoAtualizando.getVersaoDisponivel());
                    byte[] conteudo = loader.carregarConteudoCan();

                    int enderecoInicial = loader.getEnderecoInicial();
                    int enderecoFinal = loader.getEnderecoFinal();
                    int codigoProduto = dispositivoAtualizando.getModuloCan().getId();

                    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                    // Clears the communicator's buffers before the bootloader exchange starts.
                    comunicadorEcu.esvaziarBuffers();

                    exibirSaida(R.get("telaupdatecan.update.carregandomodoatualizacao"));
                    // Bootloader entry is skipped only when the device already reports bootloader
                    // 'S' and replicando 'V'; any other pair sends the entry command and waits for
                    // confirmation.
                    if (dispositivoAtualizando.getBootloader() != 'S'
                            || dispositivoAtualizando.getReplicando() != 'V') {
                        entrarEmBootloader(dispositivoAtualizando);
                    }
                    exibirSaida(R.get("telaupdatecan.update.modoatualizacaocarregado"));
                    // One second pause after the mode change, and another after the write, before
                    // the next command is sent.
                    Thread.sleep(1000);

                    exibirSaida(R.get("telaupdatecan.update.enviandofirmware"));
                    comunicadorEcu.redeCanGravarDadosMemoriaFlash(codigoProduto,
                            dispositivoAtualizando.getNumSerie(),
                            enderecoInicial,
                            enderecoFinal,
                            conteudo,
                            new ProgressoListener() {
								// Last percentage published; only changes are passed on, so many
								// callbacks with the same percentage cause at most one progress
								// bar update.
								private int progressoAnterior = 0;
								
                                @Override
                                public void registrarProgresso(double atual, double total, int progresso) {
                                	if (progresso != progressoAnterior) {
                                		progressoAnterior = progresso;
                                        publish(progresso);
                                    }
                                }
                            });
                    Thread.sleep(1000);

                    //
                    // Sair do modo de atualização
                    //	
                    sairDoBootloader(dispositivoAtualizando);
                    exibirSaida(R.get("telaupdatecan.update.dispositivoatualizadosucesso"));
                    exibirSaida("");
                } catch (Exception e) {
                    exception = e;
                }

                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Several published values may arrive in one batch; only the last, the most recent
                // percentage, is shown.
                progressBar.setValue(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // Runs on the event thread after success or failure alike, re-enabling the
                // controls and restoring the cursor.
                habilitarControles(true);
                tela.setCursor(Cursor.getDefaultCursor());

                if (exception != null) {
                    exception.printStackTrace();
                    // Logs the class name and the message, with empty text when the message is
                    // null, and then also writes the exception to the error log.
                    exibirSaida(String.format("INFORMATION: [%s] %s\n\n\n",
                            exception.getClass().getSimpleName(),
                            exception.getMessage() != null ? exception.getMessage() : ""));
                    TrataErro.gravarLog(exception);

                    JOptionPane.showMessageDialog(tela,
                            R.get("telaupdatecan.update.msgerro"),
                            R.get("msg.atencao"),
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(tela,
                            R.get("telaupdatecan.update.msgatualizadosucesso"),
                            R.get("telaupdatecan.update.msgatualizadosucesso.title"),
                            JOptionPane.INFORMATION_MESSAGE);
                }

                // Searches the bus again after every attempt, so the table shows the versions and
                // modes the devices now report.
                localizarDispositivos();
            }
        };
        worker.execute();
    }

    /**
     * Sends the bootloader entry command and then polls the device up to four times, 500 ms apart,
     * until it reports bootloader 'S' and replicando 'V'; a fourth failed check throws.
     */
    private void entrarEmBootloader(DispositivoRedeCan dispositivo) throws Exception {
        int codigoProduto = dispositivo.getModuloCan().getId();
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        comunicadorEcu.redeCanEntrarBootloader(codigoProduto, dispositivo.getNumSerie());

        // Verifica novamente o estado do dispositivo
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(500);
            DispositivoRedeCan disp = comunicadorEcu.redeCanIdentificarDispositivo(codigoProduto, dispositivo.getNumSerie());
            // Not in bootloader yet: the loop tries again, or throws once the fourth poll still
            // fails.
            if (disp.getBootloader() != 'S') {
                if (i == 4) {
                    throw new Exception(R.get("telaupdatecan.msgerroentrarbootloader"));
                } else {
                    continue;
                }
            }

            // If the device is in bootloader but not reporting 'V', the entry command is resent
            // and polling continues within the same four attempts.
            if (disp.getReplicando() != 'V') {
                if (i == 4) {
                    throw new Exception(R.get("telaupdatecan.msgerroentrarbootloader"));
                }
                comunicadorEcu.redeCanEntrarBootloader(codigoProduto, dispositivo.getNumSerie());
                continue;
            }

            // The confirmed state replaces the row's data on the event thread before the flash
            // write starts.
            SwingUtilities.invokeAndWait(() -> adicionarDispositivo(disp));
            break;
        }
    }

    /**
     * Sends the exit command without reading the device back; the row is marked 'N' locally, and
     * the search started in done reads the real state.
     */
    private void sairDoBootloader(DispositivoRedeCan dispositivo) throws Exception {
        int codigoProduto = dispositivo.getModuloCan().getId();
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        comunicadorEcu.redeCanSairBootloader(codigoProduto, dispositivo.getNumSerie());
        dispositivo.setBootloader('N');
        SwingUtilities.invokeAndWait(() -> adicionarDispositivo(dispositivo));
    }

    /**
     * Fecha a tela, removendo o listener criado
     */
    private void fechar() {
        // Removing the listener here covers ESC and the paths that hide the dialog from code,
        // which do not go through windowClosing.
        ComunicadorEcu.getCurrentInstance().getListeners().remove(listener);
        tela.setVisible(false);
    }
}
