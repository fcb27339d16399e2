/*
 * Builds the light-green option panel for the valet limiter: an enable checkbox, engine-speed and
 * vehicle-speed fields and two no/yes combos, each bound to a MapaEnum entry, placed above a
 * boost-pressure information note. The constructor hands the localized path, title and colour to
 * PanelOpcao, and criarPanelConteudo supplies the body. Each create method builds one widget,
 * stores it in its field and returns it to the form builder.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.verde_claro;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoValetLimiter extends PanelOpcao
{
	private CheckCampo chkAtivado;
	private TxtInt txtRotacao;
	private TxtInt txtVelocidade;
	private ComboCampo cboForcarAtivo;
	private ComboCampo cboSenhaPartida;

	public OpcaoValetLimiter()
	{
		super(R.get("op.verdeclaro.limites.valetlimiter.caminho"),
				R.get("op.verdeclaro.limites.valetlimiter.title"), ItemOpcaoCor.VERDE_CLARO);
	}

	@Override
	protected JPanel criarPanelConteudo()
	{
		// One column with rows for the data form, a 20dlu spacer and the note; the nextRow call
		// skips the spacer, so the note lands in the third row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "pref, 20dlu, pref"));
		
		builder.append(criarPanelDados());
		builder.nextRow();
		builder.append(criarPanelAvisoPressaoMaxima());
		builder.border(Borders.DIALOG);

		return builder.getPanel();
	}

	private JPanel criarPanelDados()
	{
		// The label column is right-aligned at preferred width, so every label ends right next to
		// its field.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));
		
		// An empty label with a span of 3 places the checkbox across the field and unit columns.
		builder.append("", criarCheckAtivado(), 3);
		builder.append(R.get("op.verdeclaro.limites.valetlimiter.rotacao"), criarCampoRotacao(), new JLabel("rpm"));
		builder.append(R.get("op.verdeclaro.limites.valetlimiter.velocidade"), criarCampoVelocidade(), new JLabel("km/h"));
		// An empty JLabel fills the unit column for each combo, keeping three cells per row like
		// the numeric fields.
		builder.append(R.get("op.verdeclaro.limites.valetlimiter.forcarativo"), criarComboForcarAtivo(), new JLabel());
		builder.append(R.get("op.verdeclaro.limites.valetlimiter.senhapartida"), criarComboSenhaPartida(), new JLabel());

		return builder.getPanel();
	}

	private JPanel criarPanelAvisoPressaoMaxima()
	{
		// The icon is loaded from the classpath; if /images/info.png is missing, getResource
		// returns null and the ImageIcon constructor fails.
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.verdeclaro.limites.valetlimiter.msgpressaoturbo"));
		JPanel panel = builder.getPanel();

		return panel;
	}

	private CheckCampo criarCheckAtivado()
	{
		chkAtivado = new CheckCampo();
		chkAtivado.setText(R.get("op.verdeclaro.limites.valetlimiter.ativado"));
		chkAtivado.setCampoMapa(MapaEnum.B2_FLAG_LIMITADOR_VALET_LIG_DESLIG);
		
		return chkAtivado;
	}

	private TxtInt criarCampoRotacao()
	{
		// Accepts 1,000 to 16,000 rpm in steps of 100 and shows a thousands separator, e.g. 7,500.
		txtRotacao = new TxtInt(5).minMax(1000, 16000).setIncrDescr(100).format("#,##0")
				.setCampoMapa(MapaEnum.B2_LIMITADOR_VALET_RPM);
				
		return txtRotacao;
	}

	private TxtInt criarCampoVelocidade()
	{
		// Accepts 5 to 250 km/h in whole steps.
		txtVelocidade = new TxtInt(3).minMax(5, 250).setIncrDescr(1).format("#0")
				.setCampoMapa(MapaEnum.B2_LIMITADOR_VALET_VELOCIDADE);
				
		return txtVelocidade;
	}

	private ComboCampo criarComboForcarAtivo()
	{
		cboForcarAtivo = new ComboCampo();
		// Item order matters: no is at index 0 and yes at index 1.
		cboForcarAtivo.setModel(new ComboCampoModel(new String[]{
				R.get("op.verdeclaro.limites.valetlimiter.forcarativo.nao"), 
				R.get("op.verdeclaro.limites.valetlimiter.forcarativo.sim")}));
		cboForcarAtivo.setCampoMapa(MapaEnum.B2_LIMITADOR_VALET_FORCAR_ATIVO);
		
		return cboForcarAtivo;
	}

	private ComboCampo criarComboSenhaPartida()
	{
		cboSenhaPartida = new ComboCampo();
		// Same no-then-yes order as the force-active combo: no at index 0 and yes at index 1.
		cboSenhaPartida.setModel(new ComboCampoModel(new String[]{
				R.get("op.verdeclaro.limites.valetlimiter.senhapartida.nao"), 
				R.get("op.verdeclaro.limites.valetlimiter.senhapartida.sim")}));
		cboSenhaPartida.setCampoMapa(MapaEnum.B2_LIMITADOR_VALET_SENHA_PARTIDA);
		
		return cboSenhaPartida;
	}

}
