/*
 * Reads and writes the e-mail sending settings as an XML file through XStream, at the path given
 * by the current GerenciadorConfiguracao instance. Reading and writing each build a fresh XStream
 * configured by mapearObjetos, so the element name and the permitted type match between saving and
 * loading, and the file is always handled as Cp1252 text.
 */
package br.com.galnotix.ecumanager.gui.principal.email.config;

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
 * Objeto feito para gravar/ler as configurações
 * do envio de e-mail.
 */
public class DadosEnviarPorEmailGravacao {
    
    public DadosEnviarPorEmailGravacao() {
    }
    
    public DadosEnviarPorEmail lerArquivo() throws IOException {
        XStream xstream = new XStream();
        mapearObjetos(xstream);
        
        DadosEnviarPorEmail dados = null;
        File arquivoConfig = getArquivoConfig();
        
        // When the file does not exist yet, a DadosEnviarPorEmail from its no-argument constructor
        // is returned instead of null. Errors while reading an existing file propagate to the
        // caller.
        if (arquivoConfig.exists()) {
            try(Reader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(getArquivoConfig()),
                                      Charset.forName("Cp1252")))) {
                
                dados = (DadosEnviarPorEmail) xstream.fromXML(reader);
            }
        } else {
            dados = new DadosEnviarPorEmail();
        }
        
        return dados;
    }

    public void salvarArquivo(DadosEnviarPorEmail dados) throws IOException {
       XStream xStream = new XStream();
       mapearObjetos(xStream);
       
       // Opening a FileOutputStream creates or truncates the file, so the previous settings are
       // replaced as a whole.
       try (Writer writer = new BufferedWriter(
                 new OutputStreamWriter(new FileOutputStream(getArquivoConfig()),
                                        Charset.forName("Cp1252")))) {
           
           xStream.toXML(dados, writer);
       }
    }
    
    public File getArquivoConfig() {
        GerenciadorConfiguracao config = GerenciadorConfiguracao.getCurrentInstance();
        return config.getArquivoConfigDadosEnviarPorEmail();
    }
    
    private void mapearObjetos(XStream xstream) {
        // Default security plus allowTypes restricts deserialization to DadosEnviarPorEmail. The
        // alias makes dadosEmail the XML root name, so both reading and writing must pass through
        // this method.
        XStream.setupDefaultSecurity(xstream);
        xstream.allowTypes(new Class[]{DadosEnviarPorEmail.class});
        xstream.alias("dadosEmail", DadosEnviarPorEmail.class);
    }
    
}
