/*
 * Holds one row of assembly results (bloco, participantes and pedra_chave) and can clear the whole
 * result table in the shared app database.
 */
package br.newm.afvconsorcio.model;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import db.AppDatabase;

public class AssembleiaResultado {
	private int bloco;
	private int participantes;
	private String pedra_chave;

	/**
	 * Deletes every row of tb_assembleia_resultado inside a transaction. If the delete throws, the
	 * error is logged and the transaction ends without being marked successful, so nothing is
	 * removed and no exception reaches the caller.
	 */
	public void excluirResultados() {
		SQLiteDatabase db = AppDatabase.getDatabase();

		db.beginTransaction();

		try {
			db.delete("tb_assembleia_resultado", null, null);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("pedras chave", "excluir pedras chave", e);
		} finally {
			db.endTransaction();
		}
	}

	public int getBloco() {
		return bloco;
	}

	public int getParticipantes() {
		return participantes;
	}

	public String getPedra_chave() {
		return pedra_chave;
	}

	public void setBloco(int bloco) {
		this.bloco = bloco;
	}

	public void setParticipantes(int participantes) {
		this.participantes = participantes;
	}

	public void setPedra_chave(String pedra_chave) {
		this.pedra_chave = pedra_chave;
	}
}
