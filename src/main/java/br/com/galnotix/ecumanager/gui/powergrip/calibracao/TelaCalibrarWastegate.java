/*
 * Shows a modal dialog that runs a wastegate calibration on the connected ECU, with a header, a
 * message label and one button. The first button press runs the calibration on a SwingWorker. The
 * label and button then report the outcome, and the next press closes the dialog. An ECU listener
 * registered in the constructor hides the dialog if the device disconnects, and abrir removes it
 * again once the modal dialog has been hidden.
 */
package br.com.galnotix.ecumanager.gui.powergrip.calibracao;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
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

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

public class TelaCalibrarWastegate {

    private JDialog tela;

    private JLabel lblMensagem;

    private JButton botaoProximoPasso;

    /**
     * Step marker: 0 until a calibration attempt finishes, then -1, which makes the next button
     * press close the dialog instead of calibrating again.
     */
    private int operacao = 0;

    /**
     * Kept so abrir can unregister the same listener instance that the constructor added.
     */
    private ComunicadorEcuListener eventoDispositivo;

    public TelaCalibrarWastegate(JDialog parent) {
        // A single growing column, so the header and data panels stack vertically and are at least
        // 200dlu wide.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:200dlu:grow"));
        builder.append(this.criarPanelCabecalho());
        builder.append(this.criarPanelDados());

        this.tela = new JDialog(parent);
        this.tela.add(builder.getPanel());
        this.tela.setTitle(R.get("powergrip.telacalibracaowastegate.titulo"));
        this.tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.tela.setResizable(false);
        // Modal, so setVisible(true) in abrir blocks until fechar or the window close button hides
        // the dialog.
        this.tela.setModal(true);
        this.tela.pack();
        this.tela.setLocationRelativeTo(parent);

        //ouvinte da ecu, pois se a ecu desconectar deve-se fechar essa tela
        ComunicadorEcu.getCurrentInstance().getListeners().add(this.eventoDispositivo = new ComunicadorEcuListener() {
            @Override
            public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
            }

            @Override
            public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
                fechar();
            }
        });

        this.tratarEscFechar();
    }

    private void tratarEscFechar() {
        // Binds Escape anywhere in the focused window to fechar, so Escape also ends the modal
        // wait in abrir.
        this.tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        this.tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fechar();
            }
        });
    }

    private JPanel criarPanelCabecalho() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
        builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/calibrar_map_branco.png"))));
        builder.append(this.criarLabelCabecalho());
        builder.border(Borders.DIALOG);
        JPanel panel = builder.getPanel();
        panel.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
        panel.setOpaque(true);
        return panel;
    }

    private JLabel criarLabelCabecalho() {
        JLabel label = new JLabel(R.get("powergrip.telacalibracaowastegate.cabecalho"));
        Font f = label.getFont();
        label.setFont(new Font(f.getName(), Font.BOLD, 16));
        label.setForeground(Color.WHITE);
        return label;
    }

    private JPanel criarPanelDados() {
        // Three rows: the message, a 10dlu gap, then the button, all centered in one growing
        // column.
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:min:grow", "pref, 10dlu, pref"));
        builder.append(this.criarLabelMensagem());
        builder.nextRow();
        builder.append(this.criarBotaoProximoPasso());
        builder.border(Borders.DIALOG);
        return builder.getPanel();

    }

    private JLabel criarLabelMensagem() {
        JLabel lbl = new JLabel(R.get("powergrip.telacalibracaowastegate.msgcalibracao"));
        Font f = lbl.getFont();
        lbl.setFont(f.deriveFont(Font.BOLD));
        // Kept in a field so done() can replace the text and colour with the result.
        this.lblMensagem = lbl;
        return lbl;
    }

    public JButton criarBotaoProximoPasso() {
        JButton botao = new JButton(R.get("powergrip.telacalibracaowastegate.botaoproximopasso"));
        botao.setMnemonic(R.getChar("powergrip.telacalibracaowastegate.botaoproximopasso_key"));
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
        // Both a click and Enter lead to calibrar. The field set below lets calibrar and done()
        // change this button's state.
        botao.addActionListener(e -> calibrar());
        botao.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    calibrar();
                }
            }
        });

        this.botaoProximoPasso = botao;
        return botao;
    }

    private void calibrar() {
        // After any finished attempt, whether it succeeded or failed, the button acts as a close
        // button.
        if (operacao == -1) {
            fechar();
            return;
        }

        // The button stays disabled while the worker runs, which stops a second click from
        // starting another calibration; done() enables it again.
        botaoProximoPasso.setEnabled(false);
        botaoProximoPasso.setText(R.get("powergrip.telacalibracaowastegate.aguarde"));

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

            @Override
            protected Void doInBackground() throws Exception {
                ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

                // Sends calibrarWastegate(false), waits 6000 ms off the event thread, then sends
                // calibrarWastegate(true). An exception from either call skips the rest and
                // surfaces in done().
                comunicadorEcu.calibrarWastegate(false);

                //pausa 6 segundos
                Thread.sleep(6000);

                comunicadorEcu.calibrarWastegate(true);
                return null;
            }

            @Override
            protected void done() {
                // done() runs on the event thread, so the Swing updates below happen there.
                botaoProximoPasso.setEnabled(true);
                try {
                    get();
                    botaoProximoPasso.setText(R.get("powergrip.telacalibracaowastegate.ok"));
                    operacao = -1;

                    lblMensagem.setText(R.get("powergrip.telacalibracaowastegate.msgcalibradosucesso"));
                    lblMensagem.setForeground(new Color(27, 82, 31));
                } catch (Exception ex) {
                    operacao = -1;

                    String erro = R.get("powergrip.telacalibracaowastegate.msgerrocalibrar");
                    // An EcuException's own message is shown. Any other cause, such as an
                    // interrupted sleep, gets the generic error text.
                    if (ex.getCause() instanceof EcuException) {
                        erro = ex.getCause().getMessage();
                    }
                    lblMensagem.setText(erro);
                    lblMensagem.setForeground(Color.RED);
                    botaoProximoPasso.setText(R.get("powergrip.telacalibracaowastegate.fechar"));
                }
            }
        };

        worker.execute();

    }

    public void abrir() {
        this.tela.setVisible(true);
        // Reached only after the modal dialog is hidden, so the disconnect listener stays
        // registered for as long as the dialog is showing.
        ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
    }

    private void fechar() {
        // Only hides the dialog. The dialog is disposed only through the window close operation.
        this.tela.setVisible(false);
    }
}
