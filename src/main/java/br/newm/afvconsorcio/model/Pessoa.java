/*
 * Person record whose setters normalise their input. CPF and RG are passed through
 * AppHelper.removeFormatting. Birth dates in dd/MM/yyyy form are converted to yyyy-MM-dd, so
 * stored dates share one layout.
 */
package br.newm.afvconsorcio.model;

import android.annotation.SuppressLint;

import app.util.AppHelper;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class Pessoa {
	/**
	 * Both formatters are static and shared by every instance: yyyy-MM-dd is the stored layout,
	 * and dd/MM/yyyy is recognised on input.
	 */
	private static final SimpleDateFormat date_format_us = new SimpleDateFormat(
			"yyyy-MM-dd");
	private static final SimpleDateFormat date_format_br = new SimpleDateFormat(
			"dd/MM/yyyy");

	private boolean bloqueado;

	private String cpf;

	private String data_nascimento;

	private int id_conjuge;

	private int id_profissao;

	private String nome;

	private String orgao_emissor;

	private String rg;

	private String sexo;

	/**
	 * Strings start empty and ids start at 0, so getters return "" instead of null before any
	 * setter runs. orgao_emissor is not set here and stays null.
	 */
	public Pessoa() {
		id_conjuge = 0;
		nome = "";
		cpf = "";
		rg = "";
		sexo = "";
		data_nascimento = "";
		id_profissao = 0;
	}

	public String getCpf() {
		return cpf;
	}

	public String getData_nascimento() {
		return data_nascimento;
	}

	public int getId_conjuge() {
		return id_conjuge;
	}

	public int getId_profissao() {
		return id_profissao;
	}

	public String getNome() {
		return nome;
	}

	public String getOrgao_emissor() {
		return orgao_emissor;
	}

	public String getRg() {
		return rg;
	}

	public String getSexo() {
		return sexo;
	}

	public boolean isBloqueado() {
		return bloqueado;
	}

	public void setBloqueado(boolean bloqueado) {
		this.bloqueado = bloqueado;
	}

	public void setCpf(String cpf) {
		this.cpf = AppHelper.removeFormatting(cpf);
	}

	/**
	 * A slash marks the Brazilian layout, so day/month/year text is rewritten as year-month-day,
	 * while text without a slash is stored unchanged. A null argument throws a
	 * NullPointerException from contains.
	 */
	public void setData_nascimento(String data_nascimento) {
		if (data_nascimento.contains("/")) {
			this.data_nascimento = AppHelper.convertDateFormat(
					data_nascimento, date_format_br, date_format_us);
		} else
			this.data_nascimento = data_nascimento;
	}

	public void setId_conjuge(int id_conjuge) {
		this.id_conjuge = id_conjuge;
	}

	public void setId_profissao(int id_profissao) {
		this.id_profissao = id_profissao;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setOrgao_emissor(String orgao_emissor) {
		this.orgao_emissor = orgao_emissor;
	}

	public void setRg(String rg) {
		this.rg = AppHelper.removeFormatting(rg);
	}

	public void setSexo(String sexo) {
		this.sexo = sexo;
	}
}
