/*
 * Dialog that shows, for one installment plan, the payment value for each range of installment
 * numbers, read from tb_venda_valor_parcela by the plan's hash. Each result row adds two cells to
 * a GridLayout: a bold white-on-black range label in row 0 and the currency-formatted value under
 * it in row 1. Ranges therefore run left to right as columns. createCellParams builds the grid
 * specs and gives each column weight 1, so the columns share the width evenly.
 */
package app.dialog2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.PlanModel;

import app.util.AppHelper;
import db.AppDatabase;

import java.text.NumberFormat;

public class InstallmentDialog extends TouchDismissDialog {
    public InstallmentDialog(Context context, PlanModel.Installment data) {
        super(context, R.style.customDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_detalhe_plano);

        setAnchorView(findViewById(R.id.dialog_detalhe_plano_content));

        TextView tvTitle = findViewById(R.id.detalhe_plano_titulo);
        final GridLayout grid = findViewById(R.id.detalhe_plano_grid);

        tvTitle.setText("PRAZO: " + data.getPrazo() + " Meses");

        NumberFormat currencyFormatter = AppHelper.getCurrencyFormat();

        SQLiteDatabase db = AppDatabase.getDatabase();
        // Ordering by parcela_de and then parcela_ate makes the columns appear in installment
        // order; the hash is bound through the ? placeholder.
        Cursor cursor = db.rawQuery("SELECT * FROM tb_venda_valor_parcela WHERE _hash_ = ? ORDER BY parcela_de, parcela_ate", new String[] { data.getHash() });

        // With a null cursor no cells are added, and the dialog shows only its title.
        if (cursor != null) {
            int position = 0, parcelaDe, parcelaAte;
            double valor;

            // getDimension returns pixels, which is why setTextSize uses COMPLEX_UNIT_PX below.
            float textDimen = getContext().getResources().getDimension(R.dimen.font_size_default);

            while (cursor.moveToNext()) {
                parcelaDe = cursor.getInt(cursor.getColumnIndex("parcela_de"));
                parcelaAte = cursor.getInt(cursor.getColumnIndex("parcela_ate"));
                valor = cursor.getDouble(cursor.getColumnIndex("valor"));

                TextView textView = new TextView(context);
                textView.setTypeface(null, Typeface.BOLD);
                textView.setText("Da " + parcelaDe + " a " + parcelaAte);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimen);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(Color.BLACK);
                textView.setPadding(10, 5, 10, 5);

                // position is the column and 0 the row; for example, the third result row puts its
                // label in column 2, row 0.
                GridLayout.LayoutParams glp = createCellParams(position, 0);
                glp.setGravity(Gravity.FILL);
                grid.addView(textView, glp);

                textView = new TextView(context);
                textView.setText(currencyFormatter.format(valor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textDimen);
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(10, 5, 10, 5);

                // The value goes in row 1 of the same column, directly under its range label.
                glp = createCellParams(position, 1);
                grid.addView(textView, glp);

                // position counts the rows read and advances only after both cells of a range are
                // placed.
                position++;
            }

            cursor.close();
        }
    }

    /**
     * Takes the column first and the row second, but LayoutParams expects the row spec first; only
     * the column spec carries the 1.0f weight.
     */
    private GridLayout.LayoutParams createCellParams(int column, int row) {
        GridLayout.Spec iRow = GridLayout.spec(row);
        GridLayout.Spec iColumn = GridLayout.spec(column, 1.0f);

        return new GridLayout.LayoutParams(iRow, iColumn);
    }
}
