/*
 * Shows a modal dialog where the user types a four-digit password twice to set it on the ECU; the
 * partida flag picks the title and header text. The constructor builds the header, fields and
 * buttons, then registers a listener on the current ComunicadorEcu that hides the dialog on any
 * device disconnect. abrir blocks while the dialog is visible, then removes that listener and
 * reports whether the password was set. confirmar validates the entries on the event thread and
 * sends the password through configurarSenha in a SwingWorker. It closes the dialog on success.
 */
package br.com.galnotix.ecumanager.gui.principal.senha;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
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
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TelaInserirSenha {

    /**
     * fechar only hides this dialog; DISPOSE_ON_CLOSE applies only to the window's own close
     * button.
     */
    private JDialog tela;
    private JButton botaoConfirmar;
    private JButton botaoCancelar;
    private JPasswordField txtSenha;
    private JPasswordField txtSenhaConfirma;

    /**
     * Kept so abrir can remove this exact listener instance after the dialog closes.
     */
    private ComunicadorEcuListener eventoDispositivo;

    /**
     * Selects the title and header text keys and is passed on to configurarSenha.
     */
    private boolean partida;
    /**
     * Set to true only in the worker's done after configurarSenha returns normally; abrir returns
     * it.
     */
    private boolean confirmou = false;

    public TelaInserirSenha(JDialog parent, boolean partida) {
        this.partida = partida;

        DefaultFormBuilder builder;
        // A single growing column stacks the header, the fields and the buttons vertically.
        builder = new DefaultFormBuilder(new FormLayout("fill:180dlu:grow"));

        builder.append(this.criarPanelCabecalho());
        builder.append(this.criarPanelDados());
        builder.append(this.criarPanelBotoes());

        this.tela = new JDialog(parent);

        this.tela.add(builder.getPanel());

        this.tela.setTitle(
                String.format(
                        R.get("telainserirsenha.titulo"),
                        partida ? R.get("telainserirsenha.partida") : R.get("telainserirsenha.mapas")));

        this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.tela.setResizable(false);
        // Being modal, the setVisible(true) call in abrir blocks until the dialog is hidden.
        this.tela.setModal(true);
        // pack runs before setLocationRelativeTo so that centering uses the final size.
        this.tela.pack();
        this.tela.setLocationRelativeTo(parent);

        // A disconnect hides the dialog, which lets a blocked abrir return with confirmou still
        // false unless a save already succeeded.
        ComunicadorEcu.getCurrentInstance().getListeners().add(this.eventoDispositivo = new ComunicadorEcuListener() {
            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
                // Nao implementado
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                TelaInserirSenha.this.fechar();
            }
        });

        this.tratarEscFechar();
    }

    private void tratarEscFechar() {

        // Escape anywhere in the window triggers the Fechar action, which hides the dialog just as
        // Cancel does.
        this.tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");

        this.tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                TelaInserirSenha.this.fechar();
            }
        });
    }

    private JPanel criarPanelCabecalho() {

        DefaultFormBuilder builder;
        builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));

        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/senha.png"))));
        builder.append(this.criarLabelCabecalho());

        builder.border(Borders.DLU4);

        JPanel panel = builder.getPanel();

        // The panel must be opaque for the grey background to paint.
        panel.setBackground(ItemOpcaoCor.CINZA.getValue());
        panel.setOpaque(true);

        return panel;
    }

    private JLabel criarLabelCabecalho() {

        JLabel label = new JLabel(
                String.format(
                        R.get("telainserirsenha.cabecalho"),
                        this.partida ? R.get("telainserirsenha.partida") : R.get("telainserirsenha.mapas")));

        Font f = label.getFont();
        // Keeps the look-and-feel font family but forces a bold 16 pt size.
        label.setFont(new Font(f.getName(), Font.BOLD, 16));

        label.setForeground(Color.WHITE);

        return label;
    }

    private JPanel criarPanelDados() {

        DefaultFormBuilder builder;
        // Columns hold the label, the field and the eye button; the rows are password, gap and
        // confirmation.
        builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref", "pref, 8dlu, pref"));

        // The assignment inside the call stores the field before criarBotaoMostrarSenha receives
        // it.
        builder.append(R.get("telainserirsenha.senha"), this.txtSenha = this.criarCampoSenha(),
                this.criarBotaoMostrarSenha(this.txtSenha));
        builder.nextRow();
        builder.append(R.get("telainserirsenha.confirma"), this.txtSenhaConfirma = this.criarCampoSenha(),
                this.criarBotaoMostrarSenha(this.txtSenhaConfirma));

        builder.border(Borders.DIALOG);

        return builder.getPanel();
    }

    private JPasswordField criarCampoSenha() {

        // Four columns wide, to match the four-character limit that the document below enforces.
        JPasswordField txt = new JPasswordField(4);
        txt.setFont(txt.getFont().deriveFont(22f));
        txt.setHorizontalAlignment(JTextField.CENTER);
        txt.setEchoChar('*');

        txt.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                txt.setBackground(ControlConstantes.COR_FOCO);
                // Selecting all on focus lets new typing overwrite the zero-padded value.
                txt.selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
                txt.setBackground(UIManager.getColor("TextField.background"));
            }
        });

        txt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter moves focus to the next component; invokeLater defers the move until the
                // current key event has been processed.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    SwingUtilities.invokeLater(() -> {
                        FocusManager.getCurrentManager().focusNextComponent();
                    });
                }
            }
        });

        txt.setInputVerifier(new InputVerifier() {

            @Override
            public boolean verify(JComponent input) {
                // Runs when focus tries to leave the field. It pads the text to four digits and
                // always lets focus move, so "12" becomes "1200".
                TelaInserirSenha.this.completarSenhasComZeros(txt);
                return true;
            }
        });

        txt.setDocument(new PlainDocument() {

            @Override
            public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {
                // Refuses the whole insert if it would exceed four characters, counting the raw
                // text before non-digits are stripped. For example, with "123" present, pasting
                // "4a" gives 3 + 2 = 5 and is refused, although only "4" would remain.
                if ((text == null) || (this.getLength() + text.length() > 4)) {
                    return;
                }

                // Runs of non-digits are removed, so a typed letter inserts nothing.
                super.insertString(offset, text.replaceAll("\\D++", ""), attrs);
            }

            @Override
            public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Strips non-digits. AbstractDocument.replace then inserts through the overridden
                // insertString, so the four-character limit still applies.
                super.replace(offset, length, text.replaceAll("\\D++", ""), attrs);
            }
        });

        return txt;
    }

    private void completarSenhasComZeros(JPasswordField txt) {
        String senha = String.valueOf(txt.getPassword());
        // Pads with zeros on the right up to four characters, so "7" becomes "7000". The document
        // caps the length at four, which keeps the substring index within range.
        txt.setText(senha + "0000".substring(senha.length()));
    }

    private JButton criarBotaoMostrarSenha(JPasswordField txt) {
        JButton botao = new JButton();
        // Not focusable, so clicking it leaves focus, and the input verifier, on the field.
        botao.setFocusable(false);
        botao.setToolTipText(R.get("telainserirsenha.botaomostrarsenha_tip"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/olho.png")));

        botao.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Echo char 0 reveals the digits only while the mouse button is held down.
                txt.setEchoChar((char) 0);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                txt.setEchoChar('*');
            }
        });

        return botao;
    }

    private JPanel criarPanelBotoes() {

        FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        // The empty label fills the growing first column and pushes the buttons to the right.
        builder.append("");
        builder.append(this.criarBotaoConfirmar());
        builder.append(this.criarBotaoCancelar());

        // Groups columns 3 and 5 so both buttons get the same width.
        layout.setColumnGroups(new int[][] { { 3, 5 } });

        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {

        JButton botao = new JButton(R.get("telainserirsenha.botaoconfirmar"));
        botao.setMnemonic(R.getChar("telainserirsenha.botaoconfirmar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));

        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Enter on the focused button also confirms, deferred until the key event has
                // finished.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    SwingUtilities.invokeLater(() -> {
                        TelaInserirSenha.this.confirmar();
                    });
                }
            }
        });

        botao.addActionListener((e) -> {
            this.confirmar();
        });

        // Stored so that habilitarControles can disable it while the save runs.
        return (this.botaoConfirmar = botao);
    }

    private JButton criarBotaoCancelar() {

        JButton botao = new JButton(R.get("telainserirsenha.botaocancelar"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));

        botao.addActionListener((e) -> {
            // Hides the dialog and leaves confirmou unchanged.
            SwingUtilities.invokeLater(this::fechar);
        });

        return (this.botaoCancelar = botao);
    }

    private void habilitarControles(boolean habilitar) {
        this.txtSenha.setEnabled(habilitar);
        this.txtSenhaConfirma.setEnabled(habilitar);
        this.botaoConfirmar.setEnabled(habilitar);
        this.botaoCancelar.setEnabled(habilitar);
    }

    /**
     * setVisible blocks until fechar hides the modal dialog; the disconnect listener is then
     * unregistered. Returns true only when the password was saved.
     */
    public boolean abrir() {
        this.tela.setVisible(true);
        ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
        return this.confirmou;
    }

    private void confirmar() {
        char[] senha = this.txtSenha.getPassword();
        char[] confirmacao = this.txtSenhaConfirma.getPassword();

        String strSenha = new String(senha);
        String strConfirmacao = new String(confirmacao);

        // Once the input verifier has padded it, an empty field reads "0000", and that value is
        // refused as the password.
        if (strSenha.equals("0000")) {
            JOptionPane.showMessageDialog(this.tela, R.get("telainserirsenha.msgsenhanaovazia"), R.get("msg.atencao"),
                    JOptionPane.INFORMATION_MESSAGE);
            this.txtSenha.requestFocus();
            return;
        }

        // The fields must match exactly with padding included, so "12" and "1200" match only after
        // both are padded.
        if (!strSenha.equals(strConfirmacao)) {
            JOptionPane.showMessageDialog(this.tela, R.get("telainserirsenha.msgsenhanaoconfere"), R.get("msg.atencao"),
                    JOptionPane.INFORMATION_MESSAGE);
            this.txtSenha.requestFocus();
            return;
        }

        // Controls stay disabled while the worker runs, so the password cannot be sent twice.
        this.habilitarControles(false);

        SwingWorker<Void, Void> worker;
        worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {

                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
                // Runs off the event thread using the char array read at confirm time; this dialog
                // always passes false as the second argument.
                comunicadorEcu.configurarSenha(TelaInserirSenha.this.partida, false, senha);

                return null;
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any failure from doInBackground wrapped in ExecutionException,
                    // so the success steps below run only when configurarSenha returned normally.
                    this.get();

                    TelaInserirSenha.this.confirmou = true;

                    JOptionPane.showMessageDialog(TelaInserirSenha.this.tela,
                            R.get("telainserirsenha.msgsenhahabilitada"),
                            R.get("telainserirsenha.msgsenhahabilitada_title"), JOptionPane.INFORMATION_MESSAGE);

                    TelaInserirSenha.this.fechar();

                } catch (Exception ex) {
                    // Passes the exception thrown inside doInBackground, not the
                    // ExecutionException wrapper.
                    TrataErro.tratar(TelaInserirSenha.this.tela, (Exception) ex.getCause());
                }

                // Runs on both paths; on success the dialog is already hidden by then.
                TelaInserirSenha.this.habilitarControles(true);
            }
        };

        worker.execute();
    }

    private void fechar() {
        // Hiding instead of disposing still releases the blocked setVisible call in abrir.
        this.tela.setVisible(false);
    }
}
