/*
 * Holds seventeen string values for a signed request and nothing else: each field has one matching
 * setter, no getter, and no logic ties the fields together or fixes an order in which they must be
 * set. A field that is never set stays null, and each setter keeps the reference it is given
 * without checks or copies, so a later call to the same setter replaces the earlier value.
 */
package com.jalrarex.chufaba.connection;

/**
 * The parts that a signed request hands to the native {@link HttpSecret}; it holds them only.
 */
public class HttpGetSecret {

    /**
     * Fields are numbered 1 to 17, and the number in each setter's name matches the field it
     * writes; nothing in this class reads them back.
     */
    private String secret1;
    private String secret2;
    private String secret3;
    private String secret4;
    private String secret5;
    private String secret6;
    private String secret7;
    private String secret8;
    private String secret9;
    private String secret10;
    private String secret11;
    private String secret12;
    private String secret13;
    private String secret14;
    private String secret15;
    private String secret16;
    private String secret17;

    public void setSecret1(String secret1) {
        this.secret1 = secret1;
    }

    public void setSecret2(String secret2) {
        this.secret2 = secret2;
    }

    public void setSecret3(String secret3) {
        this.secret3 = secret3;
    }

    public void setSecret4(String secret4) {
        this.secret4 = secret4;
    }

    public void setSecret5(String secret5) {
        this.secret5 = secret5;
    }

    public void setSecret6(String secret6) {
        this.secret6 = secret6;
    }

    public void setSecret7(String secret7) {
        this.secret7 = secret7;
    }

    public void setSecret8(String secret8) {
        this.secret8 = secret8;
    }

    public void setSecret9(String secret9) {
        this.secret9 = secret9;
    }

    public void setSecret10(String secret10) {
        this.secret10 = secret10;
    }

    public void setSecret11(String secret11) {
        this.secret11 = secret11;
    }

    public void setSecret12(String secret12) {
        this.secret12 = secret12;
    }

    public void setSecret13(String secret13) {
        this.secret13 = secret13;
    }

    public void setSecret14(String secret14) {
        this.secret14 = secret14;
    }

    public void setSecret15(String secret15) {
        this.secret15 = secret15;
    }

    public void setSecret16(String secret16) {
        this.secret16 = secret16;
    }

    public void setSecret17(String secret17) {
        this.secret17 = secret17;
    }
}
