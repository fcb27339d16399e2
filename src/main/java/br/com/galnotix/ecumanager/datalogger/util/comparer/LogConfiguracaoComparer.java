/*
 * Turns a Log's configuration into a single comparable string. It copies the relevant settings
 * into a LogComparer, serializes that object and Base64-encodes the bytes.
 */
package br.com.galnotix.ecumanager.datalogger.util.comparer;

import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.erro.TrataErro;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

public class LogConfiguracaoComparer {

    /**
     * Returns the Base64 text, or an empty string when serialization fails; the failure is passed
     * to TrataErro.gravarLog.
     */
    public static String gerarTextoComparativo(Log log) {

        LogComparer comp = new LogComparer();
        comp.setInformacao(log.getInformacao());
        comp.setTags(log.getListaTags());
        comp.setAcompanharPonteiro(log.isAcompanharPonteiro());
        comp.setTipoControle(log.getTipoControle());
        comp.setControleLargadaHabilitado(log.isControleLargadaHabilitado());
        comp.setControleLargada(log.getControleLargada());
        comp.setControleTracao(log.getControleTracao());
        comp.setMapa(log.getMapa() != null);
        comp.setMapaPowerGrip(log.getMapaPowerGrip() != null);
        // The guard keeps get(0) from throwing on a log with no channels. In that case qtdAmostras
        // keeps its default 0.
        if (log.getListaDados().size() > 0) {
            comp.setQtdAmostras(log.getListaDados().get(0).getValores().length);
        }

        // Only the Canal of each DataCanal is kept, in list order, so a change in channel order
        // changes the resulting text.
        List<Canal> canais = log.getListaDados().stream().map(DataCanal::getCanal).collect(Collectors.toList());
        comp.setCanais(canais);

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(comp);
            // toByteArray is read inside the try, after writeObject has run.
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            TrataErro.gravarLog(e);
        }
        return "";
    }
}
