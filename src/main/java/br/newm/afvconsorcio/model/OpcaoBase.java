/*
 * Base for selectable options, each with an int id and a name. Subclasses add a 'SELECIONE'
 * placeholder and options that also carry codigo values. toString gives each option's display
 * text, and each subclass sets its own label by overriding it.
 */
package br.newm.afvconsorcio.model;

public class OpcaoBase implements Identificavel {
	private int id;
	private String nome;

	@Override
	public int getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	@Override
	public String toString() {
		// A null name prints as an empty string rather than "null".
		return getNome() != null ? getNome() : "";
	}

	/**
	 * Placeholder whose id stays 0, since nothing here sets it.
	 */
	public static class OpcaoSelecione extends OpcaoBase {

		/**
		 * Construtor pré definindo um nome inicial
		 */
		public OpcaoSelecione() {
			super.setNome("SELECIONE");
		}
	}

	public static class OpcaoCodigo extends OpcaoBase {
		private String codigo;
		private String codigoComissionado;


		/**
		 * @return the codigo
		 */
		public String getCodigo() {
			return codigo;
		}

		/**
		 * @return the codigoComissionado
		 */
		public String getCodigoComissionado() {
			return codigoComissionado;
		}

		/**
		 * @param codigo the codigo to set
		 */
		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}

		/**
		 * @param codigoComissionado the codigoComissionado to set
		 */
		public void setCodigoComissionado(String codigoComissionado) {
			this.codigoComissionado = codigoComissionado;
		}

		@Override
		public String toString() {
		    // Shows 'name - code', for example 'Plano A - 12', only when both are non-empty, and
		    // 'Selecione...' otherwise. A null name or code throws NullPointerException, because
		    // equals is called on each of them.
		    if (!getNome().equals("") && !getCodigo().equals("")) {
                return getNome() + " - " + getCodigo();
            }

            return "Selecione...";
		}
	}
}
