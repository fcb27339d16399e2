/*
 * Holds one log's header values and its raw bytes, and splits those bytes into per-channel
 * LogEcuValue entries. The first qtdBytesPorAmostra raw bytes name, per byte position of a sample,
 * the channel that byte belongs to; the rest are sample data.
 */
package br.com.galnotix.ecumanager.ecu.datalogger;

import java.util.ArrayList;
import java.util.List;

public class LogEcu {

	private int numLog;
	private int frequencia;
	private int qtdBytesPorAmostra;
	private int qtdAmostras;
	private int numeroCanais;
	private int numFisico;
	private List<LogEcuValue> valores;
	private List<Byte> conteudoRaw;

	/**
	 * Rebuilds valores on every call. If conteudoRaw is shorter than qtdBytesPorAmostra, or data
	 * bytes exist while qtdBytesPorAmostra is 0, the list lookups throw IndexOutOfBoundsException.
	 */
	public void processarValores() {
		valores = new ArrayList<>();

		LogEcuValue faixaCanal = null;

		// lendo opcoes dos canais
		for (int i = 0; i < qtdBytesPorAmostra; i++) {
			int canalId = conteudoRaw.get(i) & 0xFF;

			// Only adjacent equal ids merge: header 5,5,7 gives channel 5 with 2 bytes and channel
			// 7 with 1, while 5,7,5 gives three entries.
			if (faixaCanal != null && faixaCanal.getCanalId() == canalId) {
				faixaCanal.setQtdBytes(faixaCanal.getQtdBytes() + 1);
			} else {
				faixaCanal = new LogEcuValue();
				faixaCanal.setCanalId(canalId);
				faixaCanal.setQtdBytes(1);

				valores.add(faixaCanal);
			}
		}

		// lendo conteudo
		int qtdBytesConteudo = conteudoRaw.size();
		int qtdCanais = valores.size();
		int canalCorrente = 0, byteCorrente = 1;

		// Data bytes are dealt out in channel order and then wrap back to the first channel: with
		// header 5,5,7 and data a,b,c,d,e,f, channel 5 gets a,b,d,e and channel 7 gets c,f.
		for (int i = qtdBytesPorAmostra; i < qtdBytesConteudo; i++) {
			valores.get(canalCorrente).getRawBytes().add(conteudoRaw.get(i));

			// byteCorrente counts from 1, so the channel advances once it has taken qtdBytes bytes
			// of the current sample.
			if (++byteCorrente > valores.get(canalCorrente).getQtdBytes()) {
				byteCorrente = 1;
				if (++canalCorrente >= qtdCanais) {
					canalCorrente = 0;
				}
			}
		}
	}

	public int getNumLog() {
		return numLog;
	}

	public void setNumLog(int numLog) {
		this.numLog = numLog;
	}

	public int getFrequencia() {
		return frequencia;
	}

	public void setFrequencia(int frequencia) {
		this.frequencia = frequencia;
	}

	public int getQtdBytesPorAmostra() {
		return qtdBytesPorAmostra;
	}

	public void setQtdBytesPorAmostra(int qtdBytesPorAmostra) {
		this.qtdBytesPorAmostra = qtdBytesPorAmostra;
	}

	public int getQtdAmostras() {
		return qtdAmostras;
	}

	public void setQtdAmostras(int qtdAmostras) {
		this.qtdAmostras = qtdAmostras;
	}

	public int getNumeroCanais() {
		return numeroCanais;
	}

	public void setNumeroCanais(int numeroCanais) {
		this.numeroCanais = numeroCanais;
	}

	public int getNumFisico() {
		return numFisico;
	}

	public void setNumFisico(int numFisico) {
		this.numFisico = numFisico;
	}

	public List<LogEcuValue> getValores() {
		return valores;
	}

	public void setValores(List<LogEcuValue> valores) {
		this.valores = valores;
	}

	public List<Byte> getConteudoRaw() {
		return conteudoRaw;
	}

	public void setConteudoRaw(List<Byte> conteudoRaw) {
		this.conteudoRaw = conteudoRaw;
	}

}
