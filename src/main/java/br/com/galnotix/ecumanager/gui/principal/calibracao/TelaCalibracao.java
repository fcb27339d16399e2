/*
 * Shows a modal calibration dialog with a header, the ECU model and serial number, and three
 * buttons that each open a modal sub-dialog for ETPS, MAP or ignition calibration. The ETPS and
 * MAP buttons are enabled only while ComunicadorEcu reports real-time mode. A background thread
 * polls that mode every 500 ms while `monitorar` is true, and a device-disconnect listener
 * refreshes the button states as well. abrir blocks on the modal dialog, then clears `monitorar`
 * so the polling loop ends and removes the listener. The ignition button does not depend on
 * real-time mode.
 */
package br.com.galnotix.ecumanager.gui.principal.calibracao;

import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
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

/**
 * Tela para calibrar os sensores.
 * 
 */
public class TelaCalibracao {

	private JDialog tela;
	private JButton botaoCalibrarEtps;
	private JButton botaoCalibrarMap;
	private JButton botaoCalibrarIgnicao;
	private JLabel lblModeloEcu;
	private JLabel lblNumeroSerie;
	/**
	 * Loop flag shared by two threads: the polling thread sets it true when it starts and loops
	 * while it stays true, and abrir sets it false once the dialog has been hidden.
	 */
	private boolean monitorar;
	private ComunicadorEcuListener eventoDispositivo;

	/**
	 * Construtor.
	 * 
	 * @param parent componente pai.
	 */
	public TelaCalibracao(Frame parent) {

		// A single growing column stacks the header above the data panel at the same width. Both
		// panels are built here, before the listener, the thread and tratarEstadosBotoesTempoReal
		// run, because those read the button fields that the panels assign.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		
		// Because the dialog is modal, the setVisible(true) call in abrir blocks until fechar, ESC
		// or the window close hides the dialog.
		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telacalibracao.titulo"));
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setModal(true);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		// Only disconnection is handled, by re-reading the mode. The connect callback is empty, so
		// a reconnect is picked up by the polling loop instead.
		eventoDispositivo = new ComunicadorEcuListener() {

			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
				
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				tratarEstadosBotoesTempoReal();
			}
		};
		// Registered on the current ComunicadorEcu instance and removed in abrir after the dialog
		// closes, so this listener does not stay registered after the screen is gone.
		ComunicadorEcu.getCurrentInstance().getListeners().add(eventoDispositivo);
		
		// Monitora mudancas no modo tempo real e fecha a tela ao parar de monitorar.
		new Thread(() -> {
			
			monitorar = true;
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			try {

				// Taking the starting value as the baseline means the loop refreshes the buttons
				// only on a real transition, for example false to true. The initial state comes
				// from the call after the thread starts.
				boolean modoTempoReal = comunicadorEcu.isModoTempoReal();
				boolean modoTempoRealAnterior = modoTempoReal;
				
				// Enquanto estiver monitorando, fica verificando se tem mudanca no modo tempo real.
				while (monitorar) {
					
					modoTempoReal = comunicadorEcu.isModoTempoReal();
					if (modoTempoReal != modoTempoRealAnterior) {
						
						modoTempoRealAnterior = modoTempoReal;
						tratarEstadosBotoesTempoReal();

					}

					// Pausa de 0,5 segundos.
					Thread.sleep(500);
				}
				
				// Reached only after abrir has cleared `monitorar`, which happens once the dialog
				// is already hidden.
				fechar();

			} catch (Exception e) {
				// Any exception, including an InterruptedException from sleep, ends the thread
				// after the stack trace is printed, and the dialog is not closed.
				e.printStackTrace();
			}
			
		}).start();

		// Sets the button states before the dialog is shown, since the thread only reacts to later
		// changes.
		tratarEstadosBotoesTempoReal();

		tratarEscFechar();
		
	}
	
	/**
	 * Trata ESC para fechar.
	 */
	private void tratarEscFechar() {
		
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
		
	}
	
	/**
	 * Trata os estados dos botoes de tempo real.
	 */
	private void tratarEstadosBotoesTempoReal() {

		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		// The mode is read on the calling thread (the poller or the listener's thread), and the
		// buttons are changed on the event dispatch thread through invokeLater.
		boolean tempoReal = comunicadorEcu.isModoTempoReal();

		SwingUtilities.invokeLater(() -> {
			
			botaoCalibrarEtps.setEnabled(tempoReal);
			botaoCalibrarMap.setEnabled(tempoReal);
			
		});
		
	}	
	
	/**
	 * Cria o panel do cabecalho.
	 * 
	 * @return panel.
	 */
	private JPanel criarPanelCabecalho() {

		// Panel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));

		// Icone.
		builder.append(new JLabel(ItemOpcaoCor.AZUL_CLARO.getIcon()));

		// Descricao.
		builder.append(criarLabelCabecalho());
		
		// Borda.
		builder.border(Borders.DIALOG);

		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.AZUL_CLARO.getValue());
		panel.setOpaque(true);
		
		return panel;
		
	}
	
	/**
	 * Cria o label do cabecalho.
	 * 
	 * @return label.
	 */
	private JLabel criarLabelCabecalho() {
		
		JLabel label = new JLabel(R.get("telacalibracao.cabecalho"));
		
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		
		label.setForeground(Color.WHITE);
		
		return label;
		
	}
	
	/**
	 * Habilita os botoes.
	 * 
	 * @param enable boolean.
	 */
	private void habilitarBotoes(boolean enable) {
	
		// The ETPS and MAP buttons need both `enable` and real-time mode, while the ignition
		// button follows `enable` alone. For example, with enable true and real-time off, ETPS and
		// MAP stay disabled and ignition is enabled.
		boolean modoTempoReal = ComunicadorEcu.getCurrentInstance().isModoTempoReal();
		
		botaoCalibrarEtps.setEnabled(enable && modoTempoReal);
		botaoCalibrarMap.setEnabled(enable && modoTempoReal);
		botaoCalibrarIgnicao.setEnabled(enable);
		
	}
	
	/**
	 * Cria o panel dos dados.
	 * 
	 * @return panel.
	 */
	private JPanel criarPanelDados() {

		// Panel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "pref, 4dlu, pref, 9dlu, pref, 9dlu, pref"));
		
		// Dados da ECU.
		builder.append(criarPanelDadosEcu());
		
		// The row spec alternates content rows with gap rows: 4dlu after the ECU data and 9dlu
		// between the buttons.
		builder.nextRow();
	
		// Botao calibrar ETPS.
		builder.append(criarBotaoCalibrarEtps());

		builder.nextRow();

		// Botao calibrar Map.
		builder.append(criarBotaoCalibrarMap());

		builder.nextRow();
		
		// Botao calibrar ignicao.
		builder.append(criarBotaoCalibrarIgnição());

		// Borda.
		builder.border(Borders.DLU9);
		
		return builder.getPanel();
		
	}
	
	/**
	 * Cria o panel das informacoes da ecu.
	 * 
	 * @return panel.
	 */
	private JPanel criarPanelDadosEcu() {

		// Panel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));

		// Modelo da ECU.
		builder.append(R.get("telacalibracao.modeloecu") + ":", criarLabelModeloEcu());

		// Numero de serie.
		builder.append(R.get("telacalibracao.numserie") + ":", criarLabelNumSerie());

		return builder.getPanel();

	}
	
	/**
	 * Cria o label do modelo da ECU.
	 * 
	 * @return label.
	 */
	private JLabel criarLabelModeloEcu() {

		lblModeloEcu = new JLabel();
		// In real-time mode the model comes from the connected ECU. Otherwise it comes from the
		// map held by MotorMapaFactory. This check uses TelaPrincipal, not ComunicadorEcu.
		if (TelaPrincipal.instance.isModoTempoReal()) {
			
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			lblModeloEcu.setText(comunicadorEcu.getModeloECU().getNome());
			
		} else {

			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			lblModeloEcu.setText(motorMapa.getModeloECU().getNome());
			
		}
		
		return lblModeloEcu;
		
	}
	
	/**
	 * Cria o label do numero de serie.
	 * 
	 * @return label.
	 */
	private JLabel criarLabelNumSerie() {

		lblNumeroSerie = new JLabel();
		// The serial number is only filled in real-time mode. Otherwise the label stays empty.
		if (TelaPrincipal.instance.isModoTempoReal()) {

			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			lblNumeroSerie.setText(comunicadorEcu.getNumSerieFormatado());

		}
		
		return lblNumeroSerie;

	}
	
	/**
	 * Cria o botao calibrar ETPS.
	 * 
	 * @return botao.
	 */
	private JButton criarBotaoCalibrarEtps() {

		// Botao.
		JButton botao = new JButton(R.get("telacalibracao.botaoetps"));
		botao.setMnemonic(R.getChar("telacalibracao.botaoetps_key"));
		
		// Imagem.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/calibrar_tps.png")));
		
		// Layout.
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));
		
		// Eventos.
        botao.addActionListener(e -> calibrarEtps());
		// Enter triggers calibration in addition to the action listener, and Down moves focus to
		// the next button. The MAP button handles both Up and Down and the ignition button only
		// Up, following their vertical order.
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				
				switch (e.getKeyCode()) {
				
					case KeyEvent.VK_ENTER:
						calibrarEtps();
						break;
						
					case KeyEvent.VK_DOWN:
						FocusManager.getCurrentManager().focusNextComponent();
						break;
					
				}
				
			}
			
		});        
        
        // Kept in a field so that tratarEstadosBotoesTempoReal and habilitarBotoes can toggle the
        // button later.
        botaoCalibrarEtps = botao;
		return botao;

	}
	
	/**
	 * Cria o botao calibrar MAP.
	 * 
	 * @return botao.
	 */
	private JButton criarBotaoCalibrarMap() {

		// Botao.
		JButton botao = new JButton(R.get("telacalibracao.botaomap"));
		botao.setMnemonic(R.getChar("telacalibracao.botaomap_key"));
		
		// Imagem.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/calibrar_map.png")));
		
		// Layout.
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));
		
		// Eventos.
        botao.addActionListener(e -> calibrarMap());
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				
				switch (e.getKeyCode()) {
				
					case KeyEvent.VK_ENTER:
						calibrarMap();
						break;
						
					case KeyEvent.VK_UP:
						FocusManager.getCurrentManager().focusPreviousComponent();
						break;
						
					case KeyEvent.VK_DOWN:
						FocusManager.getCurrentManager().focusNextComponent();
						break;
					
				}
				
			}
			
		});        
        
        botaoCalibrarMap = botao;
		return botao;

	}
	
	/**
	 * Cria o botao calibrar ignicao.
	 * 
	 * @return botao.
	 */
	private JButton criarBotaoCalibrarIgnição() {

		// Botao.
		JButton botao = new JButton(R.get("telacalibracao.botaoignicao"));
		botao.setMnemonic(R.getChar("telacalibracao.botaoignicao_key"));
		
		// Imagem.
		botao.setIcon(new ImageIcon(getClass().getResource("/images/calibrar_ignicao.png")));
		
		// Layout.
        botao.setIconTextGap(10);
        botao.setHorizontalAlignment(SwingConstants.LEFT);
        botao.setMargin(new Insets(10, 10, 10, 30));
		
		// Eventos.
        botao.addActionListener(e -> calibrarIgnicao());
		botao.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				
				switch (e.getKeyCode()) {
				
					case KeyEvent.VK_ENTER:
						calibrarIgnicao();
						break;
						
					case KeyEvent.VK_UP:
						FocusManager.getCurrentManager().focusPreviousComponent();
						break;
					
				}
				
			}
			
		});        
        
        botaoCalibrarIgnicao = botao;
		return botao;

	}
	
	/**
	 * Abre a tela para calibrar o ETPS.
	 */
	private void calibrarEtps() {
		
		// Deferred to the event dispatch thread. The sub-dialog is modal, so abrir blocks inside
		// the try until it closes. The finally block re-enables the buttons even if opening
		// throws, and habilitarBotoes(true) re-checks real-time mode.
		SwingUtilities.invokeLater(() -> {
			
			try {

				habilitarBotoes(false);
				new TelaCalibrarEtps(tela).abrir();

			} finally {
				
				habilitarBotoes(true);
				
			}
			
		});
		
	}
	
	/**
	 * Abre a tela para calibrar o MAP.
	 */
	private void calibrarMap() {
		
		SwingUtilities.invokeLater(() -> {
			
			try {

				habilitarBotoes(false);
				new TelaCalibrarMap(tela).abrir();

			} finally {
				
				habilitarBotoes(true);
				
			}
			
		});
		
	}
	
	/**
	 * Abre a tela para calibrar a ignicao.
	 */
	private void calibrarIgnicao() {
		
		SwingUtilities.invokeLater(() -> {
			
			try {

				habilitarBotoes(false);
				new TelaCalibrarIgnicao(tela).abrir();

			} finally {
				
				habilitarBotoes(true);
				
			}
			
		});
		
	}
	
	/**
	 * Abre a tela.
	 */
	public void abrir() {
		// Returns only after the modal dialog is hidden. Clearing `monitorar` then lets the poller
		// leave its loop within one 500 ms sleep.
		tela.setVisible(true);
		monitorar = false;
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
	}
	
	/**
	 * Fecha a tela.
	 */
	private void fechar() {
		tela.setVisible(false);
	}
	
}
