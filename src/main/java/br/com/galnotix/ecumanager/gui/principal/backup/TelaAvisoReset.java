/*
 * Shows a modal red warning dialog that asks the user to type a confirmation word before a reset
 * proceeds, and reports whether they did. The constructor stacks a message panel with an input
 * field above a button panel, packs the dialog and binds Escape to closing it. abrir blocks on the
 * modal dialog until fechar hides it, then returns sucesso. Only confirmar sets sucesso to true,
 * and only when the typed text equals the localized confirmation word.
 */
package br.com.galnotix.ecumanager.gui.principal.backup;

import br.com.galnotix.ecumanager.gui.control.ControlConstantes;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class TelaAvisoReset {

    private JDialog tela;

    private JTextField txtConfirmar;

    private JButton botaoConfirmar;
    private JButton botaoCancelar;

    /**
     * Stays false unless confirmar matches, so Escape, Cancel or the window's close box make abrir
     * return false.
     */
    private boolean sucesso;

    public TelaAvisoReset(Window parent) {

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));

        builder.append(criarPanelDados());
        builder.append(criarPanelBotoes());

        tela = new JDialog(parent);
        tela.add(builder.getPanel());

        tela.setTitle(R.get("telaavisoreset.title"));
        // Modal is required: abrir reads sucesso right after setVisible and depends on that call
        // blocking until the dialog is hidden.
        tela.setModal(true);
        tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        // Packing before setLocationRelativeTo lets the centering use the dialog's final size.
        tela.pack();

        tela.setLocationRelativeTo(parent);

        tratarEscFechar();

    }

    private void tratarEscFechar() {
        // WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog whichever component has focus,
        // including the text field.
        tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    public boolean abrir() {
        // Returns only after fechar or the close box hides the dialog.
        tela.setVisible(true);
        return sucesso;
    }

    /*
     * Panel Dados
     */

    private JPanel criarPanelDados() {

        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));

        builder.append(criarLabelTitulo());
        // A single-space label acts as a blank spacer row between the title and the message pairs.
        builder.append(" ");
        builder.append(criarLabelMsg(R.get("telaavisoreset.msg1")));
        builder.append(criarLabelMsg(R.get("telaavisoreset.msg2")));
        builder.append(" ");
        builder.append(criarLabelMsg(R.get("telaavisoreset.msg3")));
        builder.append(criarLabelMsg(R.get("telaavisoreset.msg4")));
        builder.append("");
        builder.append(criarCampoConfirmar());

        builder.border(Borders.DIALOG);

        JPanel panel = builder.getPanel();
        // The panel must be opaque for the red background to paint behind the white labels.
        panel.setOpaque(true);
        panel.setBackground(Color.RED);

        return panel;

    }

    private JLabel criarLabelTitulo() {
        JLabel lbl = new JLabel(R.get("telaavisoreset.atencao"));
        lbl.setForeground(Color.WHITE);
        lbl.setHorizontalAlignment(SwingConstants.CENTER);
        Font f = lbl.getFont();
        // Bold and 8 points larger than the default, e.g. 12pt becomes 20pt.
        lbl.setFont(f.deriveFont(Font.BOLD, f.getSize() + 8f));
        return lbl;
    }

    private JLabel criarLabelMsg(String msg) {
        JLabel lbl = new JLabel(msg);
        lbl.setForeground(Color.WHITE);
        Font f = lbl.getFont();
        lbl.setFont(f.deriveFont(f.getSize() + 2f));
        return lbl;
    }

    private JTextField criarCampoConfirmar() {

        JTextField txt = new JTextField();

        txt.setFont(txt.getFont().deriveFont(22f));
        txt.setHorizontalAlignment(SwingConstants.CENTER);

        txt.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                txt.setBackground(ControlConstantes.COR_FOCO);
                // Selecting everything on focus lets a retry overwrite a rejected attempt, since
                // confirmar returns focus here.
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
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Deferred so the Enter key event finishes before focus moves to the next
                    // focusable component.
                    SwingUtilities.invokeLater(() -> {
                        FocusManager.getCurrentManager().focusNextComponent();
                    });
                }
            }
        });

        txt.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offset, String text, AttributeSet attrs) throws BadLocationException {

                // Null text is ignored and nothing is inserted.
                if (text != null) {
                    text = text.toUpperCase();
                    // Upper-cases first, then drops every non-letter, e.g. "sim-1 a" becomes
                    // "SIMA".
                    text = text.replaceAll("[^A-Z]+", "");

                    // The whole insertion is dropped if the result would exceed 9 characters: with
                    // 7 present, pasting 4 letters inserts none of them.
                    if ((getLength() + text.length()) <= 9) {
                        super.insertString(offset, text, attrs);
                    }
                }
            }

            @Override
            public void replace(int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                // Replacements get the same upper-case, letters-only filter.
                if (text != null) {
                    text = text.toUpperCase();
                    text = text.replaceAll("[^A-Z]+", "");
                    super.replace(offset, length, text, attrs);
                }
            }

        });

        txtConfirmar = txt;

        return txt;
    }

    /*
     * Panel Botoes
     */

    private JPanel criarPanelBotoes() {

        // The growing first column pushes both buttons to the right, with a 4dlu gap between them.
        FormLayout layout = new FormLayout("fill:15dlu:grow, pref, 4dlu, pref");

        DefaultFormBuilder builder = new DefaultFormBuilder(layout);

        // Skips the growing column so the Confirm button lands in column 2.
        builder.nextColumn();
        builder.append(criarBotaoConfirmar());
        builder.append(criarBotaoCancelar());

        // Columns 2 and 4 share one width, so both buttons come out the same size.
        layout.setColumnGroups(new int[][]{{2, 4}});

        builder.border(Borders.DLU4);

        return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {

        JButton botao = new JButton(R.get("telaavisoreset.botaoconfirmar"));
        botao.setMnemonic(R.getChar("telaavisoreset.botaoconfirmar_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));

        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Lets Enter on the focused button run confirmar as well as the button's
                    // normal action event.
                    SwingUtilities.invokeLater(() -> confirmar());
                }
            }
        });

        botao.addActionListener(e -> confirmar());

        botaoConfirmar = botao;

        return botao;
    }

    private JButton criarBotaoCancelar() {

        JButton botao = new JButton(R.get("telaavisoreset.botaocancelar"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));

        botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));

        botaoCancelar = botao;

        return botao;
    }

    private void confirmar() {

        // Exact, case-sensitive comparison. Because the field holds only A–Z, the localized word
        // can match only if it is upper-case letters.
        if (txtConfirmar.getText().equals(R.get("telaavisoreset.confirmar"))) {
            sucesso = true;
            fechar();
        } else {
            JOptionPane.showMessageDialog(tela, R.get("telaavisoreset.msgerroconfirmar"), "Atenção!",
                    JOptionPane.ERROR_MESSAGE);
            // Focus returns to the field, whose focus listener selects the rejected text.
            txtConfirmar.requestFocus();
        }

    }

    private void fechar() {
        // Hiding rather than disposing ends the blocking setVisible in abrir.
        tela.setVisible(false);
    }

}
