/*
 * Builds the rows of a home menu list from plain label strings. getView inflates a row for each
 * label and matches it against a fixed set of menu captions. A match gets its icon tinted through
 * UiUtils using the shared backgroundColor. Any other label becomes a centred, italic, coloured
 * text row that shows an edit icon instead of the menu icon. The edit flag tells the end of
 * getView whether the text was already set inside the switch.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import app.util.UiUtils;

import java.util.List;

public class HomeMenuAdapter extends ArrayAdapter<String> {

    /**
     * Static, so every instance shares it; loadIcon reads it on each call, so a change affects
     * only rows drawn after it.
     */
    public static int backgroundColor = R.color.cinza_fundo;

    public HomeMenuAdapter(Context context, List<String> listData) {
        // The layout id given here is the same one getView inflates, because getView builds every
        // row itself instead of using ArrayAdapter's default view.
        super(context, R.layout.adapter_home_itens, listData);
    }

    private void loadIcon(ImageView img, int resId) {
        Drawable drawable = UiUtils.getIconWithGradientColor(getContext(), resId, backgroundColor);
        img.setImageDrawable(drawable);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is not reused, so the view changes
        // made in the default branch never carry over into another label's row.
        View rowView = inflater.inflate(R.layout.adapter_home_itens, parent,
                false);

        TextView textView = rowView.findViewById(R.id.lbl_home_adapter_nome);
        ImageView icon = rowView.findViewById(R.id.img_home_adapter_icon);
        ImageView icon_edit = rowView.findViewById(R.id.img_home_adapter_icon_edit);

        String text = getItem(position);

        boolean edit = false;
        // Labels must match exactly, accents and case included; a null label throws
        // NullPointerException here, because a String switch calls hashCode.
        switch (text) {
            case "Planos":
                loadIcon(icon, R.drawable.icon_menu_produtos);
                break;
            case "Vendas":
                loadIcon(icon, R.drawable.icon_menu_pedidos);
                break;
            case "Área do Parceiro":
                loadIcon(icon, R.drawable.icon_menu_relatorio_top20);
                break;
            case "Relatório":
                loadIcon(icon, R.drawable.icon_menu_relatorio);
                break;
            case "Aceites":
                loadIcon(icon, R.drawable.icon_menu_aceites);
                break;
            case "Portal de Notícias":
                loadIcon(icon, R.drawable.icon_menu_email);
                break;
            case "Clientes":
                loadIcon(icon, R.drawable.icon_pessoa);
                break;
            case "Gestão da carteira":
                loadIcon(icon, R.drawable.icon_carteira);
                break;
            case "Atualização":
                loadIcon(icon, R.drawable.icon_menu_atualizacoes);
                break;
            case "Sobre o AFV":
                loadIcon(icon, R.drawable.icon_menu_sobre);
                break;
            case "Sair":
                loadIcon(icon, R.drawable.ic_logout);
                break;
            // Any label not listed above is drawn as an editable entry: the menu icon is hidden,
            // only the edit icon shows, and the text is set here, which is why edit becomes true.
            default:
                edit = true;
                icon_edit.setVisibility(View.VISIBLE);
                loadIcon(icon_edit, R.drawable.icon_edit);

                icon.setBackgroundDrawable(null);
                textView.setText(text);
                textView.setTextColor(Color.parseColor("#0798b3"));
                icon.setVisibility(View.GONE);
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                textView.setTypeface(null, Typeface.ITALIC);
                LinearLayout.MarginLayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so the left and right margins of 10 do not scale with
                // screen density.
                lp.setMargins(10, 0, 10, 0);
                textView.setLayoutParams(lp);
                break;
        }

        if (!edit) {
            textView.setText(text);
        }

        return rowView;
    }

}
