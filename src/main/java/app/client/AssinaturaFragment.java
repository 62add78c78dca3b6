/*
 * Shows a signature pad for an order and writes the drawing back into that order. onCreateView
 * reads the parcelable order and the signer kind from the arguments, puts the same title on the
 * action bar and on the screen, and wires both buttons to onClick. onClick either clears the pad,
 * or takes its bitmap, stores it on the order object and pops back to the previous fragment.
 */
package app.client;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.componentes.NewmSignatureView;
import br.newm.afvconsorcio.model.PedidoModel;

import app.ui.ToastUtils;

/**
 * Signature screen opened from the order's second step with "pedido" and "assinatura" ("Cliente"
 * or "Parceiro"). Saving stores the drawing as the order's client or partner signature and
 * returns to the order, which refreshes its signature icons.
 */
public class AssinaturaFragment extends BaseFragment implements View.OnClickListener {
    private PedidoModel pedido;
    private String assinatura;
    private NewmSignatureView signatureView;
    private View clearButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are required: getArguments() is dereferenced directly, so opening this
        // fragment without a bundle throws here.
        pedido = getArguments().getParcelable("pedido");
        assinatura = getArguments().getString("assinatura");
        String title = "Assinatura do " + assinatura;
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(title);
        }

        View view = inflater.inflate(R.layout.fragment_assinatura, container, false);
        ((TextView) view.findViewById(R.id.txv_assinatura_titulo)).setText(title);
        signatureView = view.findViewById(R.id.sgv_assinatura);
        clearButton = view.findViewById(R.id.btn_assinatura_limpar);
        clearButton.setOnClickListener(this);
        view.findViewById(R.id.btn_assinatura_salvar).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Only the clear and save buttons have this listener, so any other view reaching this
        // point is the save button.
        if (v == clearButton) {
            signatureView.reset();
            return;
        }
        Bitmap bitmap = signatureView.getSignatureBitmap();
        // A null bitmap keeps the screen open with a hint, so an empty pad is never stored on the
        // order.
        if (bitmap == null) {
            ToastUtils.show(appContext, "Assine no quadro antes de salvar");
            return;
        }
        // Any value other than "Parceiro", including null, stores the client signature.
        if ("Parceiro".equals(assinatura)) {
            pedido.setAssinaturaParceiro(bitmap);
        } else {
            pedido.setAssinatura(bitmap);
        }
        NavigationActivity.popFragment();
    }
}
