/*
 * Shows a modal dialog that applies one bulk action to every channel used by a Log: restore all
 * channels to factory settings, or set one line width on each of them. Two checkboxes select the
 * action. Their change listeners keep them mutually exclusive and enable the width field, and
 * through tratarControles they enable Confirmar while one is ticked. The constructor ticks the
 * restore option, so that is the default. confirmar runs the chosen action, pushes every provider
 * channel to CanalProvider.atualizarCanais and hides the dialog, after which abrir returns true.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TelaConfiguracaoCanalTodos {
    private JDialog tela;
    /**
     * Set only in confirmar; abrir returns it, so Cancel or Escape yield false.
     */
    private boolean selecionouConfirmar = false;

    private CheckCampo chkRestaurarCores;
    private CheckCampo chkDefinirEspessuraLinha;
    private CheckCampo chkRestaurarTodasPropriedades;
    private JButton botaoConfirmar;
    private TxtDouble txtEspessuraLinha;
    /**
     * Source of the DataCanal list whose channels are relinked or edited on confirm.
     */
    private Log log;

    public TelaConfiguracaoCanalTodos(Frame parent, Log log) {
        this.log = log;

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "fill:pref:grow",                               // Columns
                "pref, fill:pref:grow, pref"));                 // Rows
        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        tela = new JDialog(parent);
        tela.setTitle("Configuração dos canais");
        tela.add(builder.getPanel());
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.pack();
        tela.setLocationRelativeTo(parent);

        // Ticked after every control, including botaoConfirmar, exists, because the deferred
        // listener reads them all. It unticks the width option, disables the width field and
        // enables Confirmar.
        chkRestaurarTodasPropriedades.setSelected(true);

        tratarEscFechar();
    }

    private void tratarEscFechar() {
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    /**
     * Blocks while the modal dialog is visible and returns whether confirmar ran.
     */
    public boolean abrir() {
        tela.setVisible(true);
        return (selecionouConfirmar);
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, 4dlu, pref"));                    // Columns
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/config_canal.png"))));
        builder.append(criarLabelCabecalho());
        builder.border(Borders.DLU4);

        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);

        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel("Opções de configuração para todos os canais");
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref"));                                     // Colunas
        builder.append(criarCheckRestaurarPropriedades());
        builder.append("");
        builder.append(criarPanelAlterarEspessura());
        // ============================================================================================
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JCheckBox criarCheckRestaurarPropriedades() {
        CheckCampo check = new CheckCampo("Restaurar todas as propriedades padrão dos canais");
        // ChangeListener also fires on rollover and press, not just on selection, so the body is
        // deferred and repeatable. When this box is ticked it forces the other option off and the
        // width field disabled, then it refreshes Confirmar.
        check.addChangeListener(e -> SwingUtilities.invokeLater(() -> {
            if (chkRestaurarTodasPropriedades.isSelected()) {
                chkDefinirEspessuraLinha.setSelected(false);
                txtEspessuraLinha.setEnabled(false);
            }

            tratarControles();
        }));
        chkRestaurarTodasPropriedades = check;

        return check;
    }

    private JPanel criarPanelAlterarEspessura() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
                "pref, 4dlu, pref"));                 // Colunas
        builder.append(criarCheckDefinirEspessuraLinha());
        builder.append(criarCampoEspessuraLinha());

        return builder.getPanel();
    }

    private JCheckBox criarCheckDefinirEspessuraLinha() {
        CheckCampo check = new CheckCampo("Alterar a espessura da linha de todos os canais");
        // Ticking this option unticks the restore option and moves focus to the width field;
        // unticking it disables the field. The two listeners trigger each other through
        // setSelected, which settles because setting a box to its current state fires no change.
        check.addChangeListener(e -> SwingUtilities.invokeLater(() -> {
            if (chkDefinirEspessuraLinha.isSelected()) {
                chkRestaurarTodasPropriedades.setSelected(false);
                txtEspessuraLinha.setEnabled(true);
                txtEspessuraLinha.requestFocus();
            } else {
                txtEspessuraLinha.setEnabled(false);
            }

            tratarControles();
        }));
        chkDefinirEspessuraLinha = check;

        return check;
    }

    private TxtDouble criarCampoEspessuraLinha() {
        TxtDouble txt = new TxtDouble(2, 1);
        txt.minMax(0.2, 10);
        txt.setIncrDescr(0.1);
        // Starts at width 1, as both the initial and the displayed value, since there is no single
        // channel to read it from.
        txt.setValorInicial(1d);
        txt.setValue(1d);
        txtEspessuraLinha = txt;

        return txt;
    }

    /**
     * Confirmar is enabled only while at least one of the two options is ticked.
     */
    private void tratarControles() {
        botaoConfirmar.setEnabled((chkDefinirEspessuraLinha.isSelected() || chkRestaurarTodasPropriedades.isSelected()));
    }

    private JPanel criarPanelBotoes() {
        FormLayout layout = new FormLayout(
                "fill:pref:grow, 4dlu, pref, 4dlu, pref");                        // Colunas
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        // An empty label fills the growing first column and pushes the two buttons right; columns
        // 3 and 5 are grouped to give them equal width.
        builder.append("");
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());
        layout.setColumnGroups(new int[][] {{3, 5}});
        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {
        JButton botao = new JButton("Confirmar");
        botao.setMnemonic('C');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        // Starts disabled; tratarControles enables it once an option is ticked.
        botao.setEnabled(false);
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                if (keyCode != KeyEvent.VK_ENTER) return;
                SwingUtilities.invokeLater(() -> confirmar());
            }
        });

        botao.addActionListener(e -> confirmar());
        botaoConfirmar = botao;

        return botao;
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton("Cancelar");
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));

        return botao;
    }

    private void restaurarPropriedadesCanais() {
        CanalProvider provider = CanalProvider.getInstance();
        // Restores all channels held by the provider before the data series are relinked to them
        // by id.
        provider.restaurarPadraoFabrica();

        // substituir cada canal dos dados por uma referência para o canal restaurado para as configurações padrão:
        for (DataCanal dataCanal : log.getListaDados()) {
            Canal canalPadrao = provider.procurar(dataCanal.getCanal().getId());
            dataCanal.setCanal(canalPadrao);
        }

        // Re-sorts the log's data list through the provider once every series points to a restored
        // channel.
        provider.ordenar(log.getListaDados());
    }

    private void alterarEspessuraLinha() {
        for (DataCanal dataCanal : log.getListaDados()) {
            Canal canal = dataCanal.getCanal();
            // The width is narrowed from double to float and written into each channel object
            // referenced by the log's data.
            canal.setEspessuraLinha((float)txtEspessuraLinha.getValue());
        }
    }

    private void confirmar() {
        // Restore wins if both boxes are ticked, although the listeners keep only one ticked at a
        // time.
        if (chkRestaurarTodasPropriedades.isSelected()) {
            restaurarPropriedadesCanais();
        } else if (chkDefinirEspessuraLinha.isSelected()) {
            alterarEspessuraLinha();
        }

        // Set before hiding, because hiding releases abrir.
        selecionouConfirmar = true;

        CanalProvider provider = CanalProvider.getInstance();
        // Both actions end by passing all provider channels, as an array, to atualizarCanais.
        provider.atualizarCanais(provider.getCanais().toArray(new Canal[0]));
        tela.setVisible(false);
    }

    /**
     * Hides without setting the flag, so abrir returns false; Escape and Cancel both end here.
     */
    private void fechar() {
        tela.setVisible(false);
    }
}
