/*
 * Reads and writes datalogger logs as XML through XStream, converting between the in-memory Log
 * and its file form LogArquivo. Reading streams the file through a reader that reports progress
 * and can be cancelled, checks the SHA-1 signature of version "10" files, then rebuilds the Log,
 * keeping only channels that CanalProvider knows. Saving does the reverse and signs the XML in two
 * passes: one hashed with the placeholder key, one written with the computed hash. Embedded maps
 * pass through temporary files because the map readers and writers work on files, and both
 * directions share the same XStream setup in mapearObjetos.
 */
package br.com.galnotix.ecumanager.datalogger.arquivo.log;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.datalogger.data.Canal;
import br.com.galnotix.ecumanager.datalogger.data.CanalProvider;
import br.com.galnotix.ecumanager.datalogger.data.ControleLargadaItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoItem;
import br.com.galnotix.ecumanager.datalogger.data.ControleTracaoMarcha;
import br.com.galnotix.ecumanager.datalogger.data.DataCanal;
import br.com.galnotix.ecumanager.datalogger.data.Log;
import br.com.galnotix.ecumanager.datalogger.data.Tag;
import br.com.galnotix.ecumanager.datalogger.util.comparer.LogConfiguracaoComparer;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.mapa.GeradorSHA1;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormato;
import br.com.galnotix.ecumanager.mapa.GravadorMapaFormatoPowerGrip;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;

/**
 * Classe responsável por ler/gravar o arquivo de log
 *
 */
public class LogArquivoGravacao
{
	/** Valor provisório da chave usado no cálculo da assinatura da versão 10 do arquivo */
	private static final String CHAVE_VERSAO_10 = "File arq, LogLoadingNotifier notifier) throws IOException {";

	/**
	 * Lê o arquivo
	 *
	 * @param arq
	 *            o arquivo
	 * @param notifier
	 *            o objeto para notificar o progresso da abertura
	 * @return o log
	 * @throws IOException
	 *             erro de IO
	 * @throws NoSuchAlgorithmException
	 *             erro na chave SHA-1
	 * @throws EcuException
	 *             arquivo corrompido
	 */
	public Log lerArquivo(File arq, LogLoadingNotifier notifier) throws IOException, NoSuchAlgorithmException, EcuException
	{
		XStream xstream = new XStream();
		mapearObjetos(xstream);
		// Captured once so every progress notification reports against the same total.
		final long tamanhoArquivo = arq.length();
		// Anonymous subclass that counts characters passed to XStream and checks the notifier
		// before each read, so a cancelled load stops mid-parse with a CancellationException that
		// propagates out of lerArquivo.
		InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(arq), StandardCharsets.UTF_8)
		{
			private long readBytes = 0;

			@Override
			public synchronized int read() throws IOException
			{
				if (notifier.isCanceled())
				{
					throw new CancellationException();
				}
				updateProgress(1);
				return super.read();
			};

			@Override
			public int read(char[] b) throws IOException
			{
				if (notifier.isCanceled())
				{
					throw new CancellationException();
				}
				int bytes = super.read(b);
				updateProgress(bytes);
				return bytes;
			};

			@Override
			public synchronized int read(char[] b, int off, int len) throws IOException
			{
				if (notifier.isCanceled())
				{
					throw new CancellationException();
				}
				int bytes = super.read(b, off, len);
				updateProgress(bytes);
				return bytes;
			};

			@Override
			public synchronized long skip(long n) throws IOException
			{
				// Unlike the read methods, skipping does not check for cancellation; it only adds
				// the skipped count to the progress.
				long bytes = super.skip(n);
				updateProgress(bytes);
				return bytes;
			};

			// Accumulates the running total and forwards it with the file size, so the notifier
			// always sees a cumulative count, never a per-call delta.
			private void updateProgress(long bytesRead)
			{
				this.readBytes += bytesRead;
				notifier.nofity(this.readBytes, tamanhoArquivo);
			}
		};
		LogArquivo logArq;
		// Closing the BufferedReader also closes the counting reader and the underlying
		// FileInputStream.
		try (Reader reader = new BufferedReader(inputStreamReader))
		{
			logArq = (LogArquivo) xstream.fromXML(reader);
		}

		String versao = logArq.getVersao();
		String chave = logArq.getChave();
		// A file with neither a version nor a key is accepted without any signature check; once
		// either one is present, only version "10" with a matching key gets past this block.
		if (versao != null || chave != null)
		{
			if (Objects.equals(versao, "10"))
			{
				// Rebuilds the exact text that was hashed at save time: the key element is
				// expected on the second-to-last line, just before the closing root tag, and is
				// swapped back to the placeholder value.
				List<String> lines = Files.readAllLines(arq.toPath(), StandardCharsets.UTF_8);
				lines.set(lines.size() - 2, "  <chave>" + CHAVE_VERSAO_10 + "</chave>");
				// Lines are rejoined with "\n" only, so the text hashed here uses "\n" line breaks
				// whatever separators the file on disk has.
				StringBuilder sb = new StringBuilder();
				for (String line : lines)
				{
					if (sb.length() > 0)
					{
						sb.append("\n");
					}
					sb.append(line);
				}
				String chaveGerada = GeradorSHA1.getSHA1(sb.toString());
				if (!chaveGerada.equals(chave))
				{
					throw new EcuException("Arquivo corrompido!");
				}
			}
			else
			{
				// Versão desconhecida
				throw new EcuException("Arquivo corrompido!");
			}
		}

		Log log = new Log();
		log.setInformacao(logArq.getInformacao());
		String numSerie = log.getInformacao().getNumSerieEcu();
		// The model is the first two serial-number characters read as hexadecimal, e.g. "1A..."
		// gives 26; shorter serials leave the model unset.
		if (numSerie.length() >= 2)
		{
			int modeloEcu = Integer.parseInt(numSerie.substring(0, 2), 16);
			log.getInformacao().setModeloEcu(modeloEcu);
		}
		List<Tag> tags = new ArrayList<>();
		// A log with no tags gets an empty list instead of null.
		if (logArq.getTags() != null)
		{
			tags.addAll(Arrays.asList(logArq.getTags()));
		}
		log.setListaTags(tags);
		log.setAcompanharPonteiro(logArq.isAcompanharPonteiro());
		log.setTipoControle(logArq.getTipoControle());
		log.setControleLargadaHabilitado(logArq.isControleLargadaHabilitado());
		log.setControleLargadaModo(logArq.getControleLargadaModo());
		log.setControleLargada(logArq.getControleLargada());
		log.setControleTracao(logArq.getControleTracao());
		log.setEnderecoArquivo(arq.getAbsolutePath());

		List<DataCanal> lista = new ArrayList<>();
		CanalProvider provider = CanalProvider.getInstance();
		for (LogArquivoCanal arqCanal : logArq.getCanais())
		{
			// Channels whose id is not found in the provider are silently dropped, so the loaded
			// log can hold fewer channels than the file.
			Canal configCanal = provider.procurar(arqCanal.getConfiguracaoCanal().getId(), false);
			if (configCanal != null)
			{
				DataCanal dataCanal = new DataCanal(configCanal, arqCanal.getValores());
				lista.add(dataCanal);
			}
		}
		// The provider's ordering is applied after filtering, so the file's channel order is not
		// kept.
		provider.ordenar(lista);
		log.setListaDados(lista);

		File dirTemp = GerenciadorConfiguracao.getCurrentInstance().getLocalTemp();
		// A failure reading either map is reported to the user and swallowed, leaving that map
		// unset while the rest of the log still loads.
		try
		{
			if (logArq.getMapa() != null && !logArq.getMapa().isEmpty()) {
				// The map text is dumped to a temporary file because GravadorMapaFormato.lerMapa
				// reads from a file; the file is deleted right after parsing.
				File arqMapaTemp = File.createTempFile("log_mapa", ".tmp", dirTemp);
				Files.write(arqMapaTemp.toPath(), logArq.getMapa().getBytes());
				log.setMapa(GravadorMapaFormato.lerMapa(arqMapaTemp));
				if (!arqMapaTemp.delete()) {
					throw new IOException("Erro ao apagar arquivo: " + arqMapaTemp.getAbsolutePath());
				}
			}
		}
		catch (Exception ex)
		{
			TrataErro.tratar(TelaPrincipal.instance.getTela(), "Falha ao ler o Mapa do Momento", ex);
		}
		try
		{
			if (logArq.getMapaPowerGrip() != null && !logArq.getMapaPowerGrip().isEmpty()) {
				File arqMapaPowerGripTemp = File.createTempFile("log_mapa_powergrip", ".tmp", dirTemp);
				Files.write(arqMapaPowerGripTemp.toPath(), logArq.getMapaPowerGrip().getBytes());
				log.setMapaPowerGrip(GravadorMapaFormatoPowerGrip.lerMapa(arqMapaPowerGripTemp));
				if (!arqMapaPowerGripTemp.delete()) {
					throw new IOException("Erro ao apagar arquivo: " + arqMapaPowerGripTemp.getAbsolutePath());
				}
			}
		}
		catch (Exception ex)
		{
			TrataErro.tratar(TelaPrincipal.instance.getTela(), "Falha ao ler o Mapa PowerGrip do Momento", ex);
		}

		log.setResumo(LogConfiguracaoComparer.gerarTextoComparativo(log));
		return log;
	}

	/**
	 * Salva o arquivo
	 *
	 * @param log
	 *            o log
	 * @param arq
	 *            o arquivo
	 * @throws IOException
	 *             erro de IO
	 * @throws NoSuchAlgorithmException
	 *             erro da chave SHA-1
	 */
	public void salvarArquivo(Log log, File arq) throws IOException, NoSuchAlgorithmException
	{
		LogArquivo logArq = new LogArquivo();
		logArq.setVersao("10");
		logArq.setInformacao(log.getInformacao());
		logArq.setTags(log.getListaTags().toArray(new Tag[0]));
		logArq.setAcompanharPonteiro(log.isAcompanharPonteiro());
		logArq.setTipoControle(log.getTipoControle());
		logArq.setControleLargadaHabilitado(log.isControleLargadaHabilitado());
		logArq.setControleLargadaModo(log.getControleLargadaModo());
		logArq.setControleLargada(log.getControleLargada());
		logArq.setControleTracao(log.getControleTracao());
		// The placeholder key must be in place before the first serialization, because lerArquivo
		// recomputes the hash against this same value.
		logArq.setChave(CHAVE_VERSAO_10);

		List<LogArquivoCanal> lista = new ArrayList<>();
		for (DataCanal dataCanal : log.getListaDados())
		{
			LogArquivoCanal arqCanal = new LogArquivoCanal();
			arqCanal.setConfiguracaoCanal(dataCanal.getCanal());
			arqCanal.setValores(dataCanal.getValores());
			lista.add(arqCanal);
		}
		logArq.setCanais(lista);

		// Map write failures are reported and swallowed, so the log is still saved, just without
		// that map.
		File dirTemp = GerenciadorConfiguracao.getCurrentInstance().getLocalTemp();
		try
		{
			if (log.getMapa() != null)
			{
				File arqMapaTemp = File.createTempFile("log_mapa", ".tmp", dirTemp);
				GravadorMapaFormato.gravarMapa(log.getMapa(), arqMapaTemp);
				// The map's file output is read back and stored as a string inside the XML.
				logArq.setMapa(new String(Files.readAllBytes(arqMapaTemp.toPath())));
				if (!arqMapaTemp.delete()) {
					throw new IOException("Erro ao apagar arquivo: " + arqMapaTemp.getAbsolutePath());
				}
			}
		}
		catch (Exception ex)
		{
			TrataErro.tratar(TelaPrincipal.instance.getTela(), "Falha ao gravar o Mapa do Momento", ex);
		}

		try
		{
			if (log.getMapaPowerGrip() != null)
			{
				File arqMapaPowerGripTemp = File.createTempFile("log_mapa_powergrip", ".tmp", dirTemp);
				GravadorMapaFormatoPowerGrip.gravarMapa(log.getMapaPowerGrip(), arqMapaPowerGripTemp);
				logArq.setMapaPowerGrip(new String(Files.readAllBytes(arqMapaPowerGripTemp.toPath())));
				if (!arqMapaPowerGripTemp.delete()) {
					throw new IOException("Erro ao apagar arquivo: " + arqMapaPowerGripTemp.getAbsolutePath());
				}
			}
		}
		catch (Exception ex)
		{
			TrataErro.tratar(TelaPrincipal.instance.getTela(), "Falha ao gravar o Mapa PowerGrip do Momento", ex);
		}

		XStream xstream = new XStream();
		mapearObjetos(xstream);

		// First pass: serialize to memory with the placeholder key, hash that UTF-8 text, and
		// store the hash as the key.
		try (ByteArrayOutputStream chaveStream = new ByteArrayOutputStream())
		{
			try (Writer writer = new BufferedWriter(new OutputStreamWriter(chaveStream, StandardCharsets.UTF_8)))
			{
				xstream.toXML(logArq, writer);
			}
			String chave = GeradorSHA1.getSHA1(new String(chaveStream.toByteArray(), StandardCharsets.UTF_8));
			logArq.setChave(chave);
		}

		// Second pass writes the same object, now carrying the real hash; it must come after the
		// key is set or the file would fail verification on load.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(arq), StandardCharsets.UTF_8)))
		{
			xstream.toXML(logArq, writer);
		}

		// Updates the in-memory log so its summary and path match the file just written.
		log.setResumo(LogConfiguracaoComparer.gerarTextoComparativo(log));
		log.setEnderecoArquivo(arq.getAbsolutePath());
	}

	/**
	 * Mapeia os objetos
	 *
	 * @param xstream
	 *            o objeto XStream
	 */
	private void mapearObjetos(XStream xstream)
	{
		// Default security plus this explicit allow-list limits which classes XStream will rebuild
		// from the XML; a new type stored in the log must be added here or reading fails.
		XStream.setupDefaultSecurity(xstream);
		xstream.allowTypes(new Class[]{ LogArquivo.class, LogArquivoCanal.class, Tag.class, 
				ControleLargadaItem.class, ControleTracaoMarcha.class, ControleTracaoItem.class });

		xstream.alias("log", LogArquivo.class);
		xstream.alias("canal", LogArquivoCanal.class);
		xstream.alias("tag", Tag.class);
		
		xstream.alias("controleLargadaItem", ControleLargadaItem.class);
		xstream.alias("controleTracaoMarcha", ControleTracaoMarcha.class);
		xstream.alias("controleTracaoItem", ControleTracaoItem.class);

		// Short alias for float keeps the many sampled values compact in the file.
		xstream.alias("v", float.class);

		// Formato personalizado das datas
		xstream.registerConverter(new DateConverter("dd-MM-yyyy HH:mm", new String[0]));
	}
}
