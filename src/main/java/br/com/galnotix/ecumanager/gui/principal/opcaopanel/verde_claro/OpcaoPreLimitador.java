/*
 * Builds the light-green option panel for the pre-limiter: an enable checkbox and five numeric
 * fields, each bound to a MapaEnum map entry through setCampoMapa, shown beside an information
 * note. The constructor passes the localized path, title and colour to PanelOpcao, and
 * criarPanelConteudo supplies the body by placing the data form and the note panel side by side.
 * Each create method builds one widget, stores it in a field and returns it to the form builder.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoPreLimitador extends PanelOpcao
{
	private CheckCampo chkAtivado;
	private TxtDouble txtAtrasoMaximo;
	private TxtInt txtEnriquecimento;
	private TxtInt txtNivelInicial;
	private TxtInt txtRpmAntes;
	private TxtDouble txtMapAntes;

	public OpcaoPreLimitador()
	{
		super(R.get("op.verdeclaro.prelimitador.caminho"), R.get("op.verdeclaro.prelimitador.title"),
				ItemOpcaoCor.VERDE_CLARO);
	}

	@Override
	protected JPanel criarPanelConteudo()
	{
		// Three columns hold the data form, a 20dlu gap and the note; the single row is
		// top-aligned so the note starts level with the top of the form.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 20dlu, pref", "top:pref"));

		builder.append(criarPanelDados());
		builder.append(criarPanel2Div());

		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	private JPanel criarPanelDados()
	{
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:80dlu, 4dlu, pref, 4dlu, pref"));

		// An empty label with a span of 3 lets the checkbox cover both the field and unit columns,
		// so it sits to the right of the label column.
		builder.append("", criarCheckAtivado(), 3);
		builder.append(R.get("op.verdeclaro.prelimitador.atrasomaximo"), criarCampoAtrasoMaximo(), new JLabel("ºAPMS"));

		builder.append(R.get("op.verdeclaro.prelimitador.enriquecimento"), criarCampoEnriquecimento(),
				new JLabel("%"));

		builder.appendSeparator(R.get("op.verdeclaro.prelimitador.sep.corteantecipadoign"));
		// The empty unit label fills the third cell, so this row has the same label, field and
		// unit layout as the rows around it.
		builder.append(R.get("op.verdeclaro.prelimitador.nivelinicial"), criarCampoNivelInicial(), new JLabel(""));

		builder.appendSeparator(R.get("op.verdeclaro.prelimitador.sep.ajustesiniciam"));
		builder.append(R.get("op.verdeclaro.prelimitador.rotacaoantes"), criarCampoRotacaoAntes(), new JLabel("rpm"));
		builder.append(R.get("op.verdeclaro.prelimitador.mapantes"), criarCampoMapAntes(), new JLabel("bar"));

		return builder.getPanel();
	}

	private JPanel criarPanel2Div()
	{
		// The fixed 62dlu first row is left empty by nextRow, so the note starts 62dlu below the
		// top of its column.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "62dlu, top:pref"));

		builder.nextRow();
		builder.append(criarPanelAvisoNivelInicial());

		return builder.getPanel();
	}

	private JPanel criarPanelAvisoNivelInicial()
	{
		// The icon is loaded from the classpath; if /images/info.png is missing, getResource
		// returns null and the ImageIcon constructor fails.
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.verdeclaro.prelimitador.msgnivelinicial"));

		return builder.getPanel();
	}

	private CheckCampo criarCheckAtivado()
	{
		CheckCampo chk = new CheckCampo();
		chk.setText(R.get("op.verdeclaro.prelimitador.ativado"));
		chk.setCampoMapa(MapaEnum.B2_PRE_LIMITADOR_LIG_DESLIG);

		return chkAtivado = chk;
	}

	private TxtDouble criarCampoAtrasoMaximo()
	{
		// Accepts 0.00 to 40.00 in steps of 0.25 and shows two decimals, e.g. 12.50.
		TxtDouble txt = new TxtDouble(2, 2).minMax(0d, 40d).setIncrDescr(0.25).format("#0.00")
				.setCampoMapa(MapaEnum.B2_PRE_LIMITADOR_ATRASO_IGN);
		return txtAtrasoMaximo = txt;
	}

	private TxtInt criarCampoEnriquecimento()
	{
		// Accepts 0 to 50 percent in whole steps.
		TxtInt txt = new TxtInt(2).minMax(0, 50).setIncrDescr(1).format("#0").fixedSignal()
				.setCampoMapa(MapaEnum.B2_PRE_LIMITADOR_ENRIQUECIMENTO);

		return txtEnriquecimento = txt;
	}

	private TxtInt criarCampoNivelInicial()
	{
		// Accepts 0 to 10 in whole steps.
		TxtInt txt = new TxtInt(2).minMax(0, 10).setIncrDescr(1).format("#0")
				.setCampoMapa(MapaEnum.B2_PRE_LIMITADOR_NIVEL_CORTE);

		return txtNivelInicial = txt;
	}

	private TxtInt criarCampoRotacaoAntes()
	{
		// Accepts 0 to 500 rpm in steps of 10.
		TxtInt txt = new TxtInt(3).minMax(0, 500).setIncrDescr(10).format("#0")
				.setCampoMapa(MapaEnum.B2_PRE_LIMITADOR_RPM_ANTES);

		return txtNivelInicial = txt;
	}

	private TxtDouble criarCampoMapAntes()
	{
		// Accepts 0.00 to 1.00 bar in steps of 0.1 and shows two decimals.
		TxtDouble txt = new TxtDouble(2, 2).minMax(0d, 1d).setIncrDescr(0.1).format("#0.00")
				.setCampoMapa(MapaEnum.B2_PRE_LIMITADOR_MAP_ANTES);

		return txtMapAntes = txt;
	}

}
