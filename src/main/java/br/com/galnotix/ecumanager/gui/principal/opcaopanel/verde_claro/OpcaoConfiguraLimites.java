/*
 * Builds the light-green option panel for engine limits as ten titled blocks: RPM limiter, turbo
 * pressure, engine and intake-air temperature, maximum and minimum oil pressure, minimum fuel
 * pressure, full-load WOT, ignition advance and EGT. Each block has an enable check, an alert
 * check and bounded numeric or combo fields, each given a MapaEnum key through setCampoMapa.
 * criarPanelConteudo runs every criar method, and each method stores the control it creates in a
 * field, so the fields stay null until that content panel has been built. Change handlers
 * registered with setGatilhoAteracaoValor keep turbo release pressure at or below the cut pressure
 * and tick the oil alert when the oil shutdown combo reports value 1. tratarSondaPobre reads the
 * shared MotorMapa to choose between a narrowband mV field and a lambda field, both at build time
 * and again on eventoCarregar.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;

import javax.swing.JLabel;
import javax.swing.JPanel;

//TIPO LIMITADOR DE RPM (2 TIPOS):	- IGNIÇÃO: Limitador através da centelha.
//									- COMBUSTÍVEL + IGNIÇÃO: Limitador através do injetor + centelha.
public class OpcaoConfiguraLimites extends PanelOpcao {
	// MOTOR > LIMITES > ROTACAO MAXIMA DO MOTOR
	private CheckCampo chkRotacaoMaxMotor_Habilitado;
	/**
	 * Each block keeps its controls in fields like these so the tratar handlers can read and write
	 * them after construction, not only while the form is being assembled.
	 */
	private CheckCampo chkRotacaoMaxMotor_Alerta;
	private TxtInt txtRotacaoMaxMotor_CorteGiro;
	private ComboCampo cboRotacaoMaxMotor_CorteGiroPor;

	// MOTOR > LIMITES > PRESSÃO DO TURBO > CORTE
	private CheckCampo chkPressaoTurbo_Habilitado;
	private CheckCampo chkPressaoTurbo_Alerta;
	private TxtDouble txtPressaoTurbo_CorteAcimaDe;
	private TxtDouble txtPressaoTurbo_LiberaEm;

	// MOTOR > LIMITES > AVANÇO DA IGNIÇÃO MÁXIMO
	private CheckCampo chkAvançoIgnicao_Habilitado;
	private CheckCampo chkAvançoIgnicao_Alerta;
	private TxtDouble txtAvançoIgnicao_Avanco;

	// MOTOR > TEMPERATURA > TEMPERATURA MAXIMA DO MOTOR
	private CheckCampo chkTemperaturaMotor_Habilitado;
	private CheckCampo chkTemperaturaMotor_Alerta;
	private TxtInt txtTemperaturaMotor_CorteEm;
	private TxtInt txtTemperaturaMotor_LimitarRotacao;

	// MOTOR > TEMPERATURA > TEMPERATURA MAXIMA AR ADMISSÃO
	private CheckCampo chkTemperaturaAr_Habilitado;
	private CheckCampo chkTemperaturaAr_Alerta;
	private TxtInt txtTemperaturaAr_CorteEm;
	private TxtInt txtTemperaturaAr_LimitarRotacao;

	// MOTOR > LIMITES > PRESSAO MAXIMA OLEO
	private CheckCampo chkPressaoMaxOleo_Habilitado;
	private CheckCampo chkPressaoMaxOleo_Alerta;
	private TxtDouble txtPressaoMaxOleo_CorteEm;
	private TxtInt txtPressaoMaxOleo_MedicaoAcimaDe;

	// MOTOR > LIMITES > PRESSAO MINIMA OLEO
	private CheckCampo chkPressaoMinOleo_Habilitado;
	private CheckCampo chkPressaoMinOleo_Alerta;
	private TxtDouble txtPressaoMinOleo_MinimaMotorLigado;
	private TxtDouble txtPressaoMinOleo_CorteEm;
	private TxtInt txtPressaoMinOleo_MedicaoAcimaDe;
	/**
	 * Its change trigger runs tratarPressaoOleoMinDesligarMotor_AtivaAlerta, which may tick
	 * chkPressaoMinOleo_Alerta.
	 */
	private ComboCampo cboPressaoMinOleoApagarMotor;

	//MOTOR > LIMITES > MAXIMA POTENCIA - WOT
	private CheckCampo chkPlenaCargaWOT_Habilitado;
	private CheckCampo chkPlenaCargaWOT_Alerta;
	private TxtInt txtPlenaCargaWOT_TpsAcimaDe;
	private TxtInt txtPlenaCargaWOT_RotacaoAcimaDe;
	private TxtDouble txtPlenaCargaWOT_MapAcimaDe;
	/**
	 * Only one of this field and the wideband field below is visible at a time, as chosen by
	 * tratarSondaPobre.
	 */
	private TxtInt txtPlenaCargaWOT_SondaPobreNarrow;
	private TxtDouble txtPlenaCargaWOT_SondaPobreWideband;
	/**
	 * Unit label for the sonda row in the WOT block, created in criarPanelPlenaCargaWOT;
	 * tratarSondaPobre sets its text to mV or λ to match whichever sensor field is visible.
	 */
	private JLabel lblUnidadePlenaCargaWOT_SondaPobre;
	private TxtInt txtPlenaCargaWOT_TempoMaximoSondaPobre;
	
	//MOTOR > LIMITES > PROTEÇÃO PRESSÃO DE COMBUSTÍVEL
	private CheckCampo chkPressaoMinCombustivel_Habilitado;
	private CheckCampo chkPressaoMinCombustivel_Alerta;
	private TxtDouble txtPressaoMinCombustivel_PressaoInicial;
	private TxtDouble txtPressaoMinCombustivel_ParaCadaBarTurbo;
	private TxtInt txtPressaoMinCombustivel_MedicaoAcimaDe;
	
	//MOTOR > LIMITES > EGT MAXIMA DO MOTOR
	private CheckCampo chkEgtMax_Habilitado;
	private CheckCampo chkEgtMax_Alerta;
	private TxtInt txtEgtMax_CorteEm;
	private TxtInt txtEgtMax_LimitarRotacao;
		
	/**
	 * Column spec shared by every block: a fixed-width right-aligned label column, a gap, the
	 * field at its preferred width, a gap, and a growing column for the unit label. Rows that pass
	 * 3 as the column span stretch one control over the field, gap and unit columns.
	 */
	private final String LAYOUT_POSITION = "right:170, 4dlu, pref, 4dlu, pref:grow";

	public OpcaoConfiguraLimites() {
		// Hands the resource-bundle path, title and VERDE_CLARO colour to PanelOpcao; no controls
		// exist yet at this point, since they are only created inside criarPanelConteudo.
		super(R.get("op.verdeclaro.limites.caminho"), R.get("op.verdeclaro.limites.title"), ItemOpcaoCor.VERDE_CLARO);
	}

	/**
	 * Assembles the whole form, and as a side effect fills every control field. The tratar
	 * handlers and eventoCarregar dereference those fields, so they depend on this method having
	 * run first.
	 */
	@Override
	protected JPanel criarPanelConteudo() {
		// Two content columns of 255dlu and 190dlu with a 10dlu gap. Each append below takes the
		// next content column and skips the gap column, so blocks sit in pairs, left then right,
		// and the order of these calls decides which blocks share a row.
		FormLayout layout = new FormLayout("255dlu, 10dlu, 190dlu");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);

		// top:pref aligns paired blocks at their top edge, because blocks differ in height; for
		// example, the WOT block has seven input rows and the advance block three.
		builder.defaultRowSpec(RowSpec.decode("top:pref"));
		// Resulting rows: RPM limiter with turbo pressure, engine with intake-air temperature,
		// minimum with maximum oil pressure, minimum fuel pressure with WOT, and ignition advance
		// with EGT.
		builder.append(criarPanelRotacaoMaxMotor());
		builder.append(criarPanelPressaoTurbo());
		builder.append(criarPanelTemperaturaMaxMotor());
		builder.append(criarPanelTemperaturaMaxAr());
		
		builder.append(criarPanelPressaoMinOleo());
		builder.append(criarPanelPressaoMaxOleo());
		builder.append(criarPanelPressaoMinCombustivel());
		builder.append(criarPanelPlenaCargaWOT());
				
		builder.append(criarPanelAvancoIgnicao());
		builder.append(criarPanelEgtMax());	
		
		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	// MOTOR > LIMITADORES
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private JPanel criarPanelRotacaoMaxMotor() {
		// Each criar call below creates its control and assigns the matching field, so a block
		// must be built before anything reads its fields.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.rotacaomaxmotor"));
		// An empty label leaves the label column blank while the check spans the three remaining
		// columns.
		builder.append("", criarCheckRotacaoMaxMotor_Habilitado(), 3);
		builder.append("", criarCheckRotacaoMaxMotor_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.cortegiro"), criarCampoRotacaoMaxMotor_CorteGiro(), new JLabel("rpm"));
		// The combo goes in through a wrapper panel rather than directly, so it is not stretched
		// across the three spanned columns.
		builder.append(R.get("op.verdeclaro.limites.cortegiropor"), criarPanelComboCorteGiroPor(), 3);

		return builder.getPanel();
	}
	private JPanel criarPanelComboCorteGiroPor() {
		// left:pref keeps the combo at its preferred width and left-aligned inside the wide
		// spanned cell.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("left:pref"));
		builder.append(criarComboRotacaoMaxMotor_CorteGiroPor());
		return builder.getPanel();
	}

	private JPanel criarPanelPressaoTurbo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.pressaomaxturbo"));
		builder.append("", criarCheckPressaoTurbo_Habilitado(), 3);
		builder.append("", criarCheckPressaoTurbo_Alerta(), 3);
		// Cut and release are tied together by the triggers set in their creation methods, so
		// editing either one can change the other.
		builder.append(R.get("op.verdeclaro.limites.corteacimade"), criarCampoPressaoTurbo_CorteAcimaDe(), new JLabel("bar"));
		builder.append(R.get("op.verdeclaro.limites.liberaem"), criarCampoPressaoTurbo_LiberaEm(), new JLabel("bar"));

		return builder.getPanel();
	}

	private JPanel criarPanelAvancoIgnicao() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.avancomaxign"));
		builder.append("", criarCheckAvancoIgnicao_Habilitado(), 3);
		builder.append("", criarCheckAvancoIgnicao_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.avanco"), criarCampoAvancoIgnicao_Avanco(), new JLabel("ºAPMS"));

		return builder.getPanel();
	}

	// MOTOR > SEGURANÇA MOTOR
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private JPanel criarPanelTemperaturaMaxMotor() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.tempmaxmotor"));
		builder.append("", criarCheckTemperaturaMaxMotor_Habilitado(), 3);
		builder.append("", criarCheckTemperaturaMaxMotor_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.corteem"), criarCampoTemperaturaMaxMotor_CorteEm(), new JLabel("ºC"));
		builder.append(R.get("op.verdeclaro.limites.liberarotacao"), criarCampoTemperaturaMaxMotor_LimitarRotacao(), new JLabel("rpm"));

		return builder.getPanel();
	}

	private JPanel criarPanelTemperaturaMaxAr() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.tempmaxar"));
		builder.append("", criarCheckTemperaturaMaxAr_Habilitado(), 3);
		builder.append("", criarCheckTemperaturaMaxAr_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.corteem"), criarCampoTemperaturaMaxAr_CorteEm(), new JLabel("ºC"));
		builder.append(R.get("op.verdeclaro.limites.liberarotacao"), criarCampoTemperaturaMaxAr_LimitarRotacao(), new JLabel("rpm"));

		return builder.getPanel();
	}

	private JPanel criarPanelPressaoMaxOleo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.pressaomaxoelo"));
		builder.append("", criarCheckPressaoMaxOleo_Habilitado(), 3);
		builder.append("", criarCheckPressaoMaxOleo_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.corteem"), criarCampoPressaoMaxOleo_CorteEm(), new JLabel("bar"));
		// The rpm row uses the same 100–10000 bounds as the minimum-oil and minimum-fuel
		// measurement rows.
		builder.append(R.get("op.verdeclaro.limites.medicaoacimade"), criarCampoPressaoMaxOleo_MedicaoAcimaDe(), new JLabel("rpm"));

		return builder.getPanel();
	}
	
	private JPanel criarPanelPressaoMinOleo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.pressaominoleo"));
		builder.append("", criarCheckPressaoMinOleo_Habilitado(), 3);
		builder.append("", criarCheckPressaoMinOleo_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.minimamotorligado"), criarCampoPressaoMinOleo_MinimaMotorLigado(), new JLabel("bar"));
		builder.append(R.get("op.verdeclaro.limites.corteem"), criarCampoPressaoMinOleo_CorteEm(), new JLabel("bar"));
		builder.append(R.get("op.verdeclaro.limites.medicaoacimade"), criarCampoPressaoMinOleo_MedicaoAcimaDe(), new JLabel("rpm"));
		// The combo row has no unit label, so the combo occupies the field column alone.
		builder.append(R.get("op.verdeclaro.limites.apagarmotor"), criarComboPressaoMinOleo_ApagarMotor());

		return builder.getPanel();
	}

	private JPanel criarPanelPlenaCargaWOT() {
		// Created first because criarPanelPlenaCargaWOT_SondaPobre is evaluated as an argument of
		// the sonda row below. It calls tratarSondaPobre, which sets this label's text, so a null
		// field at that moment would throw NullPointerException. The same label object is then
		// placed as that row's unit.
		lblUnidadePlenaCargaWOT_SondaPobre = new JLabel();
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));
		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.plenacarga"));
		builder.append("", criarCheckPlenaCargaWOT_Habilitado(), 3);
		builder.append("", criarCheckPlenaCargaWOT_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.tpsacimade"), criarCampoPlenaCargaWOT_TpsAcimaDe(), new JLabel("%"));
		builder.append(R.get("op.verdeclaro.limites.rotacaoacimade"), criarCampoPlenaCargaWOT_RotacaoAcimaDe(), new JLabel("rpm"));
		builder.append(R.get("op.verdeclaro.limites.mapacimade"), criarCampoPlenaCargaWOT_MapAcimaDe(), new JLabel("bar"));
		builder.append(R.get("op.verdeclaro.limites.sondapobre"), criarPanelPlenaCargaWOT_SondaPobre(), lblUnidadePlenaCargaWOT_SondaPobre);
		builder.append(R.get("op.verdeclaro.limites.tempomaxsondapobre"), criarCampoPlenaCargaWOT_TempoMaximoSondaPobre(), new JLabel("ms"));

		return builder.getPanel();
	}

	private JPanel criarPanelPressaoMinCombustivel() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.pressaomincomb"));
		builder.append("", criarCheckPressaoMinCombustivel_Habilitado(), 3);
		builder.append("", criarCheckPressaoMinCombustivel_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.pressaoinicial"), criarCampoPressaoMinCombustivel_PressaoInicial(), new JLabel("bar"));
		builder.append(R.get("op.verdeclaro.limites.paracadabarturbo"), criarCampoPressaoMinCombustivel_ParaCadaBarTurbo(), new JLabel("bar"));
		// A title row spanning the three right-hand columns, placed between the boost-increment
		// field and the rpm field; its text comes from the resource key as given.
		builder.append("", criarPanelTitulo(R.get("op.verdeclaro.limites.protecaoacima-0.10bar")), 3);
		builder.append(R.get("op.verdeclaro.limites.medicaoacimade"), criarCampoPressaoMinCombustivel_MedicaoAcimaDe(),  new JLabel("rpm"));

		return builder.getPanel();
	}

	private JPanel criarPanelEgtMax() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(LAYOUT_POSITION));

		builder.appendSeparator(R.get("op.verdeclaro.limites.sep.egtmax"));
		builder.append("", criarCheckEgtMax_Habilitado(), 3);
		builder.append("", criarCheckEgtMax_Alerta(), 3);
		builder.append(R.get("op.verdeclaro.limites.corteem"), criarCampoEgtMax_CorteEm(), new JLabel("ºC"));
		builder.append(R.get("op.verdeclaro.limites.liberarotacao"), criarCampoEgtMax_LimitarRotacao(), new JLabel("rpm"));

		return builder.getPanel();
	}
	
	private JPanel criarPanelTitulo(String texto) {
		// fill:pref:grow lets the title stretch across the full width that its row spans.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		builder.appendTitle(texto);
		return builder.getPanel();
	}

	// MOTOR > ROTAÇÃO MÁXIMA MOTOR
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckRotacaoMaxMotor_Habilitado() {
		// Every block's enable and alert checks follow this pattern: the shared ativado or alerta
		// text plus a block-specific MapaEnum flag key.
		chkRotacaoMaxMotor_Habilitado = new CheckCampo();
		chkRotacaoMaxMotor_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkRotacaoMaxMotor_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_RPM_LIG_DESLIG);
		return chkRotacaoMaxMotor_Habilitado;
	}

	private CheckCampo criarCheckRotacaoMaxMotor_Alerta() {
		chkRotacaoMaxMotor_Alerta = new CheckCampo();
		chkRotacaoMaxMotor_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkRotacaoMaxMotor_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_RPM);
		return chkRotacaoMaxMotor_Alerta;
	}

	private TxtInt criarCampoRotacaoMaxMotor_CorteGiro() {
		// Bounded to 1000–16000 with setIncrDescr(100). The EGT rpm field uses the same bounds,
		// while the two temperature rpm fields stop at 5000.
		txtRotacaoMaxMotor_CorteGiro = new TxtInt(5).minMax(1000, 16000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_RPM_CORTE);
		return txtRotacaoMaxMotor_CorteGiro;
	}

	private ComboCampo criarComboRotacaoMaxMotor_CorteGiroPor() {
		cboRotacaoMaxMotor_CorteGiroPor = new ComboCampo();
		// The first option is the ignition-only text and the second is the ignition-plus-fuel text
		// described in the class header; reordering them would pair each text with a different
		// selection under B2_LIMITADOR_RPM_TIPO.
		cboRotacaoMaxMotor_CorteGiroPor.setModel(new ComboCampoModel(R.get("op.verdeclaro.limites.cortegiropor.ignicao"), R.get("op.verdeclaro.limites.cortegiropor.ignicaocombust")));
		cboRotacaoMaxMotor_CorteGiroPor.setCampoMapa(MapaEnum.B2_LIMITADOR_RPM_TIPO);
		return cboRotacaoMaxMotor_CorteGiroPor;
	}

	// PAINEL > PRESSÃO MÁXIMA TURBO
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckPressaoTurbo_Habilitado() {
		chkPressaoTurbo_Habilitado = new CheckCampo();
		chkPressaoTurbo_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkPressaoTurbo_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_MAP_LIG_DESIG);
		return chkPressaoTurbo_Habilitado;
	}

	private CheckCampo criarCheckPressaoTurbo_Alerta() {
		chkPressaoTurbo_Alerta = new CheckCampo();
		chkPressaoTurbo_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkPressaoTurbo_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_MAP);
		return chkPressaoTurbo_Alerta;
	}

	private TxtDouble criarCampoPressaoTurbo_CorteAcimaDe() {
		// The cut range is 0.1–5.5 bar while release may go down to 0, so a valid release exists
		// for every cut. Changing the cut runs tratarPressaoTurbo_LiberaEm, which pulls release
		// down to the new cut when needed.
		txtPressaoTurbo_CorteAcimaDe = new TxtDouble(1, 2).minMax(0.1, 5.5).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_MAP_CORTE);
		txtPressaoTurbo_CorteAcimaDe.setGatilhoAteracaoValor(new Runnable() {
			@Override
			public void run() {
				tratarPressaoTurbo_LiberaEm();
			}
		});
		return txtPressaoTurbo_CorteAcimaDe;
	}

	private TxtDouble criarCampoPressaoTurbo_LiberaEm() {
		// Changing release runs tratarPressaoTurbo_CorteAcimaDe, which raises the cut to meet it.
		// Together the two handlers keep release at or below cut, whichever field was edited last.
		txtPressaoTurbo_LiberaEm = new TxtDouble(1, 2).minMax(0, 5.5).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_MAP_LIBERA);
		txtPressaoTurbo_LiberaEm.setGatilhoAteracaoValor(new Runnable() {
			@Override
			public void run() {
				tratarPressaoTurbo_CorteAcimaDe();
			}
		});
		return txtPressaoTurbo_LiberaEm;
	}

	// PAINEL > AVANÇO MÁXIMO DA IGNIÇÃO
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckAvancoIgnicao_Habilitado() {
		chkAvançoIgnicao_Habilitado = new CheckCampo();
		chkAvançoIgnicao_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkAvançoIgnicao_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_PONTO_IGN_LIG_DESLIG);
		return chkAvançoIgnicao_Habilitado;
	}

	private CheckCampo criarCheckAvancoIgnicao_Alerta() {
		chkAvançoIgnicao_Alerta = new CheckCampo();
		chkAvançoIgnicao_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkAvançoIgnicao_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_PONTO_IGN);
		return chkAvançoIgnicao_Alerta;
	}

	private TxtDouble criarCampoAvancoIgnicao_Avanco() {
		// Range -15 to 48.75 with setIncrDescr(0.25), a span of 63.75 degrees, which is 255
		// increments of 0.25.
		txtAvançoIgnicao_Avanco = new TxtDouble(2, 2).minMax(-15f, 48.75f).setIncrDescr(0.25).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_PONTO_IGN_MAX);
		return txtAvançoIgnicao_Avanco;
	}

	// PAINEL > TEMPERATURA MÁXIMA MOTOR
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckTemperaturaMaxMotor_Habilitado() {
		chkTemperaturaMotor_Habilitado = new CheckCampo();
		chkTemperaturaMotor_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkTemperaturaMotor_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_TEMP_LIG_DESLIG);
		return chkTemperaturaMotor_Habilitado;
	}

	private CheckCampo criarCheckTemperaturaMaxMotor_Alerta() {
		chkTemperaturaMotor_Alerta = new CheckCampo();
		chkTemperaturaMotor_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkTemperaturaMotor_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_TEMP);
		return chkTemperaturaMotor_Alerta;
	}

	private TxtInt criarCampoTemperaturaMaxMotor_CorteEm() {
		// Cut temperature is bounded to 70–130 ºC in steps of 1, with no format pattern set.
		txtTemperaturaMotor_CorteEm = new TxtInt(3).minMax(70, 130).setIncrDescr(1).setCampoMapa(MapaEnum.B2_LIMITADOR_TEMP_MOTOR_CORTE);
		return txtTemperaturaMotor_CorteEm;
	}

	private TxtInt criarCampoTemperaturaMaxMotor_LimitarRotacao() {
		// 100–5000 rpm in steps of 100, the same bounds as the intake-air block.
		txtTemperaturaMotor_LimitarRotacao = new TxtInt(4).minMax(100, 5000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_TEMP_MOTOR_RPM);
		return txtTemperaturaMotor_LimitarRotacao;
	}

	// PAINEL > TEMPERATURA MÁXIMA DO AR
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckTemperaturaMaxAr_Habilitado() {
		chkTemperaturaAr_Habilitado = new CheckCampo();
		chkTemperaturaAr_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkTemperaturaAr_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_TEMP_AR_LIG_DESLIG);
		return chkTemperaturaAr_Habilitado;
	}

	private CheckCampo criarCheckTemperaturaMaxAr_Alerta() {
		chkTemperaturaAr_Alerta = new CheckCampo();
		chkTemperaturaAr_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkTemperaturaAr_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_TEMP_AR);
		return chkTemperaturaAr_Alerta;
	}

	private TxtInt criarCampoTemperaturaMaxAr_CorteEm() {
		// The air cut range of 30–180 ºC is wider than the engine block's 70–130.
		txtTemperaturaAr_CorteEm = new TxtInt(3).minMax(30, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B2_LIMITADOR_TEMP_AR_CORTE);
		return txtTemperaturaAr_CorteEm;
	}

	private TxtInt criarCampoTemperaturaMaxAr_LimitarRotacao() {
		txtTemperaturaAr_LimitarRotacao = new TxtInt(4).minMax(100, 5000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_TEMP_AR_RPM);
		return txtTemperaturaAr_LimitarRotacao;
	}

	// PAINEL > PRESSAO MÁXIMA DO ÓLEO
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckPressaoMaxOleo_Habilitado() {
		chkPressaoMaxOleo_Habilitado = new CheckCampo();
		chkPressaoMaxOleo_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkPressaoMaxOleo_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MAX_LIG_DESLIG);
		return chkPressaoMaxOleo_Habilitado;
	}

	private CheckCampo criarCheckPressaoMaxOleo_Alerta() {
		chkPressaoMaxOleo_Alerta = new CheckCampo();
		chkPressaoMaxOleo_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkPressaoMaxOleo_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_OLEO_MAX);
		return chkPressaoMaxOleo_Alerta;
	}
	
	private TxtDouble criarCampoPressaoMaxOleo_CorteEm() {
		// 1–9.8 bar with a two-decimal pattern, so a value of 4.5 is formatted as 4.50.
		txtPressaoMaxOleo_CorteEm = new TxtDouble(1, 2).minMax(1, 9.8).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_OLEO_MAX_CORTE);
		return txtPressaoMaxOleo_CorteEm;
	}

	private TxtInt criarCampoPressaoMaxOleo_MedicaoAcimaDe() {
		txtPressaoMaxOleo_MedicaoAcimaDe = new TxtInt(5).minMax(100, 10000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_OLEO_MAX_RPM);
		return txtPressaoMaxOleo_MedicaoAcimaDe;
	}
	
	// PAINEL > PRESSAO MÍNIMA DO ÓLEO
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckPressaoMinOleo_Habilitado() {
		chkPressaoMinOleo_Habilitado = new CheckCampo();
		chkPressaoMinOleo_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkPressaoMinOleo_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MIN_LIG_DESLIG);
		return chkPressaoMinOleo_Habilitado;
	}

	private CheckCampo criarCheckPressaoMinOleo_Alerta() {
		chkPressaoMinOleo_Alerta = new CheckCampo();
		chkPressaoMinOleo_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkPressaoMinOleo_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_OLEO_MIN);
		return chkPressaoMinOleo_Alerta;
	}

	private TxtDouble criarCampoPressaoMinOleo_MinimaMotorLigado() {
		// Both minimum-oil pressures share the 0.1–8.0 bar bounds, and no handler here orders one
		// against the other as the turbo pair does.
		txtPressaoMinOleo_MinimaMotorLigado = new TxtDouble(1, 2).minMax(0.1, 8.0).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_OLEO_MIN_MOTOR_LIGADO);
		return txtPressaoMinOleo_MinimaMotorLigado;
	}
	
	private TxtDouble criarCampoPressaoMinOleo_CorteEm() {
		txtPressaoMinOleo_CorteEm = new TxtDouble(1, 2).minMax(0.1, 8.0).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_OLEO_MIN_CORTE);
		return txtPressaoMinOleo_CorteEm;
	}

	private TxtInt criarCampoPressaoMinOleo_MedicaoAcimaDe() {
		txtPressaoMinOleo_MedicaoAcimaDe = new TxtInt(5).minMax(100, 10000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_OLEO_MIN_RPM);
		return txtPressaoMinOleo_MedicaoAcimaDe;
	}

	private ComboCampo criarComboPressaoMinOleo_ApagarMotor() {
		cboPressaoMinOleoApagarMotor = new ComboCampo();
		// Literal option texts rather than resource keys: Não comes first and Sim second.
		// tratarPressaoOleoMinDesligarMotor_AtivaAlerta acts only when the combo's value is 1.
		cboPressaoMinOleoApagarMotor.setModel(new ComboCampoModel("Não","Sim"));
		cboPressaoMinOleoApagarMotor.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_OLEO_MIN_APAGA_MOTOR);
		// Method-reference form of the same Runnable trigger that the turbo fields register as
		// anonymous classes.
		cboPressaoMinOleoApagarMotor.setGatilhoAteracaoValor(this::tratarPressaoOleoMinDesligarMotor_AtivaAlerta);
		return cboPressaoMinOleoApagarMotor;
	}

	// PAINEL > MÁXIMA POTÊNCIA (WOT)
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckPlenaCargaWOT_Habilitado() {
		chkPlenaCargaWOT_Habilitado = new CheckCampo();
		chkPlenaCargaWOT_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkPlenaCargaWOT_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_WOT_LIG_DESLIG);
		return chkPlenaCargaWOT_Habilitado;
	}

	private CheckCampo criarCheckPlenaCargaWOT_Alerta() {
		chkPlenaCargaWOT_Alerta = new CheckCampo();
		chkPlenaCargaWOT_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkPlenaCargaWOT_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_WOT);
		return chkPlenaCargaWOT_Alerta;
	}

	private TxtInt criarCampoPlenaCargaWOT_TpsAcimaDe() {
		// TPS threshold of 0–90 %, in steps of 1.
		txtPlenaCargaWOT_TpsAcimaDe = new TxtInt(2).minMax(0, 90).setIncrDescr(1).setCampoMapa(MapaEnum.B2_LIMITADOR_WOT_TPS_MIN);
		return txtPlenaCargaWOT_TpsAcimaDe;
	}

	private TxtInt criarCampoPlenaCargaWOT_RotacaoAcimaDe() {
		// 1500–14000 rpm in steps of 100.
		txtPlenaCargaWOT_RotacaoAcimaDe = new TxtInt(5).minMax(1500, 14000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_WOT_RPM_MIN);
		return txtPlenaCargaWOT_RotacaoAcimaDe;
	}
	
	private TxtDouble criarCampoPlenaCargaWOT_MapAcimaDe() {
		// The MAP threshold may be negative, from -0.8 up to 6.0 bar.
		txtPlenaCargaWOT_MapAcimaDe = new TxtDouble(1, 2).minMax(-0.8, 6.0).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_WOT_MAP_MIN);
		return txtPlenaCargaWOT_MapAcimaDe;
	}
	
	private JPanel criarPanelPlenaCargaWOT_SondaPobre() {
		CellConstraints cc = new CellConstraints();
		// Two pref columns place both sensor fields side by side within the single sonda cell of
		// the WOT block; tratarSondaPobre then hides one of them.
		FormLayout layout = new FormLayout("pref, pref", "pref");

		JPanel panelObjetivo = new JPanel(layout);
		panelObjetivo.add(criarCampoPlenaCargaWOT_SondaPobreNarrow(), cc.xy(1, 1));
		panelObjetivo.add(criarCampoObjetivoFrioWide(), cc.xy(2, 1));
		
		// Runs here so the right field and unit are set as soon as the block exists. It needs both
		// sensor fields and the unit label to be non-null, so it must follow the two adds above.
		tratarSondaPobre();
		
		return panelObjetivo;
	}

	private TxtInt criarCampoPlenaCargaWOT_SondaPobreNarrow() {
		// Narrow threshold of 400–1200 in steps of 5, paired with the mV unit.
		txtPlenaCargaWOT_SondaPobreNarrow = new TxtInt(4).minMax(400, 1200).setIncrDescr(5).setCampoMapa(MapaEnum.B2_LIMITADOR_WOT_SONDA_NARROW);
		return txtPlenaCargaWOT_SondaPobreNarrow;
	}

	private TxtDouble criarCampoObjetivoFrioWide() {
		// Wideband threshold of 0.59–1.00 in steps of 0.01, paired with the λ unit; unlike its
		// neighbours, no format pattern is set.
		txtPlenaCargaWOT_SondaPobreWideband = new TxtDouble(1, 2).minMax(0.59, 1.00).setIncrDescr(0.01).setCampoMapa(MapaEnum.B2_LIMITADOR_WOT_SONDA_WIDE);
		return txtPlenaCargaWOT_SondaPobreWideband;
	}

	private TxtInt criarCampoPlenaCargaWOT_TempoMaximoSondaPobre() {
		// Duration of 50–2000 ms in steps of 50.
		txtPlenaCargaWOT_TempoMaximoSondaPobre = new TxtInt(4).minMax(50, 2000).setIncrDescr(50).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_WOT_TEMPO);
		return txtPlenaCargaWOT_TempoMaximoSondaPobre;
	}


	// PAINEL > PRESSÃO MÍNIMA DE COMBUSTÍVEL
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private CheckCampo criarCheckPressaoMinCombustivel_Habilitado() {
		chkPressaoMinCombustivel_Habilitado = new CheckCampo();
		chkPressaoMinCombustivel_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkPressaoMinCombustivel_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_COMB_MIN_LIG_DESLIG);
		return chkPressaoMinCombustivel_Habilitado;
	}

	private CheckCampo criarCheckPressaoMinCombustivel_Alerta() {
		chkPressaoMinCombustivel_Alerta = new CheckCampo();
		chkPressaoMinCombustivel_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkPressaoMinCombustivel_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_COMB_MIN);
		return chkPressaoMinCombustivel_Alerta;
	}
	
	private TxtDouble criarCampoPressaoMinCombustivel_PressaoInicial() {
		// Initial pressure of 0.1–8.0 bar.
		txtPressaoMinCombustivel_PressaoInicial = new TxtDouble(1, 2).minMax(0.1, 8.0).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B2_LIMITADOR_COMB_INICIAL);
		return txtPressaoMinCombustivel_PressaoInicial;
	}
	
	private TxtDouble criarCampoPressaoMinCombustivel_ParaCadaBarTurbo() {
		// Per-bar-of-boost increment of 0.1–9.5 bar; among the fields in this class, only this one
		// calls fixedSignal().
		txtPressaoMinCombustivel_ParaCadaBarTurbo = new TxtDouble(1, 2).minMax(0.1, 9.5).setIncrDescr(0.1).format("0.00").fixedSignal().setCampoMapa(MapaEnum.B2_LIMITADOR_COMB_MIN_INCREMENTO);
		return txtPressaoMinCombustivel_ParaCadaBarTurbo;
	}
	
	private TxtInt criarCampoPressaoMinCombustivel_MedicaoAcimaDe() {
		txtPressaoMinCombustivel_MedicaoAcimaDe = new TxtInt(5).minMax(100, 10000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_COMB_MIN_RPM);
		return txtPressaoMinCombustivel_MedicaoAcimaDe;
	}
	
	
	
	
	// OUTROS
	// --------------------------------------------------------------------------------------------------------------------------------------------------
	private void tratarPressaoTurbo_LiberaEm() {
		// Reads both fields at call time, so the clamp uses the value just entered in the cut
		// field.
		double pressaoCorteAcimaDe = txtPressaoTurbo_CorteAcimaDe.getValue();
		double pressaoLiberaEm = txtPressaoTurbo_LiberaEm.getValue();
		// Takes the smaller of the two. With cut 1.50 and release 2.00, release becomes 1.50; with
		// release 1.20, it stays 1.20; equal values pass through unchanged.
		pressaoLiberaEm = (pressaoCorteAcimaDe < pressaoLiberaEm) ? pressaoCorteAcimaDe : pressaoLiberaEm;
		
		// Written back even when the value did not change.
		txtPressaoTurbo_LiberaEm.setValue(pressaoLiberaEm);
	}

	private void tratarPressaoTurbo_CorteAcimaDe() {
		double pressaoCorteAcimaDe = txtPressaoTurbo_CorteAcimaDe.getValue();
		double pressaoLiberaEm = txtPressaoTurbo_LiberaEm.getValue();
		// The opposite clamp. Cut 1.00 with release 1.30 raises cut to 1.30, while cut 1.50 with
		// release 1.30 is left as it is. The raised cut stays within its own 5.5 bar bound because
		// release is also capped at 5.5.
		pressaoCorteAcimaDe = (pressaoCorteAcimaDe < pressaoLiberaEm) ? pressaoLiberaEm : pressaoCorteAcimaDe;
				
		txtPressaoTurbo_CorteAcimaDe.setValue(pressaoCorteAcimaDe);
	}
	
	// Campo narrow (mV) só aparece com sonda narrow analógica na entrada 4 e nenhuma wideband instalada; senão usa lambda
	private void tratarSondaPobre() {
		// Uses the shared MotorMapa instance, so the result reflects the configuration present
		// when this runs, not when the panel was first built.
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The stored input-4 number is cast to int and used as an ordinal into
		// EntradaEnum.values(). A number outside the enum's range throws
		// ArrayIndexOutOfBoundsException, and reordering the EntradaEnum constants changes which
		// input type is matched.
		EntradaEnum entrada4FioAmareloPreto = EntradaEnum.values()[(int) motorMapa.get(MapaEnum.B2_ENTRADAS_4)];
		int qtdSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		
		String unidade;
		boolean narrowVisivel;
		// Both conditions must hold: input 4 set to E_SONDA_NARROW_ANALOG and an installed count
		// of exactly 0. For example, a narrow sensor on input 4 with a count of 1 still selects
		// lambda.
		if (entrada4FioAmareloPreto == EntradaEnum.E_SONDA_NARROW_ANALOG && qtdSondaInstalada == 0) {
			unidade = "mV";
			narrowVisivel = true;
		} else {
			unidade = "λ";
			narrowVisivel = false;
		}
		// After each call exactly one of the two sensor fields is visible, and the unit label
		// shown beside them matches it.
		txtPlenaCargaWOT_SondaPobreNarrow.setVisible(narrowVisivel);
		txtPlenaCargaWOT_SondaPobreWideband.setVisible(!narrowVisivel);
		lblUnidadePlenaCargaWOT_SondaPobre.setText(unidade);
	}

	private CheckCampo criarCheckEgtMax_Habilitado() {
		chkEgtMax_Habilitado = new CheckCampo();
		chkEgtMax_Habilitado.setText(R.get("op.verdeclaro.limites.ativado"));
		chkEgtMax_Habilitado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_EGT_MAX_LIG_DESLIG);
		return chkEgtMax_Habilitado;
	}

	private CheckCampo criarCheckEgtMax_Alerta() {
		chkEgtMax_Alerta = new CheckCampo();
		chkEgtMax_Alerta.setText(R.get("op.verdeclaro.limites.alerta"));
		chkEgtMax_Alerta.setCampoMapa(MapaEnum.B2_FLAG_ALERTA_LIMITADOR_EGT_MAX);
		return chkEgtMax_Alerta;
	}
	
	private TxtInt criarCampoEgtMax_CorteEm() {
		// EGT cut of 50–1000 ºC in steps of 10, with thousands grouping in the pattern.
		txtEgtMax_CorteEm = new TxtInt(4).minMax(50, 1000).setIncrDescr(10).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_EGT_MAX_CORTE);
		return txtEgtMax_CorteEm;
	}

	private TxtInt criarCampoEgtMax_LimitarRotacao() {
		// Limit rpm of 1000–16000 in steps of 100, the same bounds as the RPM limiter cut.
		txtTemperaturaAr_LimitarRotacao = new TxtInt(5).minMax(1000, 16000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B2_LIMITADOR_EGT_MAX_RPM);
		return txtTemperaturaAr_LimitarRotacao;
	}

	// Desligar o motor por pressão mínima de óleo força o alerta
	private void tratarPressaoOleoMinDesligarMotor_AtivaAlerta() {
		// Only ever sets the alert and never clears it, so switching the combo back to 0 leaves
		// the alert check as it was.
		if (cboPressaoMinOleoApagarMotor.getValue() == 1) {
			chkPressaoMinOleo_Alerta.setSelected(true);
		}
	}

	/**
	 * Re-evaluates the sensor choice whenever the base class fires this load event, because the
	 * input-4 setting or the installed count in MotorMapa may have changed since the panel was
	 * built. It dereferences the sensor fields, so criarPanelConteudo must already have run.
	 */
	@Override
	public void eventoCarregar() {
		tratarSondaPobre();
	}	
}
