/*
 * Records each change reported through ChangeEventMotorMapa as an EventoAlteracaoItem in an
 * in-memory list. Callers read the list with getLista and empty it with limpar.
 */
package br.com.galnotix.ecumanager.data.checkvaloresoperacionais.alteracao;

import br.com.galnotix.ecumanager.data.ChangeEventMotorMapa;
import br.com.galnotix.ecumanager.data.MapaEnum;

import java.util.ArrayList;
import java.util.List;

public class EventoAleracao implements ChangeEventMotorMapa{

    private List<EventoAlteracaoItem> lista = new ArrayList<>();

    @Override
    public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int index) {
	lista.add(new EventoAlteracaoItem(campo, index, oldValue, newValue));
	// Every event is accepted, so this always returns true.
	return true;
    }


    public void limpar(){
	lista.clear();
    }

    public List<EventoAlteracaoItem> getLista() {
	// Returns the field itself, so callers see later additions and limpar empties what they hold.
	return lista;
    }
}
