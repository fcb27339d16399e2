/*
 * Shows a modal progress dialog while a background thread downloads, one at a time, each manual
 * that ManuaisLoader has flagged, replacing its local PDF and recording its URL in the saved
 * configuration. The constructor builds the dialog, starts the worker thread, then blocks in
 * setVisible until fechar hides the dialog. For each manual the thread creates a
 * VersaoDownloadTask, starts it and polls emExecucao until the task's completion callback clears
 * it; that callback also sets repetirDownload or executouDonwload. Cancelar, reachable from the
 * button, Escape and window close, sets downloadCancelado, cancels the current task and hides the
 * dialog.
 */
package br.com.galnotix.ecumanager.gui.manuais.download;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.download.VersaoDownloadTask;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.manuais.ManuaisEnum;
import br.com.galnotix.ecumanager.gui.manuais.loader.ManuaisLoader;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class TelaManualDownload {

    private JDialog tela;
    private JProgressBar progressBar;
    private VersaoDownloadTask downloadTask;
    private JLabel lblDadosDownload;
    /**
     * True only after the manual currently being processed was moved into place and registered;
     * reset to false before each manual starts.
     */
    private boolean executouDonwload;
    /**
     * Busy flag for the worker's polling loop: set before a task starts and cleared by its
     * completion callback.
     */
    private boolean emExecucao;
    /**
     * Set by cancelar; checked by the background thread before each manual starts.
     */
    private volatile boolean downloadCancelado;
    /**
     * Set by the completion callback when the user asks to retry; handled by the background thread.
     */
    private volatile boolean repetirDownload;

    public TelaManualDownload(Frame parent) {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        String titulo = "Download dos manuais";
        this.tela = new JDialog(parent);
        this.tela.setTitle(titulo);
        this.tela.add(builder.getPanel());
        this.tela.setModal(true);
        this.tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.tela.setResizable(false);
        this.tela.pack();
        this.tela.setLocationRelativeTo(parent);
        this.tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // After a successful manual the window just closes (dispose) without cancelling,
                // so the worker thread keeps going through the remaining manuals.
                if (executouDonwload) {
                    return;
                }
                cancelar();
            }
        });
        tratarEscFechar();
        // The worker must start before setVisible, because on a modal dialog that call blocks the
        // constructor until the dialog is hidden.
        new Thread(() -> {
            try {
                executarDownload();
            } catch (Exception e) {
                TrataErro.tratar(e);
                // Any exception escaping the loop is reported and the dialog hidden, which lets
                // the constructor return.
                fechar();
            }
        }).start();
        this.tela.setVisible(true);    
    }

    private void tratarEscFechar() {
        // Escape anywhere in the focused window triggers the same cancel path as the button.
        this.tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        this.tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancelar();
                }
            }
        );
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/update.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel("Executando download dos manuais");
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:300dlu:grow, 4dlu, pref", "fill:pref, 4dlu, pref"));
        builder.append(criarProgressBar(), criarBotaoCancelar());
        builder.nextRow();
        builder.append(criarLabelDados(), 3);
        builder.border(Borders.DIALOG);
        return builder.getPanel();        
    }

        
    private JProgressBar criarProgressBar() {
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        return progressBar;
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton("Cancelar");
        botao.setMnemonic('C');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener((e) -> cancelar());
        return botao;
    }

    private JLabel criarLabelDados() {
        lblDadosDownload = new JLabel("Preparando...");
        return lblDadosDownload;
    }

    private void executarDownload() throws IOException {
        ManuaisLoader loader = ManuaisLoader.getInstance();
        File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalManuais();
        for (ManuaisEnum manual : ManuaisEnum.values()) {
            if (downloadCancelado) {
                break;
            }
            if (!loader.baixarManual(manual)) {
                continue;
            }
            // Resetting these before execute makes the wait loop block and keeps the flags about
            // this manual only.
            emExecucao = true;
            repetirDownload = false;
            executouDonwload = false;
            String url = loader.getUrl(manual);
            downloadTask = new VersaoDownloadTask(url, dir) {
                @Override
                public void processoFinalizado(boolean cancelado, Exception erro) {
                    try {
                        // A cancel only releases the wait loop; emExecucao is cleared here because
                        // the return skips the last line of the callback.
                        if (cancelado) {
                            emExecucao = false;
                            return;
                        }
                        if (erro != null) {
                            int resp = JOptionPane.showConfirmDialog(tela, "Não foi possível efetuar o download.\nVerifique a sua comunicação com a internet.\nTentar novamente?", "Atenção", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                            // Yes asks the worker to restart; no goes through cancelar, which
                            // stops the loop and hides the dialog.
                            if (resp == JOptionPane.YES_OPTION) {
                                repetirDownload = true;
                            }
                            else {
                                cancelar();
                            }
                        }
                        else {
                            File arq = loader.getArquivo(manual);
                            if (arq.exists()) {
                                // The old PDF is deleted first because Files.move without options
                                // fails when the target already exists.
                                if (!arq.delete()) {
                                    throw new IOException("Não foi possivel excluir o arquivo " + arq.getAbsolutePath());
                                }    
                            }
                            Files.move(getArquivoDownload().toPath(), arq.toPath());
                            // Saving this manual's URL lets the next verificarAtualizacoes skip it
                            // while the resolved URL is unchanged and the PDF exists.
                            loader.registrarDonwloadConfiguracao(manual);
                            executouDonwload = true;
                        }
                    }
                    catch(Exception e) {
                        // Any failure while moving or registering is shown and cancels the
                        // remaining manuals.
                        TrataErro.tratar(tela, e);
                        cancelar();
                        emExecucao = false;
                    }    
                    emExecucao = false;
                }

                @Override
                public void informarDadosDownlaod(String nomeArquivo, int tamanhoBytes) {
                    // Example: 3,145,728 bytes gives 3145728 / 1024 / 1024 = 3.00, shown as
                    // 3.00MB.
                    double tamanhoEmMB = tamanhoBytes / 1024.0 / 1024.0;
                    String dados = String.format("Arquivo: %s - Tamanho: %.2fMB", nomeArquivo, tamanhoEmMB);
                    // The label is updated through invokeLater so the change runs on the Swing
                    // event thread.
                    SwingUtilities.invokeLater(() -> lblDadosDownload.setText(dados));
                }
            };
            downloadTask.addPropertyChangeListener((evt) -> {
                if (evt.getPropertyName().equals("progress")) {
                    // Progress values go straight into the bar, whose range was set to 0-100 in
                    // criarProgressBar.
                    int progress = (int) evt.getNewValue();
                    progressBar.setValue(progress);
                }
            });
            downloadTask.execute();
            // Polls every 100 ms so manuals download strictly one after another; an interrupt is
            // only printed and polling continues.
            while(emExecucao) {
                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }    
            // A retry restarts the whole loop from the first manual, so every still-flagged manual
            // is fetched again; returning keeps this call from showing the message and hiding the
            // dialog a second time.
            if (repetirDownload) {
                executarDownload();
                return;
            }
            // A cancelled task ends the loop at once; downloadCancelado would also stop it at the
            // next manual.
            if (downloadTask.isCancelled()) {
                break;
            }    
        }
        // The message depends only on the last manual attempted, because executouDonwload is reset
        // for each one.
        if (executouDonwload)
            JOptionPane.showMessageDialog(tela, "Dowload dos manuais efetuados com sucesso!", "Sucesso!", JOptionPane.INFORMATION_MESSAGE);
        fechar();
    }

    private void cancelar() {
        // Interrupts the running task, if one has been created, and stops the remaining manuals.
        downloadCancelado = true;
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        fechar();
    }

    private void fechar() {
        // Hiding the modal dialog, not disposing it, returns control from setVisible in the
        // constructor; this is reached from both the worker thread and Swing listeners.
        this.tela.setVisible(false);
    }

}
