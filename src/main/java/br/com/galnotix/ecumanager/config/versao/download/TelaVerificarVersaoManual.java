/*
 * Shows a modal, fixed-size dialog with a status message and an animated progress bar while an
 * update check runs; abrir blocks until fechar hides it, and the window's close button does
 * nothing.
 */
package br.com.galnotix.ecumanager.config.versao.download;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class TelaVerificarVersaoManual {

    private JDialog tela;

    private JLabel lblStatus;

    private JProgressBar progressBar;

    public TelaVerificarVersaoManual(Frame parent) {
        // One column, at least 300 pixels wide.
        FormLayout layout = new FormLayout("fill:300:grow");

        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append(criarLabelStatus());
        builder.append(criarBarraProgresso());
        builder.border(Borders.DIALOG);

        tela = new JDialog(parent);
        tela.setTitle("Buscando atualizações...");
        tela.add(builder.getPanel());
        tela.setModal(true);
        // Ignoring the close button leaves fechar as the only way to end the wait.
        tela.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
    }

    /**
     * The dialog is modal, so this call returns only after fechar hides it from another thread or
     * event.
     */
    public void abrir() {
        tela.setVisible(true);
    }

    private JLabel criarLabelStatus() {
        return lblStatus = new JLabel("Buscando atualizações na internet...");
    }

    private JProgressBar criarBarraProgresso() {
        JProgressBar progressBar = new JProgressBar(0, 100);
        // Indeterminate mode animates without a value, so the 0–100 range is not shown.
        progressBar.setIndeterminate(true);
        return this.progressBar = progressBar;
    }

    public void fechar() {
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tela.setVisible(false);
    }
}
