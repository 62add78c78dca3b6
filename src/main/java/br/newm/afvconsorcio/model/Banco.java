/*
 * Backs a bank autocomplete. It matches a typed filter against active rows of tb_banco and returns
 * lightweight holders with only id and name filled.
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

public class Banco {
	
	private int idBanco;
	private String nomeBanco;
	
	/**
	 * A null or empty filter returns an empty list without touching the database. Otherwise
	 * AppHelper turns the filter into an accent-insensitive GLOB pattern, and the
	 * autocomplete_limit integer resource caps how many rows come back.
	 */
	public static ArrayList<Banco> getBancos(CharSequence filter) {
		ArrayList<Banco> bancos = new ArrayList<Banco>();
		if (filter != null && filter.length() > 0) {
			SQLiteDatabase db = AppDatabase.getDatabase();
			// The GLOB match and the sort both run on pesquisa_banco, which is the code and name
			// joined as "code - name". Only id_banco and nome_banco are read back into the
			// objects.
			String q = "SELECT id_banco, nome_banco, "+ 
							"codigo_banco || ' - ' || nome_banco as pesquisa_banco"+
						" FROM tb_banco"+
						" WHERE ativo = 1"+
						" AND pesquisa_banco GLOB ?"+
						" ORDER BY pesquisa_banco"+
						" LIMIT ?";
			try {
				Cursor cursor = db.rawQuery(q, new String[] {
						AppHelper.toAccentInsensitiveRegex(filter.toString()),
						String.valueOf(AFVApplication.getContext().getResources().getInteger(R.integer.autocomplete_limit)) });

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							Banco o = new Banco();
							int idBanco = cursor.getInt(cursor.getColumnIndex("id_banco"));
							String nomeBanco = cursor.getString(cursor.getColumnIndex("nome_banco"));
							o.setIdBanco(idBanco);
							o.setNomeBanco(nomeBanco);
							bancos.add(o);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (Exception e) {
				Log.e("BancoModel", "failed to get", e);
			}
		}
		return bancos;
	}

	public int getIdBanco() {
		return idBanco;
	}

	public String getNomeBanco() {
		return nomeBanco;
	}

	public void setIdBanco(int idBanco) {
		this.idBanco = idBanco;
	}

	public void setNomeBanco(String nomeBanco) {
		this.nomeBanco = nomeBanco;
	}
	
}
