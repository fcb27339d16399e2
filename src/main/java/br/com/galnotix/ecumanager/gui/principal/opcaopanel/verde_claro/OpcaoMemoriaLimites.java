/*
 * Lists which ECU limiters have their memory flag set, refreshed by a background polling thread
 * while the ECU is in real-time mode. eventoCarregar starts the poller once, guarded by monitorar,
 * and shows either the notice or the data panel. eventoFechar clears monitorar, so the loop ends
 * after its current pass. On each pass, processarLeituraMemoria reads every entry of limitadores
 * from MotorMonitor, keeps the labels in textos whose value is 1, and rebuilds the one-column
 * table on the event thread. The clear button asks the ECU to zero its minimums and maximums on a
 * SwingWorker.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.alertas.MotorAlerta;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class OpcaoMemoriaLimites extends PanelOpcao {

    private JPanel panelAvisoTempoReal;
    private JTable tableMemoria;
    private DefaultTableModel tableModelMemoria;
    private JButton botaoLimpar;
    private JPanel panelDados;
    /**
     * True while the polling thread should keep looping; it is set by iniciarMonitoramento and
     * cleared by eventoFechar.
     */
    private boolean monitorar;
    /**
     * Row labels, matched to limitadores by array index; both arrays hold 23 entries and must keep
     * the same length and order.
     */
    private String[] textos;

    /**
     * Memory flags polled on each pass, in the same order as textos; for example, index 0 is
     * D1_MEM_LIMITADOR_RPM and its label is textos[0].
     */
    private MonitoramentoEnum[] limitadores = {
       MonitoramentoEnum.D1_MEM_LIMITADOR_RPM,
       MonitoramentoEnum.D1_MEM_LIMITADOR_MAP,
       MonitoramentoEnum.D1_MEM_LIMITADOR_TEMP,
       MonitoramentoEnum.D1_MEM_LIMITADOR_APMS,
       MonitoramentoEnum.D1_MEM_LIMITADOR_OLEO_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_OLEO_MIN,
       MonitoramentoEnum.D1_MEM_LIMITADOR_COMB_MIN,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EARTH,
       MonitoramentoEnum.D1_MEM_LIMITADOR_BANCADA_A,
       MonitoramentoEnum.D1_MEM_LIMITADOR_BANCADA_B,
       MonitoramentoEnum.D1_MEM_LIMITADOR_WOT,
       MonitoramentoEnum.D1_MEM_LIMITADOR_SYNC_FASE,
       MonitoramentoEnum.D1_MEM_LIMITADOR_VALET,
       MonitoramentoEnum.D1_MEM_LIMITADOR_TEMP_AR,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_1_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_2_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_3_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_4_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_5_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_6_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_7_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_EGT_8_MAX,
       MonitoramentoEnum.D1_MEM_LIMITADOR_SYNC_RPM};

    public OpcaoMemoriaLimites() {
        super(
           R.get("op.verdeclaro.memorialimites.caminho"),
           R.get("op.verdeclaro.memorialimites.title"),
           ItemOpcaoCor.VERDE_CLARO);

        // Built in the constructor, after super, so labels come from R. The ninth and tenth
        // entries, paired with the two BANCADA limiters, are empty strings.
        textos = new String[] {
           R.get("op.verdeclaro.memorialimites.rotacaomotor"),
           R.get("op.verdeclaro.memorialimites.pressaoturbo"),
           R.get("op.verdeclaro.memorialimites.altatempmotor"),
           R.get("op.verdeclaro.memorialimites.avancomaxign"),
           R.get("op.verdeclaro.memorialimites.altapressaooleo"),
           R.get("op.verdeclaro.memorialimites.baixapressaooleo"),
           R.get("op.verdeclaro.memorialimites.baixapressaocomb"),
           R.get("op.verdeclaro.memorialimites.terrapotenciadesconectado"),
           "",
           "",
           R.get("op.verdeclaro.memorialimites.wotsondapobre"),
           R.get("op.verdeclaro.memorialimites.falhasincronismosensorfase"),
           R.get("op.verdeclaro.memorialimites.valetlimiter"),
           R.get("op.verdeclaro.memorialimites.altatempar"),
           R.get("op.verdeclaro.memorialimites.altatempegt1"),
           R.get("op.verdeclaro.memorialimites.altatempegt2"),
           R.get("op.verdeclaro.memorialimites.altatempegt3"),
           R.get("op.verdeclaro.memorialimites.altatempegt4"),
           R.get("op.verdeclaro.memorialimites.altatempegt5"),
           R.get("op.verdeclaro.memorialimites.altatempegt6"),
           R.get("op.verdeclaro.memorialimites.altatempegt7"),
           R.get("op.verdeclaro.memorialimites.altatempegt8"),
           R.get("op.verdeclaro.memorialimites.falhasyncrpm")};
    }

    @Override
    protected JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
           new FormLayout("fill:400dlu"));

        builder.append(criarPanelAvisoTempoReal());
        builder.append(criarPanelDados());
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JPanel criarPanelAvisoTempoReal() {
        final ImageIcon img = new ImageIcon(this.getClass().getResource(
           "/images/info.png"));
        DefaultFormBuilder builder = new DefaultFormBuilder(
           new FormLayout(
              "pref, 4dlu, pref"
           )
        );
        builder.append(new JLabel(img));
        builder.appendTitle(
           R.get("op.verdeclaro.memorialimites.msgsomentetemporeal"));

        JPanel panel = builder.getPanel();
        panel.setVisible(false);
        return panelAvisoTempoReal = panel;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
           new FormLayout("fill:min:grow")
        );
        builder.appendTitle(R.get("op.verdeclaro.memorialimites.title"));
        builder.append(new JScrollPane(
           criarTable(),
           JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
           JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        ));
        builder.append(criarPanelBotaoLimpar());

        JPanel panel = builder.getPanel();
        panel.setVisible(false);
        return panelDados = panel;
    }

    private JTable criarTable() {
        // One column and no initial rows. isCellEditable returns false, so the table is read-only,
        // and rows change only through processarLeituraMemoria and the disconnect branch.
        final DefaultTableModel model = new DefaultTableModel(
           new String[] {"Limites"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        final JTable table = new JTable(model);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                JLabel component = (JLabel)super.getTableCellRendererComponent(
                   table, value, isSelected, hasFocus, row, column);
                component.setHorizontalAlignment(JLabel.CENTER);
                return component;
            }
        });

        tableMemoria = table;
        tableModelMemoria = model;
        return table;
    }

    private void iniciarMonitoramento() {
        // The flag keeps a repeated eventoCarregar from starting a second poller while one is
        // still running.
        if (monitorar) { return; }
        monitorar = true;
        new Thread(() -> {
            ComunicadorEcu comunicadorEcu = ComunicadorEcu
               .getCurrentInstance();
            MotorMonitor motorMonitor = MotorMonitor.getInstance();

            while (monitorar) {
                try {
                    boolean tempoReal = comunicadorEcu.isModoTempoReal();
                    boolean ecuConectada = comunicadorEcu.isEcuConectada();

                    // Memory is read only when the ECU is in real-time mode and this panel is
                    // attached to a displayable hierarchy. Otherwise MotorMonitor is stopped,
                    // unless TelaPrincipal reports isProcessaMonitoramento.
                    if (tempoReal && getPanel().isDisplayable()) {
                        MotorMonitor.getInstance().iniciarMonitoramento();
                        processarLeituraMemoria();
                    } else if (!TelaPrincipal.instance
                       .isProcessaMonitoramento()) {
                        motorMonitor.finalizarMonitoramento();
                    }

                    // When the ECU is not connected, the list is emptied from the bottom row up,
                    // so no indices shift during removal.
                    if (!ecuConectada) {
                        for (int i = tableMemoria.getRowCount()-1; i >= 0; i--) {
                            tableModelMemoria.removeRow(i);
                        }
                    }

                    // Polls every 500 ms. After any exception the loop prints it, waits 2000 ms
                    // and keeps going, so one failure does not end monitoring.
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private JPanel criarPanelBotaoLimpar() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
           new FormLayout("pref, fill:min:grow, pref"));

        builder.append("");
        builder.append(criarBotaoLimpar());

        return builder.getPanel();
    }

    private JButton criarBotaoLimpar() {
        JButton botao = new JButton();
        botao.setText(R.get("op.verdeclaro.memorialimites.botaolimpar"));
        botao.setMnemonic(R.getChar("op.verdeclaro.memorialimites.botaolimpar_key"));
        botao.setIcon(new ImageIcon(
           this.getClass().getResource("/images/botao/limpar.png")));

        botao.addActionListener(e -> SwingUtilities
           .invokeLater(this::limparGrade));

        return (botaoLimpar = botao);
    }

    /**
     * The table is not cleared here; the next poll shows the reset flags. The button stays
     * disabled until done runs, and get() there brings back any background exception so it is
     * printed.
     */
    private void limparGrade() {
        botaoLimpar.setEnabled(false);
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                MotorAlerta.getInstance().habilitarPrimeiraVez();
                ComunicadorEcu.getCurrentInstance()
                   .zerarMinimosEMaximos();
                return null;
            }

            @Override
            protected void done() {
                botaoLimpar.setEnabled(true);
                try {
                    get();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        worker.execute();
    }

    /**
     * Each value is read as a float and truncated to int, and a limiter is listed only when that
     * equals 1. For example, 1.0 is listed, while 0.0 or 0.9 (which truncates to 0) is not. The
     * list is built on the polling thread, and only the table update is posted to the event
     * thread.
     */
    private void processarLeituraMemoria() {
        List<String> memoria = new ArrayList<>();
        MotorMonitor motorMonitor = MotorMonitor.getInstance();
        for (int i = 0; i < limitadores.length; i++) {
            MonitoramentoEnum campo = limitadores[i];
            int valor = (int) ((float)motorMonitor.get(campo));

            if (valor == 1) {
                memoria.add(textos[i]);
            }
        }

        SwingUtilities.invokeLater(() -> {
            // The previous selection is kept where possible and clamped to the new size. For
            // example, row 5 selected with 3 new rows selects row 2, and no selection (-1) becomes
            // row 0. An empty list leaves nothing selected.
            int posSelecionada = tableMemoria.getSelectedRow();
            int qtdItens = tableModelMemoria.getRowCount();
            if (qtdItens > 0) {
                for (int i = qtdItens-1; i >= 0; i--) {
                    tableModelMemoria.removeRow(i);
                }
            }

            for (String item : memoria) {
                tableModelMemoria.addRow(new String[] { item });
            }

            int qtdItensProcessados = memoria.size();
            if (qtdItensProcessados > 0) {
                if (posSelecionada >= qtdItensProcessados) {
                    posSelecionada = qtdItensProcessados - 1;
                } else if (posSelecionada < 0) {
                    posSelecionada = 0;
                }

                tableMemoria.setRowSelectionInterval(posSelecionada,posSelecionada);
            }
        });
    }

    @Override
    public void eventoFechar() {
        // Only lowers the flag; the polling thread sees it at its next loop check, at most one
        // sleep later.
        monitorar = false;
    }

    @Override
    public void eventoCarregar() {
        // Starts polling before the panels are switched, so data can arrive while the view is
        // being set up.
        iniciarMonitoramento();
        final boolean modoTempoReal = TelaPrincipal.instance.isModoTempoReal();
        SwingUtilities.invokeLater(() -> {
            panelAvisoTempoReal.setVisible(!modoTempoReal);
            panelDados.setVisible(modoTempoReal);
        });
    }

}
