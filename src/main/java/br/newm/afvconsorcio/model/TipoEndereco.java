/*
 * Address-type option that adds a commercial flag to OpcaoBase. Endereco.getTiposEndereco fills
 * instances of it from the database and puts a SelecioneTipoEndereco placeholder first.
 */
package br.newm.afvconsorcio.model;

public class TipoEndereco extends OpcaoBase {
	
	private boolean tipo_comercial;
		
	public boolean isTipo_comercial() {
		return tipo_comercial;
	}

	public void setTipo_comercial(boolean tipo_comercial) {
		this.tipo_comercial = tipo_comercial;
	}

	public static class SelecioneTipoEndereco extends TipoEndereco {

		/**
		 * Construtor pré definindo um nome inicial
		 */
		public SelecioneTipoEndereco() {
			super.setNome("SELECIONE");
		}
	}
}
