/*
 * Records one change to a map field: the field, the position within it and the values before and
 * after; all fields are final and set only by the constructor.
 */
package br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao;

import br.com.galnotix.ecumanager.data.MapaEnum;

/**
 * Uma alteração de um campo do mapa: valor antigo e novo na posição index.
 */
public class EventoAlteracaoItem {

    private final MapaEnum campo;
    private final int index;
    /**
     * Values are plain Object, so callers must cast by field type.
     */
    private final Object oldValue;
    private final Object newValue;

    public EventoAlteracaoItem(MapaEnum campo, int index, Object oldValue, Object newValue) {
	this.campo = campo;
	this.index = index;
	this.oldValue = oldValue;
	this.newValue = newValue;
    }

    public MapaEnum getCampo() {
	return campo;
    }

    public int getIndex() {
	return index;
    }

    public Object getOldValue() {
	return oldValue;
    }

    public Object getNewValue() {
	return newValue;
    }
}
