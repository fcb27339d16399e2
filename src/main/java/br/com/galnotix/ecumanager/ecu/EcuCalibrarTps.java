/*
 * Holds the outcome of a TPS calibration for the pedal and two ETPS sensors. Each pair is an int
 * return code with a message, and the class neither validates nor links the two values.
 */
package br.com.galnotix.ecumanager.ecu;

public class EcuCalibrarTps {

    private int retornoPedal;
    private String msgPedal;
    private int retornoEtps1;
    private String msgEtps1;
    private int retornoEtps2;
    private String msgEtps2;

    public int getRetornoPedal() {
        return retornoPedal;
    }

    public void setRetornoPedal(int retornoPedal) {
        this.retornoPedal = retornoPedal;
    }

    public String getMsgPedal() {
        return msgPedal;
    }

    public void setMsgPedal(String msgPedal) {
        this.msgPedal = msgPedal;
    }

    public int getRetornoEtps1() {
        return retornoEtps1;
    }

    public void setRetornoEtps1(int retornoEtps1) {
        this.retornoEtps1 = retornoEtps1;
    }

    public String getMsgEtps1() {
        return msgEtps1;
    }

    public void setMsgEtps1(String msgEtps1) {
        this.msgEtps1 = msgEtps1;
    }

    public int getRetornoEtps2() {
        return retornoEtps2;
    }

    public void setRetornoEtps2(int retornoEtps2) {
        this.retornoEtps2 = retornoEtps2;
    }

    public String getMsgEtps2() {
        return msgEtps2;
    }

    public void setMsgEtps2(String msgEtps2) {
        this.msgEtps2 = msgEtps2;
    }

}
