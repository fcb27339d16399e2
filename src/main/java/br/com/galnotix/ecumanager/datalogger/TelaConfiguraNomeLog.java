/*
 * Shows a modal dialog where the user composes the default datalogger log name from four ordered
 * parts. Each part is picked in a combo from module name, map number, map name, log number or
 * empty. The constructor builds the header, the combo row with a live example and the buttons,
 * then loads the saved pattern and renders the example. Each combo change keeps the choices
 * unique, copies the combo values into dados and refreshes the example. Confirm writes the pattern
 * to the datalogger configuration file as a string of digits, while Cancel and Escape only hide
 * the dialog.
 */
package br.com.galnotix.ecumanager.datalogger;

import br.com.galnotix.ecumanager.data.enuns.OpcaoNomeLogEnum;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDatalogger;
import br.com.galnotix.ecumanager.datalogger.arquivo.config.ArquivoConfigDataloggerGravacao;
import br.com.galnotix.ecumanager.datalogger.util.NomeLogPadraoUtil;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TelaConfiguraNomeLog {

    private final JDialog tela;
    private final ComboCampo cboOpcoes[] = new ComboCampo[4];
    /**
     * Combo indexes into this array are compared with OpcaoNomeLogEnum ordinals, so its order must
     * follow that enum's order.
     */
    private final String opcoes[] = {
        R.get("telanomelog.opcao.nomemodulo"),
        R.get("telanomelog.opcao.numeromapa"),
        R.get("telanomelog.opcao.nomemapa"),
        R.get("telanomelog.opcao.numerolog"),
        R.get("telanomelog.opcao.vazio")};
    /**
     * Holds the last applied combo values. It is updated only at the end of the change handler and
     * in carregarDados, so the handler can read a combo's previous value from it.
     */
    private final int dados[] = new int[cboOpcoes.length];
    

    private JLabel lblExemplo;

    public TelaConfiguraNomeLog(JDialog parent) {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("fill:pref:grow", "pref, "
                        + "fill:pref:grow, pref"));

        builder.append(criarPanelCabecalho());
        builder.append(criarPanelDados());

        builder.append(criarPanelBotoes());

        tela = new JDialog(parent);
        tela.setTitle(R.get("telanomelog.title"));
        tela.add(builder.getPanel());
        tela.setModal(true);
        tela.setResizable(false);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        // Loading must come after the panels are built, because it writes into the combos created
        // by criarPanelDados, and popularExemplo needs lblExemplo.
        carregarDados();
        popularExemplo();

        tratarEscFechar();
    }

    private void tratarEscFechar() {
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar",
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        fechar();
                    }
                });
    }

    /**
     * setVisible blocks here until the modal dialog is hidden, and the method returns true whether
     * the user confirmed or cancelled.
     */
    public boolean abrir() {
        tela.setVisible(true);
        return true;
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("pref, 4dlu, pref"));

        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/config_canal.png"))));
        builder.append(criarLabelCabecalho());

        builder.border(Borders.DLU4);

        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);

        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("telanomelog.cabecalho"));
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    private JPanel criarPanelDados() {
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("right:90dlu, 4dlu, pref"));

        builder.append(R.get("telanomelog.configuracao"), criarPanelOpcoes());
        builder.append(R.get("telanomelog.exemplo"), criarLabelExemplo());
        builder.append(criarPanelMsgExemplo(), 3);

        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JPanel criarPanelOpcoes() {
        // Builds the column spec. With four combos, three "pref, 4dlu, pref, 4dlu, " blocks plus a
        // final "pref" give seven component columns, for four combos and three dash separators,
        // with gaps between them.
        StringBuilder rowSpec = new StringBuilder();
        for (int pos = 1; pos < cboOpcoes.length; pos++) {
            rowSpec.append("pref, 4dlu, pref, 4dlu, ");
        }
        rowSpec.append("pref");

        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout(rowSpec.toString()));

        for (int pos = 1; pos <= cboOpcoes.length; pos++) {
            if (pos > 1) {
                builder.append(new JLabel("-"));
            }
            builder.append(criarComboOpcao(pos));
        }

        return builder.getPanel();
    }

    private ComboCampo criarComboOpcao(int pos) {
        ComboCampo cbo = new ComboCampo();
        cbo.setModel(new ComboCampoModel(opcoes));
        // Combo pos starts on option pos-1, giving module name, map number, map name and log
        // number until carregarDados replaces them with the saved pattern.
        cbo.setValorInicial(pos - 1);
        cbo.setValue(pos - 1);
        cbo.setGatilhoAteracaoValor(() -> {
            // At this point dados still holds this combo's value from before the change, because
            // it is refreshed only further down.
            int valorAnterior = dados[pos - 1];
            int valorAtual = cbo.getValue();

            // Troca com o combo que ja tinha o valor escolhido, para nao repetir opcoes
            if (valorAtual != OpcaoNomeLogEnum.VAZIO.ordinal()) {
                // With combos {0, 1, 2, 3}, choosing 2 in the first combo finds 2 in the third
                // combo, which receives the old 0, giving {2, 1, 0, 3}. Empty may repeat, so
                // choosing it skips the swap.
                for (int i = 0; i < cboOpcoes.length; i++) {
                    if (i == pos - 1) {
                        continue;
                    }
                    if (cboOpcoes[i].getValue() == valorAtual) {
                        cboOpcoes[i].setValue(valorAnterior);
                        break;
                    }
                }
            }

            // Values at or above the VAZIO ordinal count as empty. If all four parts are empty,
            // the first combo is forced to log number so at least one part is filled.
            boolean todosVazio = true;
            for (int i = 0; i < dados.length; i++) {
                dados[i] = cboOpcoes[i].getValue();
                if (dados[i] < OpcaoNomeLogEnum.VAZIO.ordinal()) {
                    todosVazio = false;
                }
            }

            if (todosVazio) {
                cboOpcoes[0].setValue(OpcaoNomeLogEnum.NUMERO_LOG.ordinal());
                dados[0] = OpcaoNomeLogEnum.NUMERO_LOG.ordinal();
            }

            popularExemplo();
        });
        cboOpcoes[pos - 1] = cbo;
        return cbo;
    }

    private JLabel criarLabelExemplo() {
        JLabel lbl = new JLabel();
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
        lbl.setOpaque(true);
        lbl.setBackground(Color.WHITE);
        lbl.setBorder(BorderFactory.createEtchedBorder());
        lblExemplo = lbl;
        return lbl;
    }

    private JPanel criarPanelMsgExemplo() {
        ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
        DefaultFormBuilder builder = new DefaultFormBuilder(
                new FormLayout("right:90dlu, 4dlu, pref", "15dlu, pref"));
        builder.nextLine();
        builder.append(new JLabel(img));
        // The sample values match the ones popularExemplo passes, so the hint describes how the
        // example label was built.
        builder.appendTitle(String.format(
                R.get("telanomelog.msgdadosexemplo"), "Modulo Exemplo", "1", "Mapa 1", "#002"));
        return builder.getPanel();
    }

    private JPanel criarPanelBotoes() {
        FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        // The empty label fills the growing first column and pushes both buttons to the right, and
        // the column group gives the two buttons equal width.
        builder.append("");
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());

        layout.setColumnGroups(new int[][]{{3, 5}});

        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {
        JButton botao = new JButton("Confirmar");
        botao.setMnemonic('C');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Pressing Enter on the focused button also confirms, deferred to the event
                    // dispatch thread, while the action listener handles clicks and the mnemonic.
                    SwingUtilities.invokeLater(() -> confirmar());
                }
            }
        });
        botao.addActionListener((ActionEvent e) -> {
            confirmar();
        });
        return botao;
    }

    private JButton criarBotaoCancelar() {
        JButton botao = new JButton("Cancelar");
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener((ActionEvent e) -> {
            SwingUtilities.invokeLater(() -> fechar());
        });
        return botao;
    }

    private void popularExemplo() {
        // Fixed sample values are used for the module, map number, map name and log number, so the
        // label only reflects the chosen order of the parts.
        String nomeLog = NomeLogPadraoUtil.extrairNomeLog(dados, "Modulo Exemplo", 1, "Mapa 1", 2);
        lblExemplo.setText(nomeLog);
    }

    private void carregarDados() {
        String config = "";
        // If reading the configuration fails, the error is only logged and config stays empty
        // before it is passed to tratarNomeLogConfig.
        try {
            ArquivoConfigDatalogger arqConfig = new ArquivoConfigDataloggerGravacao().lerArquivo();
            config = arqConfig.getNomeLogPadrao();
        } catch (Exception e) {
            TrataErro.gravarLog(e);
        }
        int valores[] = NomeLogPadraoUtil.tratarNomeLogConfig(config);

        for (int i = 0; i < cboOpcoes.length; i++) {
            cboOpcoes[i].setValorInicial(valores[i]);
            cboOpcoes[i].setValue(valores[i]);
            // dados is synced directly, so the first change handler reads the loaded value as the
            // previous one.
            dados[i] = valores[i];
        }
    }

    private void salvarDados() {
        try {
            ArquivoConfigDatalogger arqConfig = new ArquivoConfigDataloggerGravacao().lerArquivo();
            char valores[] = new char[cboOpcoes.length];

            for (int i = 0; i < cboOpcoes.length; i++) {
                // Each combo index is below ten, so its first decimal digit is the whole value;
                // for example, combos {3, 0, 1, 4} are stored as "3014".
                valores[i] = String.valueOf(cboOpcoes[i].getValue()).charAt(0);
            }

            arqConfig.setNomeLogPadrao(new String(valores));
            // The file is read again first, so only the log name pattern changes and the other
            // settings are written back as they were loaded.
            new ArquivoConfigDataloggerGravacao().salvarArquivo(arqConfig);
        } catch (IOException e) {
            TrataErro.tratar(e);
        }
    }

    private void confirmar() {
        // Saving happens before hiding. A save IOException goes to TrataErro.tratar, and the
        // dialog still closes.
        salvarDados();
        tela.setVisible(false);
    }

    private void fechar() {
        tela.setVisible(false);
    }

}
