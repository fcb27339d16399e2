/*
 * Builds the datalogger options panel, where the user sets when logging starts and stops
 * automatically and how many samples per second are recorded. The content panel places a form of
 * checkboxes and numeric fields in the left column and an info note in the right column. Each
 * control receives a MapaEnum entry through setCampoMapa, and the numeric fields also receive a
 * minimum, a maximum and a step. The panel keeps no state of its own beyond its controls.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.amarelo;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtFrequenciaDatalogger;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtTexto;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Configura diversos parâmetros relacionados a gravacao de logs.
 */
public class OpcaoDatalogger_Config extends PanelOpcao
{
	// panel superior (config geral)
	
	private TxtTexto txtNomeLogger;
	
	

// CONSTRUCTORS
	
	public OpcaoDatalogger_Config()
	{
		// Passes the localized navigation path, the localized title and the yellow option colour
		// to PanelOpcao.
		super(	R.get("op.amarelo.configdatalogger.caminho"),
				R.get("op.amarelo.configdatalogger.title"),
				ItemOpcaoCor.AMARELO);
	}

	
// OVERRIDES
	
	@Override
	protected JPanel criarPanelConteudo()
	{
		// Three columns: the data form, a 20dlu gap, then the info panel. The single row is
		// top-aligned, so the shorter info panel stays at the top instead of centring beside the
		// taller form.
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"pref, 20dlu, pref", //col
								"top:pref" //row
							)
		);
		
		builder.append(criarPanelDados());
		// DefaultFormBuilder moves past the gap column after each append, so this second panel
		// lands in the third column.
		builder.append(criarPanel2Div());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
// METHODS

	private JPanel criarPanelDados()
	{
		// Five columns: label, gap, field, gap, and a 140dlu unit column. No row spec is given, so
		// each append or separator adds its own rows.
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"right:pref, 4dlu, pref, 4dlu, 140dlu" ////col
							)
		);
		
		// auto start
		builder.appendSeparator(R.get("op.amarelo.configdatalogger.sep.autostartiniciargrav"));
		
		// An empty label fills column 1 and the checkbox spans three columns (field, gap, unit),
		// so its text can run into the wide unit column; each trigger checkbox sits directly above
		// the field that sets its threshold.
		builder.append("", criarCheckAutoStartAoAcelerarAcimaDe(), 3);
		// Label, numeric field and unit text fill the three content columns of one row.
		builder.append(R.get("op.amarelo.configdatalogger.rotacao"), criarCampoAutoStartRotacao(), new JLabel("rpm"));
		
		builder.append("", criarCheckAutoStartPressaoTurboAcimaDe(), 3);
		builder.append(R.get("op.amarelo.configdatalogger.map"), criarCampoAutoStartMap(), new JLabel("bar"));
		
		builder.append("", criarCheckAutoStartBotaoCorte(), 3);
		builder.append("", criarCheckAutoStartBotaoBurnout(), 3);
		
		// auto stop
		builder.appendSeparator(R.get("op.amarelo.configdatalogger.sep.autostopparargrav"));

		builder.append("", criarCheckAutoStopFinalizarMarchaLenta(), 3);
		builder.append(R.get("op.amarelo.configdatalogger.permanecer"), criarCampoAutoStopMarchaLentaPermanecer(), new JLabel("s"));
		builder.append(R.get("op.amarelo.configdatalogger.abaixode"), criarCampoAutoStopMarchaLentaAbaixoDe(), new JLabel("rpm"));
		
		// Each empty label spans all five columns, so these three appends only add blank rows
		// before the cut-button stop group.
		builder.append(new JLabel(), 5);
		builder.append(new JLabel(), 5);
		builder.append(new JLabel(), 5);
		
		builder.append("", criarCheckAutoStopSoltarBotaoCorte(), 3);
		builder.append(R.get("op.amarelo.configdatalogger.finalizarlogapos"), criarCampoAutoStopSoltarBotaoCorte(), new JLabel("s"));
		
		// hertz
		builder.appendSeparator(R.get("op.amarelo.configdatalogger.sep.amostrassegundo"));
		// The frequency uses its own field type, with no range set here.
		builder.append(R.get("op.amarelo.configdatalogger.frequencia"), criarCampoFrequencia(), new JLabel("Hz"));
		
		return builder.getPanel();
	}

	private JPanel criarPanel2Div()
	{
		// The first row is a fixed 72dlu and the second is top:pref; nextRow skips the fixed row,
		// so the note starts 72dlu below the top of the column.
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"pref", //col
								"72dlu, top:pref" //row
							)
		);
		builder.nextRow();
		builder.append(criarPanelAvisoStartBotaoCorte());
		return builder.getPanel();
	}

	private JPanel criarPanelAvisoStartBotaoCorte()
	{
		// Loads the info icon from the classpath root.
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout(	"pref, 4dlu, pref", //col
								"pref, 14dlu" //row
							)
		);
		builder.append(new JLabel(img));
		// The localized cut-button message goes in the third column, beside the icon, rendered as
		// a title label.
		builder.appendTitle(R.get("op.amarelo.configdatalogger.msgstartbotaocorte"));
		
		return builder.getPanel();
	}

	private CheckCampo criarCheckAutoStartBotaoCorte()
	{
		CheckCampo chk = new CheckCampo(R.get("op.amarelo.configdatalogger.aopressionarbotaocorte"));
		chk.setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_START_CORTE_LIG_DESLIG);
		return chk;
	}

	private CheckCampo criarCheckAutoStartBotaoBurnout()
	{
		CheckCampo chk = new CheckCampo(R.get("op.amarelo.configdatalogger.aopressionarbotaoburnout"));
		chk.setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_START_BURNOUT_LIG_DESLIG);
		return chk;
	}

	private CheckCampo criarCheckAutoStartAoAcelerarAcimaDe()
	{
		CheckCampo chk = new CheckCampo(R.get("op.amarelo.configdatalogger.aoaceleraracimade"));
		chk.setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_START_RPM_LIG_DESLIG);
		return chk;
	}

	private TxtInt criarCampoAutoStartRotacao()
	{
		// Start RPM threshold: limits 1500 to 16000 rpm, with 100 passed to setIncrDescr.
		TxtInt txt = new TxtInt(5)
			.minMax(1500, 16000)
			.setIncrDescr(100)
			.setCampoMapa(MapaEnum.B3_DATALOGGER_CONFIG_START_RPM_GATILHO);
		
		return txt;
	}

	private CheckCampo criarCheckAutoStartPressaoTurboAcimaDe()
	{
		CheckCampo chk = new CheckCampo(R.get("op.amarelo.configdatalogger.pressaoturboacima"));
		chk.setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_START_MAP_LIG_DESLIG);
		return chk;
	}

	private TxtDouble criarCampoAutoStartMap()
	{
		// Start MAP threshold in bar: limits 0.1 to 6.0, with 0.1 passed to setIncrDescr.
		TxtDouble txt = new TxtDouble(1, 2)
			.minMax(0.1, 6.0)
			.setIncrDescr(0.1)
			.setCampoMapa(MapaEnum.B3_DATALOGGER_CONFIG_START_MAP_GATILHO);
		
		return txt;
	}

	private CheckCampo criarCheckAutoStopFinalizarMarchaLenta()
	{
		CheckCampo chk = new CheckCampo(R.get("op.amarelo.configdatalogger.finalizarlogmarchalenta"));
		chk.setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_STOP_RPM_LIG_DESLIG);
		return chk;
	}

	private TxtInt criarCampoAutoStopMarchaLentaPermanecer()
	{
		// Seconds the engine must remain at idle before the log stops: 3 to 20.
		TxtInt txt = new TxtInt(2)
			.minMax(3, 20)
			.setIncrDescr(1)
			.setCampoMapa(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_TEMPO);
		
		return txt;
	}

	private TxtInt criarCampoAutoStopMarchaLentaAbaixoDe()
	{
		// Idle RPM below which the stop timer applies: 1000 to 16000, a lower floor than the 1500
		// of the start threshold.
		TxtInt txt = new TxtInt(5)
			.minMax(1000, 16000)
			.setIncrDescr(100)
			.setCampoMapa(MapaEnum.B3_DATALOGGER_CONFIG_STOP_RPM_GATILHO);
		
		return txt;
	}

	private CheckCampo criarCheckAutoStopSoltarBotaoCorte()
	{
		CheckCampo chk = new CheckCampo(R.get("op.amarelo.configdatalogger.soltarbotaocortearrancada"));
		chk.setCampoMapa(MapaEnum.B3_FLAG_DATALOGGER_STOP_PRE_STAGE_LIG_DESLIG);
		return chk;
	}

	private TxtInt criarCampoAutoStopSoltarBotaoCorte()
	{
		// Seconds after the cut button is released before the log ends: 3 to 60.
		TxtInt txt = new TxtInt(2)
			.minMax(3, 60)
			.setIncrDescr(1)
			.setCampoMapa(MapaEnum.B3_DATALOGGER_CONFIG_STOP_PRE_STAGE_TEMPO);
		
		return txt;
	}

	/**
	 * Declared as TxtInt while building a TxtFrequenciaDatalogger, so that class is a TxtInt
	 * subtype that carries its own limits.
	 */
	private TxtInt criarCampoFrequencia()
	{
		TxtFrequenciaDatalogger txt = new TxtFrequenciaDatalogger();
		txt.setCampoMapa(MapaEnum.B3_DATALOGGER_CONFIG_FREQUENCIA);
		return txt;
	}
}
