/*
 * Builds one table panel for injection map A, shared by all tests, over a 16x16 grid that uses the
 * same axis both ways. Four cells are seeded and the edit shortcuts are exercised: horizontal
 * interpolation, an increment capped at 30 ms, and a digit typed into a cell through the edit
 * dialog. Results are read from the panel's content and through MotorMapa3d.getValorInj3dA, so
 * every edit must reach the stored map. Each test works on its own cells (row 2, row 5, cell 7,7),
 * so the tests do not depend on each other's order.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.galnotix.ecumanager.data.mapa3d.MotorMapa3d;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Ferramentas de edição da tabela do mapa 3D de injeção, acionadas pelos atalhos da tabela.
 */
class Mapa3dTablePanelTest {

    /**
     * Sixteen ascending breakpoints serve both axes. The uneven first steps (1000, 2000, 4000) are
     * what make the interpolation result differ from a plain average.
     */
    private static final double[] EIXO = { 1000, 2000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000,
            15000, 16000, 17000 };

    private static Mapa3dTablePanel painel;
    private static Mapa3dParser parser;

    @BeforeAll
    static void configurar() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("m3d-home").toString());
        R.carregar(IdiomaEnum.PORTUGUES);
        // the edit dialog opens over the main window
        SwingUtilities.invokeAndWait(TelaPrincipal::new);

        SwingUtilities.invokeAndWait(() -> {
            EixoMapa3dLoader eixoLoader = new EixoMapa3dLoader();
            eixoLoader.processar();
            parser = new Mapa3dParser(eixoLoader);

            // String.valueOf on a double keeps the decimal, so the labels read "1000.0", "2000.0"
            // and so on.
            String[] rotulos = new String[16];
            for (int i = 0; i < 16; i++) {
                rotulos[i] = String.valueOf(EIXO[i]);
            }
            painel = new Mapa3dTablePanel(TipoMapa3dEnum.INJECAO_BANCADA_A);
            painel.setEixoHorizontal(EIXO, rotulos);
            painel.setEixoVertical(EIXO, rotulos);
            // 256 = 16 x 16 cells, all zero except the four seeded ones; cell (2,1) stays zero
            // until it is interpolated.
            double[] conteudo = new double[256];
            conteudo[parser.getPos(2, 0)] = 2.0;
            conteudo[parser.getPos(2, 2)] = 5.0;
            conteudo[parser.getPos(5, 5)] = 30.0;
            conteudo[parser.getPos(5, 6)] = 12.5;
            // Seeds are placed through parser.getPos, so the test maps rows and columns to indexes
            // the same way the panel does.
            painel.setConteudo(conteudo, parser, eixoLoader.getModoOperacao());
            painel.atualizarGrafico();
        });
    }

    @Test
    void interpolaALinhaPelosValoresDoEixo() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTable table = painel.getTable();
            table.setRowSelectionInterval(2, 2);
            table.setColumnSelectionInterval(0, 2);
            // Shift+H: interpolate the selection horizontally
            table.getActionMap().get("HShiftKeyEvent").actionPerformed(null);
        });
        // An empty invokeAndWait waits until any events the action queued have run on the Swing
        // thread.
        SwingUtilities.invokeAndWait(() -> { });

        // axis 1000, 2000, 4000: the middle cell is a third of the way from 2.0 to 5.0
        assertEquals(3.0, (Double) MotorMapa3d.getValorInj3dA(parser.getPos(2, 1)), 0.0005);
        // (2000 - 1000) / (4000 - 1000) = 1/3 and 2.0 + 1/3 x 3.0 = 3.0; evenly spaced columns
        // would give 3.5 instead.
        assertEquals(3.0, painel.getConteudo()[parser.getPos(2, 1)], 0.0005);
    }

    @Test
    void incrementoNaoPassaDoLimiteDoTempoDeInjecao() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JTable table = painel.getTable();
            // Cell (5,5) holds 30.0, which is already at the limit, and (5,6) holds 12.5, so one
            // increment shows both the cap and the normal step.
            table.setRowSelectionInterval(5, 5);
            table.setColumnSelectionInterval(5, 6);
            // PgUp: increment the selection by 0.01 ms
            table.getActionMap().get("PlusKeyEvent").actionPerformed(null);
        });
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(30.0, (Double) MotorMapa3d.getValorInj3dA(parser.getPos(5, 5)), 0.0005);
        // 12.5 + 0.01 = 12.51, while 30.0 + 0.01 would pass the limit and stays at 30.0.
        assertEquals(12.51, (Double) MotorMapa3d.getValorInj3dA(parser.getPos(5, 6)), 0.0005);
    }

    @Test
    void digitoDigitadoNaTabelaGravaEsseValor() throws Exception {
        // Carries the screen point worked out on the Swing thread over to the Robot on the test
        // thread.
        Point[] celula = new Point[1];
        SwingUtilities.invokeAndWait(() -> {
            JFrame janela = new JFrame();
            // The panel has to be on screen: getLocationOnScreen throws if the table is not
            // showing, and the click must land on a real cell.
            janela.add(painel.getPanel());
            janela.pack();
            janela.setVisible(true);
            JTable table = painel.getTable();
            Rectangle r = table.getCellRect(7, 7, true);
            Point p = table.getLocationOnScreen();
            // Centre of cell (7,7) in screen coordinates: the table origin, plus the cell
            // rectangle's offset, plus half its size.
            celula[0] = new Point(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
        });
        Robot robot = new Robot();
        robot.mouseMove(celula[0].x, celula[0].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
        // the window system's focus events for the click arrive late; one arriving after the dialog
        // opens takes the focus from it, and the digit and Enter are lost
        Thread.sleep(1000);
        // the 3 pressed on the table opens the dialog, and the table replays it there; a key left
        // pressed would repeat meanwhile
        SwingUtilities.invokeLater(() -> painel.getTable().dispatchEvent(new KeyEvent(painel.getTable(),
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_3, '3')));
        // Gives the dialog time to open and take the replayed 3 before Enter confirms it.
        Thread.sleep(1500);
        robot.keyPress(KeyEvent.VK_ENTER);
        robot.keyRelease(KeyEvent.VK_ENTER);
        robot.waitForIdle();
        // Flushes the Swing queue so the write triggered by Enter has run before the map is read.
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals(3.0, (Double) MotorMapa3d.getValorInj3dA(parser.getPos(7, 7)), 0.0005);
    }
}
