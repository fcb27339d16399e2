/*
 * Validates, decodes and describes engine firing orders. checkFiringOrder accepts a firing-order
 * code only when it appears in the table for the given cylinder count. loadFiringOrder turns a
 * code into eight cylinder numbers packed as 4-bit nibbles in a long, and
 * retornaFiringOrderPosicao reads the cylinder at one position of that sequence. The three get
 * methods map an ignition or injector output to a slot from 1 to 8, read the current coil,
 * ignition and bank settings from the shared MotorMapa instance, and build a label naming the
 * cylinder or pair of cylinders for that output.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.enuns.FiringOrderEnum;
import br.com.galnotix.ecumanager.data.enuns.ModoIgnicaoEnum;
import br.com.galnotix.ecumanager.data.enuns.SaidaEnum;
import br.com.galnotix.ecumanager.data.enuns.TipoBobinaEnum;
import br.com.galnotix.ecumanager.internacionalizacao.R;

public class FiringOrderTratamento {

    /**
     * Allowed firing-order codes for each cylinder count, read only by checkFiringOrder. Every
     * table starts with FIRING_ORDER_NAO_CONFIGURADA, so the not-configured code passes validation
     * for any supported count. A new order added to a table also needs a matching case in
     * loadFiringOrder, or all its positions decode as 0.
     */
    public static final int[] matrizFiringOrder1 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1.getCodigo()
    };

    public static final int[] matrizFiringOrder2 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_2.getCodigo()
    };
    public static final int[] matrizFiringOrder3 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_2_3.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_3_2.getCodigo()
    };

    public static final int[] matrizFiringOrder4 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_3_4_2.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_4_3_2.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_3_2_4.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_2_4_3.getCodigo()
    };

    public static final int[] matrizFiringOrder5 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_2_4_5_3.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_3_5_4_2.getCodigo()
    };

    public static final int[] matrizFiringOrder6 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_5_3_6_2_4.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_6_5_4_3_2.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_4_2_5_3_6.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_6_2_4_3_5.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_5_3_6_2_4_1.getCodigo()
    };

    /**
     * There is no table for 7 cylinders, so a 7-cylinder engine reaches the default branch of
     * checkFiringOrder.
     */
    public static final int[] matrizFiringOrder8 = {
            FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_8_7_3_6_5_4_2.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_8_7_2_6_5_4_3.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_8_4_3_6_5_7_2.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_6_2_5_8_3_7_4.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_5_6_3_4_2_7_8.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_5_4_8_6_3_7_2.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_5_4_8_7_2_6_3.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_5_4_2_6_3_7_8.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_5_3_7_4_8_2_6.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_3_7_2_6_5_4_8.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_2_7_8_4_5_6_3.getCodigo(),
            FiringOrderEnum.FIRING_ORDER_1_2_7_3_4_5_6_8.getCodigo()
    };

    public FiringOrderTratamento() {
        super();
    }

    /**
     * Returns ordemIgnicao unchanged when it is listed for numCilindros, and the not-configured
     * code otherwise. For example, 4 cylinders with the 1_5_3_6_2_4 code, which appears only in
     * the 6-cylinder table, gives FIRING_ORDER_NAO_CONFIGURADA.
     */
    public int checkFiringOrder(int numCilindros, int ordemIgnicao) {
        int[] matriz;

        // Identifica a matriz
        switch (numCilindros) {
            case 1:
                matriz = matrizFiringOrder1;
                break;
            case 2:
                matriz = matrizFiringOrder2;
                break;
            case 3:
                matriz = matrizFiringOrder3;
                break;
            case 4:
                matriz = matrizFiringOrder4;
                break;
            case 5:
                matriz = matrizFiringOrder5;
                break;
            case 6:
                matriz = matrizFiringOrder6;
                break;
            case 8:
                matriz = matrizFiringOrder8;
                break;
            // Counts of 0, 7, above 8 or negative have no table and are reported as not
            // configured.
            default:
                return FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo();
        }

        // A ordem de ignicao eh igual ao codigo;
        for (int codigo : matriz) {
            if (ordemIgnicao == codigo) {
                return ordemIgnicao;
            }
        }
        return FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.getCodigo();
    }


    /**
     * Maps a firing-order code to its packed eight-slot sequence, padding unused slots with 0. The
     * switch also covers codes that are absent from the validation tables, such as 1_2_3_4 and
     * 1_4_2_3, so those decode here even though checkFiringOrder rejects them.
     */
    private long loadFiringOrder(int ordermIgnicao) {
        FiringOrderEnum ordem = FiringOrderEnum.getByCodigo(ordermIgnicao);
        switch (ordem) {
            case FIRING_ORDER_1:
                return retornaFiringOrderCompleta(1, 0, 0, 0, 0, 0, 0, 0);
            case FIRING_ORDER_1_2:
                return retornaFiringOrderCompleta(1, 2, 0, 0, 0, 0, 0, 0);
            case FIRING_ORDER_1_2_3:
                return retornaFiringOrderCompleta(1, 2, 3, 0, 0, 0, 0, 0);
            case FIRING_ORDER_1_3_2:
                return retornaFiringOrderCompleta(1, 3, 2, 0, 0, 0, 0, 0);
            case FIRING_ORDER_1_3_4_2:
                return retornaFiringOrderCompleta(1, 3, 4, 2, 0, 0, 0, 0);
            case FIRING_ORDER_1_4_3_2:
                return retornaFiringOrderCompleta(1, 4, 3, 2, 0, 0, 0, 0);
            case FIRING_ORDER_1_3_2_4:
                return retornaFiringOrderCompleta(1, 3, 2, 4, 0, 0, 0, 0);
            case FIRING_ORDER_1_2_4_3:
                return retornaFiringOrderCompleta(1, 2, 4, 3, 0, 0, 0, 0);
            case FIRING_ORDER_1_2_3_4:
                return retornaFiringOrderCompleta(1, 2, 3, 4, 0, 0, 0, 0);
            case FIRING_ORDER_1_4_2_3:
                return retornaFiringOrderCompleta(1, 4, 2, 3, 0, 0, 0, 0);
            case FIRING_ORDER_1_2_4_5_3:
                return retornaFiringOrderCompleta(1, 2, 4, 5, 3, 0, 0, 0);
            case FIRING_ORDER_1_3_5_4_2:
                return retornaFiringOrderCompleta(1, 3, 5, 4, 2, 0, 0, 0);
            case FIRING_ORDER_1_2_3_4_5:
                return retornaFiringOrderCompleta(1, 2, 3, 4, 5, 0, 0, 0);
            case FIRING_ORDER_1_4_2_5_3:
                return retornaFiringOrderCompleta(1, 4, 2, 5, 3, 0, 0, 0);
            case FIRING_ORDER_1_4_5_2_3:
                return retornaFiringOrderCompleta(1, 4, 5, 2, 3, 0, 0, 0);
            case FIRING_ORDER_1_5_3_2_4:
                return retornaFiringOrderCompleta(1, 5, 3, 2, 4, 0, 0, 0);
            case FIRING_ORDER_1_5_3_6_2_4:
                return retornaFiringOrderCompleta(1, 5, 3, 6, 2, 4, 0, 0);
            case FIRING_ORDER_1_6_5_4_3_2:
                return retornaFiringOrderCompleta(1, 6, 5, 4, 3, 2, 0, 0);
            case FIRING_ORDER_1_4_2_5_3_6:
                return retornaFiringOrderCompleta(1, 4, 2, 5, 3, 6, 0, 0);
            case FIRING_ORDER_5_3_6_2_4_1:
                return retornaFiringOrderCompleta(5, 3, 6, 2, 4, 1, 0, 0);
            case FIRING_ORDER_1_6_2_4_3_5:
                return retornaFiringOrderCompleta(1, 6, 2, 4, 3, 5, 0, 0);
            case FIRING_ORDER_1_8_7_3_6_5_4_2:
                return retornaFiringOrderCompleta(1, 8, 7, 3, 6, 5, 4, 2);
            case FIRING_ORDER_1_8_7_2_6_5_4_3:
                return retornaFiringOrderCompleta(1, 8, 7, 2, 6, 5, 4, 3);
            case FIRING_ORDER_1_8_4_3_6_5_7_2:
                return retornaFiringOrderCompleta(1, 8, 4, 3, 6, 5, 7, 2);
            case FIRING_ORDER_1_6_2_5_8_3_7_4:
                return retornaFiringOrderCompleta(1, 6, 2, 5, 8, 3, 7, 4);
            case FIRING_ORDER_1_5_6_3_4_2_7_8:
                return retornaFiringOrderCompleta(1, 5, 6, 3, 4, 2, 7, 8);
            case FIRING_ORDER_1_5_4_8_6_3_7_2:
                return retornaFiringOrderCompleta(1, 5, 4, 8, 6, 3, 7, 2);
            case FIRING_ORDER_1_5_4_8_7_2_6_3:
                return retornaFiringOrderCompleta(1, 5, 4, 8, 7, 2, 6, 3);
            case FIRING_ORDER_1_5_4_2_6_3_7_8:
                return retornaFiringOrderCompleta(1, 5, 4, 2, 6, 3, 7, 8);
            case FIRING_ORDER_1_5_3_7_4_8_2_6:
                return retornaFiringOrderCompleta(1, 5, 3, 7, 4, 8, 2, 6);
            case FIRING_ORDER_1_3_7_2_6_5_4_8:
                return retornaFiringOrderCompleta(1, 3, 7, 2, 6, 5, 4, 8);
            case FIRING_ORDER_1_2_7_8_4_5_6_3:
                return retornaFiringOrderCompleta(1, 2, 7, 8, 4, 5, 6, 3);
            case FIRING_ORDER_1_2_7_3_4_5_6_8:
                return retornaFiringOrderCompleta(1, 2, 7, 3, 4, 5, 6, 8);
            // Unlisted codes, including the not-configured one, decode to all zeros, so every
            // position then reads as cylinder 0.
            default:
                return retornaFiringOrderCompleta(0, 0, 0, 0, 0, 0, 0, 0);
        }
    }


    /**
     * Packs the arguments left to right into 4-bit nibbles, with a ending in bits 28 to 31 and h
     * in bits 0 to 3; for 1,3,4,2,0,0,0,0 the result is 0x13420000. Each value must be 0 to 15,
     * because a larger one would set bits in the nibble to its left when ORed.
     */
    private long retornaFiringOrderCompleta(int a, int b, int c, int d, int e, int f, int g, int h) {
        long o = a;
        o = o << 4;
        o = o | b;
        o = o << 4;
        o = o | c;
        o = o << 4;
        o = o | d;
        o = o << 4;
        o = o | e;
        o = o << 4;
        o = o | f;
        o = o << 4;
        o = o | g;
        o = o << 4;
        o = o | h;

        return o;
    }

    /**
     * Returns the cylinder number at 1-based position injetor of the decoded firing order.
     * Position p is shifted right by (8 - p) * 4 bits: with 0x13420000 and p = 2 the shift is 24,
     * leaving 0x13, and the mask yields 3.
     */
    public int retornaFiringOrderPosicao(int ordemIgnicao, int injetor) {

        // Posicao 1 fica nos 4 bits mais altos; posicoes acima de 8 usam os mais baixos
        if (injetor > 8) {
            // Any position above 8 reads the last nibble, the same as position 8. Position 0
            // shifts by 32 bits, which clears all 32 packed bits and returns 0.
            injetor = 0;
        } else {
            injetor = 8 - injetor;
        }

        // Multiplica por 4, pois 4 bits correspondem a 1/8 do total
        injetor *= 4;

        // Recebe a firingOrder com 8 posicoes
        long f = loadFiringOrder(ordemIgnicao);

        // Desloca a matriz para mostrar o valor correto
        f >>= injetor;

        // Passa uma mascara para descartar o que nao eh necessario
        return (int) (f & 0x0F);
    }


    /**
     * Builds the label for an ignition output; S_IGN_A to S_IGN_H map to positions 1 to 8, and any
     * other output gives an empty string. Individual coils name the single cylinder at that
     * position. Otherwise each output is paired with the position half an engine later. Example: 4
     * cylinders, order 1_3_4_2, output C gives i = 3, folded to 1, pairing positions 1 and 3,
     * which are cylinders 1 and 4.
     */
    public String getCilindrosPorIgnicao(SaidaEnum ignicao) {
        int i;
        switch (ignicao) {
            case S_IGN_A:
                i = 1;
                break;
            case S_IGN_B:
                i = 2;
                break;
            case S_IGN_C:
                i = 3;
                break;
            case S_IGN_D:
                i = 4;
                break;
            case S_IGN_E:
                i = 5;
                break;
            case S_IGN_F:
                i = 6;
                break;
            case S_IGN_G:
                i = 7;
                break;
            case S_IGN_H:
                i = 8;
                break;
            default:
                return "";
        }

        // Settings are read from the shared MotorMapa instance on every call, so the label follows
        // the current map values.
        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        int tipoBobina = (int) motorMapa.get(MapaEnum.B0_CONFIG_TIPO_BOBINA);
        int ordemIgnicao = (int) motorMapa.get(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO);
        int numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
        int modoIgnicao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_IGNICAO);

        // In distributor mode, or when no firing order is set, the label is left empty and nothing
        // is decoded.
        if (modoIgnicao == ModoIgnicaoEnum.IGN_DISTRIBUIDOR.ordinal() ||
                ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.ordinal()) {
            return "";
        }

        // Caso para ignicao Individual
        if (tipoBobina == TipoBobinaEnum.TIPO_BOBINA_INDIVIDUAL.ordinal()) {
            return String.format("Cilindro %d", retornaFiringOrderPosicao(ordemIgnicao, i));
        }

        // Folds outputs in the second half onto the first half, so both outputs of a pair get the
        // same label; with 6 cylinders, output E (5) becomes 2.
        if (i > numCilindros / 2) {
            i -= (numCilindros / 2);
        }

        int cilindro1 = retornaFiringOrderPosicao(ordemIgnicao, i);
        int cilindro2 = retornaFiringOrderPosicao(ordemIgnicao, i + (numCilindros / 2));
        // Puts the smaller cylinder first, reusing i as the swap temporary because the position is
        // no longer needed.
        if (cilindro1 > cilindro2) {
            i = cilindro1;
            cilindro1 = cilindro2;
            cilindro2 = i;
        }

        // Retorna a string com os dois cilindros correspondentes
        return String.format("Cilindros %d e %d", cilindro1, cilindro2);
    }

    /**
     * Builds a label naming the injector bank, A or B, of an injector output. Outputs numbered up
     * to the bank A output count belong to A, and all higher ones to B, without checking the bank
     * B count. The singular word is used when that bank's output count equals the cylinder count.
     * Example: 4 cylinders and 2 outputs in each bank, output C (3) gives Injetores Bancada B.
     */
    public String getBancadaPorInjetores(SaidaEnum injetores) {

        int i;
        switch (injetores) {
            case S_INJETORES_A:
                i = 1;
                break;
            case S_INJETORES_B:
                i = 2;
                break;
            case S_INJETORES_C:
                i = 3;
                break;
            case S_INJETORES_D:
                i = 4;
                break;
            case S_INJETORES_E:
                i = 5;
                break;
            case S_INJETORES_F:
                i = 6;
                break;
            case S_INJETORES_G:
                i = 7;
                break;
            case S_INJETORES_H:
                i = 8;
                break;
            default:
                return "";
        }

        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        int qtdSaidasBancadaA = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        int qtdSaidasBancadaB = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);
        int numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);

        String injetor;
        char bancada;
        if (i <= qtdSaidasBancadaA) {
            if (qtdSaidasBancadaA == numCilindros) {
                injetor = "Injetor";
            } else {
                injetor = "Injetores";
            }
            bancada = 'A';
        } else {
            if (qtdSaidasBancadaB == numCilindros) {
                injetor = "Injetor";
            } else {
                injetor = "Injetores";
            }
            bancada = 'B';
        }
        return String.format("%s Bancada %c", injetor, bancada);
    }

    /**
     * Builds a label naming the cylinder or cylinders that one injector output feeds, using the
     * same positional pairing as getCilindrosPorIgnicao but with text templates from R. A bank is
     * described only when it has more than one output and has either as many outputs as cylinders
     * (individual) or half as many (paired). Any other layout, or an unconfigured order, gives an
     * empty string.
     */
    public String getCilindrosPorInjetores(SaidaEnum injetores) {
        int i;
        switch (injetores) {
            case S_INJETORES_A:
                i = 1;
                break;
            case S_INJETORES_B:
                i = 2;
                break;
            case S_INJETORES_C:
                i = 3;
                break;
            case S_INJETORES_D:
                i = 4;
                break;
            case S_INJETORES_E:
                i = 5;
                break;
            case S_INJETORES_F:
                i = 6;
                break;
            case S_INJETORES_G:
                i = 7;
                break;
            case S_INJETORES_H:
                i = 8;
                break;
            default:
                return "";
        }

        MotorMapa motorMapa = MotorMapaFactory.getInstance();
        int ordemIgnicao = (int) motorMapa.get(MapaEnum.B2_CONFIG2_ORDEM_IGNICAO);
        int numCilindros = (int) motorMapa.get(MapaEnum.B0_CONFIG_CILINDROS);
        int modoInjecao = (int) motorMapa.get(MapaEnum.B0_CONFIG_MODO_INJECAO);
        int qtdSaidasBancadaA = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_A);
        int qtdSaidasBancadaB = (int) motorMapa.get(MapaEnum.B2_CONFIG2_QTDE_SAIDAS_BANCADA_B);

        if (ordemIgnicao == FiringOrderEnum.FIRING_ORDER_NAO_CONFIGURADA.ordinal()) {
            return "";
        }

        if (i <= qtdSaidasBancadaA) {
            if ((qtdSaidasBancadaA > 1) &&
                    ((qtdSaidasBancadaA * 2 == numCilindros) ||
                            (qtdSaidasBancadaA == numCilindros))) {

                // With one output per cylinder, each output maps directly to a single firing-order
                // position.
                if (qtdSaidasBancadaA == numCilindros) {
                    // Caso para injecao Individual
                    return String.format(R.get("firingorder.cilindro"),
                            retornaFiringOrderPosicao(ordemIgnicao, i));
                }

                if (i > numCilindros / 2) {
                    i -= (numCilindros / 2);
                }

                int cilindro1 = retornaFiringOrderPosicao(ordemIgnicao, i);
                int cilindro2 = retornaFiringOrderPosicao(ordemIgnicao, i + (numCilindros / 2));
                if (cilindro1 > cilindro2) {
                    i = cilindro1;
                    cilindro1 = cilindro2;
                    cilindro2 = i;
                }
                // Retorna a string com os dois cilindros correspondentes
                return String.format(R.get("firingorder.cilindros"), cilindro1, cilindro2);
            }

        } else if (qtdSaidasBancadaB > 0) {

            // Rebases the output to a 1-based position within bank B, so bank B outputs reuse
            // firing-order positions from 1; with qtdSaidasBancadaA = 4, output F (6) becomes
            // position 2.
            i -= qtdSaidasBancadaA;

            // The extra i <= qtdSaidasBancadaB test rejects outputs beyond bank B's count. The
            // bank A branch needs no such test because i is already bounded by qtdSaidasBancadaA
            // there.
            if ((qtdSaidasBancadaB > 1) &&
                    ((qtdSaidasBancadaB * 2 == numCilindros) ||
                            (qtdSaidasBancadaB == numCilindros)) &&
                    (i <= qtdSaidasBancadaB)) {

                if (qtdSaidasBancadaB == numCilindros) {
                    // Caso para injecao Individual
                    return String.format(R.get("firingorder.cilindro"),
                            retornaFiringOrderPosicao(ordemIgnicao, i));
                }

                // Example: 8 cylinders, 4 outputs per bank, order 1_8_4_3_6_5_7_2, output F. Here
                // i = 2 is not folded, positions 2 and 6 hold cylinders 8 and 5, and the swap
                // gives 5 and 8.
                if (i > numCilindros / 2) {
                    i -= (numCilindros / 2);
                }

                int cilindro1 = retornaFiringOrderPosicao(ordemIgnicao, i);
                int cilindro2 = retornaFiringOrderPosicao(ordemIgnicao, i + (numCilindros / 2));

                if (cilindro1 > cilindro2) {
                    i = cilindro1;
                    cilindro1 = cilindro2;
                    cilindro2 = i;
                }
                // Retorna a string com os dois cilindros correspondentes
                return String.format(R.get("firingorder.cilindros"), cilindro1, cilindro2);
            }
        }

        // Reached when the bank layout matches neither the individual nor the paired case, when a
        // bank B output lies past its count, or when bank B has no outputs.
        return "";
    }

}
