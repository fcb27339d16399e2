/*
 * Builds a modal dialog that offers two calibration actions for the PowerGrip module, each of
 * which opens its own modal child dialog. abrir first puts the ECU into edit mode unless real-time
 * mode is active, then shows the dialog and blocks. Esc, a device disconnect or a watcher thread
 * all close the dialog by hiding it, which returns control to abrir. abrir then unregisters the
 * disconnect listener and leaves edit mode. The watcher thread polls real-time mode and hides the
 * dialog once that mode is off. The buttons are disabled while a child dialog is open and
 * re-enabled when it returns.
 */
package br.com.galnotix.ecumanager.gui.powergrip.calibracao;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class TelaCalibracaoPowerGrip {

	private JDialog tela;
	private JButton botaoCalibrarWastegate;
	private JButton botaoCalibrarAlavancaGear;
	private JLabel lblNumeroSerie;
	
	/**
	 * Registered with the ECU communicator in the constructor and removed in abrir after the
	 * dialog closes, so the same instance must be kept here.
	 */
	private ComunicadorEcuListener eventoDispositivo;
	
	public TelaCalibracaoPowerGrip(Frame parent) {
		
		// A single growing column stacks the header panel above the data panel.
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		b.append(criarPanelCabecalho());
		b.append(criarPanelDados());
		
        tela = new JDialog(parent);
        tela.add(b.getPanel());        
        tela.setTitle(R.get("powergrip.telacalibracao.titulo"));
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Because the dialog is modal, setVisible(true) in abrir blocks until fechar hides it.
        tela.setModal(true);
        tela.setResizable(false);
        tela.pack();
        tela.setLocationRelativeTo(parent);
		
		// Only disconnection matters here: hiding the dialog lets abrir resume and run its
		// cleanup.
		this.eventoDispositivo = new ComunicadorEcuListener() {
			@Override public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu){
				
			}
			@Override public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu){
				fechar();
			}
		};
		
		ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
	    c.getListeners().add(eventoDispositivo);
	    
	    // Fecha a tela quando o modo tempo real deixa de estar ativo
	    new Thread(() -> {
				
	    	ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
	    	try {
		    	// Polls every 200 ms; if real-time mode is already off when the thread starts,
		    	// fechar is called at once.
		    	while (comunicadorEcu.isModoTempoReal())
					Thread.sleep(200);
		    	fechar();
	    	}
	    	catch (Exception e) {
				e.printStackTrace();
	    	}
		}).start();
		
		this.tratarEscFechar();
	}
	
	private void tratarEscFechar() {
		
		// The binding sits on the root pane with WHEN_IN_FOCUSED_WINDOW, so Esc closes the dialog
		// whichever child component has focus.
		this.tela.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar" );
		this.tela.getRootPane().getActionMap().put( "Fechar", new AbstractAction() {
		    @Override public void actionPerformed( ActionEvent e ) {
		    	fechar();
		    }
		});
    }

	
	private JPanel criarPanelCabecalho(){
		
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		b.append(new JLabel(ItemOpcaoCor.AZUL_CLARO.getIcon()));
        b.append(criarLabelCabecalho());
        
        b.border(Borders.DIALOG);
		
		JPanel p = b.getPanel();
		// setOpaque(true) is needed for the panel to actually paint the background colour behind
		// the header.
		p.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
		p.setOpaque(true);
		
		return p;
	}
	
	private JLabel criarLabelCabecalho(){
		
		JLabel lbl = new JLabel(R.get("powergrip.telacalibracao.cabecalho"));
		Font f = lbl.getFont();
		// Keeps the label's font family but forces bold at 16 points.
		lbl.setFont(new Font(f.getName(), Font.BOLD, 16));
		lbl.setForeground(Color.WHITE);				
		return lbl;
	}

	
	private void habilitarBotoes(boolean valor){
		
		// While no ECU is connected, the argument is overridden to false, so the re-enable after a
		// child dialog still leaves both buttons disabled.
		if (!TelaPrincipal.instance.isEcuConectada){
			valor = false;
		}
		
		this.botaoCalibrarWastegate.setEnabled(valor);
		this.botaoCalibrarAlavancaGear.setEnabled(valor);
	}
	
	private JPanel criarPanelDados(){
		
		// Rows are: ECU data, a 4dlu gap, the wastegate button, a 9dlu gap and the gear button;
		// each nextRow call steps over a gap row.
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("pref", 
																	 "pref, 4dlu, pref, 9dlu, pref"));
		
		b.append(criarPanelDadosEcu());
		b.nextRow();
		b.append(criarBotaoCalibrarWastegate());
		b.nextRow();
		b.append(criarBotaoCalibrarAlavancaGear());
		b.border(Borders.DLU9);
		
		return b.getPanel();
	}
	
	private JPanel criarPanelDadosEcu(){
		
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		
		b.append(R.get("powergrip.telacalibracao.modulo") + ":", new JLabel(R.get("powergrip.telacalibracao.powergrip")));
		
		return b.getPanel();
	}

	private JLabel criarLabelNumSerie(){
		
		ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
		this.lblNumeroSerie = new JLabel();
		this.lblNumeroSerie.setText(c.getNumSerieFormatado());
		
		return this.lblNumeroSerie;		
	}
	
	private JButton criarBotaoCalibrarWastegate(){
		
		JButton botao = new JButton(R.get("powergrip.telacalibracao.botaoewastegate"));
		botao.setMnemonic(R.getChar("powergrip.telacalibracao.botaoewastegate_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/calibrar_map.png")));
		botao.setIconTextGap(10);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setMargin(new Insets(10, 10, 10, 30));
		botao.addActionListener(e -> calibrarWastegate());
		// Enter triggers the same calibration as a click, and Down moves focus to the next
		// component, pairing with Up on the gear button.
		botao.addKeyListener(new KeyAdapter(){
			@Override public void keyPressed(KeyEvent evt){
				switch (evt.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						calibrarWastegate();
						break;
					case KeyEvent.VK_DOWN:
						FocusManager.getCurrentManager().focusNextComponent();
						break;
				}
			}
		});
		
		// Kept in a field so habilitarBotoes can toggle it later.
		this.botaoCalibrarWastegate = botao;
		
		return botao;
	}

	private JButton criarBotaoCalibrarAlavancaGear(){
		
		JButton botao = new JButton(R.get("powergrip.telacalibracao.botaoalavancagear"));
		botao.setMnemonic(R.getChar("powergrip.telacalibracao.botaoalavancagear_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/calibrar_gear.png")));
		botao.setIconTextGap(10);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setMargin(new Insets(10, 10, 10, 30));
		botao.addActionListener(e -> calibrarAlavancaGear());
		botao.addKeyListener(new KeyAdapter(){
			@Override public void keyPressed(KeyEvent evt){
				switch (evt.getKeyCode()) {
					case KeyEvent.VK_ENTER:
						calibrarAlavancaGear();
						break;
					case KeyEvent.VK_UP:
						FocusManager.getCurrentManager().focusPreviousComponent();
						break;
				}
			}
		});
		
		this.botaoCalibrarAlavancaGear = botao;
		
		return botao;
	}

	private void calibrarWastegate(){
		
		// The child dialog is modal, so abrir blocks inside this runnable until the child closes;
		// finally re-enables the buttons even if opening throws.
		SwingUtilities.invokeLater(() -> {
			try {
				habilitarBotoes(false);
				new TelaCalibrarWastegate(tela).abrir();
			}
			finally {
				habilitarBotoes(true);
			}
		});
	}

	private void calibrarAlavancaGear(){
		
		SwingUtilities.invokeLater(() -> {
			try {
				habilitarBotoes(false);
				new TelaCalibrarAlavancaGear(tela).abrir();
			}
			finally {
				habilitarBotoes(true);
			}
		});
	}
	
	/**
	 * Enters edit mode only when real-time mode is off; any exception propagates to abrir.
	 */
	public void adquirirControle() throws Exception {
		
		ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
		if (!c.isModoTempoReal()){
			c.entrarModoEdicao();
		}
	}
    
    public void liberaControle(){

		ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
		// Leaves edit mode only when not in real-time mode and the ECU is still connected; a
		// failure is printed, not reported to the user.
		if (!c.isModoTempoReal() && TelaPrincipal.instance.isEcuConectada){
			try {
	    		c.sairModoEdicao();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
    	}
    }
	
	public void abrir(){
		
		try {
			// If control cannot be acquired, the error goes through TrataErro and the dialog is
			// never shown.
			adquirirControle();
		}
		catch (Exception ex){
			TrataErro.tratar(ex);
			return;
		}
		
		tela.setVisible(true);
	    
        ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		// Runs only after the modal dialog has been hidden, so disconnect events no longer reach
		// this screen.
		comunicadorEcu.getListeners().remove(eventoDispositivo);
		
        liberaControle();
	}
	
	private void fechar(){
		
		this.tela.setVisible(false);
	}
}
