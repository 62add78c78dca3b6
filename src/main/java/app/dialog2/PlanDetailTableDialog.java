/*
 * Dialog that builds, for several installment plans, a table of common-fund and administration-fee
 * rates per installment range, read from tb_venda_fundo_taxa. When shown, it rotates the table 90
 * degrees to display it in landscape. A first pass over all plans finds the largest number of
 * ranges any plan has; that count sets the width of both the fund block and the fee block of
 * columns. A second pass writes each plan's term, ranges and rates into two grid rows, pads
 * shorter plans with blank cells, and records each plan's last parcela_ate. A third pass fills the
 * total column from those records, and the header cells are added last.
 */
package app.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.PlanModel;

import app.util.AppHelper;
import db.AppDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlanDetailTableDialog extends TouchDismissDialog {
    /**
     * Kept so addViewToGrid can create TextViews.
     */
    private Context context;
    /**
     * Shared by all the cell helpers, which add their views directly to this grid.
     */
    private GridLayout grid;

    public PlanDetailTableDialog(Context context, ArrayList<PlanModel.Installment> planDetails) {
        super(context, R.style.customDialog);

        this.context = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_detalhe_plano);

        final LinearLayout content = findViewById(R.id.dialog_detalhe_plano_content);

        // The cast holds only while the content's parent in dialog_detalhe_plano is a FrameLayout.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) content.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.setMargins(5, 5, 5, 5);
        content.setLayoutParams(lp);

        setAnchorView(content);

        // Rotates the table to landscape once the dialog has been laid out
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Size is read in onShow, once layout has run; after a 90° turn the width and
                // height are swapped, so 800x400 becomes width 400, height 800.
                int w = content.getWidth();
                int h = content.getHeight();
                content.setRotation(90);

                ViewGroup.LayoutParams params = content.getLayoutParams();
                params.width = h;
                params.height = w;
                content.setLayoutParams(params);
            }
        });

        TextView tvTitle = findViewById(R.id.detalhe_plano_titulo);
        grid = findViewById(R.id.detalhe_plano_grid);
        grid.setBackgroundColor(Color.BLACK);

        tvTitle.setVisibility(View.GONE);

        int column = 0;
        int row = 0;

        // The term header spans rows 0 and 1 of column 0, above each plan's term cell.
        TextView tv = addSpanCell("Prazo da Cota", column, row, 1, 2);
        tv = makeBold(tv);

        // Maps each plan hash to the parcela_ate of its last range, for the Total column; a
        // repeated hash keeps the last value written.
        Map<String, Integer> mapRowCount = new HashMap<>();

        SQLiteDatabase db = AppDatabase.getDatabase();

        // Ends as the largest range count of any plan; for example, plans with 3 and 5 ranges give
        // 5.
        int maxColumnRiskFund = 0;

        for (PlanModel.Installment installment : planDetails) {
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM tb_venda_fundo_taxa WHERE _hash_ = ? ORDER BY parcela_de, parcela_ate",
                    new String[]{installment.getHash()});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        maxColumnRiskFund = Math.max(cursor.getCount(), maxColumnRiskFund);
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        for (PlanModel.Installment installment : planDetails) {
            Cursor cursor = db.rawQuery(
                    "SELECT * FROM tb_venda_fundo_taxa WHERE _hash_ = ? ORDER BY parcela_de, parcela_ate",
                    new String[]{installment.getHash()});

            if (cursor != null) {
                // Each term cell spans two rows starting at row + 2, because rows 0 and 1 hold the
                // headers.
                addBottomMargin(addSpanCell(String.valueOf(installment.getPrazo()), column, row + 2, 1, 2));

                int currentRow = 0;
                int parcelaAte = 0;

                if (cursor.moveToFirst()) {
                    do {
                        int parcelaDe = cursor.getInt(cursor.getColumnIndex("parcela_de"));
                        parcelaAte = cursor.getInt(cursor.getColumnIndex("parcela_ate"));
                        double fundoComum = cursor.getDouble(cursor.getColumnIndex("fundo_comum"));
                        double taxaAdm = cursor.getDouble(cursor.getColumnIndex("taxa_adm"));

                        // Each range is written twice in row + 2: at column 1 + currentRow in the
                        // fund block and at 1 + maxColumnRiskFund + currentRow in the fee block.
                        // With a maximum of 5, the range at index 2 lands in columns 3 and 8, and
                        // its rates go in row + 3 below.
                        addCell(parcelaDe + " a " + parcelaAte, 1 + currentRow , row + 2);
                        addCell(parcelaDe + " a " + parcelaAte, 1 + maxColumnRiskFund + currentRow, row + 2);

                        TextView tvFundoComum = addCell(String.valueOf(fundoComum), 1 + currentRow, row + 3);
                        tvFundoComum = makeBold(tvFundoComum);

                        addBottomMargin(tvFundoComum);

                        TextView tvTaxaAdm = addCell(String.valueOf(taxaAdm), maxColumnRiskFund +  1 + currentRow, row + 3);
                        tvTaxaAdm = makeBold(tvTaxaAdm);

                        addBottomMargin(tvTaxaAdm);

                        currentRow++;

                    }while (cursor.moveToNext());
                }

                cursor.close();

                // Plans with fewer ranges than the maximum get blank two-row cells, so every plan
                // fills the same columns; for example, 3 ranges against a maximum of 5 add blanks
                // at indices 3 and 4 in both blocks.
                for (int i = currentRow; i < maxColumnRiskFund; i++) {
                    addBottomMargin(addSpanCell("", 1 + i, row + 2, 1, 2));
                    addBottomMargin(addSpanCell("", maxColumnRiskFund + 1 + i, row + 2, 1, 2));
                }

                // parcelaAte holds the last row's value, the highest range given the ORDER BY, or
                // 0 when there were no rows.
                mapRowCount.put(installment.getHash(), parcelaAte);
            }

            // Each plan takes two rows, so the plan at index k occupies rows 2k + 2 and 2k + 3.
            row += 2;
        }

        row = 0;

        // row restarts at 0 and is incremented before use, so each plan's total lands on the same
        // rows as its data.
        for (PlanModel.Installment installment : planDetails) {
            int lastParcelaAte = mapRowCount.get(installment.getHash());
            final String parcela = "1" + " a " + lastParcelaAte;

            row += 2;

            // The Total column sits at maxColumnRiskFund*2+1, just past both blocks, and shows "1
            // a <last>" with the plan's overall admin-fee percentage below it.
            addCell(parcela, maxColumnRiskFund*2+1, row);

            TextView tvTaxaAdminValue = addCell(AppHelper.formatNumber(installment.getTaxa_adm()) + " %", maxColumnRiskFund*2+1, row + 1);
            tvTaxaAdminValue = makeBold(tvTaxaAdminValue);

            addBottomMargin(tvTaxaAdminValue);
        }

        // Headers are added last because their spans need maxColumnRiskFund; their explicit row
        // and column specs still place them at the top.
        TextView tvTitleCommonFund = addSpanCell("FUNDO COMUM\n(AMORTIZA\u00c7\u00c3O MENSAL)", 1, 0, maxColumnRiskFund, 1);
        tvTitleCommonFund = makeBold(tvTitleCommonFund);

        // Starts at column 1 + maxColumnRiskFund and spans 1 + maxColumnRiskFund columns, which
        // takes it through the Total column at 2*maxColumnRiskFund + 1.
        TextView tvTitleAdminTax = addSpanCell("TAXA ADM. MENSAL", 1 + maxColumnRiskFund, 0, 1 + maxColumnRiskFund, 1);
        tvTitleAdminTax = makeBold(tvTitleAdminTax);

        TextView tvMonthly01 = addSpanCell("Mensal", 1, 1, maxColumnRiskFund, 1);
        tvMonthly01 = makeBold(tvMonthly01);

        TextView tvMonthly02 = addSpanCell("Mensal", 1 + maxColumnRiskFund, 1, maxColumnRiskFund, 1);
        tvMonthly02 = makeBold(tvMonthly02);

        TextView tvTotal = addCell("Total", maxColumnRiskFund * 2 + 1, 1);
        tvTotal = makeBold(tvTotal);
    }

    private TextView addCell(String value, int column, int row) {
        return addSpanCell(value, column, row, 1, 1);
    }

    private TextView addSpanCell(String value, int column, int row, int columnSpan, int rowSpan) {
        GridLayout.Spec iRow = GridLayout.spec(row, rowSpan);
        GridLayout.Spec iColumn = GridLayout.spec(column, columnSpan);
        GridLayout.LayoutParams glp = new GridLayout.LayoutParams(iRow, iColumn);

        TextView view = addViewToGrid(value, glp);

        // Stripes by row: even rows are white and odd rows light gray, replacing the white set in
        // addViewToGrid; header row 0 is white and row 1 is gray.
        view.setBackgroundColor((row % 2 == 0) ? Color.WHITE : Color.LTGRAY);

        return view;
    }

    private TextView addViewToGrid(String value, GridLayout.LayoutParams layoutParams) {
        TextView textView = new TextView(context);
        textView.setText(value);
        textView.setGravity(Gravity.CENTER);
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(5, 5, 5, 5);
        // FILL gravity stretches each cell over its whole span, and the 1 px margins let the black
        // grid background show as borders.
        layoutParams.setGravity(Gravity.FILL);
        layoutParams.setMargins(1, 1, 1, 1);
        grid.addView(textView, layoutParams);

        return textView;
    }

    private TextView makeBold(TextView view) {
        view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Works only on views already added through addViewToGrid, whose params are
     * GridLayout.LayoutParams; the bottom margin of 5 separates one plan's rows from the next.
     */
    private TextView addBottomMargin(TextView view) {
        GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(1, 1, 1, 5);
        view.setLayoutParams(layoutParams);
        return view;
    }
}
