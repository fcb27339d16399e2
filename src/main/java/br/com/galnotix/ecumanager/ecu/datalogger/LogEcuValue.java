/*
 * One run of equal channel ids in a log sample: the channel id, its bytes per sample, and the data
 * bytes that LogEcu.processarValores appends in sample order.
 */
package br.com.galnotix.ecumanager.ecu.datalogger;

import java.util.ArrayList;
import java.util.List;

public class LogEcuValue {

	private int canalId;
	private int qtdBytes;

	private List<Byte> rawBytes;

	/**
	 * Starts with an empty list so processarValores can append directly.
	 */
	public LogEcuValue() {
		rawBytes = new ArrayList<>();
	}

	public int getCanalId() {
		return canalId;
	}

	public void setCanalId(int canalId) {
		this.canalId = canalId;
	}

	public int getQtdBytes() {
		return qtdBytes;
	}

	public void setQtdBytes(int qtdBytes) {
		this.qtdBytes = qtdBytes;
	}

	public List<Byte> getRawBytes() {
		return rawBytes;
	}

	public void setRawBytes(List<Byte> rawBytes) {
		this.rawBytes = rawBytes;
	}

}
