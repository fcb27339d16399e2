/*
 * Builds a Swing panel holding a vertical stack of monitor boxes, loaded from a saved or default
 * configuration. The list caixas is kept in the same order as the Box's children. Box listener
 * events route add, remove, move, channel selection and restore-default actions back into this
 * class, which changes the list at once and queues the matching Box change on the Swing event
 * thread. A background thread started by iniciarLeitura polls the ECU communicator, refreshing
 * boxes about every 100 ms in real-time mode and blanking them every second otherwise.
 * gravarConfiguracoes writes the order, types and channels back in the ordinal encoding that
 * lerConfiguracoes decodes.
 */
package br.com.galnotix.ecumanager.gui.monitoramento;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.CaixaDupla;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.CaixaGrande;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.CaixaSonda;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.CaixaTipoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.ICaixaMonitor;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.SelecaoCaixaEventListener;
import br.com.galnotix.ecumanager.gui.monitoramento.caixa.implementacao.Caixa;
import br.com.galnotix.ecumanager.gui.monitoramento.configuracao.TelaSelecionarCanal;
import br.com.galnotix.ecumanager.gui.monitoramento.configuracao.gravacao.ConfigMonitor;
import br.com.galnotix.ecumanager.gui.monitoramento.configuracao.gravacao.ConfigMonitorGravacao;
import br.com.galnotix.ecumanager.gui.monitoramento.configuracao.gravacao.ConfigMonitorItem;
import br.com.galnotix.ecumanager.gui.monitoramento.data.Canal;
import br.com.galnotix.ecumanager.gui.monitoramento.data.CanalMonitorProvider;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class MonitoramentoPanel {

    private JPanel panel;
    private Box box;
    /**
     * Ordered boxes. Index i is expected to match child i of box, since moverCaixa and adicionar
     * use the same index for both.
     */
    private List<ICaixaMonitor> caixas = new ArrayList<>();
    /**
     * Read from the configuration in lerConfiguracoes and written back by gravarConfiguracoes.
     */
    private boolean configuradoExibir;
    /**
     * Guards against a second polling thread and serves as the loop condition of that thread;
     * cleared by finalizarLeitura.
     */
    private boolean processaMonitoramento = false;
    private boolean flagAlerta;

    public MonitoramentoPanel() {
        // A single column spec with fill and grow, so the stacked boxes stretch to the panel
        // width.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow"));
        builder.append(criarBox());

        panel = builder.getPanel();
        // Must run after panel is assigned, since it installs the menu on panel;
        // definirEventoSelecao later reads that same menu back.
        criarMenuPopupAreaEmBranco();

        // Para atualizar os campos vazios ao desconectar
        ComunicadorEcu.getCurrentInstance().getListeners().add(new ComunicadorEcuListener() {
            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                // On disconnect every box is blanked, each call queued on the event thread.
                caixas.forEach(c -> SwingUtilities.invokeLater(c::setarValoresVazios));
            }
        });

        // Order matters: this fills caixas and wires each box's events, then adicionarCaixasBarra
        // places their panels; false means read the saved file, falling back to defaults on error.
        lerConfiguracoes(false);
        adicionarCaixasBarra();
    }

    private Box criarBox() {
        Box box = Box.createVerticalBox();

        this.box = box;

        return box;
    }

    private void criarMenuPopupAreaEmBranco() {
        JMenuItem itemAdicionarCaixaGrande = new JMenuItem(R.get("monitoramento.opcao.adicionarcaixagrande"), new ImageIcon(getClass().getResource("/images/caixa/icon_caixa_grande.png")));
        // A null caixaPai makes adicionar append the new box at the bottom.
        itemAdicionarCaixaGrande.addActionListener(e -> {
            adicionar(CaixaTipoEnum.CAIXA_GRANDE, null);
        });

        JMenuItem itemAdicionarCaixaDupla = new JMenuItem(R.get("monitoramento.opcao.adicionarcaixadupla"), new ImageIcon(getClass().getResource("/images/caixa/icon_caixa_dupla.png")));
        itemAdicionarCaixaDupla.addActionListener(e -> {
            adicionar(CaixaTipoEnum.CAIXA_DUPLA, null);
        });

        JMenuItem itemAdicionarCaixaSonda = new JMenuItem(R.get("monitoramento.opcao.adicionarcaixasonda"), new ImageIcon(getClass().getResource("/images/caixa/icon_caixa_sonda.png")));
        itemAdicionarCaixaSonda.addActionListener(e -> {
            adicionar(CaixaTipoEnum.CAIXA_SONDA, null);
        });

        JMenuItem itemVoltarPadrao = new JMenuItem(R.get("monitoramento.opcao.voltarpadrao"), new ImageIcon(getClass().getResource("/images/botao/restore.png")));
        itemVoltarPadrao.addActionListener(e -> {
            // Queued on the event thread; the confirmation dialog inside decides whether anything
            // changes.
            SwingUtilities.invokeLater(this::voltarPadraoFabrica);
        });

        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(itemAdicionarCaixaGrande);
        popupMenu.add(itemAdicionarCaixaDupla);
        popupMenu.add(itemAdicionarCaixaSonda);
        popupMenu.addSeparator();
        popupMenu.add(itemVoltarPadrao);

        panel.setComponentPopupMenu(popupMenu);
    }

    private void definirEventoSelecao(ICaixaMonitor caixa) {
        // Every box shares the blank-area menu instance, so right-clicking a box offers the same
        // append and restore options.
        JPopupMenu popupMenu = panel.getComponentPopupMenu();
        caixa.getPanel().setComponentPopupMenu(popupMenu);

        // Routes each box action to this panel; a selection event first clears the selection
        // marker on all boxes.
        caixa.setEventoSelecionar(new SelecaoCaixaEventListener() {
            @Override
            public void eventoSelecao(Caixa caixa) {
                desmarcarCaixas();
            }

            @Override
            public void selecionarCanalCaixa(Caixa caixa) {
                selecionarCanal(caixa);
            }

            @Override
            public void adicionarNovaCaixa(CaixaTipoEnum tipoCaixa, ICaixaMonitor caixaPai) {
                MonitoramentoPanel.this.adicionar(tipoCaixa, caixaPai);
            }

            @Override
            public void moverParaCima(ICaixaMonitor caixaPai) {
                moverCaixa(true, caixaPai);
            }

            @Override
            public void moverParaBaixo(ICaixaMonitor caixaPai) {
                moverCaixa(false, caixaPai);
            }

            @Override
            public void removerCaixa(Caixa caixa, ICaixaMonitor caixaPai) {
                remover(caixa, caixaPai);
            }

            @Override
            public void voltarPadrao() {
                voltarPadraoFabrica();
            }
        });
    }

    public void iniciarLeitura() {
        // Repeated calls while running return here, so at most one polling thread exists per
        // start.
        if (processaMonitoramento) {
            return;
        }

        processaMonitoramento = true;

        // Polling runs off the event thread; every UI change inside it goes through invokeLater.
        new Thread(() -> {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
            MotorMonitor motorMonitor = MotorMonitor.getInstance();

            while (processaMonitoramento) {
                try {
                    // Outside real-time mode the monitor engine is stopped, boxes are blanked and
                    // the loop rechecks after one second.
                    if (!comunicadorEcu.isModoTempoReal()) {
                        motorMonitor.finalizarMonitoramento();

                        caixas.forEach(c -> SwingUtilities.invokeLater(c::setarValoresVazios));

                        Thread.sleep(1000);
                        continue;
                    }

                    // Called on every pass in real-time mode, followed by a refresh of each box;
                    // the 100 ms pause gives roughly ten refreshes per second.
                    motorMonitor.iniciarMonitoramento();
                    caixas.forEach(c -> SwingUtilities.invokeLater(c::atualizar));
                    Thread.sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs once after the flag is cleared, so the engine is stopped even if the last pass
            // was in real-time mode.
            MotorMonitor.getInstance().finalizarMonitoramento();
        }).start();
    }

    public void finalizarLeitura() {
        // The thread only sees this at its next loop check, so it may run for up to one more sleep
        // period.
        processaMonitoramento = false;
    }

    public void gravarConfiguracoes() {
        try {
            ConfigMonitor configMonitor = new ConfigMonitor();
            configMonitor.setExibir(configuradoExibir);

            // Walks the Box children rather than the list, so the saved position is the on-screen
            // index.
            int qtdComponentes = box.getComponentCount();

            for (int i = 0; i < qtdComponentes; i++) {
                Component component = box.getComponent(i);
                if (component instanceof JPanel) {
                    JPanel panelCaixa = (JPanel) component;
                    // Matches by panel identity; a child with no matching box is skipped but still
                    // consumes an index, leaving a gap that the sorted read ignores.
                    Optional<ICaixaMonitor> pesquisa = caixas.stream().filter(c -> c.getPanel() == panelCaixa).findFirst();
                    if (pesquisa.isPresent()) {
                        ICaixaMonitor caixa = pesquisa.get();

                        ConfigMonitorItem item = new ConfigMonitorItem();
                        item.setPosicao(i);
                        // The box type is stored as its enum ordinal.
                        item.setCaixa(caixa.getTipo().ordinal());

                        int canal1 = 0;
                        if (caixa.getCanal1() != null) {
                            // Channels are stored as ordinal plus one so that zero can mean no
                            // channel; a channel with ordinal 4 is saved as 5.
                            canal1 = caixa.getCanal1().getId().ordinal() + 1;
                        }
                        item.setCanal1(canal1);

                        int canal2 = 0;
                        if (caixa.getCanal2() != null) {
                            canal2 = caixa.getCanal2().getId().ordinal() + 1;
                        }
                        item.setCanal2(canal2);

                        configMonitor.getItens().add(item);
                    }
                }
            }

            new ConfigMonitorGravacao().salvarArquivo(configMonitor);

        } catch (Exception ex) {
            ex.printStackTrace();
            TrataErro.gravarLog(ex);
        }
    }

    private void lerConfiguracoes(boolean lerDoPadrao) {
        try {
            ConfigMonitorGravacao gravacao = new ConfigMonitorGravacao();
            ConfigMonitor configMonitor;
            try {
                // Any failure reading the chosen source falls back to the defaults; a failure
                // there ends in the outer catch.
                if (lerDoPadrao) {
                    configMonitor = gravacao.lerPadrao();
                } else {
                    configMonitor = gravacao.lerArquivo();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                configMonitor = gravacao.lerPadrao();
            }

            CanalMonitorProvider canalProvider = CanalMonitorProvider.getInstance();

            configuradoExibir = configMonitor.isExibir();

            // Only the list is rebuilt here; box keeps its old children until adicionarCaixasBarra
            // runs.
            caixas.clear();

            // Sorting by the saved position restores the visual order even if entries were stored
            // out of order or with gaps.
            List<ConfigMonitorItem> itens = configMonitor.getItens().stream()
                    .sorted(Comparator.comparingInt(ConfigMonitorItem::getPosicao))
                    .collect(Collectors.toList());

            for (ConfigMonitorItem item : itens) {
                CaixaTipoEnum tipoCaixa = CaixaTipoEnum.CAIXA_DUPLA;
                // An ordinal at or beyond the enum size falls back to a double box; a negative
                // value would throw and stop the load in the outer catch, keeping the boxes built
                // so far.
                if (item.getCaixa() < CaixaTipoEnum.values().length) {
                    tipoCaixa = CaixaTipoEnum.values()[item.getCaixa()];
                }

                // Canais gravados com deslocamento de 1; zero indica canal vazio
                Canal canal1 = null;
                Canal canal2 = null;

                if (item.getCanal1() > 0) {
                    // Reverses the plus-one encoding: a stored 5 selects the enum constant at
                    // index 4.
                    MonitoramentoEnum id = MonitoramentoEnum.values()[item.getCanal1() - 1];
                    canal1 = canalProvider.procurarPorId(id);
                }

                if (item.getCanal2() > 0) {
                    MonitoramentoEnum id = MonitoramentoEnum.values()[item.getCanal2() - 1];
                    canal2 = canalProvider.procurarPorId(id);
                }

                ICaixaMonitor caixa = null;

                // Only these three types create a box; for any other, caixa stays null and the
                // item is skipped.
                switch (tipoCaixa) {
                    case CAIXA_GRANDE:
                        caixa = new CaixaGrande();
                        break;

                    case CAIXA_DUPLA:
                        caixa = new CaixaDupla();
                        break;

                    case CAIXA_SONDA:
                        caixa = new CaixaSonda();
                        break;
                }

                if (caixa != null) {
                    caixa.setCanal1(canal1);
                    caixa.setCanal2(canal2);
                    // Events are wired before the box joins the list, so a listed box always
                    // reports back to this panel.
                    definirEventoSelecao(caixa);
                    caixas.add(caixa);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            TrataErro.gravarLog(ex);
        }
    }

    /**
     * With no parent the box is appended; otherwise it is inserted at the parent's index, placing
     * it above the parent, which shifts down by one. A parent not in the list gives index -1, and
     * the list insert throws.
     */
    public void adicionar(CaixaTipoEnum tipoCaixa, ICaixaMonitor caixaPai) {
        ICaixaMonitor caixa = null;

        switch (tipoCaixa) {
            case CAIXA_GRANDE:
                caixa = new CaixaGrande();
                break;

            case CAIXA_DUPLA:
                caixa = new CaixaDupla();
                break;

            case CAIXA_SONDA:
                caixa = new CaixaSonda();
                break;
        }

        if (caixa != null) {
            definirEventoSelecao(caixa);
            if (caixaPai == null) {
                caixas.add(caixa);
                ICaixaMonitor finalCaixa = caixa;
                // The list changes immediately while the Box change is queued, so the two agree
                // only after the queued task runs.
                SwingUtilities.invokeLater(() -> box.add(finalCaixa.getPanel()));
            } else {
                int posicao = caixas.indexOf(caixaPai);
                caixas.add(posicao, caixa);
                ICaixaMonitor finalCaixa = caixa;
                SwingUtilities.invokeLater(() -> box.add(finalCaixa.getPanel(), posicao));
            }
        }

        // invokeLater runs tasks in order, so this repaint follows the queued add.
        SwingUtilities.invokeLater(() -> panel.updateUI());
    }

    private void remover(Caixa caixa, ICaixaMonitor caixaPai) {
        // Se for caixadupla temos que reorganizar pra uma caixa ser um componente e o outro componente ir para outra caixa
        if (caixaPai instanceof CaixaDupla) {
            Canal canal;

            // Identity comparison finds which of the pair was clicked; the other channel is the
            // one kept.
            if (caixa.getCanal() == caixaPai.getCanal1()) {
                canal = caixaPai.getCanal2();
            } else {
                canal = caixaPai.getCanal1();
            }

            int posicao = caixas.indexOf(caixaPai);
            // The new large box takes the parent's index, so caixas.get(posicao) is the new box
            // and the parent moves to posicao + 1 before receiving the kept channel.
            adicionar(CaixaTipoEnum.CAIXA_GRANDE, caixaPai);
            caixas.get(posicao).setCanal1(canal);
        }

        // The parent box is removed whole, both for a single box and for a double box just
        // replaced above.
        caixas.remove(caixaPai);

        SwingUtilities.invokeLater(() -> box.remove(caixaPai.getPanel()));
        SwingUtilities.invokeLater(() -> panel.updateUI());
    }

    private void moverCaixa(boolean paraCima, ICaixaMonitor caixa) {
        int posicao = caixas.indexOf(caixa);
        int qtdCaixas = caixas.size();

        // The top box cannot move up and the bottom box cannot move down; both cases leave list
        // and Box unchanged.
        if (paraCima && posicao == 0) {
            return;
        }

        if (!paraCima && posicao == qtdCaixas - 1) {
            return;
        }

        int novaPosicao = paraCima ? posicao - 1 : posicao + 1;

        // The list swap happens now; the queued Box update removes the panel at the old index and
        // reinserts it at the new one, which for neighbours gives the same swap. Moving index 2 up
        // removes child 2 and inserts it at 1, pushing the former child 1 to 2.
        Collections.swap(caixas, posicao, novaPosicao);

        SwingUtilities.invokeLater(() -> {
            box.remove(posicao);
            box.add(caixa.getPanel(), novaPosicao);
            panel.updateUI();
        });
    }

    private void voltarPadraoFabrica() {
        int resp = JOptionPane.showConfirmDialog(TelaPrincipal.instance.getTela(), R.get("monitoramento.msgvoltarpadrao"), R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        // Only a yes answer reloads the defaults and rebuilds the Box; the saved file is not
        // rewritten here.
        if (resp == JOptionPane.YES_OPTION) {
            lerConfiguracoes(true);
            adicionarCaixasBarra();
        }
    }

    private void adicionarCaixasBarra() {
        // Clears all children so the rebuilt list is not added on top of stale panels; each re-add
        // is queued in list order.
        box.removeAll();

        for (ICaixaMonitor caixa : caixas) {
            SwingUtilities.invokeLater(() -> box.add(caixa.getPanel()));
        }

        SwingUtilities.invokeLater(() -> panel.updateUI());
    }

    private void selecionarCanal(Caixa caixa) {
        // The whole dialog flow runs on the event thread; the box stays marked while the dialog is
        // open and is unmarked whether or not a channel was chosen.
        SwingUtilities.invokeLater(() -> {
            caixa.selecionar();

            TelaSelecionarCanal tela = new TelaSelecionarCanal(TelaPrincipal.instance.getTela());

            if (tela.abrir()) {
                // The channel is only replaced when abrir returns true; otherwise the box keeps
                // its current channel.
                caixa.setCanal(tela.getCanalSelecionado());
            }

            caixa.desmarcar();
        });
    }

    private void desmarcarCaixas() {
        // Clears the selection marker on every box, including the one just selected, before its
        // own selection handling.
        caixas.forEach(ICaixaMonitor::desmarcar);
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean isProcessaMonitoramento() {
        return processaMonitoramento;
    }

    public boolean isConfiguradoExibir() {
        return configuradoExibir;
    }

    public boolean isFlagAlerta() {
        return flagAlerta;
    }

    /**
     * This value is persisted the next time gravarConfiguracoes runs.
     */
    public void setConfiguradoExibir(boolean configuradoExibir) {
        this.configuradoExibir = configuradoExibir;
    }
}
