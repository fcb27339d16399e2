/*
 * Modal dialog for typing one new value for a 3D map cell: injection time in ms for either
 * injection bank, or ignition advance for IGNICAO. The constructor builds the field that matches
 * the map type and seeds it with the current value. abrir then blocks in the modal setVisible
 * until confirmar or fechar hides the dialog. confirmar copies the field into valor and sets
 * confirmouOperacao, which abrir uses to choose its result. Enter in the field, Enter on Confirmar
 * and a click on it all confirm; Escape and Cancelar only hide the dialog.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.gui.principal.mapa3d.control.TxtDoubleMapa3d;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class TelaGravaMapa3d {

    private JDialog tela;
    private TxtDoubleMapa3d txtTempoInjecao;
    private TxtDoubleMapa3d txtAvanco;
    private boolean digito;
    private double valor = 0.0d;
    private boolean confirmouOperacao = false;
    private TipoMapa3dEnum tipoMapa;
    private boolean mapaTi010 = false;
    
    public TelaGravaMapa3d(Frame parent, TipoMapa3dEnum tipoMapa, double valor, boolean diigto) {
        this.tipoMapa = tipoMapa;
        this.digito = diigto;
        this.valor = valor;
        
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
        builder.append(this.criarPanelConteudo());
        builder.append(this.criarPanelBotoes());
        builder.border(Borders.DLU4);
        
        tela = new JDialog(parent);
        tela.add(builder.getPanel());
        tela.setTitle("Gravar posição");
        // The dialog is modal, so the setVisible(true) call in abrir does not return until the
        // dialog is hidden.
        tela.setModal(true);
        tela.pack();
        tela.setLocationRelativeTo(parent);
        
        tratarEscFechar();
    }
    
    private void tratarEscFechar() {
        int cond = JComponent.WHEN_IN_FOCUSED_WINDOW;
        // WHEN_IN_FOCUSED_WINDOW binds Escape on the root pane, so it closes the dialog from any
        // focused component and leaves confirmouOperacao false.
        tela.getRootPane().getInputMap(cond).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
        tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                TelaGravaMapa3d.this.fechar();
            }
        });
    }
    
    private JPanel criarPanelConteudo() {
        DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, left:pref, 4dlu, pref"));
        
        // Only one field is created, chosen by map type. For any other type the panel holds no
        // field, and confirmar leaves valor unchanged.
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                builder.append("T.I.", this.criarCampoTempoInjecao(), new JLabel("ms"));
                break;
                
            case IGNICAO:
                builder.append("Avanço", this.criarCampoAvanco(), new JLabel("º APMS"));
                break;
        }
        
        builder.border(Borders.DIALOG);
        
        return builder.getPanel();
    }
    
    private TxtDoubleMapa3d criarCampoTempoInjecao() {
        TxtDoubleMapa3d txt = new TxtDoubleMapa3d(2, 3);
        // Injection time is limited to 0 to 30 ms. FUEL_INJECT and both POWER_INJECT models use
        // two decimals with 0.01 increments; every other ECU model uses three decimals with 0.001
        // increments.
        txt.minMax(0, 30);
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        
        switch (motorMapa.getModeloECU()) {
            case FUEL_INJECT:
            case POWER_INJECT:
            case POWER_INJECT_LCD:
                txt.setCasasDecimais(2);
                txt.setIncrDescr(0.01d);
                txt.format("0.00");
                mapaTi010 = true;
                break;
                
            default:
                txt.setCasasDecimais(3);
                txt.setIncrDescr(0.001d);
                txt.format("0.000");
                break;
        }
        
        txt.setValorInicial(valor);
        txt.setValue(valor);
        txt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Enter confirms straight from the field, moving focus on before confirmar
                    // reads the value, so the user need not reach the Confirmar button.
                    FocusManager.getCurrentManager().focusNextComponent();
                    confirmar();
                }
            }
        });
        
        txtTempoInjecao = txt;
        return txt;
    }
    
    private TxtDoubleMapa3d criarCampoAvanco() {
        TxtDoubleMapa3d txt = new TxtDoubleMapa3d(2, 2);
        // Advance is limited to -15 to 48.75 degrees in 0.25 increments, so 10.25 is one step
        // above 10.0.
        txt.minMax(-15, 48.75d);
        txt.setIncrDescr(0.25d);
        
        txt.setValorInicial(valor);
        txt.setValue(valor);
        txt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    FocusManager.getCurrentManager().focusNextComponent();
                    confirmar();
                }
            }
        });
        
        txtAvanco = txt;
        return txt;
    }
    
    private JPanel criarPanelBotoes() {
        FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.append("");
        builder.append(this.criarBotaoConfirmar());
        builder.append(this.criarBotaoCancelar());
        // Column group {3, 5} gives both buttons the same width. The empty first cell sits in the
        // growing column 1 and pushes the buttons to the right.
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
                    // Both Enter and clicks defer confirmar through invokeLater, so it runs after
                    // the current key or action event finishes.
                    SwingUtilities.invokeLater(() -> confirmar());
                }
            }
        });
        
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::confirmar);
        });
        
        return botao;
    }
    
    private JButton criarBotaoCancelar() {
        JButton botao = new JButton("Cancelar");
        // Uses 'a' as the mnemonic, leaving Alt+C to Confirmar.
        botao.setMnemonic('a');
        botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
        
        botao.addActionListener(e -> {
            SwingUtilities.invokeLater(this::fechar);
        });
        
        return botao;
    }
    
    /**
     * Returns the confirmed value, or Integer.MIN_VALUE when the dialog was closed by Escape,
     * Cancelar or the window's close button. That marker lies far outside the field ranges (0 to
     * 30 and -15 to 48.75), so callers can tell it apart.
     */
    public double abrir() {
        tela.setVisible(true);
        
        if (confirmouOperacao) {
            return valor;
        } else {
            return Integer.MIN_VALUE;
        }
    }
    
    private void confirmar() {
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                valor = txtTempoInjecao.getValue(); 
                break;
                
            case IGNICAO:
                valor = txtAvanco.getValue();
                break;
        }
        
        // The flag is set before fechar hides the dialog, so abrir, which resumes once the dialog
        // is hidden, already sees it.
        confirmouOperacao = true;
        fechar();
    }
    
    private void fechar() {
        // Hiding the dialog ends the modal wait in abrir; the dialog is not disposed here.
        tela.setVisible(false);
    }
    
}
