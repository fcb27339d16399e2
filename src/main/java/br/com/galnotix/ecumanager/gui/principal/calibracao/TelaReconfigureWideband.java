/*
 * Guides the user through switching the ECU's wideband inputs to digital probes and confirming
 * each probe in order, inside a modal dialog. The constructor builds the dialog, hides the close
 * button, registers a disconnect listener and starts a SwingWorker in reconfigurar. The polling is
 * therefore already running when abrir later blocks on the modal dialog. The worker first waits
 * until the monitor reports no probe connected, then awaits the probes one at a time, up to the
 * installed count read from the engine map. The flags emProcessamento and sucesso are shared
 * between the worker and the event thread: closing the dialog clears emProcessamento to stop the
 * loop, and abrir returns sucesso.
 */
package br.com.galnotix.ecumanager.gui.principal.calibracao;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MonitoramentoEnum;
import br.com.galnotix.ecumanager.gui.monitoramento.data.MotorMonitor;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
public class TelaReconfigureWideband {
	
	private JDialog tela;
	private JLabel lblMensagem;
	private JButton botaoFechar;
	
	/**
	 * Set true only when the worker sees the last expected probe connected; returned by abrir.
	 */
	private boolean sucesso = false;
	/**
	 * Loop condition of the worker; cleared by fechar, by the window's close button and by the
	 * worker itself on success.
	 */
	private boolean emProcessamento = true;
	
	private ComunicadorEcuListener eventoDispositivo;

	public TelaReconfigureWideband(Window parent) {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:200dlu:grow"));
		builder.append(this.criarPanelCabecalho());
		builder.append(this.criarPanelDados());
		
		this.tela = new JDialog(parent);
		this.tela.add(builder.getPanel());
		this.tela.setTitle(R.get("telareconfigurewideband.title"));
		this.tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.tela.setResizable(false);
		this.tela.setModal(true);
		this.tela.pack();
		this.tela.setLocationRelativeTo(parent);
		
		// Clicking the window's close button stops the polling loop, since that path does not go
		// through fechar.
		this.tela.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				emProcessamento = false;
			}
		});
		
		//Deixa invisivel o botão fechar
		this.botaoFechar.setVisible(false);
		// Replaces the placeholder text set in criarLabelMensagem; the close button stays hidden
		// until done reports completion.
		this.lblMensagem.setText(R.get("telareconfigurewideband.msgdesconectedispositivos"));
		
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
		// Started from the constructor, so the worker is already polling before abrir makes the
		// dialog visible.
		this.reconfigurar();
	}
	
	/**
	 * Quando pressionado a tecla esc o sistema fecha esta
	 * tela.
	 */
	private void tratarEscFechar() {
		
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
		builder.append(new JLabel(new ImageIcon(this.getClass().getResource("/images/sonda.png"))));
		builder.append(this.criarLabelCabecalho());
		
		builder.border(Borders.DIALOG);
		
		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.VERDE.getValue());
		panel.setOpaque(true);
		
		return panel;
	}
	
	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telareconfigurewideband.cabecalho"));
		
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		
		return label;
	}
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("center:pref:grow", "pref, 10dlu, pref"));
		builder.append(this.criarLabelMensagem());
		builder.nextRow();
		builder.append(this.criarBotaoFechar());
		
		builder.border(Borders.DIALOG);
		
		return builder.getPanel();
	}

	private JLabel criarLabelMensagem() {
		// This initial text is replaced in the constructor before the dialog is shown.
		JLabel lbl = new JLabel(R.get("telacalibracaoetps.msgcalibradosucessoetps"));
		
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		
		this.lblMensagem = lbl;
		
		return lbl;
	}
	
	public JButton criarBotaoFechar() {
		final JButton botao = new JButton(R.get("telareconfigurewideband.fechar"));
		
		botao.setIcon(new ImageIcon(this.getClass().getResource("/images/botao/confirmar.png")));
		botao.addActionListener(e -> fechar());
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
					fechar();
			}
		});
		
		this.botaoFechar = botao;
		
		return botao;
	}
	
	private void reconfigurar() {
		//Carrega o mapa do motor
		//Carrega o mapa em memória
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Number of probes expected, read from the engine map once before the worker starts; the
		// sequential phase ends when this probe number is confirmed.
		final int qtdDispositivos = (Integer)motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA); 
		SwingWorker<Void,Integer> worker = new SwingWorker<Void,Integer>() {

			@Override
			protected Void doInBackground() throws Exception {
				MotorMonitor motorMonitor = MotorMonitor.getInstance();
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// Turns reconfiguration mode on; the finally block turns it off again however the
				// loop ends.
				comunicadorEcu.reconfigurarWidebandDigital(true);
				
				try {
					MonitoramentoEnum[] camposConectado = {
							MonitoramentoEnum.N2_WIDEBAND_1_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_2_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_3_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_4_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_5_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_6_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_7_CONECTADO,
							MonitoramentoEnum.N2_WIDEBAND_8_CONECTADO
					};

					// 0 means still waiting for every probe to read not connected; 1 to 8 is the
					// probe currently awaited, used as a 1-based index into camposConectado.
					int sondaPesquisada = 0;
					
					//Loop do monitoramento
					while(emProcessamento) {
						// Refreshes the monitored values on each pass before the fields are read.
						motorMonitor.iniciarMonitoramento();
						
						if(sondaPesquisada == 0) {
							/**
							 * Neste bloco o sistema irá tentar descobrir se o hardware foi reconfigurado como
							 * sonda digital ou não.
							 * 0 - Não conectado
							 * 1 - Conectado mais sem sinal
							 * 2 - Conectado com sinal
							 */
							
							boolean temConecados = false;
							// Any of the eight fields reading non-zero keeps the worker in phase 0
							// for another poll.
							for(MonitoramentoEnum campo : camposConectado) {
								int status = ((Float)motorMonitor.get(campo)).intValue();
								if(status != 0) {
									temConecados = true; //!!! Pelo menos uma está conectada
									break;
								}	
							}
							
							if(!temConecados) { //Se não tem sondas conectadas seta sondaPesquisada = 1
								sondaPesquisada = 1;
								publish(sondaPesquisada);
							}
							
						} else { //Este bloco identifica as sondas de forma sequencial ex. Sonda 1, Sonda 2, Sonda 3, ...
							// Only a status of exactly 1 advances. For example, with
							// qtdDispositivos = 2, phase 0 publishes 1, probe 1 reading 1
							// publishes 2, and probe 2 reading 1 sets sucesso because 2 >= 2.
							int status = ((Float)motorMonitor.get(camposConectado[sondaPesquisada - 1])).intValue();
							if(status == 1) { //Indica sonda connectada
								//Aqui carrega a próxima sonda
								if(sondaPesquisada >= qtdDispositivos) { //Chegou ao final (ultimo dispositivo)
									emProcessamento = false;
									sucesso = true;
									break;
								} else {
									sondaPesquisada++;
									publish(sondaPesquisada);
								}
							}
						}
						
						// Polls every half second; an interrupt here ends the loop with an
						// exception, which still runs the finally block.
						Thread.sleep(500L);
					}
					
				} finally {
					try {
						// Errors during shutdown are printed and swallowed so they do not replace
						// the outcome of the loop.
						motorMonitor.finalizarMonitoramento();
						comunicadorEcu.reconfigurarWidebandDigital(false);
						System.out.println("Executou saida....");
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				
				return null;
			}
			
			@Override
			protected void process(List<Integer> chunks) {
				// Chunks can be coalesced and each one rewrites the label, so the last published
				// probe number is what stays shown.
				for (Integer integer : chunks) {
					int sonda = integer.intValue(); 
					lblMensagem.setText(String.format(R.get("telareconfigurewideband.msgconectedispositivo"), 
							sonda));
				}
			}

			@Override
			protected void done() {
				// Any completion without an exception shows the success text and reveals the close
				// button.
				try {
					get();
					
					lblMensagem.setForeground(new Color(27, 82, 31));
					lblMensagem.setText(R.get("telareconfigurewideband.msgsucesso"));
					botaoFechar.setVisible(true);
				} catch(Exception ex) {
					// The cause of the ExecutionException is the exception from doInBackground; an
					// EcuException goes to TrataErro.tratar, and anything else gets a generic
					// dialog and is logged.
					Exception cause = (Exception)ex.getCause();
					if(cause instanceof EcuException) {
						TrataErro.tratar(tela, cause);
					} else {
						JOptionPane.showMessageDialog(tela, R.get("telareconfigurewideband.msgerro"),
								R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
						ex.printStackTrace();
						TrataErro.gravarLog(cause);
					}
					
					// On any failure the dialog is hidden, which ends the modal wait in abrir with
					// sucesso still false.
					fechar();
				}
			}
		};
		
		worker.execute();
	}
	
	/**
	 * Exibe esta tela.
	 */
	public boolean abrir(){
		// Blocks while the modal dialog is shown; afterwards the disconnect listener is removed
		// and the worker's result flag is returned.
		this.tela.setVisible(true);
		ComunicadorEcu.getCurrentInstance().getListeners().remove(this.eventoDispositivo);
		return sucesso;
	}
	
	/**
	 * Fecha esta tela.
	 */
	private void fechar() {
		// Clearing the flag first lets the worker leave its loop at its next check, which runs the
		// finally cleanup.
		this.emProcessamento = false;
		this.tela.setVisible(false);
	}
}
