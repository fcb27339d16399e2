package br.com.galnotix.ecumanager.gui.monitoramento.data;

import br.com.galnotix.ecumanager.data.enuns.MonitoramentoComandoEnum;
import br.com.galnotix.ecumanager.datalogger.converter.IDataloggerConverter;

/**
 * Where one monitoring channel sits: the command whose packet carries it, its byte offset in the
 * 60-byte payload, its size in bytes and the converter that turns those bytes into a reading.
 */
public class DescricaoItemMonitor {

	private MonitoramentoEnum canalId;
	private MonitoramentoComandoEnum comando;
	private int tamanho;
	/**
	 * posicao 44 with tamanho 4 covers data bytes 44 to 47, which are packet bytes 48 to 51.
	 */
	private int posicao;
	/**
	 * May be null; then the size alone picks an Int8, 16, 24 or 32 reading.
	 */
	private IDataloggerConverter converter;

	public MonitoramentoEnum getCanalId() {
		return canalId;
	}

	public void setCanalId(MonitoramentoEnum canalId) {
		this.canalId = canalId;
	}

	public MonitoramentoComandoEnum getComando() {
		return comando;
	}

	public void setComando(MonitoramentoComandoEnum comando) {
		this.comando = comando;
	}

	public int getTamanho() {
		return tamanho;
	}

	public void setTamanho(int tamanho) {
		this.tamanho = tamanho;
	}

	public int getPosicao() {
		return posicao;
	}

	public void setPosicao(int posicao) {
		this.posicao = posicao;
	}

	public IDataloggerConverter getConverter() {
		return converter;
	}

	public void setConverter(IDataloggerConverter converter) {
		this.converter = converter;
	}
}
