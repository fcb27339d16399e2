/*
 * Builds the turbo anti-lag form: an enable checkbox and five numeric fields, each bound to a B1
 * MapaEnum entry. The start and end pressure fields register change triggers on each other, so
 * editing either one can move the other. This keeps the start below the end by at least 0.1. The
 * trigger helpers read both fields, so both must already be created, which criarPanelConteudo does
 * before any user edit.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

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

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoFuncEsp_AntiLagTurbo extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private TxtDouble txtInicia;
	private TxtDouble txtTermina;
	private TxtDouble txtCorrigirPontoEm;
	private TxtInt txtEnriquecer;
	private TxtInt txtTpsMin;

	public OpcaoFuncEsp_AntiLagTurbo() {
		super(R.get("op.laranja.antilagturbo.caminho"), R.get("op.laranja.antilagturbo.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {

		// All three columns size to their preferred width, so the label column fits the longest
		// translated label.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));

		builder.append("", criarCheckHabilitado(), 3);

		builder.append(R.get("op.laranja.antilagturbo.inicia"), criarCampoInicia(), new JLabel("bar"));
		builder.append(R.get("op.laranja.antilagturbo.termina"), criarCampoTermina(), new JLabel("bar"));
		builder.append(R.get("op.laranja.antilagturbo.corrigirpontoem"), criarCampoCorrigirPontoEm(), new JLabel("ºAPMS"));
		builder.append(R.get("op.laranja.antilagturbo.enriquecer"), criarCampoEnriquecer(), new JLabel("%"));
		builder.append(R.get("op.laranja.antilagturbo.tpsmin"), criarCampoTpsMin(), new JLabel("%"));

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	// @formatter:off
	//--------------------------------------------------------------------------
	// Componentes
	//--------------------------------------------------------------------------
	// @formatter:on

	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.laranja.antilagturbo.ativado"));
		chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_ANTI_LAG_LIG_DESLIG);
		return chkHabilitado;
	}

	private TxtDouble criarCampoInicia() {
		txtInicia = new TxtDouble(1, 1).minMax(0d, 5.9).setIncrDescr(0.1).format("0.00")
				.setCampoMapa(MapaEnum.B1_ANTI_LAG_INICIA);
		// A change to the start value corrects the end field, not the start field itself.
		txtInicia.setGatilhoAteracaoValor(new Runnable() {
			public void run() {
				tratarTermina();
			}
		});
		return txtInicia;
	}

	private TxtDouble criarCampoTermina() {
		txtTermina = new TxtDouble(1, 1).minMax(0.2, 6d).setIncrDescr(0.1).format("0.00")
				.setCampoMapa(MapaEnum.B1_ANTI_LAG_TERMINA);
		// Symmetrically, a change to the end value corrects the start field.
		txtTermina.setGatilhoAteracaoValor(new Runnable() {
			public void run() {
				tratarInicia();
			}
		});
		return txtTermina;
	}

	private TxtDouble criarCampoCorrigirPontoEm() {
		txtCorrigirPontoEm = new TxtDouble(2, 2).minMax(-20d, 43.75).setIncrDescr(0.25).format("0.00").fixedSignal()
				.setCampoMapa(MapaEnum.B1_ANTI_LAG_PONTO);
		return txtCorrigirPontoEm;
	}

	private TxtInt criarCampoEnriquecer() {
		txtEnriquecer = new TxtInt(3).minMax(0, 100).setIncrDescr(1).format("#,##0").fixedSignal()
				.setCampoMapa(MapaEnum.B1_ANTI_LAG_ENRIQUECER);
		return txtEnriquecer;
	}

	private TxtInt criarCampoTpsMin() {
		txtTpsMin = new TxtInt(3).minMax(15, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B1_ANTI_LAG_TPS_MIN);
		return txtTpsMin;
	}

	// @formatter:off
	//--------------------------------------------------------------------------
	// Atualizacao de componentes
	//--------------------------------------------------------------------------
	// @formatter:on

	private void tratarTermina() {

		// For example, start 2.0 and end 1.5 gives an end of 2.1. Start 1.0 and end 1.5 leaves the
		// end as it is.
		double inicia = txtInicia.getValue();
		double termina = txtTermina.getValue();

		if (inicia >= termina) {
			// Because the start tops out at 5.9, the raised end reaches at most 6.0, which is the
			// end field's own upper bound.
			termina = inicia + 0.1;
		}

		// The end is written back even when it was not changed.
		txtTermina.setValue(termina);
	}

	private void tratarInicia() {

		double inicia = txtInicia.getValue();
		double termina = txtTermina.getValue();

		// For example, end 1.0 and start 1.2 gives a start of 0.9.
		if (inicia >= termina) {
			// The end's minimum of 0.2 keeps the lowered start at 0.1 or above, within the start
			// field's lower bound of 0.
			inicia = termina - 0.1;
		}

		txtInicia.setValue(inicia);
	}

}
