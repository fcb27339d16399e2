/*
 * Backs a Swing table of CAN network devices: each row is one DispositivoRedeCan held in a list,
 * and each column is the enum constant whose ordinal equals the column index. getValueAt reads
 * display values from the device. For the ATUALIZADO column it picks a confirm or cancel icon by
 * comparing the current and available software versions. Rows are appended, refreshed or cleared
 * through methods that fire the matching table events, so a listening JTable repaints only what
 * changed. localizar looks a device up by module id and the two serial-number bytes.
 */
package br.com.galnotix.ecumanager.gui.principal.redecan;

import br.com.galnotix.ecumanager.ecu.DispositivoRedeCan;
import br.com.galnotix.ecumanager.internacionalizacao.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class DispositivoRedeCanTableModel extends AbstractTableModel {

    /**
     * Row storage: the row index equals the list index, and rows keep insertion order because
     * adicionarDispositivo only appends.
     */
    private List<DispositivoRedeCan> dispositivos = new ArrayList<>();

    /**
     * Both icons are loaded once per model from the classpath, and getValueAt returns these same
     * instances for every row.
     */
    private ImageIcon iconAtualizdo = new ImageIcon(getClass().getResource("/images/botao/confirmar.png"));
    private ImageIcon iconNaoAtualizdo = new ImageIcon(getClass().getResource("/images/botao/cancelar.png"));

    @Override
    public int getRowCount() {
        return dispositivos.size();
    }

    @Override
    public int getColumnCount() {
        // The column count follows the enum, so a new constant adds a column; the switches below
        // fall back to their defaults unless they get a matching case.
        return DispositivoRedeCanTableEnum.values().length;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {

        // An out-of-range columnIndex throws ArrayIndexOutOfBoundsException from values(). Only
        // BOTAO cells can reach a cell editor.
        DispositivoRedeCanTableEnum columnEnum = DispositivoRedeCanTableEnum.values()[columnIndex];

        return (columnEnum == DispositivoRedeCanTableEnum.BOTAO);
    }

    @Override
    public String getColumnName(int column) {

        DispositivoRedeCanTableEnum columnEnum = DispositivoRedeCanTableEnum.values()[column];

        String columnName;

        switch (columnEnum) {

            case IMAGEM:
                // The image column has no header text.
                columnName = "";
                break;

            case NOME_PRODUTO:
                columnName = R.get("telaupdatecan.produto");
                break;

            case NUMERO_SERIE:
                columnName = R.get("telaupdatecan.numserie");
                break;

            case VERSAO_SOFTWARE:
                columnName = R.get("telaupdatecan.versaoatual");
                break;

            case VERSAO_DISPONIVEL:
                columnName = R.get("telaupdatecan.versaodisponivel");
                break;

            case ATUALIZADO:
                columnName = R.get("telaupdatecan.atualizado");
                break;

            case BOOTLOADER:
                columnName = R.get("telaupdatecan.bootloader");
                break;

            // BOTAO lands here, so the button column also has an empty header.
            default:
                columnName = "";
        }

        return columnName;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        DispositivoRedeCanTableEnum columnEnum = DispositivoRedeCanTableEnum.values()[columnIndex];

        Class<?> clazz;

        switch (columnEnum) {
            // Declaring ImageIcon lets JTable's default icon renderer draw the image instead of
            // its text.
            case IMAGEM:
                clazz = ImageIcon.class;
                break;

            case NOME_PRODUTO:
                clazz = String.class;
                break;

            case NUMERO_SERIE:
                clazz = String.class;
                break;

            case VERSAO_SOFTWARE:
                clazz = String.class;
                break;

            case VERSAO_DISPONIVEL:
                clazz = String.class;
                break;

            case ATUALIZADO:
                clazz = ImageIcon.class;
                break;

            case BOOTLOADER:
                clazz = String.class;
                break;

            case BOTAO:
                clazz = String.class;
                break;

            default:
                clazz = String.class;
        }

        return clazz;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // rowIndex must lie within the list, or get throws IndexOutOfBoundsException.
        DispositivoRedeCan dispositivo = dispositivos.get(rowIndex);

        DispositivoRedeCanTableEnum columnEnum = DispositivoRedeCanTableEnum.values()[columnIndex];

        Object retorno;

        switch (columnEnum) {
            case IMAGEM:
                retorno = dispositivo.getModuloCan().getImagem();
                break;

            case NOME_PRODUTO:
                retorno = dispositivo.getModuloCan().getNome();
                break;

            case NUMERO_SERIE:
                retorno = dispositivo.getNumeroSerieFormatado();
                break;

            case VERSAO_SOFTWARE:
                retorno = dispositivo.getVersaoSoftwareFormatado();
                break;

            case VERSAO_DISPONIVEL:
                retorno = dispositivo.getVersaoDisponivelFormatado();
                break;

            case ATUALIZADO:
                // Only a strictly lower installed version counts as outdated. For example,
                // installed 3 with 4 available gives the cancel icon, while 4 with 4 gives the
                // confirm icon.
                if (dispositivo.getVersaoSofware() < dispositivo.getVersaoDisponivel()) {
                    retorno = iconNaoAtualizdo;

                } else {
                    retorno = iconAtualizdo;
                }
                break;

            case BOOTLOADER:
                // Only the char 'S' shows the yes text; any other value shows no.
                retorno = (dispositivo.getBootloader() == 'S') ? R.get("telaupdatecan.sim")
                        : R.get("telaupdatecan.nao");
                break;

            case BOTAO:
                // Every row shows the same button label.
                retorno = R.get("telaupdatecan.botaoatualizar");
                break;

            default:
                retorno = "";
        }

        return retorno;
    }

    public void removerTodos() {
        this.dispositivos.clear();
        // A single data-changed event makes listeners drop every row at once.
        super.fireTableDataChanged();
    }

    public void adicionarDispositivo(DispositivoRedeCan dispositivo) {

        this.dispositivos.add(dispositivo);

        // The new device is always the last row. For example, with 2 rows before the add,
        // lastIndex is 2 and only row 2 is reported as inserted.
        int lastIndex = this.dispositivos.size() - 1;

        super.fireTableRowsInserted(lastIndex, lastIndex);
    }

    public void atualizarOuAdicionarDispositivo(DispositivoRedeCan dispositivo) {
        // indexOf matches through DispositivoRedeCan.equals. On a match the passed object is not
        // stored, so the row is repainted from the object already in the list.
        int index = this.dispositivos.indexOf(dispositivo);

        if (index == -1) {
            this.adicionarDispositivo(dispositivo);

        } else {
            super.fireTableRowsUpdated(index, index);
        }
    }

    public DispositivoRedeCan getByIndice(int indice) {
        return this.dispositivos.get(indice);
    }

    public DispositivoRedeCan localizar(int codigoProduto, byte numSerieHi, byte numSerieLo) {

        // A linear scan that returns the first device matching all three keys, so on duplicates
        // the earliest added row wins.
        Optional<DispositivoRedeCan> result = this.dispositivos.stream()
                .filter(d -> (d.getModuloCan().getId() == codigoProduto) && (d.getNumSerieHi() == numSerieHi)
                        && (d.getNumSerieLo() == numSerieLo))
                .findFirst();

        if (result.isPresent()) {
            return result.get();
        }

        // Returns null, not an empty Optional, when nothing matches, so callers must check for
        // null.
        return null;
    }
}
