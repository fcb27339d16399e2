/*
 * Plain text document that caps the total length at maxLengthProcesso by truncating inserts, but
 * only while executaProcesso is set. maxLengthInicial keeps the constructor's limit after
 * maxLengthProcesso changes.
 */
package br.com.galnotix.ecumanager.gui.control;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Class para limitação da quantidade de caracteres
 *
 */
public class MaxLengthDocument extends PlainDocument {

	protected int maxLengthProcesso;
	protected final int maxLengthInicial;

	protected boolean executaProcesso;

	public MaxLengthDocument(int maxLength) {
		this.maxLengthProcesso = maxLength;
		this.maxLengthInicial = maxLength;
	}

	public void insertString(int offs, String str, AttributeSet attr)
			throws BadLocationException {
		String conteudo = "";

		// Defaults to false, so the limit is not enforced until this flag is set.
		if (executaProcesso) {
			int tamTextoInControl = getLength();
			if (str == null) {
			} else if ((tamTextoInControl + str.length()) <= maxLengthProcesso) {
			    // tamanho caracteres menor ou igual ao permitido
				conteudo = str;
			} else if (tamTextoInControl < maxLengthProcesso) {
			    // Equals the current length, so the piece kept has maxLengthProcesso minus length
			    // characters; with limit 8, 5 present and 6 inserted, the first 3 are kept.
			    int diferenca = maxLengthProcesso  - (maxLengthProcesso - tamTextoInControl);
				if ((maxLengthProcesso - diferenca) < str.length()) {
				    // limitar o tamanho da string
					conteudo = str.substring(0, maxLengthProcesso - diferenca);
				}
			}
		} else {
			conteudo = str;
		}

		// With the limit active, null input or a full document leaves conteudo empty, so nothing
		// is inserted.
		if (!conteudo.equals(""))
			super.insertString(offs, conteudo, attr);
	}
}
