/*
 * Shows a modal dialog with the ECU odometer status, total and partial distance, refreshed by a
 * background thread while the dialog is open. The constructor builds the panels, which store the
 * labels and button in fields. It then registers a disconnect listener that hides the dialog and
 * starts the polling thread, which reads odometer data through ComunicadorEcu and hands each
 * reading to the Swing event thread. abrir blocks until the dialog is hidden, then clears the
 * polling flag and removes the listener. The partial counter can be reset from the dialog's
 * button.
 */
package br.com.galnotix.ecumanager.gui.principal.odometro;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuOdometro;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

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
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class TelaOdometro {

	
	
	/**
	 * The criar methods assign these components during construction, and the setters below write
	 * into them, so they must exist before any setter runs.
	 */
	private JDialog tela;
	private JLabel lblStatus;
	private JLabel lblTotal;
	private JLabel lblParcial;
	private JButton botaoResetar;
	
	/**
	 * Last values shown on screen, written by the setters.
	 */
	private double total;
	private double parcial;
	
	private boolean ativado;
	
	private boolean monitorar;
	
	/**
	 * Kept in a field so abrir can remove this same instance from the communicator's listener
	 * list.
	 */
	private ComunicadorEcuListener eventoDispositivo;
	
	public TelaOdometro(Frame parent) {
		
		
		// Header and data panels are stacked in one column that fills the dialog width.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
				
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telaodometro.titulo"));
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setModal(true);
		tela.setResizable(false);
		
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		// Fecha a tela quando o dispositivo for desconectado.
		eventoDispositivo = new ComunicadorEcuListener() {
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {}
			
			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				fechar();
			}
		};
		
		ComunicadorEcu.getCurrentInstance().getListeners().add(eventoDispositivo);
		
		// Polling thread. It raises the flag itself when it starts, and abrir lowers it after the
		// dialog closes, so the loop ends at its next check.
		new Thread(()-> {
			
			monitorar = true;
			
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			
			try {
				
				while (monitorar) {
					
					// While the ECU is busy, the loop re-checks every 20 ms instead of sending a
					// request.
					if (comunicadorEcu.isEcuOcupada()) {
						Thread.sleep(20);
						continue;
					}
					
					EcuOdometro retorno = comunicadorEcu.checkOdometro();
					
					// The labels are Swing components, so each reading is applied on the event
					// thread. Each iteration's retorno is its own variable, so every queued task
					// shows its own reading.
					SwingUtilities.invokeLater(() -> {
						setStatus(retorno.isHabilitado());
						setTotal(retorno.getTotal());
						setParcial(retorno.getParcial());
					});
					
					// Waits about 800 ms after each completed reading before the next one.
					Thread.sleep(800);
					
				}
				
			} catch (Exception e) {
				// Any exception, including an interrupted sleep, leaves the loop, so polling stops
				// for good after this trace and pause.
				e.printStackTrace();
				try {Thread.sleep(1500);} catch (InterruptedException ie) {}
			}
			
		}).start();
		
		tratarEscFechar();
		
	}
	
	/**
	 * Esc is bound at window level, so it closes the dialog whichever component has focus.
	 */
	private void tratarEscFechar(){
		
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"Fechar");
		
		tela.getRootPane().getActionMap().put("Fechar",new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}});

	}
		
	
	//------------------------------------------------------------
	// Metodos para montagem da tela.
	//------------------------------------------------------------
	
	private JPanel criarPanelCabecalho(){
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));		
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/odometro_laranja.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DIALOG);
		
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.LARANJA.getValue());
		panel.setOpaque(true);
		
		return panel;
	}
	
	private JLabel criarLabelCabecalho(){
		JLabel label = new JLabel(R.get("telaodometro.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}
	
	private JPanel criarPanelDados(){
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref"));		
		
		builder.append(criarPanelOdometro());
		
		builder.border(Borders.DLU9);
		return builder.getPanel();
	}
	
	private JPanel criarPanelOdometro(){
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));		
		
		// The status row spans all three columns: both value columns and the gap.
		builder.append(criarPanelStatus(), 3);
		builder.appendSeparator(R.get("telaodometro.total"));
		// An empty label fills the second column so this row matches the partial row, which has
		// the reset button there.
		builder.append(criarPanelValor(criarLabelTotal()), new JLabel());
		builder.appendSeparator(R.get("telaodometro.parcial"));
		builder.append(criarPanelValor(criarLabelParcial()), criarBotaoResetarParcial());
				
		// These calls must come after the labels are created above, because the setters
		// dereference lblTotal, lblParcial and lblStatus. They replace the placeholder texts.
		setTotal(0);
		setParcial(0);
		setStatus(true);
		
		return builder.getPanel();
		
	}
	
	private JPanel criarPanelStatus(){
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(R.get("telaodometro.stats"), criarLabelStatus());
		return builder.getPanel();
	}
	
	private JLabel criarLabelStatus(){
		JLabel lbl = new JLabel();
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		
		lblStatus = lbl;
		return lbl;
	}
	
	private JPanel criarPanelValor(JLabel lbl){
		// The digits get a fixed 140dlu column, and the bottom-aligned row puts the smaller km
		// label at the bottom edge of the larger digits.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:140dlu, 4dlu, pref","bottom:pref"));
		
		builder.append(lbl);
		builder.append(criarLabelKm());
		JPanel panel = builder.getPanel();
		panel.setBackground(Color.darkGray);
		panel.setOpaque(true);
		panel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		return panel;
	}

	private JLabel criarLabelKm(){
		JLabel lbl = new JLabel();
		lbl.setForeground(Color.orange);
		lbl.setFont(new Font("Monospaced",Font.PLAIN,18));
		
		lbl.setBorder(new EmptyBorder(0,0,3,8));
		
		lbl.setText("km");
		
		return lbl;
	}
	
	private JLabel criarLabelTotal(){
		JLabel lbl = new JLabel();
		lbl.setForeground(Color.orange);
		lbl.setFont(new Font("Monospaced",Font.BOLD, 28));
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		lbl.setText("000.000.000,0");
		
		lblTotal = lbl;
		return lbl;
	}

	private JLabel criarLabelParcial(){
		JLabel lbl = new JLabel();
		lbl.setForeground(Color.orange);
		lbl.setFont(new Font("Monospaced",Font.BOLD, 28));
		lbl.setHorizontalAlignment(SwingConstants.RIGHT);
		lbl.setText("000,0");
		
		lblParcial = lbl;
		return lbl;
	}

	private JButton criarBotaoResetarParcial(){
		JButton botao = new JButton(R.get("telaodometro.resetar"));
		botao.setFocusable(false);
		// The reset is queued on the event thread.
		botao.addActionListener(e -> SwingUtilities.invokeLater(this::resetarParcial));
		
		botaoResetar = botao;
		return botao;
	}

	
	//------------------------------------------------------------
	// Setters para alimentar o formulario.
	//------------------------------------------------------------
	
	private void setTotal(double total){
		this.total = total;
		// Truncates to one decimal via total*10, then splits the result into thousands, units and
		// tenths: 123456.78 gives v=1234567 and "123.456,7"; 1234.5 gives "001.234,5"; 0 gives
		// "000.000,0".
		int v = (int) (total * 10);
		lblTotal.setText(String.format("%03d.%03d,%d", v/10000, v%10000/10, v%10));
	}
	
	private void setParcial(double parcial){
		this.parcial = parcial;
		// 12.34 gives v=123 and "12,3"; 0.07 gives v=0 and "0,0", since the cast truncates.
		int v = (int) (parcial * 10);
		lblParcial.setText(String.format("%d,%d", v/10, v%10));
	}
	
	private void setStatus(boolean ativado){
		
		this.ativado = ativado;
		
		// Dark green text means enabled, red means disabled.
		if (ativado) {
			lblStatus.setText(R.get("telaodometro.ativado"));
			lblStatus.setForeground(new Color(0, 100, 0));
		} else {
			lblStatus.setText(R.get("telaodometro.desativado"));
			lblStatus.setForeground(Color.red);
		}
		
	}
	
	
	//------------------------------------------------------------
	// Eventos.
	//------------------------------------------------------------
	
	private void resetarParcial(){
		
		try{
			
			// The button stays disabled while the reset runs and is re-enabled in finally, whether
			// the call succeeds or TrataErro handles an exception.
			botaoResetar.setEnabled(false);
			
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			
			comunicadorEcu.resetarOdometro();
			
		} catch (Exception ex){
			
			TrataErro.tratar(ex);
			
		} finally {
			
			botaoResetar.setEnabled(true);
			
		}
		
	}	
	
	//------------------------------------------------------------
	// Acoes uteis.
	//------------------------------------------------------------
	
	public void abrir(){
		// The dialog is modal, so this call blocks until fechar hides it or the window is closed.
		tela.setVisible(true);
		
		// Polling stops and the listener is unregistered only after the dialog is gone.
		monitorar = false;
		
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
	}
	
	private void fechar(){
		// Only hides the dialog; that ends the modal wait in abrir.
		tela.setVisible(false);
	}

}
