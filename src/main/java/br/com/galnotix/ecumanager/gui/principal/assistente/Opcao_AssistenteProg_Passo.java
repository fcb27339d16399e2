/*
 * Progress screen of the programming wizard. It shows a welcome heading, a list of steps each with
 * a result label, and at the bottom the next step with its description. criarPanelConteudo decides
 * once, from the ECU state, whether the TPS calibration step is listed, and creates all the
 * labels. setEstagio then records the stage reached and calls configurar, which marks the finished
 * step's result and bolds the following step. The TPS flags are read only inside configurar, so
 * they must be set before setEstagio for their result to appear.
 */
package br.com.galnotix.ecumanager.gui.principal.assistente;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel que representa o assistente de programacao para um tunning basico.
 */
public class Opcao_AssistenteProg_Passo extends PanelOpcao {

	/**
	 * Step titles and next-step descriptions are filled in the same order and to the same length,
	 * so one index refers to the same step in both.
	 */
	private String[] opcoes;
	private String[] opcoesDescricao;
	
	/**
	 * These arrays run parallel to opcoes, with one title label and one result label per step,
	 * filled by criarLabelOpcao and criarLabelResultado.
	 */
	private JLabel[] lblOpcoes;
	private JLabel[] lblResultados;
	private JLabel lblBemVindo;
	private JPanel panelBemVindo;
	private JLabel lblProximoPasso;
	private JLabel lblDescricaoProximoPasso;
	
	//estado do processo
	private boolean calibrarTpsFalha;
	/**
	 * Takes priority over calibrarTpsFalha when the TPS result is shown.
	 */
	private boolean tpsDesconectado;
	/**
	 * True when the list includes the TPS step (8 entries instead of 7). configurar uses it to
	 * shift later stages down by one.
	 */
	private boolean calibrandoTps;
	
	/**
	 * Only BEM_VINDO and the *_PASSO stages have cases in configurar. Any other stage is shown
	 * like BEM_VINDO.
	 */
	private EstagioAssistenteProgramacaoEnum estagio = EstagioAssistenteProgramacaoEnum.BEM_VINDO;
	
	public Opcao_AssistenteProg_Passo() {
		super(R.get("telaassistenteprog.caminho"),
				R.get("telaassistenteprog.title"),
				ItemOpcaoCor.CINZA_ASSISTENTE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		
		ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		// The TPS step is listed only when an ECU is connected and in real-time mode. This branch
		// also sets calibrandoTps, which configurar relies on to map stages to list positions.
		if (comunicadorEcu.isEcuConectada() && comunicadorEcu.isModoTempoReal()) {
			
			opcoes = new String[] {
					R.get("telaassistenteprog.passo.nomemodulo"),
					R.get("telaassistenteprog.passo.configinicial"),
					R.get("telaassistenteprog.passo.gerarmapabasico"),
					R.get("telaassistenteprog.passo.calibracaotps"),
					R.get("telaassistenteprog.passo.entradas"),
					R.get("telaassistenteprog.passo.saidas"),
					R.get("telaassistenteprog.passo.nomemapa"),
					R.get("telaassistenteprog.passo.diagramachicoteeletrico")
			};
			
			opcoesDescricao = new String[] {
					R.get("telaassistenteprog.passo.proximopasso.nomemodulo"),
					R.get("telaassistenteprog.passo.proximopasso.configinicial"),
					R.get("telaassistenteprog.passo.proximopasso.gerarmapabasico"),
					R.get("telaassistenteprog.passo.proximopasso.calibrartps"),
					R.get("telaassistenteprog.passo.proximopasso.entradas"),
					R.get("telaassistenteprog.passo.proximopasso.saidas"),
					R.get("telaassistenteprog.passo.proximopasso.nomemapa"),
					R.get("telaassistenteprog.passo.proximopasso.diagramaentradasaida")
			};
			
			calibrandoTps = true;
			
		} else {

			opcoes = new String[] {
					R.get("telaassistenteprog.passo.nomemodulo"),
					R.get("telaassistenteprog.passo.configinicial"),
					R.get("telaassistenteprog.passo.gerarmapabasico"),
					R.get("telaassistenteprog.passo.entradas"),
					R.get("telaassistenteprog.passo.saidas"),
					R.get("telaassistenteprog.passo.nomemapa"),
					R.get("telaassistenteprog.passo.diagramachicoteeletrico")
			};
			
			opcoesDescricao = new String[] {
					R.get("telaassistenteprog.passo.proximopasso.nomemodulo"),
					R.get("telaassistenteprog.passo.proximopasso.configinicial"),
					R.get("telaassistenteprog.passo.proximopasso.gerarmapabasico"),
					R.get("telaassistenteprog.passo.proximopasso.entradas"),
					R.get("telaassistenteprog.passo.proximopasso.saidas"),
					R.get("telaassistenteprog.passo.proximopasso.nomemapa"),
					R.get("telaassistenteprog.passo.proximopasso.diagramaentradasaida")
			};
			
			calibrandoTps = false;
			
		}
		
		// The label arrays are sized from the chosen list, 8 or 7 entries, so indexes stay aligned
		// with opcoes.
		lblOpcoes = new JLabel[opcoes.length];
		lblResultados = new JLabel[opcoes.length];
		
		// Top to bottom: the centred options panel, a separator, the next-step title and its
		// description.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow", "fill:pref:grow, pref"));
		builder.append(criarPanelOpcoesCentro());
		builder.appendSeparator();
		builder.append(criarLabelProximoPasso());
		builder.append(criarLabelDescricaoProximoPasso());
		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JLabel criarLabelBemVindo() {
		JLabel lbl = new JLabel();
		lbl.setText(R.get("telaassistenteprog.passo.bemvindo"));
		Font font = lbl.getFont();
		// The welcome text is 8 points larger than the default label font and bold.
		lbl.setFont(font.deriveFont((float) (font.getSize() + 8)).deriveFont(Font.BOLD));
		this.lblBemVindo = lbl;
		return lbl;
	}
	
	private JPanel criarPanelBemVindo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "top: 50dlu"));
		builder.append(criarLabelBemVindo());
		JPanel panel = builder.getPanel();
		// Kept so configurar can hide the welcome heading once a step has been completed.
		panelBemVindo = panel;
		return panel;
	}

	private JPanel criarPanelOpcoesCentro() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow", "center:pref:grow"));
		builder.append(criarPanelOpcoes());
		return builder.getPanel();
	}

	private JPanel criarPanelOpcoes() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout(
				"pref, 4dlu, 60dlu",
				"pref, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref, 8dlu, pref"));
		// The welcome panel spans all three columns: title, gap and result.
		builder.append(criarPanelBemVindo(), 3);
		// Each step puts its title in the first column and its initially empty result in the
		// third, then moves to the next row.
		for (int i = 0; i < opcoes.length; i++) {
			builder.append(criarLabelOpcao(i));
			builder.append(criarLabelResultado(i));
			builder.nextRow();
		}
		return builder.getPanel();
	}

	private JLabel criarLabelOpcao(int pos) {
		JLabel lbl = new JLabel(" - " + opcoes[pos]);
		Font font = lbl.getFont();
		lbl.setFont(font.deriveFont((float) (font.getSize() + 2)));
		lblOpcoes[pos] = lbl;
		return lbl;
	}
	
	private JLabel criarLabelResultado(int pos) {
		JLabel lbl = new JLabel();
		Font font = lbl.getFont();
		lbl.setFont(font.deriveFont((float) (font.getSize() + 2)).deriveFont(Font.BOLD));
		lblResultados[pos] = lbl;
		return lbl;
	}

	private JLabel criarLabelProximoPasso() {
		JLabel lbl = new JLabel(R.get("telaassistenteprog.passo.primeiropasso"));
		Font font = lbl.getFont();
		lbl.setFont(font.deriveFont(Font.BOLD));
		// Dark grey bold text. It starts with the first-step message, which configurar restores at
		// the welcome stage.
		lbl.setForeground(new Color(79, 79, 79));
		this.lblProximoPasso = lbl;
		return lbl;
	}

	private JLabel criarLabelDescricaoProximoPasso() {
		JLabel lbl = new JLabel();
		this.lblDescricaoProximoPasso = lbl;
		return lbl;
	}

	/**
	 * Maps the stage to the index of the step just finished (-1 at welcome), writes that step's
	 * result and highlights the next step. It needs the labels from criarPanelConteudo.
	 */
	private void configurar() {
		int itemSelecionar = -1;
		// Stages without a case leave itemSelecionar at -1, the same as BEM_VINDO.
		switch (estagio) {
			case BEM_VINDO:
				itemSelecionar = -1;
				break;
			case NOME_MODULO_PASSO:
				itemSelecionar = 0;
				break;
			case CONFIGURACOES_INICIAIS_PASSO:
				itemSelecionar = 1;
				break;
			case GERAR_MAPA_PASSO:
				itemSelecionar = 2;
				break;
			case CALIBRAR_TPS_PASSO:
				itemSelecionar = 3;
				break;
			case ENTRADAS_PASSO:
				itemSelecionar = 4;
				break;
			case SAIDAS_PASSO:
				itemSelecionar = 5;
				break;
			case NOME_MAPA_PASSO:
				itemSelecionar = 6;
				break;
		}

		if (itemSelecionar == -1) {
			panelBemVindo.setVisible(true);
			lblProximoPasso.setText(R.get("telaassistenteprog.passo.primeiropasso"));
		} else {
			// Without the TPS step, every stage after it sits one position earlier. For example,
			// ENTRADAS_PASSO maps to 4, but entradas is at index 3 of the 7-entry list.
			if ((!calibrandoTps) && (itemSelecionar > 2)) {
				itemSelecionar--;
			}

			panelBemVindo.setVisible(false);
			lblProximoPasso.setText(R.get("telaassistenteprog.passo.proximopasso"));

			JLabel lblResult = lblResultados[itemSelecionar];
			// Removes the bold from every title before the next one is bolded below. The welcome
			// branch does not do this.
			Arrays.stream(lblOpcoes).forEach(x -> x.setFont(x.getFont().deriveFont(Font.PLAIN)));
			
			// A disconnected TPS wins over a failure: with both flags set, the label is orange
			// with the disconnected text. On any other stage the flags are ignored and the result
			// is the green OK.
			boolean estagioCalibrarTps = estagio == EstagioAssistenteProgramacaoEnum.CALIBRAR_TPS_PASSO;
			if (estagioCalibrarTps && tpsDesconectado) {
				lblResult.setForeground(new Color(255, 140, 0));
				lblResult.setText(R.get("telaassistenteprog.passo.proximopasso.desconectado"));
			} else if (estagioCalibrarTps && calibrarTpsFalha) {
				lblResult.setForeground(Color.RED);
				lblResult.setText(R.get("telaassistenteprog.passo.proximopasso.falhou"));
			} else {
				lblResult.setForeground(new Color(34, 139, 34));
				lblResult.setText(R.get("telaassistenteprog.passo.proximopasso.ok"));
			}
		}
		
		// The highlighted step is the one after the finished one. At welcome, -1 gives 0, the
		// first step. After NOME_MAPA_PASSO it is the last entry of either list: 7 of 8, or 6 of 7
		// after the shift.
		int proximoItem = itemSelecionar + 1;
		lblOpcoes[proximoItem].setFont(lblOpcoes[proximoItem].getFont().deriveFont(Font.BOLD));
		lblDescricaoProximoPasso.setText(opcoesDescricao[proximoItem]);
		
	}
	
	/**
	 * This is the only method that refreshes the screen, so call it after the TPS flag setters.
	 */
	public void setEstagio(EstagioAssistenteProgramacaoEnum estagio) {
		this.estagio = estagio;
		this.configurar();
	}
	
	/**
	 * Only stores the flag. It takes effect on the next setEstagio with CALIBRAR_TPS_PASSO.
	 */
	public void setCalibrarTpsFalha(boolean calibrarTpsFalha) {
		this.calibrarTpsFalha = calibrarTpsFalha;
	}
	
	/**
	 * Like the failure flag, it is read only by configurar on the next setEstagio.
	 */
	public void setTpsDesconectado(boolean tpsDesconectado) {
		this.tpsDesconectado = tpsDesconectado;
	}

}
