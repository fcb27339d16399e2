/*
 * Turns a numeric cut-reason code into a MotivoCorteItem by using the code as a position in a
 * fixed, ordered table. The table is a static list filled lazily on the first lookup, and every
 * later call reuses it. A code past the end of the table still gets a generic item carrying the
 * code itself, so a display never fails on codes the table does not cover.
 */
package br.com.galnotix.ecumanager.datalogger.tables.tableinfocanal.motivo_corte;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabela de valores do motivo de corte
 */
public class MotivoCorteValores {
    /**
     * Shared by all callers; the position of each entry is its cut-reason code, so entries must
     * only ever be appended, never reordered or removed.
     */
    private static final List<MotivoCorteItem> lista = new ArrayList<>();

    private static void carregarValores() {
        // The empty check makes the fill run once; without it every call to get would append
        // another 45 entries and shift nothing but grow the list endlessly.
        if (MotivoCorteValores.lista.size() == 0) {
            // É tabela Motivo do corte:
            MotivoCorteValores.lista.add(new MotivoCorteItem("Motivo do corte", "Nenhum", ""));
            // Entries are added in code order: this one is code 1, and each following line takes
            // the next code, ending at 44.
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Start & Stop", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Pré-limitador", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Rotação", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "MAP", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Temp.ar", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Temp.motor", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Pressão óleo", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Pressão óleo", "mín."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Sonda pobre", "WOT"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Pressão comb.", "mín."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "EGT", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Proteção", "Valet limiter", ""));
            // Codes 13 to 22 are sync cuts by rotation with suffixes "0" to "9", and codes 23 to
            // 32 repeat the same pattern for phase.
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "0"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "1"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "2"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "3"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "4"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "5"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "6"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "7"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "8"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Rotação", "9"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "0"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "1"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "2"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "3"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "4"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "5"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "6"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "7"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "8"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Sincronismo", "Fase", "9"));
            // Codes 33 to 35 are control cuts, and codes 36 to 44 are function cuts, with
            // "Cut-off" as the last stored code, 44.
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Controle", "Largada", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Controle", "Tração", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Controle", "Gear", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Burnout", "máx."));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Burnout", "2-step"));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Boost Spool", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "2-step", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Rolling start", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Powershift", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Anti-lag rally", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Pops & Bangs", ""));
            MotivoCorteValores.lista.add(new MotivoCorteItem("Corte por Função", "Cut-off", ""));
        }
    }

    /**
     * Always loads the table first, so callers need no setup step before looking up a code.
     */
    public static MotivoCorteItem get(int pos) {
        carregarValores();
        // With 45 entries, pos 44 gives 45 < 45, false, and returns "Cut-off"; pos 45 gives 45 <
        // 46, true, and builds a new item whose second field is "45", zero-padded to two digits as
        // in "07" for smaller codes.
        if (pos >= 0 && lista.size() < pos + 1) {
            return new MotivoCorteItem("Motivo do corte", String.format("%02d", pos), "");
        }
        // A negative pos skips the check above and reaches here, where ArrayList.get throws
        // IndexOutOfBoundsException.
        return MotivoCorteValores.lista.get(pos);
    }
}
