/*
 * Loads the sale point's hierarchy remotely, shows it as one flat multiple-choice list, and turns
 * the checked rows into code lists for a new portfolio screen. The constructor receives the
 * current filter's code lists, disables filtering and starts the fetch. showHierarchy stores the
 * result and builds the rows, and onClick maps the checked positions back to codes. addRows and
 * collectChecked must use the same order (accreditors, then partners, then commissioned), because
 * positions are matched by counting through the three lists in that order.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.HierarchyModel;

import app.client.PortfolioFragment;
import app.sync.RemoteCalls;
import app.ui.ToastUtils;
import app.util.ErrorCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Portfolio hierarchy filter: lists the accreditors, partners and commissioned points under the
 * logged sale point, checked as in the current filter, and reopens the portfolio scoped to the
 * checked ones (and to the sale point's own sales when that box is checked).
 */
public class HierarchyFilterDialog extends Dialog implements View.OnClickListener {
    /**
     * Holds the codes checked in the filter the portfolio is using now. It may be null, in which
     * case no row of that level starts checked.
     */
    private final ArrayList<String> credenciadores;
    private final ArrayList<String> parceiros;
    private final ArrayList<String> comissionados;
    private final ListView listView;
    private final ProgressBar progressBar;
    private final CheckBox salesCheck;
    private final Button filterButton;
    /**
     * Null until the fetch succeeds. onClick walks the same object's lists again, so their order
     * must not change between showing the rows and filtering.
     */
    private HierarchyModel hierarchy;

    public HierarchyFilterDialog(Context context, ArrayList<String> credenciadores, ArrayList<String> parceiros,
                                 ArrayList<String> comissionados, boolean selecionarVendas) {
        super(context, R.style.customDialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_filtro_hierarquia);

        this.credenciadores = credenciadores;
        this.parceiros = parceiros;
        this.comissionados = comissionados;

        listView = findViewById(R.id.lsv_filtro_hierarquia);
        progressBar = findViewById(R.id.pgb_filtro_hierarquia);
        salesCheck = findViewById(R.id.chk_filtro_hierarquia_vendas);
        filterButton = findViewById(R.id.btn_filtro_hierarquia_filtrar);

        salesCheck.setChecked(selecionarVendas);
        // Filtering waits for the hierarchy, since the checked rows are read against it.
        filterButton.setEnabled(false);
        filterButton.setOnClickListener(this);
        findViewById(R.id.btn_filtro_hierarquia_cancelar).setOnClickListener(this);

        // On error the message is shown and the dialog closes, so a failed fetch leaves no dialog
        // open.
        RemoteCalls.fetchHierarchy(true, false, new ErrorCallback<HierarchyModel>() {
            @Override
            public void onResult(HierarchyModel result) {
                showHierarchy(result);
            }

            @Override
            public void onError(String error) {
                ToastUtils.show(getContext(), error);
                dismiss();
            }
        });
    }

    /**
     * Rows go accreditors, partners (by name), commissioned; each row is checked when its code is
     * in the list the portfolio is using now.
     */
    private void showHierarchy(HierarchyModel result) {
        hierarchy = result;
        if (!result.getParceiros().isEmpty()) {
            // The first partner is used as the comparator, and an empty list is skipped because
            // get(0) would throw. The sort works on the model's own list before the rows are
            // built, so the position walk in onClick sees the same order.
            Collections.sort(result.getParceiros(), result.getParceiros().get(0));
        }

        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Boolean> checked = new ArrayList<>();
        addRows(result.getCredenciadores(), credenciadores, "Credenciador", labels, checked);
        addRows(result.getParceiros(), parceiros, "Parceiro", labels, checked);
        addRows(result.getComissionados(), comissionados, "Comissionado", labels, checked);

        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice, labels));
        // Checks are applied by position after the adapter is set; row i here is entry i of
        // labels.
        for (int i = 0; i < checked.size(); i++) {
            listView.setItemChecked(i, checked.get(i));
        }

        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        filterButton.setEnabled(true);
    }

    private static void addRows(List<? extends HierarchyModel.HierarchyItem> items, ArrayList<String> selected,
                                String level, ArrayList<String> labels, ArrayList<Boolean> checked) {
        for (HierarchyModel.HierarchyItem item : items) {
            labels.add(level + ": " + item.getNome());
            // Membership is tested on the code, not on the label, and a null selection list leaves
            // every row of that level unchecked.
            checked.add(selected != null && selected.contains(item.getCodigo()));
        }
    }

    @Override
    public void onClick(View v) {
        // Only the filter and cancel buttons are wired, so anything else means cancel and closes
        // without changing the portfolio.
        if (v != filterButton) {
            dismiss();
            return;
        }

        ArrayList<String> novosCredenciadores = new ArrayList<>();
        ArrayList<String> novosParceiros = new ArrayList<>();
        ArrayList<String> novosComissionados = new ArrayList<>();
        // Positions that were never checked read as false, so unchecked rows add nothing.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Each call starts where the previous level ended. For example, with 2 accreditors and 3
        // partners, partners use positions 2 to 4 and commissioned points start at 5.
        int position = collectChecked(hierarchy.getCredenciadores(), checked, 0, novosCredenciadores);
        position = collectChecked(hierarchy.getParceiros(), checked, position, novosParceiros);
        collectChecked(hierarchy.getComissionados(), checked, position, novosComissionados);

        // With nothing checked and the sales box off, the filter would select nothing, so the
        // dialog stays open and shows a toast.
        if (novosCredenciadores.isEmpty() && novosParceiros.isEmpty() && novosComissionados.isEmpty() && !salesCheck.isChecked()) {
            ToastUtils.show(getContext(), "Selecione ao menos um item do filtro");
            return;
        }

        String nomeHierarquia = hierarchy.getNome_Hierarquia();
        // A partner hierarchy also tells the details screen to include the logged sale point, set
        // below.
        boolean parceiro = HierarchyModel.HIERARQUIA_PARCEIRO.equals(nomeHierarquia);
        Bundle args = new Bundle();
        args.putStringArrayList("credenciadores", novosCredenciadores);
        args.putStringArrayList("parceiros", novosParceiros);
        args.putStringArrayList("comissionados", novosComissionados);
        // The portfolio uses these lists as they are instead of fetching the hierarchy again.
        args.putBoolean("carregar_hierarquia", false);
        args.putString("nome_hierarquia", nomeHierarquia);
        args.putBoolean("isParceiro", parceiro);
        args.putBoolean("isComissionado", HierarchyModel.HIERARQUIA_COMISSIONADO.equals(nomeHierarquia));
        args.putBoolean("selecionar_vendas", salesCheck.isChecked());
        // Both sales flags take the same checkbox value.
        args.putBoolean("deve_incluir_ponto_venda", salesCheck.isChecked());
        args.putBoolean("detalhes_deve_incluir_pv_logado", parceiro);

        // Closes the dialog, then replaces the current screen with a portfolio built from these
        // arguments.
        dismiss();
        NavigationActivity.replaceFragmentWithArgs(new PortfolioFragment(), args);
    }

    /** Adds the codes of the checked rows starting at position; returns the position after them. */
    private static int collectChecked(List<? extends HierarchyModel.HierarchyItem> items, SparseBooleanArray checked,
                                      int position, ArrayList<String> codes) {
        for (HierarchyModel.HierarchyItem item : items) {
            // The position increments on every row, checked or not, so the returned value is the
            // start plus the size of items.
            if (checked.get(position++)) {
                codes.add(item.getCodigo());
            }
        }
        return position;
    }
}
