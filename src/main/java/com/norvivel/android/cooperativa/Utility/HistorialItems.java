/*
 * Plain holder for one movement of an account's history. Every field is a String with a getter and
 * a setter, so amounts, balance and date stay exactly as received, and any formatting is left to
 * whoever reads them.
 */
package com.norvivel.android.cooperativa.Utility;

/**
 * One movement of an account's history, as HistorialFragment reads it and HistorialListAdapter
 * shows it.
 */
public class HistorialItems {
    /**
     * Debit and credit are separate fields, and nothing here stops both, or neither, from being
     * set on one movement.
     */
    private String debito;
    private String credito;
    private String balance;
    private String fecha;
    private String nombre;
    /**
     * No field has a default, so any field never set reads back as null.
     */
    private String corresponde;
    private String desc;

    public String getDebito() {
        return debito;
    }

    public void setDebito(String debito) {
        this.debito = debito;
    }

    public String getCredito() {
        return credito;
    }

    public void setCredito(String credito) {
        this.credito = credito;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCorresponde() {
        return corresponde;
    }

    public void setCorresponde(String corresponde) {
        this.corresponde = corresponde;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
