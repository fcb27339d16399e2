/*
 * Runs the gear-lever calibration in a modal dialog. abrir sends the start command
 * (calibrarAlavancaGear(false)) and launches a thread that, every 300 ms, reads the calibration
 * status from MotorMonitor and shows it together with the lever input value. It then shows the
 * dialog and, after the dialog is hidden, sends the confirm command (true), stops the thread and
 * removes the disconnect listener. The invert checkbox and sensitivity field are bound to map
 * fields. A SwingWorker path in calibrar repeats start, wait while status is 2, and confirm. On
 * failure it turns the button into a close action.
 */
package br.com.galnotix.ecumanager.gui.powergrip.calibracao;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtSensibilidadeGear;
import br.com.galnotix.ecumanager.gui.monitoramento.MonitoramentoEntrada;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class TelaCalibrarAlavancaGear {

	private JDialog tela;

	private CheckCampo chkAlavancaInvertida;
	private TxtSensibilidadeGear txtAjusteSensibilidade;
	private JLabel lblSensibilidade;
	private JLabel lblNivel;
	
	private JLabel lblMensagem;
	private JButton botaoCalibrar;
	/**
	 * 0 in normal use; set to -1 after a failed calibration so that the next calibrar call closes
	 * the dialog instead.
	 */
	private int operacao = 0;
	/**
	 * Written on the Swing side and read by the monitor thread: the loop runs while true, and a
	 * true value also stops iniciarMonitoramento from starting a second thread.
	 */
	private boolean monitorar;
	
	private ComunicadorEcuListener eventoDispositivo;
	
	public TelaCalibrarAlavancaGear(JDialog parent) {
		
		// A 230dlu-wide column, allowed to grow, fixes the dialog's minimum width.
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("fill:230dlu:grow"));
		b.append(criarPanelCabecalho());
		b.append(criarPanelDados());
				
        this.tela = new JDialog(parent);
        tela.add(b.getPanel());
        tela.setTitle(R.get("powergrip.telacalibracaoalavancagear.titulo"));
        tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        tela.setResizable(false);
        // Modal, so setVisible(true) in abrir blocks until fechar hides the dialog.
        tela.setModal(true);
        
        tela.pack();
        tela.setLocationRelativeTo(parent);
        
		ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
	    // Assigns the field and registers it in one expression, so abrir can later remove this
	    // exact instance.
	    c.getListeners().add(this.eventoDispositivo = new ComunicadorEcuListener() {
			@Override public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu){
				
			}
			@Override public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu){
				fechar();
			}
		});
	    
	    this.tratarEscFechar();
	}

	private void tratarEscFechar() {
		
		this.tela.getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar" );
		this.tela.getRootPane().getActionMap().put( "Fechar", new AbstractAction() {
		    @Override public void actionPerformed( ActionEvent e ) {
		    	fechar();
		    }
		});
    }

	private JPanel criarPanelCabecalho(){
		
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		b.append(new JLabel(new ImageIcon(getClass().getResource("/images/calibrar_gear_branco.png"))));
        b.append(criarLabelCabecalho());
        
        b.border(Borders.DIALOG);
		
		JPanel p = b.getPanel();
		p.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
		p.setOpaque(true);
		
		return p;
	}
	
	private JLabel criarLabelCabecalho(){
		
		JLabel lbl = new JLabel(R.get("powergrip.telacalibracaoalavancagear.cabecalho"));
		Font f = lbl.getFont();
		lbl.setFont(new Font(f.getName(), Font.BOLD, 16));
		lbl.setForeground(Color.WHITE);				
		return lbl;
	}

	
	private JPanel criarPanelDados(){
		
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("center:pref:grow", 
																	 "pref, 3dlu, pref, 10dlu, pref"));
		b.append(criarPanelAviso());
		b.nextRow();
		b.append(criarPanelAlavanca());
		b.nextRow();
		b.append(criarLabelMensagem());
		b.border(Borders.DIALOG);
		
		return b.getPanel();
	}
	
	private JPanel criarPanelAviso(){
		
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		b.append(criarIconeAviso());
		b.append(criarLabelAviso());		
		// Wrapping the icon-and-text panel in a centered column keeps the pair centered across the
		// dialog width.
		DefaultFormBuilder b1 = new DefaultFormBuilder(new FormLayout("center:pref:grow"));		
		b1.append(b.getPanel());
		
		return b1.getPanel();
	}
	
	private JLabel criarIconeAviso(){
		
		ImageIcon img = new ImageIcon(getClass().getResource("/images/aviso.png"));
		return new JLabel(img);
	}

	private JLabel criarLabelAviso(){
		
		JLabel lbl = new JLabel();
		lbl.setText(R.get("powergrip.telacalibracaoalavancagear.msgaviso"));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		
		return lbl;
	}
	
	private JPanel criarPanelAlavanca() {
		
		this.lblSensibilidade = new JLabel(R.get("powergrip.telacalibracaoalavancagear.sensibilidade"));
		this.lblNivel = new JLabel(R.get("powergrip.telacalibracaoalavancagear.nivel"));
		DefaultFormBuilder b = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));		
		// An empty label fills the right-aligned label column; the checkbox spans 3 columns
		// (field, gap and level label).
		b.append("", criarCheckAlavancaInvertida(), 3);
		// The sensitivity label, the field and the level label share one row.
		b.append(this.lblSensibilidade, criarCampoAjusteSensibilidade(), this.lblNivel);
		
		return b.getPanel();
	}

	private CheckCampo criarCheckAlavancaInvertida(){
		
		CheckCampo chk = new CheckCampo(R.get("powergrip.telacalibracaoalavancagear.invertida"));
		// The map field is set before carregarValorMapa so the load targets that field.
		chk.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_INVERTIDO);
		chk.carregarValorMapa();
		
		this.chkAlavancaInvertida = chk;
		
		return chk;
	}
	
	private TxtInt criarCampoAjusteSensibilidade(){
		
		TxtSensibilidadeGear txt = new TxtSensibilidadeGear();
		txt.setCampoMapa(MapaEnum.GERAL_POWER_GEAR_SENSIBILIDADE);
		txt.carregarValorMapa();
		
		this.txtAjusteSensibilidade = txt;
		
		return txt;
	}
	
	private JLabel criarLabelMensagem(){
		
		// Shows the wait text until the monitor thread replaces it with the status.
		JLabel lbl = new JLabel(R.get("powergrip.telacalibracaoalavancagear.aguarde"));
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		this.lblMensagem = lbl;
		
		return lbl;
	}
	
	public JButton criarBotaoCalibrar(){
		
		JButton botao = new JButton(R.get("powergrip.telacalibracaoalavancagear.botaocalibrar"));
		botao.setMnemonic(R.getChar("powergrip.telacalibracaoalavancagear.botaocalibrar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		// Both a click and Enter go through calibrar, so the operacao check applies to both.
		botao.addActionListener(e -> calibrar());
		botao.addKeyListener(new KeyAdapter(){
			@Override public void keyPressed(KeyEvent e){
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					calibrar();
				}
			}
		});
		
		this.botaoCalibrar = botao;
		
		return botao;
	}

	private void calibrar(){
		
		// After a failure the button reads close, so pressing it just hides the dialog.
		if (this.operacao == -1) {
			
			this.fechar();
			return;
		}
		
		// Disables all inputs while the worker runs; done re-enables them on success.
		this.botaoCalibrar.setEnabled(false);
		this.txtAjusteSensibilidade.setEnabled(false);
		this.chkAlavancaInvertida.setEnabled(false);
		this.lblSensibilidade.setEnabled(false);
		this.lblNivel.setEnabled(false);
		this.botaoCalibrar.setText(R.get("powergrip.telacalibracaoalavancagear.aguarde"));
		
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {

			@Override protected Void doInBackground() throws Exception {
				
				MotorMonitor motorMonitor = MotorMonitor.getInstance();
				ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
				// false starts calibration; the loop below waits for the ECU before confirming
				// with true.
				c.calibrarAlavancaGear(false);
				
				int status;
				
				// Aguarda enquanto a ECU informa que está calibrando
				do {
					// Polls every 500 ms; the raw value is a Float truncated to int, and only 2
					// keeps the loop waiting.
					Thread.sleep(500);				
					status = ((Float)motorMonitor.getRaw(MonitoramentoEnum.F2_GEAR_CALIBRADO)).intValue();
				}
				while (status == 2);
				
				c.calibrarAlavancaGear(true);
				
				return null;
			}

			@Override
			protected void done() {
				
				// Re-enabled in both outcomes, because on failure it becomes the close button.
				botaoCalibrar.setEnabled(true);
				// get() rethrows a worker failure wrapped in an ExecutionException, which is why
				// the catch inspects getCause() for an EcuException.
				try {
					get();
					txtAjusteSensibilidade.setEnabled(true);
					chkAlavancaInvertida.setEnabled(true);
					lblSensibilidade.setEnabled(true);
					lblNivel.setEnabled(true);
					botaoCalibrar.setText(R.get("powergrip.telacalibracaoalavancagear.botaocalibrar"));
				} catch (Exception e1) {
					// Stops the monitor loop and sets operacao to -1, so the next press closes the
					// dialog.
					monitorar = false;
					operacao = -1;
					String erro = R.get("powergrip.telacalibracaoalavancagear.msgerrocalibrar");
					if (e1.getCause() instanceof EcuException) {
						erro = ((EcuException) e1.getCause()).getMessage();
					}
					lblMensagem.setText(erro);
					lblMensagem.setForeground(Color.RED);
					botaoCalibrar.setText(R.get("powergrip.telacalibracaoalavancagear.fechar"));
				}
			}
		};
		
		worker.execute();
	}

	private void iniciarMonitoramento(){
		
		// Guards against a second monitoring thread while one is still running.
		if (monitorar){
			return;
		}
		
		this.monitorar = true;
		
		new Thread(() -> {
			
			MotorMonitor motorMonitor = MotorMonitor.getInstance();
			MonitoramentoEntrada monitoramentoEntrada = MonitoramentoEntrada.getInstance();
			while (monitorar) {
				try {
					// Called on each pass before the status is read.
					motorMonitor.iniciarMonitoramento();
					
					final StringBuilder msg = new StringBuilder();
					Color cor;
					
					// Status mapping: 1 means calibrated (shown in dark green), 2 means
					// calibrating, and any other value means not calibrated, both in the default
					// label colour. For example, status 1 with lever value v shows the calibrated
					// text, then " / v", in green.
					int status = ((Float)motorMonitor.getRaw(MonitoramentoEnum.F2_GEAR_CALIBRADO)).intValue();
					switch (status) {
						case 1:
							msg.append(R.get("powergrip.telacalibracaoalavancagear.calibrado"));
							cor = new Color(27, 82, 31);
							break;
						case 2:
							msg.append(R.get("powergrip.telacalibracaoalavancagear.calibrando"));
							cor = UIManager.getColor("Label.foreground");
							break;
						default:
							msg.append(R.get("powergrip.telacalibracaoalavancagear.naocalibrado"));
							cor = UIManager.getColor("Label.foreground");
							break;
					}
					
					// Exibir o estado da alavanca somente se não estiver calibrando
					if (status != 2) {
						msg.append(" / ").append(monitoramentoEntrada.getValor(EntradaEnum.E_ALAVANCA_GEAR));
					}
					// Label updates are posted to the event thread; msg and cor are effectively
					// final for each pass, so the lambda can capture them.
					SwingUtilities.invokeLater(() -> {
						lblMensagem.setForeground(cor);
						lblMensagem.setText(msg.toString());
					});
					
					Thread.sleep(300);
				}
				catch (Exception ex){
					ex.printStackTrace();
					try {
						Thread.sleep(2000);
					}
					catch (InterruptedException ex1){
						ex1.printStackTrace();
					}
				}
			}
			// Reached only once monitorar is false, which can be up to one sleep interval after
			// abrir clears it.
			motorMonitor.finalizarMonitoramento();
		}).start();
	}
	
	private void habilitarControles(boolean valor){
		
		this.txtAjusteSensibilidade.setEnabled(valor);
		this.chkAlavancaInvertida.setEnabled(valor);
		this.lblSensibilidade.setEnabled(valor);
		this.lblNivel.setEnabled(valor);
	}

	/**
	 * Sends the start command. On failure it disables the inputs, shows the EcuException message
	 * or a generic message in red, and returns false so abrir skips both monitoring and
	 * confirmation.
	 */
	private boolean iniciarCalibracao(){

		boolean sucesso = true;
		try {
			ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
			c.calibrarAlavancaGear(false);
		}
		catch (Exception ex){
			ex.printStackTrace();
			habilitarControles(false);
			sucesso = false;
			String msg = R.get("powergrip.telacalibracaoalavancagear.msgerrocalibrar");
			if (ex instanceof EcuException) {
				msg = ex.getMessage();
			}
			this.lblMensagem.setForeground(Color.RED);
			this.lblMensagem.setText(msg);
		}
		return sucesso;
	}
	
	/**
	 * Sends the confirm command; failures are only printed.
	 */
	private void confirmarCalibracao(){
		
		try {
			ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
			c.calibrarAlavancaGear(true);
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void abrir(){
		
		boolean sucesso = iniciarCalibracao();
		
		if (sucesso) {
			iniciarMonitoramento();
		}

		// Blocks here while the user watches the status, until Esc, a disconnect or calibrar hides
		// the dialog.
		this.tela.setVisible(true);
		
		// The calibration is confirmed only if it was started successfully.
		if (sucesso) {
			confirmarCalibracao();
		}
		
		// Ends the monitor loop, which then calls finalizarMonitoramento.
		this.monitorar = false;
		
	    ComunicadorEcu c = ComunicadorEcu.getCurrentInstance();
		c.getListeners().remove(this.eventoDispositivo);
	}

	private void fechar(){
		
		this.tela.setVisible(false);
	}
}
