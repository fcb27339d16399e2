/*
 * Renders the Box Inject wiring diagram as a PNG and wraps a given image into a one-page PDF.
 * gerarImagem draws three blocks in order, connector B, connector A and the CAN connector, each as
 * a centred title, a grey connector body and one row per pin pair with coloured wires and labels
 * running to the image edges, then a caption. Every drawing helper uses the shared Graphics2D
 * field g and the vertical cursor y, so they only work during gerarImagem, and each block moves y
 * down by its own height. gerarPdf uses no drawing state and lays out whatever image bytes it
 * receives under a logo header.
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

public class DiagramaConectorBoxInject {
    
    /**
     * Image width in pixels; also the reference for centring and for right-aligned labels ending
     * at width - 20.
     */
    private int width = 2000;
    /**
     * Vertical cursor in pixels, moved down by desenharCabecalho and each pin row.
     */
    private int y = 0;
    /**
     * Replaced on every gerarImagem call; helpers draw with its current colour, stroke and font,
     * so each sets what it needs first.
     */
    private Graphics2D g;
    
    /**
     * Lists are read by zero-based index: B needs at least 6 entries, A 22 and CAN 4, or get
     * throws IndexOutOfBoundsException; extra entries are ignored.
     */
    private List<ConectorFio> fiosConectorB;
    private List<ConectorFio> fiosConectorA;
    private List<ConectorFio> fiosCan;
    
    private ModeloECU modeloEcu;
    
    private String nomeMapa;

    public DiagramaConectorBoxInject(List<ConectorFio> fiosConectorB, List<ConectorFio> fiosConectorA, List<ConectorFio> fiosCan, ModeloECU modeloEcu, String nomeMapa) {
        this.fiosConectorB = fiosConectorB;
        this.fiosConectorA = fiosConectorA;
        this.fiosCan = fiosCan;
        this.modeloEcu = modeloEcu;
        this.nomeMapa = nomeMapa;
    }
    
    /**
     * Worked heights: a title takes 120, a body starts 9 above its first row and rows are 179
     * apart, so y reaches 666 after connector B, 2789 after A, 3301 after CAN and 3311 for the
     * caption, inside the 3360 height.
     */
    public byte[] gerarImagem() throws IOException {
        int heght = 3360;
        BufferedImage bufferedImage = new BufferedImage(width, heght, BufferedImage.TYPE_INT_RGB);

        g = (Graphics2D) bufferedImage.getGraphics();
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHints(rh);
        
        // Resetting y lets the same instance draw the image again.
        y = 0;
        g.setColor(Color.WHITE);
        // New TYPE_INT_RGB pixels are black, so the canvas is filled white first.
        g.fillRect(0, 0, width, heght);
        
        desenharCabecalho(R.get("powergrip.op.setup.diagramaentradassaidas.conectorb"));
        // 548 = 9 + 3 x 179 + 2, room for three 171-high cells; width 360 puts the body at x 820,
        // around both cell columns. It is drawn before the cells so they paint over it.
        desenharRetanguloCentro(360, 548, y);
        y += 9;
        
        // Left cell column; the right one starts 173 further, leaving a 6-pixel gap between
        // 167-wide cells.
        int x = 830;
        // Marker pattern: row 1 marks the left cell, rows 2 and 3 the right, rows 4 and 5 the
        // left, flipping after row 1 and then every two rows; the other cell of a row always gets
        // the opposite.
        int contadorMarca = 0;
        boolean marca = true;
        for (int i = 1; i <= 3; i++) {
            // Right column holds pins 1 to 3 and left pins 4 to 6, so row 1 pairs pin 4 with pin
            // 1; entries are read at pin - 1.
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
             
            // Wires sit at y + 85, about the middle of a cell. The left one runs from x 30 to 835
            // and the right from 1165 to 1970, each 805 long and reaching 5 pixels into its cell.
            desenharLinha(30, y + 84 + 1, x + 5 - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha(x + 173 + 167 - 5, y + 84 + 1, x - 25, fioDireito.getCor(), fioDireito.getCor2());
            
            // desenharLinha leaves the wire colour set, so black is restored before the labels.
            g.setColor(Color.BLACK);
            // y is the baseline here: description at y + 20, label at y + 60, colour name at y +
            // 135, starting 20 pixels from the left edge.
            if (fioEsquerdo.getDescricao() != null) drawLeftString(fioEsquerdo.getDescricao(), 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));
            
            // Same three lines for the right wire, right-aligned to end 20 pixels before the edge.
            if (fioDireito.getDescricao() != null) drawRightString(fioDireito.getDescricao(), width - 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));
            
            y += 179;
        }
        
        y += 5 + 20;
        
        desenharCabecalho(R.get("powergrip.op.setup.diagramaentradassaidas.conectora"));
        // 1979 = 9 + 11 x 179 + 1 for eleven rows.
        desenharRetanguloCentro(360, 1979, y);
        y += 9;
        
        contadorMarca = 0;
        marca = true;
        for (int i = 1; i <= 11; i++) {
            int posDireita = i;
            // Pin i pairs with pin i + 11: pins 1 to 11 run down the right column, 12 to 22 down
            // the left.
            int posEsquerda = posDireita + 11;
            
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
            
            desenharLinha(30, y + 84 + 1, x + 5 - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha(x + 173 + 167 - 5, y + 84 + 1, x - 25, fioDireito.getCor(), fioDireito.getCor2());
            
            g.setColor(Color.BLACK);
            if (fioEsquerdo.getDescricao() != null) drawLeftString(fioEsquerdo.getDescricao(), 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));
            
            if (fioDireito.getDescricao() != null) drawRightString(fioDireito.getDescricao(), width - 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));
            
            y += 179;
        }
        
        y += 5 + 20;
        
        desenharCabecalho(R.get("powergrip.op.setup.diagramaentradassaidas.conectorcan"));
        // 368 = 9 + 2 x 179 + 1 for two rows.
        desenharRetanguloCentro(360, 368, y);
        y += 9;
        
        contadorMarca = 0;
        marca = true;
        for (int i = 1; i <= 2; i++) {
            int posDireita = i;
            // CAN pairs pin 1 with 3 and pin 2 with 4.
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
            
            desenharLinha(30, y + 84 + 1, x + 5 - 30, fioEsquerdo.getCor(), fioEsquerdo.getCor2());
            desenharLinha(x + 173 + 167 - 5, y + 84 + 1, x - 25, fioDireito.getCor(), fioDireito.getCor2());
            
            g.setColor(Color.BLACK);
            if (fioEsquerdo.getDescricao() != null) drawLeftString(fioEsquerdo.getDescricao(), 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            drawLeftString(fioEsquerdo.getNome(), 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawLeftString("(" + fioEsquerdo.getNomeCor() + ")", 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));
            
            if (fioDireito.getDescricao() != null) drawRightString(fioDireito.getDescricao(), width - 20, y + 20, new Font("Dialog", Font.ITALIC, 30));
            drawRightString(fioDireito.getNome(), width - 20, y + 60, new Font("Dialog", Font.PLAIN, 40));
            drawRightString("(" + fioDireito.getNomeCor() + ")", width - 20, y + 135, new Font("SansSerif", Font.PLAIN, 35));
            
            y += 179;
        }
        
        y += 10;
        
        g.setColor(Color.BLACK);
        // Caption top sits at y, 3311 for the full diagram.
        drawCenteredString(R.get("op.violeta.diagramaentradassaidas.vistatraseiraconector"), y, new Font("Dialog", Font.BOLD, 45));

        byte[] bImg;
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "png", stream);
            stream.flush();
            bImg = stream.toByteArray();
        }
        
        return bImg;
    }
    
    /**
     * Returns an in-memory PDF whose header table holds the main logo, the ECU model logo and the
     * current date with the map name, followed by the diagram scaled to the page.
     */
    public byte[] gerarPdf(byte[] diagrama) throws IOException, DocumentException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            Document document = new Document();
            PdfWriter.getInstance(document, stream);
            document.open();
            
            Image logo = Image.getInstance(getClass().getResource("/images/logo_barra.png"));
            logo.scaleToFit(100, 22);
            
            String endImgModeloEcu = "";
            // Only BOX_INJECT selects an ECU logo path here.
            switch (modeloEcu) {
                case BOX_INJECT:
                    endImgModeloEcu = "/images/logos/logo_boxinject.png";
                    break;
            }
            Image modeloEcu = Image.getInstance(getClass().getResource(endImgModeloEcu));
            // scaleToFit keeps the aspect ratio, so this box makes the logo 16 high whenever it is
            // taller than about 7.5 points; a 200 x 40 logo scales by 0.4 to 80 x 16.
            modeloEcu.scaleToFit(modeloEcu.getWidth() * 34 / 16, 16);
            
            PdfPTable cabecalho = new PdfPTable(3);
            cabecalho.setWidthPercentage(100);
            cabecalho.addCell(PdfCellUtil.getCell(logo, Element.ALIGN_LEFT));
            cabecalho.addCell(PdfCellUtil.getCell(modeloEcu, Element.ALIGN_CENTER));
            cabecalho.addCell(PdfCellUtil.getCell(new Phrase(dateFormat.format(new Date()) + System.lineSeparator() + this.nomeMapa, FontFactory.getFont("arial", 11)), Element.ALIGN_RIGHT));
            document.add(cabecalho);

            // Blank paragraph as spacing below the header.
            document.add(new Paragraph(" "));
            
            float documentWidth = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            float documentHeight = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();
            
            Image img = Image.getInstance(diagrama);
            float fatorW = documentWidth / img.getPlainWidth();
            // 40 points are held back for the header. The smaller factor wins so proportions hold:
            // in a 523 x 770 area a 2000 x 3360 diagram gives 0.2615 and 0.2173, scaling it to
            // about 435 x 730.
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
            
            // Closing writes the rest of the PDF into the stream, so it must come before
            // toByteArray.
            document.close();
            
            return stream.toByteArray();
        }
    }

    /**
     * Centres the title with its top at y, then moves y down 120: the 80-point size plus 40 pixels
     * of spacing.
     */
    private void desenharCabecalho(String titulo) {
        g.setColor(Color.BLACK);
        drawCenteredString(titulo, y, new Font("Dialog", Font.BOLD, 80));
        y += 80 + 20 + 20;
    }

    /**
     * y is the text top; adding the ascent gives the baseline drawString needs. The parameter
     * shadows the field, so the cursor does not move.
     */
    private void drawCenteredString(String text, int y, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        int x = (width - metrics.stringWidth(text)) / 2;
        y += metrics.getAscent();
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * Centres text in rect both ways, placing the baseline so the font's full height sits
     * mid-rect; in a 167-wide cell, 50-wide text starts 58 pixels in.
     */
    private void drawCenteredString(String text, Rectangle rect, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        int x = (rect.width - metrics.stringWidth(text)) / 2;
        int y = ((rect.height - metrics.getHeight()) / 2) + metrics.getAscent();
        g.setFont(font);
        g.drawString(text, rect.x + x, rect.y + y);
    }
    
    /**
     * x is where the text ends; its width is subtracted to find the start.
     */
    private void drawRightString(String text, int x, int y, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        x = x - metrics.stringWidth(text);
        g.setFont(font);
        g.drawString(text, x, y);
    }
    
    private void drawLeftString(String text, int x, int y, Font font) {
        g.setFont(font);
        g.drawString(text, x, y);
    }
    
    /**
     * Draws a w x h body centred horizontally with top at y: light grey fill, 4-pixel black
     * border, a 60 x 120 tab centred on the left side and a triangle rising 20 pixels above the
     * top edge between 110 and 50 pixels from the right end. The stroke stays at 4 afterwards.
     */
    private void desenharRetanguloCentro(int w, int h, int y) {
        int x = (width - w) / 2;
        
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(x, y, w, h);
        
        g.setStroke(new BasicStroke(4.0f));
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x, y, w, h));
        
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(x - 60, y + (h / 2) - 60, 60, 120);
        g.setColor(Color.BLACK);
        g.draw(new Rectangle2D.Double(x - 60, y + (h / 2) - 60, 60, 120));
        
        Polygon triangulo = new Polygon(new int[] {x + w - 110, x + w - 110 + 30, x + w - 110 + 60}, new int[] {y, y - 20, y}, 3);
        g.setColor(Color.LIGHT_GRAY);
        g.fillPolygon(triangulo);
        
        // The 5-pixel grey strip hides the black border under the triangle's base so it joins the
        // body; its two sides are then outlined.
        g.fillRect(x + w - 110, y, (x + w - 110 + 60) - (x + w - 110), 5);
        
        g.setColor(Color.BLACK);
        g.drawLine(x + w - 110, y, x + w - 110 + 30, y - 20);
        g.drawLine(x + w - 110 + 30, y - 20, x + w - 110 + 60, y);
    }
    
    /**
     * Draws a 167 x 171 pin cell with its number centred. The 20-pixel grey stroke centred 10 in
     * fills the band between the outer and inner black outlines. When marca is set, grey triangles
     * with black diagonals go in the top-right and mirrored bottom-right inner corners. The stroke
     * stays at 2.
     */
    private void desenharCelula(int value, int x, int y, boolean marca) {
        int largura = 167;
        int altura = 171;
        
        g.setColor(Color.GRAY);
        g.setStroke(new BasicStroke(20));
        g.drawRect(x + 10, y + 10, 147, 151);
        
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2));
        g.drawRect(x, y, largura, altura);
        g.drawRect(x + 20, y + 20, 127, 131);
        
        g.setColor(Color.BLACK);
        drawCenteredString(String.valueOf(value), new Rectangle(x, y, largura, altura), new Font("SansSerif", Font.PLAIN, 90));
        
        if (marca) {
            g.setColor(Color.GRAY);
            
            Polygon triangulo = new Polygon(new int[] {x + 167 - 20 - 40 - 8, x + 167 - 20 + 8, x + 167 - 20 + 8}, new int[] {y + 20 - 4, y + 20 + 20 + 4, y + 20 - 4}, 3);
            g.fillPolygon(triangulo);

            g.setColor(Color.BLACK);
            g.drawLine(x + 167 - 20 - 40, y + 20, x + 167 - 20, y + 20 + 20);
            
            g.setColor(Color.GRAY);
            
            triangulo = new Polygon(new int[] {x + 167 - 20 - 40 - 8, x + 167 - 20 + 8, x + 167 - 20 + 8}, new int[] {y + 171 - 20 + 4, y + 171 - 20 - 20 - 4, y + 171 - 20 + 4}, 3);
            g.fillPolygon(triangulo);

            g.setColor(Color.BLACK);
            g.drawLine(x + 167 - 20 - 40, y + 171 - 20, x + 167 - 20, y + 171 - 20 - 20);
        }
    }
    
    /**
     * Draws a horizontal wire from x to x + w as a 30-pixel stroke in cor. A white wire first gets
     * a grey 30-pixel line and is drawn 22 wide, leaving a 4-pixel grey edge each side; a non-null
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
