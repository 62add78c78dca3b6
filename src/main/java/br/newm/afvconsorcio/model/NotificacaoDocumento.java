/*
 * Reads and marks document-status notifications, stored per contract number in
 * tb_documento_notificacao. getDocumentoFaseObs loads the row with the highest id_status_documento
 * for a number into an instance of this class, and lidoDocumentoNotificado flags every row for
 * that number as read. The instance fields mirror the table's columns one for one.
 */
package br.newm.afvconsorcio.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db.AppDatabase;

public class NotificacaoDocumento {

    private int id_status_documento, numero_contrato ;
    private String nome_fase ;
    private String observacao ;
    /**
     * Boxed Boolean, so it stays null until setLida is called or a row is loaded.
     */
    private Boolean lida ;
    /**
     * Timestamp kept as the raw text of the column, not parsed into a date.
     */
    private String data_hora_notificacao ;

    /**
     * Returns null when no row matches, so callers must check the result. The parameter is
     * compared with numero_contrato; with several rows, ordering by id_status_documento descending
     * makes the first row the largest id, so ids 3, 7 and 5 yield the row with 7.
     */
    public static NotificacaoDocumento getDocumentoFaseObs(int numeroPedido){

        NotificacaoDocumento notificacao = null;
        SQLiteDatabase db = AppDatabase.getDatabase();
        // Nothing in this method catches exceptions, so a database error reaches the caller.
        Cursor cursor = db.rawQuery("SELECT * FROM tb_documento_notificacao WHERE numero_contrato = ? " +
                "ORDER BY id_status_documento DESC",
                new String[]{String.valueOf(numeroPedido)});

        if (cursor != null ) {
            if  (cursor.moveToFirst()) {
                notificacao = new NotificacaoDocumento() ;
                notificacao.setId_status_documento(cursor.getInt(cursor.getColumnIndex("id_status_documento")));
                notificacao.setNumero_contrato(cursor.getInt(cursor.getColumnIndex("numero_contrato")));
                notificacao.setNome_fase(cursor.getString(cursor.getColumnIndex("nome_fase")));
                notificacao.setObservacao(cursor.getString(cursor.getColumnIndex("observacao"))) ;
                // Only a stored 1 gives true; any other integer gives false.
                notificacao.setLida(cursor.getInt(cursor.getColumnIndex("lida")) == 1);
                notificacao.setData_hora_notificacao(cursor.getString(cursor.getColumnIndex("data_hora_notificacao")) ) ;
            }
            cursor.close();
        }

        return notificacao ;
    }

    /**
     * Marks every row of the contract as read, not just the latest one returned by
     * getDocumentoFaseObs. The true put in ContentValues is stored as 1, which matches the == 1
     * test on read. The number of updated rows is not returned.
     */
    public static void lidoDocumentoNotificado(int numero_contrato){

        SQLiteDatabase db = AppDatabase.getDatabase() ;
        ContentValues values = new ContentValues() ;

        values.put("lida", true) ;
        db.update("tb_documento_notificacao", values,
                "numero_contrato = ?", new String[]{String.valueOf(numero_contrato)}) ;
    }

    public String getData_hora_notificacao() {
        return data_hora_notificacao;
    }

    public int getId_status_documento() {
        return id_status_documento;
    }

    public Boolean getLida() {
        return lida;
    }

    public String getNome_fase() {
        return nome_fase;
    }

    public int getNumero_contrato() {
        return numero_contrato;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setData_hora_notificacao(String data_hora_notificacao) {
        this.data_hora_notificacao = data_hora_notificacao;
    }

    public void setId_status_documento(int id_status_documento) {
        this.id_status_documento = id_status_documento;
    }

    public void setLida(Boolean lida) {
        this.lida = lida;
    }

    public void setNome_fase(String nome_fase) {
        this.nome_fase = nome_fase;
    }

    public void setNumero_contrato(int numero_contrato) {
        this.numero_contrato = numero_contrato;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
