/*
 * Loads and saves the monitoring screen's ConfigMonitor as XML through XStream, using the Cp1252
 * charset in both directions. lerArquivo reads the user file given by GerenciadorConfiguracao when
 * it exists, and otherwise falls back to the bundled default resource through lerPadrao. Each
 * method builds its own XStream and runs mapearObjetos on it first, so reading and writing share
 * the same security rules and element names.
 */
package br.com.galnotix.ecumanager.gui.monitoramento.configuracao.gravacao;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Gravador dos configurações da tela de monitoramento.
 * 
 */
public class ConfigMonitorGravacao {

    public ConfigMonitorGravacao() {}

    /**
     * Carregar o arquivo com as configurações do monitoramento.
     * 
     * @return configuração carregada.
     */
    public ConfigMonitor lerArquivo() throws IOException {

        XStream xstream = new XStream();
        mapearObjetos(xstream);

        ConfigMonitor configMonitoramento;

        File arquivoConfig = getArquivoConfig();

        // A missing file means nothing has been saved yet, so the bundled defaults are returned
        // instead; the user file is not created here.
        if (arquivoConfig.exists()) {
            try (Reader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {

                configMonitoramento = (ConfigMonitor) xstream.fromXML(reader);
            }
        } else {
            configMonitoramento = lerPadrao();
        }

        return configMonitoramento;
    }

    /** Salvar as configurações da tela de monitoramento em arquivo. */
    public void salvarArquivo(ConfigMonitor configMonitoramento) throws IOException {

        XStream xstream = new XStream();
        mapearObjetos(xstream);

        // FileOutputStream truncates any existing file, so each save replaces the whole
        // configuration.
        try (Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(getArquivoConfig()),
                        Charset.forName("Cp1252")))) {

            xstream.toXML(configMonitoramento, writer);
        }
    }

    /** Ler os dados do arquivo interno monitoramento_config.xml. */
    public ConfigMonitor lerPadrao() throws IOException {

        XStream xstream = new XStream();
        mapearObjetos(xstream);

        try (Reader reader = new BufferedReader(new InputStreamReader(
                getClass().getResourceAsStream("/monitoramento_config.xml"), Charset.forName("Cp1252")))) {

            return (ConfigMonitor) xstream.fromXML(reader);
        }
    }

    public File getArquivoConfig() {

        return GerenciadorConfiguracao.getCurrentInstance().getArquivoConfigMonitoramento();
    }

    private void mapearObjetos(XStream xstream) {

        // Default security rejects types that are not permitted. allowTypes then admits these two
        // classes beyond the basics XStream already allows, and the aliases give the XML its
        // element names, so a saved file reads back only with this same mapping.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[]{ConfigMonitor.class, ConfigMonitorItem.class});
        xstream.alias("configmonitoramento", ConfigMonitor.class);
        xstream.alias("canal", ConfigMonitorItem.class);
    }
}
