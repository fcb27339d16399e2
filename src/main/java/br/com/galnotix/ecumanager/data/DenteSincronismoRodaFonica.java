/*
 * Works out which teeth of a toothed wheel may be picked as the sync tooth for a given wheel type
 * and cylinder count, and derives a calibration factor from the wheel's tooth count. retornaFonica
 * turns the enum and cylinder count into a RodaFonicaStruct holding tooth counts, a step and a
 * search bound. retornarDentesDisponiveis then scans teeth 1..maxDenteSincronismo and keeps those
 * that checkDenteSincronismo accepts. Each public call builds a fresh struct, so calls share no
 * state.
 */
package br.com.galnotix.ecumanager.data;

import br.com.galnotix.ecumanager.data.enuns.RodaFonicaEnum;

import java.util.ArrayList;
import java.util.List;

public class DenteSincronismoRodaFonica {
    /**
     * Never returns an empty list: when no candidate passes, the single value maxDenteSincronismo
     * is returned. This is always the result for the wheel types checkDenteSincronismo rejects
     * outright, e.g. [1] for FONICA_2_VIRA and [3] for FONICA_2_1_2_1.
     */
    public List<Integer> retornarDentesDisponiveis(RodaFonicaEnum rodaFonica, int numeroCilindros) {
        List<Integer> lista = new ArrayList<>();
        final RodaFonicaStruct f = retornaFonica(rodaFonica, numeroCilindros);
        for (int i = 1; i <= f.maxDenteSincronismo; i++) {
            if (checkDenteSincronismo(f, i)) {
                lista.add(i);
            }
        }
        if (lista.size() == 0) {
            lista.add(f.maxDenteSincronismo);
        }
        return lista;
    }

    /**
     * Sets tooth count and gap size from the wheel type, with the default case giving a 2-tooth
     * wheel with no gap. It then sets the step and search bound per type. numeroCilindros is a
     * divisor in most branches, so it must be non-zero.
     */
    private RodaFonicaStruct retornaFonica(RodaFonicaEnum rodaFonica, int numeroCilindros) {
        final RodaFonicaStruct f = new RodaFonicaStruct();
        f.numCilindros = numeroCilindros;
        f.rodaFonica = rodaFonica;
        switch (rodaFonica) {
            case FONICA_60__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 60;
                break;

            case FONICA_48__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 48;
                break;

            case FONICA_36__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 36;
                break;

            case FONICA_36__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 36;
                break;

            case FONICA_32__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 32;
                break;

            case FONICA_32__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 32;
                break;

            case FONICA_30__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 30;
                break;

            case FONICA_30__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 30;
                break;

            case FONICA_24__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 24;
                break;

            case FONICA_24__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 24;
                break;

            case FONICA_16__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 16;
                break;

            case FONICA_16__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 16;
                break;

            case FONICA_16__3:
                f.dentesNaFalha = 3;
                f.dentesNaFonica = 16;
                break;

            case FONICA_15__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 15;
                break;

            case FONICA_15__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 15;
                break;

            case FONICA_15__3:
                f.dentesNaFalha = 3;
                f.dentesNaFonica = 15;
                break;

            case FONICA_12__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 12;
                break;

            case FONICA_12__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 12;
                break;

            case FONICA_12__3:
                f.dentesNaFalha = 3;
                f.dentesNaFonica = 12;
                break;

            case FONICA_2_1_2_1_2_1:
                f.dentesNaFalha = 6;
                f.dentesNaFonica = 2;
                break;

            case FONICA_2_1_2_1:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 3;
                break;

            case FONICA_36__2__1:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = 36;
                break;

            case FONICA_36__2__2__2:
                f.dentesNaFalha = 2;
                f.dentesNaFonica = 36;
                break;

            case FONICA_CRESCENTE:
                f.dentesNaFalha = 1;
                // Tooth count follows the cylinder count here, so 4 cylinders give a 4-tooth
                // wheel.
                f.dentesNaFonica = f.numCilindros;
                break;

            case FONICA_DECRESCENTE:
                f.dentesNaFalha = 1;
                f.dentesNaFonica = f.numCilindros;
                break;

            case FONICA_12_1:
                f.dentesNaFalha = 0;
                f.dentesNaFonica = 12;
                break;

            case FONICA_2_VIRA:
                f.dentesNaFalha = 0;
                f.dentesNaFonica = 2;
                break;

            case FONICA_3_VIRA:
                f.dentesNaFalha = 0;
                f.dentesNaFonica = 3;
                break;

            case FONICA_4_VIRA:
                f.dentesNaFalha = 0;
                f.dentesNaFonica = 4;
                break;

            case FONICA_12_VIRA:
                f.dentesNaFalha = 0;
                f.dentesNaFonica = 12;
                break;

            default:
                f.dentesNaFalha = 0;
                f.dentesNaFonica = 2;
                break;
        }
        // Wheel types in these first branches get fixed bounds; only the final else derives the
        // bound from the counts.
        if (f.rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1_2_1) {
            f.dentesToPms = 2;
            f.maxDenteSincronismo = 2;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1) {
            f.dentesToPms = 3;
            f.maxDenteSincronismo = 3;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_36__2__2__2) {
            f.dentesToPms = (f.dentesNaFonica << 1) / f.numCilindros;
            f.dentesContaveis = f.dentesNaFonica - f.dentesNaFalha;
            f.maxDenteSincronismo = 4;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_36__2__1) {
            f.dentesToPms = (f.dentesNaFonica << 1) / f.numCilindros;
            f.dentesContaveis = f.dentesNaFonica - f.dentesNaFalha;
            f.maxDenteSincronismo = 16;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_CRESCENTE || f.rodaFonica == RodaFonicaEnum.FONICA_DECRESCENTE) {
            f.dentesToPms = 1;
            f.maxDenteSincronismo = 2;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_12_1) {
            f.dentesToPms = (f.dentesNaFonica << 1) / f.numCilindros;
            f.maxDenteSincronismo = f.dentesNaFonica;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_2_VIRA ||
                f.rodaFonica == RodaFonicaEnum.FONICA_3_VIRA ||
                f.rodaFonica == RodaFonicaEnum.FONICA_4_VIRA) {
            f.dentesToPms = (f.dentesNaFonica << 1) / f.numCilindros;
            // One or two cylinders halve the step: FONICA_4_VIRA with 2 cylinders gives 8/2 = 4,
            // then 2.
            if (f.numCilindros <= 2) f.dentesToPms >>= 1;
            f.maxDenteSincronismo = 1;
        } else if (f.rodaFonica == RodaFonicaEnum.FONICA_12_VIRA) {
            f.dentesToPms = (f.dentesNaFonica << 1) / f.numCilindros;
            if (f.numCilindros <= 2) f.dentesToPms >>= 1;
            f.maxDenteSincronismo = 1;
        } else {
            // Example, 60-2 with 4 cylinders: dentesToPms = 120/4 = 30, dentesContaveis = 58,
            // bound = 58 + 30 - (30*4)/2 = 28.
            f.dentesToPms = (f.dentesNaFonica << 1) / f.numCilindros;
            f.dentesContaveis = f.dentesNaFonica - f.dentesNaFalha;
            f.maxDenteSincronismo = f.dentesContaveis + f.dentesToPms - ((f.dentesToPms * f.numCilindros) >> 1);
            // One and two cylinders override the general bound. For 60-2, 1 cylinder gives step
            // 120 halved to 60 and bound 58; 2 cylinders give step 60 halved to 30 and bound 58 -
            // 30 = 28.
            if (f.numCilindros == 1) {
                f.dentesToPms >>= 1;
                f.maxDenteSincronismo = f.dentesContaveis;
            } else if (f.numCilindros == 2) {
                f.dentesToPms >>= 1;
                f.maxDenteSincronismo = f.dentesContaveis - f.dentesToPms;
            }
            // Floor keeps at least teeth 1 and 2 in the search range.
            if (f.maxDenteSincronismo < 2) f.maxDenteSincronismo = 2;
        }
        return f;
    }

    /**
     * Tells whether a candidate tooth is usable. The wheel types listed first are never accepted,
     * so their list falls back to the single bound.
     */
    private boolean checkDenteSincronismo(RodaFonicaStruct f, int fonicaSincronismo) {
        if (f.rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1_2_1
                || f.rodaFonica == RodaFonicaEnum.FONICA_2_1_2_1
                || f.rodaFonica == RodaFonicaEnum.FONICA_36__2__2__2
                || f.rodaFonica == RodaFonicaEnum.FONICA_CRESCENTE
                || f.rodaFonica == RodaFonicaEnum.FONICA_DECRESCENTE

                || f.rodaFonica == RodaFonicaEnum.FONICA_2_VIRA
                || f.rodaFonica == RodaFonicaEnum.FONICA_3_VIRA
                || f.rodaFonica == RodaFonicaEnum.FONICA_4_VIRA
                || f.rodaFonica == RodaFonicaEnum.FONICA_12_VIRA
        ) {
            return false;
        }
        int denteAtual = fonicaSincronismo;
        boolean y = true;
        // For these two types every candidate the caller passes is accepted, since any value of 1
        // or more meets the first test; 12_1 yields 1..12 and 36_2_1 yields 1..16.
        if (f.rodaFonica == RodaFonicaEnum.FONICA_12_1 || f.rodaFonica == RodaFonicaEnum.FONICA_36__2__1) {
            if (denteAtual >= 1 || denteAtual <= f.maxDenteSincronismo) {
                return y;
            }
            return false;
        }
        // Visits numCilindros positions spaced dentesToPms apart, wrapping past dentesNaFonica.
        // The candidate is rejected if any position lands on tooth 1 or on a gap tooth above
        // dentesContaveis, and since y is never reset, one hit is enough. For 60-2 with 4
        // cylinders, candidate 28 visits 28, 58, 28, 58 and passes; candidate 1 fails at once.
        for (int x = 0; x < f.numCilindros; x++) {
            //NAO VERIFICAR DENTE NA FALHA
            if (denteAtual == 1 || (denteAtual > f.dentesContaveis && denteAtual <= f.dentesNaFonica)) {
                y = false;
            }
            denteAtual += f.dentesToPms;
            // One subtraction brings the position back into 1..dentesNaFonica as long as the step
            // is at most dentesNaFonica.
            if (denteAtual > f.dentesNaFonica) denteAtual -= f.dentesNaFonica;
        }
        return y;
    }

    /**
     * Half the angle in degrees between adjacent teeth: 60 teeth give 360/60/2 = 3.0, 36 teeth
     * give 5.0. Gap size plays no part, and cylinder count matters only for CRESCENTE/DECRESCENTE,
     * where it sets the tooth count.
     */
    public float calcularFatorCalibracao(RodaFonicaEnum rodaFonica, int numeroCilindros) {
        final RodaFonicaStruct f = retornaFonica(rodaFonica, numeroCilindros);
        return (360f / f.dentesNaFonica) / 2f;
    }

    /**
     * Per-call working values produced by retornaFonica and read by the other methods.
     */
    static class RodaFonicaStruct {
        RodaFonicaEnum rodaFonica;
        int numCilindros;
        /**
         * Quantidade de dentes na falha na roda fonica, um dente, dois dentes etc..
         */
        int dentesNaFalha;
        int dentesNaFonica;
        /**
         * Step in teeth between the positions checkDenteSincronismo visits for successive
         * cylinders.
         */
        int dentesToPms;
        /**
         * Teeth outside the gap; teeth numbered above this up to dentesNaFonica count as gap. It
         * stays 0 for types that don't set it.
         */
        int dentesContaveis;
        /**
         * Highest candidate tooth tried, and the result used when no candidate passes.
         */
        int maxDenteSincronismo;
    }
}
