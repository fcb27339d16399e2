/*
 * Shows a modal dialog that uploads up to eight images to the connected ECU's image bank, one
 * 512-byte page at a time through the bootloader. The constructor builds the layout, registers a
 * connection listener on the shared ComunicadorEcu and then blocks in setVisible until fechar
 * hides the dialog. Connection events enable or disable the send button and refresh the device
 * label. The send button starts a SwingWorker that lays the images out in a page bank, enters
 * image-bank mode, writes a start marker, the selected images and an end marker, and then leaves
 * the mode.
 */
package br.com.galnotix.ecumanager.gui.imagens;

import br.com.galnotix.ecumanager.data.DispositivoConectadoEnum;
import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.ComunicadorEcuListener;
import br.com.galnotix.ecumanager.ecu.TipoConexaoEcu;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class TelaEnvioImagem {

	private JDialog tela;
	private JLabel lblImagemEcu;
	/**
	 * Indexed by image 0 to 7; the page layout reads all eight entries whether or not they are
	 * selected, so each must be non-null.
	 */
	private byte[][] conteudo;
	/**
	 * Selection flag per image, also indexed 0 to 7; only flagged images are written to the ECU.
	 */
	private boolean[] enviar;
	private ComunicadorEcuListener eventoDispositivo;
	private ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
	private JButton botaoEnviar;
	private JTextArea txtSaida;
	private JProgressBar progressBarTotal;
	private JProgressBar progressBarItem;

	public TelaEnvioImagem(Frame parent, byte[][] conteudo, boolean[] enviar) {
		this.conteudo = conteudo;
		this.enviar = enviar;

		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref"));
		builder.append(criarPanelCabecalho());
		// The data panel's builders assign botaoEnviar, the progress bars and txtSaida, so they
		// must run before the listener below can call habilitarControlesEcu.
		builder.append(criarPanelDados());

		tela = new JDialog(parent);
		tela.add(builder.getPanel());
		tela.setTitle(R.get("telaenvioimagens.titulo"));
		tela.setModal(true);
		tela.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		tela.setResizable(false);
		tela.pack();
		tela.setLocationRelativeTo(parent);
		
		eventoDispositivo = new ComunicadorEcuListener(){

			@Override
			public void dispositivoConectado(TipoConexaoEcu tipoConexaoEcu) {
				boolean habilitar = false;
				if (tipoConexaoEcu == TipoConexaoEcu.ECU){
					habilitar = true;
				}
				habilitarControlesEcu(habilitar);
			}

			@Override
			public void dispositivoDesconectado(TipoConexaoEcu tipoConexaoEcu) {
				habilitarControlesEcu(false);
			}
			
		}; 
		comunicadorEcu.getListeners().add(eventoDispositivo);
		// Listeners only report later changes, so an ECU that is already connected is replayed
		// here to set the initial label and button state.
		if (comunicadorEcu.isEcuConectada()){
			eventoDispositivo.dispositivoConectado(TipoConexaoEcu.ECU);
		}
		tratarEscFechar();
		// The dialog is modal, so this call blocks until fechar hides it; only then is the
		// listener removed on the next line.
		tela.setVisible(true);
		comunicadorEcu.getListeners().remove(eventoDispositivo);
	}

	private void tratarEscFechar(){
		// Binding on WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever child component
		// has focus.
		tela.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"Fechar");
		tela.getRootPane().getActionMap().put("Fechar", new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				fechar();
			}
		
		});
		
	}

	
	/**
	 * The icon always comes from the last bootloader identification, but only a PRO_INJECT ECU or
	 * a MONITOR_CAN device enables sending. Any other device shows the unsupported text. Each
	 * enable also clears the log and both progress bars.
	 */
	private void habilitarControlesEcu(boolean habilitar) {
		if (habilitar){
			lblImagemEcu.setIcon(new ImageIcon(getClass().getResource(comunicadorEcu.getUltimaIdentificacaoBootloader().getModelo().getImagem())));
			if (comunicadorEcu.getModeloECU() == ModeloECU.PRO_INJECT){
				lblImagemEcu.setText(comunicadorEcu.getModeloECU().getNome() + " v" + formatarVersaoSoftware(comunicadorEcu.getVersaoSoftwareEcu()));
				botaoEnviar.setEnabled(true);
			} else if (comunicadorEcu.getDispositivoConectado() == DispositivoConectadoEnum.MONITOR_CAN){
				lblImagemEcu.setText(comunicadorEcu.getUltimaIdentificacaoBootloader().getModelo().getNome() + " v" + comunicadorEcu.getUltimaIdentificacaoBootloader().getVersaoSoftwareFormatado());
				botaoEnviar.setEnabled(true);
			} else {
				lblImagemEcu.setText("Sem suporte a imagens");
				botaoEnviar.setEnabled(false);
			}
			txtSaida.setText("");
			progressBarTotal.setValue(0);
			progressBarItem.setValue(0);
		} else {
			lblImagemEcu.setText("Dispositivo desconectado");
			lblImagemEcu.setIcon(null);
			botaoEnviar.setEnabled(false);
		}

	}

	/**
	 * Treats the integer as hundredths, for example 123 gives "1.23" and 5 gives "0.05"; Locale.US
	 * keeps the decimal separator a dot.
	 */
	private String formatarVersaoSoftware(int versao) {
		double dblVersao = versao;
		dblVersao = dblVersao / 100;
		DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
		return format.format(dblVersao);
	}

	private JPanel criarPanelCabecalho() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(new ImageIcon(getClass().getResource("/images/atualizar_ecu.png"))));
		builder.append(criarLabelCabecalho());
		builder.border(Borders.DLU4);

		JPanel panel = builder.getPanel();
		panel.setBackground(ItemOpcaoCor.CINZA.getValue());
		panel.setOpaque(true);

		return panel;
	}

	private JLabel criarLabelCabecalho() {
		JLabel label = new JLabel(R.get("telaenvioimagens.cabecalho"));
		Font f = label.getFont();
		label.setFont(new Font(f.getName(), Font.BOLD, 16));
		label.setForeground(Color.WHITE);
		return label;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));

		builder.append(criarPanelImagens());
		// The empty append adds a blank row as spacing between the images row and the button.
		builder.append("");
		builder.append(criarPanelBotaoAtualizar());
		builder.appendSeparator(R.get("telaenvioimagens.progressoatualizacao"));
		builder.append(criarPanelBarraProgresso());
		builder.append(new JScrollPane(criarCaixaSaida(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

		builder.border(Borders.DIALOG);
		return builder.getPanel();
	}

	private JPanel criarPanelBotaoAtualizar() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("center:pref:grow"));
		builder.append(criarBotaoEnviar());
		return builder.getPanel();
	}

	private JPanel criarPanelBarraProgresso() {
		progressBarTotal = criarBarraProgresso();
		progressBarItem = criarBarraProgresso();
		
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow"));
		// The per-image bar sits above the overall bar.
		builder.append(progressBarItem);
		builder.append(progressBarTotal);
		return builder.getPanel();
	}
	
	private JProgressBar criarBarraProgresso() {
		JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		return progressBar;
	}

	private JPanel criarPanelImagens() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("100dlu, 4dlu, fill:pref:grow, 4dlu, 100dlu"));

		builder.append(criarLabelImagemFirmware());
		builder.append(criarImgSeta());
		builder.append(criarLabelImagemEcu());
		return builder.getPanel();
	}

	private JLabel criarLabelImagemFirmware() {
		JLabel lbl = new JLabel();
		lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
		lbl.setHorizontalTextPosition(SwingConstants.CENTER);
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setIconTextGap(0);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		lbl.setIcon(new ImageIcon(getClass().getResource("/images/pictures.png")));
		lbl.setText(R.get("telaenvioimagens.imagens"));
		return lbl;
	}

	private JLabel criarLabelImagemEcu() {
		JLabel lbl = new JLabel();
		lbl.setVerticalTextPosition(SwingConstants.BOTTOM);
		lbl.setHorizontalTextPosition(SwingConstants.CENTER);
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setIconTextGap(0);
		lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		// Kept so habilitarControlesEcu can change this label's icon and text after the dialog is
		// built.
		lblImagemEcu = lbl;
		return lbl;
	}

	private JLabel criarImgSeta() {
		return new JLabel(new ImageIcon(getClass().getResource("/images/seta_direita.png")));
	}

	private JButton criarBotaoEnviar() {
		JButton botao = new JButton(R.get("telaenvioimagens.botaoenviar"));
		botao.setMnemonic(R.getChar("telaenvioimagens.botaoenviar_key"));
		botao.setIcon(new ImageIcon(getClass().getResource("/images/update.png")));
		botao.setIconTextGap(10);
		botao.setHorizontalAlignment(SwingConstants.LEFT);
		botao.setMargin(new Insets(10, 10, 10, 30));
		botao.addActionListener(e -> enviar());
		botaoEnviar = botao;

		return botao;
	}

	private JTextArea criarCaixaSaida() {
		JTextArea txt = new JTextArea(6, 30);
		txt.setEditable(false);
		txt.setFocusable(false);
		txt.setLineWrap(true);
		txt.setWrapStyleWord(true);
		txtSaida = txt;
		return txt;
	}
	
	private void enviar() {
		// The button is disabled first so a second upload cannot start while this worker runs.
		final ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
		botaoEnviar.setEnabled(false);

		SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
			private int progressoTotalAnterior = 0;
			private int progressoItemAnterior = 0;
			private int progressoTotal;
			private int progressoItem;
			private Exception exception;
			
			@Override
			protected Void doInBackground() throws Exception {

				try{
					// The bank has 8192 pages of 512 bytes, pre-filled with 0xFF, so pages that
					// receive no image data stay at that value.
					byte[][] conteudoBancoImagens = new byte[8192][512];

					exibirSaida(R.get("telaenvioimagens.envio.carregando"));
					for (int pag = 0; pag < conteudoBancoImagens.length; pag++){
						for (int i = 0; i < conteudoBancoImagens[pag].length; i++){
							conteudoBancoImagens[pag][i] = (byte) 0xFF;
						}
					}
					
					// Images start at page 10 and take 510 pages each, so image n starts at 10 +
					// n*510 (image 1 at page 520), and the last page used is 4089.
					int pagina = 10;
					for (int img = 0; img < 8; img++){
						for (int pag = 0; pag < 510; pag++){
							int bloco = pag * 512;
							// A page that starts past the image's end keeps its 0xFF fill. A page
							// that runs past the end is zero-padded by copyOfRange; for example, a
							// 1000-byte image fills page 0 with bytes 0 to 511 and page 1 with
							// bytes 512 to 999 plus 24 zero bytes.
							if (conteudo[img].length < bloco){
								// Não há mais conteúdo desta imagem, a página fica vazia
								pagina++;
							} else {
								conteudoBancoImagens[pagina++] = Arrays.copyOfRange(conteudo[img], bloco, bloco + 512); 
							}
						}
					}

					exibirSaida(R.get("telaenvioimagens.envio.entrandomodobancoimagens"));
					comunicadorEcu.entrarModoBancoImagem();
					exibirSaida(R.get("telaenvioimagens.envio.modobancoimagenscarregado"));
					Thread.sleep(1000);
					try{
						// The finally block below turns this flag off again whether the upload
						// succeeds or throws.
						comunicadorEcu.getDispositivo().setUpdateImagens(true);
						
						// Grava a página 9 do banco de imagens com o marcador de início do envio
						conteudoBancoImagens[9][0] = (byte) 0xFE;
						conteudoBancoImagens[9][1] = (byte) 0xFE;
						conteudoBancoImagens[9][2] = (byte) 0xFE;
						comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[9], 9);

						Thread.sleep(500);
						
							// Calcular quantidade total de páginas a enviar
							int totalPaginasBancoImagens = 0;
							// Each selected image counts its full 510 pages, even when its data is
							// shorter. If nothing is selected the total stays 0, but the division
							// below is never reached because it runs only for selected images.
							for (int img=0;img<8; img++){
								if (enviar[img]){
									totalPaginasBancoImagens += 510;
								}
							}
							
							int progressoBancoImagens = 0;
							// pagina advances for every image, selected or not, so each image is
							// written to its fixed slot in the bank.
							pagina = 10;
							for (int img = 0; img < 8; img++){
								
								// Aguarda 1000ms, envia um comando vazio e aguarda mais 1000ms
								Thread.sleep(1000);
								// The pauses and the empty 64-byte command run before every image,
								// including images that are not sent.
								comunicadorEcu.getDispositivo().enviarComando(new byte[64]);
								
								Thread.sleep(1000);
								
								if (enviar[img]){
									exibirSaida(String.format(R.get("telaenvioimagens.envio.enviandoimagem"), img + 1));
								}
								for (int pag = 0; pag < 510; pag++) {
									if (enviar[img]){
										comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[pagina], pagina);
										progressoBancoImagens++;
										// Item progress reaches 100 on the last page
										// (509*100/509). Overall progress with two images selected
										// (1020 pages) reads 50 after the first 510 pages.
										notificarProgresso(progressoBancoImagens * 100 / totalPaginasBancoImagens, pag * 100 / 509);
									}
									pagina++;
								}
							}
						
						// Ao finalizar, grava a página 9 do banco de imagens com o marcador de fim do envio
						conteudoBancoImagens[9][0] = (byte) 0xAA;
						conteudoBancoImagens[9][1] = (byte) 0xAA;
						conteudoBancoImagens[9][2] = (byte) 0xAA;
						comunicadorEcu.gravarPaginaBootLoaderEcu(conteudoBancoImagens[9], 9);
						Thread.sleep(500);

						// Leaving image-bank mode happens only on the success path; an exception
						// skips straight to the finally block.
						comunicadorEcu.sairModoBancoImagem();

						
					} finally {
						comunicadorEcu.getDispositivo().setUpdateImagens(false);
					}
					
					notificarProgresso(100, 100);
					exibirSaida(R.get("telaenvioimagens.envio.msgsucesso"));
					exibirSaida("");
					exibirSaida("");
				} catch (Exception ex){
					// Storing the exception stops done() from reporting success and closing the
					// dialog.
					this.exception = ex;
					ex.printStackTrace();
					exibirSaida("INFORMATION: " + ex.getMessage() + "\n\n\n");
					TrataErro.gravarLog(ex);
					JOptionPane.showMessageDialog(tela, R.get("telaenvioimagens.envio.msgerro"), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
				} 

				return null;
			}
			
			private void notificarProgresso(int progressoTotal, int progressoItem){
				// Publishes only when a percentage changes, so the Swing thread is not asked to
				// repaint the bars for each of up to 4080 pages.
				if ((progressoTotal != progressoTotalAnterior) || (progressoItem != progressoItemAnterior)){
					progressoTotalAnterior = progressoTotal;
					progressoItemAnterior = progressoItem;
					this.progressoTotal = progressoTotal;
					this.progressoItem = progressoItem;
					publish();
				}
			}
			
			// Reads the latest stored values rather than the chunks, so several coalesced publish
			// calls still show the newest progress.
			protected void process(List<Void> chunks) {
				progressBarTotal.setValue(this.progressoTotal);
				progressBarItem.setValue(this.progressoItem);
			};

			
			protected void done() {
				// The button stays disabled after a failure; it is enabled again only when a
				// connection event reaches habilitarControlesEcu.
				botaoEnviar.setEnabled(false);

				if (exception == null){
					// Sem exceção, o envio foi concluído com sucesso
					JOptionPane.showMessageDialog(tela, R.get("telaenvioimagens.envio.msgsucesso"), R.get("telaenvioimagens.envio.msgsucesso_title"), JOptionPane.INFORMATION_MESSAGE);
					fechar();
				}
			}

		};
		worker.execute();
		
	}
	

	private void exibirSaida(String texto){
		// Callers include the worker thread, so the text area is updated on the Swing event
		// thread. Moving the caret to the end keeps the newest line in view.
		SwingUtilities.invokeLater(() -> {
				txtSaida.setText(txtSaida.getText() + texto + "\n");
				txtSaida.setCaretPosition(txtSaida.getDocument().getLength());
		});
		
	}

	private void fechar(){
		// Hiding the dialog makes the blocked setVisible in the constructor return. Escape and a
		// successful upload close the dialog this way, while the window's close button disposes it
		// instead.
		ComunicadorEcu.getCurrentInstance().getListeners().remove(eventoDispositivo);
		tela.setVisible(false);
	}
}
