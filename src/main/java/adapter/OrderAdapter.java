/*
 * Feeds an ExpandableListView with orders grouped by date: each group is a PedidosCliente, and its
 * orders become the child rows. Call setGroups before the list asks for children, because only
 * getGroupCount tolerates a null list. Group rows show the group date converted between two
 * formats. Child rows show the order fields, a status colour, and the document approval state that
 * PedidoDocsStore holds for the contract id. Both row types keep a holder in the view tag, so a
 * recycled view skips the findViewById calls.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.PedidosCliente;

import androidx.core.content.ContextCompat;
import app.store.PedidoDocsStore;
import app.util.AppHelper;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class OrderAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflater;
    /**
     * Reads dates stored year-month-day in the group data; displayFormat writes them back
     * day-first.
     */
    private SimpleDateFormat parseFormat;
    private SimpleDateFormat displayFormat;
    private Context context;
    private List<PedidosCliente> groups;
    /**
     * Only stored and returned through isExpanded and setExpanded; nothing in this adapter reads
     * it.
     */
    private boolean expanded = false;
    private NumberFormat currencyFormat;

    public OrderAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.parseFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.displayFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        this.context = context;
        this.currencyFormat = AppHelper.getCurrencyFormat();
    }

    public PedidoModel getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getPedidos().get(childPosition);
    }

    public PedidosCliente getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Keeps the caller's list itself rather than a copy, and the list is not redrawn until the
     * caller notifies the adapter of the change.
     */
    public void setGroups(List<PedidosCliente> groups) {
        this.groups = groups;
    }

    public void setExpanded(boolean value) {
        expanded = value;
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are order ids, but hasStableIds returns false, so the list does not rely on
        // them staying tied to a row.
        return getChild(groupPosition, childPosition).getId_pedido();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ChildHolder holder;

        if (convertView == null) {
            // Inflated without a parent, so layout parameters on the XML root are not applied; the
            // holder is built once here and reused through the tag.
            convertView = this.inflater.inflate(R.layout.adapter_child_pedidos, null);
            holder = new ChildHolder();
            holder.productName = convertView.findViewById(R.id.txv_cell_produto_nome);
            holder.clientName = convertView.findViewById(R.id.txv_cell_nome_cliente);
            holder.codeView = convertView.findViewById(R.id.txv_cell_produto_codigo);
            holder.contractView = convertView.findViewById(R.id.txv_cell_contrato);
            holder.totalValue = convertView.findViewById(R.id.txv_cell_produto_valor_total);
            holder.statusView = convertView.findViewById(R.id.txv_cell_produto_status);
            holder.contractLayout = convertView.findViewById(R.id.ln_cell_contrato);
            holder.documentIcon = convertView.findViewById(R.id.img_documento_lido);
            holder.documentInfoLayout = convertView.findViewById(R.id.ln_cell_pedido_info_doc);
            holder.documentStatus = convertView.findViewById(R.id.txv_cell_pedido_status_doc);

            convertView.setTag(holder);

        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        try {

            PedidoModel pedido = groups.get(groupPosition).getPedidos().get(childPosition);

            holder.clientName.setText(pedido.getNome_cliente());
            holder.productName.setText(pedido.getNome_produto());
            holder.codeView.setText(pedido.getCodigo());
            holder.contractView.setText(String.valueOf(pedido.getId_contrato()));

            // A contract id of zero or less means no contract, so the contract line is hidden.
            holder.contractLayout.setVisibility((pedido.getId_contrato() > 0 ? LinearLayout.VISIBLE : LinearLayout.GONE));
            // The icon shows while the document is unread and is hidden once it has been read.
            holder.documentIcon.setVisibility((pedido.getDocumento_lido() ? View.GONE : View.VISIBLE));

            // The status view's background must be a GradientDrawable; any other type throws
            // ClassCastException, the catch below logs it, and the rest of the row is left unset.
            GradientDrawable statusBg = (GradientDrawable) holder.statusView.getBackground();

            // Each known status sets its own colour; any other value leaves the background colour
            // unchanged, and a null status throws and ends in the catch below.
            switch (pedido.getStatus()) {
                case "Enviado":
                   statusBg.setColor(ContextCompat.getColor(context,R.color.verde_circle));
                    break;
                case "Aguardando boleto":
                    statusBg.setColor(ContextCompat.getColor(context,R.color.laranja));
                    break;
                case "Aguardando segunda cota":
                    statusBg.setColor(ContextCompat.getColor(context,R.color.preto));
                    break;
                case "Pendente":
                    statusBg.setColor(ContextCompat.getColor(context,R.color.amarelo));
                    break;
                case "Cancelado":
                    statusBg.setColor(ContextCompat.getColor(context,R.color.vermelho_circle));
                    break;
                case "Finalizado":
                    statusBg.setColor(ContextCompat.getColor(context,R.color.azul_circle));
                    break;
                default:
                    break;
            }


            holder.totalValue.setText(currencyFormat.format(pedido.getValor_total()));

            // The document block is shown only when PedidoDocsStore reports documents for this
            // contract id, and is hidden otherwise so a recycled row does not keep an earlier
            // order's document status.
            if(PedidoDocsStore.hasDocs(pedido.getId_contrato())) {
                holder.documentInfoLayout.setVisibility(View.VISIBLE);
                String statusDoc = PedidoDocsStore.getStatusInfDoc(pedido.getId_contrato());
                holder.documentStatus.setText(statusDoc);

                // An unknown document status falls to the yellow default instead of keeping an old
                // colour; a null status throws here and is logged.
                switch (statusDoc) {
                    case "Aguardando Aprovação":
                        holder.documentStatus.setTextColor(ContextCompat.getColor(context,R.color.azul_circle));
                        break;
                    case "Aprovado":
                        holder.documentStatus.setTextColor(ContextCompat.getColor(context,R.color.verde_circle));
                        break;
                    case "Reprovado":
                        holder.documentStatus.setTextColor(ContextCompat.getColor(context,R.color.vermelho_circle));
                        break;
                    default:
                        holder.documentStatus.setTextColor(ContextCompat.getColor(context,R.color.amarelo));
                        break;
                }
            } else {
                holder.documentInfoLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception ex) {

            // Errors are logged with their stack trace and the row is still returned, so one bad
            // order does not stop the list from drawing.
            Log.e("AFV-PedidoAdapter", "getChildView: " + ex.toString(), ex);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Unlike getGroupCount, this assumes setGroups was called with a non-null list whose
        // groups all have non-null order lists.
        return groups.get(groupPosition).getPedidos().size();
    }

    @Override
    public int getGroupCount() {
        // A null group list reports zero groups, so the adapter can be attached before any data is
        // set.
        return groups != null ? groups.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, so they change whenever groups are reordered.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupHolder holder;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.adapter_group_pedidos, null);
            holder = new GroupHolder();
            holder.dateView = convertView.findViewById(R.id.adapter_group_pedidos_txt_data);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        try {

            PedidosCliente pedidos = groups.get(groupPosition);
            // Parses the yyyy-MM-dd value and reformats it as dd/MM/yyyy; on a parse failure the
            // error is logged and the view keeps whatever text it had.
            holder.dateView.setText(displayFormat.format(parseFormat.parse(pedidos.getData_pedidos())));
        }
        catch (Exception ex) {
            Log.e("AFV-PedidoAdapter", ex.toString());
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private static class GroupHolder {

        private TextView dateView;
    }

    private static class ChildHolder {

        private TextView productName;
        private TextView clientName;
        private TextView codeView;
        private TextView contractView;
        private TextView totalValue;
        private View statusView;
        private LinearLayout contractLayout;
        private ImageView documentIcon;
        private LinearLayout documentInfoLayout;
        private TextView documentStatus;
    }
}
