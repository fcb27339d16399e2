/*
 * Read-only Swing table model that lists only the features whose availability differs between a
 * source and a target ECU model, with one row per feature and four text columns. The constructor
 * copies the list and then filters it, choosing for each remaining feature the enable or disable
 * action and that action's displayed title. getValueAt and the cell renderer only read that state
 * afterwards. Filtering writes into the feature and action objects themselves, which the shallow
 * copy shares with the caller, so callers holding them also see the chosen acao.
 */
package br.com.galnotix.ecumanager.gui.principal.modulo;

import br.com.galnotix.ecumanager.data.ModeloECU;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class RecursoModeloEcuTableModel implements TableModel {

	private List<RecursoConvercaoEcu> recursos;
	private ModeloECU modeloOrigem;
	private ModeloECU modeloDestino;
	
	public RecursoModeloEcuTableModel(
			List<RecursoConvercaoEcu> recursos, 
			ModeloECU modeloOrigem, 
			ModeloECU modeloDestino) {
		this.recursos = new ArrayList<>(recursos);
		this.modeloOrigem = modeloOrigem;
		this.modeloDestino = modeloDestino;
		this.filtrarRecursos();
	}
	
	/**
	 * Example: a feature available on {A}, with origem A and destino B, gives true and false, so
	 * it is kept and gets acaoDesativar. If destino were also A, or neither model were listed, the
	 * two flags would match and the row would be dropped.
	 */
	private void filtrarRecursos() {
		List<RecursoConvercaoEcu> recursosRemover = new ArrayList<>();
		for (RecursoConvercaoEcu recurso : recursos) {
			boolean recursoDisponivelOrigem = recurso.getDisponivelEcus().contains(this.modeloOrigem);
			boolean recursoDisponivelDestino = recurso.getDisponivelEcus().contains(this.modeloDestino);
			if (recursoDisponivelOrigem == recursoDisponivelDestino) {
				recursosRemover.add(recurso);
			} else {
				if (recursoDisponivelOrigem) {
					recurso.setAcao(recurso.getAcaoDesativar());
				} else {
					recurso.setAcao(recurso.getAcaoAtivar());
				}
				boolean executarAcao = recurso.getAcao().podeExecutar();
				if (executarAcao) {
					recurso.getAcao().setTextoExibir(recurso.getAcao().getTituloExecutar());
				} else {
					recurso.getAcao().setTextoExibir(recurso.getAcao().getTituloSemExecutar());
				}
				recurso.setExecutarAcao(executarAcao);
			}
		}
		// Rows are removed after the loop because removing from the list inside its own for-each
		// would throw ConcurrentModificationException.
		for (RecursoConvercaoEcu recurso : recursosRemover) {
			recursos.remove(recurso);
		}
	}

	@Override
	public int getRowCount() {
		return recursos.size();
	}

	@Override
	public int getColumnCount() {
		// Columns are feature title, source availability, target availability and action text;
		// getColumnName and getValueAt switch on these same indices.
		return 4;
	}

	@Override
	public String getColumnName(int columnIndex) {
		String nomeColuna = "";
		switch (columnIndex) {
		case 0:
			nomeColuna = "Recurso";
			break;
		case 1:
			nomeColuna = this.modeloOrigem.getNome();
			break;
		case 2:
			nomeColuna = this.modeloDestino.getNome();
			break;
		case 3:
			nomeColuna = "Ação";
			break;
		}
		return nomeColuna;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false; 
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		RecursoConvercaoEcu recurso = recursos.get(rowIndex);
		String valor = "";
		switch (columnIndex) {
		case 0:
			valor = recurso.getTitulo();
			break;
		case 1:
			// Availability is recomputed from the list on each call, using the same contains test
			// as filtering.
			if (recurso.getDisponivelEcus().contains(modeloOrigem)) {
				valor = recurso.getTextoDisponivel();
			} else {
				valor = recurso.getTextoIndisponivel();
			}
			break;
		case 2:
			if (recurso.getDisponivelEcus().contains(modeloDestino)) {
				valor = recurso.getTextoDisponivel();
			} else {
				valor = recurso.getTextoIndisponivel();
			}
			break;
		case 3:
			// Non-null here because filtrarRecursos assigns acao for every row it keeps.
			valor = recurso.getAcao().getTextoExibir();
			break;
		}
		return valor;
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
	
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		
	}

	public List<RecursoConvercaoEcu> getRecursos() {
		return recursos;
	}

}
