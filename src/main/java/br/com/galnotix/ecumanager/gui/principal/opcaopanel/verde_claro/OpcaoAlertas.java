/*
 * Shows the alert transitions reported by the MotorAlerta singleton in a table, but only in
 * real-time mode; otherwise an info notice takes its place. criarPanelConteudo builds the notice
 * and the data panel, both hidden, then registers a listener that feeds each transition into the
 * AlertaTableModel and empties it on a clear event. eventoCarregar later picks which of the two
 * panels is visible. A per-row confirm button sends an active alert back to the current
 * ComunicadorEcu as false. A clear button empties the table and, on a background worker, asks
 * MotorAlerta and the ECU to re-enable alerts.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.alertas.AlertaEnum;
import br.com.galnotix.ecumanager.gui.alertas.AlertaEventListener;
import br.com.galnotix.ecumanager.gui.alertas.MotorAlerta;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas.AlertaColumnEnum;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas.AlertaData;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas.AlertaTableModel;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro.tablealertas.ButtonColumn;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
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

public class OpcaoAlertas extends PanelOpcao {

    /**
     * Notice shown instead of the table when not in real-time mode; its visibility is switched by
     * eventoCarregar.
     */
    private JPanel panelAvisoTempoReal;
    private JButton botaoLimpar;
    /**
     * Holds the title, the table and the clear button; it is visible only in real-time mode.
     */
    private JPanel panelDados;
    private JTable tableAlertas;
    private ButtonColumn botaoConfirmar;
    /**
     * Shared by the listener, the confirm action and limparGrade; it is assigned in criarTable, so
     * criarPanelDados must run before any of them fire.
     */
    private AlertaTableModel tableModelAlertas;

    public OpcaoAlertas() {
        super(
           R.get("op.verdeclaro.alertas.caminho"),
           R.get("op.verdeclaro.alertas.title"),
           ItemOpcaoCor.VERDE_CLARO);
    }

    @Override
    protected JPanel criarPanelConteudo() {
        // A single fixed-width column, so the notice and the data panel stack vertically and share
        // the same width.
        DefaultFormBuilder builder = new DefaultFormBuilder(
           new FormLayout("fill:400dlu"));

        builder.append(criarPanelAvisoTempoReal());
        builder.append(criarPanelDados());
        builder.border(Borders.DIALOG);

        // The listener reaches tableModelAlertas and tableAlertas through the fields, which
        // criarPanelDados has set just above, so this registration must stay after it. A new
        // listener is added each time this method runs.
        MotorAlerta.getInstance().getListeners().add(
           new AlertaEventListener() {
               @Override
               public void eventoTransicao(AlertaEnum alerta,
                                           boolean novoValor) {
                   tableModelAlertas.adicionar(alerta, novoValor);
                   // Selects the first row only when rows exist and nothing is selected yet, e.g.
                   // when the first alert arrives in an empty table; an existing selection is left
                   // alone.
                   if (tableAlertas.getRowCount() > 0
                       && tableAlertas.getSelectedRow() == -1) {
                       tableAlertas.setRowSelectionInterval(0, 0);
                   }
               }

               @Override
               public void eventoLimpar() {
                   tableModelAlertas.limpar();
               }
           }
        );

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
        builder.appendTitle(R.get("op.verdeclaro.alertas.msgsomentetemporeal"));

        JPanel panel = builder.getPanel();
        // Starts hidden; eventoCarregar decides which panel to show.
        panel.setVisible(false);
        return panelAvisoTempoReal = panel;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
           new FormLayout("fill:min:grow")
        );
        builder.appendTitle(R.get("op.verdeclaro.alertas.title"));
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
        final AlertaTableModel model = new AlertaTableModel();
        final JTable table = new JTable(model);

        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        table.setRowHeight(40);
        // Columns are addressed by AlertaColumnEnum ordinals, so the enum order must match the
        // column order of AlertaTableModel.
        table.getColumnModel().getColumn(AlertaColumnEnum.COR.ordinal())
           .setPreferredWidth(10);
        table.getColumnModel().getColumn(AlertaColumnEnum.DESCRICAO.ordinal())
           .setPreferredWidth(400);
        table.getColumnModel().getColumn(AlertaColumnEnum.ATIVO.ordinal())
           .setPreferredWidth(10);
        table.getColumnModel().getColumn(AlertaColumnEnum.CONFIRMA.ordinal())
           .setPreferredWidth(20);

        // Colour cells show no text; the background comes from the AlertaData of that row, read
        // through the model by the row index passed to the renderer.
        table.setDefaultRenderer(Color.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                JLabel component = (JLabel)super.getTableCellRendererComponent(
                   table, value, isSelected, hasFocus, row, column);
                component.setText("");
                component.setBackground(model.getByIndice(row).getCor());
                return component;
            }
        });
        table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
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
        // The renderer is given "" instead of the value so no true/false text appears; a true
        // value shows the warning icon, and false shows no icon.
        table.setDefaultRenderer(Boolean.class,
           new DefaultTableCellRenderer() {
               @Override
               public Component getTableCellRendererComponent(JTable table,
                                                              Object value,
                                                              boolean isSelected,
                                                              boolean hasFocus,
                                                              int row,
                                                              int column) {
                   JLabel component = (JLabel)super
                      .getTableCellRendererComponent(
                         table, "", isSelected, hasFocus, row, column);

                   Icon icone = null;
                   if ((Boolean)value) {
                       icone = new ImageIcon(this.getClass().getResource(
                          "/images/aviso.png"));
                   }
                   component.setHorizontalAlignment(JLabel.CENTER);
                   component.setIcon(icone);
                   return component;
               }
           }
        );

        // The action runs later on the event thread. It maps the selected view row to a model
        // index and sends enviarAlerta(alerta, false) only when the alert is still active. Any
        // exception is printed and dropped, so the table stays usable.
        Action confirmarAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                SwingUtilities.invokeLater(() -> {
                    try {
                        int selected = table.convertRowIndexToModel(
                           table.getSelectedRow());
                        AlertaData item = tableModelAlertas
                           .getByIndice(selected);
                        if (item.isAtivo()) {
                            ComunicadorEcu comunicadorEcu = ComunicadorEcu
                               .getCurrentInstance();
                            comunicadorEcu
                               .enviarAlerta(item.getAlerta(), false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }
        };

        // Installs the confirm action and its icon as a button in every cell of the CONFIRMA
        // column.
        ButtonColumn buttonColumn = new ButtonColumn(table, confirmarAction,
           AlertaColumnEnum.CONFIRMA.ordinal());
        buttonColumn.setEnabled(true);
        buttonColumn.setIcon(new ImageIcon(this.getClass()
           .getResource("/images/botao/confirmar.png")));

        // Published so the MotorAlerta listener and limparGrade can reach the table and its model.
        tableAlertas = table;
        tableModelAlertas = model;
        botaoConfirmar = buttonColumn;

        return table;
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
        botao.setText(R.get("op.verdeclaro.alertas.botaolimpar"));
        botao.setMnemonic(R.getChar("op.verdeclaro.alertas.botaolimpar_key"));
        botao.setIcon(new ImageIcon(
           this.getClass().getResource("/images/botao/limpar.png")));

        // The click only queues limparGrade on the event thread.
        botao.addActionListener(e -> SwingUtilities
           .invokeLater(this::limparGrade));

        return (botaoLimpar = botao);
    }

    /**
     * The local table is emptied at once. The button is disabled so a second click cannot start
     * another worker while the MotorAlerta and ECU calls run off the event thread. done re-enables
     * it on the event thread, and get() brings back any exception from doInBackground so it is
     * printed rather than lost.
     */
    private void limparGrade() {
        tableModelAlertas.limpar();
        botaoLimpar.setEnabled(false);
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                MotorAlerta.getInstance().habilitarPrimeiraVez();
                ComunicadorEcu.getCurrentInstance().desbloquearAlertas();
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

    @Override
    public void eventoCarregar() {
        // The mode is read once on the calling thread, and the panels are switched on the event
        // thread. Exactly one of the two panels ends up visible: notice when the mode is off,
        // table when it is on.
        final boolean modoTempoReal = TelaPrincipal.instance.isModoTempoReal();
        SwingUtilities.invokeLater(() -> {
            panelAvisoTempoReal.setVisible(!modoTempoReal);
            panelDados.setVisible(modoTempoReal);
        });
    }

}
