/*
 * Wraps Int8Converter so reads return the stored value times five and writes store the given value
 * divided by five.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class VelocidadeRoda_5Converter extends Int8Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index){
        int value = (int) super.get(mapa, descricao, index);
        value *= 5;
        return value;
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index){
        int value = (int) valor;
        // Integer division truncates, so writing 17 stores 3, which reads back as 15.
        value = value / 5;
        super.set(mapa, descricao, value, index);
    }

}
