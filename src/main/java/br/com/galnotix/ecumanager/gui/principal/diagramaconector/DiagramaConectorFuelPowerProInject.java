/*
 * Draws a rear-view wiring diagram of two connectors, a 20-pin block and an 8-pin block, onto a
 * PNG with Java2D, and can place that PNG in a one-page PDF under a header row. gerarImagem draws
 * from top to bottom through the shared fields g and y. Each helper reads g and the current y, and
 * the header helper also moves y down. gerarPdf takes the bytes returned by gerarImagem and scales
 * them to fit the page below a table holding two logos, the current date and the map name.
 */
package br.com.galnotix.ecumanager.gui.principal.diagramaconector;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class DiagramaConectorFuelPowerProInject {

    /**
     * Canvas width in pixels; also the reference for horizontal centring and for right-aligned
     * labels.
     */
    private int width = 2000;
    /**
     * Vertical drawing cursor, reset to 0 at the start of each gerarImagem call and advanced after
     * the headers and each row.
     */
    private int y = 0;
    /**
     * Assigned only by gerarImagem; every drawing helper dereferences it, so they work only during
     * that call.
     */
    private Graphics2D g;

    /**
     * Indexed by pin number minus one; gerarImagem reads entries 0 to 19, and fiosConectorA
     * entries 0 to 7.
     */
    private List<ConectorFio> fiosConectorB = new ArrayList<>();
    private List<ConectorFio> fiosConectorA;
    private ModeloECU modeloEcu;
    private String nomeMapa;

    public DiagramaConectorFuelPowerProInject(List<ConectorFio> fiosConectorB, List<ConectorFio> fiosConectorA, ModeloECU modeloEcu, String nomeMapa) {
        this.fiosConectorB = fiosConectorB;
        this.fiosConectorA = fiosConectorA;
        this.modeloEcu = modeloEcu;
        this.nomeMapa = nomeMapa;
    }

    public byte[] gerarImagem() throws IOException {
        // The fixed blocks use 180+9+1790+25+180+9+716+10 = 2919 pixels before the footer text, so
        // 3000 leaves room for that last line.
        int heght = 3000;
        BufferedImage bufferedImage = new BufferedImage(width, heght, BufferedImage.TYPE_INT_RGB);
        this.g = (Graphics2D) bufferedImage.getGraphics();
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHints(rh);
        this.y = 0;
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, heght);

        desenharCabecalho(R.get("op.violeta.diagramaentradassaidas.conectorb"), R.get("op.violeta.diagramaentradassaidas.microfit20vias"));
        // 1800 is ten rows of 180. The 360-wide body spans x 820 to 1180, so cells at 830 to 997
        // and 1003 to 1170 sit 10 pixels inside it.
        desenharRetanguloCentro(360, 10 * 180, this.y);
        y += 9;
        int x = 830;

        // Each row pairs an even pin on the left with the odd pin below it on the right; i=1 gives
        // pins 2 and 1, read from list indexes 1 and 0.
        for (int i = 1; i <= 10; i++) {
            int posEsquerda = i * 2;
            int posDireita = posEsquerda - 1;
            ConectorFio fioEsquerdo = this.fiosConectorB.get(posEsquerda - 1);
            ConectorFio fioDireito = this.fiosConectorB.get(posDireita - 1);
            desenharCelula(posEsquerda, x, y);
            desenharCelula(posDireita, x + 173, y);

            // The left wire runs from x 30 to x+5 = 835, ending just inside the left cell. The
            // right wire starts at 1165 and runs 805 pixels to 1970. Both lie at y+85, about half
            // the 171 cell height.
            desenharLinha(30, (y + 80) + 5, x + 5 - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha((x + 173) + 167 - 5, (y + 80) + 5, x - 25, fioDireito.getCor(), fioDireito.getCor2());

            g.setColor(Color.BLACK);
            // Names are drawn at baseline y+60, with the colour name 75 pixels lower, in the outer
            // margins on each side.
            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 60 + 75, new Font("SansSerif", Font.PLAIN, 35));

            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 60 + 75, new Font("SansSerif", Font.PLAIN, 35));
            // The row pitch of 179 is the cell height of 171 plus an 8-pixel gap.
            y += 179;
        }
        y+=25;

        desenharCabecalho(R.get("op.violeta.diagramaentradassaidas.conectora"), R.get("op.violeta.diagramaentradassaidas.microfit8vias"));
        // 725 covers four rows of 179 (716) plus the 9-pixel inset.
        desenharRetanguloCentro(360, 725, this.y);
        y += 9;
        for (int i = 1; i <= 4; i++) {
            int posEsquerda = i * 2;
            int posDireita = posEsquerda - 1;
            ConectorFio fioEsquerdo = this.fiosConectorA.get(posEsquerda - 1);
            ConectorFio fioDireito = this.fiosConectorA.get(posDireita - 1);
            desenharCelula(posEsquerda, x, y);
            desenharCelula(posDireita, x + 173, y);

            desenharLinha(30, (y + 80) + 5, x + 5 - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha((x + 173) + 167 - 5, (y + 80) + 5, x - 25, fioDireito.getCor(), fioDireito.getCor2());

            g.setColor(Color.BLACK);
            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 60 + 75, new Font("Dialog", Font.PLAIN, 35));

            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 60 + 75, new Font("Dialog", Font.PLAIN, 35));
            y += 179;
        }
        y+=10;
        g.setColor(Color.BLACK);
        drawCenteredString(R.get("op.violeta.diagramaentradassaidas.vistatraseiraconector"), y, new Font("Dialog", Font.BOLD, 45));

        // Encodes the whole 2000x3000 canvas, including any unused white space at the bottom, into
        // PNG bytes in memory.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "png", stream);
            stream.flush();
            return stream.toByteArray();
        }
    }

    public byte[] gerarPdf(byte[] diagrama) throws IOException, DocumentException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            Document document = new Document();
            PdfWriter.getInstance(document, stream);

            document.open();

            // Faixa do cabeçalho.
            Image logo = Image.getInstance(getClass().getResource("/images/logo_barra.png"));
            logo.scaleToFit(100, 22);

            String endImgModeloEcu = "";
            // Picks the model logo resource; both POWER_INJECT variants share one image.
            switch (this.modeloEcu) {
                case FUEL_INJECT:
                    endImgModeloEcu = "/images/logos/logo_fuelinject.png";
                    break;
                case PRO_INJECT:
                    endImgModeloEcu = "/images/logos/logo_proinject.png";
                    break;
                case POWER_INJECT:
                case POWER_INJECT_LCD:
                    endImgModeloEcu = "/images/logos/logo_powerinject.png";
                    break;

            }

            Image modeloEcu = Image.getInstance(getClass().getResource(endImgModeloEcu));
            // The box is 16 points high, with its width bound derived from the image's own width;
            // scaleToFit keeps the aspect ratio.
            modeloEcu.scaleToFit((34 * modeloEcu.getWidth()) / 16, 16);

            PdfPTable cabecalho = new PdfPTable(3);
            cabecalho.setWidthPercentage(100);
            cabecalho.addCell(PdfCellUtil.getCell(logo, Element.ALIGN_LEFT));
            cabecalho.addCell(PdfCellUtil.getCell(modeloEcu, Element.ALIGN_CENTER));
            cabecalho.addCell(PdfCellUtil.getCell(new Phrase(dateFormat.format(new Date()) + System.lineSeparator() + nomeMapa, FontFactory.getFont("arial", 11)), Element.ALIGN_RIGHT));
            document.add(cabecalho);

            document.add(new Paragraph(" "));

            // These are the usable area inside the margins. With the default A4 page and 36-point
            // margins, this gives 523 by 770 points.
            float documentWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            float documentHeight = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();

            Image img = Image.getInstance(diagrama);

            // The smaller factor wins so the image fits both ways; 40 points are held back for the
            // header above. For a 2000x3000 image, fatorW is 0.2615 and fatorH is 730/3000 =
            // 0.2433, so the image becomes about 487 by 730.
            float fatorW = documentWidth / img.getPlainWidth();
            float fatorH = (documentHeight - 40) / img.getPlainHeight();
            float fator = fatorW < fatorH ? fatorW : fatorH;

            img.scaleToFit(img.getPlainWidth() * fator, img.getPlainHeight() * fator);
            img.setAlignment(Element.ALIGN_CENTER);

            document.add(img);
            document.close();
            // Read only after document.close(), which makes the writer finish the PDF into the
            // stream.
            return stream.toByteArray();
        }
    }

    /**
     * Uses 180 pixels of y: a black title line and a red subtitle, each given 90 pixels.
     */
    private void desenharCabecalho(String titulo, String subtitulo) {
        g.setColor(Color.BLACK);
        drawCenteredString(titulo, y, new Font("Dialog", Font.BOLD, 80));
        y += 90;
        g.setColor(Color.RED);
        drawCenteredString(subtitulo, y, new Font("Dialog", Font.BOLD, 55));
        y += 90;
    }

    /**
     * The y parameter is the top of the text, not the baseline, and it shadows the field, so the
     * field is left unchanged. The text is centred across the full canvas width.
     */
    private void drawCenteredString(String text, int y, Font font) {
        FontMetrics metrics = this.g.getFontMetrics(font);
        int x = (this.width - metrics.stringWidth(text)) / 2;
        y += metrics.getAscent();
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Centres the text on both axes inside rect, placing the baseline so the font's full height is
     * balanced vertically.
     */
    private void drawCenteredString(String text, Rectangle rect, Font font) {
        FontMetrics metrics = this.g.getFontMetrics(font);
        int x = (rect.width - metrics.stringWidth(text)) / 2;
        int y = (rect.height - metrics.getHeight()) / 2 + metrics.getAscent();
        g.setFont(font);
        g.drawString(text, x + rect.x, y + rect.y);
    }

    /**
     * Moves x left by the text width so that the text ends at the given x; y is the baseline.
     */
    private void drawRightString(String text, int x, int y, Font font) {
        FontMetrics metrics = this.g.getFontMetrics(font);
        x -= metrics.stringWidth(text);
        g.setFont(font);
        g.drawString(text, x, y);
    }

    private void drawLeftString(String text, int x, int y, Font font) {
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Draws a grey body centred on the canvas, plus a 60 by 120 tab on its left edge at
     * mid-height, each outlined in black. It leaves g with a 4-pixel stroke.
     */
    private void desenharRetanguloCentro(int w, int h, int y) {
        int x = (this.width - w) / 2;

        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(x, y, w, h);

        g.setStroke(new BasicStroke(4));
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x, y, w, h));

        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(x - 60, y + (h / 2) - 60, 60, 120);

        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x - 60, y + (h / 2) - 60, 60, 120));
    }

    /**
     * A 20-pixel stroke centred on the rectangle inset by 10 covers exactly the band between the
     * outer border at x and the inner border at x+20. This gives each 167x171 cell a thick grey
     * frame around its number.
     */
    private void desenharCelula(int value, int x, int y) {
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(20));
        g.drawRect(x + 10, y + 10, 147, 151);

        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2));
        g.drawRect(x, y, 167, 171);
        g.drawRect(x + 20, y + 20, 127, 131);

        g.setColor(Color.BLACK);
        drawCenteredString(String.valueOf(value), new Rectangle(x, y, 167, 171), new Font("SansSerif", Font.PLAIN, 90));
    }

    /**
     * cor must not be null, since equals is called on it. A white wire is first drawn 30 wide in
     * grey and then 22 wide in white, which leaves a 4-pixel grey edge on each side. A non-null
     * cor2 adds an 8-pixel centre stripe.
     */
    private void desenharLinha(int x, int y, int w, Color cor, Color cor2) {
        int ajuste = 0;
        if (cor.equals(Color.WHITE)) {
            g.setStroke(new BasicStroke(30));
            g.setColor(Color.GRAY);
            g.drawLine(x, y, x + w, y);
            ajuste = 8;
        }
        g.setStroke(new BasicStroke(30 - ajuste));
        g.setColor(cor);
        g.drawLine(x, y, x + w, y);

        if (cor2 != null) {
            g.setStroke(new BasicStroke(8));
            g.setColor(cor2);
            g.drawLine(x, y, x + w, y);
        }
    }
}
