/*
 * Runs a modal dialog from which the user backs up, restores or factory-resets the connected ECU.
 * The constructor builds a header and a data panel holding the ECU model and serial labels, three
 * action buttons and a progress bar. It then registers a ComunicadorEcuListener that refreshes
 * those labels and the button state on ECU connect and disconnect, and shows the dialog. Backup
 * and restore run on plain threads that post percentages to the progress bar through invokeLater,
 * while reset runs in a SwingWorker. While an operation runs, the buttons are disabled and the
 * window-close button does nothing, and a finally block or done() turns both back.
 */
package br.com.galnotix.ecumanager.gui.principal.backup;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioConteudo;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.backup.BackupEcu;
import br.com.galnotix.ecumanager.mapa.backup.BackupListener;
import br.com.galnotix.ecumanager.mapa.backup.DadosBackupEcu;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Lives only as long as its dialog: the constructor does not return until the modal dialog is
 * hidden or disposed, so callers just instantiate it.
 */
public class TelaOpcaoBackupRestore {

    /**
     * Its default close operation is switched to DO_NOTHING_ON_CLOSE while an operation runs and
     * back to DISPOSE_ON_CLOSE afterwards.
     */
    private JDialog tela;

    private JButton botaoBackup;

    private JButton botaoRestore;

    private JButton botaoReset;

    private JLabel lblModeloEcu;

    private JLabel lblNumeroSerie;

    private JProgressBar progressBar;

    /**
     * Set true inside the backup and restore threads and cleared in every finally/done path;
     * fechar() reads it to ignore ESC while an operation is in progress.
     */
    private boolean isEmProcessamento;

    /**
     * Kept in a field so the same instance can be removed from the communicator's listener list by
     * fechar() or by the windowClosed handler.
     */
    private ComunicadorEcuListener eventoDispositivo;

    /**
     * Panels are built before the listener is registered because criarPanelDados assigns the label
     * and button fields that the listener and habilitarBotoes dereference.
     */
    public TelaOpcaoBackupRestore(Frame parent) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:pref:grow"));

        // Inicialmente criar paineis de cabecalho e dados
        builder.append(this.criarPanelCabecalho());
        builder.append(this.criarPanelDados());

        // Criar a tela de dialogo
        this.tela = new JDialog(parent);
        this.tela.add(builder.getPanel());
        this.tela.setTitle(R.get("telabackup.titulo"));
        // Closing with the window button disposes the dialog, which fires windowClosed and
        // unregisters the ECU listener.
        this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Being modal, the final setVisible(true) blocks here until the dialog is closed.
        this.tela.setModal(true);
        this.tela.setResizable(false);
        // pack() must come before setLocationRelativeTo so the final size is known when the dialog
        // is centred on the parent.
        this.tela.pack();
        this.tela.setLocationRelativeTo(parent);

        // Criar listener para eventos da ecu
        this.eventoDispositivo = new ComunicadorEcuListener() {
            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                // Events for any other connection type are ignored, leaving labels and buttons
                // unchanged.
                if (tipoConexaoEcu == TipoConexaoEcu.ECU) {
                    // Model and serial are re-read from the current communicator so the labels
                    // match the newly connected unit.
                    ComunicadorEcu comunicadorEcu = ComunicadorEcu
                            .getCurrentInstance();
                    lblModeloEcu.setText(comunicadorEcu.getModeloECU()
                            .getNome());
                    lblNumeroSerie.setText(comunicadorEcu.getNumSerieFormatado());
                    habilitarBotoes(true);
                }
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                if (tipoConexaoEcu == TipoConexaoEcu.ECU) {
                    // Labels fall back to "-" and the buttons are disabled until an ECU connects
                    // again.
                    lblModeloEcu.setText("-");
                    lblNumeroSerie.setText("-");
                    habilitarBotoes(false);
                }
            }
        };
        // The listener is registered only here. fechar() removes it on ESC, and the window
        // listener below removes it when the dialog is disposed.
        ComunicadorEcu.getCurrentInstance().getListeners()
                .add(this.eventoDispositivo);
        // windowClosed fires only after dispose; the ESC path hides the dialog instead, which is
        // why fechar() removes the listener on its own.
        this.tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
            }
        });

        // Tratar tecla ESC para fechar
        tratarEscFechar();

        // Exibir a tela
        this.tela.setVisible(true);
    }

    /**
     * Bound with WHEN_IN_FOCUSED_WINDOW so ESC reaches the action whichever button has focus; the
     * "Fechar" key links the input map entry to the action map entry.
     */
    private void tratarEscFechar() {
        this.tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        this.tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    /**
     * Icon and bold title sit side by side on a gray background; setOpaque(true) is what makes
     * that background actually paint.
     */
    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource(
                "/images/backup.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telabackup.cabecalho"));
        Font f = label.getFont();
        // f.BOLD is the static Font.BOLD constant reached through the instance; the original font
        // family is kept, at 16 points.
        label.setFont(new Font(f.getName(), f.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    /**
     * The order of the append calls fixes the on-screen order: ECU data, backup, restore, reset,
     * then the progress bar, inside a 9dlu border.
     */
    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref",
                "pref, 4dlu, pref, 9dlu, pref, 9dlu, pref, 4dlu, pref"));
        // Informacoes da ECU
        builder.append(this.criarPanelDadosEcu());
        builder.nextRow();
        // Criar os botoes de opcoes
        builder.append(this.criarBotaoBackup());
        builder.nextRow();
        builder.append(this.criarBotaoRestore());
        builder.nextRow();
        builder.append(this.criarBotaoReset());
        builder.nextRow();
        // Criar a barra de progressao
        builder.append(this.criarProgressBar());

        builder.border(Borders.DLU9);
        return builder.getPanel();
    }

    /**
     * Each append(String, Component) puts a caption and its value label on one line of the
     * two-column layout, so model and serial end up on separate lines.
     */
    private JPanel criarPanelDadosEcu() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, 4dlu, pref"));
        builder.append(R.get("telabackup.modeloecu") + ":",
                criarLabelModeloEcu());
        builder.append(R.get("telabackup.numeroserie") + ":",
                criarLabelNumSerie());
        return builder.getPanel();
    }

    /**
     * The label is stored in a field so the connection listener can overwrite its text later; the
     * initial text comes from the communicator at build time.
     */
    private JLabel criarLabelModeloEcu() {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        this.lblModeloEcu = new JLabel();
        this.lblModeloEcu.setText(comunicadorEcu.getModeloECU().getNome());
        return this.lblModeloEcu;
    }

    /**
     * Same pattern as the model label: stored for later updates, initialised from the current
     * communicator.
     */
    private JLabel criarLabelNumSerie() {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        this.lblNumeroSerie = new JLabel();
        this.lblNumeroSerie.setText(comunicadorEcu.getNumSerieFormatado());
        return this.lblNumeroSerie;
    }

    /**
     * Clicks and the mnemonic go through the action listener, while the key listener adds Enter as
     * a trigger and Down to move focus; being the first button it has no Up handling.
     */
    private JButton criarBotaoBackup() {
        JButton botao = new JButton(R.get("telabackup.botaobackup"));
        botao.setMnemonic(R.getChar("telabackup.botaobackup_key"));
        botao.setIcon(new ImageIcon(getClass().getResource(
                "/images/backup_arrow.png")));
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));
        // Both this listener and the Enter handler call executarBackup, which starts a worker only
        // after disabling the buttons.
        botao.addActionListener((e) -> this.executarBackup());
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        executarBackup();
                        break;
                    case KeyEvent.VK_DOWN:
                        FocusManager.getCurrentManager().focusNextComponent();
                        break;
                }
            }
        });
        this.botaoBackup = botao;
        return botao;
    }

    /**
     * Middle button, so the key listener handles both Up and Down to move focus to its neighbours,
     * plus Enter to start a restore.
     */
    private JButton criarBotaoRestore() {
        JButton botao = new JButton(R.get("telabackup.botaorestore"));
        botao.setMnemonic(R.getChar("telabackup.botaorestore_key"));
        botao.setIcon(new ImageIcon(getClass().getResource(
                "/images/restore_arrow.png")));
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));
        botao.addActionListener((e) -> this.executarRestore());
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        executarRestore();
                        break;
                    case KeyEvent.VK_UP:
                        FocusManager.getCurrentManager().focusPreviousComponent();
                        break;
                    case KeyEvent.VK_DOWN:
                        FocusManager.getCurrentManager().focusNextComponent();
                        break;
                }
            }
        });
        this.botaoRestore = botao;
        return botao;
    }

    /**
     * Enter goes to executarReset, which asks for two confirmations before anything is sent to the
     * ECU.
     */
    private JButton criarBotaoReset() {
        JButton botao = new JButton(R.get("telabackup.botaoreset"));
        botao.setMnemonic(R.getChar("telabackup.botaoreset_key"));
        botao.setIcon(new ImageIcon(getClass().getResource(
                "/images/reset_arrow.png")));
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));
        botao.addActionListener((e) -> this.executarReset());
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_ENTER:
                        executarReset();
                        break;
                    case KeyEvent.VK_UP:
                        FocusManager.getCurrentManager().focusPreviousComponent();
                        break;
                    case KeyEvent.VK_DOWN:
                        FocusManager.getCurrentManager().focusNextComponent();
                        break;
                }
            }
        });
        this.botaoReset = botao;
        return botao;
    }

    /**
     * Range 0–100 matches the percentages delivered by the backup and restore listeners; string
     * painting shows the value as a percentage text.
     */
    private JProgressBar criarProgressBar() {
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        this.progressBar = progressBar;
        return progressBar;
    }

    /**
     * Buttons and close behaviour are changed on the calling thread before the worker starts. The
     * worker reads the ECU, then asks where to save, writes the file and offers to email it. The
     * suggested name follows "<model> <serial> <yyyy-MM-dd>.bkpandoo".
     */
    private void executarBackup() {
        this.habilitarBotoes(false);
        // JFrame.DO_NOTHING_ON_CLOSE is the shared WindowConstants value, so it applies to the
        // JDialog as well; the window-close button stays inert until the finally block restores
        // DISPOSE_ON_CLOSE.
        this.tela.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Criar o processo para evitar que a tela congele
        Thread processo = new Thread(() -> {
            try {
                this.isEmProcessamento = true;

                // Conectar na ECU e criar o backup
                BackupEcu backupEcu = new BackupEcu();
                // Only progressoBackup is overridden; the callback arrives on the worker thread,
                // so the bar update is posted to the Swing event thread.
                backupEcu.setBackupListener(new BackupListener() {
                    @Override
                    public void progressoBackup(int porcentagem) {
                        SwingUtilities.invokeLater(() -> {
                            progressBar.setValue(porcentagem);
                        });
                    }
                });
                // The whole backup is read from the ECU into memory before any file is chosen;
                // cancelling the save dialog afterwards simply discards it.
                String conteudoBackup = backupEcu.executarBackup();

                // Definir o nome do arquivo sugestao
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String sugestaoNomeArq = String.format("%s %s %s.bkpandoo",
                        comunicadorEcu.getModeloECU().getNome(), comunicadorEcu
                                .getNumSerieFormatado(), dateFormat.format(new Date()));

                // Abrir caixa de dialogo para selecionar o arquivo para gravar o
                // backup
                JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao
                        .getCurrentInstance().getLocalBackup());
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileFilter(new FileNameExtensionFilter(R
                        .get("telabackup.filtrodlg") + " (*.bkpandoo)",
                        "bkpandoo"));
                // Pre-fills the name field with the suggestion inside the configured backup
                // folder.
                chooser.setSelectedFile(new File(sugestaoNomeArq));

                if (chooser.showSaveDialog(this.tela) == JFileChooser.APPROVE_OPTION) {
                    File arquivoSelecionado = chooser.getSelectedFile();
                    // Verificar se o arquivo nao possui a extensao e corrigir
                    if (!arquivoSelecionado.getName().endsWith(".bkpandoo")) {
                        arquivoSelecionado = new File(
                                arquivoSelecionado.getAbsolutePath()
                                        + ".bkpandoo");
                    }
                    // Verificar se o arquivo existe para pedir confirmar
                    if (arquivoSelecionado.exists()) {
                        int resp = JOptionPane.showConfirmDialog(this.tela,
                                R.get("telabackup.msgarquivoexiste"),
                                R.get("msg.atencao"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        // Returning inside the try still runs the finally block, so buttons, close
                        // behaviour and progress bar are restored and no file is written.
                        if (resp != JOptionPane.YES_OPTION) {
                            return;
                        }
                    }
                    // Gravar o arquivo
                    backupEcu.gravarBackup(conteudoBackup, arquivoSelecionado);

                    // Criar a mensagem de sucesso
                    JOptionPane.showMessageDialog(
                            this.tela,
                            String.format(
                                    R.get("telabakcup.msgbkpcriadosucesso"),
                                    arquivoSelecionado
                                            .getAbsolutePath()), R
                                    .get("telabakcup.msgbkpcriadosucesso.title"),
                            JOptionPane.INFORMATION_MESSAGE);

                    // Perguntar se deseja encaminhar o bakcup por email
                    int resp = JOptionPane.showConfirmDialog(this.tela,
                            R.get("telabakcup.msgbkenvioemail"),
                            R.get("telabakcup.msgbkenvioemail.title"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);
                    // On YES the email screen gets the saved file and a subject built as "<backup
                    // label> <model> <serial>".
                    if (resp == JOptionPane.YES_OPTION) {
                        // Abrir a tela para preencher os dados para envio
                        // por email
                        new TelaEnvioConteudo(this.tela, arquivoSelecionado,
                                String.format("%s %s %s",
                                        R.get("envioemail.backup"), comunicadorEcu
                                                .getModeloECU().getNome(),
                                        comunicadorEcu.getNumSerieFormatado()));
                    }
                }
            } catch (EcuException | IOException e) {
                // ECU and I/O failures go to the shared error handler with the dialog as parent.
                TrataErro.tratar(this.tela, e);
            } catch (Exception e) {
                // Any other exception shows the generic ECU error message and is written to the
                // log.
                JOptionPane.showMessageDialog(this.tela,
                        R.get("telabackup.msgerroecu"), R.get("msg.atencao"),
                        JOptionPane.INFORMATION_MESSAGE);
                TrataErro.gravarLog(e);
            } finally {
                // Runs on every exit path (success, cancel, early return or exception) and resets
                // the bar to 0 for the next run.
                this.habilitarBotoes(true);
                this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                this.progressBar.setValue(0);
                this.isEmProcessamento = false;
            }
        });
        processo.start();
    }

    /**
     * Unlike backup, nothing touches the ECU until the user has picked a file and confirmed the
     * summary; cancelling at either dialog leaves the ECU unchanged.
     */
    private void executarRestore() {
        this.habilitarBotoes(false);
        this.tela.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        // Criar o processo para evitar que a tela congele
        Thread processo = new Thread(() -> {
            try {
                this.isEmProcessamento = true;
                BackupEcu backupEcu = new BackupEcu();
                // Only progressoRestore is overridden, since this BackupEcu instance is used
                // solely to load and restore.
                backupEcu.setBackupListener(new BackupListener() {
                    @Override
                    public void progressoRestore(int porcentagem) {
                        SwingUtilities.invokeLater(() -> {
                            progressBar.setValue(porcentagem);
                        });
                    }
                });

                // Abrir caixa de dialogo para selecionar o arquivo de
                // backup a restaurar
                JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao
                        .getCurrentInstance().getLocalBackup());
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setMultiSelectionEnabled(false);
                chooser.setFileFilter(new FileNameExtensionFilter(R
                        .get("telabackup.filtrodlg") + " (*.bkpandoo)",
                        "bkpandoo"));

                if (chooser.showOpenDialog(this.tela) == JFileChooser.APPROVE_OPTION) {
                    File arquivoSelecionado = chooser.getSelectedFile();

                    // Verificar se o arquivo nao possui a extensao e corrigir
                    if (!arquivoSelecionado.getName().endsWith(".bkpandoo")) {
                        arquivoSelecionado = new File(
                                arquivoSelecionado.getAbsolutePath()
                                        + ".bkpandoo");
                    }

                    // Carregar o conteudo do backup
                    DadosBackupEcu dadosBackupEcu = backupEcu
                            .carregarDadosBackup(arquivoSelecionado);

                    // Mostrar os dados e confirmar restore
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    // The summary reads exactly map names 0 through 4. With fewer than five names,
                    // get() throws IndexOutOfBoundsException, which lands in the generic Exception
                    // branch and is reported to the user.
                    String msg = String.format(
                            "%s\n\n%s:"
                                    + "\n  %s: %s\n  %s: %s\n  %s: %s"
                                    + "\n  %s: %s\n  %s:"
                                    + "\n    - %s\n    - %s\n    - %s\n    - %s\n    - %s\n",
                            // Grupos
                            R.get("telabackup.msgconfirmarestore"),
                            R.get("telabackup.dadosarquivo"),
                            // Dados ECU
                            R.get("telabackup.modeloecu"),
                            dadosBackupEcu.getModeloECU().getNome(),
                            R.get("telabackup.numeroserie"),
                            dadosBackupEcu.getNumSerie(),
                            // Dados backup
                            R.get("telabackup.databackup"),
                            dateFormat.format(dadosBackupEcu.getData()),
                            R.get("telabackup.nomemodulo"),
                            dadosBackupEcu.getNomeModulo(), R.get("telabackup.mapaexistentes"),
                            // Dados Mapa
                            dadosBackupEcu.getNomesMapa().get(0), dadosBackupEcu.getNomesMapa()
                                    .get(1), dadosBackupEcu.getNomesMapa().get(2),
                            dadosBackupEcu.getNomesMapa().get(3), dadosBackupEcu.getNomesMapa()
                                    .get(4));
                    // The summary shows the file's model, serial, backup date as dd/MM/yyyy HH:mm,
                    // module name and map names; only YES proceeds, while NO or closing the prompt
                    // skips the restore.
                    int resp = JOptionPane.showConfirmDialog(this.tela, msg,
                            R.get("telabackup.msgconfirmarestore.title"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE);

                    // Confirmou restore, realizar processo
                    if (resp == JOptionPane.YES_OPTION) {
                        // Sends the loaded data to the ECU; progress arrives through
                        // progressoRestore while this call runs.
                        backupEcu.restaurarBackup(dadosBackupEcu);
                        // Criar a mensagem de sucesso
                        JOptionPane.showMessageDialog(this.tela,
                                R.get("telabackup.msgrestoreenviado"),
                                R.get("telabackup.msgconfirmarestore.title"),
                                JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            } catch (EcuException | IOException e) {
                // Covers failures from loading the file as well as from talking to the ECU.
                TrataErro.tratar(this.tela, e);
            } catch (Exception e) {
                // Also catches the IndexOutOfBoundsException raised while building the summary.
                JOptionPane.showMessageDialog(this.tela,
                        R.get("telabackup.msgerroecu"), R.get("msg.atencao"),
                        JOptionPane.INFORMATION_MESSAGE);
                TrataErro.gravarLog(e);
            } finally {
                // Same cleanup as backup, run whether the user cancelled, confirmed or hit an
                // error.
                this.habilitarBotoes(true);
                this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                this.progressBar.setValue(0);
                this.isEmProcessamento = false;
            }
        });
        processo.start();
    }

    /**
     * Both confirmations run on the calling thread before anything is disabled, so a NO or a
     * cancel on the warning leaves the dialog untouched. Two confirmations are needed, the YES
     * here and a true from TelaAvisoReset.abrir().
     */
    private void executarReset() {
        // Confirmar opcao
        int resp = JOptionPane.showConfirmDialog(this.tela,
                R.get("telabackup.msgconfirmareset"),
                R.get("telabackup.msgconfirmareset.title"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (resp == JOptionPane.YES_OPTION) {
            // Exibir tela de aviso, cancelar caso o usuario cancele no aviso
            TelaAvisoReset telaAviso = new TelaAvisoReset(this.tela);
            // A false return means the user backed out of the warning, so the method returns with
            // the buttons and close behaviour as they were.
            if (!telaAviso.abrir())
                return;

            this.habilitarBotoes(false);
            this.tela.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

            // doInBackground runs off the event thread; done() runs on it, so the dialogs and
            // button updates in done() happen on the Swing thread.
            SwingWorker<Void, Void> processo = new SwingWorker<Void, Void>() {
                protected Void doInBackground() throws Exception {
                    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                    comunicadorEcu.resetDeFabrica();
                    return null;
                }

                // Shows either the success message or the error report, then always restores the
                // buttons and close behaviour.
                protected void done() {
                    try {
                        // Capturar a excecao emitida pelo Worker
                        get();
                        // Criar a mensagem de sucesso
                        JOptionPane.showMessageDialog(tela,
                                R.get("telabackup.msgresetenviado"),
                                R.get("telabackup.msgconfirmareset.title"),
                                JOptionPane.INFORMATION_MESSAGE);
                    } catch (Exception e) {
                        // get() wraps any exception from doInBackground in an ExecutionException,
                        // so the EcuException is found in getCause(); an interruption has no such
                        // cause and falls to the generic branch.
                        if (e.getCause() instanceof EcuException) {
                            TrataErro.tratar(tela, (Exception) e.getCause());
                        } else {
                            JOptionPane.showMessageDialog(tela,
                                    R.get("telabackup.msgerroecu"),
                                    R.get("msg.atencao"),
                                    JOptionPane.INFORMATION_MESSAGE);
                            TrataErro.gravarLog(e);
                        }
                    } finally {
                        habilitarBotoes(true);
                        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
                        // The reset reports no progress, but the bar is zeroed anyway so all three
                        // operations leave it in the same state.
                        progressBar.setValue(0);
                        isEmProcessamento = false;
                    }
                }
            };
            processo.execute();
        }
    }

    /**
     * Requests to enable are overridden while the main screen reports no ECU connection. For
     * example, if the ECU disconnects mid-backup, the finally block's habilitarBotoes(true) still
     * leaves all three buttons disabled.
     */
    private void habilitarBotoes(boolean enable) {
        if (!TelaPrincipal.instance.isEcuConectada) {
            enable = false;
        }
        this.botaoBackup.setEnabled(enable);
        this.botaoRestore.setEnabled(enable);
        this.botaoReset.setEnabled(enable);
    }

    /**
     * Ignored while isEmProcessamento is set. Otherwise it hides the dialog rather than disposing
     * it, which ends the constructor's modal wait, and windowClosed does not fire. That is why the
     * listener is removed here explicitly.
     */
    private void fechar() {
        if (isEmProcessamento)
            return;
        ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
        this.tela.setVisible(false);
    }

}
