/*
 * Builds an editor panel for traction-control setup with six speed breakpoints, each paired with a
 * release percentage, and eight slip thresholds: the first five pair with a retard angle and the
 * last three with a cut level. Each group of fields is mirrored by an XY chart. A field's value
 * moves its chart point, and focusing a field highlights that point. When a focused speed or slip
 * field changes, its neighbours are pushed so the sequence stays strictly increasing.
 * criarPanelConteudo creates the fields and charts that eventoCarregar later wires with change
 * triggers and refills from the field values.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtVelocidade;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorVelocidade extends PanelOpcao {
	/**
	 * Six speed breakpoints; index i is point i on the X axis of graficoVelocDestrac and entry i
	 * of the speed map field.
	 */
	private TxtVelocidade[] txtVelocidade;
	private TxtInt[] txtDestracionamento;
	/**
	 * Eight slip thresholds shared by two charts: indexes 0 to 4 are the X values of
	 * graficoSlipRetardo, and indexes 5 to 7 are X values 0 to 2 of graficoSlipCorte.
	 */
	private TxtInt[] txtSlip;
	private TxtDouble[] txtRetardo;
	private TxtInt[] txtCorte;
	private GraficoXY graficoVelocDestrac;
	private GraficoXY graficoSlipRetardo;
	private GraficoXY graficoSlipCorte;
	/**
	 * Set after the first eventoCarregar so adicionarEventoAtualizacaoValores runs on the first
	 * load only.
	 */
	private boolean eventosAdicionadosControles = false;

	public OpcaoRedeCan_PowerGrip_PowerTraction_SetupPorVelocidade() {
		super(
				R.get("powergrip.op.powertraction.setup.caminho"),
				R.get("powergrip.op.powertraction.setup.title.porvelocidade"),
				ItemOpcaoCor.VERDE
		);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// The arrays are sized before any panel is built, because the field factories store into
		// them by index and the chart factories take their lengths as point counts. The release
		// array takes the speed length so each breakpoint has one release value.
		txtVelocidade = new TxtVelocidade[6];
		txtDestracionamento = new TxtInt[txtVelocidade.length];
		txtSlip = new TxtInt[8];
		txtRetardo = new TxtDouble[5];
		txtCorte = new TxtInt[3];
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"pref, 10dlu, pref",  //colunas
						"top:pref"            //linhas
				)
		);
		// The data panel is built first, so every field array is filled before the charts read
		// values; the focus listeners reach the chart fields only when a focus event fires, after
		// both exist.
		builder.append(criarPanelDados());
		builder.append(criarPanelGraficos());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref")
		);
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.velodestrac"));
		builder.append(criarPanelVelocidadeDestracionamento());
		builder.appendSeparator(R.get("powergrip.op.powertraction.setup.sep.parametroscontrole"));
		builder.append(criarPanelSlipRetardo());
		builder.append(criarPanelSlipCorte());
		return builder.getPanel();
	}

	private JPanel criarPanelGraficos() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"pref", 
						"5dlu, pref, 5dlu, pref"
				)
		);
		builder.nextRow();
		builder.append(criarPanelGraficoVelocidadeDestracionamento());
		builder.nextRow();
		builder.append(criarPanelGraficosSlip());
		return builder.getPanel();
	}

	private JPanel criarPanelGraficoVelocidadeDestracionamento() {
		// One chart point per speed breakpoint, with speed on X and release percentage on Y.
		graficoVelocDestrac = new GraficoXY(
				txtVelocidade.length,
				R.get("powergrip.op.powertraction.setup.velocidade") + " (km/h)",
				R.get("powergrip.op.powertraction.setup.destracionamento") + " (%)",
				"##0",
				"##0",
				false
		);
		JPanel panel = graficoVelocDestrac.getPanel();
		panel.setPreferredSize(new Dimension(500, 230));
		graficoVelocDestrac.setColorLine(new Color(46, 139, 87));
		graficoVelocDestrac.setIntervaloMakeXY(0.9, 0.9);
		// Seeds X with (i + 1) * 1000, giving 1000, 2000 … 6000, and Y with 0, so the points are
		// distinct until eventoCarregar loads the field values.
		for(int i = 0; i < txtVelocidade.length; i++) {
			graficoVelocDestrac.atualizarValorX(i, ((i + 1) * 1000));
			graficoVelocDestrac.atualizarValorY(i, 0);
		}
		return panel;
	}

	private JPanel criarPanelGraficosSlip() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 0dlu, pref")
		);
		builder.append(criarPanelGraficoSlipRetardo());
		builder.append(criarPanelGraficoSlipCorte());
		return builder.getPanel();
	}

	private JPanel criarPanelGraficoSlipRetardo() {
		// One point per retard field, so only slips 1 to 5 appear on this chart.
		graficoSlipRetardo = new GraficoXY(
				txtRetardo.length,
				"Slip (%)",
				"Retardo (ºAPMS)",
				"#0",
				"#0.00",
				false
		);
		JPanel panel = graficoSlipRetardo.getPanel();
		panel.setPreferredSize(new Dimension(330, 250));
		graficoSlipRetardo.setIntervaloMakeXY(0.9, 0.24);;
		graficoSlipRetardo.setarTamanhoFixoDomain(50);		
		graficoSlipRetardo.setColorLine(new Color(255, 140, 0));
		// Seeds five points at X 1000 to 5000 with Y 0, replaced later by eventoCarregar.
		for(int i = 0; i < txtRetardo.length; i++) {
			graficoSlipRetardo.atualizarValorX(i, ((i + 1) * 1000));
			graficoSlipRetardo.atualizarValorY(i, 0);
		}
		return panel;
	}

	private JPanel criarPanelGraficoSlipCorte() {
		graficoSlipCorte = new GraficoXY(
				txtCorte.length,
				"Slip (%)",
				"Corte (nível)",
				"' '#0",
				"#0",
				false
		);
		JPanel panel = graficoSlipCorte.getPanel();
		panel.setPreferredSize(new Dimension(200, 250));
		graficoSlipCorte.setIntervaloMakeXY(0.9, 0.24);;
		// The Y range is fixed from 0 to 10.5, just above the cut field maximum of 10.
		graficoSlipCorte.setIntevaloRange(0, 10.5);
		graficoSlipCorte.setarTamanhoFixoDomain(50);		
		graficoSlipCorte.iniciarDesdeZeroX(false);
		graficoSlipCorte.setColorLine(new Color(178, 34, 34));
		// Seeds three points at X 1000 to 3000, replaced by slips 6 to 8 on load.
		for(int i = 0; i < txtCorte.length; i++) {
			graficoSlipCorte.atualizarValorX(i, ((i + 1) * 1000));
			graficoSlipCorte.atualizarValorY(i, 0);
		}
		return panel;
	}

	private JPanel criarPanelVelocidadeDestracionamento() {
		DefaultFormBuilder builderVelocidade = new DefaultFormBuilder(
				new FormLayout("fill:pref:grow")
		);
		builderVelocidade
		.appendTitle(R.get("powergrip.op.powertraction.setup.velocidade"))
		.setHorizontalAlignment(SwingConstants.CENTER);
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"right:60dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref" //colunas
				)
		);
		// Header row: the label column is skipped, the speed title spans the field, gap and unit
		// columns, and the release title sits over the release field.
		builder.nextColumn();
		builder.append(builderVelocidade.getPanel(), 3);
		builder.nextColumn();
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.libera"))
		.setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		// The first row uses the ate label key, the last the acimade key and the middle rows the
		// em key, each followed by #pos.
		for(int pos = 1; pos <= 6; pos++) {
			String label;
			if(pos == 1) {
				label = R.get("powergrip.op.powertraction.setup.ate");
			}
			else if(pos == 6) {
				label = R.get("powergrip.op.powertraction.setup.acimade");
			}
			else {
				label = R.get("powergrip.op.powertraction.setup.em");
			}
			builder.append(label + " #" + pos);
			builder.append(criarCampoVelocidade(pos), new JLabel("km/h"));
			builder.append(criarCampoDestracionamento(pos), new JLabel("%"));
		}
		return builder.getPanel();
	}

	private TxtInt criarCampoVelocidade(final int pos) {
		// The bounds leave room for strict ordering. Pos 1 allows 10 to 400, pos 6 allows 15 to
		// 410, and pos 3 allows 12 to 404. At the low end each slot can sit one above the previous
		// slot; at the high end it can sit two below the next, matching the cascade steps.
		int limiteInferior = 10 + (pos - 1);
		int limiteSuperior = 410 - ((6 - pos) * 2); 
		TxtVelocidade txt = new TxtVelocidade();
		txt.minMax(limiteInferior, limiteSuperior);
		// Index pos - 1 ties this box to entry pos - 1 of the speed map.
		txt.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_VELOCIDADE, pos - 1);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoVelocDestrac.marcarValorX(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				graficoVelocDestrac.removerMarcacao();
			}
		});
		// Stored by position so the triggers and the cascade can reach the neighbours.
		txtVelocidade[pos - 1] = txt;
		return txt;
	}

	/**
	 * Keeps speeds strictly increasing around the edited slot pos, which is 1-based. Example:
	 * speeds 20, 40, 60, 80, 100, 120, and slot 3 is set to 130. The lower slots 40 and 20 already
	 * fit. Going up, 80 becomes 132, 100 becomes 134 and 120 becomes 136, in steps of 2 because
	 * each previous value is at least 100.
	 */
	private void tratarAlteracaoValoresVelocidade(final int pos) {
		int valorAtual = txtVelocidade[pos-1].getValue();
		//atualiza os valores das velocidades inferiores
		int valorAnterior = valorAtual;
		// Walks down from the slot below the edit. Each value not below its upper neighbour is set
		// just under it: 2 less when that neighbour is above 100, otherwise 1 less.
		for(int i = pos - 2; i >= 0; i--) {			
			int valor = txtVelocidade[i].getValue();
			if(valor >= valorAnterior) {
				//Se o valor anterior é maior que 100, decrementa de 2 em 2
				int incremento = (valorAnterior > 100 ? 2 : 1); 
				valor = valorAnterior - incremento;
				try {
					// The trigger is off while setting, so the adjusted neighbour does not run its
					// own change handler; finally restores it even if setValue throws.
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					txtVelocidade[i].setValue(valor);
				} 
				finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);										
				}
			}
			// Carries the possibly adjusted value, so the next slot is compared against it and the
			// push ripples outward.
			valorAnterior = valor;
		}
		//atualiza os valores das velocidades superiores
		valorAnterior = valorAtual;
		for(int i = pos; i < txtVelocidade.length; i++) {
			int valor = txtVelocidade[i].getValue();
			if(valor <= valorAnterior) {
				//Se o valor anterior é maior ou igual a 100, incrementa de 2 em 2
				int incremento = (valorAnterior >= 100 ? 2 : 1); 
				valor = valorAnterior + incremento;
				try {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(false);
					txtVelocidade[i].setValue(valor);
				} 
				finally {
					txtVelocidade[i].setExecutarGatilhoAlteracaoValores(true);										
				}
			}
			valorAnterior = valor;
		}
		//Atualiza o grafico
		for(int i = txtVelocidade.length - 1; i >= pos; i--) {
			graficoVelocDestrac.atualizarValorX(i, txtVelocidade[i].getValue());
		}
		for(int i = 0; i < pos - 1; i++) {
			graficoVelocDestrac.atualizarValorX(i, txtVelocidade[i].getValue());
		}
	}

	/**
	 * Same ordering rule for slip thresholds, always in steps of 1. Example: slips 1, 3, 5, 7, 9,
	 * 11, 13, 15, and slot 2 is set to 9. Slot 1 stays. Going up, 5 becomes 10, 7 becomes 11, 9
	 * becomes 12, 11 becomes 13 and 13 becomes 14, while 15 already exceeds 14 and stays.
	 */
	private void tratarAlteracaoValoresSlip(final int pos) {
		int valorAtual = txtSlip[pos-1].getValue();
		//atualiza os valores dos slips inferiores
		int valorAnterior = valorAtual;
		for(int i = pos - 2; i >= 0; i--) {			
			int valor = txtSlip[i].getValue();
			if(valor >= valorAnterior) {
				valor = valorAnterior - 1;
				try {
					txtSlip[i].setExecutarGatilhoAlteracaoValores(false);
					txtSlip[i].setValue(valor);
				} 
				finally {
					txtSlip[i].setExecutarGatilhoAlteracaoValores(true);										
				}
			}
			valorAnterior = valor;
		}
		//atualiza os valores dos slips superiores
		valorAnterior = valorAtual;
		for(int i = pos; i < txtSlip.length; i++) {
			int valor = txtSlip[i].getValue();
			if(valor <= valorAnterior) {
				valor = valorAnterior + 1;
				try {
					txtSlip[i].setExecutarGatilhoAlteracaoValores(false);
					txtSlip[i].setValue(valor);
				} 
				finally {
					txtSlip[i].setExecutarGatilhoAlteracaoValores(true);										
				}
			}
			valorAnterior = valor;
		}
		//Atualiza os graficos
		for(int i = txtSlip.length - 1; i >= pos; i--) {
			// Slip indexes below 5 feed the retard chart; the rest feed the cut chart shifted by
			// 5, so slip index 6 is cut point 1.
			if(i < 5) {
				graficoSlipRetardo.atualizarValorX(i, txtSlip[i].getValue());	
			}
			else {
				graficoSlipCorte.atualizarValorX(i - 5, txtSlip[i].getValue());
			}
		}
		for(int i = 0; i < pos - 1; i++) {
			if(i < 5) {
				graficoSlipRetardo.atualizarValorX(i, txtSlip[i].getValue());	
			}
			else {
				graficoSlipCorte.atualizarValorX(i - 5, txtSlip[i].getValue());
			}
		}
	}

	/**
	 * Attaches one change trigger to every field of the five arrays; each trigger moves its chart
	 * point and, for speed and slip, may run the cascade.
	 */
	private void adicionarEventoAtualizacaoValores() {
		//Alteração da velocidade 
		for(int i = 0; i < txtVelocidade.length; i++) {
			final int pos = i + 1;
			txtVelocidade[i].setGatilhoAteracaoValor(() -> {
				int valor = txtVelocidade[pos - 1].getValue();
				// The cascade runs only when this field holds focus, so a value set while another
				// component is focused moves just its own chart point.
				boolean temFoco = (FocusManager.getCurrentManager().getFocusOwner() == txtVelocidade[pos - 1]);
				if(temFoco) {					
					tratarAlteracaoValoresVelocidade(pos);
				}
				//Marca o novo grafico
				graficoVelocDestrac.atualizarValorX(pos - 1, valor);
				if(temFoco) {
					graficoVelocDestrac.marcarValorX(pos - 1);
				}
			});
		}
		//Alteração do percentual de destracionamento 
		for(int i = 0; i < txtDestracionamento.length; i++) {
			final int pos = i + 1;
			txtDestracionamento[i].setGatilhoAteracaoValor(() -> {
				int valor = txtDestracionamento[pos - 1].getValue();
				graficoVelocDestrac.atualizarValorY(pos - 1, valor);
				if(FocusManager.getCurrentManager().getFocusOwner() == txtDestracionamento[pos - 1]) {
					graficoVelocDestrac.marcarValorY(pos - 1);
				}
			});
		}
		for(int i = 0; i < txtSlip.length; i++) {
			final int pos = i + 1;
			txtSlip[i].setGatilhoAteracaoValor(() -> {
				int valor = txtSlip[pos - 1].getValue();
				boolean temFoco = (FocusManager.getCurrentManager().getFocusOwner() == txtSlip[pos - 1]);
				if(temFoco) {
					tratarAlteracaoValoresSlip(pos);
				}
				//Marca o novo grafico
				if(pos <= 5) {
					graficoSlipRetardo.atualizarValorX(pos-1, valor);
				}
				else {
					graficoSlipCorte.atualizarValorX((pos-5)-1, valor);
				}
				if(temFoco) {
					if(pos <= 5) {
						graficoSlipRetardo.marcarValorX(pos - 1);
					}
					else {
						graficoSlipCorte.marcarValorX((pos - 5) - 1);
					}
				}
			});
		}
		for(int i = 0; i < txtRetardo.length; i++) {
			final int pos = i + 1;
			txtRetardo[i].setGatilhoAteracaoValor(() -> {
				double valor = txtRetardo[pos - 1].getValue();
				graficoSlipRetardo.atualizarValorY(pos - 1, valor);
				if(FocusManager.getCurrentManager().getFocusOwner() == txtRetardo[pos - 1]) {
					graficoSlipRetardo.marcarValorY(pos - 1);
				}
			});
		}
		for(int i = 0; i < txtCorte.length; i++) {
			final int pos = i + 1;
			txtCorte[i].setGatilhoAteracaoValor(() -> {
				int valor = txtCorte[pos - 1].getValue();
				graficoSlipCorte.atualizarValorY(pos - 1, valor);
				if(FocusManager.getCurrentManager().getFocusOwner() == txtCorte[pos - 1]) {
					graficoSlipCorte.marcarValorY(pos - 1);
				}
			});
		}
	}

	private TxtInt criarCampoDestracionamento(final int pos) {
		// Release accepts 0 to 255 in steps of 1 and maps to entry pos - 1 of the permite map.
		TxtInt txt = new TxtInt(3)
				.minMax(0, 255)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_PERMITE, pos - 1);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoVelocDestrac.marcarValorY(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				graficoVelocDestrac.removerMarcacao();
			}
		});
		txtDestracionamento[pos - 1] = txt;
		return txt;
	}

	private JPanel criarPanelSlipRetardo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"right:60dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref" //colunas
				)
		);
		builder.append("");
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.slip"))
		.setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.retardo"))
		.setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		for(int pos = 1; pos <= 5; pos++) {
			builder.append("#" + pos);
			builder.append(criarCampoSlip(pos), new JLabel("%"));
			builder.append(criarCampoRetardo(pos), new JLabel("ºAPMS"));
		}
		return builder.getPanel();
	}

	private TxtInt criarCampoSlip(final int pos) {
		// Pos 1 allows 1 to 248 and pos 8 allows 8 to 255, leaving one step per neighbour for the
		// slip cascade.
		int limiteInferior = 1 + (pos - 1);
		int limiteSuperior = 255 - (8 - pos); 
		TxtInt txt = new TxtInt(3)
				.minMax(limiteInferior, limiteSuperior)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_SLIP, pos - 1);
		// The focus highlight goes to whichever chart holds this slip position, using the same
		// split as the triggers.
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				if(pos <= 5) {
					graficoSlipRetardo.marcarValorX(pos - 1);	
				}
				else {
					graficoSlipCorte.marcarValorX((pos - 5) - 1);
				}
			}
			@Override
			public void focusLost(FocusEvent e) {
				if(pos <= 5) {
					graficoSlipRetardo.removerMarcacao();	
				}
				else {
					graficoSlipCorte.removerMarcacao();
				}
			}
		});;
		txtSlip[pos - 1] = txt;
		return txt;
	}

	private TxtDouble criarCampoRetardo(final int pos) {
		// Retard accepts 0 to 40 in steps of 0.25, shown with two decimals.
		TxtDouble txt = new TxtDouble(2, 2)
				.minMax(0.0, 40.0)
				.setIncrDescr(.25)
				.format("0.00")
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_RETARDO, pos - 1);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoSlipRetardo.marcarValorY(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				graficoSlipRetardo.removerMarcacao();
			}
		});;
		txtRetardo[pos - 1] = txt;
		return txt;
	}

	private JPanel criarPanelSlipCorte() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(
						"right:60dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref" //colunas
				)
		);
		builder.append("");
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.slip"))
		.setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle(R.get("powergrip.op.powertraction.setup.corte"))
		.setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		for(int pos = 1; pos <= 3; pos++) {
			// Rows are labelled #6 to #8 to continue slip numbering. The slip field at pos + 5
			// fills txtSlip[5..7] and map entries 5 to 7, while the cut field uses positions 1 to
			// 3.
			builder.append("#" + (pos + 5));
			builder.append(criarCampoSlip(pos + 5), new JLabel("%"));
			builder.append(criarCampoCorte(pos), new JLabel(R.get("powergrip.op.powertraction.setup.nivel")));
		}
		return builder.getPanel();
	}

	private TxtInt criarCampoCorte(final int pos) {
		// Cut accepts 0 to 10, which fits the cut chart's fixed Y range of 0 to 10.5.
		TxtInt txt = new TxtInt(2)
				.minMax(0, 10)
				.setIncrDescr(1)
				.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_MAPA_1_NIVEL_CORTE, pos - 1);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoSlipCorte.marcarValorY(pos - 1);
			}
			@Override
			public void focusLost(FocusEvent e) {
				graficoSlipCorte.removerMarcacao();
			}
		});
		txtCorte[pos - 1] = txt;
		return txt;
	}

	@Override
	public void eventoCarregar() {
		// Triggers are attached on the first load only; later loads skip straight to refreshing
		// the charts.
		if(!eventosAdicionadosControles) {
			adicionarEventoAtualizacaoValores();	
			eventosAdicionadosControles = true;
		}
		// All three charts are cleared, then refilled by the queued tasks below.
		graficoVelocDestrac.limparValoresGrafico();
		graficoSlipRetardo.limparValoresGrafico();
		graficoSlipCorte.limparValoresGrafico();
		// invokeLater runs each refill after the events already queued on the event dispatch
		// thread, so field values are read only once those events have run.
		SwingUtilities.invokeLater(() -> {
			for(int i = 0; i < txtVelocidade.length; i++) {
				graficoVelocDestrac.atualizarValorX(i, txtVelocidade[i].getValue());
				graficoVelocDestrac.atualizarValorY(i, txtDestracionamento[i].getValue());
			}
		});
		SwingUtilities.invokeLater(() -> {
			for(int i = 0; i < txtRetardo.length; i++) {
				// The retard chart takes X from slips 0 to 4 and Y from the five retard fields.
				graficoSlipRetardo.atualizarValorX(i, txtSlip[i].getValue());
				graficoSlipRetardo.atualizarValorY(i, txtRetardo[i].getValue());
			}
		});
		SwingUtilities.invokeLater(() -> {
			for(int i = 0; i < txtCorte.length; i++) {
				// The cut chart takes X from slips 5 to 7 and Y from the three cut fields.
				graficoSlipCorte.atualizarValorX(i, txtSlip[i+5].getValue());
				graficoSlipCorte.atualizarValorY(i, txtCorte[i].getValue());
			}
		});
	}

}
