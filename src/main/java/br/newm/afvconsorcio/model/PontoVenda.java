/*
 * Sales points linked to a user, stored in tb_ponto_venda. The static lookups read the user id, a
 * company code, and a default option's name and id from SharedPreferences, and they exclude rows
 * whose code equals the company code. getPontoVenda turns the rows into spinner options with the
 * default option first. The instance methods insert or replace one row built from a populated
 * object, or delete every row belonging to a user.
 */
package br.newm.afvconsorcio.model;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;

import java.util.ArrayList;

public class PontoVenda {
	private String cod_comissionado;

	private String cod_ponto_venda;

	private int id_comissionado;

	private int id_ponto_venda;

	private int id_usuario;

	private String nome_ponto_venda;

	/**
	 * Returns a single code instead of a list. It builds the same preference-based defaults as
	 * getPontoVenda and passes them to getCodSpinnerOptions.
	 */
	public static String getCodPontoVenda() {
		SharedPreferences preferences = AFVApplication.getPreferences();
		String usuario_id = String
				.valueOf(preferences.getInt("29275abebd0118445cac2dac62cf4ff3", 0));
		String emp_codigo = preferences.getString("74aaea3b97c7cebe2a27762d100f6aec", "");
		String pdv_novo = preferences.getString("a7ccdd5192493935292d1c39d41c629e", "");
		String pdv_novo_id = String.valueOf(preferences.getInt(
				"7ca87eccc7423b1fdb670f116a848a30", 0));
		
		// The order is {name, code, id passed as commission code}. Both helpers read this array by
		// index, so index 1 must stay the company code.
		String[] defaults = new String[] { pdv_novo, emp_codigo, pdv_novo_id };

		return getCodSpinnerOptions(
				"tb_ponto_venda",
				new String[] { "cod_ponto_venda" },
				"id_usuario = ? AND cod_ponto_venda != ? ",
				new String[] { usuario_id, emp_codigo },
				"nome_ponto_venda",
				defaults);
	}
	
	/**
	 * Runs the query but reads no row. When a cursor comes back, the result is defaults[1]; with a
	 * null cursor or any exception, the result stays "".
	 */
	private static String getCodSpinnerOptions(String tablename, String[] cols,
			String where, String[] args, String orderby, String[] defaults) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		String result = "";

		try {
			Cursor cursor = db.query(tablename, cols, where, args, null, null, orderby == null ? cols[1] : orderby);

			if (cursor != null) {
				result = defaults[1];

				cursor.close();
			}
		} catch (Exception ignored) {
			
		}

		return result;
	}
	
	/**
	 * Lists the user's sales points ordered by name. For example, with user id 7 and company code
	 * "X", the list is the default option followed by rows with id_usuario 7 whose cod_ponto_venda
	 * is not "X".
	 */
	public static ArrayList<OpcaoBase> getPontoVenda() {
		SharedPreferences preferences = AFVApplication.getPreferences();
		String usuario_id = String
				.valueOf(preferences.getInt("29275abebd0118445cac2dac62cf4ff3", 0));
		String emp_codigo = preferences.getString("74aaea3b97c7cebe2a27762d100f6aec", "");
		String pdv_novo = preferences.getString("a7ccdd5192493935292d1c39d41c629e", "");
		String pdv_novo_id = String.valueOf(preferences.getInt(
				"7ca87eccc7423b1fdb670f116a848a30", 0));
		
		String[] defaults = new String[] { pdv_novo, emp_codigo, pdv_novo_id };

		return getSpinnerOptions(
				"tb_ponto_venda",
				new String[] { "id_ponto_venda", "cod_ponto_venda",
						"nome_ponto_venda",
						"cod_comissionado" },
				"id_usuario = ? AND cod_ponto_venda != ? ",
				new String[] { usuario_id, emp_codigo },
				"nome_ponto_venda", defaults);
	}

	/**
	 * The first entry is an OpcaoCodigo built from defaults, with its id left unset. Each row
	 * after it is read by position: 0 id, 1 code, 2 name, 3 commission code, so cols must keep
	 * that order. A null cursor gives an empty list, and an exception returns whatever was added
	 * before it.
	 */
	private static ArrayList<OpcaoBase> getSpinnerOptions(String tablename,
			String[] cols, String where, String[] args, String orderby, String[] defaults) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		ArrayList<OpcaoBase> result = new ArrayList<OpcaoBase>();

		try {
			Cursor cursor = db.query(tablename, cols, where, args, null, null, orderby == null ? cols[1] : orderby);

			if (cursor != null) {
				OpcaoBase.OpcaoCodigo o = new OpcaoBase.OpcaoCodigo();
				
				o.setCodigo(defaults[1]);
				o.setNome(defaults[0]);
				o.setCodigoComissionado(defaults[2]);
				
				result.add(o);
				
				if (cursor.moveToFirst()) {
					do {
						// Rows with a null or empty code are skipped, so the default option is the
						// only entry that can lack a code.
						if (cursor.getString(1) != null && !cursor.getString(1).isEmpty()) {
							o = new OpcaoBase.OpcaoCodigo();
							o.setId(cursor.getInt(0));
							o.setCodigo(cursor.getString(1));
							o.setNome(cursor.getString(2));
							o.setCodigoComissionado(cursor.getString(3));
							result.add(o);
						}
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		} catch (Exception ignored) {
			
		}

		return result;
	}

	/**
	 * Removes all sales points of the given user. It returns true whenever delete does not throw,
	 * even if no row matched, and false after logging an error. A null user_id is bound as the
	 * string "null".
	 */
	public boolean deletar(Integer user_id) {
		SQLiteDatabase db = AppDatabase.getDatabase();

		try {
			db.delete("tb_ponto_venda", "id_usuario = ?",
					new String[] { String.valueOf(user_id) });
			return true;
		} catch (Exception e) {
			Log.e("PONTO DE VENDA", "deletarPontoVenda", e);
		}

		return false;
	}

	public String getCod_comissionado() {
		return cod_comissionado;
	}

	public String getCod_ponto_venda() {
		return cod_ponto_venda;
	}

	public int getId_comissionado() {
		return id_comissionado;
	}

	public int getId_ponto_venda() {
		return id_ponto_venda;
	}

	public int getId_usuario() {
		return id_usuario;
	}

	public String getNome_ponto_venda() {
		return nome_ponto_venda;
	}

	/**
	 * Writes the fields of the argument, not of this instance. CONFLICT_REPLACE replaces any
	 * existing row that clashes on a unique or primary key. The true result only means no
	 * exception was thrown.
	 */
	public boolean inserir(PontoVenda ponto_venda) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		ContentValues values = new ContentValues();

		try {
			values.put("id_ponto_venda", ponto_venda.getId_ponto_venda());
			values.put("cod_ponto_venda", ponto_venda.getCod_ponto_venda());
			values.put("id_usuario", ponto_venda.getId_usuario());
			values.put("nome_ponto_venda", ponto_venda.getNome_ponto_venda());
			values.put("id_comissionado", ponto_venda.getId_comissionado());
			values.put("cod_comissionado", ponto_venda.getCod_comissionado());

			db.insertWithOnConflict("tb_ponto_venda", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			
			return true;
		} catch (Exception e) {
			Log.e("PONTO DE VENDA", "inserirPontoVenda", e);
		}

		return false;
	}

	public void setCod_comissionado(String cod_comissionado) {
		this.cod_comissionado = cod_comissionado;
	}

	public void setCod_ponto_venda(String cod_ponto_venda) {
		this.cod_ponto_venda = cod_ponto_venda;
	}

	public void setId_comissionado(int id_comissionado) {
		this.id_comissionado = id_comissionado;
	}

	public void setId_ponto_venda(int id_ponto_venda) {
		this.id_ponto_venda = id_ponto_venda;
	}

	public void setId_usuario(int id_usuario) {
		this.id_usuario = id_usuario;
	}

	public void setNome_ponto_venda(String nome_ponto_venda) {
		this.nome_ponto_venda = nome_ponto_venda;
	}
}
