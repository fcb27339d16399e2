/*
 * Builds the options panel for traction-wheel and drag-wheel tyre and wheel settings, with one
 * column per axle, each holding a tyre-type combo, size fields, sensor type and tooth count. Each
 * tyre-type combo enables either the diameter field (drag slick) or the width, profile and rim
 * fields (radial), through a value-change trigger. The diameter fields are never written to the
 * map; they mirror the width field as width divided by ten. That mirroring runs both ways through
 * triggers and is refreshed from the width after map data loads. The width fields must exist
 * before the triggers are wired, so the panel-building order matters.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip.powertraction;

import br.com.galnotix.ecumanager.data.MapaEnum;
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
import com.jgoodies.forms.layout.FormLayout;

import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class OpcaoRedeCan_PowerGrip_PowerTraction_PneusRodas extends PanelOpcao {

	/**
	 * Assigned only inside the field factory methods below, so they stay null until
	 * criarPanelColuna1 and criarPanelColuna2 have run.
	 */
	private TxtDouble txtDiametroComTracao, txtDiametroSemTracao;
	private TxtInt txtLarguraComTracao, txtPerfilComTracao, txtAroComTracao;
	private TxtInt txtLarguraSemTracao, txtPerfilSemTracao, txtAroSemTracao;
	
	/**
	 * Kept so the tyre-type triggers can enable or disable each label together with its field; the
	 * profile row has no unit label to toggle.
	 */
	private JLabel lblDiametroComTracao, lblLarguraComTracao, lblPerfilComTracao, lblAroComTracao;
	private JLabel lblDiametroSemTracao, lblLarguraSemTracao, lblPerfilSemTracao, lblAroSemTracao;
	private JLabel lblUnidadeDiametroComTracao, lblUnidadeLarguraComTracao, lblUnidadeAroComTracao;
	private JLabel lblUnidadeDiametroSemTracao, lblUnidadeLarguraSemTracao, lblUnidadeAroSemTracao; 
	
	/**
	 * Four columns per axle section: a right-aligned label, the input, and a unit label in a fixed
	 * 58dlu column; a span of 3 lets a combo fill both the input and unit columns.
	 */
	private static final String COL_SPECS = "right:80dlu, 4dlu, pref, 4dlu, 58dlu";
	
	public OpcaoRedeCan_PowerGrip_PowerTraction_PneusRodas() {
		super(R.get("powergrip.op.powertraction.penusrodas.caminho"), R.get("powergrip.op.powertraction.penusrodas.titulo"), ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Three columns (left section, gap, right section) and three rows, where the 6dlu row
		// separates the checkbox strip from the two axle columns, which are top-aligned so
		// sections of unequal height line up.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 10dlu, pref", "pref, 6dlu, top:pref"));
		
		// The checkbox panel spans all three columns; nextRow then skips the 6dlu gap row so the
		// next two appends land side by side.
		builder.append(criarPanelVelocidadeRoda(), 3); builder.nextRow();
		builder.append(criarPanelColuna1());
		builder.append(criarPanelColuna2());
		
		// Must come after both column panels are built, because the triggers dereference the width
		// and diameter fields those builders assign.
		adicionarGatinhoDiametroLargura();
		
		builder.border(Borders.DLU4);
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelVelocidadeRoda() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:80dlu, 4dlu, pref"));
		
		// Empty labels keep the checkboxes in the field column, aligned with the 80dlu label
		// column used below.
		builder.append("", criarCheckAtivarVelocidadeRoda());
		builder.append("", criarCheckAtivar2Step0Kmh());
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelColuna1() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		
		builder.appendSeparator(R.get("powergrip.op.powertraction.penusrodas.sep.pneutracao"));
		
		builder.append(R.get("powergrip.op.powertraction.penusrodas.tipo"), criarComboPneuTracaoTipo(), 3);
		// Labels are assigned inside the append call so the tyre-type trigger can reach them; the
		// diameter unit is an inch mark while width is in millimetres.
		builder.append(lblDiametroComTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.diametro")), criarCampoPneuTracaoDiametro(), lblUnidadeDiametroComTracao = new JLabel("\""));
		builder.append(lblLarguraComTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.largura")), criarCampoPneuTracaoLargura(), lblUnidadeLarguraComTracao = new JLabel("mm"));
		builder.append(lblPerfilComTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.perfil")), criarCampoPneuTracaoPerfil(), new JLabel());
		builder.append(lblAroComTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.aro")), criarCampoPneuTracaoAro(), lblUnidadeAroComTracao = new JLabel("\""));
		
		builder.appendSeparator(R.get("powergrip.op.powertraction.penusrodas.sep.rodatracao"));
		
		builder.append(R.get("powergrip.op.powertraction.penusrodas.sensor"), criarComboRodaTracaoSensor(), 3);
		builder.append(R.get("powergrip.op.powertraction.penusrodas.rodafonica"), criarCampoRodaTracaoRodaFonica(), new JLabel(R.get("powergrip.op.powertraction.penusrodas.dentes")));
		
		return builder.getPanel();
	}
	
	private JPanel criarPanelColuna2() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(COL_SPECS));
		
		builder.appendSeparator(R.get("powergrip.op.powertraction.penusrodas.sep.pneuarrasto"));
		
		builder.append(R.get("powergrip.op.powertraction.penusrodas.tipo"), criarComboPneuArrastoTipo(), 3);
		builder.append(lblDiametroSemTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.diametro")), criarCampoPneuArrastoDiametro(), lblUnidadeDiametroSemTracao = new JLabel("\""));
		builder.append(lblLarguraSemTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.largura")), criarCampoPneuArrastoLargura(), lblUnidadeLarguraSemTracao = new JLabel("mm"));
		builder.append(lblPerfilSemTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.perfil")), criarCampoPneuArrastoPerfil(), new JLabel());
		builder.append(lblAroSemTracao = new JLabel(R.get("powergrip.op.powertraction.penusrodas.aro")), criarCampoPneuArrastoAro(), lblUnidadeAroSemTracao = new JLabel("\""));
		
		builder.appendSeparator(R.get("powergrip.op.powertraction.penusrodas.sep.rodaarrasto"));
		
		builder.append(R.get("powergrip.op.powertraction.penusrodas.sensor"), criarComboRodaArrastoSensor(), 3);
		builder.append(R.get("powergrip.op.powertraction.penusrodas.rodafonica"), criarCampoRodaArrastoRodaFonica(), new JLabel(R.get("powergrip.op.powertraction.penusrodas.dentes")));
		builder.append(R.get("powergrip.op.powertraction.penusrodas.estaconectadoao"), criarComboRodaArrastoConectadaAo(), 3);
		
		return builder.getPanel();
	}
	
	private CheckCampo criarCheckAtivarVelocidadeRoda() {
		CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.penusrodas.ativarvelocidaderoda"));
		chk.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_LIG_DESLIG);
		
		return chk;
	}
	
	private CheckCampo criarCheckAtivar2Step0Kmh() {
		CheckCampo chk = new CheckCampo(R.get("powergrip.op.powertraction.penusrodas.ativar2step0kmh"));
		chk.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_2STEP_LIG_DESLIG);
		
		return chk;
	}
	
	private ComboCampo criarComboPneuTracaoTipo() {
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {R.get("powergrip.op.powertraction.penusrodas.tipo.radialstreet"), R.get("powergrip.op.powertraction.penusrodas.tipo.dragslick")}));
		cbo.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_TIPO);
		
		// Index 0 is radial: it disables the diameter row and enables width, profile and rim;
		// index 1 (drag slick) does the reverse, so only one way of giving tyre size is editable
		// at a time.
		cbo.setGatilhoAteracaoValor(() -> {
			boolean pneuRadial = cbo.getValue() == 0;
			
			lblDiametroComTracao.setEnabled(!pneuRadial); txtDiametroComTracao.setEnabled(!pneuRadial); lblUnidadeDiametroComTracao.setEnabled(!pneuRadial);
			lblLarguraComTracao.setEnabled(pneuRadial); txtLarguraComTracao.setEnabled(pneuRadial); lblUnidadeLarguraComTracao.setEnabled(pneuRadial);
			lblPerfilComTracao.setEnabled(pneuRadial); txtPerfilComTracao.setEnabled(pneuRadial);
			lblAroComTracao.setEnabled(pneuRadial); txtAroComTracao.setEnabled(pneuRadial); lblUnidadeAroComTracao.setEnabled(pneuRadial);
		});
		
		return cbo;
	}
	
	private TxtDouble criarCampoPneuTracaoDiametro() {		
		// Range 13.5 to 40 in steps of 0.5 matches the width range 135 to 400 divided by ten, so
		// any diameter in range maps to a width in range; this value reaches the map only through
		// the width field.
		TxtDouble txt = new TxtDouble(2, 1).minMax(13.5, 40).setIncrDescr(0.5).setNaoGravaNoMapa();
		
		txtDiametroComTracao = txt;
		
		return txt;
	}
	
	private TxtInt criarCampoPneuTracaoLargura() {
		// The width value is stored under the A key and doubles as the slick diameter times ten
		// when the tyre type is drag slick.
		TxtInt txt = new TxtInt(3).minMax(135, 400).setIncrDescr(5).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_A);
		
		txtLarguraComTracao = txt;
		
		return txt;
	}
	
	private TxtInt criarCampoPneuTracaoPerfil() {
		TxtInt txt = new TxtInt(3).minMax(20, 400).setIncrDescr(5).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_B);
		
		txtPerfilComTracao = txt;
		
		return txt;
	}
	
	private TxtInt criarCampoPneuTracaoAro() {
		TxtInt txt = new TxtInt(2).minMax(8, 21).setIncrDescr(1).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_C);
		
		txtAroComTracao = txt;
		
		return txt;
	}
	
	private ComboCampo criarComboRodaTracaoSensor() {
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {R.get("powergrip.op.powertraction.penusrodas.sensor.indutivo"), R.get("powergrip.op.powertraction.penusrodas.sensor.hall")}));
		cbo.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_SENSOR);
		
		return cbo;
	}
	
	private TxtInt criarCampoRodaTracaoRodaFonica() {
		// Tooth count of the tone wheel, limited to 4 through 120.
		TxtInt txt = new TxtInt(3).minMax(4, 120).setIncrDescr(1).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_COM_TRACAO_DENTES);
		
		return txt;
	}
	
	private ComboCampo criarComboPneuArrastoTipo() {
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {R.get("powergrip.op.powertraction.penusrodas.tipo.radialstreet"), R.get("powergrip.op.powertraction.penusrodas.tipo.dragslick")}));
		cbo.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_TIPO);
		
		// Same enable rule as the traction combo, applied to the drag-axle fields.
		cbo.setGatilhoAteracaoValor(() -> {
			boolean pneuRadial = cbo.getValue() == 0;
			
			lblDiametroSemTracao.setEnabled(!pneuRadial); txtDiametroSemTracao.setEnabled(!pneuRadial); lblUnidadeDiametroSemTracao.setEnabled(!pneuRadial);
			lblLarguraSemTracao.setEnabled(pneuRadial); txtLarguraSemTracao.setEnabled(pneuRadial); lblUnidadeLarguraSemTracao.setEnabled(pneuRadial);
			lblPerfilSemTracao.setEnabled(pneuRadial); txtPerfilSemTracao.setEnabled(pneuRadial);
			lblAroSemTracao.setEnabled(pneuRadial); txtAroSemTracao.setEnabled(pneuRadial); lblUnidadeAroSemTracao.setEnabled(pneuRadial);
		});
		
		return cbo;
	}
	
	private TxtDouble criarCampoPneuArrastoDiametro() {
		TxtDouble txt = new TxtDouble(2, 1).minMax(13.5, 40).setIncrDescr(0.5).setNaoGravaNoMapa();
		
		txtDiametroSemTracao = txt;
		
		return txt;
	}
	
	private TxtInt criarCampoPneuArrastoLargura() {
		TxtInt txt = new TxtInt(3).minMax(135, 400).setIncrDescr(5).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_A);
		
		txtLarguraSemTracao = txt;
		
		return txt;
	}
	
	private TxtInt criarCampoPneuArrastoPerfil() {
		TxtInt txt = new TxtInt(3).minMax(20, 400).setIncrDescr(5).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_B);
		
		txtPerfilSemTracao = txt;
		
		return txt;
	}
	
	private TxtInt criarCampoPneuArrastoAro() {
		TxtInt txt = new TxtInt(2).minMax(8, 21).setIncrDescr(1).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_C);
		
		txtAroSemTracao = txt;
		
		return txt;
	}
	
	private ComboCampo criarComboRodaArrastoSensor() {
		ComboCampo cbo = new ComboCampo();
		cbo.setModel(new ComboCampoModel(new String[] {R.get("powergrip.op.powertraction.penusrodas.sensor.indutivo"), R.get("powergrip.op.powertraction.penusrodas.sensor.hall")}));
		cbo.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_SENSOR);
		
		return cbo;
	}
	
	private TxtInt criarCampoRodaArrastoRodaFonica() {
		TxtInt txt = new TxtInt(3).minMax(4, 120).setIncrDescr(1).setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_SEM_TRACAO_DENTES);
		
		return txt;
	}
	
	private ComboCampo criarComboRodaArrastoConectadaAo() {
		ComboCampo cbo = new ComboCampo();
		// The chosen index is stored under the INVERTIDO key, so index 0 and 1 select which of the
		// two inputs the drag wheel is wired to.
		cbo.setModel(new ComboCampoModel(new String[] {R.get("powergrip.op.powertraction.penusrodas.rpmazul"), R.get("powergrip.op.powertraction.penusrodas.rpmvermelho")}));
		cbo.setCampoMapa(MapaEnum.GERAL_POWER_TRACTION_PNEU_INVERTIDO);
		
		return cbo;
	}
	
	/**
	 * Derives both the initial and current diameters from the widths, since the diameter fields
	 * get nothing from the map themselves; for example a stored width of 275 yields 27.5.
	 */
	private void definirValoresCamposDeDiametro() {
		// Dividing by 10.0 rather than 10 keeps the decimal; integer division would turn 275 into
		// 27.
		double diametroComTracaoInicial = round1(txtLarguraComTracao.getValorInicial() / 10.0);
		double diametroSemTracaoInicial = round1(txtLarguraSemTracao.getValorInicial() / 10.0);
		
		txtDiametroComTracao.setValorInicial(diametroComTracaoInicial);
		txtDiametroSemTracao.setValorInicial(diametroSemTracaoInicial);
		
		double diametroComTracao = round1(txtLarguraComTracao.getValue() / 10.0);
		double diametroSemTracao = round1(txtLarguraSemTracao.getValue() / 10.0);
		
		txtDiametroComTracao.setValue(diametroComTracao);
		txtDiametroSemTracao.setValue(diametroSemTracao);
	}
	
	/**
	 * Width and diameter each update the other; the target's own trigger is switched off during
	 * the write so the two triggers do not call each other back and forth.
	 */
	private void adicionarGatinhoDiametroLargura() {
		txtDiametroComTracao.setGatilhoAteracaoValor(() -> calcularLargura(txtDiametroComTracao, txtLarguraComTracao));
		txtDiametroSemTracao.setGatilhoAteracaoValor(() -> calcularLargura(txtDiametroSemTracao, txtLarguraSemTracao));
		
		txtLarguraComTracao.setGatilhoAteracaoValor(() -> calcularDiametro(txtLarguraComTracao, txtDiametroComTracao));
		txtLarguraSemTracao.setGatilhoAteracaoValor(() -> calcularDiametro(txtLarguraSemTracao, txtDiametroSemTracao));
	}
	
	/**
	 * Converts a diameter edit into width by multiplying by ten and truncating to int, e.g. 13.5
	 * becomes 135 and 40.0 becomes 400.
	 */
	private void calcularLargura(TxtDouble txtDiametro, TxtInt txtLargura) {
		try {
			// Setting the width would otherwise fire calcularDiametro, which would write back into
			// the diameter field being edited.
			txtLargura.setExecutarGatilhoAlteracaoValores(false);
			txtLargura.setValue((int) (txtDiametro.getValue() * 10));
		} finally {
			txtLargura.setExecutarGatilhoAlteracaoValores(true);
		}
	}
	
	/**
	 * Converts a width edit into diameter as width divided by ten rounded to one decimal, e.g. 135
	 * becomes 13.5.
	 */
	private void calcularDiametro(TxtInt txtLargura, TxtDouble txtDiametro) {
		try {
			txtDiametro.setExecutarGatilhoAlteracaoValores(false);
			txtDiametro.setValue(round1(txtLargura.getValue() / 10.0));
		} finally {
			txtDiametro.setExecutarGatilhoAlteracaoValores(true);
		}
	}

	@Override
	public void carregarDadosDoMapa() {
		// The superclass load runs first so the width fields hold the map values before the
		// diameters are derived from them.
		super.carregarDadosDoMapa();
		
		definirValoresCamposDeDiametro();
	}
	
	/**
	 * Recomputes the diameters on this load event as well, so they follow widths that changed
	 * without going through carregarDadosDoMapa.
	 */
	@Override
	public void eventoCarregar() {
		definirValoresCamposDeDiametro();
	}
	
	/**
	 * Rounds half up to one decimal using the exact binary value of the double, which strips
	 * representation noise such as 27.300000000000000710 back to 27.3 before display.
	 */
	private double round1(double valor) {
		return new BigDecimal(valor).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
