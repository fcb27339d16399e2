/*
 * Loads and saves ConfigMapa3dArquivo as XML through XStream, at the file given by
 * GerenciadorConfiguracao, using Cp1252 for both reading and writing. Each call builds a fresh
 * XStream set up by mapearObjetos, so reads and writes share the same alias and permitted types.
 */
package br.com.galnotix.ecumanager.data.mapa3d.gravacao;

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

public class ConfigMapa3dGravacao {

    public ConfigMapa3dGravacao() {
    }


    public ConfigMapa3dArquivo lerArquivo() throws IOException {
        XStream xstream = new XStream();
        mapearObjetos(xstream);
        File arquivoConfig = getArquivoConfig();
        // When no file exists yet, the defaults from lerPadrao are returned instead of an error; a
        // file that exists but holds unparsable XML makes XStream throw.
        if (arquivoConfig.exists()) {
            try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {
                return (ConfigMapa3dArquivo) xstream.fromXML(reader);
            }
        } else {
            return lerPadrao();
        }
    }

    public void salvarArquivo(ConfigMapa3dArquivo configMapa3DArquivo) throws IOException {
        XStream xstream = new XStream();
        mapearObjetos(xstream);
        // FileOutputStream replaces any existing file, and try-with-resources closes the writer so
        // buffered output is flushed before returning.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {
            xstream.toXML(configMapa3DArquivo, writer);
        }
    }

    /**
     * Retorna um objeto com as configurações padrão do aplicativo
     */
    public ConfigMapa3dArquivo lerPadrao() {
        ConfigMapa3dArquivo config = new ConfigMapa3dArquivo();
        config.setEixoHorizontal("MAP/TPS");
        config.setEixoVertical("RPM");
        config.setOrdemEixoVertical("DECRESCENTE");
        return config;
    }

    public File getArquivoConfig() {
        return GerenciadorConfiguracao.getCurrentInstance().getArquivoConfigMapa3d();
    }

    private void mapearObjetos(XStream xstream) {
        // Default security restricts which types may be deserialized, ConfigMapa3dArquivo is added
        // to them, and the alias names its root element "configmapa3d" in both directions.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[]{ConfigMapa3dArquivo.class});
        xstream.alias("configmapa3d", ConfigMapa3dArquivo.class);
    }
}
