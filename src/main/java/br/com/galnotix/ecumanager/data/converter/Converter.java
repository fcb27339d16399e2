/*
 * Implementations here decode a value from the byte array at a descriptor's position plus an index
 * (get), encode it back in place (set), and compare two decoded values at their own precision
 * (equals).
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public interface Converter {

    Object get(byte[] mapa, DescricaoItemMapa descricao, int index);
    void set(byte[] mapa, DescricaoItemMapa descricao, Object valor, int index) ;
    boolean equals(Object oldValue, Object newValue);

}
