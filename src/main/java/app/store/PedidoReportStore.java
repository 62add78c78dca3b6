/*
 * Builds an order report as JSON from tb_pedido and tb_plano, with an optional WHERE clause and
 * bound parameters passed in by the caller. Rows are folded into one JSON object per distinct
 * status. Each object holds a running total rounded to two decimals per order and an array of
 * order ids. The query runs inside a transaction that is always ended in finally. On error the
 * exception goes to AppHelper.buildErrorResponse and whatever was built so far is returned.
 */
package app.store;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppHelper;

import db.AppDatabase;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PedidoReportStore {

    // groups the orders by status, summing their totals and listing their ids
    @SuppressLint("Recycle")
    public static JSONArray getRelatorioPedidos(String query, String[] params) {
        // Result shape is [{status, total, pedidos:[{id_pedido}]}], with one entry per status in
        // the order each status first appears.
        JSONArray restult = new JSONArray();

        SQLiteDatabase db = AppDatabase.getDatabase();
        db.beginTransaction();
        try {
            // query is inserted as raw SQL after WHERE, and params must supply one value for each
            // ? in it. A null query means no filter.
            Cursor c = db.rawQuery(" SELECT id_pedido, valor_total as total, status as status_pedido" +
                            " FROM tb_pedido LEFT JOIN tb_plano " + (query == null ? "" : " WHERE " + query) +
                            " GROUP BY id_pedido "
                    , params);
            if (c != null) {
                if (c.moveToFirst()) {
                    // add returns false for a status that already has an entry, so that row is
                    // merged into the existing entry instead of starting a new one.
                    Set<String> uniqueValues = new HashSet<>();
                    do {
                        if (!uniqueValues.add(c.getString(c.getColumnIndex("status_pedido")))) {
                            for (int i = 0; i < restult.length(); i++) {
                                JSONObject jsonObject = restult.getJSONObject(i);
                                if (c.getString(c.getColumnIndex("status_pedido")).equals(jsonObject.getString("status"))) {
                                    // String.format uses the default locale, which may write a
                                    // decimal comma, for example "4,50". Replacing the comma with
                                    // a point lets parseDouble read it as 4.5.
                                    String total = String.format("%.2f", c.getDouble(c.getColumnIndex("total")))
                                            .replace(",", ".");
                                    // Worked example: orders 1 and 2, both "aberto", with totals
                                    // 10.25 and 4.5. The entry starts at 10.25 with pedidos
                                    // [{id_pedido:1}] and becomes 14.75 with pedidos
                                    // [{id_pedido:1},{id_pedido:2}]. Only each addend is rounded,
                                    // not the sum.
                                    jsonObject.put("total", (jsonObject.getDouble("total")) + Double.parseDouble(total));
                                    JSONObject pedido = new JSONObject();
                                    pedido.put("id_pedido", c.getInt(c.getColumnIndex("id_pedido")));
                                    jsonObject.getJSONArray("pedidos").put(pedido);
                                    break;
                                }
                            }
                        } else {
                            // This is the first row seen for this status, so it creates the entry
                            // with its rounded total and a one-element id list.
                            @SuppressLint("Range") double total = c.getDouble(c.getColumnIndex("total"));
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("status", c.getString(c.getColumnIndex("status_pedido")));
                            jsonObject.put("total", Double.parseDouble(String.format("%.2f", total).replace(",", ".")));
                            JSONArray pedidos = new JSONArray();
                            JSONObject pedido = new JSONObject();
                            pedido.put("id_pedido", c.getInt(c.getColumnIndex("id_pedido")));
                            pedidos.put(pedido);
                            jsonObject.put("pedidos", pedidos);
                            restult.put(jsonObject);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            AppHelper.buildErrorResponse("AFV-RelPersist", ex);
        } finally {
            db.endTransaction();
        }

        return restult;
    }


}
