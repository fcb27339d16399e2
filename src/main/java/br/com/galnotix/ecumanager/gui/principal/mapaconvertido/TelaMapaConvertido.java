package br.com.galnotix.ecumanager.gui.principal.mapaconvertido;

import br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao.EventoAlteracaoItem;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Tela simples para apresentar mensagem ao usuário que o mapa foi convertido.
 */
public class TelaMapaConvertido {

    /**
     * Lista com todas as alterações do evento.
     */
    private final List<EventoAlteracaoItem> lista;

    /**
     * Dialog da UI.
     */
    private final JDialog tela;

    /**
     * Botão OK, que precisa ficar acessível para definir como botão
     * principal da tela.
     */
    private JButton botaoOk;

    /**
     * Construtor.
     *
     * @param parent quadro pai.
     * @param lista  lista com as alterações.
     */
    public TelaMapaConvertido(final Frame parent, final List<EventoAlteracaoItem> lista) {

        this.lista = lista;

        // A single growing column stacks the content panel above the button panel.
        final FormLayout layout = new FormLayout("fill:pref:grow");
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        builder.append(criarPanelConteudo());
        builder.append(criarPanelBotao());
        builder.border(Borders.DLU4);

        tela = new JDialog(parent);
        tela.add(builder.getPanel());
        tela.setTitle(R.get("mapaconvertido.msgconvertido.title"));
        // Modal, so abrir blocks until the dialog is hidden.
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        // pack runs before setLocationRelativeTo so centring uses the final size.
        tela.pack();
        tela.setLocationRelativeTo(parent);
        // botaoOk is only set inside criarBotaoOk, so the default button must be assigned after
        // criarPanelBotao has run in the steps above.
        tela.getRootPane().setDefaultButton(botaoOk);
        tratarEscFechar();
        // The details button is not focusable, which leaves OK as the button that takes focus.
        botaoOk.requestFocus();
    }

    /**
     * Abrir a tela.
     */
    public void abrir() {
        tela.setVisible(true);
    }

    /**
     * Tratamento do ESC para fechar a tela.
     */
    private void tratarEscFechar() {
        // WHEN_IN_FOCUSED_WINDOW makes ESC close the dialog whatever component holds focus.
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                fechar();
            }
        });
    }

    /**
     * Criar o painel com a imagem e texto explicativo.
     *
     * @return JPanel painel com imagem e texto.
     */
    private JPanel criarPanelConteudo() {
        final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref, 4dlu, pref"));
        builder.append(criarLabelImagemArquivo());
        builder.append(criarImgSeta());
        builder.append(criarLabelImagemArquivoUpdate());
        // The text spans all five columns, placing it under the image, arrow and image row.
        builder.append(criarLabelTexto(), 5);
        builder.border(Borders.DIALOG);
        return builder.getPanel();
    }

    /**
     * Imagem do arquivo de origem.
     *
     * @return JLabel.
     */
    private JLabel criarLabelImagemArquivo() {
        return new JLabel(new ImageIcon(getClass().getResource("/images/arqlogger.png")));
    }

    /**
     * Arquivo de saída convertido.
     *
     * @return JLabel.
     */
    private JLabel criarLabelImagemArquivoUpdate() {
        return new JLabel(new ImageIcon(getClass().getResource("/images/arqpdate.png")));
    }

    /**
     * Imagem de seta indicando a direção da conversão, do arquivo de origem
     * para o arquivo convertido.
     *
     * @return JLabel.
     */
    private JLabel criarImgSeta() {
        return new JLabel(new ImageIcon(getClass().getResource("/images/seta_direita.png")));
    }

    /**
     * Criação do texto apresentado ao usuário.
     *
     * @return JLabel.
     */
    private JLabel criarLabelTexto() {
        final JLabel lbl = new JLabel();
        lbl.setText(R.get("mapaconvertido.msgconvertido"));
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        final Font f = lbl.getFont();
        lbl.setFont(f.deriveFont(f.getSize() * 1.5f));
        return lbl;
    }

    /**
     * Criar o painel de botões.
     *
     * @return JPanel.
     */
    private JPanel criarPanelBotao() {
        // The first 8dlu row adds space above the buttons; nextRow skips it so the buttons land in
        // the second row.
        final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, fill:min:grow, pref",
                "8dlu, pref"));
        builder.nextRow();
        builder.append(criarBotaoDetalhesTecnicos(), criarBotaoOk());
        // Columns 1 and 3 are grouped so both buttons share one width.
        builder.getLayout().setColumnGroups(new int[][] {{1, 3}});
        return builder.getPanel();
    }

    /**
     * Criação do botão para Close do dialog.
     *
     * @return JButton.
     */
    private JButton criarBotaoOk() {
        final JButton botao = new JButton(R.get("mapaconvertido.botaook"));
        botao.setMnemonic(R.getChar("mapaconvertido.botaook_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        botao.setDefaultCapable(true);
        // Closing is deferred to a later event so the click finishes before the dialog is hidden.
        botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));
        botaoOk = botao;
        return botao;
    }

    /**
     * Criação do botão que abre a tela de detalhes técnicos.
     *
     * @return JButton.
     */
    private JButton criarBotaoDetalhesTecnicos() {
        final JButton botao = new JButton(R.get("mapaconvertido.botaodetalhestecnicos"));
        botao.setMnemonic(R.getChar("mapaconvertido.botaodetalhestecnicos_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/pesquisar.png")));
        botao.setFocusable(false);
        // The details dialog is created on a later event with this dialog as parent; its
        // constructor shows it and blocks while it is open.
        botao.addActionListener(e -> SwingUtilities.invokeLater(() -> new TelaMapaConvertidoDetalhes(tela, lista)));
        return botao;
    }

    /**
     * Fechar a tela.
     */
    private void fechar() {
        // Only hides the dialog; DISPOSE_ON_CLOSE applies to the window close button, not to this
        // call.
        tela.setVisible(false);
    }
}
