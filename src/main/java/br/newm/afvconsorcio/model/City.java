/*
 * Plain holder for one city: a numeric id, a nome and a uf, written through setters and read back
 * through getters, with no checks, so unset fields stay 0 or null.
 */
package br.newm.afvconsorcio.model;

/**
 * A tb_cidade row offered by the city autocomplete; the chosen one is copied into an Endereco.
 */
public class City {
    private int id_cidade;
    private String nome;
    private String uf;

    public int getId_cidade() {
        return id_cidade;
    }

    public String getNome() {
        return nome;
    }

    public String getUf() {
        return uf;
    }

    public void setId_cidade(int id_cidade) {
        this.id_cidade = id_cidade;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
