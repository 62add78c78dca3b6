/*
 * Lists compliant quotas on top of BaseListAdapter, binding five values from each
 * CotaAdimplenteModel into an ItemHolder. The getValor_credito value is shown through a currency
 * NumberFormat obtained once from AppHelper in the constructor.
 */
package adapter;

import android.content.Context;
import android.view.View;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.CotaAdimplenteModel;

import app.util.AppHelper;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public final class CompliantQuotaAdapter extends BaseListAdapter<ItemHolder, CotaAdimplenteModel> {

    private NumberFormat moneyFormat;

    public CompliantQuotaAdapter(Context context) {
        super(context, R.layout.adapter_cotas_adimplentes);

        DecimalFormat moneyFormat = AppHelper.getCurrencyFormat();
        this.moneyFormat = moneyFormat;
    }

    @Override
    protected void bindViewHolder(ItemHolder holder, int position) {
        CotaAdimplenteModel cota = getItem(position);
        // A null item sets nothing, so the row's views keep whatever text they already had.
        if (cota != null) {
            holder.getFirstText().setText(cota.getData_alocacao());
            holder.getSecondText().setText(cota.getCodigo_grupo());
            holder.getThirdText().setText(cota.getCodigo_cota());
            holder.getPlainText().setText(cota.getNome_consorciado());
            holder.getLastText().setText(this.moneyFormat.format(cota.getValor_credito()));
        }
    }

    @Override
    protected ItemHolder createViewHolder(View view) {
        return new ItemHolder(view);
    }
}
