/*
 * Saves and reads back the e-mail text typed for an order in table tb_r_email_pedido, keyed by
 * id_pedido, through the database that AppDatabase.getDatabase returns. inserirEmailPedido writes
 * and getEmailsPedidos reads the same emails_digitados column. Instances separately hold one id
 * and address and print as that address.
 */
package br.newm.afvconsorcio.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import db.AppDatabase;

public class EmailPedido {

    private int id_email ;
    private String email ;

    /**
     * Runs the insert inside a transaction; an exception is only logged, so endTransaction runs
     * without setTransactionSuccessful, the insert is rolled back and the caller gets no signal.
     */
    public static void inserirEmailPedido(int numeroPedido, String email_digitado) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();

        try {
            ContentValues values = new ContentValues();
            values.put("id_pedido", numeroPedido);
            values.put("emails_digitados", email_digitado);
            // CONFLICT_REPLACE deletes any existing row that clashes on a unique or primary key
            // and then inserts this one.
            db.insertWithOnConflict("tb_r_email_pedido", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("inserir e-mails digitados", "inserirEmailsDigitados", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the empty string, not null, when no row matches or the query throws; if several rows
     * match, only the first row read is used.
     */
    public static String getEmailsPedidos(int numeroPedido) {
        String email_digitado = "" ;
        SQLiteDatabase db = AppDatabase.getDatabase();

        try {
            Cursor cursor = db.rawQuery("SELECT * FROM tb_r_email_pedido WHERE id_pedido = ?",
                    new String[]{String.valueOf(numeroPedido)});

            if (cursor != null ){
                if ( cursor.moveToFirst()){
                    email_digitado = cursor.getString(cursor.getColumnIndex("emails_digitados")) ;
                }
                cursor.close();
            }

        }catch (Exception e){
            Log.e("get emails digitados", "failed to get", e);
        }

        return  email_digitado ;
    }


    public String getEmail() {
        return email;
    }

    public int getId_email() {
        return id_email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId_email(int id_email) {
        this.id_email = id_email;
    }


    @Override
    public String toString(){
        // Returns the address itself, which is null when setEmail was never called.
        return getEmail() ;
    }
}
