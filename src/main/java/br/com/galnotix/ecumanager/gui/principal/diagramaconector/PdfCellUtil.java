/*
 * Builds borderless, zero-padding, vertically centered PDF table cells from an image or a phrase,
 * with the caller's horizontal alignment; both getCell overloads finish in processCell.
 */
package br.com.galnotix.ecumanager.gui.principal.diagramaconector;

import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;

public class PdfCellUtil {

    public static PdfPCell getCell(Image image, int alignment) {
        PdfPCell cell = new PdfPCell(image);

        return processCell(cell, alignment);
    }

    public static PdfPCell getCell(Phrase phrase, int alignment) {
        PdfPCell cell = new PdfPCell(phrase);

        return processCell(cell, alignment);
    }

    /**
     * Changes the given cell and returns that same object.
     */
    private static PdfPCell processCell(PdfPCell cell, int alignment) {
        cell.setPadding(0f);
        cell.setHorizontalAlignment(alignment);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }
}
