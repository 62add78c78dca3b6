/*
 * Loads assemblies from local SQLite tables and deletes them together with their linked rows.
 * getAssembleias selects assembly rows dated before or after the current local time. It then runs
 * one more query per assembly to attach its result rows as AssembleiaResultado objects. Both
 * queries share one transaction, which is always ended in finally. excluirAssembleias removes an
 * assembly and its dependent rows in a single transaction, so the deletes either all commit or
 * none do.
 */
package br.newm.afvconsorcio.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.app.AFVApplication;
import db.AppDatabase;

import java.util.ArrayList;

public class AssemblyModel {
    private static final String TAG = "AFV-AssembleiaModel";
    private String data;
    private int id_assembleia;
    private String tipo;
    private String video;

    /**
     * Starts as an empty list, so an assembly with no result rows reports an empty list rather
     * than null.
     */
    private ArrayList<AssembleiaResultado> resultados = new ArrayList<>();

    /**
     * The result may be partial: if any step throws, the error is logged and the assemblies built
     * up to that point are returned.
     */
    public static ArrayList<AssemblyModel> getAssembleias(String filter, String[] params, boolean futuras) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();

        ArrayList<AssemblyModel> assemblies = new ArrayList<>();
        try {
            SharedPreferences prefs = AFVApplication.getPreferences();

            // A stored value of 0 turns off both the ordering and the row limit; 10 applies when
            // nothing is stored.
            int limit = prefs.getInt("4328ef56a27dead11f69a336abc9548a", 10);

            String comparator;
            // true keeps rows dated now or later, false keeps rows strictly earlier, both compared
            // with SQLite's datetime('now','localtime').
            if (futuras) {
                comparator = ">=";
            } else {
                comparator = "<";
            }

            // Example: limit 10 gives " ORDER BY data desc LIMIT 10", so only the 10 newest
            // matching rows come back.
            String limite = limit == 0 ? " " : " ORDER BY data desc LIMIT " + limit;
            Cursor c = db.rawQuery(" SELECT * FROM tb_assembleia  WHERE data " + (comparator + " datetime('now','localtime')") + limite, params);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        AssemblyModel a = new AssemblyModel();
                        a.setId_assembleia(c.getInt(c.getColumnIndex("id_assembleia")));
                        a.setData(c.getString(c.getColumnIndex("data")));
                        a.setVideo(c.getString(c.getColumnIndex("video")));

                        ArrayList<AssembleiaResultado> resultados = new ArrayList<>();
                        try {
                            // Runs one query per assembly. A failure here is only logged, and the
                            // assembly is still added with its empty results list.
                            Cursor ca = db.rawQuery(" SELECT * FROM tb_assembleia  INNER JOIN tb_assembleia_resultado using (id_assembleia) WHERE id_assembleia = ?", new String[]{String.valueOf(a.getId_assembleia())});
                            if (ca != null) {
                                if (ca.moveToFirst()) {
                                    do {
                                        AssembleiaResultado r = new AssembleiaResultado();
                                        r.setBloco(ca.getInt(ca.getColumnIndex("bloco")));
                                        r.setParticipantes(ca.getInt(ca.getColumnIndex("grupo")));
                                        r.setPedra_chave(ca.getString(ca.getColumnIndex("pedra_chave")));
                                        resultados.add(r);
                                    } while (ca.moveToNext());
                                    // The field is replaced only when at least one result row
                                    // exists.
                                    a.setResultados(resultados);
                                }
                                ca.close();
                            }

                        } catch (Exception ex) {
                            Log.e("AFV-AssembleiaModel", "failed to get", ex);
                        }
                        assemblies.add(a);
                    } while (c.moveToNext());
                }
                c.close();
            }
            // Reached only if the whole loop finished; otherwise endTransaction ends the
            // transaction without marking it successful.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("AFV-AssembleiaModel", "failed to get", ex);
        } finally {
            db.endTransaction();
        }

        return assemblies;
    }


    /**
     * Deletes the child rows before the assembly row. tb_provaveis_contemplados is matched by the
     * date string, not by the id, so data must equal the value stored there exactly. If any delete
     * throws, the transaction is never marked successful, so none of the deletes are kept.
     */
    public void excluirAssembleias(String id,String data){
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();
        try {
            db.delete("tb_provaveis_contemplados","data = ?", new String[]{data});
            db.delete("tb_assembleia_resultado","id_assembleia = ?", new String[]{id});
            db.delete("tb_assembleia_arquivo","id_assembleia = ?", new String[]{id});
            db.delete("tb_assembleia","id_assembleia = ?", new String[]{id});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e(TAG, "excluir assembleias", ex);
        } finally {
            db.endTransaction();
        }


    }

    public String getData() {
        return data;
    }

    public int getId_assembleia() {
        return id_assembleia;
    }

    public ArrayList<AssembleiaResultado> getResultados() {
        return resultados;
    }

    public String getTipo() {
        return tipo;
    }

    public String getVideo() {
        return video;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId_assembleia(int id_assembleia) {
        this.id_assembleia = id_assembleia;
    }

    public void setResultados(ArrayList<AssembleiaResultado> resultados) {
        this.resultados = resultados;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setVideo(String video) {
        this.video = video;
    }
}
