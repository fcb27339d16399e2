/*
 * Describes a device on the CAN network: its module, board id, two serial bytes, current and
 * available software versions, and two character flags. It also builds display strings from these.
 * The formatted serial number and the numeric serial both combine numSerieHi and numSerieLo, read
 * as unsigned bytes.
 */
package br.com.galnotix.ecumanager.ecu;

import br.com.galnotix.ecumanager.data.ModuloCan;

public class DispositivoRedeCan {

    private ModuloCan moduloCan;
    private byte numSerieHi;
    private byte numSerieLo;
    private int idPlaca;
    private int versaoSofware;
    private int versaoDisponivel;
    private char bootloader;
    private char replicando;

    public String getNumeroSerieFormatado() {
        // Formats four two-digit hex fields; each byte is printed unsigned, so -1 becomes FF. With
        // idPlaca 1, numSerieHi 0x12 and numSerieLo 0x34 the text ends in "01-1234". A null
        // moduloCan makes this throw NullPointerException.
        return String.format("%02X%02X-%02X%02X", this.moduloCan.getId(), this.idPlaca, this.numSerieHi, this.numSerieLo);
    }

    public String getVersaoSoftwareFormatado() {
        // The version is stored in hundredths, so 123 formats as "v1.23". The comma replacement
        // keeps a dot in locales that use a decimal comma.
        return String.format("v%.02f", this.versaoSofware / 100f).replace(',', '.');
    }

    public String getVersaoDisponivelFormatado() {
        return String.format("v%.02f", this.versaoDisponivel / 100f).replace(',', '.');
    }

    public int getNumSerie() {
        // Masking with 0xff stops a negative signed byte from lowering the result. With numSerieHi
        // 0x01 and numSerieLo 0xFF the value is 1 × 256 + 255 = 511, where without the mask the
        // low byte would count as -1.
        return (this.numSerieLo & 0xff) + (this.numSerieHi & 0xff) * 256;
    }

    public ModuloCan getModuloCan() {
        return moduloCan;
    }

    public void setModuloCan(ModuloCan moduloCan) {
        this.moduloCan = moduloCan;
    }

    public byte getNumSerieHi() {
        return numSerieHi;
    }

    public void setNumSerieHi(byte numSerieHi) {
        this.numSerieHi = numSerieHi;
    }

    public byte getNumSerieLo() {
        return numSerieLo;
    }

    public void setNumSerieLo(byte numSerieLo) {
        this.numSerieLo = numSerieLo;
    }

    public int getIdPlaca() {
        return idPlaca;
    }

    public void setIdPlaca(int idPlaca) {
        this.idPlaca = idPlaca;
    }

    public int getVersaoSofware() {
        return versaoSofware;
    }

    public void setVersaoSofware(int versaoSofware) {
        this.versaoSofware = versaoSofware;
    }

    public int getVersaoDisponivel() {
        return versaoDisponivel;
    }

    public void setVersaoDisponivel(int versaoDisponivel) {
        this.versaoDisponivel = versaoDisponivel;
    }

    public char getBootloader() {
        return bootloader;
    }

    public void setBootloader(char bootloader) {
        this.bootloader = bootloader;
    }

    public char getReplicando() {
        return replicando;
    }

    public void setReplicando(char replicando) {
        this.replicando = replicando;
    }

}
