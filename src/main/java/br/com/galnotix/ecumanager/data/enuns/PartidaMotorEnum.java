/*
 * Gives five constants fixed integer ids and resolves an id back to a constant.
 */
package br.com.galnotix.ecumanager.data.enuns;

public enum PartidaMotorEnum {
    SEM_ACAO(0),
    LIGANDO(1),
    DESLIGANDO(2),
    SEM_SAIDA_CONFIG(10),
    AUX_PARTIDA_DESABILITADO(11);

    private int id;

    PartidaMotorEnum(final int id){
        this.id = id;
    }

    public static PartidaMotorEnum findById(final int id){
        // Starting with SEM_ACAO makes unknown ids, such as 5, fall back to it instead of null.
        PartidaMotorEnum retorno = PartidaMotorEnum.SEM_ACAO;
        for (PartidaMotorEnum item : PartidaMotorEnum.values()){
            if (item.id == id){
                retorno = item;
                break;
            }
        }
        return retorno;
    }

    public int getId(){
        return this.id;
    }

}
