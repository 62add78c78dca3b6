/*
 * Lists overdue quotas on top of BaseListAdapter, binding fields from each CotaAtrasadaModel into
 * a SummaryHolder. getVl_bem_atual and getParcelas_atrasadas both go through the currency format
 * from AppHelper. Tapping a row opens DetalheCotaAtrasadaFragment with that quota.
 */
package adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.CotaAtrasadaModel;

import app.client.DetalheCotaAtrasadaFragment;
import app.util.AppHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class OverdueQuotaAdapter extends BaseListAdapter<SummaryHolder, CotaAtrasadaModel> {

    private NumberFormat moneyFormat;

    public OverdueQuotaAdapter(Context context) {
        super(context, R.layout.adapter_cotas_atrasadas);

        DecimalFormat moneyFormat = AppHelper.getCurrencyFormat();
        this.moneyFormat = moneyFormat;
    }

    @Override
    protected void bindViewHolder(SummaryHolder holder, int position) {
        CotaAtrasadaModel cota = getItem(position);
        if (cota != null) {
            holder.getTitle().setText(cota.getStatus());
            holder.getConsorciadoText().setText(cota.getNm_consorciado());
            holder.getGrupoText().setText(cota.getCd_grupo());
            holder.getCotaText().setText(cota.getCd_cota());
            holder.getTelefoneText().setText(cota.getTelefone());
            holder.getCidadeText().setText(cota.getNm_cidade());
            holder.getValorBemText().setText(this.moneyFormat.format(cota.getVl_bem_atual()));
            holder.getParcelasAtrasadasText().setText(this.moneyFormat.format(cota.getParcelas_atrasadas()));

            // The click handler is set again on every bind, so a recycled row opens the quota it
            // now shows.
            holder.getContainer().setOnClickListener(view -> {
                openDetails(cota, view);
            });
        }
    }

    @Override

    protected SummaryHolder createViewHolder(View view) {
        return new SummaryHolder(view);
    }

    /**
     * The quota travels as a Parcelable under the key "cota", and the fragment is added through
     * NavigationActivity.addFragmentWithArgs; the view argument goes unused.
     */
    private static final void openDetails(final CotaAtrasadaModel cota, View view) {
        Bundle args = new Bundle();
        args.putParcelable("cota", cota);
        NavigationActivity.addFragmentWithArgs(new DetalheCotaAtrasadaFragment(), args);
    }
}
