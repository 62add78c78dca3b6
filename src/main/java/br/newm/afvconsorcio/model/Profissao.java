/*
 * Reads tb_profissao. One method maps an id to its nome; the other lists active professions for an
 * autocomplete, using an accent-insensitive GLOB pattern from AppHelper capped by the
 * autocomplete_limit resource.
 */
package br.newm.afvconsorcio.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;
import app.util.AppHelper;

import java.util.ArrayList;

public class Profissao extends OpcaoBase {
	private static final String TAG = "ProfissaoModel";

	/**
	 * Returns the nome of the row with this id, or "" when no row matches. Unlike getProfissoes it
	 * has no try block, so a query error reaches the caller.
	 */
	public static String getProfissao(int id) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		String retorno = "";

		Cursor cursor = db.rawQuery(
				"SELECT * FROM tb_profissao WHERE id_profissao = ?",
				new String[] { String.valueOf(id) });

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				retorno = cursor.getString(cursor
						.getColumnIndex("nome"));
			}
			cursor.close();
		}

		return retorno;
	}

	/**
	 * A null or empty filter returns an empty list without a query. The SQL has no ORDER BY, so
	 * matches come back in whatever order SQLite yields, unlike Banco, which sorts.
	 */
	public static ArrayList<Profissao> getProfissoes(CharSequence filter) {
		ArrayList<Profissao> profissoes = new ArrayList<Profissao>();

		if (filter != null && filter.length() > 0) {
			SQLiteDatabase db = AppDatabase.getDatabase();
			String q = "SELECT * FROM tb_profissao WHERE ativo = 1 AND nome GLOB ? LIMIT ?";

			try {
				Cursor cursor = db.rawQuery(q, new String[] {
						AppHelper
								.toAccentInsensitiveRegex(filter.toString()),
						String.valueOf(AFVApplication.getContext()
								.getResources()
								.getInteger(R.integer.autocomplete_limit)) });

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							// Declared as OpcaoBase to use its id and name setters; the cast back
							// holds because the object is created as a Profissao.
							OpcaoBase o = new Profissao();
							o.setId(cursor.getInt(cursor
									.getColumnIndex("id_profissao")));
							o.setNome(cursor.getString(cursor
									.getColumnIndex("nome")));
							profissoes.add((Profissao) o);
						} while (cursor.moveToNext());
					}

					cursor.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "failed to get", e);
			}
		}

		return profissoes;
	}
}
