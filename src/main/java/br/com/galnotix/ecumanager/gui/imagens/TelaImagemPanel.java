/*
 * Builds a Swing panel for editing eight 480x272 images that are sent to a connected device, each
 * with a colour format, a send flag and a 3x3 pointer position. Each slot's image lives as a PNG
 * in the configured images folder, seeded from a bundled default, and is redrawn in the chosen
 * format into its label. The same shared `configuracao` object drives display, conversion and
 * sending. Every change is written back to the settings file. `conteudos` holds the ready-to-send
 * bytes per slot, rebuilt after each display or pointer change, and is handed to the send dialog.
 * Slot numbers (`pos`) are 1-based, while arrays, file names and config entries use `pos - 1`.
 */
package br.com.galnotix.ecumanager.gui.imagens;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.imagens.config.ImagemConfiguracao;
import br.com.galnotix.ecumanager.gui.imagens.config.ImagemConfiguracaoGravacao;
import br.com.galnotix.ecumanager.gui.imagens.config.ImagemConfiguracaoItem;
import br.com.galnotix.ecumanager.gui.principal.ModuloEnum;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.email.TelaEnvioErro;
import br.com.galnotix.ecumanager.internacionalizacao.R;
import br.com.galnotix.ecumanager.util.WebBrowserUtil;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.OverlayLayout;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TelaImagemPanel {

	private JPanel panel;
	/**
	 * Per-slot arrays of length 8, indexed by `pos - 1`. `lblImagemApontador` holds the pointer
	 * icon overlaid on the matching image label.
	 */
	private JLabel lblLogoBarra, lblImagem[], lblImagemApontador[];
	private JButton botaoEnviar, botaoFecharImagens;
	private GridLayout gridLayout;
	private JPanel panelGrid;
	private JRadioButton radOpcaoColorida[], radOpcaoColoridaLeve[], radOpcaoTonsCinza[];
	private JCheckBox chkEnviar[];
	/**
	 * Bytes to send for each slot: format-specific pixel data whose first byte is overwritten with
	 * a type/position config byte. Filled by `armazenarConteudoBytes`; a slot stays null until its
	 * image has loaded.
	 */
	private byte conteudos[][];
	private ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
	/**
	 * Starts as a fresh default and is replaced by the saved file in the constructor. If reading
	 * fails, the default instance stays in use.
	 */
	private ImagemConfiguracao configuracao = new ImagemConfiguracao();


	/**
	 * Creates the eight slot arrays and the toolbar and grid. It hooks the send button to ECU
	 * connection events, adapts the layout to width, loads the saved settings and defers image
	 * loading to a later event-thread run.
	 */
	public TelaImagemPanel() {
		lblImagem = new JLabel[8];
		lblImagemApontador = new JLabel[8];
		radOpcaoColorida = new JRadioButton[8];
		radOpcaoColoridaLeve = new JRadioButton[8];
		radOpcaoTonsCinza = new JRadioButton[8];
		chkEnviar = new JCheckBox[8];
		conteudos = new byte[8][];

		// Two rows: toolbar at preferred height, then the scrolling image area taking the
		// remaining space.
		final DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:min:grow", "pref, fill:min:grow"));
		builder.append(criarBarraSuperior());
		builder.append(criarPanelCentral());
		comunicadorEcu.getListeners().add(new ComunicadorEcuListener() {
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
				// Sending is allowed only for an ECU connection whose model or connected device
				// matches one of the two listed values and whose reported software version is at
				// least 0x21. Any other connection leaves it disabled.
				botaoEnviar.setEnabled(tipoConexaoEcu == TipoConexaoEcu.ECU
						&& (comunicadorEcu.getModeloECU() == ModeloECU.PRO_INJECT || comunicadorEcu.getDispositivoConectado() == DispositivoConectadoEnum.MONITOR_CAN)
						&& comunicadorEcu.getVersaoSoftwareEcu() >= 0x21);
			}

			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				botaoEnviar.setEnabled(false);
			}
		});

		final JPanel panel = builder.getPanel();
		panel.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Example: a width of 1500 hides the logo (needs 1000 or more) and picks 2 columns
				// (over 1230 but not over 1830).
				double larguraTela = panel.getSize().getWidth();
				// Logo na barra
				if (larguraTela >= 1000) {
					lblLogoBarra.setVisible(true);
				} else {
					lblLogoBarra.setVisible(false);
				}

				// Atualiza colunas do grid
				int colunasAtuais = gridLayout.getColumns();
				int colunasCalculadas;
				if (larguraTela > 2430) {
					colunasCalculadas = 4;
				} else if (larguraTela > 1830) {
					colunasCalculadas = 3;
				} else if (larguraTela > 1230) {
					colunasCalculadas = 2;
				} else {
					colunasCalculadas = 1;
				}
				// The layout is only touched when the column count actually changes. `updateUI`
				// makes the grid panel re-lay out with the new count.
				if (colunasAtuais != colunasCalculadas) {
					gridLayout.setColumns(colunasCalculadas);
					panelGrid.updateUI();
				}
			}
		});

		try {
			// Must run before `carregarImagens`, which reads the format, send flag and pointer
			// position from this configuration.
			configuracao = new ImagemConfiguracaoGravacao().lerArquivo();
		} catch (Exception ex) {
			ex.printStackTrace();
			TrataErro.gravarLog(ex);
		}

		// Deferred so it runs after the constructor finishes and `this.panel` is set.
		SwingUtilities.invokeLater(this::carregarImagens);

		// Finaliza
		this.panel = panel;
	}

	private JToolBar criarBarraSuperior() {
		// These three locals are assigned to fields below because the connection listener and
		// `fechar` reach them later.
		final JButton botaoVoltarPadrao = criarBotaoBarra("/images/voltar_padrao.png",
				R.get("telaimagens.botaovoltarpadrao"), R.getChar("telaimagens.botaovoltarpadrao_key"),
				R.get("telaimagens.botaovoltarpadrao_tip"));
		final JButton botaoEnviar = criarBotaoBarra("/images/enviar.png", R.get("telaimagens.botaoenviar"),
				R.getChar("telaimagens.botaoenviar_key"), R.get("telaimagens.botaoenviar_tip"));
		final JButton botaoFecharImagens = criarBotaoBarra("/images/fechar_mapa.png",
				R.get("telaimagens.botaofechar"),
				R.getChar("telaimagens.botaofechar_key"),
				R.get("telaimagens.botaofechar_tip"));

		this.botaoEnviar = botaoEnviar;
		this.botaoFecharImagens = botaoFecharImagens;
		// Starts disabled; only the communicator listener enables it.
		botaoEnviar.setEnabled(false);

		JToolBar barra = new JToolBar();
		barra.add(botaoVoltarPadrao);
		barra.addSeparator();
		barra.add(botaoEnviar);
		barra.addSeparator();
		barra.add(botaoFecharImagens);
		barra.add(Box.createHorizontalGlue());
		barra.add(criarLogoBarra());
		barra.setFloatable(false);
		barra.setRollover(true);
		barra.setBorder(new EmptyBorder(1, 1, 1, 1));

		botaoEnviar.addActionListener(e -> SwingUtilities.invokeLater(this::enviarImagens));
		botaoVoltarPadrao.addActionListener(e -> SwingUtilities.invokeLater(this::voltarPadraoTodasImagens));
		botaoFecharImagens.addActionListener(e -> SwingUtilities.invokeLater(this::fechar));

		return barra;
	}

	/**
	 * Builds a toolbar button with icon above text. The icon is skipped if the resource is absent.
	 * Size is forced to at least 90 pixels wide and exactly 60 high.
	 */
	private JButton criarBotaoBarra(String icon, String texto, char mnemonic, String toolTipText) {
		final JButton botao = new JButton(texto);
		botao.setMnemonic(mnemonic);
		botao.setFocusable(false);
		final URL urlIcon = this.getClass().getResource(icon);
		if (urlIcon != null) {
			botao.setIcon(new ImageIcon(urlIcon));
		}
		botao.setToolTipText(toolTipText);
		botao.setVerticalTextPosition(SwingConstants.BOTTOM);
		botao.setHorizontalTextPosition(SwingConstants.CENTER);
		Dimension d = botao.getPreferredSize();
		if (d.width < 90) {
			d.width = 90;
		}
		d.height = 60;
		botao.setPreferredSize(d);
		return botao;
	}

	/**
	 * Starts hidden; the resize listener shows it only when the panel is at least 1000 pixels
	 * wide. A left-button release opens a web page, and a right-click menu offers the error-report
	 * screen.
	 */
	private JLabel criarLogoBarra() {
		JLabel label = new JLabel(new ImageIcon(getClass().getResource("/images/logo_barra.jpg")));
		label.setCursor(new Cursor(Cursor.HAND_CURSOR));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					WebBrowserUtil.openWebpage("http://shop.example/");
				}
			}
		});
		label.setToolTipText(R.get("logo.tip"));
		label.setVisible(false);
		label.setComponentPopupMenu(criarMenuLogoBarra());
		lblLogoBarra = label;
		return label;
	}

	private JPopupMenu criarMenuLogoBarra() {
		JPopupMenu menuPopup = new JPopupMenu();
		JMenuItem menuEnviarErro = new JMenuItem(R.get("logo.menuenviarerro"));
		menuEnviarErro.addActionListener(e -> new TelaEnvioErro(TelaPrincipal.instance.getTela()));
		menuPopup.add(menuEnviarErro);
		return menuPopup;
	}

	/**
	 * The vertical scrollbar is always shown; the horizontal one appears only when the grid is
	 * wider than the view. Unit increment 10 speeds up wheel scrolling.
	 */
	private JScrollPane criarPanelCentral() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "fill:min:grow"));
		builder.append(criarPanelImagens());
		builder.border(Borders.DLU4);

		JPanel panel = builder.getPanel();
		JScrollPane scrollPane = new JScrollPane(panel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getVerticalScrollBar().setUnitIncrement(10);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
		return scrollPane;
	}

	private JPanel criarPanelImagens() {
		// Zero rows lets GridLayout add rows as needed for the column count set by the resize
		// listener, which starts at 1.
		GridLayout layout = new GridLayout(0, 1, 4, 4);
		JPanel panel = new JPanel(layout);
		for (int i = 0; i < lblImagem.length; i++) {
			int pos = i + 1;
			JPanel img = criarPanelImagem(pos);
			panel.add(img);
		}
		this.panelGrid = panel;
		this.gridLayout = layout;
		return panel;
	}

	/**
	 * One slot card: a description header across both columns, then the option buttons beside the
	 * image. The image label and pointer label are stacked with OverlayLayout, both capped at
	 * 480x272.
	 */
	private JPanel criarPanelImagem(int pos) {
		int i = pos - 1;

		lblImagem[i] = criarLabelImagem(pos);
		lblImagemApontador[i] = criarLabelApontador();

		JPanel panelOverlay = new JPanel();
		panelOverlay.setLayout(new OverlayLayout(panelOverlay));
		// The pointer label is added first, so OverlayLayout draws it above the image label.
		panelOverlay.add(lblImagemApontador[i]);
		panelOverlay.add(lblImagem[i]);
		panelOverlay.setPreferredSize(new Dimension(480, 272));

		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("pref, 2dlu, pref", "pref, 2dlu, fill:pref:grow"));
		builder.append(criarPanellDescricao(pos), 3);
		builder.nextRow();
		builder.append(criarPanelOpcaoImagem(pos));
		builder.append(panelOverlay);
		builder.border(Borders.DLU2);

		DefaultFormBuilder builderContainer = new DefaultFormBuilder(new FormLayout("pref"));
		builderContainer.append(builder.getPanel());

		JPanel panel = builderContainer.getPanel();
		panel.setBorder(new SoftBevelBorder(EtchedBorder.RAISED));
		return panel;
	}

	private JLabel criarLabelImagem(int pos) {
		int i = pos - 1;
		final JLabel lbl = new JLabel();
		lbl.setMaximumSize(new Dimension(480, 272));
		lbl.setBorder(new EtchedBorder());
		lbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Splits the label into a 3x3 grid and numbers cells 1-9 row by row. Example: on a
				// 480x272 label a release at x=300, y=100 gives row 100/90=1 and column 300/160=1,
				// so position 1*3+1+1=5. Releases in the few pixels beyond 3*90 vertically give a
				// row of 3 and a value over 9, which `processarPosicaoApontador` replaces with 5.
				int linha = e.getY() / (e.getComponent().getHeight() / 3);
				int coluna = e.getX() / (e.getComponent().getWidth() / 3);
				byte posicao = (byte) ((linha * 3) + coluna + 1);

				// Processa a posição na thread swing sem gerar erro
				SwingUtilities.invokeLater(() -> {
					try {
						processarPosicaoApontador(pos, posicao);
						// Runs after the position is stored because the bytes embed the new
						// pointer position, both in the drawn overlay and in the config byte.
						armazenarConteudoBytes(pos);
					} catch (Exception ex) {
						TrataErro.tratar(ex);
					}
				});
			}
		});
		return lbl;
	}

	private JLabel criarLabelApontador() {
		JLabel lbl = new JLabel();
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/apontador_galnotix.png")));
		lbl.setMaximumSize(new Dimension(480, 272));
		lbl.setBorder(new EmptyBorder(5, 5, 5, 5));
		lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lbl.setHorizontalAlignment(JLabel.LEFT);
		lbl.setVerticalAlignment(JLabel.TOP);
		return lbl;
	}

	/**
	 * Header text is "pos/8" in bold next to a small icon; `compl` is always empty here.
	 */
	private JPanel criarPanellDescricao(int pos) {
		int i = pos - 1;
		String compl = "";
		JLabel lbl = new JLabel();
		lbl.setText(String.format("%d/%d %s", pos, lblImagem.length, compl));
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));

		JLabel lblIcon = new JLabel(new ImageIcon(getClass().getResource("/images/imagem_small.png")));
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(lblIcon, lbl);
		return builder.getPanel();
	}

	/**
	 * Builds the format radio group and the send checkbox for a slot and wires them to the
	 * configuration. Each change is saved to disk at once and the slot redrawn.
	 */
	private JPanel criarPanelOpcaoImagem(int pos) {
		int i = pos - 1;

		radOpcaoColorida[i] = new JRadioButton(R.get("telaimagens.img.altadefinicao"));
		radOpcaoColoridaLeve[i] = new JRadioButton(R.get("telaimagens.img.baixadefinicao"));
		radOpcaoTonsCinza[i] = new JRadioButton(R.get("telaimagens.img.tonscinza"));
		chkEnviar[i] = new JCheckBox(R.get("telaimagens.img.enviar"));

		ButtonGroup group = new ButtonGroup();
		group.add(radOpcaoColorida[i]);
		group.add(radOpcaoColoridaLeve[i]);
		group.add(radOpcaoTonsCinza[i]);

		// Shared by the three radios: maps the selected one to format 2, 1 or 0, clears the
		// do-not-send flag, saves and redraws the slot.
		ActionListener actionListener = e -> SwingUtilities.invokeLater(() -> {
			try {
				int tipo;
				if (radOpcaoColorida[i].isSelected()) {
					// Alta definição
					tipo = 2;
					armazenarConteudoBytes(pos);
				} else if (radOpcaoColoridaLeve[i].isSelected()) {
					// Colorida leve
					tipo = 1;
				} else {
					// Tons de cinza
					tipo = 0;
				}
				configuracao.getImagens()[i].setTipo(tipo);
				configuracao.getImagens()[i].setNaoEnviar(false);
				new ImagemConfiguracaoGravacao().salvarArquivo(configuracao);
				exibirImagem(pos);
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}
		});
		radOpcaoColorida[i].addActionListener(actionListener);
		radOpcaoColoridaLeve[i].addActionListener(actionListener);
		radOpcaoTonsCinza[i].addActionListener(actionListener);

		chkEnviar[i].addActionListener(e -> SwingUtilities.invokeLater(() -> {
			try {
				// The checkbox is the inverse of the stored do-not-send flag.
				configuracao.getImagens()[i].setNaoEnviar(!chkEnviar[i].isSelected());
				new ImagemConfiguracaoGravacao().salvarArquivo(configuracao);
			} catch (Exception ex) {
				TrataErro.tratar(ex);
			}
		}));

		// Rows: change-image button, gap, restore button, a growing filler, then the send checkbox
		// at the bottom.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref", "pref, 3dlu, pref, fill:min:grow, pref"));
		builder.append(criarBotaoTrocarImagem(pos));
		builder.nextRow();
		builder.append(criarBotaoVoltarPadrao(pos));
		builder.nextRow();
		builder.append(chkEnviar[i]);
		return builder.getPanel();
	}

	private JButton criarBotaoTrocarImagem(int pos) {
		JButton botao = new JButton(R.get("telaimagens.img.botaotrocar"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/abrir.png")));
		botao.setVerticalTextPosition(JButton.BOTTOM);
		botao.setHorizontalTextPosition(JButton.CENTER);
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> trocarImagens(pos)));
		return botao;
	}

	private JButton criarBotaoVoltarPadrao(int pos) {
		JButton botao = new JButton(R.get("telaimagens.img.botaovoltarpadrao"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/voltar_padrao.png")));
		botao.setVerticalTextPosition(JButton.BOTTOM);
		botao.setHorizontalTextPosition(JButton.CENTER);
		// Asks for confirmation with the slot number in the message. Only a Yes answer restores
		// that slot's default image and settings.
		botao.addActionListener(e -> SwingUtilities.invokeLater(() -> {
			int opcao = JOptionPane.showConfirmDialog(panel,
					String.format(R.get("telaimagens.msgvoltarpadrao"), pos),
					R.get("telaimagens.msgvoltarpadrao_title"),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (opcao == JOptionPane.YES_OPTION) {
				voltarPadrao(pos);
			}
		}));
		return botao;
	}

	/**
	 * Each slot is shown in its own try, so one missing or unreadable image does not stop the
	 * others from loading.
	 */
	private void carregarImagens() {
		try {
			for (int i = 0; i < lblImagem.length; ++i) {
				try {
					int pos = i + 1;
					exibirImagem(pos);
				} catch (Exception e) {
					TrataErro.tratar(e);
				}
			}
		} catch (Exception e) {
			TrataErro.tratar(e);
		}
	}

	/**
	 * Loads the slot's PNG, creating it from the bundled default if absent. It scales the image to
	 * 480x272 and redraws it in the configured format, selecting the matching radio. Then it sets
	 * the label, the checkbox, the send bytes and the pointer position.
	 */
	private void exibirImagem(int pos) throws IOException {
		final int i = pos - 1;

		// Procura o arquivo, se não achar copia o padrão e depois carrega
		final File dirImagens = GerenciadorConfiguracao.getCurrentInstance().getLocalImagens();
		// File names use the 0-based index while resources use the 1-based slot. Slot 1 is file
		// `_0.png`, seeded from `user_img1.png`.
		final File arqImg = new File(dirImagens, String.format("_%d.png", i));
		if (!arqImg.exists()) {
			String nomeImgResource = String.format("/touch_images/user_img%d.png", pos);
			try (InputStream stream = getClass().getResourceAsStream(nomeImgResource)) {
				Files.copy(stream, arqImg.toPath());
			}
		}

		BufferedImage img = ImageIO.read(arqImg);
		// Redimensiona imagem para 480x272
		int width = 480;
		int height = 272;
		BufferedImage imgRedimensionada = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// Stretches to exactly 480x272 without keeping the aspect ratio. Files written by
		// `carregarImagemArquivo` are already that size.
		imgRedimensionada.getGraphics().drawImage(img, 0, 0, width, height, null);

		final ImagemConfiguracaoItem itemConfig = configuracao.getImagens()[i];
		final int formato = itemConfig.getTipo();
		BufferedImage imgConvertida;
		switch (formato) {
		case 2: { // Alta definição
			imgConvertida = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_565_RGB);
			radOpcaoColorida[i].setSelected(true);
			break;
		}
		case 1: { // Colorida leve
			// A 256-entry 3-3-2 palette: index bits 7-5 give red, bits 4-2 green and bits 1-0
			// blue. Example: index 0xFF maps to r=0xE0, g=0xE0, b=0xC0.
			final byte[] r = new byte[256];
			final byte[] g = new byte[256];
			final byte[] b = new byte[256];
			for (int j = 0; j < 256; j++) {
				r[j] = (byte) (j & 0xe0);
				g[j] = (byte) ((j << 3) & 0xe0);
				b[j] = (byte) ((j << 6) & 0xc0);
			}
			IndexColorModel cm = new IndexColorModel(8, r.length, r, g, b);
			imgConvertida = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, cm);
			radOpcaoColoridaLeve[i].setSelected(true);
			break;
		}
		// Format 0 and any unknown format both use 8-bit grayscale.
		default:
			imgConvertida = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
			radOpcaoTonsCinza[i].setSelected(true);
		}

		// Drawing the RGB image into the target-type image performs the conversion to 565, palette
		// or gray.
		imgConvertida.getGraphics().drawImage(imgRedimensionada, 0, 0, width, height, null);

		lblImagem[i].setIcon(new ImageIcon(imgConvertida));

		chkEnviar[i].setSelected(!itemConfig.isNaoEnviar());

		// Recupera configuração atual e atualiza apontador
		armazenarConteudoBytes(pos);
		byte posicao = itemConfig.getPosicao();
		processarPosicaoApontador(pos, posicao);
	}

	/**
	 * Turns the slot's displayed image into send bytes. Format 2 becomes 480*272*2 = 261120
	 * little-endian 565 bytes with the pointer drawn in. Other formats take the raster's 480*272 =
	 * 130560 bytes directly. The first byte is then replaced by the config byte.
	 */
	private void armazenarConteudoBytes(int pos) throws IOException {
		final int i = pos - 1;

		// Gera os bytes da imagem para enviar posteriormente
		ImageIcon icon = (ImageIcon) lblImagem[i].getIcon();
		// The cast holds because `exibirImagem` always sets an ImageIcon wrapping a BufferedImage.
		BufferedImage img = (BufferedImage) icon.getImage();
		byte raw[];
		final ImagemConfiguracaoItem itemConfig = configuracao.getImagens()[i];
		final int formato = itemConfig.getTipo();
		switch (formato) {
		case 2: // Alta definição
			raw = gerarImagemCombinada(img, pos);
			break;
		default:
			WritableRaster raster = img.getRaster();
			// Gray and palette images both use a byte data buffer, so the cast holds for formats 0
			// and 1.
			DataBufferByte dataByte = (DataBufferByte) raster.getDataBuffer();
			// This is the raster's own backing array, not a copy.
			raw = dataByte.getData();
		}

		conteudos[i] = raw;

		// Atualiza a configuração antiga gerando o byte de configuração
		byte posicao = (byte) (itemConfig.getPosicao() & 0x0f);
		byte tipo;
		switch (itemConfig.getTipo()) {
		case 1: // Colorida leve
			tipo = 0x10;
			break;
		case 2: // Alta definição
			tipo = 0x20;
			break;
		default:
			tipo = 0x00;
		}
		// Type in the high nibble, position in the low nibble. Example: format 2 with position 5
		// gives 0x20 + 0x05 = 0x25.
		byte byteConfiguracao = (byte) (tipo + posicao);
		// For formats 0 and 1 this also writes into the displayed image's first pixel, since `raw`
		// shares the raster array.
		conteudos[i][0] = byteConfiguracao;
	}


	/**
	 * Aligns the pointer label to the given 3x3 cell and stores the value, saving the whole
	 * configuration. Out-of-range values, including unset ones, become 5 (centre). This call also
	 * persists any other pending configuration changes.
	 */
	private void processarPosicaoApontador(int pos, byte valor) throws IOException {
		int i = pos - 1;
		if (valor < 1 || valor > 9) {
			valor = 5;
		}

		// Converts a 1-9 cell number to a 1-based row and column. Example 6: row 6/3=2, column 0,
		// a multiple of 3 so column 3, giving right-centre. Example 4: row 1, column 1, not a
		// multiple so row 2, giving left-centre.
		int linha = valor / 3;
		int coluna = valor - (linha * 3);
		if (valor % 3 == 0) {
			coluna = 3;
		} else {
			linha = linha + 1;
		}

		// Coluna
		switch (coluna) {
		case 1:
			lblImagemApontador[i].setHorizontalAlignment(JLabel.LEFT);
			break;
		case 2:
			lblImagemApontador[i].setHorizontalAlignment(JLabel.CENTER);
			break;
		case 3:
			lblImagemApontador[i].setHorizontalAlignment(JLabel.RIGHT);
			break;
		}
		// Linha
		switch (linha) {
		case 1:
			lblImagemApontador[i].setVerticalAlignment(JLabel.TOP);
			break;
		case 2:
			lblImagemApontador[i].setVerticalAlignment(JLabel.CENTER);
			break;
		case 3:
			lblImagemApontador[i].setVerticalAlignment(JLabel.BOTTOM);
			break;
		}

		final ImagemConfiguracaoItem itemConfig = configuracao.getImagens()[i];
		itemConfig.setPosicao(valor);
		new ImagemConfiguracaoGravacao().salvarArquivo(configuracao);
	}

	/**
	 * One confirmation covers all eight slots. Each slot is then restored by `voltarPadrao`, which
	 * logs its own errors, so a failing slot does not stop the rest.
	 */
	private void voltarPadraoTodasImagens() {
		// Confirma com usuário antes de prosseguir com a ação
		int opcao = JOptionPane.showConfirmDialog(panel, R.get("telaimagens.msgvoltartodaspadrao"),
				R.get("telaimagens.msgvoltartodaspadrao_title"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);
		if (opcao == JOptionPane.YES_OPTION) {
			for (int i = 0; i < lblImagem.length; i++) {
				int pos = i + 1;
				voltarPadrao(pos);
			}
		}
	}

	/**
	 * Replaces the slot's file with the bundled default and its configuration entry with the
	 * default entry. Then it saves and redraws. Failures are only logged, with no message to the
	 * user.
	 */
	private void voltarPadrao(int pos) {
		try {
			final int i = pos - 1;
			// Apaga arquivo antigo
			File dirImagens = GerenciadorConfiguracao.getCurrentInstance().getLocalImagens();
			File arqImg = new File(dirImagens, String.format("_%d.png", i));
			if (arqImg.exists()) {
				boolean sucesso = arqImg.delete();
				// Deletion must succeed, because `Files.copy` without options fails if the target
				// still exists.
				if (!sucesso) {
					throw new IOException(String.format(R.get("telaimagens.msgerroexluirarquivo"), arqImg.getAbsolutePath()));
				}
			}

			// Copia o arquivo padrão
			String nomeImgResource = String.format("/touch_images/user_img%d.png", pos);
			try (InputStream stream = getClass().getResourceAsStream(nomeImgResource)) {
				Files.copy(stream, arqImg.toPath());
			}

			// Recarrega configuração padrão e reaplica a imagem
			ImagemConfiguracaoItem configuracaoItem = new ImagemConfiguracaoGravacao().lerPadrao().getImagens()[i];
			configuracao.getImagens()[i] = configuracaoItem;
			new ImagemConfiguracaoGravacao().salvarArquivo(configuracao);
			exibirImagem(pos);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrataErro.gravarLog(ex);
		}

	}

	private void trocarImagens(int pos) {
		try {
			int i = pos - 1;
			// Opens in the last folder used for images; on approval that folder is remembered
			// before loading.
			JFileChooser chooser = new JFileChooser(GerenciadorConfiguracao.getCurrentInstance().getUltimoLocalImagens());
			chooser.setDialogTitle(R.get("telaimagens.trocarimagens.title"));
			chooser.setAccessory(new ImagePreview(chooser));
			chooser.setPreferredSize(new Dimension(760, 400));
			chooser.setMultiSelectionEnabled(false);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new FileNameExtensionFilter(R.get("telaimagens.trocarimagens.filtro") + " (*.BMP; *.PNG, *.JPG, *.JPEG)", "BMP", "PNG", "JPG", "JPEG"));
			final int opcaoSelecionada = chooser.showOpenDialog(panel);
			if (opcaoSelecionada == JFileChooser.APPROVE_OPTION) {
				final File arqSelecionado = chooser.getSelectedFile();
				GerenciadorConfiguracao.getCurrentInstance().setUltimoLocalImagens(arqSelecionado.getParent());
				carregarImagemArquivo(pos, arqSelecionado);
			}
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		}
	}

	/**
	 * Draws the pointer icon onto the image at the configured 3x3 cell with a 4-pixel margin,
	 * converts to RGB 565 and flattens to bytes. Example for cell 5 with an icon w wide and h
	 * high: x = 240 - w/2, y = 136 - h/2. Other values put it at 0,0.
	 */
	private byte[] gerarImagemCombinada(BufferedImage img, int pos) throws IOException {
		final int i = pos - 1;

		BufferedImage imgLogo = ImageIO.read(getClass().getResourceAsStream("/images/apontador_galnotix.png"));

		// Dimensões da imagem 480x272
		int width = 480;
		int height = 272;
		int margin = 4;

		int x, y;
		final int posicao = configuracao.getImagens()[i].getPosicao();
		switch (posicao) {
		case 1:
			x = margin;
			y = margin;
			break;
		case 2:
			x = (width / 2) - (imgLogo.getWidth() / 2);
			y = margin;
			break;
		case 3:
			x = width - imgLogo.getWidth() - 4;
			y = margin;
			break;
		case 4:
			x = margin;
			y = (height / 2) - (imgLogo.getHeight() / 2);
			break;
		case 5:
			x = (width / 2) - (imgLogo.getWidth() / 2);
			y = (height / 2) - (imgLogo.getHeight() / 2);
			break;
		case 6:
			x = width - imgLogo.getWidth() - margin;
			y = (height / 2) - (imgLogo.getHeight() / 2);
			break;
		case 7:
			x = 4;
			y = height - imgLogo.getHeight() - margin;
			break;
		case 8:
			x = (width / 2) - (imgLogo.getWidth() / 2);
			y = height - imgLogo.getHeight() - margin;
			break;
		case 9:
			x = width - imgLogo.getWidth() - margin;
			y = height - imgLogo.getHeight() - margin;
			break;
		default:
			x = 0;
			y = 0;
			break;
		}


		// Desenha imagem combinada para converter para 16 bits
		BufferedImage combined = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics g = combined.getGraphics();
		g.drawImage(img, 0, 0, null);
		g.drawImage(imgLogo, x, y, null);

		// Converte imagem para RGB 565
		BufferedImage imgRGB565 = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_565_RGB);
		g = imgRGB565.getGraphics();
		g.drawImage(combined, 0, 0, null);

		// Gera array de bytes
		WritableRaster raster = imgRGB565.getRaster();
		DataBufferUShort data = (DataBufferUShort) raster.getDataBuffer();
		short[] raw16bits = data.getData();
		byte[] raw = new byte[raw16bits.length * 2];
		// Each 16-bit pixel is written low byte first. Example: 0xF800 becomes bytes 0x00, 0xF8.
		for (int j = 0; j < raw16bits.length; j++) {
			byte byteH = (byte) ((raw16bits[j] >> 8) & 0xff);
			byte byteL = (byte) ((raw16bits[j]) & 0xff);
			raw[j * 2] = byteL;
			raw[j * 2 + 1] = byteH;
		}

		return raw;
	}

	/**
	 * Fits a chosen file into 480x272 on black, keeping proportions. It saves the result as the
	 * slot's PNG and switches the slot to format 2 with sending on, then redraws. The
	 * configuration is persisted through the pointer step in `exibirImagem`.
	 */
	private void carregarImagemArquivo(int pos, File arqOrigem) throws IOException {
		int i = pos - 1;
		BufferedImage img = ImageIO.read(arqOrigem);

		// Redimensiona imagem para 480x272, ajustando proporção
		int width = 480;
		int height = 272;

		int x;
		int y;
		int widthProporcao;
		int heightProporcao;
		// Example: a 200x100 image is not scaled and is centred at x=140, y=86.
		if (img.getWidth() <= width && img.getHeight() <= height) {
			// Imagem entra inteira na tela, centraliza os dois eixos
			x = (width - img.getWidth()) / 2;
			y = (height - img.getHeight()) / 2;
			widthProporcao = img.getWidth();
			heightProporcao = img.getHeight();
		} else {
			// Imagem maior que a tela, redimensiona mantendo a proporção
			x = 0;
			y = 0;
			// Scaling to full width would make it taller than 272, so height limits instead.
			// Example: 1000x1000 gives 0.48*1000=480 > 272, so scale 0.272 yields 272x272 at
			// x=104. A 960x544 image gives 272, not over, so width limits: 480x272 at y=0.
			boolean usarProporcaoVertical = ((double) width / img.getWidth()) * img.getHeight() > height;
			if (usarProporcaoVertical) {
				double proporcao = (double) height / img.getHeight();
				widthProporcao = (int) Math.round(img.getWidth() * proporcao);
				heightProporcao = (int) Math.round(img.getHeight() * proporcao);
				x = (width - widthProporcao) / 2;
			} else {
				double proporcao = (double) width / img.getWidth();
				widthProporcao = (int) Math.round(img.getWidth() * proporcao);
				heightProporcao = (int) Math.round(img.getHeight() * proporcao);
				y = (height - heightProporcao) / 2;
			}
		}
		BufferedImage imgRedimensionada = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		imgRedimensionada.getGraphics().drawImage(img, x, y, widthProporcao, heightProporcao, null);

		// Salva arquivo no disco
		File dirImagens = GerenciadorConfiguracao.getCurrentInstance().getLocalImagens();
		File arqImg = new File(dirImagens, String.format("_%d.png", i));
		ImageIO.write(imgRedimensionada, "png", arqImg);

		// Atualiza configuração para alta definição
		final ImagemConfiguracaoItem configItem = configuracao.getImagens()[i];
		configItem.setTipo(2);
		configItem.setNaoEnviar(false);

		exibirImagem(pos);
	}

	/**
	 * Builds the per-slot send flags from the configuration and hands them, together with
	 * `conteudos`, to the send dialog. If no slot is flagged, only an info message is shown.
	 * Real-time mode is left before the dialog opens.
	 */
	private void enviarImagens() {
		boolean enviar[] = new boolean[conteudos.length];
		boolean temImagensEnviar = false;
		for (int i = 0; i < conteudos.length; i++) {
			final ImagemConfiguracaoItem configItem = configuracao.getImagens()[i];
			enviar[i] = !configItem.isNaoEnviar();
			if (enviar[i]) {
				temImagensEnviar = true;
			}
		}
		if (temImagensEnviar) {
			if (ComunicadorEcu.getCurrentInstance().isModoTempoReal()) {
				TelaPrincipal.instance.sairModuloTempoReal();
			}
			new TelaEnvioImagem(TelaPrincipal.instance.getTela(), conteudos, enviar);
		} else {
			JOptionPane.showMessageDialog(TelaPrincipal.instance.getTela(), 
					R.get("telaimagens.msgnenhumaimgselecionada"), 
					R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Returns to another open module tab, checked in order: datalogger, then PowerGrip map, then
	 * map. With none open it shows the opening screen.
	 */
	private void fechar() {
		TelaPrincipal telaPrincipal = TelaPrincipal.instance;
		if (telaPrincipal.isDatalogLogAberto()) {
			telaPrincipal.setarTabModulo(ModuloEnum.DATALOGGER);
		} else if (telaPrincipal.isMapaPowerGripAberto()) {
			telaPrincipal.setarTabModulo(ModuloEnum.POWERGRIP);
		} else if (telaPrincipal.isMapaAberto()) {
			telaPrincipal.setarTabModulo(ModuloEnum.ECUMANAGER);
		} else {
			SwingUtilities.invokeLater(() -> {
				botaoFecharImagens.setEnabled(false);
				panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				// The opening screen is built in a later event, after the button is disabled and
				// the wait cursor set. The `finally` restores both even if that throws.
				SwingUtilities.invokeLater(() -> {
					try {
						telaPrincipal.abrirTelaAbertura();
					} finally {
						panel.setCursor(Cursor.getDefaultCursor());
						botaoFecharImagens.setEnabled(true);
					}
				});
			});
		}
	}

	public JPanel getPanel() {
		return panel;
	}
}
