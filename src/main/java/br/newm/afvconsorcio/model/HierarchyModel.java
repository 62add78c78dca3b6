/*
 * Holds a sales hierarchy as three entry lists (credenciadores, parceiros, comissionados) plus a
 * hierarchy name. Each entry type exposes its own code and name through the shared HierarchyItem
 * interface, so one routine can show or search any level. Entries are linked by shared code
 * fields. PartnerEntry and AccreditorEntry both carry cd_ponto_agente and cd_ponto_credenciador.
 * CommissionedEntry carries cd_ponto_parceiro, which equals a PartnerEntry's getCodigo.
 * PartnerEntry also works as a Comparator that orders partners by name.
 */
package br.newm.afvconsorcio.model;

import java.util.ArrayList;
import java.util.Comparator;

public class HierarchyModel {
	/**
	 * Level tags, one per hierarchy level; only three of these levels have an entry list in this
	 * model, the agente level has none.
	 */
	public static final String HIERARQUIA_AGENTE = "agente";
	public static final String HIERARQUIA_CREDENCIADOR = "credenciador";
	public static final String HIERARQUIA_PARCEIRO = "parceiro";
	public static final String HIERARQUIA_COMISSIONADO = "comissionado";
	/**
	 * The lists stay null until a setter runs. Getters hand back the stored list itself, so a
	 * caller that adds to or sorts it changes this model.
	 */
	private ArrayList<HierarchyModel.CommissionedEntry> comissionados;
	private ArrayList<HierarchyModel.AccreditorEntry> credenciadores;
	private String Nome_Hierarquia;
	private ArrayList<HierarchyModel.PartnerEntry> parceiros;

	public ArrayList<HierarchyModel.CommissionedEntry> getComissionados() {
		return this.comissionados;
	}

	public ArrayList<HierarchyModel.AccreditorEntry> getCredenciadores() {
		return this.credenciadores;
	}

	public String getNome_Hierarquia() {
		return this.Nome_Hierarquia;
	}

	public ArrayList<HierarchyModel.PartnerEntry> getParceiros() {
		return this.parceiros;
	}

	public void setComissionados(
			ArrayList<HierarchyModel.CommissionedEntry> comissionados) {
		this.comissionados = comissionados;
	}

	public void setCredenciadores(
			ArrayList<HierarchyModel.AccreditorEntry> credenciadores) {
		this.credenciadores = credenciadores;
	}

	public void setNome_Hierarquia(String Nome_Hierarquia) {
		this.Nome_Hierarquia = Nome_Hierarquia;
	}

	public void setParceiros(
			ArrayList<HierarchyModel.PartnerEntry> parceiros) {
		this.parceiros = parceiros;
	}

	/**
	 * getCodigo returns the entry's own level code and getNome its own name, letting lists of
	 * different levels be handled alike.
	 */
	public interface HierarchyItem {
		public String getCodigo();

		public String getNome();

	}

	/**
	 * getCodigo returns cd_ponto_credenciador; cd_ponto_agente is carried as well, the same field
	 * PartnerEntry holds, so the two lists can be matched on it.
	 */
	public static class AccreditorEntry implements HierarchyItem {
		private String cd_ponto_agente;
		private String cd_ponto_credenciador;
		private String nome_credenciador;

		public String getCd_ponto_agente() {
			return this.cd_ponto_agente;
		}

		public String getCd_ponto_credenciador() {
			return this.cd_ponto_credenciador;
		}

		@Override
		public String getCodigo() {
			return cd_ponto_credenciador;
		}

		@Override
		public String getNome() {
			return nome_credenciador;
		}

		public String getNome_credenciador() {
			return this.nome_credenciador;
		}

		public void setCd_ponto_agente(String cd_ponto_agente) {
			this.cd_ponto_agente = cd_ponto_agente;
		}

		public void setCd_ponto_credenciador(String cd_ponto_credenciador) {
			this.cd_ponto_credenciador = cd_ponto_credenciador;
		}

		public void setNome_credenciador(String nome_credenciador) {
			this.nome_credenciador = nome_credenciador;
		}
	}

	/**
	 * getCodigo returns cd_ponto_comissionado; cd_ponto_parceiro holds the value a PartnerEntry
	 * returns from getCodigo, which joins a commissioned entry to its partner.
	 */
	public static class CommissionedEntry implements HierarchyItem {
		private String cd_ponto_comissionado;
		private String cd_ponto_parceiro;
		private String nome_comissionado;

		public String getCd_ponto_comissionado() {
			return this.cd_ponto_comissionado;
		}

		public String getCd_ponto_parceiro() {
			return this.cd_ponto_parceiro;
		}

		@Override
		public String getCodigo() {
			return cd_ponto_comissionado;
		}

		@Override
		public String getNome() {
			return nome_comissionado;
		}

		public String getNome_comissionado() {
			return this.nome_comissionado;
		}

		public void setCd_ponto_comissionado(String cd_ponto_comissionado) {
			this.cd_ponto_comissionado = cd_ponto_comissionado;
		}

		public void setCd_ponto_parceiro(String cd_ponto_parceiro) {
			this.cd_ponto_parceiro = cd_ponto_parceiro;
		}

		public void setNome_comissionado(String nome_comissionado) {
			this.nome_comissionado = nome_comissionado;
		}
	}

	/**
	 * Any instance can be passed to a sort as the comparator; compare reads only its two
	 * arguments, never the instance's own fields.
	 */
	public static class PartnerEntry implements Comparator<PartnerEntry>, HierarchyItem {
		private String cd_ponto_agente;
		private String cd_ponto_credenciador;
		private String cd_ponto_parceiro;
		private String nome_parceiro;

		@Override
		public int compare(PartnerEntry lhs, PartnerEntry rhs) {
			// Orders by nome_parceiro without regard to case, e.g. "alfa" sorts before "Beta" and
			// "beta" ties with "Beta"; a null name on either side throws NullPointerException.
			return lhs.getNome_parceiro().compareToIgnoreCase(rhs.getNome_parceiro());
		}

		public String getCd_ponto_agente() {
			return this.cd_ponto_agente;
		}

		public String getCd_ponto_credenciador() {
			return this.cd_ponto_credenciador;
		}

		public String getCd_ponto_parceiro() {
			return this.cd_ponto_parceiro;
		}

		/**
		 * Returns cd_ponto_parceiro, the value CommissionedEntry stores in its own
		 * cd_ponto_parceiro field.
		 */
		@Override
		public String getCodigo() {
			return cd_ponto_parceiro;
		}

		@Override
		public String getNome() {
			return nome_parceiro;
		}

		public String getNome_parceiro() {
			return this.nome_parceiro;
		}

		public void setCd_ponto_agente(String cd_ponto_agente) {
			this.cd_ponto_agente = cd_ponto_agente;
		}

		public void setCd_ponto_credenciador(String cd_ponto_credenciador) {
			this.cd_ponto_credenciador = cd_ponto_credenciador;
		}

		public void setCd_ponto_parceiro(String cd_ponto_parceiro) {
			this.cd_ponto_parceiro = cd_ponto_parceiro;
		}

		public void setNome_parceiro(String nome_parceiro) {
			this.nome_parceiro = nome_parceiro;
		}
	}
}
