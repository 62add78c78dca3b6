/*
 * Describes one release: a version string that starts empty rather than null, a Date, and a list
 * of change descriptions added one at a time through addAtualizacao. getAtualizacoes returns that
 * same list, so changes made through it alter this object.
 */
package br.newm.afvconsorcio.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReleaseInfo {

    private String versao = "";
    private Date data ;
    private List<String> atualizacoes = new ArrayList<>() ;


    public void addAtualizacao(String descricao){
        atualizacoes.add(descricao) ;
    }

    public List<String> getAtualizacoes() {
        return atualizacoes;
    }

    public Date getData() {
        return data;
    }

    public String getVersao() {
        return versao;
    }

    public void setData(Date data) {
        this.data = data;
    }

    public void setVersao(String versao) {
        this.versao = versao;
    }
}
