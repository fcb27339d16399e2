/*
 * Shows a modal password prompt for a locked module and reports whether the ECU accepted the
 * password. The dialog is parented to the loading screen when one exists, otherwise to the main
 * window. The field accepts at most four digits. enviarSenha() pads the entry with trailing zeros
 * and sends it to the ECU on a SwingWorker. done() then either closes with sucesso set, shows the
 * remaining attempts, or starts a ten-second countdown that disables input, and abrir() blocks
 * until the dialog is hidden and returns sucesso.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.EcuSenhaResult;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TelaSenha {
    private JDialog tela;
    private JButton botaoOk;
    private JPasswordField txtSenha;
    private JLabel lblErro;
    private boolean mostrandoTela;
    /**
     * Attempt counters copied from the last ECU reply and turned into text by
     * getStatusTentativas().
     */
    private int qtdTentativasPartida;
    private int qtdTentativasMapa;
    /**
     * Set to true only on ACERTOU_SENHA; abrir() returns it after the dialog is hidden.
     */
    private boolean sucesso = false;

    public TelaSenha() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));
        builder.append(criarPanelConteudo());
        builder.append(criarPanelBotoes());

        // TelaPrincipal.instance must already exist; the loading screen, when present, takes over
        // as parent so the prompt appears over it.
        Window parent = TelaPrincipal.instance.getTela();

        if (TelaCarregandoEcu.telaCarregandoInstance != null) {
            parent = TelaCarregandoEcu.telaCarregandoInstance;
        }

        tela = new JDialog(parent);
        tela.setContentPane(builder.getPanel());
        tela.setTitle("Módulo bloqueado");
        tela.setModal(true);
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        // Kept above other windows as well as modal, so the prompt stays visible over the parent.
        tela.setAlwaysOnTop(true);
        tela.pack();
        tela.setLocationRelativeTo(parent);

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

    public boolean abrir() {
        tela.setVisible(true);

        return sucesso;
    }

    private JPanel criarPanelConteudo() {
        // Rows hold the prompt, the password panel and a fixed 34dlu row for the error label, so
        // multi-line messages do not resize the dialog.
        DefaultFormBuilder builderCampo = new DefaultFormBuilder(new FormLayout("center:130dlu", "pref, 2dlu, pref, 6dlu, 34dlu"));
        builderCampo.append("Insira a senha para continuar");
        builderCampo.nextRow();
        builderCampo.append(criarPanelSenha());
        builderCampo.nextRow();
        builderCampo.append(criarLabelMsgErro());

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref"));
        builder.append(criarLabelImagem());
        builder.append(builderCampo.getPanel());
        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JPanel criarPanelSenha() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        // criarCampoSenha() runs first as the left argument and assigns txtSenha, so the field is
        // set by the time txtSenha is passed to criarBotaoMostrarSenha().
        builder.append(criarCampoSenha(), criarBotaoMostrarSenha(txtSenha));

        return builder.getPanel();
    }

    private JLabel criarLabelImagem() {
        return new JLabel(new ImageIcon(getClass().getResource("/images/senha_img.png")));
    }

    private JPasswordField criarCampoSenha() {
        final JPasswordField txt = new JPasswordField(4);
        txt.setFont(txt.getFont().deriveFont(22.0F));
        txt.setHorizontalAlignment(JTextField.CENTER);
        txt.setEchoChar('*');
        txt.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                txt.setBackground(ControlConstantes.COR_FOCO);
            }

            @Override
            public void focusLost(FocusEvent e) {
                txt.setBackground(UIManager.getColor("TextField.background"));
            }
        });

        txt.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Moving focus to OK first lets the input verifier pad the field before the
                    // click sends it.
                    SwingUtilities.invokeLater(() -> {
                        botaoOk.requestFocus();
                        botaoOk.doClick();
                    });
                }
            }
        });

        txt.setInputVerifier(new InputVerifier() {

            @Override
            public boolean verify(JComponent input) {
                // Runs when focus leaves the field; it pads with zeros and returns true, so focus
                // is never held back.
                completarSenhasComZeros();

                return true;
            }
        });

        txt.setDocument(new PlainDocument() {

            @Override
            public void insertString(int offset, String texto, AttributeSet atributos) throws BadLocationException {
                // Any insertion attempt clears the previous error message.
                lblErro.setText("");

                // The whole insertion is dropped if the total would exceed four characters,
                // counted before non-digits are removed. Pasting "12345" into an empty field
                // inserts nothing, while "1a2" inserts "12".
                if (texto == null || getLength() + texto.length() > 4) {
                    return;
                }

                super.insertString(offset, texto.replaceAll("\\D++", ""), atributos);
            }

            @Override
            public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Strips non-digits; AbstractDocument.replace then passes the text to
                // insertString, where the four-character limit applies, and setText also goes
                // through this path.
                super.replace(offset, length, text.replaceAll("\\D++", ""), attrs);
            }
        });

        txtSenha = txt;

        return txt;
    }

    private void completarSenhasComZeros() {
        String senha = String.valueOf(txtSenha.getPassword());

        // Appends the missing zeros: "12" becomes "1200", "" becomes "0000", and four digits are
        // left unchanged.
        txtSenha.setText(senha + "0000".substring(senha.length()));
    }

    private JButton criarBotaoMostrarSenha(final JPasswordField txt) {
        final JButton botao = new JButton();
        // Not focusable, so pressing it does not pull focus from the field and trigger the padding
        // verifier.
        botao.setFocusable(false);
        botao.setToolTipText("Mostrar senha");
        botao.setIcon(new ImageIcon(getClass().getResource("/images/olho.png")));
        botao.addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(MouseEvent e) {
                // Echo char 0 shows the digits in plain text only while the mouse button is held.
                txt.setEchoChar((char) 0);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                txt.setEchoChar('*');
            }
        });

        return botao;
    }

    private JLabel criarLabelMsgErro() {
        JLabel lbl = new JLabel();
        lblErro = lbl;

        return lbl;
    }

    private JPanel criarPanelBotoes() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref"));
        builder.append("", criarBotaoOk(), criarBotaoCancelar());
        // Grouping columns 3 and 5 gives OK and Cancelar the same width.
        builder.getLayout().setColumnGroups(new int[][] {
                {3, 5}
        });
        builder.border(Borders.DLU2);

        return builder.getPanel();
    }

    private JButton criarBotaoOk() {
        final JButton botao = new JButton("OK");
        botao.setMnemonic('O');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        botao.addActionListener(e -> enviarSenha());

        botaoOk = botao;

        return botao;
    }

    private JButton criarBotaoCancelar() {
        final JButton botao = new JButton("Cancelar");
        botao.setMnemonic('C');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        botao.addActionListener(e -> fechar());

        return botao;
    }

    private void enviarSenha() {
        final String senha = String.valueOf(txtSenha.getPassword());
        // The padding is recomputed here so the value sent always has four digits, even if the
        // verifier has not run.
        final String senhaComZeros = senha + "0000".substring(senha.length());

        SwingWorker<EcuSenhaResult, Void> processo = new SwingWorker<EcuSenhaResult, Void>() {

            @Override
            protected EcuSenhaResult doInBackground() throws Exception {
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                // Runs off the event thread so the dialog stays responsive while the ECU answers.
                return comunicadorEcu.enviarSenha(senhaComZeros);
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any failure from enviarSenha(); the catch below shows a
                    // communication notice and logs it.
                    EcuSenhaResult resultado = get();
                    qtdTentativasPartida = resultado.getQtdTentativasPartida();
                    qtdTentativasMapa = resultado.getQtdTentativasMapas();

                    String msgErro = "";

                    // Any other return value leaves the message empty and just refocuses the
                    // field.
                    switch (resultado.getRetorno()) {
                        case ACERTOU_SENHA:
                            sucesso = true;
                            fechar();
                            break;

                        case ERROU_SENHA:
                            msgErro = "<html>Senha incorreta... " + getStatusTentativas() + "</html>";
                            break;

                        case BLOQUEADO_TEMPO:
                            // The countdown's label updates come after and replace the empty
                            // message set below.
                            tratarMuitasTentativas();
                            break;

                        default:
                            break;
                    }

                    final String msgErroFinal = msgErro;

                    // On success this still runs, but on the already-hidden dialog.
                    SwingUtilities.invokeLater(() -> {
                        lblErro.setText(msgErroFinal);
                        txtSenha.selectAll();
                        txtSenha.requestFocus();
                    });
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(tela, "Verifique a comunicação com a ECU.", "Atenção!", JOptionPane.INFORMATION_MESSAGE);
                    e.printStackTrace();
                    TrataErro.gravarLog(e);
                }
            }
        };

        processo.execute();
    }

    private void tratarMuitasTentativas() {
        txtSenha.setEnabled(false);
        botaoOk.setEnabled(false);

        SwingWorker<Void, Integer> processo = new SwingWorker<Void, Integer>() {

            @Override
            protected Void doInBackground() throws Exception {
                // Publishes 10 down to 1, one second apart, so input stays disabled for about ten
                // seconds.
                for (int i = 10; i > 0; i--) {
                    publish(i);
                    Thread.sleep(1000);
                }

                return null;
            }

            @Override
            protected void process(List<Integer> chunks) {
                // Several published values can arrive in one batch, so only the latest is shown.
                String msg = String.format("<html>Senha incorreta...<br/>Aguarde %d segundos!</html>", chunks.get(chunks.size() - 1));

                lblErro.setText(msg);
            }

            @Override
            protected void done() {
                // Re-enables input and clears the countdown once the wait ends.
                txtSenha.setEnabled(true);
                botaoOk.setEnabled(true);
                lblErro.setText("");

                txtSenha.selectAll();
                txtSenha.requestFocus();
            }
        };

        processo.execute();
    }

    /**
     * Builds HTML lines for each counter. 0 reports a block, 1 to 49 shows the count, and 50 or
     * more shows nothing. For example, partida 3 and mapa 60 give "<br/>Tentativas partida: 3",
     * and a contact line is added when either counter is 0.
     */
    private String getStatusTentativas() {
        String retorno = "";

        if (qtdTentativasPartida == 0) {
            retorno = "<br/>Partida bloqueada!";
        } else if (qtdTentativasPartida < 50) {
            retorno = "<br/>Tentativas partida: " + qtdTentativasPartida;
        }

        if (qtdTentativasMapa == 0) {
            retorno += "<br/>Mapas bloqueados!";
        } else if (qtdTentativasMapa < 50) {
            retorno += "<br/>Tentativas mapas: " + qtdTentativasMapa;
        }

        if (qtdTentativasPartida == 0 || qtdTentativasMapa == 0) {
            retorno += "<br/>Entre em contato com a Acme...";
        }

        return retorno;
    }

    private void fechar() {
        // Hiding releases the modal block in abrir(), which then returns sucesso.
        tela.setVisible(false);
    }
}
