/*
 * Wraps the parent's Boolean flag as an integer: get maps true to 1 and false to 0, and set passes
 * any non-zero integer on as true.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class IntFlagConverter extends FlagConverter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
        boolean valor = (Boolean) super.get(mapa, descricao, index);
        return (valor) ? 1 : 0;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {

        int intValue = ((Integer) obj).intValue();
        // Writing 5 sets the flag, so it reads back as 1.
        super.set(mapa, descricao, (intValue != 0), index);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {

        int oldInt = ((Integer) oldValue).intValue();
        int newInt = ((Integer) newValue).intValue();

        return oldInt == newInt;
    }
}
