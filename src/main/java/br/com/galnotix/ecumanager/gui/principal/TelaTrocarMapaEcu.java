/*
 * A modal dialog that lets the user choose which ECU map becomes the active one. The constructor
 * reads the current map number and the map names from the ECU. It then builds the header, list and
 * button panels and registers a listener that hides the dialog when the device disconnects. abrir
 * blocks while the dialog is shown, then removes that listener and reports whether a switch
 * finished. Confirming disables the controls, may ask what to do with sonda learn data, and runs
 * the ECU writes in a SwingWorker whose done step closes the dialog on success.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.data.mapa3d.MotorSondaLearn;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.EcuMapaAtual;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Classe de interface para trocar o mapa atual da ECU.
 */
public class TelaTrocarMapaEcu {
	
	private JDialog tela;
	private JButton botaoConfirmar;
	private JButton botaoCancelar;
	private JList<String> listaMapas;
	private String[] nomeMapas;
	private EcuMapaAtual dadosMapaAtual;
	private ComunicadorEcuListener eventoDispositivo;
	/**
	 * Becomes true only when the background worker finishes without an exception; abrir returns it
	 * after the dialog closes.
	 */
	private boolean confirmou = false;

	public TelaTrocarMapaEcu(Frame parent) {
		// If reading from the ECU fails, the error is reported and tela stays null, so abrir later
		// returns false without showing anything.
		try {
			carregarDadosMapas();
		} catch (Exception ex) {
			TrataErro.tratar(ex);
			return;
		}

		FormLayout layout = new FormLayout("fill:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(criarPanelCabecalho());
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telatrocarmapaecu.tituto"));
		tela.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.setModal(true);
		tela.pack();
		tela.setLocationRelativeTo(parent);

		// The listener is kept in eventoDispositivo so that abrir can remove the same instance
		// once the modal dialog has closed.
		ComunicadorEcu.getCurrentInstance().getListeners().add(eventoDispositivo = new ComunicadorEcuListener() {
			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				fechar();
			}
		});

		tratarEscFechar();
	}
	
	/**
	 * Binding Escape at window level hides the dialog whichever control has focus.
	 */
	private void tratarEscFechar() {
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		});
	}

	/** Abre a tela para depois de fechada verificar se os dados foram alterados. */
	public boolean abrir() {
		// tela is null only when loading the map data failed in the constructor.
		if (this.tela == null) {
			return false;
		}

		// On a modal dialog this call blocks until fechar hides it, which happens on cancel,
		// Escape, device disconnect or a successful confirm.
		this.tela.setVisible(true);
		
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
		
		return confirmou;
	}

	private JPanel criarPanelCabecalho() {
		FormLayout layout = new FormLayout("pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/voltar_padrao.png"))));
		builder.append(criarLabelCabecalho());

		builder.border(Borders.DLU4);

		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);

		return panel;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telatrocarmapaecu.cabecalho"));

		Font fonteAtual = label.getFont();
		label.setFont(new Font(fonteAtual.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);

		return label;
	}

	private JPanel criarPanelDados() {
		FormLayout layout = new FormLayout("fill:240dlu");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		builder.append(R.get("telatrocarmapaecu.mapasdisponiveis")+":");
		builder.append(new JScrollPane(criarListaMapas()));

		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	/**
	 * Rewrites nomeMapas in place. For example, with current map 2 and names {"A", "B"}, the
	 * second entry becomes "2 - B" followed by the localized current-map marker. Each index i is
	 * also read from getMapaConfigurado, so that array must have at least as many entries as the
	 * names.
	 */
	private JList criarListaMapas() {
		for (int i = 0; i < nomeMapas.length; i++) {
			nomeMapas[i] = String.format("%d - %s", i + 1, nomeMapas[i]);
			if (i == dadosMapaAtual.getMapaAtual() - 1) {
				nomeMapas[i] += " (" + R.get("telatrocarmapaecu.atual") + ")";
			}
			if (!dadosMapaAtual.getMapaConfigurado()[i]) {
				nomeMapas[i] += " (" + R.get("telatrocarmapaecu.naoconfigurado") + ")";
			}
		}

		JList<String> lista = new JList<>(nomeMapas);
		lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The ECU map number is 1-based, so map 2 selects list index 1.
		lista.setSelectedIndex(dadosMapaAtual.getMapaAtual() - 1);
		
		lista.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The isEnabled check stops a double-click from starting a second confirmation
				// while a worker is running, because habilitarControles(false) disables the list.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && listaMapas.isEnabled()) {
					confirmar();
				}
			}
		});

		return this.listaMapas = lista;
	}

	private JPanel criarPanelBotoes() {
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());

		// Grouping columns 3 and 5 gives both buttons the same width, and the growing empty column
		// 1 pushes them to the right.
		layout.setColumnGroups(new int[][] { { 3, 5 } });
		builder.border(Borders.DLU4);
		
		return builder.getPanel();
	}

	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("telatrocarmapaecu.botaoconfirmar"));
		botao.setMnemonic(R.getChar("telatrocarmapaecu.botaoconfirmar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		// Pressing Enter while the confirm button has focus also confirms; the call is deferred
		// with invokeLater.
		botao.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					SwingUtilities.invokeLater(() -> confirmar());
			}
		});
		botao.addActionListener(e -> confirmar());
		
		return this.botaoConfirmar = botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("telatrocarmapaecu.botaocancelar"));
		botao.setMnemonic('a');
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> fechar()));
		
		return this.botaoCancelar = botao;
	}
	
	/**
	 * Disabled while the background write runs and re-enabled on every abort path and in done.
	 */
	private void habilitarControles(boolean habilitar) {
		listaMapas.setEnabled(habilitar);
		botaoConfirmar.setEnabled(habilitar);
		botaoCancelar.setEnabled(habilitar);
	}

	private void carregarDadosMapas() throws Exception {
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		
		dadosMapaAtual = comunicadorEcu.pesquisarMapaAtual();
		nomeMapas = comunicadorEcu.pesquisarNomeMapas();
	}

	private void confirmar() {
		habilitarControles(false);
		
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		MotorSondaLearn motorSondaLearn = MotorSondaLearn.getInstance();
		
		// The list index is 0-based while the ECU map number is 1-based, so the selected index 0
		// is map 1; with no selection the value is 0 and nothing is sent to the ECU.
		int mapaAtual = listaMapas.getSelectedIndex() + 1;
		if (mapaAtual == 0) {
			habilitarControles(true);
			return;
		}
		
		// If the current map is selected again, no prompt is shown and the worker sends nothing.
		// done still sets confirmou to true and closes the dialog.
		boolean mapaAlterado = mapaAtual != dadosMapaAtual.getMapaAtual();
		boolean verificarAplicarSondaLearn = false;
		
		if (mapaAlterado && motorSondaLearn.verificarTemAplicacao()) {

			// The Yes button applies the learned sonda data and No zeroes it. Cancel, or closing
			// the prompt (which returns CLOSED_OPTION), reaches the default branch and aborts with
			// the controls re-enabled.
			int resp = JOptionPane.showOptionDialog(TelaPrincipal.instance.getTela(), R.get("telatrocarmapaecu.msgsondalearn"),
					R.get("msg.atencao"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,
					new String[] { R.get("telatrocarmapaecu.msgsondalearn.sim"), R.get("telatrocarmapaecu.msgsondalearn.nao"),
							R.get("telatrocarmapaecu.msgsondalearn.cancelar") }, R.get("telatrocarmapaecu.msgsondalearn.cancelar"));

			switch (resp) {
			case JOptionPane.YES_OPTION:
				verificarAplicarSondaLearn = true;
				break;
				
			case JOptionPane.NO_OPTION:
				verificarAplicarSondaLearn = false;
				break;
				
			default:
				habilitarControles(true);
				return;
			}
		}
		
		// The anonymous worker can only capture an effectively final variable, so the flag is
		// copied here.
		boolean finalAplicarSondaLearn = verificarAplicarSondaLearn;
		
		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				if (mapaAlterado) {
					
					// The sonda learn write happens only when the module has the feature, and
					// always before the map switch. Each write is followed by a 500 ms pause.
					if (motorSondaLearn.isModuloComRecurso()) {
						if (finalAplicarSondaLearn) {
							motorSondaLearn.aplicarMapaEcu();
						} else {
							motorSondaLearn.zerarMapaEcu();
						}
						Thread.sleep(500);
					}
					
					comunicadorEcu.trocarMapaAtual(mapaAtual);
					Thread.sleep(500);
				}
				
				return null;
			}

			@Override
			protected void done() {
				// done runs on the event dispatch thread. Controls are re-enabled before the
				// result is checked, so the user can try again after an error.
				habilitarControles(true);
				
				// get rethrows any failure from doInBackground wrapped in an ExecutionException,
				// so the handler passes on its cause.
				try {
					get();
					
					confirmou = true;
					
					fechar();
				} catch (Exception ex) {
					TrataErro.tratar(tela, (Exception) ex.getCause());
				}
			}
		};

		worker.execute();
	}
	
	/**
	 * Only hides the dialog. This lets the blocked abrir call continue and remove the listener.
	 */
	private void fechar() {
		this.tela.setVisible(false);
	}
}
