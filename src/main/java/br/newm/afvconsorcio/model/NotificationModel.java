/*
 * Data holder for one notification: title, description, a date-time string, ids of the
 * notification and its user, and a read flag.
 */
package br.newm.afvconsorcio.model;

public class NotificationModel {
	private String data_hora;
	private String descricao;
	private int id_notificacao;
	private int id_usuario;
	/**
	 * A Boolean object rather than boolean, so it is null until set, and unboxing getLida() into a
	 * boolean before then throws NullPointerException.
	 */
	private Boolean lida;
	private String titulo;
	public String getData_hora() {
		return data_hora;
	}
	public String getDescricao() {
		return descricao;
	}
	public int getId_notificacao() {
		return id_notificacao;
	}
	public int getId_usuario() {
		return id_usuario;
	}
	public Boolean getLida() {
		return lida;
	}
	public String getTitulo() {
		return titulo;
	}
	public void setData_hora(String data_hora) {
		this.data_hora = data_hora;
	}
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	public void setId_notificacao(int id_notificacao) {
		this.id_notificacao = id_notificacao;
	}
	public void setId_usuario(int id_usuario) {
		this.id_usuario = id_usuario;
	}
	public void setLida(Boolean lida) {
		this.lida = lida;
	}
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}
}
