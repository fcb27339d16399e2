/*
 * Downloads one file over HTTP on a SwingWorker background thread and saves it under a given
 * directory, reporting the percentage done through setProgress. doInBackground opens the
 * connection with HTTPDownloadUtil and passes the served file name and length to the
 * informarDadosDownlaod hook. It then checks that name, copies the stream to disk in 4096-byte
 * chunks, and keeps any failure in erro. done() then passes the cancel flag and that error to
 * processoFinalizado; both hooks are empty here, so a subclass overrides them to react.
 */
package br.com.galnotix.ecumanager.config.versao.download;

import br.com.galnotix.ecumanager.erro.TrataErro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.SwingWorker;

public class VersaoDownloadTask extends SwingWorker<Void, Void> {
	
	/**
	 * Constantes de classe
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Atributos de classe
	 */
	private String downloadURL;
	/**
	 * Stays null until the served file name passes validarNomeArquivo, so getArquivoDownload
	 * returns null before that point.
	 */
	private File arquivoDownload;
	private File dirSave;
	/**
	 * Last percentage sent, so setProgress is only called when the whole-number percentage
	 * changes.
	 */
	private int progresso;
	/**
	 * Stays null on success and on cancellation; read by done() after the worker finishes.
	 */
	private Exception erro = null;
	
	
	/**
	 * Construtor de classe
	 * 
	 * @param downloadURL
	 * @param dirSalve
	 */
	public VersaoDownloadTask(String downloadURL, File dirSalve) {
		this.downloadURL = downloadURL;
		this.dirSave = dirSalve;
	}
	
	
	/**
	 * Executa a operação em processamento paralelo;
	 * 
	 * @return
	 */
	@Override
	protected Void doInBackground() throws Exception {
		try {
			HTTPDownloadUtil util = new HTTPDownloadUtil();
			util.downloadFile( this.downloadURL );
			this.informarDadosDownlaod( util.getFileName(), util.getContentLength() );
	        
	        // A name such as "sub/a.bin" makes validarNomeArquivo throw an IOException, which goes
	        // to the catch below before any file is created.
	        this.arquivoDownload = new File(this.dirSave, this.validarNomeArquivo(util.getFileName()));
	        InputStream inputStream = util.getInputStream();
	        FileOutputStream outputStream = new FileOutputStream(this.arquivoDownload);
	        
	        int bytesRead = -1;
	        byte[] buffer = new byte[BUFFER_SIZE];
	        long totalBytesRead = 0;
	        long fileSize = util.getContentLength();
	        int percentCompleted;
	        while ((bytesRead = inputStream.read(buffer)) != -1 && !this.isCancelled()) {
	            outputStream.write(buffer, 0, bytesRead);
	            totalBytesRead += bytesRead;
	            // For example, 2048 bytes read of 8192 gives 2048*100/8192 = 25.
	            percentCompleted = (int) (totalBytesRead * 100 / fileSize);
	            
	            // setProgress rejects values outside 0..100, so the percentage is clamped before
	            // it is sent.
	            if (percentCompleted < 0) {
	            	percentCompleted = 0;
	            }
	            if (percentCompleted > 100) {
	            	percentCompleted = 100;
	            }
	            
	            if ( (this.progresso != percentCompleted) ) {
	            	this.progresso = percentCompleted;
	            	this.setProgress(percentCompleted);
	            }
	        }
	
	        // close streams
	        outputStream.close();
	        util.disconnect();
		} catch (Exception ex) {
			// Failures after a cancel are not recorded, so done() reports the cancel with a null
			// error.
			if (!this.isCancelled()) {
				this.erro = ex;
				ex.printStackTrace();
				TrataErro.gravarLog( ex );
				this.setProgress(0);
			}
		}
		
        return null;
	}
	
	
	/*
	 * Garante que o nome informado seja apenas o nome de um arquivo, sem diretórios
	 */
	private String validarNomeArquivo(String nomeArquivo) throws IOException {
		// "sub/a.bin" fails because File.getName() returns "a.bin", which differs from the input.
		if ( (nomeArquivo == null) || nomeArquivo.isEmpty() || nomeArquivo.equals(".") || nomeArquivo.equals("..")
				|| !new File(nomeArquivo).getName().equals(nomeArquivo) ) {
			throw new IOException( "Nome de arquivo inválido: " + nomeArquivo );
		}
		return nomeArquivo;
	}
	
	
	/**
	 * Executado assim que a tarefa terminar
	 */
	@Override
	protected void done() {
        // SwingWorker runs done() on the event dispatch thread after doInBackground returns or the
        // task is cancelled.
        this.processoFinalizado( this.isCancelled(), this.erro );
    }
	
	
	/**
	 * Informa que o download foi finalizado
	 */
	public void processoFinalizado(boolean cancelado, Exception erro) {
    }
	
	/**
	 * Informe que a processamento/downlaod do arquivo foi iniciado
	 * 
	 * @param nomeArquivo
	 * @param tamanhoBytes
	 */
	public void informarDadosDownlaod(String nomeArquivo, int tamanhoBytes) {
	}


	public File getArquivoDownload() {
		return this.arquivoDownload;
	}
	
}
