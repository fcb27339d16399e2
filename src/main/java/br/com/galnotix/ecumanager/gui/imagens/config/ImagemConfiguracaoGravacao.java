package br.com.galnotix.ecumanager.gui.imagens.config;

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
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;

/**
 * Gerencia os dados das configurações. Salva e lê os dados do xml.
 * <p>
 *         
 */

public class ImagemConfiguracaoGravacao {

	/**
	 * Lê os itens da configuração do arquivo xml.
	 * 
	 * @return o objeto do xml
	 * @throws IOException qualquer erro
	 */
	public ImagemConfiguracao lerArquivo() throws IOException {
		XStream xstream = new XStream();
		mapearObjetos(xstream);
		// Lê do xml se o arquivo existir
		File arquivoConfig = getArquivoConfig();
		// A missing user file is not created here; the bundled default is returned and only
		// salvarArquivo writes the file.
		if (arquivoConfig.exists()) {
			// Must run before parsing, because xstream would reject the old element name as an
			// unknown field.
			corrigeArquivoConfig(arquivoConfig);
			try (Reader reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {
				// Parse failures throw from here; there is no fallback to the default file.
				return (ImagemConfiguracao) xstream.fromXML(reader);
			}
		} else {
			return lerPadrao();
		}
	}
	
	/**
	 * Lê o arquivo de configuração padrão.
	 * 
	 * @return o objeto padrão
	 * @throws IOException qualquer erro
	 */
	public ImagemConfiguracao lerPadrao() throws IOException {
		XStream xstream = new XStream();
		mapearObjetos(xstream);
		// If the resource is absent getResourceAsStream gives null and the reader fails before any
		// parsing.
		try (Reader reader = new BufferedReader(new InputStreamReader(
				this.getClass().getResourceAsStream("/touch_images/user_img.xml"), Charset.forName("Cp1252")))) {
			return (ImagemConfiguracao) xstream.fromXML(reader);
		}
	}

	// Renomeia o campo antigo "posicaoPadrao" para "posicao" no arquivo.
	private void corrigeArquivoConfig(File arq) {
		try {
			byte[] raw = Files.readAllBytes(arq.toPath());
			Charset encoding = Charset.forName("Cp1252");
			String conteudo = new String(raw, encoding);
			// Replacing "posicaoPadrao" with "posicao" also changes every other text holding that
			// substring, and running it again changes nothing.
			conteudo = StringUtils.replace(conteudo, "posicaoPadrao", "posicao");
			// Rewrites the file on every read, in the same Cp1252 charset used by the reader and
			// writer.
			Files.write(arq.toPath(), conteudo.getBytes(encoding));
		} catch (IOException e) {
			// Ignora os erros
			e.printStackTrace();
		}
	}
	
	/**
	 * Salva o objeto.
	 * 
	 * @param imagemConfiguracao a configuração a ser serializado
	 * @throws IOException qualquer erro
	 */
	public void salvarArquivo(ImagemConfiguracao imagemConfiguracao) throws IOException {
		XStream xstream = new XStream();
		mapearObjetos(xstream);
		// FileOutputStream truncates the file first, so a failure while writing leaves it partial.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(getArquivoConfig()), Charset.forName("Cp1252")))) {
			xstream.toXML(imagemConfiguracao, writer);
		}
	}

	/**
	 * Nome do arquivo que contem todos os dados da imagem.
	 * 
	 * @return objeto para o arquivo.
	 */
	public File getArquivoConfig() {
		return GerenciadorConfiguracao.getCurrentInstance().getArquivoConfigImagens();
	}

	/**
	 * Define como o xstream lê cada um dos objetos.
	 * 
	 * @param xstream onde mapear os objetos
	 */
	private void mapearObjetos(XStream xstream) {
		// Security must be set up before allowTypes, otherwise only these two classes would not be
		// whitelisted on top of the defaults.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[] {
				ImagemConfiguracao.class,
				ImagemConfiguracaoItem.class
		});

		// Define alias para a configuração
		xstream.alias("configimagens", ImagemConfiguracao.class);

		// Alias para cada item
		xstream.alias("imagem", ImagemConfiguracaoItem.class);
	}

}
