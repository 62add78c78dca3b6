/*
 * Plain data holder for a message: date-time text, optional image bytes, id, a liked flag, a like
 * count, link, name, text and tipo, with no logic beyond getters and setters.
 */
package br.newm.afvconsorcio.model;

public class Mensagem {
	private String data_hora;

	/**
	 * The byte array is stored and returned by reference, so changes a caller makes to it show up
	 * in this object.
	 */
	private byte[] foto;

	private int id_mensagem;

	/**
	 * liked and likes are independent fields; setting one never updates the other.
	 */
	private boolean liked;
	
	private int likes;

	private String link;

	private String nome;

	private String texto;

	private String tipo;

	public String getData_hora() {
		return data_hora;
	}

	public byte[] getFoto() {
		return foto;
	}

	public int getId_mensagem() {
		return id_mensagem;
	}

	public int getLikes() {
		return likes;
	}

	public String getLink() {
		return link;
	}

	public String getNome() {
		return nome;
	}

	public String getTexto() {
		return texto;
	}

	public String getTipo() {
		return tipo;
	}

	public boolean isLiked() {
		return liked;
	}
	
	public void setData_hora(String data_hora) {
		this.data_hora = data_hora;
	}

	public void setFoto(byte[] foto) {
		this.foto = foto;
	}

	public void setId_mensagem(int id_mensagem) {
		this.id_mensagem = id_mensagem;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public void setLikes(int likes) {
		this.likes = likes;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
