package com.milerel.kclientlibv40;

/**
 * Working state of one expression or query run outside a form: 100 temporary variables with their
 * string flags, the error state, counters and the project's variable arrays.
 */
public class TempVars {
    /**
     * Index-aligned: flag i belongs to variable i, and both hold 100 entries.
     */
    public String[] m_variaveis = new String[100];
    public boolean[] m_variaveisString = new boolean[100];
    public ErrorState errorState;
    public IntHolder recordCount;
    public IntHolder popup;
    public String subProjectPrefix = "";
    public String[] variaveisProject;
    public boolean[] variaveisStringProject;
}
