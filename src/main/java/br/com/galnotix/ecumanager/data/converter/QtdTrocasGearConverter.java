/*
 * Shifts Int8Converter's values by one: get adds 1 to what the parent reads, and set subtracts 1
 * before the parent writes. For example, a stored 0 shows as 1, and setting 3 passes 2 to the
 * parent.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class QtdTrocasGearConverter extends Int8Converter {

    @Override
    public Object get(final byte[] mapa, final DescricaoItemMapa descricao, final int index) {
        final int value = ((Integer) super.get(mapa, descricao, index)).intValue();
        return value + 1;
    }

    @Override
    public void set(final byte[] mapa, final DescricaoItemMapa descricao, final Object valor, final int index) {
        int intValue = ((Integer) valor).intValue();
        intValue--;
        super.set(mapa, descricao, intValue, index);
    }
}
