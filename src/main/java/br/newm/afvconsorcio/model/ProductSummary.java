/*
 * Holds three parallel lists of per-product figures, each paired with its own perc_ value, plus a
 * list of strings in cores. It is a plain data holder with no logic; all of it is filled and read
 * through its setters and getters.
 */
package br.newm.afvconsorcio.model;

import java.util.ArrayList;

public class ProductSummary {
    /**
     * One product row within any of the three lists: id and code, name, a total and a percentual.
     * Nothing here ties percentual to total, so whoever fills the item must keep the two
     * consistent.
     */
    public static class ProductItem {
        private String cd_produto;
        private int id_produto;
        private String nm_produto;
        private double percentual;
        private double total;

        public String getCd_produto() {
            return cd_produto;
        }

        public int getId_produto() {
            return id_produto;
        }

        public String getNm_produto() {
            return nm_produto;
        }

        public double getPercentual() {
            return percentual;
        }

        public double getTotal() {
            return total;
        }

        public void setCd_produto(String cd_produto) {
            this.cd_produto = cd_produto;
        }

        public void setId_produto(int id_produto) {
            this.id_produto = id_produto;
        }

        public void setNm_produto(String nm_produto) {
            this.nm_produto = nm_produto;
        }

        public void setPercentual(double percentual) {
            this.percentual = percentual;
        }

        public void setTotal(double total) {
            this.total = total;
        }
    }

    /**
     * The list fields start null until their setters run, so readers must handle null when a
     * summary is only partly filled.
     */
    private ArrayList<ProductItem> adimplencia_produtos;
    private ArrayList<ProductItem> atraso_produtos;

    private ArrayList<ProductItem> cancelamento_produtos;
    private ArrayList<String> cores;

    /**
     * The primitive percentages default to 0.0 when never set, which cannot be told apart from a
     * real zero.
     */
    private double perc_adimplencia;

    private double perc_atraso;

    private double perc_cancelamento;

    public ArrayList<ProductItem> getAdimplencia_produtos() {
        return adimplencia_produtos;
    }

    public ArrayList<ProductItem> getAtraso_produtos() {
        return atraso_produtos;
    }

    public ArrayList<ProductItem> getCancelamento_produtos() {
        return cancelamento_produtos;
    }

    public ArrayList<String> getCores() {
        return cores;
    }

    public double getPerc_adimplencia() {
        return perc_adimplencia;
    }

    public double getPerc_atraso() {
        return perc_atraso;
    }

    public double getPerc_cancelamento() {
        return perc_cancelamento;
    }

    /**
     * Stores the caller's list reference, so later changes to that list show through the getter,
     * and the same applies to the other list setters.
     */
    public void setAdimplencia_produtos(ArrayList<ProductItem> adimplencia_produtos) {
        this.adimplencia_produtos = adimplencia_produtos;
    }

    public void setAtraso_produtos(ArrayList<ProductItem> atraso_produtos) {
        this.atraso_produtos = atraso_produtos;
    }

    public void setCancelamento_produtos(ArrayList<ProductItem> cancelamento_produtos) {
        this.cancelamento_produtos = cancelamento_produtos;
    }

    public void setCores(ArrayList<String> cores) {
        this.cores = cores;
    }

    public void setPerc_adimplencia(double perc_adimplencia) {
        this.perc_adimplencia = perc_adimplencia;
    }

    public void setPerc_atraso(double perc_atraso) {
        this.perc_atraso = perc_atraso;
    }

    public void setPerc_cancelamento(double perc_cancelamento) {
        this.perc_cancelamento = perc_cancelamento;
    }
}
