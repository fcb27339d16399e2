/*
 * Shows a modal dialog for editing the module's initial configuration in the shared engine map. On
 * confirmation it saves the edits, marks the map as configured, and sends the map to the ECU when
 * real-time mode is on. It may then open an injection-mode adjustment assistant. The constructor
 * builds the layout, loads the panel from the map and records injections per cycle for both banks;
 * confirmar recomputes them from the saved map and compares. abrir blocks until the dialog is
 * hidden and reports whether confirmation ran.
 */
package br.com.galnotix.ecumanager.gui.principal;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.ModoBancadaBEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoInjecaoEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta.OpcaoConfigMod_ConfigIniciais;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.CancellationException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class TelaConfigModulo {
	
	private JDialog tela;
	private PanelOpcao panel;
	private JButton botaoConfirmar;
	/**
	 * Set only by confirmar and returned by abrir, so closing with Escape or Cancel leaves it
	 * false.
	 */
	private boolean selecionouConfirmar = false;
	/**
	 * Injections per cycle of each bank, computed at construction before any edit. confirmar
	 * compares the new values against these and uses them as the numerator of the adjustment
	 * ratio.
	 */
	private float valorAnteriorInjCicloBancadaA;
	private float valorAnteriorInjCicloBancadaB;
	
	public TelaConfigModulo(Frame parent) {		
		// One growing row holds the scrollable data panel and one preferred-size row holds the
		// buttons.
		FormLayout formLayout = new FormLayout("fill:pref:grow", "fill:min:grow, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
				
		// criarPanelDados assigns the panel field, so it must run before carregarDadosDoMapa is
		// called below.
		builder.append(criarPanelDados());
		builder.append(criarPanelBotoes());
		
		this.tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("op.violeta.configiniciais.caminho"));
		tela.setModal(true);
		tela.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		// The width is the packed width plus 10 pixels, but the height comes from
		// calcularAlturaJanela rather than from pack.
		tela.setSize(tela.getWidth()+10, calcularAlturaJanela());
		tela.setLocationRelativeTo(parent);
		
		panel.carregarDadosDoMapa();
		
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// Stored values are used as ordinals of ModoInjecaoEnum, so a value outside the enum's
		// range throws ArrayIndexOutOfBoundsException here.
		ModoInjecaoEnum modoInjecaoBancadaA = ModoInjecaoEnum.values()[(int)motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
		ModoInjecaoEnum modoInjecaoBancadaB = ModoInjecaoEnum.values()[(int)motorMapa.get(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B)];
		int numCilindros = (int)motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
		// Only BOX_INJECT keeps a separate injection mode for bank B; for any other model bank B
		// follows bank A.
		if(motorMapa.getModeloECU() != ModeloECU.BOX_INJECT) {
			modoInjecaoBancadaB = modoInjecaoBancadaA;
		}
		valorAnteriorInjCicloBancadaA = (calcularCicloModoInjecao(modoInjecaoBancadaA, numCilindros));
		valorAnteriorInjCicloBancadaB = (calcularCicloModoInjecao(modoInjecaoBancadaB, numCilindros));
		
		
		tratarEscFechar();
	}

	/**
	 * Converts 410 vertical dialog units to pixels for this dialog's font, then clamps to the
	 * usable screen height minus 5. For example, a usable height of 600 that is smaller than the
	 * converted size gives 595.
	 */
	private int calcularAlturaJanela() {
		int size = Sizes.dialogUnitYAsPixel(410, tela);
		Rectangle winSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		if(winSize.height < size) {
			return winSize.height-5 ;
		} else {
			return size;
		}
	}
	
	/**
	 * Binds Escape at window scope, so it hides the dialog without saving whichever child has
	 * focus.
	 */
	private void tratarEscFechar() {
		InputMap inputMap = tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		inputMap.put(esc, "Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction() { @Override
				public void actionPerformed(ActionEvent e) {
					fechar();
				}} );
	}
	
	/**
	 * The dialog is modal, so setVisible blocks until it is hidden; the result is true only if
	 * confirmar reached the point of setting it.
	 */
	public boolean abrir() {
		tela.setVisible(true);		
		return selecionouConfirmar;
	}
	
	private JScrollPane criarPanelDados() {
		panel = new OpcaoConfigMod_ConfigIniciais();
		// Only vertical scrolling is possible, because the horizontal bar is never shown.
		JScrollPane scrollPane = new JScrollPane(panel.getPanel(), 
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(new EmptyBorder(0,0,0,0));
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);		
		return scrollPane;
	}
	
	private JPanel criarPanelBotoes() {
		// The empty growing first column pushes both buttons to the right, and the column group
		// below gives columns 3 and 5 equal width.
		FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");	
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
			
		builder.append("");
		builder.append(criarBotaoConfirmar());
		builder.append(criarBotaoCancelar());

		layout.setColumnGroups(new int[][] { { 3, 5}});
		builder.border(Borders.DLU4);
		return builder.getPanel();
	}
	
	private JButton criarBotaoConfirmar() {
		JButton botao = new JButton(R.get("op.violeta.configiniciais.botaoconfirmar"));
		botao.setMnemonic(R.getChar("op.violeta.configiniciais.botaoconfirmar_key"));		
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/confirmar.png")));
		// Pressing Enter on the focused button confirms, in addition to the normal action event.
		botao.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ENTER) {
					SwingUtilities.invokeLater(() -> confirmar());
				}
			}});
		botao.addActionListener((e) ->{ confirmar();});
		
		// Kept in a field so confirmar can disable it and later re-enable it.
		botaoConfirmar = botao;
		return botao;
	}

	private JButton criarBotaoCancelar() {
		JButton botao = new JButton(R.get("op.violeta.configiniciais.botaocancelar"));
		botao.setMnemonic('a');		
		botao.setIcon(new ImageIcon(getClass().getResource("/images/botao/cancelar.png")));
		botao.addActionListener((e) ->{ SwingUtilities.invokeLater(this::fechar); });
		return botao;
	}
	
	/**
	 * Maps an injection mode to injections per cycle. With 6 cylinders, NORMAL gives 6, ALTERNADA
	 * 3, SEMI_SEQUENCIAL 2 and SEQUENCIAL 1; any other mode falls back to half the cylinder count.
	 * With 5 cylinders, ALTERNADA gives 2.5.
	 */
	private float calcularCicloModoInjecao(ModoInjecaoEnum modoInjecao, int numCilindros) {	
		float valor;
		switch(modoInjecao) {
			case INJ_NORMAL : valor = numCilindros;
			break;	
			case INJ_ALTERNADA : valor = (float) numCilindros / (float) 2;
			break;	
			case INJ_SEMI_SEQUENCIAL : valor = 2f;
			break;	
			case INJ_SEQUENCIAL : valor = 1f;
			break;
			default : valor = (float) numCilindros / (float) 2;
		}		
		return round(valor);
	}
	
	/**
	 * Disables the button at once so repeated clicks or Enter presses cannot queue a second save,
	 * then runs the work in a later event-dispatch turn.
	 */
	private void confirmar() {
		botaoConfirmar.setEnabled(false);			
		SwingUtilities.invokeLater(() -> {
			try {
				MotorMapa motorMapa = MotorMapaFactory.getInstance();
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// Read before saving, so the later check tells whether the map was already marked
				// as configured before this confirmation.
				int checkMapaConfiguradoAntes = (int)motorMapa.get(MapaEnum.B0_CHECK_MAPA_CONFIGURADO);
				
				try {
					// Real-time sending stays paused while the map is written and sent, and the
					// finally block resumes it on every path, including the cancellation return.
					comunicadorEcu.setPausarEnvioTempoReal(true);
					panel.salvarDadosDoMapa();
					
					// Writes the same value 51 that the later check for an already configured map
					// tests for.
					motorMapa.set(MapaEnum.B0_CHECK_MAPA_CONFIGURADO, 51);				
					motorMapa.setMapa(motorMapa.getMapa(), false);
					
					enviarMapaTempoReal();
					
				} catch (CancellationException e) {			
					// Returning skips setting the result and hiding the dialog. Because the dialog
					// is still visible, the outer finally re-enables the button.
					return;
				} catch (Exception e) {				
					// An EcuException is shown to the user; any other exception is printed and
					// logged. In both cases execution continues with the steps below.
					if (e instanceof EcuException) {
						TrataErro.tratar(tela, e);
					} else {
						e.printStackTrace();
						TrataErro.gravarLog(e);
					}	
				} finally {
					comunicadorEcu.setPausarEnvioTempoReal(false);
				}
				selecionouConfirmar = true;
				TelaPrincipal.instance.confirmarAlteracoesMemoriaFlash(true);
				tela.setVisible(false);
				
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The adjustment assistant is offered only when the map was already configured
				// before this save; a first configuration skips it.
				if(checkMapaConfiguradoAntes == 51) {
					ModoInjecaoEnum modoInjecaoBancadaA = ModoInjecaoEnum.values()[(int)motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO)];
					ModoInjecaoEnum modoInjecaoBancadaB = ModoInjecaoEnum.values()[(int)motorMapa.get(MapaEnum.B2_CONFIG2_MODO_INJECAO_BANCADA_B)];
					ModoBancadaBEnum modoBancadaB = ModoBancadaBEnum.values()[(int)motorMapa.get(MapaEnum.B0_CONFIG_MODO_BANCADA_B)];
					int numCilindros = (int)motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
					if(motorMapa.getModeloECU() != ModeloECU.BOX_INJECT) {
						modoInjecaoBancadaB = modoInjecaoBancadaA;
					}
					float valorInjCicloBancadaA = calcularCicloModoInjecao(modoInjecaoBancadaA, numCilindros);
					float valorInjCicloBancadaB = calcularCicloModoInjecao(modoInjecaoBancadaB, numCilindros);
					
					// A change in bank B counts only when bank B runs independently. For example,
					// with 4 cylinders, switching bank A from NORMAL (4.0) to SEQUENCIAL (1.0)
					// gives bank A an adjustment factor of round(4.0 / 1.0) = 4.0.
					if(valorInjCicloBancadaA != valorAnteriorInjCicloBancadaA || (modoBancadaB == ModoBancadaBEnum.B_INDEPENDENTE && valorInjCicloBancadaB != valorAnteriorInjCicloBancadaB)) {
						float valorAjusteBancadaA = round(valorAnteriorInjCicloBancadaA / valorInjCicloBancadaA);
						float valorAjusteBancadaB = round(valorAnteriorInjCicloBancadaB / valorInjCicloBancadaB);
						TelaAssistenteAjusteModoInjecao telaAssistentePartida = new TelaAssistenteAjusteModoInjecao(TelaPrincipal.instance.getTela(), valorAjusteBancadaA, valorAjusteBancadaB);
						telaAssistentePartida.abrir();		
						TelaPrincipal.instance.confirmarAlteracoesMemoriaFlash(true);
					}
				}			
				
			} finally {
				// After a normal confirmation the dialog is already hidden and the button stays
				// disabled; it is re-enabled only while the dialog is still showing.
				if(tela.isVisible()) {
					SwingUtilities.invokeLater(() -> { botaoConfirmar.setEnabled(true);	});
				}
			}
		});
	}
	
	/**
	 * Sends the whole map from offset 0 only when its first 2048 bytes differ from the base map
	 * and the communicator is in real-time mode. Any exception propagates to confirmar's handler.
	 */
	private void enviarMapaTempoReal() throws Exception {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		MotorMapa motorBased = MotorMapaFactory.getBasedMapa();
		byte[] mapa = motorMapa.getMapa();
		byte[] mapaBased = motorBased.getMapa();
		boolean mapasIguais = true;
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		for(int i=0; i<2048; i++) {
			if(mapa[i] != mapaBased[i]) {
				mapasIguais = false;
				break;
			}
		}
		if(!mapasIguais && comunicadorEcu.isModoTempoReal()) {
			comunicadorEcu.enviarMapaEcu(0, motorMapa.getMapa(), motorMapa.getNomeMapa(), motorMapa.getNomeModulo(), motorMapa.getNumSerieOrigem());
			System.out.println("E:1");
		}
	}
	
	/**
	 * Rounds half-up to three decimals through BigDecimal, so 1/3 becomes 0.333. This keeps both
	 * sides of the comparison in confirmar at the same precision.
	 */
	private float round(float valor) {
		BigDecimal bd = new BigDecimal(valor);
	    bd = bd.setScale(3, RoundingMode.HALF_UP);
	    return bd.floatValue();
	}
	
	/**
	 * Only hides the dialog, which ends the modal wait in abrir; selecionouConfirmar keeps its
	 * current value.
	 */
	private void fechar() {
		tela.setVisible(false);	
	}
}
