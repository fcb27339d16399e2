/*
 * Shows a modal dialog that runs a MAP sensor calibration on the connected ECU. The constructor
 * builds a header and a message/button panel, then registers a listener that hides the dialog when
 * the device disconnects. The first button press runs ComunicadorEcu.calibrarMap on a SwingWorker
 * thread. When that finishes, the same button becomes a close button, tracked by the operacao
 * field. abrir blocks while the modal dialog is visible, and only then removes the listener the
 * constructor added.
 */
package br.com.galnotix.ecumanager.gui.principal.calibracao;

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

/**
 * Tela responsável por calibrar o sensor Map.
 * 
 */
@SuppressWarnings("serial")
public class TelaCalibrarMap {
	
	private JDialog tela;
	
	private JLabel lblMensagem;
	
	private JButton botaoProximoPasso;
	
	/**
	 * Step marker for the button: 0 means the next press starts a calibration, and -1 means the
	 * next press closes the dialog. done sets -1 whether the calibration succeeded or failed.
	 */
	private int operacao = 0;
	
	/**
	 * Kept so abrir can remove exactly this listener from the shared ComunicadorEcu list once the
	 * dialog closes.
	 */
	private ComunicadorEcuListener eventoDispositivo;
	
	public TelaCalibrarMap(JDialog parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:200dlu:grow"));
		builder.append(this.criarPanelCabecalho());
		builder.append(this.criarPanelDados());
		
		this.tela = new JDialog(parent);
		this.tela.add(builder.getPanel());
		this.tela.setTitle(R.get("telacalibracaomap.titulo"));
		this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.tela.setResizable(false);
		this.tela.setModal(true);
		this.tela.pack();
		this.tela.setLocationRelativeTo(parent);
		
		// Registered in the constructor, so a disconnect is noticed from construction onward; the
		// handler only hides the dialog, which ends the modal wait in abrir.
		ComunicadorEcu.getCurrentInstance().getListeners().add(
				this.eventoDispositivo = new ComunicadorEcuListener() {

					@Override
					public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
						//Ignora este evento
					}
					
					@Override
					public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
						fechar();
					}
		});
		
		this.tratarEscFechar();
	}
	
	/**
	 * Configura a tela para tratar o evento do pressionamento da tecla esc.
	 */
	private void tratarEscFechar() {
		
		// Bound with WHEN_IN_FOCUSED_WINDOW on the root pane so Esc closes the dialog whichever
		// component has focus.
		this.tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		this.tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
		        fechar();
		    }
		});
	}
	
	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(new ImageIcon(this.getClass().getResource("/images/calibrar_map_branco.png"))));
		builder.append(this.criarLabelCabecalho());
		
		builder.border(Borders.DIALOG);
		
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
		panel.setOpaque(true);
		
		return panel;
	}
	
	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telacalibracaomap.cabecalho"));
		
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		
		return label;
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("center:min:grow", "pref, 10dlu, pref"));
		builder.append(this.criarLabelMensagem());
		builder.nextRow();
		builder.append(this.criarBotaoProximoPasso());
		
		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
	}

	private JLabel criarLabelMensagem() {
		JLabel lbl = new JLabel(R.get("telacalibracaomap.msgcalibracao"));
		
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		
		// Stored so the worker's done callback can replace the text and colour with the result.
		this.lblMensagem = lbl;
		
		return lbl;
	}
	
	public JButton criarBotaoProximoPasso() {
		final JButton botao = new JButton(R.get("telacalibracaomap.botaoproximopasso"));
		
		botao.setMnemonic(R.getChar("telacalibracaomap.botaoproximopasso_key"));
		botao.setIcon(new ImageIcon(this.getClass().getResource("/images/botao/confirmar.png")));
		botao.addActionListener(e -> calibrar());
		// Pressing Enter on the focused button also triggers calibrar, alongside the action
		// listener.
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
					calibrar();
			}
		});
		
		// Stored so calibrar can disable and relabel it while the worker runs.
		this.botaoProximoPasso = botao;
		
		return botao;
	}
	
	/**
	 * Responsável por calibrar o sensor Map.
	 */
	private void calibrar() {
		// After one attempt has finished, the button closes the dialog instead of starting another
		// calibration.
		if(this.operacao == -1) {
			fechar();
			return;
		}
		
		// Disabling the button keeps a second worker from starting while calibrarMap is still
		// running.
		this.botaoProximoPasso.setEnabled(false);
		this.botaoProximoPasso.setText(R.get("telacalibracaomap.aguarde"));
		
		// calibrarMap runs in doInBackground, off the event thread, so the dialog stays
		// responsive; done runs back on the event thread, where the labels may be changed.
		SwingWorker<Void,Void> worker = new SwingWorker<Void,Void>() {
			
			@Override
			protected Void doInBackground() throws Exception {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				comunicadorEcu.calibrarMap();
				return null;
			}

			@Override
			protected void done() {
				//Sempre habilita o botão
				botaoProximoPasso.setEnabled(true);
				
				// get rethrows any exception from doInBackground wrapped in an ExecutionException,
				// so the real error is read from getCause.
				try {
					get();
					botaoProximoPasso.setText(R.get("telacalibracaomap.ok"));
					operacao = -1;
					lblMensagem.setText(R.get("telacalibracaomap.msgcalibradosucesso"));
					lblMensagem.setForeground(new Color(27, 82, 31));
				} catch(Exception ex) {
					operacao = -1;
					String erro = R.get("telacalibracaomap.msgerrocalibrar");
					// An EcuException's own message replaces the generic error text; any other
					// failure shows the localized generic message.
					if(ex.getCause() instanceof EcuException)
						erro = ex.getCause().getMessage();
					
					lblMensagem.setText(erro);
					lblMensagem.setForeground(Color.RED);
					botaoProximoPasso.setText(R.get("telacalibracaomap.fechar"));
				}
			}
		};
		
		worker.execute();
		
	}
	
	/**
	 * Exibe a tela.
	 */
	public void abrir(){
		// Because the dialog is modal, this call blocks until fechar hides it or it is closed, and
		// only then is the listener removed.
		this.tela.setVisible(true);
		ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
	}
	
	/**
	 * Fecha a tela.
	 */
	private void fechar() {
		// Hiding the dialog is enough to release the blocked setVisible call in abrir.
		this.tela.setVisible(false);
	}
}
