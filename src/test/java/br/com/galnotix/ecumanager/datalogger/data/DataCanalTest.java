/*
 * Tests the datalogger data behind the tables: channel min and max, cuts at a marker, times
 * relative to the start, and the tag table model. In these asserts, TempoFrequencia(10, 6) maps
 * sample i to i/10 seconds across 6 samples.
 */
package br.com.galnotix.ecumanager.datalogger.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.MinMaxTableColumnEnum;
import br.com.galnotix.ecumanager.datalogger.tables.tableminmax.MinMaxTableModel;
import br.com.galnotix.ecumanager.datalogger.tables.tabletag.TagTableModel;
import br.com.galnotix.ecumanager.datalogger.util.FormataTempo;
import br.com.galnotix.ecumanager.internacionalizacao.IdiomaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class DataCanalTest {

	private static DataCanal criarCanal() {
		// Min 1 occurs first at index 1 and max 7 first at index 2. The repeats at 3 and 4 check
		// that the first position is the one kept.
		return new DataCanal(new Canal(), new float[] { 3, 1, 7, 1, 7, 2 });
	}

	@Test
	void minimoEMaximoDoCanalMostramValorEPrimeiraPosicao() {
		Log log = new Log();
		log.getListaDados().add(criarCanal());
		MinMaxTableModel model = new MinMaxTableModel(log, new TempoFrequencia(10, 6));

		assertEquals(1f, model.getValueAt(0, MinMaxTableColumnEnum.VALOR_MIN.ordinal()));
		assertEquals(7f, model.getValueAt(0, MinMaxTableColumnEnum.VALOR_MAX.ordinal()));
		// Index 1 at 10 samples per second is 0.1 s, and index 2 is 0.2 s.
		assertEquals(FormataTempo.formatarTempo(0.1f), model.getValueAt(0, MinMaxTableColumnEnum.POS_MIN.ordinal()));
		assertEquals(FormataTempo.formatarTempo(0.2f), model.getValueAt(0, MinMaxTableColumnEnum.POS_MAX.ordinal()));
	}

	@Test
	void cortarAntesOuDepoisDoMarcadorDescartaAsAmostrasDoOutroLado() {
		TempoFrequencia tempoFrequencia = new TempoFrequencia(10, 6);
		// 0.3 s × 10 samples per second = position 3.
		int pos = tempoFrequencia.getPosicaoByTempo(0.3f);
		assertEquals(3, pos);

		DataCanal paraTras = criarCanal();
		// Keeping from index 3 leaves {1, 7, 2}, so min and max positions are recounted from 0.
		paraTras.cortarParaTras(pos);
		assertArrayEquals(new float[] { 1, 7, 2 }, paraTras.getValores());
		assertEquals(0, paraTras.getPosicaoValorMin());
		assertEquals(1, paraTras.getPosicaoValorMax());

		DataCanal paraFrente = criarCanal();
		// Keeping up to index 3 leaves {3, 1, 7, 1}, and the max stays at index 2.
		paraFrente.cortarParaFrente(pos);
		assertArrayEquals(new float[] { 3, 1, 7, 1 }, paraFrente.getValores());
		assertEquals(2, paraFrente.getPosicaoValorMax());
	}

	@Test
	void temposSaoRelativosAoInicioDaLargada() {
		TempoFrequencia tempoFrequencia = new TempoFrequencia(20, 100);
		// At 20 samples per second, 1.35 s is 27 samples. So index 0 reads -1.35 and index 27
		// reads 0. Then 5 s is 27 + 100 = 127, beyond the 100 samples, so the lookup gives -1.
		tempoFrequencia.setTempoLargada(1.35f);

		assertEquals(-1.35f, tempoFrequencia.getTempos()[0]);
		assertEquals(0f, tempoFrequencia.getTempos()[27]);
		assertEquals(27, tempoFrequencia.getPosicaoByTempo(0));
		assertEquals(-1, tempoFrequencia.getPosicaoByTempo(5f));
	}

	@Test
	void tabelaDeTagsSemLogGanhaAsColunasQuandoRecebeOLog() {
		R.carregar(IdiomaEnum.PORTUGUES);
		TagTableModel model = new TagTableModel(null);
		JTable table = new JTable(model);
		Log log = new Log();
		Tag tag = new Tag();
		tag.setNome("largada");
		log.getListaTags().add(tag);

		// The model starts with no log; after setLog the table must report the tag columns, so the
		// change has to reach the JTable.
		model.setLog(log);

		assertEquals(2, table.getColumnCount());
		assertEquals("largada", table.getValueAt(0, 1));
	}
}
