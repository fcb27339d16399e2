/*
 * Shows the ECU odometer's total, partial and alert distances and lets the user change them, only
 * while the ECU is in real-time mode. Once the panel is loaded, a background thread polls the ECU
 * about every 800 ms while the panel is displayable. It refreshes the labels on the Swing event
 * thread and switches between an info notice and the data panel by mode. Checkboxes and buttons
 * defer to handlers through invokeLater; these send changes straight to the ECU through
 * ComunicadorEcu, and the labels show the new values only on the next poll. Closing the panel
 * stops the polling loop.
 */
package br.com.galnotix.ecumanager.gui.principal.opcaopanel.laranja;

import br.com.galnotix.ecumanager.ecu.ComunicadorEcu;
import br.com.galnotix.ecumanager.ecu.EcuOdometro;
import br.com.galnotix.ecumanager.erro.TrataErro;
import br.com.galnotix.ecumanager.gui.control.CheckCampo;
import br.com.galnotix.ecumanager.gui.principal.ItemOpcaoCor;
import br.com.galnotix.ecumanager.gui.principal.TelaPrincipal;
import br.com.galnotix.ecumanager.gui.principal.odometro.TelaOdometroEdicao;
import br.com.galnotix.ecumanager.gui.principal.opcaopanel.PanelOpcao;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class OpcaoFuncEsp_Odometro extends PanelOpcao {

	private CheckCampo chkOdometro_Habilitado;
	private JLabel lblTotal;
	private JLabel lblParcial;
	private CheckCampo chkOdometro_AlertaHabilitado;
	private JLabel lblAlertaKm;
	private JLabel lblAlertaKmAntes;
	private JPanel panelAvisoTempoReal;
	private JPanel panelDados;

	private JButton botaoResetar;
	private JButton botaoConfigurarTotal;
	private JButton botaoConfigurarAlertaKm;
	private JButton botaoConfigurarAlertaKmAntes;

	/**
	 * Last values read from the ECU; the edit dialogs start from them, and alert sends resend
	 * whichever one is not being edited.
	 */
	private double total;
	private double parcial;
	private double alertaKm;
	private double alertaKmAntes;

	/**
	 * Loop flag of the polling thread; it also keeps iniciarMonitoramento from starting a second
	 * thread while one is running.
	 */
	private boolean monitorar;

	public OpcaoFuncEsp_Odometro() {
		super(R.get("op.laranja.odometro.caminho"), R.get("op.laranja.odometro.title"), ItemOpcaoCor.LARANJA);
	}

	@Override
	protected JPanel criarPanelConteudo() {
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:400dlu"));
		builder.append(criarPanelAvisoTempoReal());
		builder.append(criarPanelDados());

		builder.border(Borders.DIALOG);
		setTotal(0);
		setParcial(0);
		return builder.getPanel();
	}

	private JPanel criarPanelAvisoTempoReal() {
		ImageIcon img = new ImageIcon(getClass().getResource("/images/info.png"));
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("pref, 4dlu, pref"));
		builder.append(new JLabel(img));
		builder.appendTitle(R.get("op.laranja.odometro.msgsomentetemporeal"));

		JPanel panel = builder.getPanel();
		// Both panels start hidden; tratarPanels shows one of them according to the mode.
		panel.setVisible(false);
		panelAvisoTempoReal = panel;
		return panel;
	}

	private JPanel criarPanelDados() {
		DefaultFormBuilder builder = new DefaultFormBuilder(
				new FormLayout("right:pref, 4dlu, fill:60dlu, 4dlu, pref, 8dlu, pref"));
		// The empty label keeps the checkbox out of the label column, and it spans the remaining
		// five columns.
		builder.append("", criarCheckOdometro_Habilitado(), 5);
		builder.append(R.get("op.laranja.odometro.total"), criarLabelTotal(), new JLabel("km"),
				criarBotaoConfigurarTotal());
		builder.append(R.get("op.laranja.odometro.parcial"), criarLabelParcial(), new JLabel("km"),
				criarBotaResetarParcial());

		builder.appendSeparator(R.get("op.laranja.odometro.sep.avisar"));

		builder.append("", criarCheckOdometro_AlertaHabilitado(), 5);
		builder.append(R.get("op.laranja.odometro.em"), criarLabelAlertaKm(), new JLabel("km"),
				criarBotaoConfigurarAlertaKm());
		builder.append(R.get("op.laranja.odometro.avisarantes"), criarLabelAlertaKmAntes(), new JLabel("km"),
				criarBotaoConfigurarAlertaKmAntes());

		setTotal(0);
		setParcial(0);
		setAlertaKm(0);
		setAlertaKmAntes(0);

		JPanel panel = builder.getPanel();
		panel.setVisible(false);
		panelDados = panel;
		return panel;
	}

	private CheckCampo criarCheckOdometro_Habilitado() {
		CheckCampo chk = new CheckCampo();
		chk.setText(R.get("op.laranja.odometro.ativado"));
		// Each toggle sends the enabled state to the ECU at once through ligarDesligar.
		chk.addActionListener(e -> SwingUtilities.invokeLater(this::ligarDesligar));

		chkOdometro_Habilitado = chk;
		return chk;
	}

	private JLabel criarLabelTotal() {
		JLabel lbl = new JLabel();
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		lbl.setHorizontalAlignment(JLabel.RIGHT);

		lblTotal = lbl;
		return lbl;
	}

	private JLabel criarLabelParcial() {
		JLabel lbl = new JLabel();
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		lbl.setHorizontalAlignment(JLabel.RIGHT);

		lblParcial = lbl;
		return lbl;
	}

	private CheckCampo criarCheckOdometro_AlertaHabilitado() {
		CheckCampo chk = new CheckCampo();
		chk.setText(R.get("op.laranja.odometro.ativado"));
		// Each toggle resends the whole alert setup together with the last polled km values.
		chk.addActionListener(e -> SwingUtilities.invokeLater(this::enviarConfigAlertaOdometro));

		chkOdometro_AlertaHabilitado = chk;
		return chk;
	}

	private JLabel criarLabelAlertaKm() {
		JLabel lbl = new JLabel();
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		lbl.setHorizontalAlignment(JLabel.RIGHT);

		lblAlertaKm = lbl;
		return lbl;
	}

	private JLabel criarLabelAlertaKmAntes() {
		JLabel lbl = new JLabel();
		Font f = lbl.getFont();
		lbl.setFont(f.deriveFont(Font.BOLD));
		lbl.setHorizontalAlignment(JLabel.RIGHT);

		lblAlertaKmAntes = lbl;
		return lbl;
	}

	private JButton criarBotaoConfigurarTotal() {
		JButton botao = new JButton(R.get("op.laranja.odometro.configurar"));
		botao.setFocusable(false);
		botao.addActionListener(e -> {
			SwingUtilities.invokeLater(this::configurarTotal);
		});

		botaoConfigurarTotal = botao;
		return botao;
	}

	private JButton criarBotaResetarParcial() {
		JButton botao = new JButton(R.get("op.laranja.odometro.resetarparcial"));
		botao.setMnemonic(R.getChar("op.laranja.odometro.resetarparcial_key"));

		botao.setFocusable(false);
		botao.addActionListener(e -> {
			SwingUtilities.invokeLater(this::resetarParcial);
		});

		botaoResetar = botao;
		return botao;
	}

	private JButton criarBotaoConfigurarAlertaKm() {
		JButton botao = new JButton(R.get("op.laranja.odometro.configurar"));
		botao.setFocusable(false);
		botao.addActionListener(e -> {
			SwingUtilities.invokeLater(this::configurarAletaKm);
		});

		botaoConfigurarAlertaKm = botao;
		return botao;
	}

	private JButton criarBotaoConfigurarAlertaKmAntes() {
		JButton botao = new JButton(R.get("op.laranja.odometro.configurar"));
		botao.setFocusable(false);
		botao.addActionListener(e -> {
			SwingUtilities.invokeLater(this::configurarAletaKmAntes);
		});

		botaoConfigurarAlertaKmAntes = botao;
		return botao;
	}

	private void setTotal(double total) {
		this.total = total;
		// The value is scaled to tenths and cast to int, so digits past the first decimal are
		// dropped, not rounded: 12345.67 gives v 123456, shown as 012.345,6. Totals of one million
		// km or more make the high part longer than three digits.
		int v = (int) (total * 10);

		lblTotal.setText(String.format("%03d.%03d,%d", // Parte alta, parte baixa, decimal
				(v / 10 / 1000), // Parte alta
				(v / 10 % 1000), // Parte baixa
				v % 10)); // Decimal
	}

	private void setParcial(double parcial) {
		this.parcial = parcial;
		// Same tenths truncation without thousands grouping: 87.25 gives 872, shown as 87,2.
		int v = (int) (parcial * 10);

		lblParcial.setText(String.format("%d,%d", // Inteiro, decimal
				(v / 10), // inteiro
				v % 10)); // decimal
	}

	private void setStatus(boolean ativado) {
		// Records the state read from the ECU as the checkbox's initial value and also selects it.
		chkOdometro_Habilitado.setValorInicial(ativado);
		chkOdometro_Habilitado.setSelected(ativado);
	}

	private void setStatusAlerta(boolean ativado) {
		chkOdometro_AlertaHabilitado.setValorInicial(ativado);
		chkOdometro_AlertaHabilitado.setSelected(ativado);
	}

	private void setAlertaKm(double alertaKm) {
		this.alertaKm = alertaKm;
		int v = (int) (alertaKm * 10);

		lblAlertaKm.setText(String.format("%03d.%03d,%d", // Parte alta, parte baixa, decimal
				(v / 10 / 1000), // Parte alta
				(v / 10 % 1000), // Parte baixa
				v % 10)); // Decimal
	}

	private void setAlertaKmAntes(double alertaKmAntes) {
		this.alertaKmAntes = alertaKmAntes;
		int v = (int) (alertaKmAntes * 10);

		lblAlertaKmAntes.setText(String.format("%d,%d", // Inteiro, decimal
				(v / 10), // inteiro
				v % 10)); // decimal
	}

	private void ligarDesligar() {
		try {
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			// Sends the checkbox state after the click; a failure goes to TrataErro and the
			// checkbox stays as clicked.
			comunicadorEcu.setarOdometroHabitar(chkOdometro_Habilitado.isSelected());
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		}
	}

	// ----------------------------//
	// Tratamento dos botões
	// ----------------------------//

	private void configurarTotal() {
		try {
			// The button is disabled while the dialog is open and re-enabled in finally, so an
			// error still restores it.
			botaoConfigurarTotal.setEnabled(false);

			// The dialog starts from the last polled total, and the new value is sent only when
			// abrir returns true.
			TelaOdometroEdicao tela = new TelaOdometroEdicao(TelaPrincipal.instance.getTela(), total,
					TelaOdometroEdicao.TipoEdicao.TOTAL, 0);
			if (tela.abrir()) {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				comunicadorEcu.setarOdometroTotal(tela.getValor());
			}
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		} finally {
			botaoConfigurarTotal.setEnabled(true);
		}
	}

	private void resetarParcial() {
		try {
			botaoResetar.setEnabled(false);
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			comunicadorEcu.resetarOdometro();
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		} finally {
			botaoResetar.setEnabled(true);
		}
	}

	private void configurarAletaKm() {
		try {
			botaoConfigurarAlertaKm.setEnabled(false);

			// Unlike the other two dialogs, which pass 0, this one gets the current total as its
			// last argument.
			TelaOdometroEdicao tela = new TelaOdometroEdicao(TelaPrincipal.instance.getTela(), alertaKm,
					TelaOdometroEdicao.TipoEdicao.ALERTA_KM, total);
			if (tela.abrir()) {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// The ECU call takes all three alert settings, so the enabled flag comes from the
				// checkbox and the "before" distance is resent from the last poll.
				comunicadorEcu.setarOdometroAlerta(chkOdometro_AlertaHabilitado.isSelected(), tela.getValor(),
						alertaKmAntes);
			}
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		} finally {
			botaoConfigurarAlertaKm.setEnabled(true);
		}
	}

	private void configurarAletaKmAntes() {
		try {
			botaoConfigurarAlertaKmAntes.setEnabled(false);

			TelaOdometroEdicao tela = new TelaOdometroEdicao(TelaPrincipal.instance.getTela(), alertaKmAntes,
					TelaOdometroEdicao.TipoEdicao.ALERTA_KM_ANTES, 0);
			if (tela.abrir()) {
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
				// Mirror of configurarAletaKm: the alert km is resent from the last poll together
				// with the new "before" distance.
				comunicadorEcu.setarOdometroAlerta(chkOdometro_AlertaHabilitado.isSelected(), alertaKm, tela.getValor());
			}
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		} finally {
			botaoConfigurarAlertaKmAntes.setEnabled(true);
		}
	}

	private void enviarConfigAlertaOdometro() {
		try {
			ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();
			comunicadorEcu.setarOdometroAlerta(chkOdometro_AlertaHabilitado.isSelected(), alertaKm, alertaKmAntes);
		} catch (Exception ex) {
			TrataErro.tratar(ex);
		}
	}

	private void tratarPanels() {
		// The mode is read on the calling thread, often the polling thread, and only the
		// visibility change runs on the event thread; exactly one of the two panels ends up
		// visible.
		boolean modoTempoReal = TelaPrincipal.instance.isModoTempoReal();

		SwingUtilities.invokeLater(() -> {
			panelAvisoTempoReal.setVisible(!modoTempoReal);
			panelDados.setVisible(modoTempoReal);
		});
	}

	private void iniciarMonitoramento() {
		if (!monitorar) {
			monitorar = true;

			// The communicator is fetched once, so this thread keeps using the instance that was
			// current when it started.
			new Thread(() -> {
				boolean setouHabilitado = false;
				ComunicadorEcu comunicadorEcu = ComunicadorEcu.getCurrentInstance();

				while (monitorar) {
					try {
						// While the panel is not displayable nothing is read, but the loop keeps
						// sleeping and checking again.
						if (getPanel().isDisplayable()) {
							// The ECU is read only in real-time mode when it is not busy;
							// otherwise only the panel visibility is updated.
							boolean modoTempoReal = comunicadorEcu.isModoTempoReal();

							// Carrega parametros ao entrar em tempo real
							if (modoTempoReal && !comunicadorEcu.isEcuOcupada()) {
								tratarPanels();
								// Lê as informações do odômetro
								EcuOdometro retorno = comunicadorEcu.checkOdometro();

								// Primeira execução coloca as informações dos CheckBox
								if (!setouHabilitado) {
									// Checkbox states come only from this thread's first read, so
									// later polls do not overwrite the user's toggles.
									setouHabilitado = true;

									SwingUtilities.invokeLater(() -> {
										setStatus(retorno.isHabilitado());
										setStatusAlerta(retorno.isAlertaHabilitado());
									});
								}

								// Atualiza os valores do odômetro
								SwingUtilities.invokeLater(() -> {
									// Every poll overwrites all four values; this is how edits
									// sent from the buttons become visible.
									setTotal(retorno.getTotal());
									setParcial(retorno.getParcial());
									setAlertaKm(retorno.getAlertaKm());
									setAlertaKmAntes(retorno.getAlertaKmAntes());
								});
							} else {
								tratarPanels();
							}
						}

						Thread.sleep(800);
					} catch (Exception e) {
						// Any exception in the loop is printed, and the loop waits 1500 ms before
						// trying again; it ends only when monitorar becomes false.
						e.printStackTrace();
						try {
							Thread.sleep(1500);
						} catch (InterruptedException e1) {
						}
					}
				}
			}).start();
		}
	}

	@Override
	public void eventoCarregar() {
		// Shows the right panel at once, before the first poll.
		tratarPanels();
		iniciarMonitoramento();
	}

	@Override
	public void eventoFechar() {
		// The loop ends at its next check, once the current pass and its sleep have finished.
		monitorar = false;
	}

}
