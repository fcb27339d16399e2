/*
 * Swing table model that shows one 16 x 16 3D map. It keeps the flat ECU content array and
 * translates every cell through Mapa3dParser.getPos. The table cannot edit cells and gets them as
 * text; values change through setValorAt, which writes into the array the caller supplied. Until
 * setConteudo with a parser is called, getValueAt returns an empty string for every cell.
 */
package br.com.galnotix.ecumanager.gui.principal.mapa3d;

import javax.swing.table.AbstractTableModel;

public class Mapa3dTableModel extends AbstractTableModel {
    
    private static final int LINHA = 16;
    private static final int COLUNA = 16;
    private String[] eixoHorizontal;
    private double[] conteudo;
    private TipoMapa3dEnum tipoMapa;
    private Mapa3dParser parser;
    
    public Mapa3dTableModel(TipoMapa3dEnum tipoMapa) {
        this.eixoHorizontal = new String[COLUNA];
        this.conteudo = new double[LINHA * COLUNA];
        this.tipoMapa = tipoMapa;
    }

    @Override
    public int getRowCount() {
        return LINHA;
    }

    @Override
    public int getColumnCount() {
        return COLUNA;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        return eixoHorizontal[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (parser == null) return "";
        
        int pos = parser.getPos(rowIndex, columnIndex);
        
        double valor = conteudo[pos];
        
        // -1 marks bank B cells outside its 10 x 10 block (see Mapa3dParser.processarBancadaB), so
        // they are shown blank.
        if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B && valor == -1)
            return "";
        
        Object retorno = "";
        
        switch (tipoMapa) {
            case INJECAO_BANCADA_A:
            case INJECAO_BANCADA_B:
                // Injection times get three decimals, and IGNICAO and SONDA_LEARN get two. Any
                // other map type shows an empty string.
                retorno = String.format("%.3f", valor);
                break;
                
            case IGNICAO:
            case SONDA_LEARN:
                retorno = String.format("%.2f", valor);
                break;
        }
        
        return retorno;
    }
    
    public void setValorAt(double valor, int rowIndex, int columnIndex) {
        int pos = parser.getPos(rowIndex, columnIndex);
        // conteudo is the array passed to setConteudo, held by reference, so this write is visible
        // to whoever else holds that array.
        conteudo[pos] = valor;
        this.fireTableCellUpdated(rowIndex, columnIndex);
    }
    
    public double getValorAt(int rowIndex, int columnIndex) {
        int pos = parser.getPos(rowIndex, columnIndex);
        return conteudo[pos];
    }

    public void setConteudo(double[] conteudo, Mapa3dParser parser) {
        this.conteudo = conteudo;
        this.parser = parser;
        // A structure change is fired rather than a data change because a new parser can move
        // every cell. It also makes the table rebuild its columns and their names from
        // eixoHorizontal.
        this.fireTableStructureChanged();
    }
    
    public void setConteudo(double[] conteudo) {
        this.conteudo = conteudo;
        this.fireTableDataChanged();
    }

    public double[] getConteudo() {
        return conteudo;
    }

    public Mapa3dParser getParser() {
        return parser;
    }
    
    public double[][] getConteudoLinhaColuna() {
        double[][] ret = new double[LINHA][COLUNA];
        
        for (int r = 0; r < LINHA; r++) {
            for (int c = 0; c < COLUNA; c++) {
                int pos = parser.getPos(r, c);
                ret[r][c] = conteudo[pos];
                
                // Blank bank B cells come back as 0.0 here, so this grid never contains the -1
                // markers.
                if (tipoMapa == TipoMapa3dEnum.INJECAO_BANCADA_B && ret[r][c] == -1)
                    ret[r][c] = 0.0d;
            }
        }
        
        return ret;
    }

    public void setEixoHorizontal(String[] eixoHorizontal) {
        this.eixoHorizontal = eixoHorizontal;
    }
}
