/*
 * Reads and updates document data for one contract (id_contrato). It gives the display status of
 * the order's document check, lists the attached documents and says whether any exist. It can also
 * mark one document as sent and remove the document entries from the timeline table. Each method
 * gets the shared database itself, and the read methods return empty values rather than null when
 * nothing matches.
 */
package app.store;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.newm.afvconsorcio.model.DocumentoAnexo;

import db.AppDatabase;

import java.util.ArrayList;

public class PedidoDocsStore {

    @SuppressLint("Recycle")
    public static String getStatusInfDoc(int idContrato) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        // Stays empty when no order matches the contract, so callers can tell a missing order
        // apart from "Pendente".
        String status = "";

        Cursor cursorStatus = db.rawQuery("SELECT status_inf_doc FROM tb_pedido tbp WHERE tbp.id_contrato = ?",
                new String[]{
                        String.valueOf(idContrato)
                });
        if (cursorStatus != null) {
            // Only the first matching order row is read.
            if (cursorStatus.moveToNext()) {
                // Matching is exact and case-sensitive on the stored lowercase text; a null status
                // falls to the default case.
                switch (String.valueOf(cursorStatus.getString(cursorStatus.getColumnIndex("status_inf_doc")))) {
                    // For example, a stored "aprovado" is shown as "Aprovado", and "Aprovado"
                    // stored with a capital letter would show as "Pendente".
                    case "aguardando aprovação": {
                        status = "Aguardando Aprovação";
                        break;
                    }
                    case "aprovado":{
                        status = "Aprovado";
                        break;
                    }
                    case "reprovado":{
                        status = "Reprovado";
                        break;
                    }
                    default:{
                        status = "Pendente";
                        break;
                    }
                }
            }
            cursorStatus.close();
        }
        return status;

    }

    public static void clearDocsTimeline(){
        SQLiteDatabase db = AppDatabase.getDatabase();
        // The delete runs in a transaction, so a failure rolls it back; the error is only logged.
        db.beginTransaction();

        try {
            // Only rows whose TIPO is "docs" are removed; other timeline entries stay.
            db.delete("tb_timeline", "TIPO = ?", new String[]{"docs"});
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            Log.e("docs", "excluir Docs timeline", ex);
        } finally {
            db.endTransaction();
        }
    }
    @SuppressLint("Recycle")
    public static ArrayList<DocumentoAnexo> getDocs(int idContrato) {
        // Returned empty, not null, when the contract has no documents.
        ArrayList<DocumentoAnexo> docsAnexados = new ArrayList<>();
        SQLiteDatabase db = AppDatabase.getDatabase();
        // Rows come back sorted by their ordem column, so the list keeps the documents' display
        // order.
        Cursor cursorDocs = db.rawQuery("SELECT * FROM tb_pedido_docs tpd WHERE tpd.id_contrato = ? order by ordem",
                new String[]{
                        String.valueOf(idContrato)
                });
        if (cursorDocs != null) {
            while (cursorDocs.moveToNext()) {
                DocumentoAnexo newDocumentoAnexo = new DocumentoAnexo();
                newDocumentoAnexo.setIdPedidoDocs(cursorDocs.getInt(cursorDocs.getColumnIndex("id_pedido_docs")));
                newDocumentoAnexo.setIdContrato(cursorDocs.getInt(cursorDocs.getColumnIndex("id_contrato")));
                newDocumentoAnexo.setNomeDocumento(cursorDocs.getString(cursorDocs.getColumnIndex("nome")));
                newDocumentoAnexo.setNomeArquivo(cursorDocs.getString(cursorDocs.getColumnIndex("nome_arquivo")));
                newDocumentoAnexo.setStatus(cursorDocs.getString(cursorDocs.getColumnIndex("status")));
                newDocumentoAnexo.setComentario(cursorDocs.getString(cursorDocs.getColumnIndex("comentario")));
                newDocumentoAnexo.setHash(cursorDocs.getString(cursorDocs.getColumnIndex("hash")));
                docsAnexados.add(newDocumentoAnexo);
            }
            cursorDocs.close();
        }
        return docsAnexados;
    }

    @SuppressLint("Recycle")
    public static boolean hasDocs(int idContrato) {
        boolean hasDocs = false;
        SQLiteDatabase db = AppDatabase.getDatabase();
        // SELECT 1 reads no columns; only whether a first row exists matters.
        Cursor cursorDocs = db.rawQuery("SELECT 1 FROM tb_pedido_docs WHERE id_contrato = ?"
                , new String[]{String.valueOf(idContrato)});

        if (cursorDocs != null) {
            hasDocs = cursorDocs.moveToNext();
            cursorDocs.close();
        }

        return hasDocs;
    }
    /**
     * Marks one document as sent and stores its hash and file name. An id that matches no row
     * updates nothing and raises no error.
     */
    public static void updateDocEnviado(int idPedidoDocs, String hash, String nomeArquivo) {
        SQLiteDatabase db = AppDatabase.getDatabase();

        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("status", "enviado");
        values.put("nome_arquivo", nomeArquivo);

        db.update("tb_pedido_docs", values, "id_pedido_docs = ?",
                new String[]{String.valueOf(idPedidoDocs)});
    }
}
