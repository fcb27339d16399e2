/*
 * Handles exceptions in one place. Each call prints the stack trace, then stops for
 * IgnoreException and unchecked exceptions. Other exceptions are appended to erros.log on a
 * background thread and shown in a modal information dialog on the Swing event thread. An
 * EcuException shows only its own message. Any other exception shows the optional caller message
 * followed by its cause chain.
 */
package br.com.galnotix.ecumanager.erro;

import br.com.galnotix.ecumanager.config.GerenciadorConfiguracao;
import br.com.galnotix.ecumanager.ecu.exception.EcuException;
import br.com.galnotix.ecumanager.ecu.exception.IgnoreException;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class TrataErro {

	/**
	 * True only while one of the dialogs below is open, because showMessageDialog blocks until the
	 * user closes it; the finally resets it even if showing fails.
	 */
	public static boolean EM_ERRO;

	public static void tratar(Exception e) {
		Window w = null;
		// The main window becomes the dialog parent only when it exists and is visible; otherwise
		// the parent is null.
		if (TelaPrincipal.instance != null && TelaPrincipal.instance.getTela() != null && TelaPrincipal.instance.getTela().isVisible()) {
			w = TelaPrincipal.instance.getTela();
		}
		tratar(w, null, e);
	}

	public static void tratar(Window parentComponent, Exception e) {
		tratar(parentComponent, null, e);
	}

	public static void tratar(Window parentComponent, String mensagem, Exception e) {

		e.printStackTrace();

		// This check comes before the RuntimeException test, so an IgnoreException returns before
		// any log write or dialog.
		if (e instanceof IgnoreException) {
			return;
		}

		// RuntimeException não é gravada no log nem exibida ao usuário
		if (!(e instanceof RuntimeException)) {
			gravarLog(e);
		} else {
			return;
		}

		if (e instanceof EcuException) {

			// Mensagens da ECU são exibidas diretamente ao usuário.
			SwingUtilities.invokeLater(() -> {

				try {
					EM_ERRO = true;
					JOptionPane.showMessageDialog(parentComponent, e.getMessage(), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
				} finally {
					EM_ERRO = false;
				}

			});

			return;
		} else {

			// Demais exceptions são mostradas ao usuário com a cadeia de causas

			StringBuilder msg = new StringBuilder();
			if (mensagem != null) {
				msg.append(mensagem).append('\n').append('\n').append(R.get("telaerro.msggeradasistema")).append('\n');
			}

			// At most six lines are listed: an exception with two causes gives three lines, while
			// a chain of ten stops after the sixth.
			int i = 0;
			Throwable err = e;
			do {
				msg.append(String.format("%s - %s\n", err.getClass().getSimpleName(), err.getMessage()));
				err = err.getCause();
				i++;
			} while (err != null && i < 6);

			// Mostra mensagem ao usuário (na Swing event dispatch thread)
			SwingUtilities.invokeLater(() -> {
				try {
					EM_ERRO = true;
					JOptionPane.showMessageDialog(parentComponent, msg.toString(), R.get("msg.atencao"), JOptionPane.INFORMATION_MESSAGE);
				} finally {
					EM_ERRO = false;
				}

			});

			return;
		}

	}

	/**
	 * Returns at once. A new thread creates the local config folder if it is missing, then appends
	 * a blank-line-separated timestamp and the stack trace to erros.log there. Any IOException,
	 * including a failed folder creation, is only printed.
	 */
	public static void gravarLog(Exception e) {
		Thread t = new Thread(() -> {
			PrintWriter out = null;
			try {
				File dir = GerenciadorConfiguracao.getCurrentInstance().getLocalConfig();
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						throw new IOException(String.format(R.get("telaerro.errocriarpasta"), dir.getAbsolutePath()));
					}
				}
				out = new PrintWriter(new FileWriter(new File(dir, "erros.log"), true));

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				out.append("\n\n").append(sdf.format(new Date())).append("\n");

				e.printStackTrace(out);

			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		});
		t.start();
	}

}
