package br.com.galnotix.ecumanager.gui.principal.email.config;

/**
 * Nomes e e-mails do remetente e do destinatario usados no ultimo envio de conteudo por e-mail.
 * <p>
 * Gravado em xml com o xstream (alias "dadosEmail").
 */
public class DadosEnviarPorEmail {

	/**
	 * XStream reads and writes each field under its own name, so renaming a field changes the xml
	 * and stops files already saved from loading into it. Unset fields stay null.
	 */
	private String nomeRemetente;
	private String emailRemetente;
	private String nomeDestinatario;
	private String emailDestinatario;

	public DadosEnviarPorEmail() {
	}

	public String getNomeRemetente() {
		return nomeRemetente;
	}

	public void setNomeRemetente(String nomeRemetente) {
		this.nomeRemetente = nomeRemetente;
	}

	public String getEmailRemetente() {
		return emailRemetente;
	}

	public void setEmailRemetente(String emailRemetente) {
		this.emailRemetente = emailRemetente;
	}

	public String getNomeDestinatario() {
		return nomeDestinatario;
	}

	public void setNomeDestinatario(String nomeDestinatario) {
		this.nomeDestinatario = nomeDestinatario;
	}

	public String getEmailDestinatario() {
		return emailDestinatario;
	}

	public void setEmailDestinatario(String emailDestinatario) {
		this.emailDestinatario = emailDestinatario;
	}
}
