/*
 * Edits the nitro control settings of the map and shows them on a chart. The settings are an
 * on/off flag, minimum rpm, minimum throttle, fuel enrichment, entry and exit ramp times, and five
 * rpm points, each with an ignition correction. Each field is bound to a MapaEnum entry.
 * criarPanelConteudo builds the form and an XY chart of correction against rpm, and the chart is
 * linked to the fields by focus listeners and value-change triggers. eventoCarregar registers the
 * triggers on its first call, then redraws the chart from the current field values. Edits made
 * while an rpm field has focus move its neighbours so the five points stay ascending.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/*
 * Arquivo Map do controle do NITRO
 * 
 */
public class OpcaoFuncEsp_ControleNitro extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private TxtInt txtRotacaoMin;
	private TxtInt txtTpsMin;
	private TxtDouble txtEnriquecerComb;
	private TxtDouble txtRampaEntrada;
	private TxtDouble txtRampaSaida;
	/**
	 * Holds five fields, where index i is position i + 1. Both arrays are created in
	 * criarPanelConteudo and filled by criarCampoRotacao and criarCampoCorrigir.
	 */
	private TxtInt[] txtRotacao;
	private TxtDouble[] txtCorrigir;
	private GraficoXY grafico;
	/**
	 * Set after the first eventoCarregar, so the value-change triggers are attached only once
	 * however often the panel is loaded.
	 */
	private boolean eventosAdicionadosControles = false;
	
	public OpcaoFuncEsp_ControleNitro() {
		super(R.get("op.laranja.controlenitro.caminho"), R.get("op.laranja.controlenitro.title"), ItemOpcaoCor.LARANJA);
	}
	
	@Override
	protected javax.swing.JPanel criarPanelConteudo() {
		// The arrays must exist before criarPanelCadastro runs, because the per-position field
		// factories store into them while the rows are built.
		txtRotacao = new TxtInt[5];
		txtCorrigir = new TxtDouble[5];
		
		final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "top:pref"));
		builder.append(criarPanelCadastro());
		builder.append(criarPanelGrafico());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	private JPanel criarPanelCadastro() {
		final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:60dlu, 4dlu, pref, 4dlu, 86dlu"));
		
		builder.append("", criarCheckHabilitado(), 3);
		
		builder.append(R.get("op.laranja.controlenitro.rotacaomin"), criarCampoRotacaoMin(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.controlenitro.tpsmin"), criarCampoTpsMin(), new JLabel("%"));

		builder.appendSeparator(R.get("op.laranja.controlenitro.sep.correcaoavancoign"));
		builder.append(criarPanelItens(), 5);
		
		builder.appendSeparator(R.get("op.laranja.controlenitro.sep.acrescimocomb"));
		builder.append(R.get("op.laranja.controlenitro.enriquecer"), criarCampoEnriquecer(), new JLabel("%"));
		
		builder.appendSeparator(R.get("op.laranja.controlenitro.sep.rampa"));
		builder.append(R.get("op.laranja.controlenitro.entrada"), criarCampoRampaEntrada(), new JLabel("s"));
		builder.append(R.get("op.laranja.controlenitro.saida"), criarCampoRampaSaida(), new JLabel("s"));
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelGrafico() {
		// Five chart points, the same count as the rpm and correction fields, with rpm on X and
		// ignition correction on Y.
		grafico = new GraficoXY(5
			, R.get("op.laranja.controlenitro.grafico.rotacao")
			, R.get("op.laranja.controlenitro.grafico.correcaoign")
			, "#,##0", "+#0.00;-#", false);
		
		grafico.iniciarDesdeZeroX(false);
		// Initial X positions for the five points; eventoCarregar replaces them with the values of
		// the rpm fields.
		grafico.atualizarValorX(0, 2000);
		grafico.atualizarValorX(1, 3000);
		grafico.atualizarValorX(2, 4000);
		grafico.atualizarValorX(3, 5000);
		grafico.atualizarValorX(4, 6000);
		
		final JPanel panel = grafico.getPanel();
		panel.setPreferredSize(new Dimension(550, 300));
		
		grafico.setIntervaloMakeXY(99, 99);
		
		return panel;
	}
	
	private JPanel criarPanelItens() {
		final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:60dlu, 4dlu, pref, 4dlu, pref, 10dlu, pref, 4dlu, pref"));
		
		builder.append("");
		builder.appendTitle(R.get("op.laranja.controlenitro.rotacao")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("op.laranja.controlenitro.avanco")).setHorizontalAlignment(SwingConstants.CENTER);
		builder.nextRow();
		
		// Builds rows for positions 1 to 5, each with an rpm field and its ignition correction
		// field side by side.
		for (int pos = 1; pos <= 5; pos++) {
			builder.append(String.format("#%d", pos), criarCampoRotacao(pos), new JLabel("rpm"), criarCampoCorrigir(pos), new JLabel("ºAPMS"));
		}
		
		return builder.getPanel();
	}
	
	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.laranja.controlenitro.ativado"));
		chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_NITRO_LIG_DESLIG);
		return chkHabilitado;
	}
	
	private TxtInt criarCampoRotacaoMin() {
		txtRotacaoMin = new TxtInt(5)
			.minMax(1000, 16000)
			.setIncrDescr(100)
			.format("#,##0")
			.setCampoMapa(MapaEnum.B1_CONTROLE_NITRO_RPM_MIN);
		
		return txtRotacaoMin;
	}
	
	private TxtInt criarCampoTpsMin() {
		txtTpsMin = new TxtInt(3)
			.minMax(10, 100)
			.setIncrDescr(1)
			.setCampoMapa(MapaEnum.B1_CONTROLE_NITRO_TPS_MIN);
			
		return txtTpsMin;
	}
	
	private TxtDouble criarCampoEnriquecer() {
		txtEnriquecerComb = new TxtDouble(3, 2)
			.minMax(0.0, 100.0)
			.setIncrDescr(0.5)
			.format("#0.00")
			.fixedSignal()
			.setCampoMapa(MapaEnum.B2_CONTROLE_NITRO_COMB1);
			
		return txtEnriquecerComb;
	}
	
	private TxtDouble criarCampoRampaEntrada() {
		txtRampaEntrada = new TxtDouble(3, 1)
			.minMax(0.0, 5.0)
			.setIncrDescr(0.1)
			.format("#0.0")
			.setCampoMapa(MapaEnum.B1_CONTROLE_NITRO_RAMPA_ENTRADA);
			
		return txtRampaEntrada;
	}
	
	private TxtDouble criarCampoRampaSaida() {
		txtRampaSaida = new TxtDouble(3, 1)
			.minMax(0.0, 5.0)
			.setIncrDescr(0.1)
			.format("#0.0")
			.setCampoMapa(MapaEnum.B1_CONTROLE_NITRO_RAMPA_SAIDA);
			
		return txtRampaSaida;
	}
	
	private TxtInt criarCampoRotacao(final int pos) {
		// Staggers the limits by 100 rpm per position so five ascending points always fit.
		// Position 1 allows 1000 to 15500, and position 5 allows 1400 to 15900.
		final int limiteInicial = 1000 + (100 * (pos - 1));
		final int limiteFinal = 16000 - (100 * (6 - pos));
		final TxtInt txt = new TxtInt(5)
			.minMax(limiteInicial, limiteFinal)
			.setIncrDescr(100)
			.format("#,##0")
			.setCampoMapa(MapaEnum.valueOf(String.format("B2_CONTROLE_NITRO_RPM%d", pos)));
		
		txtRotacao[pos - 1] = txt;
		
		adicionarEventoSetasFoco(txt);
		
		// While this field has focus, its point on the chart is highlighted; losing focus clears
		// the highlight.
		txt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				grafico.marcarValorX(pos - 1);
			}
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});
		
		return txt;
	}
	
	private TxtDouble criarCampoCorrigir(final int pos) {
		final TxtDouble txt = new TxtDouble(2, 2)
			.minMax(-20.0, 10.0)
			.setIncrDescr(0.25)
			.format("0.00")
			.fixedSignal()
			.setCampoMapa(MapaEnum.valueOf(String.format("B1_CONTROLE_NITRO_CORR%d", pos)));
			
		txtCorrigir[pos - 1] = txt;
		
		adicionarEventoSetasFoco(txt);
		
		txt.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				grafico.marcarValorY(pos - 1);
			}
			public void focusLost(FocusEvent e) {
				grafico.removerMarcacao();
			}
		});
		
		return txt;
	}
	
	private void adicionarEventoSetasFoco(final TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Left arrow at caret 0 moves focus to the previous component, and right arrow at
				// the end of the text moves it to the next. This lets the arrow keys walk across
				// the grid of fields.
				final int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();
				
				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
					focusManager.focusPreviousComponent();
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length()){
					focusManager.focusNextComponent();
				}
			}
		});
	}
	
	/**
	 * Keeps the five rpm values strictly ascending in 100 rpm steps around the edited position.
	 * For example, with 2000, 3000, 4000, 5000, 6000, setting position 2 to 4500 leaves 2000 as it
	 * is. Position 3 is raised to 4600, and 5000 and 6000 stay, giving 2000, 4500, 4600, 5000,
	 * 6000.
	 */
	private void tratarAlteracaoValoresRotacao(final int pos) {
		int valorAtual = txtRotacao[pos - 1].getValue();
		int valorAnterior = valorAtual;
		
		// valores anteriores
		for (int i = pos - 2; i >= 0; i--) {
			int valor = txtRotacao[i].getValue();
			if (valor >= valorAnterior) {
				valor = valorAnterior - 100;
				try {
					// Turns off the field's own trigger while setting its value, so the adjustment
					// does not start another round of corrections. The finally block turns it back
					// on even if setValue fails.
					txtRotacao[i].setExecutarGatilhoAlteracaoValores(false);
					txtRotacao[i].setValue(valor);
				} finally {
					txtRotacao[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		valorAnterior = valorAtual;
		
		// valores posteriores
		for (int i = pos; i <= 4; i++) {
			int valor = txtRotacao[i].getValue();
			if (valor <= valorAnterior) {
				valor = valorAnterior + 100;
				try {
					txtRotacao[i].setExecutarGatilhoAlteracaoValores(false);
					txtRotacao[i].setValue(valor);
				} finally {
					txtRotacao[i].setExecutarGatilhoAlteracaoValores(true);
				}
			}
			valorAnterior = valor;
		}
		
		// atualiza grafico
		for (int i = 4; i >= pos; i--) {
			grafico.atualizarValorX(i, txtRotacao[i].getValue());
		}
		// atualiza grafico
		for (int i = 0; i < (pos - 1); i++) {
			grafico.atualizarValorX(i, txtRotacao[i].getValue());
		}
	}
	
	private void adicionarEventoAtualizacaoValores() {
		for (int i = 0; i < 5; i++) {
			final int pos = i + 1;
			// The rpm trigger only runs the neighbour adjustment when this field has focus. A
			// value changed without focus, such as a load or an adjustment made by another field,
			// only updates its own chart point.
			txtRotacao[i].setGatilhoAteracaoValor( () -> {
				double valor = txtRotacao[pos - 1].getValue();
				boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txtRotacao[pos - 1];
				if (temFoco) {
					tratarAlteracaoValoresRotacao(pos);
				}
				grafico.atualizarValorX(pos - 1, valor);
				// Updating the point may drop the highlight, so it is marked again while the field
				// still has focus.
				if (temFoco) {
					grafico.marcarValorX(pos - 1);
				}
			});
			
			// A correction change only moves its Y value on the chart; no neighbouring corrections
			// are touched.
			txtCorrigir[i].setGatilhoAteracaoValor( () -> {
				double valor = txtCorrigir[pos - 1].getValue();
				grafico.atualizarValorY(pos - 1, valor);
				if (FocusManager.getCurrentManager().getFocusOwner() == txtCorrigir[pos - 1]) {
					grafico.marcarValorY(pos - 1);
				}
			});
		}
	}
	
	@Override
	public void eventoCarregar() {
		// Registering the triggers on every load would attach them again, so the flag limits this
		// to the first call.
		if (eventosAdicionadosControles == false) {
			adicionarEventoAtualizacaoValores();
			eventosAdicionadosControles = true;
		}
		
		// Clears the chart and then plots all five points from the field values, so it matches the
		// map data that has just been loaded.
		grafico.limparValoresGrafico();
		
		for (int i = 0; i < 5; i++) {
			grafico.atualizarValorX(i, txtRotacao[i].getValue());
			grafico.atualizarValorY(i, txtCorrigir[i].getValue());
		}
	}
	
}
