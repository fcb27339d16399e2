/*
 * Shows a wiring diagram of the PowerGrip connectors in an embedded ICEpdf viewer and lets the
 * user save it as a PDF. criarPanelConteudo builds the viewer once. Each eventoCarregar starts a
 * background thread that compares the current map bytes with the snapshot used last time. Only
 * when they differ does it rebuild the three wire lists, render an image and PDF through
 * DiagramaConectorPowerGrip, and hand the bytes to the viewer on the Swing thread. The toolbar
 * save button is routed to salvarComo, which writes the cached PDF bytes to a file the user picks.
 */
package br.com.galnotix.ecumanager.gui.powergrip.opcaopanel.powergrip;

import br.com.galnotix.ecumanager.data.MapaEnum;
import br.com.galnotix.ecumanager.data.MotorMapa;
import br.com.galnotix.ecumanager.data.MotorMapaPowerGripFactory;
import br.com.galnotix.ecumanager.data.enuns.EntradaEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.diagramaconector.ConectorFio;
import br.com.galnotix.ecumanager.gui.principal.diagramaconector.DiagramaConectorPowerGrip;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Color;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.icepdf.ri.common.ComponentKeyBinding;
import org.icepdf.ri.common.MyAnnotationCallback;
import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.icepdf.ri.util.PropertiesManager;

public class OpcaoRedeCan_PowerGrip_DiagramaEntradasSaidas extends PanelOpcao {

	/**
	 * Viewer controller created in criarPanelConteudo; eventoCarregar needs it to close and open
	 * documents, so the content panel must be built before the panel is loaded.
	 */
	private SwingController controller;
	/**
	 * Snapshot of the map bytes behind the PDF on screen; it stays null until the first load, so
	 * the first comparison always regenerates.
	 */
	private byte[] mapaUtilizado;
	/**
	 * Bytes of the PDF last handed to the viewer; they are assigned on the Swing thread and
	 * salvarComo reads them there.
	 */
	private byte[] pdf;
	private JPanel panelVisualizador;
	/**
	 * Written by the Swing thread in the load and close events and read inside a later
	 * invokeLater, so a close during generation stops the panel from being shown again.
	 */
	private volatile boolean aberto;
	/**
	 * Serialises generator threads: two quick loads run one after the other, and the second finds
	 * the map unchanged and skips regeneration.
	 */
	private final Object lockGeracao = new Object();

	public OpcaoRedeCan_PowerGrip_DiagramaEntradasSaidas() {
		super(R.get("powergrip.op.setup.diagramaentradassaidas.caminho"), R.get("powergrip.op.setup.diagramaentradassaidas.title"),
				ItemOpcaoCor.VERDE);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		try {

			// The settings directory is created before the viewer is built; if it cannot be
			// created, the IOException is caught below and an empty panel is returned.
			criarDirConfigIcePdf();

			// Configure the viewer properties
			ResourceBundle messageBundle = ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle");
			PropertiesManager prop = new PropertiesManager(System.getProperties(), messageBundle);

			// Hides the viewer's toolbars and panes so the user mostly gets viewing and the save
			// button.
			prop.setBoolean("application.toolbar.show.forms", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.annotation", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.rotate", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.tool", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.pagenav", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.utility.search", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.utility.upane", Boolean.FALSE);
			prop.setBoolean("application.toolbar.show.rotate", Boolean.FALSE);
			prop.setBoolean("application.statusbar", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.annotation", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.signatures", Boolean.FALSE);
			prop.setBoolean("application.utilitypane.show.layers", Boolean.FALSE);

			// set image reference quality
			prop.set("org.icepdf.core.imageReference", "smoothScaled");

			// Build a controller
			this.controller = new SwingController() {
				// The save action writes the cached generated bytes through salvarComo rather than
				// using the viewer's own save.
				@Override
				public void saveFile() {
					salvarComo();
				}
			};

			PropertiesManager properties = prop;
			SwingViewBuilder factory = new SwingViewBuilder(this.controller, properties);

			JPanel panel = factory.buildViewerPanel();

			// add copy keyboard command
			ComponentKeyBinding.install(this.controller, panel);

			// add interactive mouse link annotation support via callback
			this.controller.getDocumentViewController()
					.setAnnotationCallback(new MyAnnotationCallback(
							this.controller.getDocumentViewController()));

			// One column view, fit to window width
			this.controller.setPageViewMode(2, false);
			// setPageFitMode is applied again after each document opens in eventoCarregar.
			this.controller.setPageFitMode(4, false);

			// Kept so eventoFechar and the generator thread can hide or show the viewer.
			this.panelVisualizador = panel;

			return this.panelVisualizador;

		} catch (Exception e) {
			// Any setup failure leaves an empty panel in place of the viewer.
			e.printStackTrace();
			TrataErro.gravarLog(e);
			return new JPanel();
		}
	}

	/**
	 * The exists() check runs first, so mkdirs is only tried when the directory is missing; mkdirs
	 * returning false becomes an IOException with a message that includes the path.
	 */
	private void criarDirConfigIcePdf() throws IOException {
		final File dirHome = new File(System.getProperty("user.home"));
		final File dirIcesoft = new File(dirHome, ".icesoft");
		final File dirIcepdf = new File(dirIcesoft, "icepdf-viewer");

		if (!dirIcepdf.exists() && !dirIcepdf.mkdirs()) {
			throw new IOException(String.format(R.get("telaerro.errocriarpasta"), dirIcepdf.getAbsolutePath()));
		}
	}

	@Override
	public void eventoCarregar() {
		final JFrame telaPrincipal = TelaPrincipal.instance.getTela();
		// Set before the thread starts, so the final invokeLater shows the panel unless
		// eventoFechar has cleared the flag in the meantime.
		this.aberto = true;
		SwingUtilities.invokeLater(() -> telaPrincipal.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)));

		// Each load starts a new thread, which keeps image and PDF generation off the Swing
		// thread.
		new Thread(() -> {
			synchronized (this.lockGeracao) {
			// Criar o diagrama apenas se o mapa tiver sido alterado.
			MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();
			byte[] mapaAtual = motorMapa.getMapa();

			// Arrays.equals treats a null snapshot as different, and any byte change in the map
			// forces a full rebuild.
			if (!Arrays.equals(mapaAtual, this.mapaUtilizado)) {
				// A copy is stored, so later in-place changes to the array returned by getMapa are
				// still seen as differences on the next load.
				this.mapaUtilizado = Arrays.copyOf(mapaAtual, mapaAtual.length);

				// Fechar o documento aberto.
				SwingUtilities.invokeLater(() -> this.controller.closeDocument());

				// The cast unboxes the map value. A value of 1 labels the blue pair as traction
				// wheel and the red pair as drag wheel. Any other value, for example 0, swaps the
				// two label sets.
				int rodaArrastoConectadaFio = (Integer) motorMapa.get(MapaEnum.GERAL_POWER_TRACTION_PNEU_INVERTIDO);
				String positivoVelocidadeAzul;
				String negativoVelocidadeAzul;
				String positivoVelocidadeVermelho;
				String negativoVelocidadeVermelho;

				if (rodaArrastoConectadaFio == 1) {
					positivoVelocidadeAzul = R.get("powergrip.op.setup.diagramaentradassaidas.positivorodatracao");
					negativoVelocidadeAzul = R.get("powergrip.op.setup.diagramaentradassaidas.negativorodatracao");
					positivoVelocidadeVermelho = R.get("powergrip.op.setup.diagramaentradassaidas.positivorodaarrasto");
					negativoVelocidadeVermelho = R.get("powergrip.op.setup.diagramaentradassaidas.negativorodaarrasto");
				}
				else {
					positivoVelocidadeVermelho = R.get("powergrip.op.setup.diagramaentradassaidas.positivorodatracao");
					negativoVelocidadeVermelho = R.get("powergrip.op.setup.diagramaentradassaidas.negativorodatracao");
					positivoVelocidadeAzul = R.get("powergrip.op.setup.diagramaentradassaidas.positivorodaarrasto");
					negativoVelocidadeAzul = R.get("powergrip.op.setup.diagramaentradassaidas.negativorodaarrasto");
				}

				// The wires are added in a fixed order, and the lists reach the generator in that
				// order; changing the order changes the generated diagram.
				List<ConectorFio> fiosB = new ArrayList<>();
				fiosB.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.aterramentochassis"),
						R.get("powergrip.op.setup.diagramaentradassaidas.pretobranco"), new Color(0, 0, 0),
						new Color(255, 255, 255)));
				// Output labels come from the map through retornarSaida, and each wire carries a
				// colour-name key plus one or two colours.
				fiosB.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_1), R.get("powergrip.op.setup.saida.preto_lilas"),
						new Color(0, 0, 0), new Color(153, 9, 153)));
				fiosB.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_2), R.get("powergrip.op.setup.saida.preto_amarelo"),
						new Color(0, 0, 0), new Color(254, 253, 66)));
				fiosB.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_3), R.get("powergrip.op.setup.saida.preto_azul"),
						new Color(0, 0, 0), new Color(18, 102, 203)));
				fiosB.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_4), R.get("powergrip.op.setup.saida.preto_vermelho"),
						new Color(0, 0, 0), new Color(255, 0, 0)));
				fiosB.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_5), R.get("powergrip.op.setup.saida.preto_verde"),
						new Color(0, 0, 0), new Color(13, 153, 32)));

				// Mixes fixed grounds and supplies, configurable inputs and outputs, and the
				// speed-sensor pairs whose labels were chosen above.
				List<ConectorFio> fiosA = new ArrayList<>();
				fiosA.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.aterramentosensores"),
						R.get("powergrip.op.setup.diagramaentradassaidas.preto"), new Color(0, 0, 0)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_1), R.get("powergrip.op.setup.entrada.cinza_branco"),
						new Color(153, 153, 154), new Color(255, 255, 255)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_2), R.get("powergrip.op.setup.entrada.cinza_azul"),
						new Color(153, 153, 154), new Color(18, 102, 203)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_3), R.get("powergrip.op.setup.entrada.laranja_branco"),
						new Color(253, 102, 33), new Color(255, 255, 255)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_4), R.get("powergrip.op.setup.entrada.rosa_preto"),
						new Color(254, 153, 203), new Color(0, 0, 0)));
				// This overload takes an extra description string before the colour name.
				fiosA.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.aterramentosensor2"),
						R.get("powergrip.op.setup.diagramaentradassaidas.aterramentosensor2desc"),
						R.get("powergrip.op.setup.diagramaentradassaidas.preto"), new Color(0, 0, 0)));
				fiosA.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.aterramentosensor1"),
						R.get("powergrip.op.setup.diagramaentradassaidas.aterramentosensor1desc"),
						R.get("powergrip.op.setup.diagramaentradassaidas.preto"), new Color(0, 0, 0)));
				// The speed-sensor labels here and at the end of the list come from the swap
				// decided by the pneu invertido value.
				fiosA.add(new ConectorFio(negativoVelocidadeAzul, R.get("powergrip.op.setup.diagramaentradassaidas.azulverde"),
						new Color(18, 102, 203), new Color(13, 153, 32)));
				fiosA.add(new ConectorFio(positivoVelocidadeAzul, R.get("powergrip.op.setup.diagramaentradassaidas.azullaranja"),
						new Color(18, 102, 203), new Color(253, 102, 33)));
				fiosA.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.saida5vsensores"),
						R.get("powergrip.op.setup.diagramaentradassaidas.laranjapreto"), new Color(253, 102, 33), new Color(0, 0, 0)));
				// Outputs 6 and 7 sit on this list, not on fiosB.
				fiosA.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_6), R.get("powergrip.op.setup.saida.marrom_azul"),
						new Color(102, 51, 9), new Color(18, 102, 203)));
				fiosA.add(new ConectorFio(retornarSaida(MapaEnum.GERAL_POWER_GRIP_SAIDA_7), R.get("powergrip.op.setup.saida.marrom_amarelo"),
						new Color(102, 51, 9), new Color(254, 253, 66)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_5), R.get("powergrip.op.setup.entrada.branco_azul"),
						new Color(255, 255, 255), new Color(18, 102, 203)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_6), R.get("powergrip.op.setup.entrada.branco_verde"),
						new Color(255, 255, 255), new Color(13, 153, 32)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_7), R.get("powergrip.op.setup.entrada.cinza_verde"),
						new Color(153, 153, 154), new Color(13, 153, 32)));
				fiosA.add(new ConectorFio(retornarEntrada(MapaEnum.GERAL_POWER_GRIP_ENTRADA_8), R.get("powergrip.op.setup.entrada.cinza_vermelho"),
						new Color(153, 153, 154), new Color(255, 0, 0)));
				fiosA.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.sensor1alavanca"),
						R.get("powergrip.op.setup.diagramaentradassaidas.sensor1alavancadesc"),
						R.get("powergrip.op.setup.diagramaentradassaidas.amarelo"), new Color(254, 253, 66)));
				fiosA.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.sensor2alavanca"),
						R.get("powergrip.op.setup.diagramaentradassaidas.sensor2alavancadesc"),
						R.get("powergrip.op.setup.diagramaentradassaidas.branco"), new Color(255, 255, 255)));
				fiosA.add(new ConectorFio(positivoVelocidadeVermelho, R.get("powergrip.op.setup.diagramaentradassaidas.vermelhoamarelo"),
						new Color(255, 0, 0), new Color(254, 253, 66)));
				fiosA.add(new ConectorFio(negativoVelocidadeVermelho, R.get("powergrip.op.setup.diagramaentradassaidas.vermelhopreto"),
						new Color(255, 0, 0), new Color(0, 0, 0)));

				// These wires do not depend on the map: ignition 12 V, battery negative and CAN H
				// and L.
				List<ConectorFio> fiosCan = new ArrayList<>();
				fiosCan.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.12vposchave"),
						R.get("powergrip.op.setup.diagramaentradassaidas.vermelho"), new Color(255, 0, 0)));
				fiosCan.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.negativobateria"),
						R.get("powergrip.op.setup.diagramaentradassaidas.preto"), new Color(0, 0, 0)));
				fiosCan.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.redecanh"),
						R.get("powergrip.op.setup.diagramaentradassaidas.azulamarelo"), new Color(18, 102, 203),
						new Color(254, 253, 66)));
				fiosCan.add(new ConectorFio(R.get("powergrip.op.setup.diagramaentradassaidas.redecanl"),
						R.get("powergrip.op.setup.diagramaentradassaidas.verdeamarelo"), new Color(13, 153, 32),
						new Color(254, 253, 66)));

				// The map name is passed so the generator can print it with the diagram.
				DiagramaConectorPowerGrip gerador = new DiagramaConectorPowerGrip(fiosB, fiosA, fiosCan, motorMapa.getNomeMapa());

				try {
					// The image is rendered first and then wrapped as a PDF; if either step
					// throws, the error is reported and no new document is opened, while
					// mapaUtilizado already holds the new snapshot.
					byte[] imagem = gerador.gerarImagem();
					final byte[] pdfGerado = gerador.gerarPdf(imagem);

					SwingUtilities.invokeLater(() -> {
						try {
							this.pdf = pdfGerado;
							// The whole byte array is opened. The file path is built from the
							// localized title, resolved against the working directory, and only
							// passed to the viewer; nothing is written to disk here.
							this.controller.openDocument(this.pdf, 0, this.pdf.length, "",
									new File(R.get("powergrip.op.setup.diagramaentradassaidas.title") + ".pdf").getAbsolutePath());
							// Fit mode is set again after opening the document.
							this.controller.setPageFitMode(4, false);
						} catch (Exception e) {
							TrataErro.tratar(e);
						}
					});
				} catch (Exception ex) {
					TrataErro.tratar(ex);
				}
			}

			// Runs whether or not regeneration happened, so the wait cursor is always restored;
			// the panel is only shown again if the option is still open.
			SwingUtilities.invokeLater(() -> {
				telaPrincipal.setCursor(Cursor.getDefaultCursor());
				if (this.aberto)
					this.panelVisualizador.setVisible(true);
			});
			}
		}).start();
	}

	@Override
	public void eventoFechar() {
		// Hides the viewer at once; a generator still running will see the cleared flag and leave
		// it hidden.
		this.aberto = false;
		this.panelVisualizador.setVisible(false);
	}

	private void salvarComo() {
		final JFrame telaPrincipal = TelaPrincipal.instance.getTela();

		// Runs on the Swing thread from the viewer's save action and writes whatever bytes
		// this.pdf holds at that moment.
		final JFileChooser chooser = new JFileChooser(R.get("powergrip.op.setup.diagramaentradassaidas.dlgsalvarcomo.title"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(
				new FileNameExtensionFilter(R.get("powergrip.op.setup.diagramaentradassaidas.dlgsalvarcomo.filtro"), "PDF"));
		// Suggests the localized title plus .pdf as the default file name.
		chooser.setSelectedFile(new File(R.get("powergrip.op.setup.diagramaentradassaidas.title") + ".pdf"));

		int retorno = chooser.showSaveDialog(telaPrincipal);

		if (retorno == JFileChooser.APPROVE_OPTION) {
			File arqSelecionado = chooser.getSelectedFile();
			// The extension check ignores case: "diagrama" becomes "diagrama.pdf", while "X.PDF"
			// is kept as it is.
			if (!arqSelecionado.getName().toLowerCase().endsWith(".pdf"))
				arqSelecionado = new File(arqSelecionado.getAbsolutePath() + ".pdf");

			// An existing file is only overwritten after a Yes; No or closing the dialog cancels
			// without writing.
			if (arqSelecionado.exists()) {
				retorno = JOptionPane.showConfirmDialog(telaPrincipal, R.get("telaprincipal.msgarquivoexistente"),
						R.get("msg.atencao"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

				if (retorno != JOptionPane.YES_OPTION)
					return;
			}

			try {
				// CREATE with TRUNCATE_EXISTING replaces the whole content of an existing file
				// instead of leaving old trailing bytes.
				Files.write(arqSelecionado.toPath(), this.pdf, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
				JOptionPane.showMessageDialog(telaPrincipal, R.get("powergrip.op.setup.diagramaentradassaidas.msgsucesso"),
						R.get("powergrip.op.setup.diagramaentradassaidas.msgsucesso.title"), JOptionPane.INFORMATION_MESSAGE);
			} catch (IOException e) {
				// Write failures are shown to the user and logged, and the method returns
				// normally.
				JOptionPane.showMessageDialog(telaPrincipal, R.get("powergrip.op.setup.diagramaentradassaidas.msgerrosalvar"),
						R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
				TrataErro.gravarLog(e);
			}
		}
	}

	/**
	 * Zero means no function is assigned and yields the "not configured" label. Any other value
	 * indexes EntradaEnum.opcaoEntrada directly, for example 3 gives opcaoEntrada[3], so stored
	 * values must lie within that array.
	 */
	private String retornarEntrada(MapaEnum campo) {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();

		int valor = (Integer) motorMapa.get(campo);

		if (valor == 0)
			return R.get("powergrip.op.setup.diagramaentradassaidas.entradanaoconfigurada");
		else
			return EntradaEnum.opcaoEntrada[valor];
	}

	/**
	 * Unlike retornarEntrada, zero gets no special case: it maps to opcaoSaida[0], and any stored
	 * value must be a valid index into opcaoSaida.
	 */
	private String retornarSaida(MapaEnum campo) {
		MotorMapa motorMapa = MotorMapaPowerGripFactory.getInstance();

		int valor = (Integer) motorMapa.get(campo);
		return SaidaEnum.opcaoSaida[valor];
	}
}
