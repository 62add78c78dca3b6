package br.newm.afvconsorcio.model;

/**
 * Deve ser implementado por classes que possuam um identificador único.
 */
public interface Identificavel {

	/**
	 * Integer identifier of the object.
	 */
	int getId();

}
