/*
 * Provides the violet-group option panel for wheel speed: sensor, chronometer screen, tyre type,
 * tyre size, pulses per revolution and a minimum speed. Every input is tied to a map field except
 * the diameter. The tyre-type combo's trigger switches which size inputs are enabled. Two more
 * triggers mirror the diameter into the width field and back, so criarPanelConteudo must create
 * every control before it installs them.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.violeta;

import br.com.galnotix.ecumanager.data.MapaEnum;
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
import javax.swing.SwingUtilities;

public class OpcaoConfigMod_VelocidadeRoda extends PanelOpcao {


	private ComboCampo cboSensor;
	private ComboCampo cboTela;
	private ComboCampo cboTipo;

	private TxtDouble txtDiametro;
	private TxtInt txtLargura;
	private TxtInt txtPerfil;
	private TxtInt txtAro;
	private TxtInt txtDentes;

	private TxtInt txtVelocidadeMin;

	private JLabel lblDiametro;
	private JLabel lblLargura;
	private JLabel lblPerfil;
	private JLabel lblAro;
	private JLabel lblUnidadeDiametro;
	private JLabel lblUnidadeLargura;
	private JLabel lblUnidadePerfil;
	private JLabel lblUnidadeAro;

	/**
	 * Stays true until the first width change has run.
	 */
	private boolean primeiraVezCampoDiametro = true;

	public OpcaoConfigMod_VelocidadeRoda () {
		super(R.get("op.violeta.velocidaderoda.caminho"), R.get("op.violeta.velocidaderoda.title"), ItemOpcaoCor.VIOLETA);
	}


	@Override
	protected JPanel criarPanelConteudo() {
		// The labels and unit labels are held in fields so the tyre-type trigger can enable and
		// disable them together with their inputs.
		lblDiametro = new JLabel(R.get("op.violeta.velocidaderoda.diametro"));
		lblLargura = new JLabel(R.get("op.violeta.velocidaderoda.largura"));
		lblPerfil = new JLabel(R.get("op.violeta.velocidaderoda.perfil"));
		lblAro = new JLabel(R.get("op.violeta.velocidaderoda.aro"));

		lblUnidadeDiametro = new JLabel("\"");
		lblUnidadeLargura = new JLabel("mm");
		lblUnidadePerfil = new JLabel("%");
		lblUnidadeAro = new JLabel("\"");

		// Seven columns: label, gap, control, gap, 30dlu unit slot, gap and a growing column. Each
		// empty append fills the growing column, so the next field starts on a new row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"right:150, 4dlu, pref, 4dlu, 30dlu, 4dlu, fill:pref:grow"));

		builder.append(R.get("op.violeta.velocidaderoda.sensor"), criarComboSensor(), 3);
		builder.append("");
		builder.append(R.get("op.violeta.velocidaderoda.telacronometro"), criarComboTela(), 3);

		builder.append("");
		builder.append(R.get("op.violeta.velocidaderoda.pneu"), criarComboTipo(), 3);

		builder.append("");
		builder.appendSeparator(R.get("op.violeta.velocidaderoda.sep.configpneu"));
		builder.append(lblDiametro, criarCampoDiametro(), lblUnidadeDiametro);
		builder.append("");
		builder.append(lblLargura, criarCampoLargura(), lblUnidadeLargura);
		builder.append("");
		builder.append(lblPerfil, criarCampoPerfil(), lblUnidadePerfil);
		builder.append("");
		builder.append(lblAro, criarCampoAro(), lblUnidadeAro);

		builder.append("");
		builder.append(R.get("op.violeta.velocidaderoda.pulsosvolta"), criarCampoDentes(), new JLabel());

		builder.append("");
		builder.appendSeparator(R.get("op.violeta.velocidaderoda.sep.velocidademin"));
		builder.append(R.get("op.violeta.velocidaderoda.velocidademin"), criarCampoVelocidadeMin(), new JLabel("km/h"));
		builder.append("");

		builder.border(Borders.DIALOG);

		adicionarGatinhoDiametroLargura();

		// Start in the state the tyre-type trigger sets for value 0 (radial street): diameter off,
		// and width, profile and rim on.
		lblDiametro.setEnabled(false);
		txtDiametro.setEnabled(false);
		lblUnidadeDiametro.setEnabled(false);

		return builder.getPanel();
	}


	private ComboCampo criarComboSensor() {
		ComboCampo c = new ComboCampo();
		c.setModel(new ComboCampoModel(new String[] {
				R.get("op.violeta.velocidaderoda.sensor.indutivo"),
				R.get("op.violeta.velocidaderoda.sensor.hall")})
		);
		c.setNaoGravaNoMapa();
		c.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_SENSOR);
		return cboSensor = c;
	}

	private ComboCampo criarComboTela() {
		ComboCampo c = new ComboCampo();
		c.setModel(new ComboCampoModel(new String[] {
				R.get("op.violeta.velocidaderoda.telacronometro.apenasatalho"),
				R.get("op.violeta.velocidaderoda.telacronometro.automatico")})
		);
		c.setNaoGravaNoMapa();
		c.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_TELA);
		return cboTela = c;
	}

	private ComboCampo criarComboTipo() {
		ComboCampo c = new ComboCampo();
		c.setModel(new ComboCampoModel(new String[] {
				R.get("op.violeta.velocidaderoda.pneu.radialstreet"),
				R.get("op.violeta.velocidaderoda.pneu.dragslick")})
		);
		c.setNaoGravaNoMapa();
		c.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_TIPO);
		// Value 0 (radial street) enables width, profile and rim and disables the diameter; value
		// 1 (drag slick) does the reverse. The lambda reads label and field references that are
		// created after this combo, so it must not fire before the form is finished.
		c.setGatilhoAteracaoValor(() -> {
			boolean pneuRadial = (c.getValue() == 0);
			lblDiametro.setEnabled(pneuRadial == false);
			txtDiametro.setEnabled(pneuRadial == false);
			lblUnidadeDiametro.setEnabled(pneuRadial == false);
			lblLargura.setEnabled(pneuRadial);
			txtLargura.setEnabled(pneuRadial);
			lblUnidadeLargura.setEnabled(pneuRadial);
			lblPerfil.setEnabled(pneuRadial);
			txtPerfil.setEnabled(pneuRadial);
			lblUnidadePerfil.setEnabled(pneuRadial);
			lblAro.setEnabled(pneuRadial);
			txtAro.setEnabled(pneuRadial);
			lblUnidadeAro.setEnabled(pneuRadial);
		});
		return cboTipo = c;
	}

	/**
	 * Diameter in inches, from 13.5 to 40.0 in steps of 0.5. These bounds are the width bounds of
	 * 135 to 400 divided by 10, so a mirrored value fits either field.
	 */
	private TxtDouble criarCampoDiametro() {
		TxtDouble t = new TxtDouble(2, 1);
		t.minMax(13.5, 40.0);
		t.setIncrDescr(0.5);
		t.setNaoGravaNoMapa();
		return txtDiametro = t;
	}

	/**
	 * Width in millimetres, from 135 to 400 in steps of 5. In drag-slick mode it also carries the
	 * diameter times 10.
	 */
	private TxtInt criarCampoLargura() {
		TxtInt t = new TxtInt(3);
		t.minMax(135, 400);
		t.setIncrDescr(5);
		t.setNaoGravaNoMapa();
		t.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_A);
		return txtLargura = t;
	}

	private TxtInt criarCampoPerfil() {
		TxtInt t = new TxtInt(3);
		t.minMax(20, 400);
		t.setIncrDescr(5);
		t.setNaoGravaNoMapa();
		t.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_B);
		return txtPerfil = t;
	}

	private TxtInt criarCampoAro() {
		TxtInt t = new TxtInt(2);
		t.minMax(8, 21);
		t.setIncrDescr(1);
		t.setNaoGravaNoMapa();
		t.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_C);
		return txtAro = t;
	}

	/**
	 * Pulses per wheel revolution, from 4 to 120.
	 */
	private TxtInt criarCampoDentes() {
		TxtInt t = new TxtInt(3);
		t.minMax(4, 120);
		t.setIncrDescr(1);
		t.setNaoGravaNoMapa();
		t.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA_DENTES);
		return txtDentes = t;
	}

	private TxtInt criarCampoVelocidadeMin() {
		TxtInt t = new TxtInt(2);
		t.minMax(1, 30);
		t.setIncrDescr(1);
		t.setNaoGravaNoMapa();
		t.setCampoMapa(MapaEnum.B2_VELOCIDADE_RODA2_MIN);
		return txtVelocidadeMin = t;
	}

	// The diameter has no map field of its own: it is kept in the width field, scaled by 10.
	private void adicionarGatinhoDiametroLargura() {
		// Diameter to width: the value times 10 is cast to int, so 26.5 gives 265. The update is
		// queued with invokeLater, so it runs after the current change has finished.
		txtDiametro.setGatilhoAteracaoValor(() -> {
			SwingUtilities.invokeLater(() -> {
				txtLargura.setValue((int) (txtDiametro.getValue() * 10));
			});
		});
		txtLargura.setGatilhoAteracaoValor(() -> {
			SwingUtilities.invokeLater(() -> {
				// Width back to diameter, rounded half up to one decimal: 265 gives 26.5, and 135
				// gives 13.5.
				double valor = new BigDecimal(txtLargura.getValue() / 10.0).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
				// Only the first width value is also recorded as the diameter's initial value;
				// later changes just set the value.
				if (primeiraVezCampoDiametro) {
					txtDiametro.setValorInicial(valor);
					primeiraVezCampoDiametro = false;
				}
				txtDiametro.setValue(valor);
			});
		});
	}

}
