/*
 * Builds the shift stage option panel: a form of controls, each tied to a MapaEnum entry through
 * setCampoMapa, beside an info notice about the activation modes. The on and off rpm fields are
 * kept apart by handlers that depend on the mode combo. In range mode (index 0), value-change
 * triggers push one field so the off rpm stays above the on rpm. In trigger mode (index 1),
 * focus-lost handlers only enforce a 200 rpm distance and write any correction straight into the
 * MotorMapa. Every handler reads the fields assigned by the criar methods, so those must run
 * before a trigger fires.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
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

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OpcaoFuncEsp_ShiftStage extends PanelOpcao {
	
	private CheckCampo chkHabilitado;
	private ComboCampo cboModoAcionamento;
	private TxtInt txtLigar;
	private TxtInt txtDesligar;
	private TxtInt txtTpsMin;
	private ComboCampo cboAcionamentoInvertido;
	
	public OpcaoFuncEsp_ShiftStage() {
		super(R.get("op.laranja.shiftstage.caminho"), R.get("op.laranja.shiftstage.title"), ItemOpcaoCor.LARANJA);
	}
	
	@Override
	protected JPanel criarPanelConteudo() {				
		// Two columns with a 20dlu gap: the data form on the left and the notice on the right,
		// both aligned to the top.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 20dlu, pref", "top:pref"));
		builder.append(criarPanelDados());
		builder.append(criarPanelSegundoDiv());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}
	
	
	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:pref, 4dlu, pref, 4dlu, pref"));

		builder.append("", criarCheckHabilitado(), 3);
		builder.append(R.get("op.laranja.shiftstage.modoacionamento"), criarComboModoAcionamento(), 3);
		builder.append(R.get("op.laranja.shiftstage.ligar"), criarCampoLigar(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.shiftstage.desligar"), criarCampoDesligar(), new JLabel("rpm"));
		builder.append(R.get("op.laranja.shiftstage.tpsmin"), criarCriarCampoTpsMin(), new JLabel("%"));
		builder.append(R.get("op.laranja.shiftstage.acionamentoinvertido"), criarComboAcionamentoInvertido(), new JLabel());
		
		return builder.getPanel();		
	}
	
	
	private JPanel criarPanelSegundoDiv() {
		// The first row is a fixed 38dlu spacer; nextRow skips it so the notice lands in the
		// second row, below the top of the data form.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "38dlu, pref"));

		builder.nextRow();
		
		builder.append(criarPanelAvisoDiferencaModoGatilho());
		
		return builder.getPanel();
	}
	
	
	private JPanel criarPanelAvisoDiferencaModoGatilho() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.laranja.shiftstage.msgdiferenca"));
		
		return builder.getPanel();
	}
	
	
	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.laranja.shiftstage.ativado"));
		chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_SHIFT_STAGE_LIG_DESLIG);
		
		return chkHabilitado;
	}
	
	
	private ComboCampo criarComboModoAcionamento() {
		cboModoAcionamento = new ComboCampo();
		cboModoAcionamento.setModel(new ComboCampoModel(new String[]{
				R.get("op.laranja.shiftstage.modoacionamento.faixa"),
				R.get("op.laranja.shiftstage.modoacionamento.gatilho")}));
		// Index 0 is range mode and index 1 trigger mode, and every handler below tests getValue()
		// against these indexes, so the item order must not change.
		cboModoAcionamento.setCampoMapa(MapaEnum.B1_FLAG_SHIFT_STAGE_GATILHO_FAIXA);
		// Switching mode runs the range-mode check on the off rpm.
		cboModoAcionamento.setGatilhoAteracaoValor(this::tratarModoAcionamentoDesligar);
		
		return cboModoAcionamento;
	}
	
	/*
	 * RPM de acionamento do estagio
	 */
	private TxtInt criarCampoLigar() {
		txtLigar = new TxtInt(5)
				.minMax(100, 15800)
				.setIncrDescr(100)
				.format("#,##0")
				.setCampoMapa(MapaEnum.B1_SHIFT_STAGE_RPM_LIG);
		
		// The range-mode check runs on every value change, while the trigger-mode check runs only
		// when the field loses focus.
		txtLigar.setGatilhoAteracaoValor(this::tratarModoAcionamentoLigar);
		
		txtLigar.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				tratarModoAcionamentoLigarGatinho();
			}
			
		});
		
		return txtLigar;
	}

	/*
	 * RPM de desligamento do estagio
	 */
	private TxtInt criarCampoDesligar() {
		txtDesligar = new TxtInt(5)
				.minMax(300, 16000)
				.setIncrDescr(100)
				.format("#,##0")
				.setCampoMapa(MapaEnum.B1_SHIFT_STAGE_RPM_DESLIG);

		// The off field also uses the on-field handler, so editing the off rpm in range mode moves
		// the on rpm down rather than the off rpm up.
		txtDesligar.setGatilhoAteracaoValor(this::tratarModoAcionamentoLigar);
		txtDesligar.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				tratarModoAcionamentoDesligarGatinho();
			}
			
		});
		
		return txtDesligar;
	}
	
	/*
	 * TPS minimo para entrar no shift stage
	 */
	private TxtInt criarCriarCampoTpsMin() {
		txtTpsMin = new TxtInt(3)
				.minMax(0, 100)
				.setIncrDescr(1)
				.format("#0")
				.setCampoMapa(MapaEnum.B2_SHIFTS3_SHIFT_STAGE_TPS_MIN);
		
		return txtTpsMin;
	}
	
	
	private ComboCampo criarComboAcionamentoInvertido() {
		cboAcionamentoInvertido = new ComboCampo();
		cboAcionamentoInvertido.setModel(new ComboCampoModel(new String[]{
				R.get("op.laranja.shiftstage.acionamentoinvertido.nao"),
				R.get("op.laranja.shiftstage.acionamentoinvertido.sim")}));
		cboAcionamentoInvertido.setCampoMapa(MapaEnum.B1_FLAG_SHIFT_STAGE_INVERTIDO);
		
		return cboAcionamentoInvertido;
	}
	
	
	
	/**
	 * Range mode only: when the off rpm is not more than 100 above the on rpm, it is pushed to on
	 * + 200. For example, on 5000 and off 5050 make off 5200. Otherwise the value is written back
	 * unchanged.
	 */
	private void tratarModoAcionamentoDesligar() {
		if (cboModoAcionamento.getValue() == 1) return;

		int ligar = txtLigar.getValue();
		int desligar = txtDesligar.getValue();

		if ((ligar + 100) >= desligar) {
			desligar = (ligar + 200);
		}

		txtDesligar.setValue(desligar);
	}
	

	/**
	 * Range mode only: this mirrors the method above, lowering the on rpm to off − 200 when the
	 * gap is 100 or less. For example, off 6000 and on 6000 make on 5800.
	 */
	private void tratarModoAcionamentoLigar() {
		if (cboModoAcionamento.getValue() == 1) return;

		int ligar = txtLigar.getValue();
		int desligar = txtDesligar.getValue();

		if ((ligar + 100) >= desligar) {
			ligar = (desligar - 200);
		}
		
		txtLigar.setValue(ligar);
	}
	
	
	/**
	 * Trigger mode only: when the fields are less than 200 apart in either direction, the on rpm
	 * becomes off − 200. For example, on 5000 and off 5100 give 4900. A larger gap is kept even
	 * when on is above off.
	 */
	private void tratarModoAcionamentoLigarGatinho() {
		if (cboModoAcionamento.getValue() == 0) return;
		
		int ligar = txtLigar.getValue();
		int desligar = txtDesligar.getValue();
		
		if (Math.abs(ligar - desligar) < 200) {
			ligar = desligar - 200;
		}

		// Only a real change is written, both to the field and directly to its MotorMapa entry.
		if (txtLigar.getValue() != ligar) {
			txtLigar.setValue(ligar);
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			motorMapa.set(MapaEnum.B1_SHIFT_STAGE_RPM_LIG, ligar);
		}
	}
	
	
	/**
	 * Trigger-mode counterpart for the off field: a gap under 200 sets off to on + 200. For
	 * example, on 5000 and off 4900 give 5200.
	 */
	private void tratarModoAcionamentoDesligarGatinho() {
		if (cboModoAcionamento.getValue() == 0) return;
		
		int ligar = txtLigar.getValue();
		int desligar = txtDesligar.getValue();
		
		if (Math.abs(ligar - desligar) < 200) {
			desligar = ligar + 200;
		}

		if (txtDesligar.getValue() != desligar) {
			txtDesligar.setValue(desligar);
			MotorMapa motorMapa = MotorMapaFactory.getInstance();
			motorMapa.set(MapaEnum.B1_SHIFT_STAGE_RPM_DESLIG, desligar);
		}
	}
	
	
	@Override
	public void executarProcesso() {
		super.executarProcesso();
	}
	
	
}
