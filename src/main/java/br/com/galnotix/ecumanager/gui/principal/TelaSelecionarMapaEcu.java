/*
 * Builds a modal dialog that lets the user pick one of the ECU's maps and hands the choice back to
 * the caller. The constructor first reads the current map and the map names from the ECU inside an
 * edit-mode bracket. It then assembles the header, list and button panels and registers a listener
 * that hides the dialog when the device disconnects. abrir() blocks on the modal dialog until
 * confirmar() or fechar() hides it, unregisters that listener, and returns a 1-based map number, 0
 * for the current map, or -1. The checkbox state lives in a static field, so it carries over to
 * later dialogs and is read through isTrocaMapaEcu().
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuMapaAtual;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class TelaSelecionarMapaEcu {
    /**
     * Shared by every instance: it pre-checks the box in the next dialog and is only written by
     * confirmar(), so cancelling keeps the previous value.
     */
    private static boolean checkSelecionado = false;

    private JDialog tela;
    private JButton botaoConfirmar;
    private JButton botaoCancelar;
    private JCheckBox chkTrocaMapa;
    private JList<String> listaMapas;

    private String[] nomeMapas;
    private EcuMapaAtual dadosMapaAtual;
    private ComunicadorEcuListener eventoDispositivo;
    /**
     * Stays -1 when the dialog is cancelled, closed with Esc or the window button, closed by a
     * disconnection, or never built because loading failed.
     */
    private int mapaSelecionado = -1;

    public TelaSelecionarMapaEcu(Frame parent) {

        try {
            // Must run before the panels are built, since criarListaMapas() reads nomeMapas and
            // dadosMapaAtual.
            carregarDadosMapas();
        } catch (Exception ex) {
            TrataErro.tratar(ex);
            // Leaves tela null, which abrir() checks before showing anything.
            return;
        }

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        tela = new JDialog(parent);
        tela.add(builder.getPanel());
        tela.setTitle(R.get("telaselecionarmapaecu.tituto"));
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        tela.setModal(true);
        tela.pack();
        tela.setLocationRelativeTo(parent);

        // Registered on the shared communicator so a disconnection hides the dialog and unblocks
        // abrir(), which removes the listener afterwards.
        ComunicadorEcu.getCurrentInstance().getListeners().add(
                eventoDispositivo = new ComunicadorEcuListener() {

                    @Override
                    public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                    }

                    @Override
                    public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                        fechar();
                    }
                });

        tratarEscFechar();
    }

    private void tratarEscFechar() {
        // Bound with WHEN_IN_FOCUSED_WINDOW so Esc works whichever component has focus; it hides
        // the dialog without confirming.
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    public int abrir() {
        // A tela não é criada quando o carregamento dos dados dos mapas falha.
        if (tela == null) {
            return mapaSelecionado;
        }

        // The dialog is modal, so this call blocks until fechar() hides it.
        tela.setVisible(true);

        // Remove o listener pois a partir deste ponto a tela não é mais usada.
        ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);

        return mapaSelecionado;
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/voltar_padrao.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);

        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);

        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telaselecionarmapaecu.cabecalho"));
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);

        return label;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:240dlu"));
        builder.append(R.get("telaselecionarmapaecu.mapasdisponiveis") + ":");
        builder.append(new JScrollPane(criarListaMapas()));
        builder.append(criarCheckTrocaMapa());
        builder.append(criarPanelAvisoMapaAtual());
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    /**
     * Rewrites the nomeMapas entries in place: getMapaAtual() is 1-based and getMapaConfigurado()
     * is 0-based. For example, with current map 2, index 1 named "X" becomes "2 - X" plus the
     * telaselecionarmapaecu.atual text. The configured array needs at least nomeMapas.length
     * entries.
     */
    private JList criarListaMapas() {
        for (int i = 0; i < nomeMapas.length; i++) {
            nomeMapas[i] = String.format("%d - %s", i + 1, nomeMapas[i]);

            if (i == dadosMapaAtual.getMapaAtual() - 1) {
                nomeMapas[i] += " (" + R.get("telaselecionarmapaecu.atual") + ")";
            }

            if (!dadosMapaAtual.getMapaConfigurado()[i]) {
                nomeMapas[i] += " (" + R.get("telaselecionarmapaecu.naoconfigurado") + ")";
            }
        }

        JList<String> lista = new JList<>(nomeMapas);
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Pre-selects the current map, so confirming without changing the selection yields 0.
        lista.setSelectedIndex(dadosMapaAtual.getMapaAtual() - 1);

        lista.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double click confirms; single clicks just change the
                // selection.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    confirmar();
                }
            }
        });

        lista.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    confirmar();
                }
            }
        });

        listaMapas = lista;

        return lista;
    }

    private JCheckBox criarCheckTrocaMapa() {
        JCheckBox chk = new JCheckBox(R.get("telaselecionarmapaecu.selecionarmapaatual"));
        // Restores the last confirmed checkbox state from the static field.
        chk.setSelected(checkSelecionado);
        chkTrocaMapa = chk;

        return chk;
    }

    private JPanel criarPanelAvisoMapaAtual() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(img));
        builder.appendTitle(R.get("telaselecionarmapaecu.msgtrocamapaatual"));

        return builder.getPanel();
    }

    private JPanel criarPanelBotoes() {
        FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // The empty first cell sits in the growing column and pushes both buttons to the right.
        builder.append("");
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());

        // Grouping columns 3 and 5 gives the two buttons equal width.
        layout.setColumnGroups(new int[][] {
                {3, 5}
        });

        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {
        final JButton botao = new JButton(R.get("telaselecionarmapaecu.botaoconfirmar"));
        botao.setMnemonic(R.getChar("telaselecionarmapaecu.botaoconfirmar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));

        botao.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Deferred to a later event-thread turn rather than confirming inside the key
                    // handler.
                    SwingUtilities.invokeLater(() -> confirmar());
                }
            }
        });

        botao.addActionListener(e -> confirmar());

        botaoConfirmar = botao;

        return botao;
    }

    private JButton criarBotaoCancelar() {
        final JButton botao = new JButton(R.get("telaselecionarmapaecu.botaocancelar"));
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));

        botao.addActionListener(e -> SwingUtilities.invokeLater(() -> fechar()));

        botaoCancelar = botao;

        return botao;
    }

    /**
     * Called with false by confirmar() so no further input reaches the list or buttons while the
     * dialog closes.
     */
    private void habilitarControles(boolean habilitar) {
        listaMapas.setEnabled(habilitar);
        botaoConfirmar.setEnabled(habilitar);
        botaoCancelar.setEnabled(habilitar);
    }

    private void carregarDadosMapas() throws Exception {
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
        // Queries run between entrarModoEdicao() and sairModoEdicao(). The finally block leaves
        // edit mode even when a query throws, and the exception still reaches the constructor.
        comunicadorEcu.entrarModoEdicao();

        try {
            dadosMapaAtual = comunicadorEcu.pesquisarMapaAtual();
            nomeMapas = comunicadorEcu.pesquisarNomeMapas();
        } finally {
            comunicadorEcu.sairModoEdicao();
        }
    }

    private void confirmar() {
        habilitarControles(false);

        // Converts the 0-based index to a map number: index 2 gives 3. With no selection,
        // getSelectedIndex() is -1, which gives 0.
        mapaSelecionado = listaMapas.getSelectedIndex() + 1;

        // Selecionar o mapa atual retorna 0.
        if (mapaSelecionado == dadosMapaAtual.getMapaAtual()) {
            // For example, if the current map is 3 and index 2 is selected, the result becomes 0.
            mapaSelecionado = 0;
        }

        // The checkbox value is saved only on confirmation, never on cancel.
        checkSelecionado = chkTrocaMapa.isSelected();

        fechar();
    }

    /**
     * Reads the static field, so it reflects the last confirmation made in any instance.
     */
    public boolean isTrocaMapaEcu() {
        return checkSelecionado;
    }

    private void fechar() {
        // Only hides the dialog; hiding releases the modal block in abrir(), while
        // DISPOSE_ON_CLOSE applies only to the window's close button.
        tela.setVisible(false);
    }
}
