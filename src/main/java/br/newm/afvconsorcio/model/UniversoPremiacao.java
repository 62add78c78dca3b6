/*
 * Plain value holder for one record: five text fields, one int and nineteen doubles, each with a
 * getter and setter. No field is computed from another, so any totals, percentages or bases must
 * be set consistently by whoever fills the object. Unset doubles read 0.0, the int reads 0 and the
 * strings read null.
 */
package br.newm.afvconsorcio.model;

public class UniversoPremiacao {

    /**
     * The date and month fields are plain strings, so their format is whatever the source
     * supplied, and they compare as text, not as dates.
     */
    private String nr_fechamento,mes_ano_fechamento, dt_fim_universo,  dt_inicio_universo, programa ;
    /**
     * Integer classification, 0 when never set.
     */
    private int nr_classificacao_universo ;
    /**
     * All amounts and rates share type double and are never rounded here, so a value such as 0.1 +
     * 0.2 keeps its binary representation error until it is formatted.
     */
    private double vl_total_universo, vl_total_universo_cancelamento, vl_total_universo_atraso, vl_liquido_universo, pe_adimplencia_universo,
                   pe_premiacao, creditos_vendidos, creditos_atrasados,  creditos_cancelados, adimplencia_canopus, creditos_em_dia_canopus,
                   creditos_atraso_caixa, creditos_em_dia_caixa, creditos_cancelados_caixa, creditos_vendidos_caixa, adimplencia_caixa,
                   creditos_dia, base_calculo_premiacao, valor_premiacao;

    /**
     * Getters return stored values unchanged; for example, vl_liquido_universo is read as stored,
     * not computed from the other vl_ fields.
     */
    public double getAdimplencia_caixa() {
        return adimplencia_caixa;
    }

    public double getAdimplencia_canopus() {
        return adimplencia_canopus;
    }

    public double getBase_calculo_premiacao() {
        return base_calculo_premiacao;
    }

    public double getCreditos_atrasados() {
        return creditos_atrasados;
    }

    public double getCreditos_atraso_caixa() {
        return creditos_atraso_caixa;
    }

    public double getCreditos_cancelados() {
        return creditos_cancelados;
    }

    public double getCreditos_cancelados_caixa() {
        return creditos_cancelados_caixa;
    }

    public double getCreditos_dia() {
        return creditos_dia;
    }

    public double getCreditos_em_dia_caixa() {
        return creditos_em_dia_caixa;
    }

    public double getCreditos_em_dia_canopus() {
        return creditos_em_dia_canopus;
    }

    public double getCreditos_vendidos() {
        return creditos_vendidos;
    }

    public double getCreditos_vendidos_caixa() {
        return creditos_vendidos_caixa;
    }

    public String getDt_fim_universo() {
        return dt_fim_universo;
    }

    public String getDt_inicio_universo() {
        return dt_inicio_universo;
    }

    public String getMes_ano_fechamento() {
        return mes_ano_fechamento;
    }

    public int getNr_classificacao_universo() {
        return nr_classificacao_universo;
    }

    public String getNr_fechamento() {
        return nr_fechamento;
    }

    public double getPe_adimplencia_universo() {
        return pe_adimplencia_universo;
    }

    public double getPe_premiacao() {
        return pe_premiacao;
    }

    public String getPrograma() {
        return programa;
    }

    /**
     * valor_premiacao is stored independently of base_calculo_premiacao and pe_premiacao; nothing
     * here multiplies them.
     */
    public double getValor_premiacao() {
        return valor_premiacao;
    }

    public double getVl_liquido_universo() {
        return vl_liquido_universo;
    }

    public double getVl_total_universo() {
        return vl_total_universo;
    }

    public double getVl_total_universo_atraso() {
        return vl_total_universo_atraso;
    }

    public double getVl_total_universo_cancelamento() {
        return vl_total_universo_cancelamento;
    }

    /**
     * Setters accept any double, including negatives and NaN, with no range check, and a rate
     * stored as 85 or as 0.85 is kept exactly as given.
     */
    public void setAdimplencia_caixa(double adimplencia_caixa) {
        this.adimplencia_caixa = adimplencia_caixa;
    }

    public void setAdimplencia_canopus(double adimplencia_canopus) {
        this.adimplencia_canopus = adimplencia_canopus;
    }

    public void setBase_calculo_premiacao(double base_calculo_premiacao) {
        this.base_calculo_premiacao = base_calculo_premiacao;
    }

    public void setCreditos_atrasados(double creditos_atrasados) {
        this.creditos_atrasados = creditos_atrasados;
    }

    public void setCreditos_atraso_caixa(double creditos_atraso_caixa) {
        this.creditos_atraso_caixa = creditos_atraso_caixa;
    }

    public void setCreditos_cancelados(double creditos_cancelados) {
        this.creditos_cancelados = creditos_cancelados;
    }

    public void setCreditos_cancelados_caixa(double creditos_cancelados_caixa) {
        this.creditos_cancelados_caixa = creditos_cancelados_caixa;
    }

    public void setCreditos_dia(double creditos_dia) {
        this.creditos_dia = creditos_dia;
    }

    public void setCreditos_em_dia_caixa(double creditos_em_dia_caixa) {
        this.creditos_em_dia_caixa = creditos_em_dia_caixa;
    }

    public void setCreditos_em_dia_canopus(double creditos_em_dia_canopus) {
        this.creditos_em_dia_canopus = creditos_em_dia_canopus;
    }

    public void setCreditos_vendidos(double creditos_vendidos) {
        this.creditos_vendidos = creditos_vendidos;
    }

    public void setCreditos_vendidos_caixa(double creditos_vendidos_caixa) {
        this.creditos_vendidos_caixa = creditos_vendidos_caixa;
    }

    /**
     * Date setters take the text as is; nothing checks its format or that dt_inicio_universo comes
     * before dt_fim_universo.
     */
    public void setDt_fim_universo(String dt_fim_universo) {
        this.dt_fim_universo = dt_fim_universo;
    }

    public void setDt_inicio_universo(String dt_inicio_universo) {
        this.dt_inicio_universo = dt_inicio_universo;
    }

    public void setMes_ano_fechamento(String mes_ano_fechamento) {
        this.mes_ano_fechamento = mes_ano_fechamento;
    }

    /**
     * Any int is accepted, including 0 and negative values.
     */
    public void setNr_classificacao_universo(int nr_classificacao_universo) {
        this.nr_classificacao_universo = nr_classificacao_universo;
    }

    public void setNr_fechamento(String nr_fechamento) {
        this.nr_fechamento = nr_fechamento;
    }

    public void setPe_adimplencia_universo(double pe_adimplencia_universo) {
        this.pe_adimplencia_universo = pe_adimplencia_universo;
    }

    public void setPe_premiacao(double pe_premiacao) {
        this.pe_premiacao = pe_premiacao;
    }

    public void setPrograma(String programa) {
        this.programa = programa;
    }

    public void setValor_premiacao(double valor_premiacao) {
        this.valor_premiacao = valor_premiacao;
    }

    public void setVl_liquido_universo(double vl_liquido_universo) {
        this.vl_liquido_universo = vl_liquido_universo;
    }

    public void setVl_total_universo(double vl_total_universo) {
        this.vl_total_universo = vl_total_universo;
    }

    public void setVl_total_universo_atraso(double vl_total_universo_atraso) {
        this.vl_total_universo_atraso = vl_total_universo_atraso;
    }

    public void setVl_total_universo_cancelamento(double vl_total_universo_cancelamento) {
        this.vl_total_universo_cancelamento = vl_total_universo_cancelamento;
    }
}
