/*
 * Reuses the parent's unsigned byte as hundredths: get divides the integer by 100, and set
 * multiplies by 100 and rounds before the parent stores it.
 */
package br.com.galnotix.ecumanager.data.converter;

import br.com.galnotix.ecumanager.data.DescricaoItemMapa;

public class Ms001Converter extends Int8Converter {

    @Override
    public Object get(byte[] mapa, DescricaoItemMapa descricao, int index) {
        int valor = (Integer) super.get(mapa, descricao, index);

        return valor / 100d;
    }

    @Override
    public void set(byte[] mapa, DescricaoItemMapa descricao, Object obj, int index) {
        double valorDouble = ((Double) obj).doubleValue();
        // 0.456 becomes 45.6, then 46, which reads back as 0.46. The readable range is 0.0 to
        // 2.55.
        int valorInt = (int) Math.round(valorDouble * 100);

        super.set(mapa, descricao, valorInt, index);
    }

    @Override
    public boolean equals(Object oldValue, Object newValue) {
        // The doubles are compared exactly, without rounding.
        double oldDouble = ((Double) oldValue).doubleValue();
        double newDouble = ((Double) newValue).doubleValue();

        return oldDouble == newDouble;
    }
}
