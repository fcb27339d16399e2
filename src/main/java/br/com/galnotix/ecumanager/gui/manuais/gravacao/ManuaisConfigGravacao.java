/*
 * Loads and saves the manual configuration as XML with XStream in the Cp1252 encoding, at the path
 * given by GerenciadorConfiguracao. Both directions configure XStream the same way through
 * mapearObjetos, so the element names written are the ones read back.
 */
package br.com.galnotix.ecumanager.gui.manuais.gravacao;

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

public class ManuaisConfigGravacao {

    public ManuaisConfigGravacao() {
    }

    public ManuaisConfig lerArquivo() throws IOException {
        XStream xstream = new XStream();
        mapearObjetos(xstream);
        ManuaisConfig conteudoArq;
        File arquivoConfig = getArquivoConfig();
        if (arquivoConfig.exists()) {
            try(Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {
                conteudoArq = (ManuaisConfig)xstream.fromXML(reader);
            }
        }
        else {
            // With no saved file yet, an empty configuration is returned, so every manual counts
            // as not recorded.
            conteudoArq = new ManuaisConfig();
        }
        return conteudoArq;
    }

    public void salvarArquivo(ManuaisConfig conteudoArquivo) throws IOException {
        XStream xstream = new XStream();
        mapearObjetos(xstream);
        // The file is overwritten completely on each save.
        try(Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {
            xstream.toXML(conteudoArquivo, writer);
        }
    }


    public File getArquivoConfig() {
        return GerenciadorConfiguracao.getCurrentInstance().getArquivoConfigManuais();
    }

    private void mapearObjetos(XStream xstream) {
        // Only the two configuration classes may be deserialized; the aliases give the XML
        // elements the names manuais and manual.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[] { ManuaisConfig.class, ManuaisConfigItem.class});
        xstream.alias("manuais", ManuaisConfig.class);
        xstream.alias("manual", ManuaisConfigItem.class);
    }

}
