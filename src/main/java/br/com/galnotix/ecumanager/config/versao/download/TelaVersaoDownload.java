/*
 * Runs a modal progress dialog that downloads one kind of update, chosen by TipoDownloadEnum, and
 * then verifies and installs it. The constructor builds the UI, starts the download task and only
 * then shows the dialog, which blocks the caller until the dialog is hidden. When the task ends,
 * processoFinalizado dispatches on tipo. The application update is checked against a SHA-1 from
 * VerificaVersao, launched through cmd.exe, and the process exits. Firmware packages are unzipped
 * into an extract folder, validated and copied into the firmware directory. Errors and corrupt
 * files offer a retry, which calls executarDownload again and replaces the task.
 */
package br.com.galnotix.ecumanager.config.versao.download;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.config.versao.VerificaVersao;
import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.config.versao.firmware.ValidaArquivosFirmware;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmwareCan;
import br.com.galnotix.ecumanager.ecu.exception.EcuArquivoCorrompidoException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.mapa.GeradorSHA1;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

public class TelaVersaoDownload {

    /**
     * Modal dialog; hiding it through fechar returns control from the constructor's setVisible
     * call.
     */
    private JDialog tela;
    private JProgressBar progressBar;
    /**
     * Replaced by each call to executarDownload, so retries and cancelar act on the latest task;
     * the handlers also read the downloaded file from it.
     */
    private VersaoDownloadTask downloadTask;
    private JLabel lblDadosDownload;

    /**
     * Set just before the installer is launched, so from then on closing the window no longer
     * cancels the task.
     */
    private boolean executouDonwload;

    /**
     * Selects titles, URL, save location and the post-download handler; it is set once in the
     * constructor.
     */
    private TipoDownloadEnum tipo;
    private VerificaVersao verificaVersao;

    public TelaVersaoDownload(Frame parent, VerificaVersao verificaVersao, TipoDownloadEnum tipo) {
        this.verificaVersao = verificaVersao;
        this.tipo = tipo;

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());

        String titulo = "";
        switch (tipo) {
            case ECU_MANAGER: {
                titulo = "Atualização";
                break;
            }
            case FIRMWARE: {
                titulo = "Definições de atualização de Firmware da ECU";
                break;
            }
            case FIRMWARE_CAN: {
                titulo = "Definições de atualização de Firmware dos Modulos CAN";
                break;
            }
        }

        tela = new JDialog(parent);
        tela.setTitle(titulo);
        tela.add(builder.getPanel());
        // Modal, so setVisible(true) at the end of the constructor blocks until fechar or a window
        // close hides the dialog.
        tela.setModal(true);
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        // Closing from the title bar cancels the running task, unless finalizaAtualizacao has
        // already set the flag.
        tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if (!executouDonwload) {
                    cancelar();
                }
            }
        });

        tratarEscFechar();

        // The task must start before setVisible, because setVisible blocks on a modal dialog and
        // nothing after it runs until the dialog closes; if starting fails, the error is reported
        // and the dialog is never shown.
        try {
            executarDownload();
        } catch (Exception e) {
            TrataErro.tratar(e);
            return;
        }

        tela.setVisible(true);
    }

    /**
     * Maps Escape anywhere in the focused dialog to cancelar, the same path as the Cancel button.
     */
    private void tratarEscFechar() {
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelar();
            }
        });
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/update.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        // Gray opaque band behind the white bold label built by criarLabelCabecalho.
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        String titulo = "";
        switch (tipo) {
            case ECU_MANAGER: {
                titulo = "Executando download da atualização";
                break;
            }
            case FIRMWARE: {
                titulo = "Executando download da atualização de Firmware do ECU";
                break;
            }
            case FIRMWARE_CAN: {
                titulo = "Executando download da atualização de Firmware dos Módulos CAN";
                break;
            }
        }
        JLabel label = new JLabel(titulo);
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    private JPanel criarPanelDados() {
        // Two columns: a growing 300dlu progress bar beside the Cancel button, and a second row
        // where the data label spans all three columns.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:300dlu:grow, 4dlu, pref", "fill:pref, 4dlu, pref"));

        builder.append(criarProgressBar(), criarBotaoCancelar());
        builder.nextRow();
        builder.append(criarLabelDados(), 3);

        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    private JProgressBar criarProgressBar() {
        // Range 0 to 100 matches the values the progress listener in executarDownload passes
        // straight through.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        return progressBar;
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton("Cancelar");
        botao.setMnemonic('C');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener(e -> cancelar());
        return botao;
    }

    private JLabel criarLabelDados() {
        // Placeholder until informarDadosDownlaod reports the file name and size.
        lblDadosDownload = new JLabel("Preparando...");
        return lblDadosDownload;
    }

    /**
     * Builds the file URL from the base string plus the name VerificaVersao supplies for tipo,
     * picks the local folder, then creates and starts a new task. Each retry calls it again,
     * replacing downloadTask.
     */
    private void executarDownload() throws IOException {
        String urlArquivo = "http://update.example/";
        File localSalvacao;
        switch (tipo) {
            case ECU_MANAGER: {
                if (verificaVersao.isAtualizarJvm()) {
                    urlArquivo += verificaVersao.getArquivoUpdateJvm();
                } else {
                    urlArquivo += verificaVersao.getArquivoUpdate();
                }

                //verificar windows 7
                if (VersaoControl.isRunWin7()) {
                    // Every ".exe" in the URL gets the suffix, e.g. "setup.exe" becomes
                    // "setup_win7.exe"; verificarSHA1Arquivo picks the matching Win7 hash.
                    urlArquivo = urlArquivo.replace(".exe", "_win7.exe");
                }

                localSalvacao = GerenciadorConfiguracao.getCurrentInstance().getLocalUpdate();
                break;
            }
            case FIRMWARE: {
                urlArquivo += verificaVersao.getVersaoFirmware().getNomeArquivoZip();
                // Both firmware kinds save into the same firmware folder and later extract into
                // its extract subfolder.
                localSalvacao = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
                break;
            }
            case FIRMWARE_CAN: {
                urlArquivo += verificaVersao.getVersaoFirmwareCan().getNomeArquivoZip();
                localSalvacao = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();

                break;
            }
            default:
                // Not reached with the three enum constants; it keeps localSalvacao definitely
                // assigned.
                localSalvacao = null;
        }

        downloadTask = new VersaoDownloadTask(urlArquivo, localSalvacao) {
            @Override
            public void processoFinalizado(boolean cancelado, Exception erro) {
                try {
                    //cancelou
                    if (cancelado) {
                        return;
                    }

                    //aconteceu erro
                    if (erro != null) {
                        int resp = JOptionPane.showConfirmDialog(tela, "Não foi possível efetuar o download das atualizações.\nVerifique a sua comunicação com a internet.\nTentar novamente?", "Atenção", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (resp == JOptionPane.YES_OPTION) {
                            // Starts a fresh task; this callback then returns, and the new task
                            // drives the still-open dialog.
                            executarDownload();
                        } else {
                            cancelar();
                        }
                    } else {
                        //término normal
                        switch (tipo) {
                            case ECU_MANAGER: {
                                processarFimDownlaodUpdateEcu();
                                break;
                            }
                            case FIRMWARE: {
                                processarFimDownlaodDefinicoesFirmware();
                                break;
                            }
                            case FIRMWARE_CAN: {
                                processarFimDownlaodDefinicoesFirmwareCan();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    TrataErro.tratar(tela, e);
                    cancelar();
                }
            }

            @Override
            public void informarDadosDownlaod(String nomeArquivo, int tamanhoBytes) {
                // Bytes to mebibytes, e.g. 5242880 bytes gives 5.00MB; the decimal separator
                // follows the default locale.
                double tamanhoEmMB = (double) tamanhoBytes / 1024 / 1024;
                String dados = String.format("Arquivo: %s - Tamanho: %.2fMB", nomeArquivo, tamanhoEmMB);
                // The label is updated on the Swing event thread, because this callback can be
                // invoked from outside it.
                SwingUtilities.invokeLater(() -> lblDadosDownload.setText(dados));
            }
        };

        downloadTask.addPropertyChangeListener(evt -> {
            // Only the progress property is handled; its integer value goes straight into the 0 to
            // 100 bar.
            if (evt.getPropertyName().equals("progress")) {
                int progress = (Integer) evt.getNewValue();
                progressBar.setValue(progress);
            }
        });

        downloadTask.execute();
    }

    /**
     * Unpacks the ECU firmware package, validates the expected files for the announced version,
     * and copies them into the firmware folder. A failed validation offers another download
     * instead of copying anything.
     */
    private void processarFimDownlaodDefinicoesFirmware() throws IOException, NoSuchAlgorithmException, EcuArquivoCorrompidoException {
        //extrair o zip
        File dirExtracao = new File(GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware(), "extract");

        //limpar o diretório
        if (dirExtracao.exists()) {
            // Only direct entries are deleted and File.delete results are not checked; listFiles
            // returns null when the folder cannot be listed, which the null check covers.
            File[] files = dirExtracao.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } else {
            dirExtracao.mkdirs();
        }

        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(downloadTask.getArquivoDownload()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File arquivoDestino = new File(dirExtracao, zipEntry.getName());
                //ignora entradas que apontam para fora do diretório de extração
                if (!arquivoDestino.getCanonicalPath().startsWith(dirExtracao.getCanonicalPath() + File.separator)) {
                    continue;
                }
                try (OutputStream outputStream = new FileOutputStream(arquivoDestino)) {
                    byte[] buffer = new byte[2048];
                    int bytesReads;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each entry gets its own file.
                    while ((bytesReads = zipInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesReads);
                    }
                }
            }
        }

        int versaoFirmware = verificaVersao.getVersaoFirmware().getVersaoFirmware();
        int versaoProImg = verificaVersao.getVersaoFirmware().getVersaoFirmware();
        // %03d zero-pads to three digits, e.g. version 7 gives galnotix_firm_fuel_007.bin; numbers
        // of three or more digits are written in full.
        File fileBinFuel = new File(dirExtracao, String.format("galnotix_firm_fuel_%03d.bin", versaoFirmware));
        File fileBinPower = new File(dirExtracao, String.format("galnotix_firm_power_%03d.bin", versaoFirmware));
        File fileBinPowerLcd = new File(dirExtracao, String.format("galnotix_firm_power_lcd_%03d.bin", versaoFirmware));
        File fileBinPro = new File(dirExtracao, String.format("galnotix_firm_pro_%03d.bin", versaoFirmware));
        File fileBinProP795 = new File(dirExtracao, String.format("galnotix_firm_pro_p795_%03d.bin", versaoFirmware));
        File fileBinProImg = new File(dirExtracao, String.format("galnotix_image_pro_%03d.bin", versaoProImg));

        File fileBinBox = new File(dirExtracao, String.format("galnotix_firm_box_%03d.bin", versaoProImg));
        File fileBinBoxP795 = new File(dirExtracao, String.format("galnotix_firm_box_p795_%03d.bin", versaoProImg));

        File fileBinMonitorCan = new File(dirExtracao, String.format("galnotix_firm_monitor_can_%03d.bin", versaoProImg));
        File fileBinMonitorCanP795 = new File(dirExtracao, String.format("galnotix_firm_monitor_can_p795_%03d.bin", versaoProImg));
        File fileBinMonitorCanImg = new File(dirExtracao, String.format("galnotix_image_monitor_can_%03d.bin", versaoProImg));

        // Release notes PDF; not passed to the validator, only copied if present.
        File fileNovidadesVersao = new File(dirExtracao, String.format("galnotix_inject_%03d.pdf", versaoFirmware));

        try {
            //validar arquivos
            ValidaArquivosFirmware validaArquivosFirmware = new ValidaArquivosFirmware(verificaVersao.getVersaoFirmware());
            // Throws EcuArquivoCorrompidoException when validation fails, which skips all copying
            // below and jumps to the retry prompt.
            validaArquivosFirmware.validarArquivosVersao(fileBinFuel, fileBinPower, fileBinPowerLcd, fileBinPro, fileBinProP795, fileBinProImg,
                    fileBinBox, fileBinBoxP795,
                    fileBinMonitorCan, fileBinMonitorCanP795, fileBinMonitorCanImg);

            File dirFirmware = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
            copiarArquvio(fileBinFuel, dirFirmware);
            copiarArquvio(fileBinPower, dirFirmware);
            copiarArquvio(fileBinPowerLcd, dirFirmware);
            copiarArquvio(fileBinPro, dirFirmware);
            copiarArquvio(fileBinProP795, dirFirmware);
            copiarArquvio(fileBinProImg, dirFirmware);

            copiarArquvio(fileBinBox, dirFirmware);
            copiarArquvio(fileBinBoxP795, dirFirmware);

            copiarArquvio(fileBinMonitorCan, dirFirmware);
            copiarArquvio(fileBinMonitorCanP795, dirFirmware);
            copiarArquvio(fileBinMonitorCanImg, dirFirmware);

            // copiarArquvio skips absent files, so this text file and the PDF are copied only when
            // the package includes them.
            copiarArquvio(new File(dirExtracao, "galnotix_firmware_new.txt"), dirFirmware);
            copiarArquvio(fileNovidadesVersao, dirFirmware);

            // The success message is suppressed for manual update checks; the dialog closes either
            // way.
            if (!verificaVersao.isAtualizacaoManual()) {
                JOptionPane.showMessageDialog(tela, "Definições de atualização de Firmware baixadas com sucesso!", "Sucesso!", JOptionPane.INFORMATION_MESSAGE);
            }
            fechar();
        } catch (EcuArquivoCorrompidoException erroCorrompido) {
            erroCorrompido.printStackTrace();
            // Accepting starts a new task while this dialog stays open; declining cancels and
            // hides it.
            int resp = JOptionPane.showConfirmDialog(tela, "O arquivo baixado está corrompido. Tentar novamente?", "Atenção", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.YES_OPTION) {
                executarDownload();
            } else {
                cancelar();
            }
        }
    }

    /**
     * Same extract, validate and copy flow as the ECU firmware handler, but each CAN module file
     * is named with its own version number from VersaoFirmwareCan.
     */
    private void processarFimDownlaodDefinicoesFirmwareCan() throws IOException, NoSuchAlgorithmException, EcuArquivoCorrompidoException {
        //extrair o zip
        File dirExtracao = new File(GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware(), "extract");

        //limpar o diretório
        if (dirExtracao.exists()) {
            File[] files = dirExtracao.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        } else {
            dirExtracao.mkdirs();
        }

        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(downloadTask.getArquivoDownload()))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                File arquivoDestino = new File(dirExtracao, zipEntry.getName());
                //ignora entradas que apontam para fora do diretório de extração
                if (!arquivoDestino.getCanonicalPath().startsWith(dirExtracao.getCanonicalPath() + File.separator)) {
                    continue;
                }
                try (OutputStream outputStream = new FileOutputStream(arquivoDestino)) {
                    byte[] buffer = new byte[2048];
                    int bytesReads;
                    while ((bytesReads = zipInputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, bytesReads);
                    }
                }
            }
        }

        VersaoFirmwareCan versaoFirmwareCan = verificaVersao.getVersaoFirmwareCan();
        // E.g. an ETPS version of 12 gives galnotix_firm_etps_012.bin inside the extract folder.
        File fileBinEtps = new File(dirExtracao, String.format("galnotix_firm_etps_%03d.bin", versaoFirmwareCan.getVersaoEtps()));

        File fileBinWideband42 = new File(dirExtracao, String.format("galnotix_firm_wideband42_%03d.bin", versaoFirmwareCan.getVersaoWideband42()));
        File fileBinWideband49 = new File(dirExtracao, String.format("galnotix_firm_wideband49_%03d.bin", versaoFirmwareCan.getVersaoWideband49()));

        File fileBinPowerGrip = new File(dirExtracao, String.format("galnotix_firm_powergrip_%03d.bin", versaoFirmwareCan.getVersaoPowerGrip()));

        try {
            ValidaArquivosFirmware validaArquivosFirmware = new ValidaArquivosFirmware(versaoFirmwareCan);
            validaArquivosFirmware.validarArquivosVersao(fileBinEtps, fileBinWideband42, fileBinWideband49, fileBinPowerGrip, true);

            File dirFirmware = GerenciadorConfiguracao.getCurrentInstance().getLocalFirmware();
            copiarArquvio(fileBinEtps, dirFirmware);
            copiarArquvio(fileBinWideband42, dirFirmware);
            copiarArquvio(fileBinWideband49, dirFirmware);
            copiarArquvio(fileBinPowerGrip, dirFirmware);
            // Accessory description text, copied only if present in the package.
            copiarArquvio(new File(dirExtracao, "galnotix_firmware_acessorios.txt"), dirFirmware);

            if (!verificaVersao.isAtualizacaoManual()) {
                JOptionPane.showMessageDialog(tela, "Definições de atualização baixadas com sucesso!", "Sucesso!", JOptionPane.INFORMATION_MESSAGE);
            }
            fechar();
        } catch (EcuArquivoCorrompidoException erroCorrompido) {
            erroCorrompido.printStackTrace();
            int resp = JOptionPane.showConfirmDialog(tela, "O arquivo baixado está corrompido. Tentar novamente?", "Atenção", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.YES_OPTION) {
                executarDownload();
            } else {
                cancelar();
            }
        }
    }

    /**
     * Copies a file into dirDestino under the same name and does nothing when the source is
     * absent. The existing target is deleted first because Files.copy without options throws when
     * the target already exists.
     */
    private void copiarArquvio(File arquivoSource, File dirDestino) throws IOException {
        if (!arquivoSource.exists()) {
            return;
        }

        Path fileSource = FileSystems.getDefault().getPath(arquivoSource.getAbsolutePath());
        Path fileDestino = FileSystems.getDefault().getPath(new File(dirDestino, arquivoSource.getName()).getAbsolutePath());
        if (Files.exists(fileDestino)) {
            Files.delete(fileDestino);
        }
        Files.copy(fileSource, fileDestino);
    }

    /**
     * Launches the installer only when the SHA-1 matches; otherwise offers a fresh download or
     * cancels.
     */
    private void processarFimDownlaodUpdateEcu() throws IOException, NoSuchAlgorithmException {
        //verificar se o arquivo está correto através do SHA1
        if (verificarSHA1Arquivo()) {
            finalizaAtualizacao();
        } else {
            //arquivo corrompido
            int resp = JOptionPane.showConfirmDialog(tela, "O arquivo baixado está corrompido. Tentar novamente?", "Atenção", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (resp == JOptionPane.YES_OPTION) {
                executarDownload();
            } else {
                cancelar();
            }
        }
    }

    private boolean verificarSHA1Arquivo() throws IOException, NoSuchAlgorithmException {
        // Chosen from the same two conditions executarDownload used for the URL, JVM bundle or not
        // and Windows 7 or not, so the hash corresponds to the file actually fetched.
        String sha1Server;
        //identificar se é para atualiza a JVM
        if (verificaVersao.isAtualizarJvm()) {
            //identificar se o S.O. é o Windows 7
            if (VersaoControl.isRunWin7()) {
                sha1Server = verificaVersao.getSha1ArquivoUpdateJvmWin7();
            } else {
                sha1Server = verificaVersao.getSha1ArquivoUpdateJvm();
            }
        } else {
            //identificar se o S.O. é o Windows 7
            if (VersaoControl.isRunWin7()) {
                sha1Server = verificaVersao.getSha1ArquivoUpdateWin7();
            } else {
                sha1Server = verificaVersao.getSha1ArquivoUpdate();
            }
        }

        String sha1Arquivo = GeradorSHA1.getSHA1FromFile(downloadTask.getArquivoDownload());
        // String.equals is case-sensitive, so the server hash and GeradorSHA1 must use the same
        // hex letter case.
        return sha1Arquivo.equals(sha1Server);
    }

    /**
     * Sets the flag so a window close no longer cancels, starts the installer through cmd.exe /C
     * without waiting for it, then ends this application. If launching fails, the error is
     * reported and the dialog cancelled instead of exiting.
     */
    private void finalizaAtualizacao() {
        executouDonwload = true;
        try {
            //executa o instalador baixado
            ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/C", downloadTask.getArquivoDownload().getAbsolutePath());
            builder.start();
        } catch (Exception e) {
            TrataErro.tratar(e);
            cancelar();
            return;
        }
        System.exit(0);
    }

    private void cancelar() {
        // Passing true allows the task to be interrupted if it is still running; also reached
        // after the task has finished, from the retry prompts.
        downloadTask.cancel(true);
        fechar();
    }

    private void fechar() {
        // Only hides the dialog; because it is modal, this releases the constructor's blocked
        // setVisible call.
        tela.setVisible(false);
    }
}
