package br.com.galnotix.ecumanager.gui.manuais;

/**
 * Escuta pelo evento ao selecionar um manual para abrir a tab.
 */
public interface SelecaoManualEventListener {
	
	/**
	 * Called with the selected manual on a left click or Enter; the value may be null when the
	 * list has no selection.
	 */
	void eventoSelecionar(ManuaisEnum manual);
	
}
