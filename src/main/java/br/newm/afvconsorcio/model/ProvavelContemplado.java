/*
 * Reads tb_provaveis_contemplados to fill filters and listings: distinct dates, distinct groups,
 * and full rows gathered into one ProbableWinnersGroupModel. Each query method takes an optional
 * SQL fragment appended after the FROM clause plus its bind args. Each runs inside a transaction
 * on the shared database, logs and swallows errors, and returns what it collected. An instance
 * holds one row's grupo, cota, modalidade and lance as strings.
 */
package br.newm.afvconsorcio.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProvavelContemplado implements Parcelable {
	private static final String TAG = "AFV-ProvaveisContempladosModel";
	
	private String cota;
	private String grupo;
	private String lance;
	private String modalidade;
	
	/**
	 * where is pasted into the SQL as-is, so it must carry its own keyword, such as "WHERE ...",
	 * with values passed through args. A stored preference sets how many dates to return, 10 when
	 * unset: with 3, only the three latest distinct dates come back, newest first. The value 0
	 * drops both ORDER BY and LIMIT.
	 */
	public static ArrayList<String> getDatas(String where, String[] args) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		db.beginTransaction();
		ArrayList<String> options = new ArrayList<String>();
		final SimpleDateFormat sdf_us = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat sdf_br = new SimpleDateFormat("dd/MM/yyyy");
		
		try{
			int last = AFVApplication.getPreferences().getInt("4328ef56a27dead11f69a336abc9548a", 10);
			
			Cursor cursor	= db.rawQuery(
								" SELECT DISTINCT data" + 
								" FROM tb_provaveis_contemplados" +
								" " + (where == null ? "" : where) +
								(last == 0 ? " " : (" ORDER BY data desc LIMIT " + last)), args );
			if( cursor != null ) {
				if (cursor.moveToFirst()) {
					do{
						// Each stored yyyy-MM-dd value is reformatted as dd/MM/yyyy. A value that
						// fails to parse throws, which ends the loop, but the dates already added
						// are still returned.
						options.add(sdf_br.format(sdf_us.parse(cursor.getString(cursor.getColumnIndex("data")))));
					}
					while(cursor.moveToNext());
				}
				cursor.close();
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e(TAG, "failed to get", e);
		} finally {
			db.endTransaction();
		}
		
		return options;
	}
	
	/**
	 * Uses the same where contract as getDatas, but with no limit and no ordering, so distinct
	 * groups come back in SQLite's order.
	 */
	public static ArrayList<String> getGrupos(String where, String[] args) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		db.beginTransaction();
		ArrayList<String> options = new ArrayList<String>();
		
		try{
			Cursor cursor	= db.rawQuery( 
								" SELECT DISTINCT grupo" + 
								" FROM tb_provaveis_contemplados" +
								" " + (where == null ? "" : where), args );
			if( cursor != null ) {
				if (cursor.moveToFirst()) {
					do{
						options.add(cursor.getString(cursor.getColumnIndex("grupo")));
					}
					while(cursor.moveToNext());
				}
				cursor.close();
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e(TAG, "failed to get", e);
		} finally {
			db.endTransaction();
		}
		
		return options;
	}

	/**
	 * All matching rows go into one model. Its date is overwritten by every row, so it ends up
	 * holding the date of the last row read; with no rows it keeps whatever the model starts with.
	 */
	public static ProbableWinnersGroupModel getProvaveisContempladosGrupo(String where, String[] args) {
		SQLiteDatabase db = AppDatabase.getDatabase();
		db.beginTransaction();
		ProbableWinnersGroupModel options = new ProbableWinnersGroupModel();
		
		try{
			Cursor cursor	= db.rawQuery(
								" SELECT grupo, " + 
											 "cota, " +
											 "modalidade, " +
											 "lance, " +
											 "data" + 
								" FROM tb_provaveis_contemplados" +
								" " + (where == null ? "" : where), args );
			if( cursor != null ) {
				if (cursor.moveToFirst()) {
					do{
						ProvavelContemplado provavel_contemplado = new ProvavelContemplado();
						provavel_contemplado.setGrupo(cursor.getString(cursor.getColumnIndex("grupo")));
						provavel_contemplado.setCota(cursor.getString(cursor.getColumnIndex("cota")));
						provavel_contemplado.setModalidade(cursor.getString(cursor.getColumnIndex("modalidade")));
						provavel_contemplado.setLance(cursor.getString(cursor.getColumnIndex("lance")));
						
						options.setData(cursor.getString(cursor.getColumnIndex("data")));
						options.getProvaveis_contemplads().add(provavel_contemplado);
					}
					while(cursor.moveToNext());
				}
				cursor.close();
			}
			
			db.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e(TAG, "failed to get", e);
		} finally {
			db.endTransaction();
		}
		
		return options;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getCota() {
		return cota;
	}
	
	public String getGrupo() {
		return grupo;
	}
	
	public String getLance() {
		return lance;
	}
	
	public String getModalidade() {
		return modalidade;
	}
	
	public void setCota(String _cota) {
		cota = _cota;
	}
	
	public void setGrupo(String _grupo) {
		grupo = _grupo;
	}
	
	public void setLance(String _lance) {
		lance = _lance;
	}
	
	public void setModalidade(String _modalidade) {
		modalidade = _modalidade;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
