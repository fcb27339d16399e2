/*
 * Supplies the list of files to attach when one send covers several files.
 */
package br.com.galnotix.ecumanager.gui.principal.email;

import java.io.File;
import java.util.List;

public interface IEmailVariosArquivos {
	List<File> carregarArquivos();
}
