/*
 * Builds a Swing settings panel for lambda-probe fuel correction: a form column of fields and
 * combos, plus a side column with two warning panels and two XY charts. Most fields are bound to
 * MapaEnum items through setCampoMapa, while the narrowband/widebad objective pairs and the
 * cold-engine enrichment pair write the shared MotorMapa themselves, each pair storing one map
 * value shown in two units. Change triggers keep the charts, the unit labels and the strictly
 * ascending order of the five TPS/MAP positions in sync. eventoCarregar rebuilds the probe combo
 * and field limits before reading values, and value triggers are switched off while fields are
 * filled so loading does not write back.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.azul;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaFactory;
import br.com.galnotix.ecumanager.data.converter.Ms001Converter;
import br.com.galnotix.ecumanager.data.converter.ObjetivoMvConverter;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.FiringOrderEnum;
import br.com.galnotix.ecumanager.data.enuns.SondaCorteEnum;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.chart.xy.GraficoXY;
import br.com.galnotix.ecumanager.gui.chart.xy.correcao_sonda.GraficoXYCorrecaoSonda;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.control.TxtCampo;
import br.com.galnotix.ecumanager.gui.control.TxtDouble;
import br.com.galnotix.ecumanager.gui.control.TxtInt;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampo;
import br.com.galnotix.ecumanager.gui.control.combo.ComboCampoModel;
import br.com.galnotix.ecumanager.gui.control.combo.ComboItem;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.Sizes;
import com.jgoodies.forms.util.DefaultUnitConverter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Form panel whose per-position arrays are indexed pos - 1 for positions 1 to 5, so every loop
 * over them runs 0 to 4.
 */
public class OpcaoMapInjecao_CorrecaoSondaLambda extends PanelOpcao {

	private CheckCampo chkHabilitado;
	private JLabel lblSondaReferencia;
	private ComboCampo cboSondaReferencia;
	private ComboCampo cboObjetivoPor;
	private JLabel lblEspacoDiv2CorrecaoIndividual;
	private ComboCampo cboCorrecaaoIndividual;
	private JPanel panelCorrecaoIndividual;

	/**
	 * The Narrow/Wide pairs below hold one stored value each; tratarObjetivoSonda shows only one
	 * field of each pair, chosen from the reference probe.
	 */
	private TxtInt txtObjetivoQuenteNarrow;
	private TxtDouble txtObjetivoQuenteWide;
	private TxtInt txtObjetivoFrioNarrow;
	private TxtDouble txtObjetivoFrioWide;
	private JLabel lblUnidadeObjetivoQuente;
	private JLabel lblUnidadeObjetivoFrio;
	/**
	 * Position fields per point: TPS in % or MAP in bar, only one set visible at a time according
	 * to cboObjetivoPor.
	 */
	private TxtInt[] txtObjetivoTps;
	private TxtDouble[] txtObjetivoMap;
	/**
	 * Per-point objectives; these have no campoMapa and are read and written through the two
	 * converters instead.
	 */
	private TxtInt[] txtObjetivoNarrow;
	private TxtDouble[] txtObjetivoWide;
	private JLabel[] lblUnidadeObjetivoPosicao;
	private JLabel[] lblUnidadeObjetivoValor;
	private TxtInt txtMotorFrioEnriquecerNarrow;
	private TxtDouble txtMotorFrioEnriquecerWide;
	private JLabel lblUnidadeMotorFrioEnriquecer;

	private TxtInt txtCorrigirACada;
	private TxtInt txtMaxCorrecaoPositiva;
	private TxtInt txtMinCorrecaoNegativa;
	/**
	 * Labels in front of each correction factor row, showing the matching position value plus
	 * unit, set by atualizarPosicaoFatorCorrecao.
	 */
	private JLabel[] lblFatorCorrecaoPos;
	private TxtInt[] txtFatorCorrecaoPositivo;
	private TxtInt[] txtFatorCorrecaoNegativo;
	private TxtInt txtTempoAquecimentoSonda;
	private TxtInt txtRotacaoMin;
	private TxtInt txtRotacaoMax;
	private TxtDouble txtMapAbaixoDe;
	private TxtInt txtTpsAbaixoDe;
	private TxtInt txtTempMotorMin;
	private ComboCampo cboDuranteAccRapida;
	private ComboCampo cboDuranteCorteIgnicao;
	private JPanel panelAvisoOrdemIgnicao;
	private JPanel panelAvisoMarchaLenta;
	private GraficoXY graficoObjetivo;
	private GraficoXYCorrecaoSonda graficoCorrecao;

	/**
	 * Both converters read and write the same B2_INJ_CORR_SONDA_OBJETIVO_n item, one as an Integer
	 * in mV and one as a Double, which is how a narrow edit yields the wide value and back.
	 */
	private ObjetivoMvConverter objetivoMvConverter;
	private Ms001Converter ms001Converter;

	private JLabel lblTempoAquecimentoDesc;
	private JLabel lblTempoAquecimentoUnidade;

	public OpcaoMapInjecao_CorrecaoSondaLambda() {
		super(R.get("op.azul.correcaosonda.caminho"), R.get("op.azul.correcaosonda.title"), ItemOpcaoCor.AZUL);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		// Converters and arrays are created here, before the sub-panels, because the field
		// factories store their controls into these arrays.
		objetivoMvConverter = new ObjetivoMvConverter();
		ms001Converter = new Ms001Converter();

		txtObjetivoTps = new TxtInt[5];
		txtObjetivoMap = new TxtDouble[5];
		txtObjetivoNarrow = new TxtInt[5];
		txtObjetivoWide = new TxtDouble[5];
		lblUnidadeObjetivoPosicao = new JLabel[5];
		lblUnidadeObjetivoValor = new JLabel[5];
		lblFatorCorrecaoPos = new JLabel[5];
		txtFatorCorrecaoPositivo = new TxtInt[5];
		txtFatorCorrecaoNegativo = new TxtInt[5];
		lblTempoAquecimentoDesc = new JLabel(R.get("op.azul.correcaosonda.aquecimentosonda"));
		lblTempoAquecimentoUnidade = new JLabel("s");

		// Unit labels start empty; tratarObjetivoSonda fills them with mV or λ once the probe
		// combo has items.
		lblUnidadeObjetivoQuente = new JLabel();
		lblUnidadeObjetivoFrio = new JLabel();
		lblUnidadeMotorFrioEnriquecer = new JLabel();

		// Two columns with a 20 dlu gap: the form on the left and the warnings and charts on the
		// right, aligned to the top.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 20dlu, pref", "top:pref"));
		builder.append(criarPanelCadastro());
		builder.append(criarPanelSegundoDiv());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelCadastro() {
		// Five columns: right-aligned label, gap, field, gap, unit; combos span 3 columns and
		// nested panels span all 5.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:110dlu, 4dlu, pref, 4dlu, 70dlu"));
		builder.append("", criarCheckHabilitado(), 3);
		builder.appendSeparator(R.get("op.azul.correcaosonda.sep.sondalambda"));
		// The line gap is zero around the individual-correction panel so that, when
		// tratarCorrecaoIndividual hides it, no spacing is left behind; the usual 3 dlu gap is
		// restored right after.
		builder.lineGapSize(Sizes.ZERO);
		builder.append(criarPanelCorrecaoIndividualCilindro(), 5);
		builder.lineGapSize(Sizes.DLUX3);
		// The label text is left empty here and set later by tratarSondaReferenciaOuPrincipal.
		builder.append(lblSondaReferencia = new JLabel());
		builder.append(criarComboSondaReferencia(), 3);
		builder.appendSeparator(R.get("op.azul.correcaosonda.set.objmarchalenta"));
		builder.append(R.get("op.azul.correcaosonda.motorfrio"), criarPanelObjetivoFrio(), lblUnidadeObjetivoFrio);
		builder.append(R.get("op.azul.correcaosonda.motorquente"), criarPanelObjetivoQuente(), lblUnidadeObjetivoQuente);
		builder.appendSeparator(R.get("op.azul.correcaosonda.sep.objetivosonda"));
		builder.append(R.get("op.azul.correcaosonda.objetivopor"), criarComboObjetivoPor(), 3);
		builder.append(criarPanelObjetivos(), 5);
		builder.appendSeparator(R.get("op.azul.correcaosonda.sep.duranteaquecimentomotor"));
		builder.append(R.get("op.azul.correcaosonda.enriquecer"), criarPanelMotorFrioEnriquecer(), lblUnidadeMotorFrioEnriquecer);
		builder.appendSeparator(R.get("op.azul.correcaosonda.sep.fatorescorrecao"));
		builder.append(R.get("op.azul.correcaosonda.ajustaracada"), criarCampoCorrigirACada(), new JLabel(R.get("op.azul.correcaosonda.ignicoes")));
		builder.append(criarPanelFatoresCorrecao(), 5);
		builder.appendSeparator(R.get("op.azul.correcaosonda.sep.controlesoperacao"));
		builder.append(lblTempoAquecimentoDesc, criarCampoTempoAquecimentoSonda(), lblTempoAquecimentoUnidade);
		builder.append(R.get("op.azul.correcaosonda.rotacaomin"), criarCampoRotacaoMin(), new JLabel("rpm"));
		builder.append(R.get("op.azul.correcaosonda.rotacaomax"), criarCampoRotacaoMax(), new JLabel("rpm"));
		builder.append(R.get("op.azul.correcaosonda.mapabaixode"), criarCampoMapAbaixoDe(), new JLabel("bar"));
		builder.append(R.get("op.azul.correcaosonda.tpsabaixode"), criarCampoTpsAbaixoDe(), new JLabel("%"));
		builder.append(R.get("op.azul.correcaosonda.tempminmotor"), criarCampoTempMotorMin(), new JLabel("ºC"));
		builder.append(R.get("op.azul.correcaosonda.duranteaceleracaorapida"), criarComboDuranteAceleracaoRapida(), 3);
		builder.append(R.get("op.azul.correcaosonda.durantecorteignicao"), criarComboDuranteCortesIgnicao(), 3);
		return builder.getPanel();
	}

	private JPanel criarPanelCorrecaoIndividualCilindro() {
		// The first 3 dlu row only adds space above the combo; nextRow skips it so the combo lands
		// on the second row.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:110dlu, 4dlu, fill:pref:grow", "3dlu, pref, pref"));
		builder.nextRow();
		builder.append(R.get("op.azul.correcaosonda.correcaoindividual"), criarComboCorrecaoIndividual());
		JPanel panel = builder.getPanel();
		// Kept in a field because both tratarCorrecaoIndividual and
		// tratarSondaReferenciaOuPrincipal read or change its visibility.
		panelCorrecaoIndividual = panel;
		return panel;
	}

	/**
	 * Makes an empty square label used as a spacer; the dialog-unit size is turned into pixels
	 * against the builder's panel, so 15 dlu becomes whatever pixel count that panel's font gives.
	 */
	private JLabel getLabelMargin(DefaultFormBuilder builder, int tamanhoDlu) {
		int tamanhoEspacos = DefaultUnitConverter.getInstance().dialogUnitXAsPixel(tamanhoDlu, builder.getPanel());
		JLabel lbl = new JLabel();
		lbl.setPreferredSize(new Dimension(tamanhoEspacos, tamanhoEspacos));
		return lbl;
	}

	private JPanel criarPanelSegundoDiv() {
		// Stacks, top to bottom, the firing-order warning, a spacer, the idle warning and the two
		// charts; the spacer is toggled together with the individual-correction panel.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "bottom:65dlu, pref, 40dlu, pref, pref"));
		this.lblEspacoDiv2CorrecaoIndividual = getLabelMargin(builder, 15);
		builder.append(criarPanelAvisoOrdemIgnicao());
		builder.append(this.lblEspacoDiv2CorrecaoIndividual);
		builder.append(criarPanelAvisoMarchaLenta());
		builder.append(criarPanelGraficoObjetivo());
		builder.append(criarPanelGraficoCorrecao());
		return builder.getPanel();
	}

	private JPanel criarPanelAvisoOrdemIgnicao() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref", "pref, 14dlu"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.azul.correcaosonda.msgavisoordemignicao"));
		JPanel panel = builder.getPanel();
		// Hidden by default; only tratarCorrecaoIndividual shows it, and only when the firing
		// order is not configured and individual correction is offered.
		panel.setVisible(false);
		panelAvisoOrdemIgnicao = panel;
		return panel;
	}

	private JPanel criarPanelAvisoMarchaLenta() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.azul.correcaosonda.msgavisomarchalenta"));
		JPanel panel = builder.getPanel();
		// Hidden by default; tratarIgnicaoMarchaLenta shows it when idle ignition correction is
		// off.
		panel.setVisible(false);
		panelAvisoMarchaLenta = panel;
		return panel;
	}

	private JPanel criarPanelGraficoObjetivo() {
		// Five points, one per objective position.
		graficoObjetivo = new GraficoXY(5, " - ", " - ", "#0.00", "#0.00", false);
		JPanel panel = graficoObjetivo.getPanel();
		Dimension d = new Dimension(500, 250);
		panel.setPreferredSize(d);
		graficoObjetivo.setColorLine(new Color(153, 29, 249));
		// Seeds each point with x = i / 0.01, about 100 * i, and y = 0.01; eventoCarregar clears
		// these and loads the real values.
		for (int i = 0; i < 5; i++) {
			graficoObjetivo.atualizarValorX(i, i / 0.01);
			graficoObjetivo.atualizarValorY(i, +0.01);
		}
		return panel;
	}

	private JPanel criarPanelGraficoCorrecao() {
		graficoCorrecao = new GraficoXYCorrecaoSonda(5, " - ", R.get("op.azul.correcaosonda.graficocorr.fatorescorrecao"), "#0.00", "+#,##0;-#", false);
		JPanel panel = graficoCorrecao.getPanel();
		Dimension d = new Dimension(500, 250);
		panel.setPreferredSize(d);
		// The Y range of -100 to 100 covers the -90 to 90 limits of the correction factor fields.
		graficoCorrecao.setIntevaloRange(-100d, 100d);
		// Series 1 holds the positive factors and series 2 the negative ones, matching the
		// positivo flag in criarCampoFatorCorrecao.
		for (int i = 0; i < 5; i++) {
			graficoCorrecao.atualizarValorX(i, i / 0.01);
			graficoCorrecao.atualizarValorY(i, +0.01, 1);
			graficoCorrecao.atualizarValorY(i, -0.01, 2);
		}
		return panel;
	}

	private CheckCampo criarCheckHabilitado() {
		chkHabilitado = new CheckCampo();
		chkHabilitado.setText(R.get("op.azul.correcaosonda.ativada"));
		chkHabilitado.setCampoMapa(MapaEnum.B1_FLAG_SONDA_CORRRECAO);
		return chkHabilitado;
	}

	private ComboCampo criarComboSondaReferencia() {
		cboSondaReferencia = new ComboCampo();
		// Starts with a single empty item; the real items depend on the installed probes and are
		// built by tratarSondaReferencia.
		cboSondaReferencia.setModel(new ComboCampoModel(new String[] { "" }));
		cboSondaReferencia.setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_PRINCIPAL);
		// Changing the reference probe swaps between mV and λ fields.
		cboSondaReferencia.setGatilhoAteracaoValor(this::tratarObjetivoSonda);
		return cboSondaReferencia;
	}

	private ComboCampo criarComboObjetivoPor() {
		this.cboObjetivoPor = new ComboCampo();
		cboObjetivoPor.setModel(new ComboCampoModel(new String[] { R.get("op.azul.correcaosonda.objetivopor.map"), R.get("op.azul.correcaosonda.objetivopor.tps") }));
		cboObjetivoPor.setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_TPS_MAP);
		// Order matters: visibility is switched first, then both charts and the factor labels read
		// the new selection and the now-visible position fields.
		cboObjetivoPor.setGatilhoAteracaoValor(() -> {
			tratarObjetivosPosicao();
			atualizarGraficoObjetivo();
			atualizarGraficoCorrecao();
			atualizarPosicaoFatorCorrecao();
		});
		return cboObjetivoPor;
	}

	private ComboCampo criarComboCorrecaoIndividual() {
		ComboCampoModel model = new ComboCampoModel(
				new String[] { R.get("op.azul.correcaosonda.correcaoindividual.desativada"), R.get("op.azul.correcaosonda.correcaoindividual.ativada") });
		cboCorrecaaoIndividual = new ComboCampo();
		cboCorrecaaoIndividual.setModel(model);
		cboCorrecaaoIndividual.setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_INDIVIDUAL_LIG_DESLIG);
		// Only relabels the reference/principal probe label; it does not touch any map value
		// itself.
		cboCorrecaaoIndividual.setGatilhoAteracaoValor(this::tratarSondaReferenciaOuPrincipal);
		return cboCorrecaaoIndividual;
	}

	private JPanel criarPanelObjetivoQuente() {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("pref, pref", "pref");
		JPanel panelObjetivo = new JPanel(layout);
		panelObjetivo.add(criarCampoObjetivoQuenteNarrow(), cc.xy(1, 1));
		panelObjetivo.add(criarCampoObjetivoQuenteWide(), cc.xy(2, 1));
		return panelObjetivo;
	}

	private TxtInt criarCampoObjetivoQuenteNarrow() {
		// 400 to 1200 in steps of 5, the same limits used for the per-point narrow objectives.
		txtObjetivoQuenteNarrow = new TxtInt(5).minMax(400, 1200).setIncrDescr(5).setCampoMapa(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_NARROW);
		return txtObjetivoQuenteNarrow;
	}

	private TxtDouble criarCampoObjetivoQuenteWide() {
		// The lower bound 0.59 is replaced by tratarSondaReferencia with 0.65 when the probe is an
		// analog wideband.
		txtObjetivoQuenteWide = new TxtDouble(1, 2).minMax(0.59, 1.1).setIncrDescr(0.01).setCampoMapa(MapaEnum.B1_SONDA_OBJETIVO_QUENTE_WIDE);
		return txtObjetivoQuenteWide;
	}

	private JPanel criarPanelObjetivoFrio() {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("pref, pref", "pref");
		JPanel panelObjetivo = new JPanel(layout);
		panelObjetivo.add(criarCampoObjetivoFrioNarrow(), cc.xy(1, 1));
		panelObjetivo.add(criarCampoObjetivoFrioWide(), cc.xy(2, 1));
		return panelObjetivo;
	}

	private TxtInt criarCampoObjetivoFrioNarrow() {
		txtObjetivoFrioNarrow = new TxtInt(5).minMax(400, 1200).setIncrDescr(5).setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_NARROW);
		return txtObjetivoFrioNarrow;
	}

	private TxtDouble criarCampoObjetivoFrioWide() {
		txtObjetivoFrioWide = new TxtDouble(1, 2).minMax(0.59, 1.1).setIncrDescr(0.01).setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA_OBJETIVO_FRIO_WIDE);
		return txtObjetivoFrioWide;
	}

	private JPanel criarPanelMotorFrioEnriquecer() {
		CellConstraints cc = new CellConstraints();
		FormLayout layout = new FormLayout("pref, pref", "pref");
		JPanel panelObjetivo = new JPanel(layout);
		panelObjetivo.add(criarCampoMotorFrioEnriquecerNarrow(), cc.xy(1, 1));
		panelObjetivo.add(criarCampoMotorFrioEnriquecerWide(), cc.xy(2, 1));
		return panelObjetivo;
	}

	private TxtInt criarCampoMotorFrioEnriquecerNarrow() {
		// No campoMapa: the raw stored value is narrow / 50, so 0 to 500 in steps of 50 covers raw
		// 0 to 10, one raw unit per step.
		txtMotorFrioEnriquecerNarrow = new TxtInt(5).minMax(0, 500).setIncrDescr(50);
		txtMotorFrioEnriquecerNarrow.setGatilhoAteracaoValor(() -> gravarMotorFrioEnriquecerNarrow(this.txtMotorFrioEnriquecerNarrow.getValue()));
		return txtMotorFrioEnriquecerNarrow;
	}

	private TxtDouble criarCampoMotorFrioEnriquecerWide() {
		// Same raw value seen as raw / 100, so 0 to 0.1 in steps of 0.01 also covers raw 0 to 10.
		txtMotorFrioEnriquecerWide = new TxtDouble(1, 2).minMax(0d, 0.1).setIncrDescr(0.01);
		txtMotorFrioEnriquecerWide.setGatilhoAteracaoValor(() -> gravarMotorFrioEnriquecerWide(this.txtMotorFrioEnriquecerWide.getValue()));
		return txtMotorFrioEnriquecerWide;
	}

	private JPanel criarPanelObjetivos() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:110dlu, 4dlu, pref, 0dlu, pref, 4dlu, pref, 4dlu, pref, 0dlu, pref, 4dlu, pref"));
		// Montar dados das colunas
		for (int pos = 1; pos <= 5; pos++) {
			lblUnidadeObjetivoPosicao[pos - 1] = new JLabel("%");
			lblUnidadeObjetivoValor[pos - 1] = new JLabel("mV");
			builder.append(String.format("#%d", pos));
			builder.append(criarCampoObjetivoTps(pos));
			builder.append(criarCampoObjetivoMap(pos));
			builder.append(lblUnidadeObjetivoPosicao[pos - 1]);
			builder.append(criarCampoObjetivoNarrow(pos));
			builder.append(criarCampoObjetivoWide(pos));
			builder.append(lblUnidadeObjetivoValor[pos - 1]);
		}
		return builder.getPanel();
	}

	private TxtInt criarCampoObjetivoTps(int pos) {
		// Limits leave room for a strictly ascending series in steps of 5: pos 1 gets 0 to 80 and
		// pos 5 gets 20 to 100, so four other points always fit on either side.
		final int limiteInferior = (5 * (pos - 1));
		// 5 = Fatores, % como máximo limite = 100
		final int limiteSuperior = (5 * (5 - pos));
		TxtInt txt = new TxtInt(3).minMax(limiteInferior, 100 - limiteSuperior).setIncrDescr(5)
				.setCampoMapa(MapaEnum.valueOf(String.format("B2_INJ_CORR_SONDA_TPS_%d", pos)));
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				// Highlights this point on the objective chart while the field has focus.
				graficoObjetivo.marcarValorX(pos - 1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				graficoObjetivo.removerMarcacao();
			}
		});
		txt.setGatilhoAteracaoValor(() -> {
			final int valor = txt.getValue();
			// Neighbours are reordered only when the user edits this field; a value set by code
			// while another control has focus skips the cascade.
			final boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
			if (temFoco) {
				// Runs before the chart update so the neighbours are already pushed apart when
				// this point is redrawn.
				tratarAlteracaoValoresObjetivos(true, pos);
			}
			graficoObjetivo.atualizarValorX(pos - 1, valor);
			graficoCorrecao.atualizarValorX(pos - 1, valor);
			if (temFoco) {
				// Re-marks the point because updating the chart value may move or clear the
				// marker.
				graficoObjetivo.marcarValorX(pos - 1);
			}
		});
		adicionarEventoSetasFoco(txt);
		txtObjetivoTps[pos - 1] = txt;
		return txt;
	}

	private TxtDouble criarCampoObjetivoMap(int pos) {
		// Same scheme as TPS with steps of 0.1 and a base of -0.8 to 6.0: pos 1 gets -0.8 to 5.6
		// and pos 5 gets -0.4 to 6.0.
		final double limiteInferior = (0.10 * (pos - 1));
		// 0.1 = Fatores, % como máximo limite = 6
		final double limiteSuperior = (0.1 * (5 - pos));
		TxtDouble txt = new TxtDouble(1, 2).minMax(-0.8 + limiteInferior, 6.00d - limiteSuperior).setIncrDescr(0.1)
				.setCampoMapa(MapaEnum.valueOf(String.format("B2_INJ_CORR_SONDA_MAP_%d", pos)));
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoObjetivo.marcarValorX(pos - 1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				graficoObjetivo.removerMarcacao();
			}
		});
		txt.setGatilhoAteracaoValor(() -> {
			final double valor = txt.getValue();
			final boolean temFoco = FocusManager.getCurrentManager().getFocusOwner() == txt;
			if (temFoco) {
				tratarAlteracaoValoresObjetivos(false, pos);
			}
			graficoObjetivo.atualizarValorX(pos - 1, valor);
			graficoCorrecao.atualizarValorX(pos - 1, valor);
			if (temFoco) {
				graficoObjetivo.marcarValorX(pos - 1);
			}
		});
		adicionarEventoSetasFoco(txt);
		txtObjetivoMap[pos - 1] = txt;
		return txt;
	}

	private TxtInt criarCampoObjetivoNarrow(int pos) {
		// Not bound via setCampoMapa; its trigger writes through gravarObjetivoNarrowMapa, which
		// also refreshes the wide twin.
		TxtInt txt = new TxtInt(5).minMax(400, 1200).setIncrDescr(5);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoObjetivo.marcarValorY(pos - 1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				graficoObjetivo.removerMarcacao();
			}
		});
		txt.setGatilhoAteracaoValor(() -> {
			// Writes the map first so the wide field is recomputed from the stored value, then
			// updates the chart's Y for this point.
			gravarObjetivoNarrowMapa(pos, txt.getValue());
			final int valor = txt.getValue();
			graficoObjetivo.atualizarValorY(pos - 1, valor);
			if (FocusManager.getCurrentManager().getFocusOwner() == txt) {
				graficoObjetivo.marcarValorY(pos - 1);
			}
		});
		adicionarEventoSetasFoco(txt);
		txtObjetivoNarrow[pos - 1] = txt;
		return txt;
	}

	private TxtDouble criarCampoObjetivoWide(int pos) {
		// Min 0.65 here is only the start; tratarSondaReferencia resets it to 0.59 or 0.65 for
		// every point.
		TxtDouble txt = new TxtDouble(1, 2).minMax(0.65, 1.1).setIncrDescr(0.01);
		txt.setGatilhoAteracaoValor(() -> {
			gravarObjetivoWideMapa(pos, txt.getValue());
			final double valor = txt.getValue();
			graficoObjetivo.atualizarValorY(pos - 1, valor);
			if (FocusManager.getCurrentManager().getFocusOwner() == txt) {
				graficoObjetivo.marcarValorY(pos - 1);
			}
		});
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoObjetivo.marcarValorY(pos - 1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				graficoObjetivo.removerMarcacao();
			}
		});
		adicionarEventoSetasFoco(txt);
		txtObjetivoWide[pos - 1] = txt;
		return txt;
	}

	private TxtInt criarCampoCorrigirACada() {
		// Correction step interval, from 1 to 64 ignitions.
		this.txtCorrigirACada = new TxtInt(2).minMax(1, 64).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SONDA_IGNICAO);
		return txtCorrigirACada;
	}

	private TxtInt criarCampoMaxCorrecaoPositiva() {
		this.txtMaxCorrecaoPositiva = new TxtInt(2).minMax(0, 90).setIncrDescr(1).format("#0").fixedSignal()
				.setCampoMapa(MapaEnum.B1_SONDA_CORR_MAX_LENTA);
		return txtMaxCorrecaoPositiva;
	}

	private TxtInt criarCampoMaxCorrecaoNegativa() {
		this.txtMinCorrecaoNegativa = new TxtInt(2).minMax(-90, 0).setIncrDescr(1).format("#0")
				.setCampoMapa(MapaEnum.B1_SONDA_CORR_MIN_LENTA);
		return txtMinCorrecaoNegativa;
	}

	private JPanel criarPanelFatoresCorrecao() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("right:110dlu, 4dlu, pref, 4dlu, pref, 4dlu, pref, 4dlu, pref"));
		builder.append("");
		// Header row: column titles (+) and (-) over the positive and negative factor columns.
		builder.appendTitle("(+)").setHorizontalAlignment(SwingConstants.CENTER);
		builder.append("");
		builder.appendTitle("(-)").setHorizontalAlignment(SwingConstants.CENTER);
		builder.nextRow();
		// Montar dados das colunas
		builder.append(R.get("op.azul.correcaosonda.marchalenta"));
		builder.append(criarCampoMaxCorrecaoPositiva());
		builder.append("%");
		builder.append(criarCampoMaxCorrecaoNegativa());
		builder.append("%");
		for (int pos = 1; pos <= 5; pos++) {
			// Label text is filled by atualizarPosicaoFatorCorrecao with the position value and
			// unit.
			lblFatorCorrecaoPos[pos - 1] = new JLabel();
			builder.append(lblFatorCorrecaoPos[pos - 1]);
			builder.append(criarCampoFatorCorrecao(pos, true));
			builder.append("%");
			builder.append(criarCampoFatorCorrecao(pos, false));
			builder.append("%");
		}
		return builder.getPanel();
	}

	private TxtInt criarCampoFatorCorrecao(int pos, boolean positivo) {
		final int min;
		final int max;
		final String tipo;
		// Positive factors range 0 to 90 and go to the MAX_n item; negative ones range -90 to 0
		// and go to MIN_n.
		if (positivo) {
			min = 0;
			max = 90;
			tipo = "MAX";
		} else {
			min = -90;
			max = 0;
			tipo = "MIN";
		}
		// Builds the enum name from the type and position, e.g. pos 3 negative gives
		// B2_INJ_CORR_SONDA_MIN_3.
		final MapaEnum campo = MapaEnum.valueOf(String.format("B2_INJ_CORR_SONDA_%s_%d", tipo, pos));
		final TxtInt txt = new TxtInt(4).minMax(min, max).setIncrDescr(1).format("#,##0").fixedSignal().setCampoMapa(campo);
		txt.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				graficoCorrecao.marcarValorX(pos - 1);
			}

			@Override
			public void focusLost(FocusEvent e) {
				graficoCorrecao.removerMarcacao();
			}
		});
		txt.setGatilhoAteracaoValor(() -> {
			final int valor = txt.getValue();
			// Series 1 for the positive factor and 2 for the negative one, both at X index pos -
			// 1.
			graficoCorrecao.atualizarValorY(pos - 1, valor, positivo ? 1 : 2);
			if (FocusManager.getCurrentManager().getFocusOwner() == txt) {
				graficoCorrecao.marcarValorX(pos - 1);
			}
		});
		adicionarEventoSetasFoco(txt);
		if (positivo) {
			txtFatorCorrecaoPositivo[pos - 1] = txt;
		} else {
			txtFatorCorrecaoNegativo[pos - 1] = txt;
		}
		return txt;
	}

	private TxtInt criarCampoTempoAquecimentoSonda() {
		this.txtTempoAquecimentoSonda = new TxtInt(3).minMax(1, 240).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SONDA_AQUECIMENTO);
		return txtTempoAquecimentoSonda;
	}

	private TxtInt criarCampoRotacaoMin() {
		// Min upper bound 15900 and max lower bound 200 leave room for the 100 rpm gap kept by
		// tratarRotacaoMaxima and tratarRotacaoMinima.
		this.txtRotacaoMin = new TxtInt(5).minMax(100, 15900).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B1_SONDA_RPM_MIN);
		// Each rpm field adjusts the other one, so min stays below max.
		this.txtRotacaoMin.setGatilhoAteracaoValor(this::tratarRotacaoMaxima);
		return txtRotacaoMin;
	}

	private TxtInt criarCampoRotacaoMax() {
		this.txtRotacaoMax = new TxtInt(5).minMax(200, 16000).setIncrDescr(100).format("#,##0").setCampoMapa(MapaEnum.B1_SONDA_RPM_MAX);
		this.txtRotacaoMax.setGatilhoAteracaoValor(this::tratarRotacaoMinima);
		return txtRotacaoMax;
	}

	private TxtDouble criarCampoMapAbaixoDe() {
		this.txtMapAbaixoDe = new TxtDouble(1, 2).minMax(-0.9, 6.0).setIncrDescr(0.1).format("0.00").setCampoMapa(MapaEnum.B1_SONDA_MAP_MAX);
		return txtMapAbaixoDe;
	}

	private TxtInt criarCampoTpsAbaixoDe() {
		this.txtTpsAbaixoDe = new TxtInt(3).minMax(0, 100).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SONDA_TPS_MAX);
		return txtTpsAbaixoDe;
	}

	private TxtInt criarCampoTempMotorMin() {
		this.txtTempMotorMin = new TxtInt(3).minMax(0, 180).setIncrDescr(1).setCampoMapa(MapaEnum.B1_SONDA_TEMP_MIN);
		return txtTempMotorMin;
	}

	private ComboCampo criarComboDuranteAceleracaoRapida() {
		ComboCampo cbo = new ComboCampo();
		ComboCampoModel model = new ComboCampoModel(
				new String[] { R.get("op.azul.correcaosonda.durantecorteignicao.zerardurante"), R.get("op.azul.correcaosonda.durantecorteignicao.continuar"),
						R.get("op.azul.correcaosonda.durantecorteignicao.pararezerar"), R.get("op.azul.correcaosonda.durantecorteignicao.congelardurante") });
		// Both cut/acceleration combos use the same four texts and the same ordinal list passed to
		// filtrarEOrdenar, so their items match.
		model.filtrarEOrdenar(new int[] { SondaCorteEnum.ZERAR_DURANTE.ordinal(), SondaCorteEnum.CONGELAR_DURANTE.ordinal(),
				SondaCorteEnum.CONTINAR.ordinal(), SondaCorteEnum.PARAR_ZERAR.ordinal() });
		cbo.setModel(model);
		cbo.setCampoMapa(MapaEnum.B2_INJ_CORR_SONDA4_SONDA_CORR_ACC_RAPIDA);
		this.cboDuranteAccRapida = cbo;
		return cbo;
	}

	private ComboCampo criarComboDuranteCortesIgnicao() {
		ComboCampo cbo = new ComboCampo();
		ComboCampoModel model = new ComboCampoModel(
				new String[] { R.get("op.azul.correcaosonda.durantecorteignicao.zerardurante"), R.get("op.azul.correcaosonda.durantecorteignicao.continuar"),
						R.get("op.azul.correcaosonda.durantecorteignicao.pararezerar"), R.get("op.azul.correcaosonda.durantecorteignicao.congelardurante") });
		model.filtrarEOrdenar(new int[] { SondaCorteEnum.ZERAR_DURANTE.ordinal(), SondaCorteEnum.CONGELAR_DURANTE.ordinal(),
				SondaCorteEnum.CONTINAR.ordinal(), SondaCorteEnum.PARAR_ZERAR.ordinal() });
		cbo.setModel(model);
		cbo.setCampoMapa(MapaEnum.B2_SONDA_CORR_CORTE_IGNICAO);
		this.cboDuranteCorteIgnicao = cbo;
		return cbo;
	}

	/**
	 * Fills the five narrow/wide objective pairs from map item B2_INJ_CORR_SONDA_OBJETIVO_n, read
	 * from the current map for the value and from the based map for the initial value.
	 */
	private void lerObjetivosMapa() {
		for (int i = 0; i < 5; i++) {
			final MapaEnum campo = MapaEnum.valueOf(String.format("B2_INJ_CORR_SONDA_OBJETIVO_%d", i + 1));
			final DescricaoItemMapa descricaoItemMapa = MotorMapaFactory.getInstance().getDescricoes().get(campo);
			int valorNarrow = (Integer) objetivoMvConverter.get(MotorMapaFactory.getInstance().getMapa(), descricaoItemMapa, 0);
			double valorWide = (Double) ms001Converter.get(MotorMapaFactory.getInstance().getMapa(), descricaoItemMapa, 0);
			int valorNarrowInicial = (Integer) objetivoMvConverter.get(MotorMapaFactory.getBasedMapa().getMapa(), descricaoItemMapa, 0);
			double valorWideInicial = (Double) ms001Converter.get(MotorMapaFactory.getBasedMapa().getMapa(), descricaoItemMapa, 0);
			// Triggers are off while values are set so the gravar methods do not write the same
			// values back; finally restores them even if a setter throws.
			try {
				txtObjetivoNarrow[i].setExecutarGatilhoAlteracaoValores(false);
				txtObjetivoWide[i].setExecutarGatilhoAlteracaoValores(false);
				txtObjetivoNarrow[i].setValorInicial(valorNarrowInicial);
				txtObjetivoNarrow[i].setValue(valorNarrow);
				txtObjetivoWide[i].setValorInicial(valorWideInicial);
				txtObjetivoWide[i].setValue(valorWide);
			} finally {
				txtObjetivoNarrow[i].setExecutarGatilhoAlteracaoValores(true);
				txtObjetivoWide[i].setExecutarGatilhoAlteracaoValores(true);
			}
		}
	}

	/**
	 * Stores a wide objective edit and mirrors it into the narrow field, since both fields show
	 * the same map item.
	 */
	private void gravarObjetivoWideMapa(final int pos, final double valor) {
		final MapaEnum campo = MapaEnum.valueOf(String.format("B2_INJ_CORR_SONDA_OBJETIVO_%d", pos));
		final DescricaoItemMapa descricaoItemMapa = MotorMapaFactory.getInstance().getDescricoes().get(campo);
		final double valorInicial = txtObjetivoWide[pos - 1].getValorInicial();
		// Any difference from the initial value sets the change counter of the current
		// ComunicadorEcu to 30; an unchanged value leaves the counter alone.
		if (valor != valorInicial) {
			ComunicadorEcu.getCurrentInstance().setContadorAlteracoes(30);
		}
		ms001Converter.set(MotorMapaFactory.getInstance().getMapa(), descricaoItemMapa, valor, 0);
		// Read back through the other converter after the write, so the narrow field shows what
		// was really stored for this item.
		final int valorNarrow = (Integer) objetivoMvConverter.get(MotorMapaFactory.getInstance().getMapa(), descricaoItemMapa, 0);
		// Deferred to the event thread with the narrow trigger off, so setting the twin does not
		// call gravarObjetivoNarrowMapa and loop back.
		SwingUtilities.invokeLater(() -> {
			try {
				txtObjetivoNarrow[pos - 1].setExecutarGatilhoAlteracaoValores(false);
				txtObjetivoNarrow[pos - 1].setValue(valorNarrow);
			} finally {
				txtObjetivoNarrow[pos - 1].setExecutarGatilhoAlteracaoValores(true);
			}
		});
	}

	/**
	 * Mirror of gravarObjetivoWideMapa: stores the mV value and then refreshes the wide field from
	 * the stored item.
	 */
	private void gravarObjetivoNarrowMapa(final int pos, final int valor) {
		final MapaEnum campo = MapaEnum.valueOf(String.format("B2_INJ_CORR_SONDA_OBJETIVO_%d", pos));
		final DescricaoItemMapa descricaoItemMapa = MotorMapaFactory.getInstance().getDescricoes().get(campo);
		final int valorInicial = txtObjetivoNarrow[pos - 1].getValorInicial();
		if (valor != valorInicial) {
			ComunicadorEcu.getCurrentInstance().setContadorAlteracoes(30);
		}
		objetivoMvConverter.set(MotorMapaFactory.getInstance().getMapa(), descricaoItemMapa, valor, 0);
		final double valorWide = (Double) ms001Converter.get(MotorMapaFactory.getInstance().getMapa(), descricaoItemMapa, 0);
		SwingUtilities.invokeLater(() -> {
			try {
				txtObjetivoWide[pos - 1].setExecutarGatilhoAlteracaoValores(false);
				txtObjetivoWide[pos - 1].setValue(valorWide);
			} finally {
				txtObjetivoWide[pos - 1].setExecutarGatilhoAlteracaoValores(true);
			}
		});
	}

	/**
	 * Raw map value becomes narrow = raw * 50 and wide = raw / 100, e.g. raw 3 shows 150 and 0.03;
	 * the based map gives the initial values the same way.
	 */
	private void lerMotorFrioEnriquecer() {
		final MotorMapa mapa = MotorMapaFactory.getInstance();
		final MotorMapa basedMapa = MotorMapaFactory.getBasedMapa();
		int valor = (int) mapa.get(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER);
		int valorinicial = (int) basedMapa.get(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER);
		int valorNarrow = valor * 50;
		double valorWide = round((float) valor / 100);
		int valorNarrowInicial = valorinicial * 50;
		double valorWideInicial = round((float) valorinicial / 100);
		try {
			txtMotorFrioEnriquecerNarrow.setExecutarGatilhoAlteracaoValores(false);
			txtMotorFrioEnriquecerWide.setExecutarGatilhoAlteracaoValores(false);
			txtMotorFrioEnriquecerNarrow.setValorInicial(valorNarrowInicial);
			txtMotorFrioEnriquecerNarrow.setValue(valorNarrow);
			txtMotorFrioEnriquecerWide.setValorInicial(valorWideInicial);
			txtMotorFrioEnriquecerWide.setValue(valorWide);
		} finally {
			txtMotorFrioEnriquecerNarrow.setExecutarGatilhoAlteracaoValores(true);
			txtMotorFrioEnriquecerWide.setExecutarGatilhoAlteracaoValores(true);
		}
	}

	/**
	 * Wide to raw uses (int)(valor * 100), truncating, and the narrow twin is raw * 50.
	 */
	private void gravarMotorFrioEnriquecerWide(final double valor) {
		final MotorMapa mapa = MotorMapaFactory.getInstance();
		final MotorMapa basedMapa = MotorMapaFactory.getBasedMapa();
		final int valorRaw= (int) (valor * 100);
		final int valorNarrow = valorRaw * 50;
		mapa.set(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER, valorRaw);
		final int valorInicialRaw = (int) basedMapa.get(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER);
		if (valorRaw != valorInicialRaw) {
			ComunicadorEcu.getCurrentInstance().setContadorAlteracoes(30);
		}
		// Narrow trigger is off so setting the twin does not call gravarMotorFrioEnriquecerNarrow
		// again.
		try {
			txtMotorFrioEnriquecerNarrow.setExecutarGatilhoAlteracaoValores(false);
			txtMotorFrioEnriquecerNarrow.setValue(valorNarrow);
		} finally {
			txtMotorFrioEnriquecerNarrow.setExecutarGatilhoAlteracaoValores(true);
		}
	}

	/**
	 * Integer division by 50 drops the rest, e.g. 175 gives raw 3 and wide 0.03.
	 */
	private void gravarMotorFrioEnriquecerNarrow(final int valor) {
		final MotorMapa mapa = MotorMapaFactory.getInstance();
		final MotorMapa basedMapa = MotorMapaFactory.getBasedMapa();
		final int valorRaw= valor / 50;
		final double valorWide = round(valorRaw / 100.0);
		mapa.set(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER, valorRaw);
		final int valorInicialRaw = (int) basedMapa.get(MapaEnum.B2_INJ_CORR_SONDA3_SONDA_OBJETIVO_ENRIQUECER);
		if (valorRaw != valorInicialRaw) {
			ComunicadorEcu.getCurrentInstance().setContadorAlteracoes(30);
		}
		// Wide trigger is off so this update does not write the map a second time.
		try {
			txtMotorFrioEnriquecerWide.setExecutarGatilhoAlteracaoValores(false);
			txtMotorFrioEnriquecerWide.setValue(valorWide);
		} finally {
			txtMotorFrioEnriquecerWide.setExecutarGatilhoAlteracaoValores(true);
		}
	}

	/**
	 * Keeps the five positions strictly ascending around the edited point pos: points before it
	 * are pushed down, points after it pushed up by one step (5 % or 0.10 bar).
	 */
	private void tratarAlteracaoValoresObjetivos(final boolean isTps, final int pos) {
		double incremento;
		double valorAtual;
		if (isTps) {
			incremento = 5;
			valorAtual = txtObjetivoTps[pos - 1].getValue();
		} else {
			incremento = 0.10d;
			valorAtual = txtObjetivoMap[pos - 1].getValue();
		}
		double valor;
		double valorAnterior = valorAtual;
		// Alterar de trás para frente primeiro
		for (int i = pos - 2; i >= 0; i--) {
			if (isTps) {
				valor = txtObjetivoTps[i].getValue();
			} else {
				valor = txtObjetivoMap[i].getValue();
			}
			// Only points not already below their right neighbour are changed; once one is lower,
			// later ones compare against that kept value.
			if (valor >= valorAnterior) {
				// round keeps MAP steps at two decimals, so repeated 0.10 subtractions stay on the
				// 0.01 grid.
				valor = round(valorAnterior - incremento);
				try {
					if (isTps) {
						// Triggers off so the pushed neighbour does not cascade again; the charts
						// are updated in bulk below.
						txtObjetivoTps[i].setExecutarGatilhoAlteracaoValores(false);
						txtObjetivoTps[i].setValue((int) valor);
					} else {
						txtObjetivoMap[i].setExecutarGatilhoAlteracaoValores(false);
						txtObjetivoMap[i].setValue(valor);
					}
				} finally {
					if (isTps) {
						txtObjetivoTps[i].setExecutarGatilhoAlteracaoValores(true);
					} else {
						txtObjetivoMap[i].setExecutarGatilhoAlteracaoValores(true);
					}
				}
			}
			valorAnterior = valor;
		}
		valorAnterior = valorAtual;
		// Walks right from pos + 1; with TPS 10,20,30,40,50 and point 3 set to 45, point 4 becomes
		// 50 and point 5 becomes 55.
		for (int i = pos; i <= 4; i++) {
			if (isTps) {
				valor = txtObjetivoTps[i].getValue();
			} else {
				valor = txtObjetivoMap[i].getValue();
			}
			if (valor <= valorAnterior) {
				valor = round(valorAnterior + incremento);
				try {
					if (isTps) {
						txtObjetivoTps[i].setExecutarGatilhoAlteracaoValores(false);
						txtObjetivoTps[i].setValue((int) valor);
					} else {
						txtObjetivoMap[i].setExecutarGatilhoAlteracaoValores(false);
						txtObjetivoMap[i].setValue(valor);
					}
				} finally {
					if (isTps) {
						txtObjetivoTps[i].setExecutarGatilhoAlteracaoValores(true);
					} else {
						txtObjetivoMap[i].setExecutarGatilhoAlteracaoValores(true);
					}
				}
			}
			valorAnterior = valor;
		}
		// Neighbours were set with triggers off, so their chart X values are refreshed here; the
		// edited point itself is left to the caller.
		for (int i = 4; i >= pos; i--) {
			if (isTps) {
				valor = txtObjetivoTps[i].getValue();
			} else {
				valor = txtObjetivoMap[i].getValue();
			}
			graficoObjetivo.atualizarValorX(i, valor);
			graficoCorrecao.atualizarValorX(i, valor);
		}
		for (int i = 0; i < pos - 1; i++) {
			if (isTps) {
				valor = txtObjetivoTps[i].getValue();
			} else {
				valor = txtObjetivoMap[i].getValue();
			}
			graficoObjetivo.atualizarValorX(i, valor);
			graficoCorrecao.atualizarValorX(i, valor);
		}
		// Factor row labels show the position values, so they must follow the new order too.
		atualizarPosicaoFatorCorrecao();
	}

	private void atualizarPosicaoFatorCorrecao() {
		// The selection is recognised by comparing its text with the TPS entry text; any other
		// text counts as MAP.
		boolean isTps = ((ComboItem) cboObjetivoPor.getSelectedItem()).getTexto().equals(R.get("op.azul.correcaosonda.objetivopor.tps"));
		String unidade;
		JTextField[] controles;
		if (isTps) {
			unidade = "%";
			controles = txtObjetivoTps;
		} else {
			unidade = "bar";
			controles = txtObjetivoMap;
		}
		for (int i = 0; i < 5; i++) {
			// Uses the field text as shown, e.g. "25 %" or "0.50 bar".
			lblFatorCorrecaoPos[i].setText(String.format("%s %s", controles[i].getText(), unidade));
		}
	}

	/**
	 * Lets arrow keys move across the grid: left at caret 0 goes to the previous component, right
	 * at the end of the text goes to the next.
	 */
	private void adicionarEventoSetasFoco(final TxtCampo txt) {
		txt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent e) {
				int caret = txt.getCaretPosition();
				FocusManager focusManager = FocusManager.getCurrentManager();
				if (e.getKeyCode() == KeyEvent.VK_LEFT && caret == 0) {
					focusManager.focusPreviousComponent();
				} else if (e.getKeyCode() == KeyEvent.VK_RIGHT && caret == txt.getText().length()) {
					focusManager.focusNextComponent();
				}
			}
		});
	}

	/**
	 * Counts as individual correction only when the combo value is 1 and its panel is visible, so
	 * a hidden panel always gives the reference label.
	 */
	private void tratarSondaReferenciaOuPrincipal() {
		final boolean correcaoIndividualAtivada = cboCorrecaaoIndividual.getValue() == 1 && panelCorrecaoIndividual.isVisible();
		final String descricao = correcaoIndividualAtivada ? R.get("op.azul.correcaosonda.principal") : R.get("op.azul.correcaosonda.referencia");
		// Deferred to the event thread since this can run from a value trigger.
		SwingUtilities.invokeLater(() -> lblSondaReferencia.setText(descricao));
	}

	/**
	 * Rebuilds the reference probe items from the installed wideband/EGT count, keeps a valid
	 * selection and sets the wide objective limits to match the probe type.
	 */
	private void tratarSondaReferencia() {
		// Criar dados a partir de WIDEBAND e EGT.
		boolean ehWidebandAnalogica = false;
		int valor = cboSondaReferencia.getValue();
		List<ComboItem> itens = new ArrayList<>();
		// An empty first item is always present.
		ComboItem itemVazio = new ComboItem();
		itemVazio.setTexto("");
		itens.add(itemVazio);
		final MotorMapa motorMapa = MotorMapaFactory.getInstance();
		final int qtdSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		// With no digital probe, the selection is forced to 1 and the single option depends on how
		// input 4 is configured: narrowband if it is E_SONDA_NARROW_ANALOG, analog wideband
		// otherwise.
		if (qtdSondaInstalada == 0) {
			valor = 1;
			final EntradaEnum entrada4FioAmareloPreto = EntradaEnum.values()[(int) motorMapa.get(MapaEnum.B2_ENTRADAS_4)];
			if (entrada4FioAmareloPreto == EntradaEnum.E_SONDA_NARROW_ANALOG) {
				ComboItem itemNarrowband = new ComboItem();
				itemNarrowband.setTexto(R.get("op.azul.correcaosonda.referencia.narrowband"));
				itemNarrowband.setValor(1);
				itens.add(itemNarrowband);
			} else {
				ComboItem itemWidebandAnalogica = new ComboItem();
				itemWidebandAnalogica.setTexto(R.get("op.azul.correcaosonda.referencia.widebandanalogica"));
				itemWidebandAnalogica.setValor(1);
				itens.add(itemWidebandAnalogica);
				ehWidebandAnalogica = true;
			}
		} else {
			// One item per installed probe, values 1 to n; a stored value above n is clamped, e.g.
			// 3 with 2 probes becomes 2.
			for (int i = 1; i <= qtdSondaInstalada; i++) {
				ComboItem item = new ComboItem();
				item.setTexto(String.format(R.get("op.azul.correcaosonda.referencia.widebanddigital"), i));
				item.setValor(i);
				itens.add(item);
			}
			if (valor > qtdSondaInstalada) {
				valor = qtdSondaInstalada;
			}
		}
		cboSondaReferencia.setModel(new ComboCampoModel(itens));
		cboSondaReferencia.setValue(valor);
		// Analog wideband raises the lowest wide objective from 0.59 to 0.65; the upper bound
		// stays 1.1 for all wide fields.
		double min = ehWidebandAnalogica ? 0.65d : 0.59d;
		for (int i = 0; i < 5; i++) {
			txtObjetivoWide[i].minMax(min, 1.1);
		}
		txtObjetivoQuenteWide.minMax(min, 1.1);
		txtObjetivoFrioWide.minMax(min, 1.1);
		// Called after the new model is set because it reads the selected item's text to choose mV
		// or λ.
		tratarObjetivoSonda();
		SwingUtilities.invokeLater(() -> cboSondaReferencia.updateUI());
	}

	private void tratarObjetivoSonda() {
		ComboItem opcaoSelecionada = (ComboItem) cboSondaReferencia.getSelectedItem();
		// Returns when nothing is selected, leaving visibility and units as they were.
		if (opcaoSelecionada == null) {
			return;
		}
		String unidade;
		boolean narrowVisivel;
		// Only the narrowband item switches to mV; every other item, including the empty one, uses
		// λ.
		if (opcaoSelecionada.getTexto().equals(R.get("op.azul.correcaosonda.referencia.narrowband"))) {
			unidade = "mV";
			narrowVisivel = true;
		} else {
			unidade = "λ";
			narrowVisivel = false;
		}
		txtObjetivoQuenteNarrow.setVisible(narrowVisivel);
		txtObjetivoQuenteWide.setVisible(!narrowVisivel);
		lblUnidadeObjetivoQuente.setText(unidade);
		txtObjetivoFrioNarrow.setVisible(narrowVisivel);
		txtObjetivoFrioWide.setVisible(!narrowVisivel);
		lblUnidadeObjetivoFrio.setText(unidade);
		txtMotorFrioEnriquecerNarrow.setVisible(narrowVisivel);
		txtMotorFrioEnriquecerWide.setVisible(!narrowVisivel);
		lblUnidadeMotorFrioEnriquecer.setText(unidade);
		for (int i = 0; i < 5; i++) {
			txtObjetivoNarrow[i].setVisible(narrowVisivel);
			txtObjetivoWide[i].setVisible(!narrowVisivel);
			lblUnidadeObjetivoValor[i].setText(unidade);
		}
	}

	/**
	 * Switches the position fields between TPS and MAP; a null selection returns without change.
	 */
	private void tratarObjetivosPosicao() {
		ComboItem opcaoSelecionada = (ComboItem) cboObjetivoPor.getSelectedItem();
		if (opcaoSelecionada == null) {
			return;
		}
		String unidade;
		boolean tpsVisivel;
		if (opcaoSelecionada.getTexto().equals(R.get("op.azul.correcaosonda.objetivopor.tps"))) {
			unidade = "%";
			tpsVisivel = true;
		} else {
			unidade = "bar";
			tpsVisivel = false;
		}
		for (int i = 0; i < 5; i++) {
			txtObjetivoTps[i].setVisible(tpsVisivel);
			txtObjetivoMap[i].setVisible(!tpsVisivel);
			lblUnidadeObjetivoPosicao[i].setText(unidade);
		}
	}

	private void tratarTempoAquecimentoSonda() {
		final MotorMapa motorMapa = MotorMapaFactory.getInstance();
		final int qtdSondaInstalada = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		final boolean visivel = qtdSondaInstalada == 0;
		txtTempoAquecimentoSonda.setVisible(visivel);
		lblTempoAquecimentoDesc.setVisible(visivel);
		lblTempoAquecimentoUnidade.setVisible(visivel);
	}

	/**
	 * Runs when the min rpm changes: if min reaches max, max becomes min + 100, e.g. min 3000 and
	 * max 2500 give max 3100.
	 */
	private void tratarRotacaoMaxima() {
		final int rotacaoMin = txtRotacaoMin.getValue();
		int rotacaoMax = txtRotacaoMax.getValue();
		if (rotacaoMin >= rotacaoMax) {
			rotacaoMax = rotacaoMin + 100;
		}
		txtRotacaoMax.setValue(rotacaoMax);
	}

	/**
	 * Runs when the max rpm changes: if min reaches max, min becomes max - 100, e.g. max 2000 and
	 * min 2500 give min 1900.
	 */
	private void tratarRotacaoMinima() {
		int rotacaoMin = txtRotacaoMin.getValue();
		final int rotacaoMax = txtRotacaoMax.getValue();
		if (rotacaoMin >= rotacaoMax) {
			rotacaoMin = rotacaoMax - 100;
		}
		txtRotacaoMin.setValue(rotacaoMin);
	}

	/**
	 * Rebuilds the objective chart axes and points from the current combos; with no selection it
	 * falls back to MAP and λ.
	 */
	private void atualizarGraficoObjetivo() {
		boolean isTps = false;
		boolean isNarrowband = false;
		if (cboObjetivoPor.getSelectedItem() != null) {
			// Compares with the R.get texts, as elsewhere in this class.
			isTps = ((ComboItem) cboObjetivoPor.getSelectedItem()).getTexto().equals(R.get("op.azul.correcaosonda.objetivopor.tps"));
		}
		if (cboSondaReferencia.getSelectedItem() != null) {
			isNarrowband = ((ComboItem) cboSondaReferencia.getSelectedItem()).getTexto().equals(R.get("op.azul.correcaosonda.referencia.narrowband"));
		}
		// Marker spacing follows the axis unit: 4 for TPS % or mV, 0.09 for bar and 0.009 for λ.
		final double xIntervalo = isTps ? 4 : 0.09;
		final double yIntervalo = isNarrowband ? 4 : 0.009;
		// Marker is cleared before the axes change so no stale highlight is left.
		graficoObjetivo.removerMarcacao();
		graficoObjetivo.setIntervaloMakeXY(xIntervalo, yIntervalo);
		if (isTps) {
			graficoObjetivo.setLabelAndFormatDomain(R.get("op.azul.correcaosonda.graficocorr.tps"), "#,##0");
		} else {
			graficoObjetivo.setLabelAndFormatDomain(R.get("op.azul.correcaosonda.graficocorr.map"), "#0.00");
		}
		if (isNarrowband) {
			graficoObjetivo.setLabelAndFormatRange(R.get("op.azul.correcaosonda.graficocorr.objetivo") + " (mV)", "#,##0");
			// Range 400 to 1200 matches the narrow field limits; the λ range 0.5 to 1.1 covers the
			// wide limits.
			graficoObjetivo.setIntevaloRange(400d, 1200d);
		} else {
			graficoObjetivo.setLabelAndFormatRange(R.get("op.azul.correcaosonda.graficocorr.objetivo") + " (λ)", "#0.00");
			graficoObjetivo.setIntevaloRange(0.5, 1.1);
		}
		for (int i = 0; i < 5; i++) {
			// Each point takes X from the visible position field and Y from the visible objective
			// field.
			graficoObjetivo.atualizarValorX(i, isTps ? txtObjetivoTps[i].getValue() : txtObjetivoMap[i].getValue());
			graficoObjetivo.atualizarValorY(i, isNarrowband ? txtObjetivoNarrow[i].getValue() : txtObjetivoWide[i].getValue());
		}
	}

	/**
	 * Only X changes here: the Y values are the correction factors, kept by their own triggers.
	 */
	private void atualizarGraficoCorrecao() {
		final boolean isTps = ((ComboItem) cboObjetivoPor.getSelectedItem()).getTexto().equals(R.get("op.azul.correcaosonda.objetivopor.tps"));
		final double xIntervalo = isTps ? 4 : 0.09;
		graficoCorrecao.removerMarcacao();
		graficoCorrecao.setIntervaloMakeXY(xIntervalo);
		if (isTps) {
			graficoCorrecao.setLabelAndFormatDomain(R.get("op.azul.correcaosonda.graficoobj.tps"), "#,##0");
		} else {
			graficoCorrecao.setLabelAndFormatDomain(R.get("op.azul.correcaosonda.graficoobj.map"), "#0.00");
		}
		for (int i = 0; i < 5; i++) {
			graficoCorrecao.atualizarValorX(i, isTps ? txtObjetivoTps[i].getValue() : txtObjetivoMap[i].getValue());
		}
	}

	/**
	 * Reads the idle ignition correction flag; when it is off the idle objective fields are
	 * disabled and the idle warning is shown.
	 */
	private void tratarIgnicaoMarchaLenta() {
		final MotorMapa motorMapa = MotorMapaFactory.getInstance();
		final boolean correcaoLentaIgnicao = (boolean) motorMapa.get(MapaEnum.B1_FLAG_IGN_LENTA_LIG_DESLIG);
		SwingUtilities.invokeLater(() -> {
			txtObjetivoFrioNarrow.setEnabled(correcaoLentaIgnicao);
			txtObjetivoQuenteNarrow.setEnabled(correcaoLentaIgnicao);
			txtObjetivoFrioWide.setEnabled(correcaoLentaIgnicao);
			txtObjetivoQuenteWide.setEnabled(correcaoLentaIgnicao);
			panelAvisoMarchaLenta.setVisible(!correcaoLentaIgnicao);
		});
	}

	/**
	 * Individual correction is offered only on BOX_INJECT with at least one wideband per cylinder
	 * and as many bank A outputs as cylinders, e.g. 4 cylinders, 4 probes and 4 outputs.
	 */
	private void tratarCorrecaoIndividual() {
		final MotorMapa motorMapa = MotorMapaFactory.getInstance();
		final ModeloECU modeloECU = motorMapa.getModeloECU();
		final int numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
		final int qtdSondaWideband = (int) motorMapa.get(MapaEnum.B2_WIDEBAND_EGT_QTDE_INSTALADA);
		final int qtdSaidaBandacaA = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
		final int ordemIgnicao = (int) motorMapa.get(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO);
		final boolean exibir = modeloECU == ModeloECU.BOX_INJECT && qtdSondaWideband >= numCilindros && qtdSaidaBandacaA == numCilindros;
		// When the firing order is not configured the combo is disabled, and the warning appears
		// only if the panel is offered too.
		final boolean ordemIgnicaoNaoConfig = ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo();
		// All visibility changes run later on the event thread, together in one task.
		SwingUtilities.invokeLater(() -> {
			lblEspacoDiv2CorrecaoIndividual.setVisible(exibir);
			panelCorrecaoIndividual.setVisible(exibir);
			cboCorrecaaoIndividual.setEnabled(!ordemIgnicaoNaoConfig);
			panelAvisoOrdemIgnicao.setVisible(ordemIgnicaoNaoConfig && exibir);
		});
	}

	@Override
	public void carregarDadosDoMapa() {
		super.carregarDadosDoMapa();
		// The objective and enrichment pairs have no campoMapa, so they are read here after the
		// bound fields.
		lerObjetivosMapa();
		lerMotorFrioEnriquecer();
	}

	@Override
	public void eventoAntesCarregarMapa() {
		// Rebuilds the probe combo before map values are loaded so the stored selection has an
		// item to match.
		tratarSondaReferencia();
	}

	@Override
	public void eventoCarregar() {
		// Probe items and wide limits come first so the later reads and chart setup see the right
		// unit and selection.
		tratarSondaReferencia();
		tratarCorrecaoIndividual();
		tratarSondaReferenciaOuPrincipal();
		tratarIgnicaoMarchaLenta();
		lerObjetivosMapa();
		lerMotorFrioEnriquecer();
		// Clears the seeded points before atualizarGraficoObjetivo loads the real ones.
		graficoObjetivo.limparValoresGrafico();
		atualizarGraficoObjetivo();
		atualizarGraficoCorrecao();
		atualizarPosicaoFatorCorrecao();
	}

	/**
	 * Rounds half up to two decimals using the exact binary value of the double, e.g. 0.125 gives
	 * 0.13.
	 */
	private double round(double valor) {
		return new BigDecimal(valor).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

}
