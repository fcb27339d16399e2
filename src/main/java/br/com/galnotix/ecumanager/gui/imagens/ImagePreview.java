package br.com.galnotix.ecumanager.gui.imagens;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Acessorio do JFileChooser que mostra uma miniatura da imagem selecionada.
 * <p>
 * A imagem e lida com ImageIO, que tambem le os arquivos BMP aceitos pelo filtro.
 */
public class ImagePreview extends JComponent implements PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static final int LARGURA_MINIATURA = 90;

	private ImageIcon miniatura;

	public ImagePreview(JFileChooser chooser) {
		// A width of 100 leaves 5 pixels on each side of a 90-pixel thumbnail.
		setPreferredSize(new Dimension(100, 50));
		chooser.addPropertyChangeListener(this);
	}

	private void carregarImagem(File arquivo) {
		// Cleared first so a failed read shows nothing rather than the previous image.
		miniatura = null;
		if (arquivo == null || !arquivo.isFile()) {
			return;
		}

		try {
			BufferedImage imagem = ImageIO.read(arquivo);
			if (imagem == null) {
				// Formato que o ImageIO nao conhece
				return;
			}
			if (imagem.getWidth() > LARGURA_MINIATURA) {
				// Width capped at 90, height scaled in proportion, e.g. 180x120 becomes 90x60.
				miniatura = new ImageIcon(imagem.getScaledInstance(LARGURA_MINIATURA, -1, Image.SCALE_DEFAULT));
			} else {
				miniatura = new ImageIcon(imagem);
			}
		} catch (IOException ex) {
			// On a read error the stack trace is printed and no thumbnail is shown.
			ex.printStackTrace();
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop)) {
			// Mudou de pasta: nenhuma imagem selecionada
			miniatura = null;
			repaint();
		} else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
			// The new value is null when the selection is cleared, which carregarImagem accepts.
			carregarImagem((File) e.getNewValue());
			repaint();
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (miniatura != null) {
			// Centraliza a miniatura no componente
			int x = getWidth() / 2 - miniatura.getIconWidth() / 2;
			int y = getHeight() / 2 - miniatura.getIconHeight() / 2;

			// An image taller than the component shows from its top, e.g. 60 high in 50 gives y
			// -5, so 0.
			if (y < 0) {
				y = 0;
			}
			// x never goes below 5, keeping a margin on the left.
			if (x < 5) {
				x = 5;
			}
			miniatura.paintIcon(this, g, x, y);
		}
	}
}
