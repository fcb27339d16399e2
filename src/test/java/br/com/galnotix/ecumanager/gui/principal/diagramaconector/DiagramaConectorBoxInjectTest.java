/*
 * Builds a BoxInject connector diagram from three lists of red wires, renders it to an image and
 * then to PDF bytes. The first test checks that the bytes begin with the PDF header and parse as
 * exactly one page. The second shows the PDF in an ICEpdf viewer opened from the test thread while
 * the fit mode keeps changing. It then paints the viewer into an image and expects pure red
 * pixels, which only the wires supply.
 */
package br.com.galnotix.ecumanager.gui.principal.diagramaconector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.icepdf.ri.common.SwingController;
import org.icepdf.ri.common.SwingViewBuilder;
import org.junit.jupiter.api.Test;

class DiagramaConectorBoxInjectTest {

    @Test
    void geraUmPdfValidoDeUmaPagina() throws Exception {
        R.carregar(IdiomaEnum.PORTUGUES);
        DiagramaConectorBoxInject diagrama = new DiagramaConectorBoxInject(fios(6), fios(22), fios(4), ModeloECU.BOX_INJECT, "Mapa 1");

        byte[] pdf = diagrama.gerarPdf(diagrama.gerarImagem());

        // The five bytes are read as ISO-8859-1 so that each byte becomes one char; "%PDF-" is the
        // header a PDF file begins with.
        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        // PdfReader parses the whole document, so malformed output throws here; close releases the
        // reader.
        PdfReader leitor = new PdfReader(pdf);
        assertEquals(1, leitor.getNumberOfPages());
        leitor.close();
    }

    @Test
    void visualizadorMostraAImagemDoDiagramaAbertoForaDaThreadSwing() throws Exception {
        R.carregar(IdiomaEnum.PORTUGUES);
        DiagramaConectorBoxInject diagrama = new DiagramaConectorBoxInject(fios(6), fios(22), fios(4), ModeloECU.BOX_INJECT, "Mapa 1");
        byte[] pdf = diagrama.gerarPdf(diagrama.gerarImagem());
        SwingController controller = new SwingController();
        JFrame[] tela = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            tela[0] = new JFrame();
            // The viewer is built and shown on the Swing thread, but the document is opened
            // afterwards from the test thread.
            tela[0].add(new SwingViewBuilder(controller).buildViewerPanel());
            tela[0].setSize(800, 900);
            tela[0].setVisible(true);
        });

        // Como o painel do diagrama (eventoCarregar): abre e ajusta a página fora da thread Swing,
        // e a página segue sendo reajustada enquanto é desenhada
        controller.openDocument(pdf, 0, pdf.length, "", "diagrama.pdf");
        for (int i = 0; i < 50; i++) {
            // 3 + i % 2 alternates between modes 3 and 4 for 50 rounds, 20 ms apart, so the page
            // keeps being refit while it is drawn.
            controller.setPageFitMode(3 + i % 2, false);
            Thread.sleep(20);
        }
        // Two more seconds let rendering finish before the snapshot.
        Thread.sleep(2000);

        // Paints the content pane on the Swing thread into an off-screen RGB image of the same 800
        // x 900 size as the frame.
        BufferedImage imagem = new BufferedImage(800, 900, BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> tela[0].getContentPane().paint(imagem.createGraphics()));
        tela[0].dispose();
        int vermelhos = 0;
        for (int y = 0; y < imagem.getHeight(); y++) {
            for (int x = 0; x < imagem.getWidth(); x++) {
                // Only exact Color.RED pixels count, so blended edge pixels are ignored; a single
                // exact pixel is enough to pass.
                vermelhos += imagem.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
            }
        }
        // os fios (vermelhos) estão na imagem do diagrama, não no texto da página
        assertTrue(vermelhos > 0);
    }

    /**
     * Each wire is named "Saída 1" up to "Saída n", all with the label Vermelho and Color.RED, so
     * the pixel color to look for is known.
     */
    private static List<ConectorFio> fios(int quantidade) {
        List<ConectorFio> fios = new ArrayList<>();
        for (int i = 1; i <= quantidade; i++) {
            fios.add(new ConectorFio("Saída " + i, "Vermelho", Color.RED));
        }
        return fios;
    }
}
