/*
 * Lists Cliente records with a tinted person icon, a display name and a detail text of up to two
 * lines. getView recycles rows through a ClienteHolder tag, picks the name by person type and
 * builds the details from the first phone and the first e-mail when present.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.Cliente;

import app.util.AppHelper;
import app.util.UiUtils;

import java.util.List;

public class ClienteAdapter extends ArrayAdapter<Cliente> {

	private LayoutInflater inflater;
	private Context context;
	private int layoutRes;
	private boolean selectionEnabled = false;
	
	public ClienteAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);

        this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutRes = layoutResourceId;
	}
	
	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}
	
	public void setData(List<Cliente> data) {
		clear();
		
		if(data != null) {
			addAll(data);
		}
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        ClienteHolder holder;
        if(convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ClienteHolder();
            holder.nameText = convertView.findViewById(R.id.txt_cliente_nome);
            holder.detailsText = convertView.findViewById(R.id.txt_cliente_detalhes);
            holder.icon = convertView.findViewById(R.id.icon_cliente);

            // The icon is tinted once, at inflation, because it is the same for every row;
            // recycled rows keep it.
            holder.icon.setImageDrawable(UiUtils.getIconWithColor(context, R.drawable.icon_pessoa, R.color.azul_titulo_sobre, 255));

            convertView.setTag(holder);
        } else {
            holder = (ClienteHolder) convertView.getTag();
        }
        Cliente cliente = getItem(position);

        // Only the exact value "fisica" selects getNome; any other type, a different casing
        // included, uses getRazao_social, and a null name shows as empty text. A null type throws,
        // since this getView has no catch.
        String clienteNome = AppHelper.nullToEmpty(cliente.getTipo_pessoa().equals("fisica") ?
                cliente.getNome() : cliente.getRazao_social());
        holder.nameText.setText(clienteNome);

        // Example: a phone alone gives one line, a phone and an e-mail give two, and an e-mail
        // alone gives a leading newline followed by the e-mail.
        String clienteDetalhes = "";
        if(cliente.getTelefones().size() > 0) {
            clienteDetalhes = clienteDetalhes + AppHelper.formatPhone(AppHelper.nullToEmpty(cliente.getTelefones().get(0).getTelefone()));
        }
        if(cliente.getEmails().size() > 0) {
            clienteDetalhes = clienteDetalhes + "\n" + AppHelper.nullToEmpty(cliente.getEmails().get(0).getEmail());
        }

        holder.detailsText.setText(clienteDetalhes);

		return convertView;
	}

    private static class ClienteHolder {
        public TextView nameText;
        public TextView detailsText;
        public ImageView icon;
    }
}
