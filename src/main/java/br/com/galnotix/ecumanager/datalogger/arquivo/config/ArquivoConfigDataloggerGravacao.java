package br.com.galnotix.ecumanager.datalogger.arquivo.config;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.datalogger.data.Canal;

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
import java.nio.charset.StandardCharsets;

/**
 * Classe responsável por ler/gravar o arquivo de configuração do datalogger
 */
public class ArquivoConfigDataloggerGravacao
{
	/**
	 * Lê a configuração dos canais do arquivo de configuração do datalogger
	 * 
	 * @return o objeto ArquivoConfigDatalogger
	 * @throws IOException
	 *             erro de IO
	 */
	public ArquivoConfigDatalogger lerArquivo() throws IOException
	{
		XStream xstream = new XStream();
		mapearObjetos(xstream);
		ArquivoConfigDatalogger configDatalogger = null;
		// A missing file is not an error: an empty default configuration is returned instead.
		if (getArquivoConfig().exists())
		{
			try(Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(getArquivoConfig()), StandardCharsets.UTF_8))) {
				configDatalogger = (ArquivoConfigDatalogger) xstream.fromXML(reader);
			}
		}
		else
		{
			configDatalogger = new ArquivoConfigDatalogger();
		}
		return configDatalogger;
	}

	/**
	 * Salva a configuração do datalogger no arquivo de configuração
	 * 
	 * @param arquivoConfigDatalogger
	 *            o objeto de configuração do datalogger
	 * @throws IOException
	 *             erro de IO
	 */
	public void salvarArquivo(ArquivoConfigDatalogger arquivoConfigDatalogger) throws IOException
	{
		XStream xstream = new XStream();
		mapearObjetos(xstream);
		// Overwrites the file in place as UTF-8, the same charset lerArquivo reads with.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getArquivoConfig()), StandardCharsets.UTF_8))) {
			xstream.toXML(arquivoConfigDatalogger, writer);
		}
	}

	/**
	 * @return o arquivo de configuração
	 */
	public File getArquivoConfig()
	{
		return GerenciadorConfiguracao.getCurrentInstance().getArquivoConfigDatalogger();
	}

	/**
	 * Mapeia os objetos
	 * 
	 * @param xstream
	 *            o objeto XStream
	 */
	private void mapearObjetos(XStream xstream)
	{
		// Default security rejects any type not allowed here, so a new class stored in the config
		// must be added to allowTypes or reading fails.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[]
		{
				ArquivoConfigDatalogger.class, Canal.class
		});

		// These aliases are the element names in saved files; renaming one stops existing files
		// from loading.
		xstream.alias("configdatalogger", ArquivoConfigDatalogger.class);
		xstream.alias("canal", Canal.class);
		xstream.alias("id", int.class);
	}
}
