/*
 * Builds the form for the 2-step burnout settings and keeps the "release cut at" field in step
 * with the launch cut rpm. Four fields are tied straight to map entries through setCampoMapa. The
 * release field is not; its value is kept as an rpm difference below the launch cut, and the map
 * stores that difference divided by ten. Changing the launch cut moves the release value by that
 * difference, and editing the release value recomputes the difference and writes it back. Loading
 * takes the difference from the current map and the release field's initial value from the origin
 * map.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.TxtPorcentagem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoFuncEsp_CorteBurnout extends PanelOpcao {

	private TxtInt txtCorteArrancada;
	private TxtInt txtLiberarCorteEm;
	private TxtDouble txtPontoIgnicaoFixo;
	private TxtPorcentagem txtAjusteCombustivel;
	private TxtInt txtCorteGiro;
	/**
	 * Launch cut rpm minus release rpm, in whole rpm; the map holds it in tens, so it is
	 * multiplied by 10 on load and divided by 10 on write.
	 */
	private int rpmDiferencaLiberaCorte;

	public OpcaoFuncEsp_CorteBurnout() {
		super(R.get("op.laranja.corteburnout.caminho"), R.get("op.laranja.corteburnout.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, 35dlu"));

		builder.appendSeparator(R.get("op.laranja.corteburnout.sep.2stepmodoburnout"));

		builder.append(R.get("op.laranja.corteburnout.corteem"), criarCampoCorteArrancada(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.corteburnout.liberacorteem"), criarCampoLiberaCorteEm(), new JLabel("rpm"));

		builder.appendSeparator(R.get("op.laranja.corteburnout.sep.ajustes2stepmodoburnout"));

		builder.append(R.get("op.laranja.corteburnout.pontoignfixo"), criarCampoPontoIgnicaoFixo(), new JLabel("ºAPMS"));
		builder.append(R.get("op.laranja.corteburnout.combustivel"), criarCampoAjusteCombustivel(), new JLabel("%"));

		builder.appendSeparator(R.get("op.laranja.corteburnout.sep.rotacaomaxburnout"));

		builder.append(R.get("op.laranja.corteburnout.cortefinal"), criarCampoCorteGiro(), new JLabel("rpm"));

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private TxtInt criarCampoCorteArrancada() {
		txtCorteArrancada = new TxtInt(5).minMax(1500, 16000).setIncrDescr(100).format("#,##0") //
				.setCampoMapa(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_RPM);
		// A change to the launch cut re-derives the release field from the stored difference, not
		// the other way round.
		txtCorteArrancada.setGatilhoAteracaoValor(this::tratarLiberaCorteEm);
		return txtCorteArrancada;
	}

	private TxtInt criarCampoLiberaCorteEm() {
		// No map binding here: the value reaches the map only as a difference, through
		// tratarCorteArrancada, and this 500..16000 range is replaced by tratarLiberaCorteEm.
		txtLiberarCorteEm = new TxtInt(5).minMax(500, 16000).setIncrDescr(10).format("#,##0");
		txtLiberarCorteEm.setGatilhoAteracaoValor(this::tratarCorteArrancada);
		return txtLiberarCorteEm;
	}

	private TxtDouble criarCampoPontoIgnicaoFixo() {
		txtPontoIgnicaoFixo = new TxtDouble(2, 2).minMax(-15, 48.75).setIncrDescr(0.25).format("0.00") //
				.setCampoMapa(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_PONTO);
		return txtPontoIgnicaoFixo;
	}

	private TxtPorcentagem criarCampoAjusteCombustivel() {
		txtAjusteCombustivel = new TxtPorcentagem();
		txtAjusteCombustivel.setCampoMapa(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_INJ);
		txtAjusteCombustivel.fixedSignal();
		return txtAjusteCombustivel;
	}

	private TxtInt criarCampoCorteGiro() {
		txtCorteGiro = new TxtInt(5).minMax(1500, 16000).setIncrDescr(100).format("#,##0") //
				.setCampoMapa(MapaEnum.B1_3STEP_BURNOUT_RPM_FINAL);
		return txtCorteGiro;
	}

	// ------------------//
	// Cálculos do "Libera corte em..."
	// ------------------//

	/**
	 * Atualiza o valor do "Liberar corte em" baseado no "Corte Arrancada" mantendo
	 * a diferença
	 */
	private void tratarLiberaCorteEm() {
		// Release is kept 10 to 1000 rpm below the launch cut: a cut of 6000 with a difference of
		// 350 gives release 5650 and limits 5000..5990. The limits are set before the value, so
		// the new value is applied under limits taken from the current cut.
		int corteArrancada = txtCorteArrancada.getValue();
		int liberaCorteEm = corteArrancada - rpmDiferencaLiberaCorte;

		int max = corteArrancada - 10;
		int min = corteArrancada - 1000;

		// A cut below 1000 rpm would give a negative lower limit, so the limit is held at 0.
		if (min < 0) {
			min = 0;
		}

		txtLiberarCorteEm.minMax(min, max);
		txtLiberarCorteEm.setValue(liberaCorteEm);
	}

	/**
	 * Runs when the release field changes: a cut of 6000 and a release of 5700 give a difference
	 * of 300, which is stored in the map as 30.
	 */
	private void tratarCorteArrancada() {
		// Recupera valores
		int corteArrancada = txtCorteArrancada.getValue();
		int liberaCorteEm = txtLiberarCorteEm.getValue();

		// Realcula a diferença
		rpmDiferencaLiberaCorte = corteArrancada - liberaCorteEm;

		// Envia
		gravarLiberaCorteNoMapa();
	}

	@Override
	public void eventoCarregar() {
		MotorMapa motorMapa = MotorMapaFactory.getInstance();
		// The map entry is in tens of rpm, so 35 becomes a 350 rpm difference.
		rpmDiferencaLiberaCorte = (Integer) motorMapa.get(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_LIBERA) * 10;

		// The initial value is taken from the origin map first. Then tratarLiberaCorteEm sets the
		// limits and the current value from this difference and the launch cut field.
		carregarValorInicialLiberaCorteEm();
		tratarLiberaCorteEm();
	}

	private void gravarLiberaCorteNoMapa() {
		// Skipped while the BLOQUEAR_GRAVACAO_SET_VALUE flag is set. Integer division drops any
		// unit rpm, so 355 is stored as 35.
		if (!BLOQUEAR_GRAVACAO_SET_VALUE) {
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			motorMapa.set(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_LIBERA, rpmDiferencaLiberaCorte / 10);
		}
	}
	
	/**
	 * Carrega o valor inicial do <b>liberar corte em</b> quando o mapa é carregado
	 * <br> Deve ser carregado depois de todos valores terem sido carregados.
	 */
	@Override
	public void carregarDadosDoMapa() {
		super.carregarDadosDoMapa();

		// Sets only the initial value; the limits and the current value are set by eventoCarregar
		// through tratarLiberaCorteEm.
		carregarValorInicialLiberaCorteEm();
	}

	/**
	 * Carrega o valor <b>inicial</b> do campo txtLiberarCorteEm baseado no valor do <u>mapa origem</u>
	 */
	private void carregarValorInicialLiberaCorteEm() {
		MotorMapa motorBasedMapa = MotorMapaFactory.getBasedMapa();

		// Reads the origin map, not the current map that eventoCarregar uses: origin values of 30
		// and 6000 give an initial value of 5700.
		int libera = (Integer) motorBasedMapa.get(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_LIBERA) * 10;
		int corte = (Integer) motorBasedMapa.get(MapaEnum.B2_3STEP_BURNOUT_ARRANCADA_RPM);

		txtLiberarCorteEm.setValorInicial(corte - libera);
	}
}
