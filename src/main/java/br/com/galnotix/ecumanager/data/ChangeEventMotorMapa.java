/*
 * Callback given a changed map field, its old and new values and index.
 */
package br.com.galnotix.ecumanager.data;

public interface ChangeEventMotorMapa {
	public boolean changeEvent(MapaEnum campo, Object oldValue, Object newValue, int indice);
}
