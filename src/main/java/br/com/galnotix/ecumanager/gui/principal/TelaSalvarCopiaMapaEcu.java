/*
 * Lets the user pick a target map slot in a modal dialog, then asks the ECU to save a copy of the
 * current map into it. The constructor first reads the current-map data and the map names from
 * ComunicadorEcu; if that fails, the error is reported and no dialog is built, so abrir returns
 * false. The list omits the current map. Confirming, by button or double-click, disables the
 * controls and runs the save in a SwingWorker, whose done step records success and closes the
 * dialog. abrir blocks until the dialog hides, unregisters the disconnect listener and returns
 * whether the copy succeeded.
 */
package br.com.galnotix.ecumanager.gui.principal;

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
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class TelaSalvarCopiaMapaEcu {

    private JDialog tela;

    private JButton botaoConfirmar;
    private JButton botaoCancelar;

    private JList<MapaSelecao> listaMapas;

    /**
     * Filled by carregarDadosMapas, then rewritten in place by criarListaMapas with a number and a
     * status suffix.
     */
    private String[] nomeMapas;

    private EcuMapaAtual dadosMapaAtual;

    private ComunicadorEcuListener listenerComunicacao;

    /**
     * Set only after the background save completes without error; abrir returns it.
     */
    private boolean confirmou = false;

    public TelaSalvarCopiaMapaEcu(Frame parent) {

	try {
	    // Must run before the panels are built, because criarListaMapas reads nomeMapas and
	    // dadosMapaAtual.
	    carregarDadosMapas();
	} catch (Exception ex) {
	    TrataErro.tratar(ex);
	    // Leaves tela null, which abrir checks.
	    return;
	}

	DefaultFormBuilder builder = new DefaultFormBuilder(
		new FormLayout("fill:pref:grow"));
	builder.append(criarPanelCabecalho());
	builder.append(criarPanelDados());
	builder.append(criarPanelBotoes());

	tela = new JDialog(parent);
	tela.add(builder.getPanel());
	tela.setTitle(R.get("telasalvarcopiamapaecu.titulo"));

	tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	tela.setResizable(false);
	tela.setModal(true);
	tela.pack();

	tela.setLocationRelativeTo(parent);

	// A disconnect closes the dialog; the listener is removed in abrir once the dialog returns.
	ComunicadorEcu.getCurrentInstance().getListeners()
		.add(listenerComunicacao = new ComunicadorEcuListener() {
		    @Override
		    public void dispositivoConectado(
			    TipoConexaoEcu tipoConexaoEcu) {
		    }

		    @Override
		    public void dispositivoDesconectado(
			    TipoConexaoEcu tipoConexaoEcu) {
			fechar();
		    }
		});

	tratarEscFechar();
    }

    private void tratarEscFechar() {
	tela.getRootPane()
		.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Fechar");
	tela.getRootPane().getActionMap()
		.put("Fechar", new AbstractAction() {
		    public void actionPerformed(ActionEvent e) {
			fechar();
		    }
		});
    }

    public boolean abrir() {
	// Construction failed, so there is nothing to show.
	if (tela == null) {
	    return false;
	}

	// Modal: returns only after fechar or the window's close button.
	tela.setVisible(true);

	ComunicadorEcu.getCurrentInstance().getListeners()
		.remove(listenerComunicacao);

	return confirmou;
    }

    private JPanel criarPanelCabecalho() {
	DefaultFormBuilder builder = new DefaultFormBuilder(
		new FormLayout("pref, 4dlu, pref"));
	builder.append(new JLabel(new ImageIcon(getClass()
		.getResource("/images/salvar_como.png"))));
	builder.append(criarLabelCabecalho());
	builder.border(Borders.DLU4);

	JPanel panel = builder.getPanel();
	panel.setBackground(ItemOpcaoCor.CINZA.getValue());
	panel.setOpaque(true);

	return panel;
    }

    private JLabel criarLabelCabecalho() {
	JLabel label = new JLabel(
		R.get("telasalvarcopiamapaecu.cabecalho"));

	Font f = label.getFont();
	label.setFont(new Font(f.getName(), f.BOLD, 16));

	label.setForeground(Color.WHITE);

	return label;
    }

    private JPanel criarPanelDados() {
	DefaultFormBuilder builder = new DefaultFormBuilder(
		new FormLayout("fill:240dlu"));
	builder.append(
		R.get("telasalvarcopiamapaecu.mapasdisponiveis") + ":");
	builder.append(new JScrollPane(criarListaMapas()));
	builder.border(Borders.DIALOG);

	return builder.getPanel();
    }

    private JList criarListaMapas() {
	// Sized for every map except the current one, so it relies on getMapaAtual() being a 1-based
	// position inside nomeMapas.
	MapaSelecao[] mapas = new MapaSelecao[nomeMapas.length
		- 1];

	int posMapas = 0;
	boolean mapaAtual;

	for (int i = 0; i < nomeMapas.length; i++) {
	    // getMapaAtual is 1-based while i is 0-based.
	    mapaAtual = (i == dadosMapaAtual.getMapaAtual() - 1);

	    // For example, names {A, B, C, D} with current map 2 give entries "1 - A", "3 - C" and "4
	    // - D", each with the not-configured suffix when getMapaConfigurado()[i] is false.
	    nomeMapas[i] = String.format("%d - %s", i + 1,
		    nomeMapas[i]);

	    if (!dadosMapaAtual.getMapaConfigurado()[i]) {
		nomeMapas[i] += " ("
			+ R.get("telasalvarcopiamapaecu.naoconfigurado")
			+ ")";
	    }

	    if (!mapaAtual) {
		// Stores the 1-based map number as pos, which confirmar passes to salvarCopiaMapaAtual.
		mapas[posMapas++] = new MapaSelecao(i + 1,
			nomeMapas[i]);
	    }

	}

	JList<MapaSelecao> lista = new JList<>(mapas);
	lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	// Preselects the first offered map so Confirm works at once; on an empty list nothing is
	// selected and confirmar returns early.
	lista.setSelectedIndex(0);
	lista.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
		// A double-click confirms, but not while the controls are disabled during a save.
		if (e.getClickCount() == 2
			&& SwingUtilities.isLeftMouseButton(e)
			&& listaMapas.isEnabled()) {
		    confirmar();
		}
	    }
	});

	listaMapas = lista;
	return lista;
    }

    private JPanel criarPanelBotoes() {
	// Column 1 grows with an empty label and pushes the two buttons to the right.
	FormLayout layout = new FormLayout("fill:pref:grow, 4dlu, pref, 4dlu, pref");

	DefaultFormBuilder builder = new DefaultFormBuilder(layout);
	builder.append("");
	builder.append(criarBotaoConfirmar());
	builder.append(criarBotaoCancelar());
	// Groups columns 3 and 5 so both buttons get the same width.
	layout.setColumnGroups(new int[][] { { 3, 5 } });
	builder.border(Borders.DLU4);

	return builder.getPanel();
    }

    private JButton criarBotaoConfirmar() {
	JButton botao = new JButton(
		R.get("telasalvarcopiamapaecu.botaoconfirmar"));
	botao.setMnemonic(
		R.getChar("telasalvarcopiamapaecu.botaoconfirmar_key"));
	botao.setIcon(new ImageIcon(
		getClass().getResource("/images/botao/confirmar.png")));
	botao.addKeyListener(new KeyAdapter() {
	    @Override
	    public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
		    // Enter on the focused button also confirms, deferred to the event queue.
		    SwingUtilities.invokeLater(() -> confirmar());
		}
	    }
	});
	botao.addActionListener(e -> confirmar());

	botaoConfirmar = botao;
	return botao;
    }

    private JButton criarBotaoCancelar() {
	JButton botao = new JButton(
		R.get("telasalvarcopiamapaecu.botaocancelar"));
	botao.setIcon(new ImageIcon(
		getClass().getResource("/images/botao/cancelar.png")));
	botao.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));

	botaoCancelar = botao;
	return botao;
    }

    /**
     * Disabled while the save runs, so no second confirm or cancel can start during it.
     */
    private void habilitarControles(boolean habilitar) {
	listaMapas.setEnabled(habilitar);
	botaoConfirmar.setEnabled(habilitar);
	botaoCancelar.setEnabled(habilitar);
    }

    private void carregarDadosMapas() throws Exception {
	ComunicadorEcu comunicadorEcu = ComunicadorEcu
		.getCurrentInstance();
	// Both calls go to the ECU and may throw; the constructor catches and reports the failure.
	dadosMapaAtual = comunicadorEcu.pesquisarMapaAtual();
	nomeMapas = comunicadorEcu.pesquisarNomeMapas();
    }

    private void confirmar() {
	MapaSelecao selecionado = listaMapas.getSelectedValue();
	if (selecionado == null) {
	    return;
	}

	habilitarControles(false);

	int mapaAtual = selecionado.getPos();

	SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
	    @Override
	    protected Void doInBackground() throws Exception {
		// Skips the ECU call when the target is the current map, which the list never offers.
		if (mapaAtual != dadosMapaAtual.getMapaAtual()) {
		    ComunicadorEcu comunicadorEcu = ComunicadorEcu
			    .getCurrentInstance();
		    comunicadorEcu.salvarCopiaMapaAtual(mapaAtual);
		}
		return null;
	    }

	    @Override
	    protected void done() {
		// Re-enabled first, so the dialog stays usable if the save failed.
		habilitarControles(true);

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

    private void fechar() {
	// Only hides the dialog; the modal setVisible in abrir then returns.
	tela.setVisible(false);
    }

    /**
     * List entry pairing a 1-based map number with its display label; toString is what the JList
     * renders.
     */
    private class MapaSelecao {
	private int pos;
	private String nome;

	public MapaSelecao(int pos, String nome) {
	    this.pos = pos;
	    this.nome = nome;
	}

	public int getPos() {
	    return pos;
	}

	public String getNome() {
	    return nome;
	}

	public String toString() {
	    return nome;
	}
    }

}
