package br.com.galnotix.ecumanager.gui.principal.diagramaconector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.galnotix.ecumanager.data.ModeloECU;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DiagramaConectorBoxInjectTest {

    @Test
    void geraUmPdfValidoDeUmaPagina() throws Exception {
        R.carregar(IdiomaEnum.PORTUGUES);
        DiagramaConectorBoxInject diagrama = new DiagramaConectorBoxInject(fios(6), fios(22), fios(4), ModeloECU.BOX_INJECT, "Mapa 1");

        byte[] pdf = diagrama.gerarPdf(diagrama.gerarImagem());

        assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"));
        PdfReader leitor = new PdfReader(pdf);
        assertEquals(1, leitor.getNumberOfPages());
        leitor.close();
    }

    private static List<ConectorFio> fios(int quantidade) {
        List<ConectorFio> fios = new ArrayList<>();
        for (int i = 1; i <= quantidade; i++) {
            fios.add(new ConectorFio("Saída " + i, "Vermelho", Color.RED));
        }
        return fios;
    }
}
