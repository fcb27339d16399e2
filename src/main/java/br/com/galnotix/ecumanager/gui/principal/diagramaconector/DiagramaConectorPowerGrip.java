/*
 * Draws a pin diagram of three connectors onto a fixed 2000 by 3200 white PNG, and separately
 * wraps a given PNG in a one-page PDF with a logo and date header. gerarImagem draws sections B, A
 * and CAN in that order, each as a header, a gray body rectangle and rows of numbered pin cells
 * with colored wire lines and labels on both sides. The drawing helpers share the fields g, which
 * gerarImagem sets, and y, a vertical cursor the header and row loops push downward, so the
 * helpers only work during gerarImagem. gerarPdf uses none of this state and takes any image
 * bytes, such as gerarImagem's result.
 */
package br.com.galnotix.ecumanager.gui.principal.diagramaconector;

import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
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
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

public class DiagramaConectorPowerGrip {

    /**
     * Canvas width, also used by the helpers to center text and rectangles and to right-align
     * labels at width - 20.
     */
    private int width = 2000;
    /**
     * Running top of the next element; every header and row adds its height here.
     */
    private int y = 0;

    private Graphics2D g;
    private List<ConectorFio> fiosConectorB;
    private List<ConectorFio> fiosConectorA;
    private List<ConectorFio> fiosCan;
    private String nomeMapa;

    public DiagramaConectorPowerGrip(List<ConectorFio> fiosConectorB, List<ConectorFio> fiosConectorA, List<ConectorFio> fiosCan, String nomeMapa) {
        this.fiosConectorB = fiosConectorB;
        this.fiosConectorA = fiosConectorA;
        this.fiosCan = fiosCan;
        this.nomeMapa = nomeMapa;
    }

    /**
     * Layout trace for the fixed height: header B ends at 120, 3 rows end at 666, header A ends at
     * 811, 10 rows end at 2610, header CAN ends at 2755, 2 rows end at 3122, and the caption
     * starts at 3132, so everything fits inside 3200.
     */
    public byte[] gerarImagem() throws IOException {
        int height = 3200;
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        g = (Graphics2D) bufferedImage.getGraphics();

        RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        g.setRenderingHints(rh);

        // Reset so a second call on the same instance starts again at the top.
        y = 0;

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        desenharCabecalho(R.get("powergrip.op.setup.diagramaentradassaidas.conectorb"));
        // Body height 548 covers three 179-pixel rows (537) plus the 9-pixel top offset and a
        // small margin; A uses 1800 for ten rows and CAN 368 for two.
        desenharRetanguloCentro(360, 548, y);
        y += 9;
        // Left cell column; the right cell sits at x + 173, so the pair spans 830 to 1170 inside
        // the 360-wide body from 820 to 1180.
        int x = 830;

        // Trace of the marking: row 1 marks the left cell, rows 2 and 3 the right, rows 4 and 5
        // the left, and so on, because marca flips on the first row and then on every second row;
        // exactly one cell per row is marked since the right cell gets !marca.
        int contadorMarca = 0;
        boolean marca = true;
        // Pins 1 to 3 go in the right column and 4 to 6 in the left; the list is read as pin - 1,
        // so it needs six entries in pin order.
        for (int i = 1; i <= 3; i++) {
            int posDireita = i;
            int posEsquerda = posDireita + 3;
            ConectorFio fioEsquerdo = fiosConectorB.get(posEsquerda - 1);
            ConectorFio fioDireito = fiosConectorB.get(posDireita - 1);

            desenharCelula(posEsquerda, x, y, marca);
            desenharCelula(posDireita, x + 173, y, !marca);

            if (contadorMarca == 0 || contadorMarca == 2) {
                contadorMarca = 1;
                marca = !marca;
            } else {
                contadorMarca = 2;
            }



            // Both wires cross the row's vertical middle (cell height 171) and are 805 pixels
            // long: the left one from 30 to 835 ends under the left cell, the right one from 1165
            // to 1970 starts under the right cell.
            desenharLinha(30, y + 85, (x + 5) - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha(x + 173 + 167 - 5, y + 85, x - 25, fioDireito.getCor(), fioDireito.getCor2());

            // desenharLinha leaves the last wire color set, so text color must be restored.
            g.setColor(Color.BLACK);
            // Description is optional and sits above the name; name and color name are always
            // drawn.
            if (fioEsquerdo.getDescricao() != null) {
                drawLeftString(fioEsquerdo.getDescricao(), 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            }

            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));

            if (fioDireito.getDescricao() != null) {
                drawRightString(fioDireito.getDescricao(), width - 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            }

            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));

            // 171 cell height plus an 8-pixel gap.
            y += 179;
        }

        y += 25;

        desenharCabecalho(R.get("powergrip.op.setup.diagramaentradassaidas.conectora"));
        desenharRetanguloCentro(360, 1800, y);
        y += 9;
        contadorMarca = 0;
        marca = true;
        // Ten rows: pins 1 to 10 on the right, 11 to 20 on the left, so fiosConectorA needs twenty
        // entries.
        for (int i = 1; i <= 10; i++) {
            int posDireita = i;
            int posEsquerda = posDireita + 10;
            ConectorFio fioEsquerdo = fiosConectorA.get(posEsquerda - 1);
            ConectorFio fioDireito = fiosConectorA.get(posDireita - 1);

            desenharCelula(posEsquerda, x, y, marca);
            desenharCelula(posDireita, x + 173, y, !marca);

            if (contadorMarca == 0 || contadorMarca == 2) {
                contadorMarca = 1;
                marca = !marca;
            } else {
                contadorMarca = 2;
            }



            desenharLinha(30, y + 85, (x + 5) - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha(x + 173 + 167 - 5, y + 85, x - 25, fioDireito.getCor(), fioDireito.getCor2());

            g.setColor(Color.BLACK);
            if (fioEsquerdo.getDescricao() != null) {
                drawLeftString(fioEsquerdo.getDescricao(), 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            }

            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));

            if (fioDireito.getDescricao() != null) {
                drawRightString(fioDireito.getDescricao(), width - 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            }

            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));

            y += 179;
        }

        y += 25;

        desenharCabecalho(R.get("powergrip.op.setup.diagramaentradassaidas.conectorcan"));
        desenharRetanguloCentro(360, 368, y);
        y += 9;
        contadorMarca = 0;
        marca = true;
        // Two rows: pins 1 and 2 on the right, 3 and 4 on the left, so fiosCan needs four entries.
        for (int i = 1; i <= 2; i++) {
            int posDireita = i;
            int posEsquerda = posDireita + 2;
            ConectorFio fioEsquerdo = fiosCan.get(posEsquerda - 1);
            ConectorFio fioDireito = fiosCan.get(posDireita - 1);

            desenharCelula(posEsquerda, x, y, marca);
            desenharCelula(posDireita, x + 173, y, !marca);

            if (contadorMarca == 0 || contadorMarca == 2) {
                contadorMarca = 1;
                marca = !marca;
            } else {
                contadorMarca = 2;
            }

            desenharLinha(30, y + 85, (x + 5) - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha(x + 173 + 167 - 5, y + 85, x - 25, fioDireito.getCor(), fioDireito.getCor2());

            g.setColor(Color.BLACK);
            if (fioEsquerdo.getDescricao() != null) {
                drawLeftString(fioEsquerdo.getDescricao(), 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            }

            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));

            if (fioDireito.getDescricao() != null) {
                drawRightString(fioDireito.getDescricao(), width - 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            }

            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));

            y += 179;
        }

        y += 10;

        g.setColor(Color.BLACK);
        // Caption text is positioned by its top edge; drawCenteredString adds the ascent.
        drawCenteredString(R.get("op.violeta.diagramaentradassaidas.vistatraseiraconector"), y, new Font("Dialog", Font.BOLD, 45));

        // Encodes the whole canvas as PNG into memory; the bytes are what gerarPdf expects.
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "png", stream);
            stream.flush();
            byte[] bImg = stream.toByteArray();
            return bImg;
        }
    }

    public byte[] gerarPdf(byte[] diagrama) throws IOException, DocumentException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            Document document = new Document();
            PdfWriter.getInstance(document, stream);
            document.open();

            // Header images are loaded from the classpath and placed in a three-column borderless
            // table with the current date and time on the right.
            Image logo = Image.getInstance(getClass().getResource("/images/logo_barra.png"));
            logo.scaleToFit(100, 22);
            Image modeloEcu = Image.getInstance(getClass().getResource("/images/logos/logo_powergrip.png"));
            modeloEcu.scaleToFit(modeloEcu.getWidth() * 34 / 16f, 16);

            PdfPTable cabecalho = new PdfPTable(3);
            cabecalho.setWidthPercentage(100);

            cabecalho.addCell(PdfCellUtil.getCell(logo, Element.ALIGN_LEFT));
            cabecalho.addCell(PdfCellUtil.getCell(modeloEcu, Element.ALIGN_CENTER));
            cabecalho.addCell(PdfCellUtil.getCell(new Phrase(dateFormat.format(new Date())), Element.ALIGN_RIGHT));
            document.add(cabecalho);

            document.add(new Paragraph(" "));

            // Usable area inside the page margins; the image must fit here below the header.
            float documentWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            float documentHeight = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();

            Image img = Image.getInstance(diagrama);

            // Picks the smaller factor so the whole image fits both ways; for example, in a 523 by
            // 770 area a 2000 by 3200 image gives 0.26 by width and (770 - 40) / 3200 = 0.23 by
            // height, so height wins; the 40 leaves room for the header.
            float fatorW = documentWidth / img.getPlainWidth();
            float fatorH = (documentHeight - 40) / img.getPlainHeight();
            float fator;

            if (fatorW < fatorH) {
                fator = fatorW;
            } else {
                fator = fatorH;
            }

            img.scaleToFit(img.getPlainWidth() * fator, img.getPlainHeight() * fator);
            img.setAlignment(Element.ALIGN_CENTER);
            document.add(img);

            // Closing writes out the PDF, so the stream is read only after this.
            document.close();

            return stream.toByteArray();
        }
    }

    /**
     * Draws the title centered at the cursor and moves it down 120, so the next body rectangle
     * starts right below.
     */
    private void desenharCabecalho(String titulo) {
        g.setColor(Color.BLACK);
        drawCenteredString(titulo, y, new Font("Dialog", Font.BOLD, 80));
        y += 120;
    }

    /**
     * The y passed in is the text's top edge; adding the ascent turns it into the baseline
     * drawString needs. The parameter shadows the field, so the cursor is not moved.
     */
    private void drawCenteredString(String text, int y, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        int x = (width - metrics.stringWidth(text)) / 2;
        y += metrics.getAscent();

        g.setFont(font);
        g.drawString(text, x, y);
    }
    /**
     * Centers both ways inside rect; pin numbers use it to sit in the middle of their cell.
     */
    private void drawCenteredString(String text, Rectangle rect, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        int x = (rect.width - metrics.stringWidth(text)) / 2;
        int y = ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent();
        g.setFont(font);
        g.drawString(text, x + rect.x, y + rect.y);
    }

    /**
     * x is where the text should end; the string width is subtracted to get its start.
     */
    private void drawRightString(String text, int x, int y, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        x = x - metrics.stringWidth(text);

        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Unlike the centered variant, y here is used as the baseline directly.
     */
    private void drawLeftString(String text, int x, int y, Font font) {
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Draws the connector body centered horizontally, a 60 by 120 tab on its left side at mid
     * height, and a small triangle on the top edge near the right end.
     */
    private void desenharRetanguloCentro(int w, int h, int y) {
        int x = (width - w) / 2;

        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(x, y, w, h);
        g.setStroke(new BasicStroke(4));
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x, y, w, h));

        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(x - 60, y + h / 2 - 60, 60, 120);
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x - 60, y + h / 2 - 60, 60, 120));

        Polygon triangulo = new Polygon(new int[]{x + w - 110, x + w - 80, x + w - 50}, new int[]{y, y - 20, y}, 3);
        g.setColor(Color.LIGHT_GRAY);
        g.fillPolygon(triangulo);
        // Gray strip over the top border between the triangle's base points, so the triangle joins
        // the body without a black line under it.
        g.fillRect(x + w - 110, y, (x + w - 50) - (x + w - 110), 5);
        g.setColor(Color.BLACK);
        g.drawLine(x + w - 110, y, x + w - 80, y - 20);
        g.drawLine(x + w - 80, y - 20, x + w - 50, y);
    }

    /**
     * A 167 by 171 cell with a thick gray ring between a thin black outer and inner border and the
     * pin number centered; marca adds gray triangles in the top-right and bottom-right inner
     * corners.
     */
    private void desenharCelula(int value, int x, int y, boolean marca) {
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(20));
        g.drawRect(x + 10, y + 10, 147, 151);

        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2));
        g.drawRect(x, y, 167, 171);
        g.drawRect(x + 20, y + 20, 127, 131);
        g.setColor(Color.BLACK);
        drawCenteredString(String.valueOf(value), new Rectangle(x, y, 167, 171), new Font("SansSerif", Font.PLAIN, 90));
        if (marca) {
            g.setColor(Color.GRAY);
            Polygon triangulo = new Polygon(new int[]{x + 167 - 20 - 40 - 8, x + 167 - 20 + 8, x + 167 - 20 + 8}, new int[]{y + 20 - 4, y + 20 + 20 + 4, y + 20 - 4}, 3);
            g.fillPolygon(triangulo);
            g.setColor(Color.BLACK);
            g.drawLine(x + 167 - 20 - 40, y + 20, x + 167 - 20, y + 20 + 20);

            g.setColor(Color.GRAY);
            triangulo = new Polygon(new int[]{x + 167 - 20 - 40 - 8, x + 167 - 20 + 8, x + 167 - 20 + 8}, new int[]{y + 171 - 20 + 4, y + 171 - 20 - 20 - 4, y + 171 - 20 + 4}, 3);
            g.fillPolygon(triangulo);
            g.setColor(Color.BLACK);
            g.drawLine(x + 167 - 20 - 40, y + 171 - 20, x + 167 - 20, y + 171 - 20 - 20);
        }
    }

    /**
     * Draws a horizontal wire 30 pixels thick; a white wire first gets a 30-pixel gray line and is
     * then drawn 22 wide so it shows a gray outline, and cor2, when present, adds an 8-pixel
     * stripe down the middle. cor must not be null, since equals is called on it.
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
