/*
 * Displays one sale held in a PedidoModel, showing its plan, client, emission date, any send error
 * and, when available, access to its contract documents. onCreateView takes the order from the
 * arguments, else from saved state, else creates a new one, and wires the client and delete taps
 * only while the status is "Pendente". onClick routes taps to deletion, the contract view, client
 * selection, product selection or the next step, handing the order on in a Bundle under "pedido".
 * When a signature, client or extra-info screen pops back, onFragmentPopped clears the signature,
 * redraws the client block and resets the preference flag that onClick sets before opening the
 * client list. updateClientInfo saves the order through inserir every time it runs.
 */
package app.client;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import app.dialog2.YesNoDialog;
import app.util.AppHelper;
import app.ui.ToastUtils;
import app.util.UiUtils;
import db.AppDatabase;
import app.store.PedidoDocsStore;
import app.store.PontoIntervaloStore;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.PlanModel;
import br.newm.afvconsorcio.model.Telefone;
import br.newm.afvconsorcio.model.NotificacaoDocumento;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class OrderDetailFragment extends BaseFragment implements View.OnClickListener, NavigationActivity.BackHandler {

	/**
	 * Used only when the creation date is shown, where isoDateFormat parses the stored value and
	 * displayDateFormat renders it for the screen.
	 */
	private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

	private SimpleDateFormat displayDateFormat =  new SimpleDateFormat("dd/MM/yyyy");

	private ImageView clientIcon;
	
	private TextView clientNameText;
	
	private PedidoModel order;
	
	private Button deleteButton;
	
	private LinearLayout productContainer, clientContainer, documentLayout;
	
	private FrameLayout continueLayout;
	
	private TextView clientDetailsText;	
	
	/**
	 * Always true, so this fragment never blocks back navigation.
	 */
	@Override
	public boolean canPop() {
		return true;
	}	
	
	@Override
	public void onFragmentPopped(Fragment fragment) {
		
		Log.d("onPopFromFragment", fragment.getClass().getSimpleName());
		
		// Any return from these three screens drops the stored signature and rebuilds the client
		// block, and that rebuild also saves the order through updateClientInfo.
		if (fragment instanceof AssinaturaFragment || fragment instanceof ClientesFragment || fragment instanceof ClienteInfComplFragment) {
			order.setAssinatura(null);
			updateClientInfo();
			// Pairs with the true written before ClientesFragment is opened from the client
			// container.
			preferences.edit().putBoolean("84a1a71e407f34abc11b0523df9332ff", false).apply();
		}
		
	}	
	
	public PedidoModel getOrder() {
		return order;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same "pedido" key that onCreateView reads back.
		outState.putParcelable("pedido", order);
	}
	
	@Override
	public void onClick(View v) {
		
		Fragment newFragment = null;
		
		Bundle bundle = new Bundle();
		
		// Branch order matters: a product tap goes to the contract view only when the order has a
		// hash, otherwise it falls through to product selection in the last branch.
		if (v == deleteButton) {
			
			YesNoDialog yesNoDialog = new YesNoDialog(appContext, "Alerta", "Tem certeza que deseja excluir essa venda?") {
				@Override
				protected void onPositive() {
					// After the order is deleted, the screen is replaced by the sales list.
					order.deletar();
					NavigationActivity.replaceFragment(new SalesFragment());
				}
			};
			
			yesNoDialog.show();
			
		} else if (v == productContainer && order.getHash() != null) {
			
			newFragment = new ContractFragment();
			bundle.putString("hash", order.getHash());
			
			NavigationActivity.addFragmentWithArgs(newFragment, bundle);
			
		} else if (v == clientContainer) {
			preferences.edit().putBoolean("84a1a71e407f34abc11b0523df9332ff", true).apply();
			NavigationActivity.addFragment(new ClientesFragment());
		} else {
			
			if (v == productContainer) {
				newFragment = new ProductSelectFragment();
			} else if (v == continueLayout) {
				// A client id of 0 is treated the same as having no client.
				if (order.getCliente() == null || order.getCliente().getId_cliente() == 0) {
					ToastUtils.show(appContext, "Selecione um cliente para continuar");
				} else if (order.getHash() == null) {
					ToastUtils.show(appContext, "Selecione um plano para continuar");
				} else {
					newFragment = new OrderDetailFragment2();
				}
			} else {
				newFragment = new ClientesFragment();
			}
			
			// newFragment stays null when the continue checks fail, so only the toast is shown and
			// nothing is pushed.
			if (newFragment != null) {
				bundle.putParcelable("pedido", order);
				NavigationActivity.addFragmentWithArgs(newFragment, bundle);
			}
			
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_detalhe_pedido, null);
	
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						
		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle("Detalhes da Venda");
			getActivity().getActionBar().show();			
		}
		
		// Arguments take precedence over saved state, and reassigning savedInstanceState only
		// reuses the variable. A new empty order is built only when neither is present.
		if (getArguments() != null) {
			savedInstanceState = getArguments();
			order = savedInstanceState.getParcelable("pedido");			
		} else if (savedInstanceState == null) {
			order = new PedidoModel();
		} else {
			order = savedInstanceState.getParcelable("pedido");
		}
		
		productContainer = view.findViewById(R.id.ln_container_pedido_produto);
		
		clientContainer = view.findViewById(R.id.ln_container_pedido_cliente);
		
		clientNameText = view.findViewById(R.id.txt_cliente_nome);
		
		clientDetailsText = view.findViewById(R.id.txt_cliente_detalhes);
				
		clientIcon = view.findViewById(R.id.icon_cliente);
		clientIcon.setImageDrawable(UiUtils.getIconWithColor(appContext, R.drawable.icon_pessoa, android.R.color.black, 0));
		
		TextView emissionDateTextView = view.findViewById(R.id.txv_pedido_data_emissao);
		
		continueLayout = view.findViewById(R.id.btn_continuar);
		
		deleteButton = view.findViewById(R.id.btn_deletar);
		
		documentLayout = view.findViewById(R.id.ln_documento_venda);
		
		productContainer.setOnClickListener(this);
		continueLayout.setOnClickListener(this);
		
		// Any status other than "Pendente" counts as finished. The delete button and client access
		// icon are then hidden, and the client container and delete button get no listener,
		// leaving only the product and continue taps active.
		boolean isFinished = !order.getStatus().equals("Pendente");
					
		if (isFinished) {
			deleteButton.setVisibility(View.GONE);
			view.findViewById(R.id.icon_cliente_acesso).setVisibility(View.GONE);
		} else {
			clientContainer.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
		}
				
		// when a plan is selected
		PlanModel plan = order.getPlano();
		
		if (plan != null) {
			
			// The plan cell replaces whatever productContainer held before.
			productContainer.removeAllViews();		
			
			View cell = inflater.inflate(R.layout.cell_plano, null);				
	
			TextView codigo = cell.findViewById(R.id.txv_cell_plano_codigo);
			TextView nome = cell.findViewById(R.id.txv_cell_produto_nome);
			TextView valorTotal = cell.findViewById(R.id.txv_cell_produto_valor_total);
			TextView valorParcela = cell.findViewById(R.id.txv_cell_produto_valor_parcela);
			TextView meses = cell.findViewById(R.id.txv_cell_produto_meses);
			ImageButton delButton = cell.findViewById(R.id.imv_cell_plano_excluir);
			
			NumberFormat numberFormat = AppHelper.getCurrencyFormat();
			
			codigo.setText(AppHelper.nullToEmpty(plan.getCodigo()));
			nome.setText(AppHelper.nullToEmpty(plan.getNome()));
			valorTotal.setText(numberFormat.format(plan.getValor_total()));
			valorParcela.setText(numberFormat.format(plan.getValor_parcela()));
			// A term of 12 shows "12 meses", while a term of 0 leaves the field blank.
			meses.setText(plan.getPrazo() != 0 ? String.valueOf(plan.getPrazo()) + " meses" : "");
			
			productContainer.addView(cell);
			
			if (!isFinished) {
				delButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						YesNoDialog yesNoDialog = new YesNoDialog(appContext, "Alerta", "Tem certeza que deseja excluir esse plano?") {
							@Override
							protected void onPositive() {
								productContainer.removeAllViews();
								productContainer.addView(inflater.inflate(R.layout.cell_selecionar_produto, null));
								// Clearing the hash sends later product taps back to product
								// selection, and continuing is refused until a plan is chosen
								// again.
								order.loadHash(null);
								order.inserir();
							}
						};
						
						yesNoDialog.show();
						
					}
				});
			} else {
				delButton.setVisibility(View.GONE);
			}
			
		}
		
		// The client block is only drawn when a client exists, and drawing it also saves the
		// order.
		if (order.getCliente() != null) {
			updateClientInfo();
		}
		
		try {
			// If the stored date fails to parse, the field keeps its layout text and the error is
			// only logged.
			emissionDateTextView.setText(displayDateFormat.format(isoDateFormat.parse(order.getData_criacao())));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// The error is shown once. The column is nulled in tb_pedido and the in-memory value set
		// to "", so the dialog does not appear on the next view.
		if (order.getMsg_erro() != null && !order.getMsg_erro().isEmpty()) {
            AppHelper.showOkDialog(appContext, "Esta venda teve erros em seu envio!", order.getMsg_erro());
    		
    		SQLiteDatabase db = AppDatabase.getDatabase();
    		ContentValues values = new ContentValues();
    		values.putNull("msg_erro");
    		
    		order.setMsg_erro("");
    		
    		db.update("tb_pedido", values, "id_pedido = ?", new String[]{String.valueOf(order.getId_pedido())});
		}

		if (order.getId_contrato() > 0){
			// Opening a sale with a contract marks its document notification as read.
			NotificacaoDocumento.lidoDocumentoNotificado(order.getId_contrato()); // marca o documento como lido.
		}
		
		// Exibe o acesso ao documento digitalizado do contrato, quando houver.
		if(order.getId_contrato() > 0 && PontoIntervaloStore.hasIntervaloPonto()) {
			// When the outer condition fails, documentLayout keeps the visibility set in the
			// layout.
			if(PedidoDocsStore.hasDocs(order.getId_contrato())) {
				documentLayout.setVisibility(View.VISIBLE);

				Button informaDocumentoButton = view.findViewById(R.id.btn_informa_documento);
				informaDocumentoButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {
						// Both network and document availability are checked again at tap time,
						// and a toast replaces the upload screen when either is missing.
						if(AppHelper.hasNetwork()) {
							if (PedidoDocsStore.hasDocs(order.getId_contrato())) {
								Bundle bundle = new Bundle();
								bundle.putParcelable("pedido", order);

								Fragment f = new DocumentUploadFragment();
								NavigationActivity.addFragmentWithArgs(f, bundle);
							} else {
								ToastUtils.show(appContext, getString(R.string.documentos_indiponivel));
							}
						} else {
							ToastUtils.show(appContext, getString(R.string.conexao_indisponivel));
						}
					}
				});
			}else{
				documentLayout.setVisibility(View.GONE);
			}
		}
		
		return view;
		
	}
	
	
	/**
	 * Atualiza as informações do cliente selecionado na tela.
	 */
	private void updateClientInfo() {
		
		Cliente client = order.getCliente();
		// A "fisica" client shows the person's name, while any other type shows the company name.
		String clientName = client.getTipo_pessoa().equals("fisica")?client.getNome():client.getRazao_social();
		clientName = AppHelper.nullToEmpty(clientName);
		String clientDetails = "";
		
		// At most two phones are listed, comma-separated, and the first email follows on a new
		// line, for example "phone1, phone2\nemail". With no phones, the details start with that
		// newline.
		if (client.getTelefones().size() > 0) {
			Telefone phone = client.getTelefones().get(0);			
			clientDetails = clientDetails + AppHelper.formatPhone(AppHelper.nullToEmpty(phone.getTelefone()));
			if (client.getTelefones().size() > 1) {
				phone = client.getTelefones().get(1);
				clientDetails = clientDetails + ", " + AppHelper.formatPhone(AppHelper.nullToEmpty(phone.getTelefone()));
			}
		}

		if (client.getEmails().size() > 0) {
			EmailPedido email = client.getEmails().get(0);
			clientDetails = clientDetails + "\n" + AppHelper.nullToEmpty(email.getEmail());			
		}
		
		// An empty name shows the "Selecione o cliente" prompt, hides the details and draws the
		// black icon with alpha 0, matching the initial state set in onCreateView.
		if (!clientName.isEmpty()) {
			
			int alpha = 255;
			
			clientNameText.setText(clientName);
			clientDetailsText.setText(clientDetails);
			clientDetailsText.setVisibility(View.VISIBLE);				
			clientIcon.setImageDrawable(UiUtils.getIconWithColor(appContext, R.drawable.icon_pessoa, R.color.azul_titulo_sobre, alpha));
		
		} else {
			
			clientNameText.setText("Selecione o cliente");
			clientDetailsText.setVisibility(View.GONE);		
			clientIcon.setImageDrawable(UiUtils.getIconWithColor(appContext, R.drawable.icon_pessoa, android.R.color.black, 0));
			
		}
		
		// Saves the order on every call, both on the first draw and after each return handled in
		// onFragmentPopped.
		order.inserir();
		
	}
	
}
