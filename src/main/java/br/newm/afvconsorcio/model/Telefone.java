/*
 * Plain phone record with an id, a type id and the number text.
 */
package br.newm.afvconsorcio.model;

public class Telefone {
	@SuppressWarnings("unused")
	private static final String TAG = "TelefoneModel";

	private int id_telefone;

	private int id_tipo_telefone;

	private String telefone;

	public int getId_telefone() {
		return id_telefone;
	}

	public int getId_tipo_telefone() {
		return id_tipo_telefone;
	}

	public String getTelefone() {
		return telefone;
	}

	public void setId_telefone(int id_telefone) {
		this.id_telefone = id_telefone;
	}

	public void setId_tipo_telefone(int id_tipo_telefone) {
		this.id_tipo_telefone = id_tipo_telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	/**
	 * Returns the raw telefone field, so this is null until setTelefone runs.
	 */
	@Override
	public String toString() {
		return getTelefone();
	}
}
