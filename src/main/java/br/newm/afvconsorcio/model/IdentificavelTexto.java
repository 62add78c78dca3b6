/*
 * Like Identificavel, but for types whose identifier is a String.
 */
package br.newm.afvconsorcio.model;

public interface IdentificavelTexto {
	String getId();
}
