package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.config.versao.VersaoControl;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.datalogger.TelaDataloggerPanel;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoPanel;
import br.com.galnotix.ecumanager.gui.powergrip.TelaPowerGripPanel;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class TelaPrincipal {

    private static final String TITULO = String.format(R.get("telaprincipal.titulo"), VersaoControl.getVersion());
    private JFrame tela;
    public JTabbedPane tabs;
    private TelaDataloggerPanel dataloggerPanel;
    private TelaPowerGripPanel powerGripPanel;
    private MonitoramentoPanel monitoramentoPanel;
    private JTree arvore;
    private JLabel lblStatusDesatualizado;
    /**
     * Último modo da Bancada B.
     */
    private ModoBancadaBEnum ultimoModoBancadaB;
    private boolean lendoMapaEcu = false;
    private boolean bloquearSelecaoPanelArvore = false;
    private boolean emProcessoAtualizarAmbiente = false;
    private boolean modoTempoReal = false;
    private boolean ocorreuAutoSaveTemporizado = false;
    private boolean naoNotificarTempoReal = false;
    private String enderecoMapa = "";
    private boolean mapaAberto = false;
    private boolean firmwareDesatualizado;
    private boolean ecuSoftwareOlder;

    /*
     *
     ****       Métodos de atualização dos controles/painéis e menus.           *****
     *
     */

    void atualizarAmbiente() {
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        // Bancadas ---------------------------
        ultimoModoBancadaB = ModoBancadaBEnum.values()[(int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
        // Bancadas ---------------------------

        processarAlteracaoImpactoArvore();
        // Selection handling in the tree is suppressed while the filter is reset, and the finally
        // block guarantees it is re-enabled even if filtering throws.
        try {
            bloquearSelecaoPanelArvore = true;
            executarFiltragemOpcoes("");
        } finally {
            bloquearSelecaoPanelArvore = false;
        }
        // Seleciona opção inicial.
        ArvoreModel model = (ArvoreModel) arvore.getModel();
        ItemOpcao root = (ItemOpcao) model.getRoot();
        // Assumes the root always has at least one child; an empty root throws
        // IndexOutOfBoundsException here. The selection is deferred so it happens after the
        // filtering changes are processed.
        SwingUtilities.invokeLater(() -> tratarMudancaItemArvore(root.getFilhos().get(0)));
        exibirNomeMapaTitulo();
        // atualiza texto "Firmware/Software desatualizado".
        atualizarEcuDesatualizada();
        // Loading map values into every panel runs off the Event Dispatch Thread so the UI stays
        // responsive; both flags are raised first so panel updates caused by loading are not
        // written back to the map.
        Thread processo = new Thread(() -> {
            try {
                PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = true;
                emProcessoAtualizarAmbiente = true;
                sincronizarMapaNosControles(root);
            } finally {
                // The flags are cleared from yet another thread, so clearing is not guaranteed to
                // happen before or after any event the load queued; panels may still observe the
                // flags raised briefly after loading ends.
                new Thread(() -> {
                    emProcessoAtualizarAmbiente = false;
                    PanelOpcao.BLOQUEAR_GRAVACAO_SET_VALUE = false;
                }).start();
            }
        });
        // Runs before the loading thread starts, so control enablement reflects mapaAberto as it
        // stands when the environment is refreshed.
        habilitarControlesMapaAberto(mapaAberto);
        processo.start();
    }

    public void atualizarDadosControles() {
        // Both branches run on the Event Dispatch Thread. When the 3D chart option is active the
        // whole tree is refiltered; otherwise only the open panel is refreshed and the tree is
        // redrawn in a later event, keeping the current position.
        SwingUtilities.invokeLater(() -> {
            if (verificarOpcaoGrafico3D()) {
                executarFiltragemOpcoes("");
                processarAlteracaoImpactoArvore();
            } else {
                atualizarPanelOpcoesAberto();
                SwingUtilities.invokeLater(this::atualizarArvoreMantendoPosicao);
            }
        });
    }

    /**
     * Depth-first walk over the option tree; items without a panel are skipped but their children
     * are still visited.
     */
    private void sincronizarMapaNosControles(ItemOpcao opcao) {
        PanelOpcao panel = opcao.getPanel();
        if (panel != null) {
            opcao.getPanel().carregarDadosDoMapa();
        }
        opcao.getFilhos().forEach(this::sincronizarMapaNosControles);
    }

    // faz a atualização do nome do mapa carregado na tela principal (árvore) e
    // no titulo da tela.
    public void atualizarExibicaoNomeMapa() {
        ArvoreModel model = (ArvoreModel) arvore.getModel();
        ItemOpcao root = (ItemOpcao) model.getRoot();
        // Assumes the map data item exists under the root with exactly this localized title;
        // otherwise getFilho's result is dereferenced.
        root.getFilho(R.get("telaprincipal.opcao.dadosmapa"))
                .setTitulo(R.get("telaprincipal.opcao.dadosmapa") + ": " + MotorMapaFactory.getInstance().getNomeMapa());
        exibirNomeMapaTitulo();
        SwingUtilities.invokeLater(() -> arvore.updateUI());
    }

    public void setarTabModulo(ModuloEnum moduloEnum) {
        // Relies on tab order matching ModuloEnum declaration order.
        tabs.setSelectedIndex(moduloEnum.ordinal());
    }

    private void atualizarEcuDesatualizada() {
        // The check runs off the Event Dispatch Thread, and the label's visibility is also set
        // from that background thread. The result is kept in a local variable, not the field of
        // the same name.
        new Thread(() -> {
            boolean firmwareDesatualizado = verificarEcuDesatualizada();
            lblStatusDesatualizado.setVisible(firmwareDesatualizado);
        }).start();
    }

    // exibe no título da tela o mapa ou log aberto no módulo selecionado.
    public void exibirNomeMapaTitulo() {
        StringBuilder titulo = new StringBuilder();
        titulo.append(TITULO);
        // Tab index is mapped back to ModuloEnum by ordinal; with no tab selected the index is -1
        // and this throws.
        ModuloEnum moduloSelecionado = ModuloEnum.values()[tabs.getSelectedIndex()];
        switch (moduloSelecionado) {
            case ECUMANAGER:
                if (mapaAberto) {
                    titulo.append(" - ");
                    titulo.append(MotorMapaFactory.getInstance().getNomeMapa());
                    if (modoTempoReal) {
                        titulo.append(" - [").append(R.get("telaprincipal.title.temporeal")).append("]");
                    }
                    // Path is shown only when non-empty; enderecoMapa starts as "" so a new map
                    // shows no path.
                    if (!enderecoMapa.equals("")) {
                        titulo.append(" - [").append(enderecoMapa).append("]");
                    }
                }
                break;
            case POWERGRIP:
                if (powerGripPanel.isMapaAberto()) {
                    titulo.append(" - ");
                    // In real-time mode the PowerGrip title shows only the real-time tag, never
                    // the path or the "new" label.
                    if (modoTempoReal) {
                        titulo.append("[").append(R.get("telaprincipal.title.temporeal")).append("]");
                    } else {
                        String enderecoRedeCan = powerGripPanel.getEnderecoMapa();
                        if (!enderecoRedeCan.equals("")) {
                            titulo.append("[").append(enderecoRedeCan).append("]");
                        } else {
                            titulo.append(R.get("telaprincipal.title.novo"));
                        }
                    }
                }
                break;
            case DATALOGGER:
                if (dataloggerPanel.temLogsAbertos()) {
                    titulo.append(" - ");
                    titulo.append(dataloggerPanel.getNomeLogSelecionado());
                    String enderecoLog = dataloggerPanel.getEnderecoLogSelecionado();
                    if (!enderecoLog.equals("")) {
                        titulo.append(" - [").append(enderecoLog).append("]");
                    }
                }
                break;
            default:
                break;
        }
        tela.setTitle(titulo.toString());
    }

    public void atualizarArvorePowerGrip() {
        powerGripPanel.atualizarArvoreMantendoPosicao();
    }

    public void setarItemArvorePowerBoost() {
        powerGripPanel.setarItemArvorePowerBoost();
    }

    public void setarItemArvorePowerTraction() {
        powerGripPanel.setarItemArvorePowerTraction();
    }

    public void atualizarTabs() {
        SwingUtilities.invokeLater(() -> tabs.updateUI());
    }

    public boolean isOcorreuAutoSaveTemporizado() {
        return ocorreuAutoSaveTemporizado;
    }

    public void setOcorreuAutoSaveTemporizado(boolean ocorreuAutoSaveTemporizado) {
        this.ocorreuAutoSaveTemporizado = ocorreuAutoSaveTemporizado;
    }

    public boolean isNaoNotificarTempoReal() {
        return naoNotificarTempoReal;
    }

    public void setNaoNotificarTempoReal(boolean naoNotificarTempoReal) {
        this.naoNotificarTempoReal = naoNotificarTempoReal;
    }

    /*
     *
     ****                    getsets.                                           *****
     *
     */

    boolean isFirmwareDesatualizado() {
        return firmwareDesatualizado;
    }

    public boolean isEcuSoftwareOlder() {
        return ecuSoftwareOlder;
    }

    public boolean isProcessaMonitoramento() {
        // Null check covers the monitoring panel not having been created yet.
        return monitoramentoPanel != null && monitoramentoPanel.isProcessaMonitoramento();
    }

    public boolean isMapaAberto() {
        return mapaAberto;
    }

    public void setModoTempoReal(boolean modoTempoReal) {
        this.modoTempoReal = modoTempoReal;
    }

    public boolean isLendoMapaEcu() {
        return lendoMapaEcu;
    }

    public boolean isModoTempoReal() {
        return modoTempoReal;
    }

    /*
     * power grip
     */
    public boolean isMapaPowerGripAberto() {
        return powerGripPanel.isMapaAberto();
    }

    /*
     * datalog
     */
    public boolean isDatalogLogAberto() {
        return dataloggerPanel.temLogsAbertos();
    }
}
