package br.com.galnotix.ecumanager.gui.control;

import br.com.galnotix.ecumanager.data.MapaEnum;

public interface CampoMapa {

    /**
     * Returns the field itself, typed as Object here, so implementations can narrow the return
     * type and be chained.
     */
    Object setCampoMapa(MapaEnum campoMapa);
    Object setCampoMapa(MapaEnum campoMapa, int campoMapaIndex);
    void carregarValorMapa();
    void gravarValorMapa();

    void setEditavel(boolean editavel);

}
