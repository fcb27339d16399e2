package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.ArquivoRecenteItem;
import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.modulo.TelaModeloEcu;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormato;
import br.com.galnotix.ecumanager.mapa.MapaFormato;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;
import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.utils.TimingUtils;

public class TelaPrincipal {

    private JFrame tela;
    private JButton botaoLerEcu;
    private JButton botaoEnviarEcu;
    public JTabbedPane tabs;
    private TelaDataloggerPanel dataloggerPanel;
    private TelaPowerGripPanel powerGripPanel;
    private JTree arvore;
    private boolean arvoreRecolhida;
    private JLabel lblStatusConectado;
    private JLabel lblStatusModoDtc;
    private JLabel lblStatusDadosEcu;

    private boolean lendoMapaEcu = false;
    private boolean leuEcuSemMapaAberto = false;
    private boolean modoTempoReal = false;
    private boolean novoMapaAssistenteProg = false;
    private boolean naoNotificarTempoReal = false;
    private boolean operacaoTrocaMapa = false;
    private boolean finalizarTempoRealLerMapa = false;
    private String enderecoMapa = "";

    public boolean isEcuConectada = false;

    private boolean mapaAberto = false;

    private JLabel criarLabelStatusModoDtc() {
        lblStatusModoDtc = new JLabel();
        lblStatusModoDtc.setHorizontalTextPosition(SwingConstants.CENTER);
        lblStatusModoDtc.setForeground(Color.WHITE);
        lblStatusModoDtc.setBackground(new Color(160, 82, 45)); // Sienna
        Font f = lblStatusModoDtc.getFont();
        lblStatusModoDtc.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        lblStatusModoDtc.setOpaque(true);
        lblStatusModoDtc.setBorder(new BevelBorder(BevelBorder.RAISED));
        lblStatusModoDtc.setText(" " + R.get("barrastatus.mododtc") + " ");
        return lblStatusModoDtc;
    }

    private JLabel criarLabelStatusDadosEcu() {
        lblStatusDadosEcu = new JLabel();
        return lblStatusDadosEcu;
    }

    private void exibirMensagemEcuNaoSuportada() {
        JLabel label = new JLabel();
        Font font = label.getFont();
        // Copies the default label font into CSS so the HTML message matches the rest of the
        // dialog.
        StringBuilder style = new StringBuilder("font-family:" + font.getFamily() + ";");
        style.append("font-weight:").append(font.isBold() ? "bold" : "normal").append(";");
        style.append("font-size:").append(font.getSize()).append("pt;");
        JEditorPane ep = new JEditorPane("text/html",
                "<html><body style=\"" + style + "\">" + R.get("telaprincipal.msgecuantiga.msg1") + "<br/><br/>"
                + R.get("telaprincipal.msgecuantiga.msg2") + "<br/><a href=\"http://versaoantiga.example/\">http://versaoantiga.example</a></body></html>");
        // Only activated links open the browser; hover enter and exit events are ignored.
        ep.addHyperlinkListener((HyperlinkEvent e) -> {
            if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                WebBrowserUtil.openWebpage(e.getURL().toString());
            }
        });
        ep.setEditable(false);
        // Matching the label background makes the pane look like plain dialog text.
        ep.setBackground(label.getBackground());
        JOptionPane.showMessageDialog(null, ep);
    }

    public JFrame getTela() {
        return tela;
    }

    /**
     * Creates a new map from the template after the user picks an ECU model. Returns false if the
     * model dialog is cancelled, leaving the current map untouched.
     */
    boolean gerarNovoMapa() {

        if (arvoreRecolhida) {
            expandirRecolherArvore();
        }

        setarTabModulo(ModuloEnum.ECUMANAGER);
        TelaModeloEcu telaModeloEcu = new TelaModeloEcu(tela);
        if (!telaModeloEcu.abrir()) {
            return false;
        }

        // The model is set before the map bytes, matching the order used when reading from the ECU
        // or from a file.
        MotorMapaFactory.getInstance().setModeloECU(telaModeloEcu.getModeloECU());
        MotorMapaFactory.getBasedMapa().setModeloECU(telaModeloEcu.getModeloECU());

        byte[] mapa = lerMapaEmBranco();
        MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
        MotorMapaFactory.getInstance().setMapa(mapa, true);
        MotorMapaFactory.getInstance().setNomeMapa("Mapa 1");
        MotorMapaFactory.getInstance().setNomeModulo("ECU Galnotix");

        enderecoMapa = "";
        mapaAberto = true;
        novoMapaAssistenteProg = true;
        // The UI refresh and the balloon are deferred to the event thread after the state above is
        // set.
        SwingUtilities.invokeLater(() -> {
            atualizarAmbiente();
            verificarAssistenteProgramacao();

            BalloonTip balao = new BalloonTip(lblStatusConectado,
                    R.get("telaprincipal.msgnovomapa"));
            TimingUtils.showTimedBalloon(balao, 1500);

        });

        return true;
    }

    /**
     * Loads the blank template map from the classpath. The template must be exactly 0x800 (2048)
     * bytes; a short read is reported as an error. After an error the array is still returned,
     * zero-filled wherever nothing was read.
     */
    private byte[] lerMapaEmBranco() {
        int tamMapa = 0x800;
        byte[] mapa = new byte[tamMapa];

        try (InputStream input = this.getClass().getResourceAsStream("/mapa_novo.bin")) {
            // A single read call may return fewer bytes than requested, and that is treated as
            // failure here.
            int qtd = input.read(mapa);
            if (qtd != tamMapa) {
                throw new IOException(R.get("telaprincipal.msgerrolernovomapa"));
            }
        } catch (IOException e) {
            TrataErro.tratar(tela, e);
        }

        return mapa;
    }

    /**
     * Resets both the working map and the base map to the blank template without asking for a
     * model and without refreshing the UI.
     */
    void iniciarMapaEmBranco() {
        byte[] mapa = lerMapaEmBranco();
        MotorMapaFactory.getInstance().setMapa(mapa, true);
        MotorMapaFactory.getInstance().setNomeMapa("Mapa 1");
        MotorMapaFactory.getInstance().setNomeModulo("ECU Galnotix");
        MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
        MotorMapaFactory.getBasedMapa().setNomeMapa("Mapa 1");
        MotorMapaFactory.getBasedMapa().setNomeModulo("ECU Galnotix");
        enderecoMapa = "";
    }

    /**
     * Switches the ECU to the given map, enters edit mode and stores it to RAM before reading;
     * EcuException is reported to the user, and other exceptions are only printed.
     */
    private void lerEcuSelecionandoMapa(int mapa) {
        try {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            comunicadorEcu.trocarMapaAtual(mapa);
            comunicadorEcu.entrarModoEdicao();
            comunicadorEcu.gravarMapaRam();
            lerEcu();
        } catch (EcuException ex) {
            TrataErro.tratar(ex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void lerEcu() {
        lerEcu(0);
    }

    private void lerEcu(int numMapa) {
        System.out.println("Mapa: " + numMapa);

        lendoMapaEcu = true;
        // Stays true until the read reaches its end without an exception; if it is still set in
        // the finally block while in real-time mode, the read is reported as a real-time error.
        finalizarTempoRealLerMapa = true;

        if (arvoreRecolhida) {
            expandirRecolherArvore();
        }
        arvore.requestFocus();
        botaoLerEcu.setEnabled(false);
        botaoEnviarEcu.setEnabled(false);

        TelaCarregandoEcu telaCarregandoEcu = new TelaCarregandoEcu(tela);

        // In real-time mode the tab and the modal loading dialog are skipped so the live view is
        // not interrupted.
        if (!modoTempoReal) {
            tabs.setSelectedIndex(ModuloEnum.ECUMANAGER.ordinal());

            telaCarregandoEcu.abrir();
        }

        // Background thread for the ECU read; every Swing update it makes goes through
        // invokeLater, except the finally block, which re-enables buttons from this thread.
        Thread thread = new Thread(() -> {
            try {
                // Captured before mapaAberto is forced to true below, so it records whether this
                // read happened with no map previously open.
                leuEcuSemMapaAberto = !mapaAberto;
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
                byte[] mapa = comunicadorEcu.lerMapa(numMapa);
                // Map 0 also loads the lambda-learn data from the ECU; any other map number clears
                // it instead.
                if (numMapa == 0) {
                    motorSondaLearn.lerMapaEcu();
                } else {
                    motorSondaLearn.zerarMapa();
                }
                MotorMapaFactory.getInstance().setModeloECU(comunicadorEcu.getModeloECU());
                MotorMapaFactory.getBasedMapa().setModeloECU(comunicadorEcu.getModeloECU());
                // Both the base map and the working map receive the same array, so edits can later
                // be compared against what was read.
                MotorMapaFactory.getBasedMapa().setMapa(mapa, true);
                MotorMapaFactory.getInstance().setMapa(mapa, true);
                MotorMapaFactory.getInstance().setNomeMapa(comunicadorEcu.getNomeMapa());
                MotorMapaFactory.getBasedMapa().setNomeMapa(comunicadorEcu.getNomeMapa());
                MotorMapaFactory.getInstance().setNomeModulo(comunicadorEcu.getNomeModulo());
                MotorMapaFactory.getBasedMapa().setNomeModulo(comunicadorEcu.getNomeModulo());
                MotorMapaFactory.getInstance().setNumSerieOrigem(comunicadorEcu.getNumSerie());
                MotorMapaFactory.getBasedMapa().setNumSerieOrigem(comunicadorEcu.getNumSerie());

                enderecoMapa = "";
                // The previous state decides the refresh: with a map already open only the tree is
                // refreshed in place, otherwise the whole environment is rebuilt.
                boolean ultimoEstadoMapaAberto = mapaAberto;
                mapaAberto = true;
                SwingUtilities.invokeLater(() -> {
                    if (ultimoEstadoMapaAberto) {
                        atualizarArvoreMantendoPosicao();
                    } else {
                        atualizarAmbiente();
                    }
                    atualizarExibicaoNomeMapa();
                    atualizarEcuDesatualizada();
                    atualizarPanelOpcoesAberto();

                    if (!naoNotificarTempoReal) {
                        if (!modoTempoReal) {
                            String msg = R.get("telaprincipal.msgmapalidoecu") + " "
                                    + MotorMapaFactory.getInstance().getNomeMapa();
                            BalloonTip balao = new BalloonTip(lblStatusConectado, msg);
                            TimingUtils.showTimedBalloon(balao, 1500);
                        }
                    }
                    // The flag suppresses a single notification and is cleared after each read
                    // completes its UI update.
                    naoNotificarTempoReal = false;
                });
                // In real-time mode the programming assistant is checked only when the read comes
                // from a map switch.
                if (!modoTempoReal || operacaoTrocaMapa) {
                    verificarAssistenteProgramacao();
                }

                // Reached only on success, so the finally block does not raise the real-time
                // error.
                finalizarTempoRealLerMapa = false;

            } catch (EcuException e) {
                TrataErro.tratar(e);

            } catch (Exception e) {
                TrataErro.gravarLog(e);

            } finally {
                // Always runs, so the loading dialog closes and the busy flags reset even when the
                // read fails.
                lendoMapaEcu = false;
                operacaoTrocaMapa = false;
                telaCarregandoEcu.fechar();

                if (isEcuConectada) {
                    botaoLerEcu.setEnabled(true);
                    // The send button is enabled only while a map is open.
                    botaoEnviarEcu.setEnabled(mapaAberto);
                    if (modoTempoReal && finalizarTempoRealLerMapa) {
                        tratarErroTempoReal(new Exception("Erro leitura mapa"));
                    }
                }
            }

        });
        thread.start();
    }

    void lerRedeCan() {
        powerGripPanel.lerPowerGrip();
    }

    /**
     * Dispatches on the recent-item type: "P" for PowerGrip, "L" for a log, anything else is
     * treated as an ECU map. Returns false for null, a missing file, a cancelled model choice or
     * an error.
     */
    boolean abrirMapaArquivoRecente(ArquivoRecenteItem arquivo) {
        try {
            if (arquivo == null) {
                return false;
            }
            File arq = new File(arquivo.getEndereco());
            if (!arq.exists()) {
                JOptionPane.showMessageDialog(tela,
                        String.format(R.get("telaprincipal.msgarquivonaoexiste"), arquivo.getEndereco()),
                        R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
            // getTipo() must be non-null here, or the resulting exception is reported by the catch
            // below.
            if (arquivo.getTipo().equals("P")) {
                powerGripPanel.abrirMapaArquivo(arq);
                return true;
            } else if (arquivo.getTipo().equals("L")) {
                abrirLogArquivo(arq);
                return true;
            } else {
                if (arvoreRecolhida) {
                    expandirRecolherArvore();
                }

                MapaFormato mapa = GravadorMapaFormato.lerMapa(arq);

                if (!tratarVersaoMapaArquivo(mapa)) {
                    return false;
                }

                tabs.setSelectedIndex(ModuloEnum.ECUMANAGER.ordinal());

                MotorMapaFactory.getInstance().setModeloECU(mapa.getModeloECU());
                MotorMapaFactory.getBasedMapa().setModeloECU(mapa.getModeloECU());

                MotorMapaFactory.getBasedMapa().setMapa(mapa.getMapa(), true);
                MotorMapaFactory.getInstance().setMapa(mapa.getMapa(), true);
                MotorMapaFactory.getBasedMapa().setNumSerieOrigem(mapa.getNumSerieOrigem());
                MotorMapaFactory.getInstance().setNumSerieOrigem(mapa.getNumSerieOrigem());

                MotorSondaLearn.getInstance().setMapa(mapa.getSondaLearn());

                MotorMapaFactory.getInstance().setNomeMapa(mapa.getNomeMapa());
                MotorMapaFactory.getBasedMapa().setNomeMapa(mapa.getNomeMapa());
                MotorMapaFactory.getInstance().setNomeModulo(mapa.getNomeModulo());
                MotorMapaFactory.getBasedMapa().setNomeModulo(mapa.getNomeModulo());

                enderecoMapa = arquivo.getEndereco();

                mapaAberto = true;
                // The file is reinserted into the recent list to refresh its date.
                GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
                        MotorMapaFactory.getInstance().getNomeMapa(), new Date(), enderecoMapa));

                atualizarAmbiente();
                verificarAssistenteProgramacao();
                return true;
            }
        } catch (Exception e) {
            TrataErro.tratar(tela, e);
        }
        return false;
    }

    boolean abrirArquivo() {
        try {
            JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getLocalWork());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    R.get("telaprincipal.filtrodlgabrirarquivos") + " (*.mpandoo; *.ppandoo; *.lpandoo)", "mpandoo", "ppandoo", "lpandoo"));

            if (chooser.showOpenDialog(tela) == JFileChooser.APPROVE_OPTION) {
                File arqSelecionado = chooser.getSelectedFile();

                // The extension is matched case-sensitively on the name suffix; anything that is
                // neither log nor PowerGrip opens as an ECU map.
                if (arqSelecionado.getName().endsWith("lpandoo")) {
                    abrirLogArquivo(arqSelecionado);
                    GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalLogAberto(arqSelecionado.getParentFile().getAbsolutePath());
                } else if (arqSelecionado.getName().endsWith("ppandoo")) {
                    powerGripPanel.abrirMapaArquivo(arqSelecionado);
                } else {
                    abrirMapaArquivo(arqSelecionado);
                }

                return true;
            }
        } catch (Exception e) {
            TrataErro.tratar(tela, e);
        }
        return false;
    }

    public void abrirMapaArquivoPowerGrip(MapaFormato mapa, String enderecoMapa) throws Exception {
        powerGripPanel.abrirMapaArquivo(mapa, enderecoMapa);
    }

    /**
     * Version 0 map files carry no ECU model, so the user is asked for one and the map is upgraded
     * to version 30 in memory. Returns false if that dialog is cancelled.
     */
    private boolean tratarVersaoMapaArquivo(MapaFormato mapa) {
        // Trata mapas versao 0 (sem modeloEcu)
        if (mapa.getVersaoMapa() == 0) {
            TelaModeloEcu telaModeloEcu = new TelaModeloEcu(tela);
            if (!telaModeloEcu.abrir()) {
                return false;
            }
            mapa.setModeloECU(telaModeloEcu.getModeloECU());
            mapa.setVersaoMapa(30);
        }
        return true;
    }

    private boolean abrirMapaArquvio() {
        try {
            JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalAberto());
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            chooser.setMultiSelectionEnabled(false);
            chooser.setFileFilter(new FileNameExtensionFilter(
                    R.get("telaprincipal.filtrodlgabrirmapa") + " (*.mpandoo)", "mpandoo"));

            if (chooser.showOpenDialog(tela) == JFileChooser.APPROVE_OPTION) {
                File arqSelecionado = chooser.getSelectedFile();
                abrirMapaArquivo(arqSelecionado);
                return true;
            }
        } catch (Exception e) {
            TrataErro.tratar(tela, e);
        }
        return false;
    }

    /**
     * The recent list and the last folder are updated only when the map actually opened.
     */
    private void abrirMapaArquivo(File arq) throws Exception {
        MapaFormato mapa = GravadorMapaFormato.lerMapa(arq);
        if (!abrirMapaArquivo(mapa, arq.getAbsolutePath())) {
            return;
        }

        GerenciadorConfiguracao.getCurrentInstance().inserirArquivoRecente(new ArquivoRecenteItem(
                MotorMapaFactory.getInstance().getNomeMapa(), new Date(), enderecoMapa));
        GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalAberto(arq.getParentFile().getAbsolutePath());
    }

    /**
     * Loads a parsed map into both the base and working engines and records its path. Returns
     * false if the user cancels the model choice for a version 0 file.
     */
    public boolean abrirMapaArquivo(MapaFormato mapa, String enderecoMapa) throws Exception {
        if (arvoreRecolhida) {
            expandirRecolherArvore();
        }
        if (!tratarVersaoMapaArquivo(mapa)) {
            return false;
        }

        MotorMapaFactory.getInstance().setModeloECU(mapa.getModeloECU());
        MotorMapaFactory.getBasedMapa().setModeloECU(mapa.getModeloECU());

        MotorMapaFactory.getBasedMapa().setMapa(mapa.getMapa(), true);
        MotorMapaFactory.getInstance().setMapa(mapa.getMapa(), true);
        MotorMapaFactory.getBasedMapa().setNumSerieOrigem(mapa.getNumSerieOrigem());
        MotorMapaFactory.getInstance().setNumSerieOrigem(mapa.getNumSerieOrigem());

        MotorSondaLearn.getInstance().setMapa(mapa.getSondaLearn());

        MotorMapaFactory.getInstance().setNomeMapa(mapa.getNomeMapa());
        MotorMapaFactory.getBasedMapa().setNomeMapa(mapa.getNomeMapa());
        MotorMapaFactory.getInstance().setNomeModulo(mapa.getNomeModulo());
        MotorMapaFactory.getBasedMapa().setNomeModulo(mapa.getNomeModulo());

        // The parameter shadows the field, so this assignment goes through this.
        this.enderecoMapa = enderecoMapa;

        mapaAberto = true;

        atualizarAmbiente();
        verificarAssistenteProgramacao();
        return true;
    }

    /**
     * The datalogger tab is selected first; the log loads on a later event-thread pass, after the
     * tab switch has been processed.
     */
    private void abrirLogArquivo(File arq) throws IOException {
        tabs.setSelectedIndex(ModuloEnum.DATALOGGER.ordinal());
        SwingUtilities.invokeLater(() -> {
            dataloggerPanel.abrirLog(arq);
        });
    }

    private void enviarEcu() {
        enviarEcu(0, false);
    }

}
