/*
 * Shows a modal dialog that flashes an ECU with a chosen firmware version, and for some models it
 * also loads an image bank first. The constructor builds the form, registers a
 * ComunicadorEcuListener that refills the device fields on each connect or disconnect, and then
 * blocks in setVisible until the dialog is hidden. Clicking the update button runs atualizar on a
 * new thread. That method may toggle DTC mode and load the image bank, then waits for bootloader
 * mode, erases and writes flash, and checks the checksum. The worker thread posts text through
 * exibirSaida, and the shared flag emProcessamento stops Esc and listener events from resetting
 * the UI while an update runs.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.versao.firmware.ArquivosFirmwareLoader;
import br.com.galnotix.ecumanager.config.versao.firmware.VersaoFirmware;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuBootloaderIdentificacao;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuErrorResultException;
import br.com.galnotix.ecumanager.ecu.usb.DispositivoUsb;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.ProgressoListener;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.AbstractAction;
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
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Each instance is one dialog: the constructor returns only after the modal dialog has been hidden
 * or disposed.
 */
public class TelaUpdateFirmware {

    /**
     * Created once in the constructor; used as the parent of every message box and as the target
     * of fechar.
     */
    private JDialog tela;

    /**
     * Lowest ECU software version for which the DTC-mode checkbox is offered and atualizar tries
     * to toggle DTC mode.
     */
    private static final int VERSAO_ECU_MODO_DTC = 31;

    /**
     * Label text used when the DTC option is unavailable or no device is connected; the localized
     * DTC_TEXTO_COM replaces it when the option applies.
     */
    private static final String DTC_TEXTO_SEM = "-            :";
    /**
     * Resolved once, when the class is loaded, so it uses whatever language R serves at that
     * moment.
     */
    private static final String DTC_TEXTO_COM = R.get("telaupdateecu.mododtc") + ":";

    private JLabel lblImagemEcu;
    private JLabel lblModeloEcu;
    private JLabel lblNumSerieEcu;
    private JLabel lblVersaoSoftwareEcu;
    private JLabel lblDataFabricacaoEcu;
    private JLabel lblUltimaAtualizacaoEcu;
    private JLabel lblModoDtcTexto;
    private JLabel lblModoDtc;
    private VersaoFirmware versaoFirmware;
    /**
     * True while atualizar runs: Esc is ignored, and habilitarControlesEcu leaves the button,
     * checkbox, log and progress bar alone, so a mid-update reconnect into bootloader cannot
     * re-enable them or clear the log.
     */
    private boolean emProcessamento;
    /**
     * Set by the update button before each run; atualizar clears it on its first exception and
     * calls itself once more, so every click gets at most two attempts.
     */
    private boolean primeiraTentativa;
    private JProgressBar progressBar;
    private JButton botaoNovidadesVersao;
    private JButton botaoAtualizar;
    private JCheckBox chkAtivarModoDtc;
    private JTextArea txtSaida;
    private ComunicadorEcu comunicadorEcu;
    private ComunicadorEcuListener eventoDispositivo;
    /**
     * Latest device identification, filled by the connection listener and re-read after flashing;
     * habilitarControlesEcu(true) and atualizar dereference it, so it must be set before they run.
     */
    private EcuBootloaderIdentificacao bootloaderId;
    /**
     * Small state machine for the hidden bootloader gesture on the ECU image: 0 idle, 1 after a
     * right click with count of five or more, 2 when a later such click is not a right click.
     */
    private int ativarBootloader;

    /**
     * The connection listener is registered before the current state is checked, so a connection
     * that happens between the two steps still reaches the form.
     */
    public TelaUpdateFirmware(final Frame parent, VersaoFirmware versaoFirmware) {
        comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        this.versaoFirmware = versaoFirmware;

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "pref, pref"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());

        tela = new JDialog(parent);
        tela.add(builder.getPanel());
        tela.setTitle(R.get("telaupdateecu.titulo"));
        tela.setModal(true);
        // atualizar switches this to DO_NOTHING_ON_CLOSE while flashing and its finally block
        // restores this value.
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Disposing the window removes the listener so a closed dialog no longer receives
                // connection events; fechar removes it too because it only hides the dialog.
                ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
            }
        });
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        calcularAlturaJanela();

        // configura o listener para checar mudanças no status de conexao da comunicacao
        eventoDispositivo = new ComunicadorEcuListener() {
            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                // In ECU mode the identification is requested through the running ECU; in
                // bootloader mode it is read directly after a 200 ms pause. An exception here is
                // only logged, and the fields keep their previous text.
                try {
                    switch (tipoConexaoEcu) {
                        case ECU:
                            bootloaderId = comunicadorEcu.getInformacaoBootloaderPelaEcu();
                            break;
                        case BOOTLOADER:
                            Thread.sleep(200);
                            bootloaderId = comunicadorEcu.getInformacaoBootloader();
                            break;
                    }
                    // Reached only after bootloaderId was assigned, which
                    // habilitarControlesEcu(true) requires.
                    habilitarControlesEcu(true);
                } catch (Exception ex) {
                    TrataErro.gravarLog(ex);
                }
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                // Clears every device field and disables the update button, whatever kind of
                // connection dropped.
                habilitarControlesEcu(false);
            }
        };

        // adiciona o listener e verifica se ha alguma ECU conectada
        ComunicadorEcu.getCurrentInstance().getListeners().add(eventoDispositivo);
        // Bootloader is checked first, so a device that reports both states is shown with its
        // bootloader identification.
        if (comunicadorEcu.isBootloaderConectado()) {
            eventoDispositivo.dispositivoConectado(TipoConexaoEcu.BOOTLOADER);
        } else if (comunicadorEcu.isEcuConectada()) {
            eventoDispositivo.dispositivoConectado(TipoConexaoEcu.ECU);
        } else {
            habilitarControlesEcu(false);
        }

        try {
            // The release notes button is enabled only when the notes PDF exists; a failure while
            // checking is printed and the button stays disabled.
            botaoNovidadesVersao.setEnabled(versaoFirmware.getArquivoAtualizacoesPdf().exists());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // trata o botão esc para fechar a janela
        tratarEscFechar();

        // Modal: the constructor blocks here until fechar hides the dialog or the user disposes
        // it.
        tela.setVisible(true);
    }

    private void calcularAlturaJanela() {
        tela.getWidth();
        tela.getHeight();

        GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    private void tratarEscFechar() {
        // Esc is bound at the root pane with WHEN_IN_FOCUSED_WINDOW so it works whichever child
        // has focus.
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // While an update runs, Esc does nothing, and the window close button is also
                // disabled by atualizar.
                if (!emProcessamento) {
                    fechar();
                }
            }
        });
    }

    /**
     * With true, fills the labels from bootloaderId and, if no update is running, resets the
     * controls; with false, puts placeholders in all fields and hides the DTC option.
     */
    private void habilitarControlesEcu(boolean habilitar) {
        if (habilitar) {
            lblModeloEcu.setText(bootloaderId.getModelo().getNome());
            lblNumSerieEcu.setText(bootloaderId.getNumSerie());

            // 0 and 255 are both treated as an unknown version, so only a dash is shown;
            // otherwise, for example, 131 is shown as "v" plus the formatted version.
            if (bootloaderId.getVersaoSoftware() > 0 && bootloaderId.getVersaoSoftware() != 255) {
                lblVersaoSoftwareEcu.setText("v" + bootloaderId.getVersaoSoftwareFormatado());
                lblImagemEcu.setText(String.format(R.get("telaupdateecu.firmwareatual"), bootloaderId.getVersaoSoftwareFormatado()));
            } else {
                lblImagemEcu.setText(" - ");
                lblVersaoSoftwareEcu.setText(" - ");
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            lblDataFabricacaoEcu.setText(dateFormat.format(bootloaderId.getDataFabricacao()));

            // The last-update date is shown only when it falls strictly between two fixed calendar
            // bounds (GregorianCalendar months are zero-based); any other value is shown as a
            // dash.
            if (bootloaderId.getUltimaAtualizacao().after(new GregorianCalendar(2013, 0, 1).getTime())
                    && bootloaderId.getUltimaAtualizacao().before(new GregorianCalendar(2023, 11, 31).getTime())) {
                lblUltimaAtualizacaoEcu.setText(dateFormat.format(bootloaderId.getUltimaAtualizacao()));
            } else {
                lblUltimaAtualizacaoEcu.setText(" - ");
            }

            // The current DTC state is shown only for a running ECU that is not a MONITOR_CAN; the
            // checkbox is preselected to match, so by default atualizar toggles nothing.
            if (!comunicadorEcu.isBootloaderConectado() && bootloaderId.getModelo() != ModeloECU.MONITOR_CAN) {
                if (comunicadorEcu.isModoDtc()) {
                    lblModoDtc.setText(R.get("telaupdateecu.ligado"));
                    chkAtivarModoDtc.setSelected(true);
                } else {
                    lblModoDtc.setText(R.get("telaupdateecu.desligado"));
                    chkAtivarModoDtc.setSelected(false);
                }
            } else {
                lblModoDtc.setText(" - ");
            }

            // getResource returns null for a missing image path, so the model's image must exist
            // on the classpath.
            lblImagemEcu.setIcon(new ImageIcon(getClass().getResource(bootloaderId.getModelo().getImagem())));

            // Skipped during an update so that the bootloader reconnection caused by atualizar
            // keeps the button disabled and the log intact.
            if (!emProcessamento) {
                // Blocks downgrades: if the offered firmware is 130 and the device reports 131,
                // the button is disabled. When the ECU version read by the communicator is 255,
                // the button stays enabled whatever the numbers.
                if (versaoFirmware.getVersaoFirmware() < bootloaderId.getVersaoSoftware() && comunicadorEcu.getVersaoSoftwareEcu() != 255) {
                    botaoAtualizar.setEnabled(false);
                } else {
                    botaoAtualizar.setEnabled(true);
                }

                // The option requires an ECU version of at least VERSAO_ECU_MODO_DTC, a running
                // ECU rather than bootloader, and a model other than MONITOR_CAN; when it is
                // hidden, the state label also falls back to a dash.
                boolean habilitarOpcaoModoDtc = bootloaderId.getVersaoSoftware() >= VERSAO_ECU_MODO_DTC
                        && !comunicadorEcu.isBootloaderConectado() && bootloaderId.getModelo() != ModeloECU.MONITOR_CAN;

                chkAtivarModoDtc.setEnabled(habilitarOpcaoModoDtc);
                chkAtivarModoDtc.setVisible(habilitarOpcaoModoDtc);
                if (habilitarOpcaoModoDtc) {
                    lblModoDtcTexto.setText(DTC_TEXTO_COM);
                } else {
                    lblModoDtcTexto.setText(DTC_TEXTO_SEM);
                    lblModoDtc.setText(" - ");
                }

                // A fresh identification starts with an empty log and a zero progress bar.
                txtSaida.setText("");
                progressBar.setValue(0);
            }
        } else {
            // The image label keeps its text slot for the disconnected message but loses its icon.
            lblModeloEcu.setText(" - ");
            lblNumSerieEcu.setText(" - ");
            lblVersaoSoftwareEcu.setText(" - ");
            lblDataFabricacaoEcu.setText(" - ");
            lblUltimaAtualizacaoEcu.setText(" - ");
            lblModoDtc.setText(" - ");
            lblModoDtcTexto.setText(DTC_TEXTO_SEM);
            lblImagemEcu.setText(R.get("telaupdateecu.dispositivodesconectado"));
            lblImagemEcu.setIcon(null);
            botaoAtualizar.setEnabled(false);
            chkAtivarModoDtc.setVisible(false);
        }
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/atualizar_ecu.png"))));
        builder.append(criarLabelCabecalho());

        // The header gets a 4-dlu border and a gray opaque background, so its white label stands
        // out.
        builder.border(Borders.DLU4);
        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telaupdateecu.cabecalho"));
        Font f = label.getFont();
        // Keeps the platform font family but forces bold at 16 points.
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    /**
     * One column, seven content rows separated by fixed gaps; each nextRow call advances the
     * builder before the next component is placed.
     */
    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
            "fill:pref:grow",
            "4dlu, pref, 4dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref")
        );

        builder.nextRow();
        builder.append(criarPanelImagens());

        builder.nextRow();
        builder.appendSeparator(R.get("telaupdateecu.dadosdispositivo"));

        builder.nextRow();
        builder.append(criarPanelDadosEcuEBotaoAtualizar());

        builder.nextRow();
        builder.append(criarPanelAviso());

        builder.nextRow();
        builder.appendSeparator(R.get("telaupdateecu.progressoatualizacao"));

        builder.nextRow();
        builder.append(criarPanelBarraProgresso());

        builder.nextRow();
        builder.append(new JScrollPane(criarCaixaSaida(), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));

        // Reuses the standard dialog insets but zeroes the top one, so this panel sits directly
        // under the header.
        Insets b = Borders.DIALOG.getBorderInsets(builder.getPanel());
        builder.border(new EmptyBorder(0, b.left, b.bottom, b.right));

        return builder.getPanel();
    }

    private JPanel criarPanelImagens() {
        // Firmware image, arrow and ECU image occupy the three columns; the two 130-dlu side
        // columns keep both images the same width.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("130dlu, 4dlu, fill:pref:grow, 4dlu, 130dlu"));
        builder.append(criarLabelImagemFirmware());
        builder.append(criarImgSeta());
        builder.append(criarLabelImagemEcu());
        builder.append(criarBotaoNovidadesVersao());
        return builder.getPanel();
    }

    private JLabel criarLabelImagemFirmware() {
        JLabel lbl = new JLabel();
        lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setIconTextGap(0);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setIcon(new ImageIcon(getClass().getResource("/images/binary.png")));
        lbl.setBorder(new EmptyBorder(0, 0, 0, 0));
        // The caption shows the offered firmware version formatted by formatarVersaoSoftware, for
        // example 131 as "1.31".
        lbl.setText(String.format(R.get("telaupdateecu.firmwaredisponivel"), formatarVersaoSoftware(versaoFirmware.getVersaoFirmware())));

        return lbl;
    }

    /**
     * The returned label is also stored in lblImagemEcu, where habilitarControlesEcu sets its icon
     * and caption.
     */
    private JLabel criarLabelImagemEcu() {
        JLabel lbl = new JLabel();
        lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
        lbl.setHorizontalTextPosition(SwingConstants.CENTER);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        lbl.setIconTextGap(0);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setBorder(new EmptyBorder(0, 0, 0, 0));

        lbl.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Any click with count under five resets the state, so the gesture needs two
                // separate clicks of count five or more: the first with the right button and the
                // next with a non-right button.
                if (e.getClickCount() >= 5) {
                    if (SwingUtilities.isRightMouseButton(e)) {
                        ativarBootloader = 1;
                    } else if (ativarBootloader == 1) {
                        ativarBootloader = 2;
                    } else {
                        ativarBootloader = 0;
                    }
                } else {
                    ativarBootloader = 0;
                }

                // The state is reset before the call, so a failing request still requires the
                // whole gesture again; nothing is sent if a bootloader is already connected.
                if (ativarBootloader == 2) {
                    ativarBootloader = 0;
                    try {
                        if (!comunicadorEcu.isBootloaderConectado()) {
                            comunicadorEcu.entrarEmBootloader();
                        }
                    } catch (Exception ex) {
                        TrataErro.tratar(tela, ex);
                    }
                }
            }
        });

        lblImagemEcu = lbl;

        return lbl;
    }

    /**
     * Disabled at creation; the constructor enables it only when the release notes PDF exists.
     */
    private JButton criarBotaoNovidadesVersao() {
        JButton botao = new JButton(R.get("telaupdateecu.botaonovidadesversao"));
        botao.setMnemonic(R.getChar("telaupdateecu.botaonovidadesversao_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/info_small.png")));
        botao.setEnabled(false);
        botao.setBounds(0, 0, 00, 0);

        botao.addActionListener(e -> {
            // The file is checked again at click time, and any failure opening the notes is only
            // logged.
            SwingUtilities.invokeLater(() -> {
                try {
                    File arq = versaoFirmware.getArquivoAtualizacoesPdf();
                    if (arq.exists()) {
                        new TelaNovidadesVersao(tela, R.get("telaupdateecu.novidadesversaoparam"), arq);
                    }
                } catch (Exception ex) {
                    TrataErro.gravarLog(ex);
                }
            });
        });

        botaoNovidadesVersao = botao;

        return botao;
    }

    private JButton criarBotaoReiniciarUsb() {
        JButton botao = new JButton("Reiniciar USB");
        botao.setBounds(0, 0, 00, 0);

        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(() -> {
                try {
                    ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                    DispositivoUsb disp = comunicadorEcu.getDispositivo();
                    if (disp != null && disp.isConectado()) {
                        disp.desconectar();
                    }
                } catch (Exception ex) {
                    TrataErro.tratar(ex);
                }
            });
        });

        return botao;
    }

    private JLabel criarImgSeta() {
        return new JLabel(new ImageIcon(getClass().getResource("/images/seta_direita.png")));
    }

    private JPanel criarPanelDadosEcuEBotaoAtualizar() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, fill:pref:grow, pref", "pref"));
        // Device fields sit on the left and the update button with the DTC checkbox on the right.
        builder.append(criarPanelDadosEcu(), criarPanelBotaoAtualizarECheckModoDtc());
        return builder.getPanel();
    }

    private JPanel criarPanelDadosEcu() {
        // Captions are right-aligned in a fixed 100-dlu column so the values line up.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:100dlu, 4dlu, pref"));
        builder.append(R.get("telaupdateecu.modelo") + ":", criarLabelModeloEcu());
        builder.append(R.get("telaupdateecu.numeroserie") + ":", criarLabelNumSerieEcu());
        builder.append(R.get("telaupdateecu.versaosoftware") + ":", criarLabelVersaoSoftwareEcu());
        builder.append(R.get("telaupdateecu.datafabricacao") + ":", criarLabelDataFabricacaoEcu());
        builder.append(R.get("telaupdateecu.dataultimaatualizacao") + ":", criarLabelUltimaAtualizacaoEcu());
        builder.append(criarLabelModoDtcTexto(), criarLabelModoDtc());
        return builder.getPanel();
    }

    private JLabel criarLabelModeloEcu() {
        JLabel lbl = new JLabel();
        lblModeloEcu = lbl;
        return lbl;
    }

    private JLabel criarLabelNumSerieEcu() {
        JLabel lbl = new JLabel();
        lblNumSerieEcu = lbl;
        return lbl;
    }

    private JLabel criarLabelVersaoSoftwareEcu() {
        JLabel lbl = new JLabel();
        lblVersaoSoftwareEcu = lbl;
        return lbl;
    }

    private JLabel criarLabelDataFabricacaoEcu() {
        JLabel lbl = new JLabel();
        lblDataFabricacaoEcu = lbl;
        return lbl;
    }

    private JLabel criarLabelUltimaAtualizacaoEcu() {
        JLabel lbl = new JLabel();
        lblUltimaAtualizacaoEcu = lbl;
        return lbl;
    }

    /**
     * Starts with the placeholder text; habilitarControlesEcu swaps in the localized caption when
     * the DTC option applies.
     */
    private JLabel criarLabelModoDtcTexto() {
        JLabel lbl = new JLabel(DTC_TEXTO_SEM);
        lblModoDtcTexto = lbl;
        return lbl;
    }

    private JLabel criarLabelModoDtc() {
        JLabel lbl = new JLabel();
        lblModoDtc = lbl;
        return lbl;
    }

    private JPanel criarPanelAviso() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(criarIconeAviso());
        builder.append(criarLabelAviso());

        // The warning icon and text are wrapped in a growing centered column so they stay centered
        // in the dialog's width.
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
        lbl.setText(R.get("telaupdateecu.aviso"));
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        return lbl;
    }

    private JPanel criarPanelBarraProgresso() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarBarraProgresso());
        return builder.getPanel();
    }

    private JProgressBar criarBarraProgresso() {
        // The range 0 to 100 matches the percentages atualizar writes; the image bank fills the
        // first half when it is loaded.
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        this.progressBar = progressBar;
        return progressBar;
    }

    private JTextArea criarCaixaSaida() {
        // Read-only and unfocusable, so it serves only as a log; lines are wrapped at word
        // boundaries.
        JTextArea txt = new JTextArea(6, 30);
        txt.setEditable(false);
        txt.setFocusable(false);
        txt.setLineWrap(true);
        txt.setWrapStyleWord(true);
        txtSaida = txt;
        return txt;
    }

    private JPanel criarPanelBotaoAtualizarECheckModoDtc() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
        builder.append(criarBotaoAtualizar());
        builder.append(criarCheckModoDtc());
        return builder.getPanel();
    }

    /**
     * The update work runs on its own thread so the event thread stays free to paint progress and
     * log lines.
     */
    private JButton criarBotaoAtualizar() {
        JButton botao = new JButton(R.get("telaupdateecu.botaoatualizar"));
        botao.setMnemonic(R.getChar("telaupdateecu.botaoatualizar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/update.png")));
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));

        botao.addActionListener(e -> {
            new Thread(() -> {
                // Each click starts with one retry available; atualizar consumes it on the first
                // exception.
                primeiraTentativa = true;
                SwingUtilities.invokeLater(() -> {
                    // Disabling the button and checkbox is posted to the event thread, so
                    // atualizar may start before the reset is painted.
                    botaoAtualizar.setEnabled(false);
                    chkAtivarModoDtc.setEnabled(false);
                    progressBar.setValue(0);
                    txtSaida.setText("");
                });

                atualizar();
            }).start();
        });

        botaoAtualizar = botao;

        return botao;
    }

    /**
     * Hidden until habilitarControlesEcu decides the DTC option applies.
     */
    private JCheckBox criarCheckModoDtc() {
        JCheckBox chk = new JCheckBox(R.get("telaupdateecu.ativarmododtc"));
        chk.setVisible(false);

        chk.addActionListener(e -> {
            // Only checking the box shows the explanatory message; unchecking it shows nothing.
            // The choice is applied only when atualizar runs.
            if (chk.isSelected()) {
                SwingUtilities.invokeLater(() -> {
                    JOptionPane.showMessageDialog(tela,
                            R.get("telaupdateecu.mododtc.msg1") + "\n\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg2") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg3") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg4") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg5") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg6") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg7") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg8") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg9") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg10") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg11") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg12") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg13") + ";\n"
                            + "- " + R.get("telaupdateecu.mododtc.msg14") + ".\n",
                            R.get("telaupdateecu.mododtc.title"), JOptionPane.INFORMATION_MESSAGE);
                });
            }
        });

        chkAtivarModoDtc = chk;

        return chk;
    }

    /**
     * Treats the integer as hundredths: 131 gives 1.31 and 5 gives 0.05. Locale.US forces a dot as
     * the decimal separator.
     */
    private String formatarVersaoSoftware(int versao) {
        double dblVersao = versao;
        dblVersao /= 100;
        DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        return format.format(dblVersao);
    }

    /**
     * Runs on a worker thread. It may toggle DTC mode and load the image bank while the ECU is
     * running, then enters bootloader, erases and writes flash, and compares the checksum. On
     * success it stores the version and closes the dialog. Any exception triggers one full retry
     * and then an error message.
     */
    private void atualizar() {
        try {
            emProcessamento = true;
            // The checkbox is read once at the start, so changing it during the update has no
            // effect on this run.
            final boolean modoDtc = chkAtivarModoDtc.isSelected();

            // Stops the close button from disposing the dialog during flashing; the finally block
            // restores disposal on every exit path.
            tela.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // Index 2 of the serial number array is passed with the model and firmware version to
            // select the firmware files.
            ArquivosFirmwareLoader loader = new ArquivosFirmwareLoader(
                    comunicadorEcu.getModeloECU(),
                    versaoFirmware.getVersaoFirmware(),
                    comunicadorEcu.getNumSerie()[2]);

            boolean carregouBancoImagens = false;

            exibirSaida(R.get("telaupdateecu.update.conectando"));

            if (comunicadorEcu.isEcuConectada()) {
                // ECUs below version 42 need user confirmation; choosing "no" or closing the
                // dialog returns without flashing, and both re-enable the controls here.
                if (comunicadorEcu.getVersaoSoftwareEcu() < 42) {
                    int resp = JOptionPane.showOptionDialog(TelaPrincipal.instance.getTela(),
                        R.get("telaupdateecu.update.msgatualizarpowergrip"),
                        R.get("msg.atencao"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        new String[] {
                            R.get("telaupdateecu.update.msgatualizarpowergrip.sim"),
                            R.get("telaupdateecu.update.msgatualizarpowergrip.nao")
                        },
                        R.get("telaupdateecu.update.msgatualizarpowergrip.nao"));

                    if (resp != JOptionPane.YES_OPTION) {
                        emProcessamento = false;
                        habilitarControlesEcu(true);
                        return;
                    }
                }

                //liga/desliga o modo DTC de acordo com a escolha do usuário
                if (comunicadorEcu.getVersaoSoftwareEcu() >= VERSAO_ECU_MODO_DTC && comunicadorEcu.isModoDtc() != modoDtc) {
                    exibirSaida((modoDtc ? R.get("telaupdateecu.update.ligando") : R.get("telaupdateecu.update.desligando"))
                            + " " + R.get("telaupdateecu.update.mododtc") + "...");
                    try {
                        // The 2-second pause after the toggle runs only if the command succeeds;
                        // other exception types skip the confirmation and go to the outer retry
                        // handler.
                        comunicadorEcu.habilitarDtc(modoDtc);
                        Thread.sleep(2000);
                    } catch (EcuErrorResultException ex) {
                        // If the ECU rejects the toggle, the user chooses: yes continues the
                        // update without the change, and no logs the error and restores the
                        // controls.
                        int resp = JOptionPane.showConfirmDialog(tela,
                                R.get("telaupdateecu.update.erromododtc"),
                                R.get("telaupdateecu.update.erromododtc.title"),
                                JOptionPane.YES_NO_OPTION);

                        if (resp != JOptionPane.YES_OPTION) {
                            exibirSaida(ex.getMessage());
                            emProcessamento = false;
                            habilitarControlesEcu(true);
                            return;
                        }
                    }
                }

                // The image bank is loaded only for PRO_INJECT and MONITOR_CAN, and only when the
                // device version is below the firmware's image version or equals the offered
                // firmware version.
                if ((bootloaderId.getModelo() == ModeloECU.PRO_INJECT || bootloaderId.getModelo() == ModeloECU.MONITOR_CAN)
                        && (bootloaderId.getVersaoSoftware() < versaoFirmware.getVersaoProImg()
                        || bootloaderId.getVersaoSoftware() == versaoFirmware.getVersaoFirmware())) {

                    //carrega o banco de imagens
                    exibirSaida(R.get("telaupdateecu.update.entrandobancoimagens"));

                    final byte[][] conteudoBancoImagens = loader.carregarImagemBD();
                    // The image files are read before the device enters image bank mode, so a
                    // missing file fails before the device's mode changes.
                    comunicadorEcu.entrarModoBancoImagem();

                    exibirSaida(R.get("telaupdateecu.update.bancoimagenscarregado"));
                    Thread.sleep(2000);

                    // Marca o bloco de inicialização
                    conteudoBancoImagens[0][0] = (byte) 0xFE;
                    conteudoBancoImagens[0][1] = (byte) 0xFE;
                    conteudoBancoImagens[0][2] = (byte) 0xFE;

                    try {

                        // The device's image-update flag stays set only for the page writes; the
                        // finally block clears it even if a write throws.
                        comunicadorEcu.getDispositivo().setUpdateImagens(true);

                        // Grava a página de inicialização
                        comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[0], 0);
                        // Page 0 is written first with its three leading bytes set to 0xFE; the
                        // same page is rewritten with 0xAA after all image pages are written.
                        Thread.sleep(1000);

                        // Total de páginas dos dois blocos de imagens
                        final int totalPaginasBancoImagens = 262 + (loader.getPaginaFinal() - 4090);
                        int progressoBancoImagens = 0;

                        // Grava o diretório de imagens
                        exibirSaida(R.get("telaupdateecu.update.enviandodiretorioimagens"));

                        // Pages 1 to 8 hold the image directory and are written in order before
                        // the menu block.
                        for (int pagina = 1; pagina <= 8; pagina++) {
                            comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[pagina], pagina);
                            // The percentage is halved because the image bank fills only the first
                            // half of the bar; integer division rounds down.
                            progressBar.setValue((++progressoBancoImagens * 100 / totalPaginasBancoImagens) / 2);
                        }

                        Thread.sleep(500);

                        // Grava o primeiro bloco (menu) de imagens
                        exibirSaida(R.get("telaupdateecu.update.enviandoimagensmenu"));

                        // The menu block runs from page 4090 through the loader's final page, both
                        // inclusive, so the array must reach that index.
                        for (int pagina = 4090; pagina <= loader.getPaginaFinal(); pagina++) {
                            comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[pagina], pagina);
                            progressBar.setValue((++progressoBancoImagens * 100 / totalPaginasBancoImagens) / 2);
                        }

                        Thread.sleep(500);

                        // Grava o bloco de atualização
                        conteudoBancoImagens[0][0] = (byte) 0xAA;
                        conteudoBancoImagens[0][1] = (byte) 0xAA;
                        conteudoBancoImagens[0][2] = (byte) 0xAA;

                        // Rewrites page 0 with its leading bytes set to 0xAA, once the directory
                        // and menu pages are written.
                        comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[0], 0);
                        Thread.sleep(5);

                        // Regrava a página 9 se a versão for inferior a 33 ou não informada (255)
                        if (bootloaderId.getVersaoSoftware() < 33 || bootloaderId.getVersaoSoftware() == 255) {
                            // Only for devices reporting a version below 33 or 255: page 9 is
                            // rewritten with its three leading bytes set to 0xFE.
                            Thread.sleep(500);
                            conteudoBancoImagens[9][0] = (byte) 0xFE;
                            conteudoBancoImagens[9][1] = (byte) 0xFE;
                            conteudoBancoImagens[9][2] = (byte) 0xFE;
                            comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[9], 9);
                        }

                        Thread.sleep(500);
                        comunicadorEcu.sairModoBancoImagem();
                    } finally {
                        comunicadorEcu.getDispositivo().setUpdateImagens(false);
                    }
                    Thread.sleep(500);

                    carregouBancoImagens = true;
                    // Marks the bank as loaded so the flash write maps its progress onto 50 to 100
                    // instead of 0 to 100.
                    progressBar.setValue(50);
                }
            }

            // Skipped when the device is already in bootloader, for example after the hidden
            // gesture on the ECU image.
            if (!comunicadorEcu.isBootloaderConectado()) {
                exibirSaida(R.get("telaupdateecu.update.entrandomodoatualizacao"));
                exibirSaida(R.get("telaupdateecu.update.observacaoaguarde"));
                Thread.sleep(500);

                // Buffers are emptied and the request is sent after pauses, then a further
                // 5-second wait before polling for the bootloader connection.
                comunicadorEcu.esvaziarBuffers();
                Thread.sleep(1000);
                comunicadorEcu.entrarEmBootloader();

                //loop para aguardar a ecu conectar em modo bootloader
                exibirSaida(R.get("telaupdateecu.update.carregandomodoatualizacao"));
                exibirSaida(R.get("telaupdateecu.update.drivertempoinstalacao"));
                if (bootloaderId.getModelo() == ModeloECU.PRO_INJECT || bootloaderId.getModelo() == ModeloECU.MONITOR_CAN) {
                    exibirSaida(R.get("telaupdateecu.update.telabranca"));
                }
                Thread.sleep(5000);

                int contadorBootloader = 0;
                while (!comunicadorEcu.isBootloaderConectado()) {
                    // The counter counts milliseconds, 1000 per one-second sleep, so the message
                    // appears after about ten minutes without a bootloader connection.
                    if (contadorBootloader > 600000) { //aguarda 10 minutos
                        JOptionPane.showMessageDialog(tela,
                                R.get("telaupdateecu.update.msgdrivernaoinstalado"),
                                R.get("msg.atencao"),
                                JOptionPane.INFORMATION_MESSAGE);

                        //se após instalar o driver não vier uma resposta, aborta a atualização
                        if (!comunicadorEcu.isBootloaderConectado()) {
                            // After the user dismisses the message, a still-missing bootloader
                            // ends the update; the finally block resets the busy flag and close
                            // behavior.
                            return;
                        }

                        break;
                    }
                    Thread.sleep(1000);
                    contadorBootloader += 1000;
                }
            }

            exibirSaida(R.get("telaupdateecu.update.modoatualizacaocarregado"));
            Thread.sleep(2000);

            exibirSaida(R.get("telaupdateecu.update.iniciandoprocessoatualizacao"));

            // The firmware content, start address and expected checksum are read once here and
            // used for the write and the final check.
            final byte[] dados = loader.carregarConteudo();
            final int enderecoInicial = loader.getEnderecoInicial();
            final long checksumConteudo = loader.getChecksum();

            exibirSaida(R.get("telaupdateecu.update.testandobootloader"));

            //testa a comunicação com o bootloader; falhas apenas são registradas em log
            try {
                comunicadorEcu.getInformacaoBootloader();
            } catch (Exception ex) {
                TrataErro.gravarLog(ex);
            }

            //aborta se o modelo conectado não corresponder ao do firmware carregado
            if (comunicadorEcu.getModeloECU() != loader.getModeloECU()) {
                exibirSaida(R.get("telaupdateecu.update.msgmantenha1moduloconectado.title"));
                exibirSaida(R.get("telaupdateecu.update.msgmantenha1moduloconectado1"));
                exibirSaida(R.get("telaupdateecu.update.msgmantenha1moduloconectado2"));
                // The update stops before anything is erased when the connected model differs from
                // the loader's model.
                JOptionPane.showMessageDialog(tela,
                        R.get("telaupdateecu.update.msgmantenha1moduloconectado1") + "\n"
                        + R.get("telaupdateecu.update.msgmantenha1moduloconectado2"),
                        R.get("telaupdateecu.update.msgmantenha1moduloconectado.title"),
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Thread.sleep(500);
            exibirSaida(R.get("telaupdateecu.update.preparandomemoria"));

            int tempoInstalacaoDriver = 0;
            boolean isInstalacaoDriver = true;
            // Erasing is retried every 5 seconds: failures at 0, 5, ..., 25 seconds are followed
            // by a pause, and a failure once 30 seconds have passed is rethrown, giving seven
            // attempts.
            while (isInstalacaoDriver) {
                try {
                    comunicadorEcu.apagarMemoriaFlashBootloader();
                    isInstalacaoDriver = false;
                } catch (Exception ex) {
                    // The rethrown exception reaches the outer handler, which may restart the
                    // whole update once.
                    if (tempoInstalacaoDriver >= 30000) {
                        exibirSaida(R.get("telaupdateecu.update.naohouverespotabootloader"));
                        throw ex;
                    } else {
                        Thread.sleep(5000);
                        tempoInstalacaoDriver += 5000;
                    }
                }
            }

            exibirSaida(R.get("telaupdateecu.update.memoriapreparada"));
            exibirSaida(R.get("telaupdateecu.update.iniciandoatualizacao"));

            if (bootloaderId.getModelo() == ModeloECU.PRO_INJECT || bootloaderId.getModelo() == ModeloECU.MONITOR_CAN) {
                exibirSaida(R.get("telaupdateecu.update.telabranca"));
            }
            Thread.sleep(2000);

            final boolean finalCarregouBancoImagens = carregouBancoImagens;

            // A 64-byte all-zero command is sent to the device, followed by a one-second pause,
            // before the flash write.
            comunicadorEcu.getDispositivo().enviarComando(new byte[64]);
            Thread.sleep(1000);
            // The write reports progress through this listener, which posts bar updates to the
            // event thread.
            comunicadorEcu.gravarDadosMemoriaFlashBootloader(enderecoInicial, dados, new ProgressoListener() {

                private int progressoAnterior = 0;

                @Override
                public void registrarProgresso(double atual, double total, int progresso) {
                    // A bar update is posted only when the integer percentage changes, which keeps
                    // the event queue from filling with repeated values.
                    if (progresso != progressoAnterior) {
                        progressoAnterior = progresso;
                        SwingUtilities.invokeLater(() -> {
                            int progressoVal;
                            if (finalCarregouBancoImagens) {
                                // With an image bank loaded, flash progress fills the upper half:
                                // 40 percent becomes 50 + 20 = 70.
                                progressoVal = 50 + (progresso / 2);
                            } else {
                                progressoVal = progresso;
                            }

                            progressBar.setValue(progressoVal);
                        });
                    }
                }
            });

            Thread.sleep(2000);
            comunicadorEcu.esvaziarBuffers();
            // Identification is read again after emptying buffers so that the master checksum
            // computed by the device can be checked.
            bootloaderId = comunicadorEcu.getInformacaoBootloader();

            // Success requires the device's master checksum to equal the loader's checksum
            // exactly.
            if (bootloaderId.getMasterChecksum() == checksumConteudo) {
                progressBar.setValue(100);
                exibirSaida(R.get("telaupdateecu.update.atualizacaofinalizada"));

                Thread.sleep(1000);
                exibirSaida(R.get("telaupdateecu.update.atualizandocodigoversao"));
                // The new version number and the current date are stored in the device only after
                // the checksum matches.
                comunicadorEcu.gravarVersaoBootloader(versaoFirmware.getVersaoFirmware(), new Date());

                Thread.sleep(500);

                try {
                    // Failing to leave bootloader is only printed, and the success message is
                    // still shown.
                    comunicadorEcu.sairDoBootloader();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                exibirSaida(R.get("telaupdateecu.update.ecuatualizadasucesso"));
                exibirSaida(R.get("telaupdateecu.update.desconectemodulo"));

                JOptionPane.showMessageDialog(tela,
                    R.get("telaupdateecu.update.msgatualizadasucesso"),
                    R.get("telaupdateecu.update.msgatualizadasucesso.title"),
                    JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(tela,
                    R.get("telaupdateecu.update.msgcheckumincorreto"),
                    R.get("msg.atencao"),
                    JOptionPane.INFORMATION_MESSAGE);
                // On a checksum mismatch the dialog stays open; the finally block clears the busy
                // flag and restores close behavior.
                return;
            }

            emProcessamento = false;
            // Reached only after a verified update; fechar hides the dialog, which ends the modal
            // constructor.
            fechar();

        } catch (Exception ex) {
            ex.printStackTrace();

            String msg = ex.getMessage();
            // A null message is replaced by an empty string, so the log shows no "null".
            if (msg == null) {
                msg = "";
            }

            // For example, an IOException without a message is logged as "INFORMATION:
            // [IOException] ".
            exibirSaida(String.format("INFORMATION: [%s] %s", ex.getClass().getSimpleName(), msg));

            TrataErro.gravarLog(ex);

            // The first failure restarts the whole process in the same thread with no retry left;
            // the nested call reports its own outcome, so this call then returns.
            if (primeiraTentativa) {
                primeiraTentativa = false;
                atualizar();
                return;
            }

            emProcessamento = false;
            // After the second failure the controls are refreshed if either kind of connection is
            // still present, otherwise cleared.
            habilitarControlesEcu(comunicadorEcu.isEcuConectada() || comunicadorEcu.isBootloaderConectado());

            JOptionPane.showMessageDialog(tela,
                R.get("telaupdateecu.update.msgerrocomunicacao"),
                R.get("msg.atencao"),
                JOptionPane.INFORMATION_MESSAGE);

        } finally {
            // Runs on every exit, including early returns and after the nested retry, so the busy
            // flag and disposal on close are always restored.
            emProcessamento = false;
            tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }
    }

    private void exibirSaida(final String texto) {
        SwingUtilities.invokeLater(() -> {
            // Appends on the event thread, so it can be called from the worker; moving the caret
            // to the end scrolls to the newest line.
            txtSaida.setText(txtSaida.getText() + texto + "\n");
            txtSaida.setCaretPosition(txtSaida.getDocument().getLength());
        });
    }

    private void fechar() {
        ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
        // Only hides the dialog, which makes the modal setVisible in the constructor return; the
        // listener is removed here because hiding does not fire windowClosed.
        tela.setVisible(false);
    }

}
