/*
 * Lists clients from a ClienteLoader, filtered by the criterion picked in a spinner and the text
 * typed in a search field. When opened from an order detail, tapping a client checks that its
 * record is complete and attaches it to that order, otherwise offering to open the client form;
 * with no order, tapping opens the form directly. onCreateView captures the order and wires the
 * controls, onActivityCreated sets up the adapter and loader and runs the first search, pesquisar
 * sets the loader's parameters and forces a load, and onLoadFinished fills the list. The chosen
 * client and the order are exposed through getters.
 */
package app.client;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import adapter.ClienteAdapter;
import app.loader.ClienteLoader;
import app.util.AppHelper;
import app.util.DrawableTouchListener;
import app.dialog2.YesNoDialog;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.PedidoModel;

import java.util.List;

public class ClientesFragment extends ListFadeFragment implements LoaderManager.LoaderCallbacks<List<Cliente>>, View.OnKeyListener, AdapterView.OnItemClickListener, NavigationActivity.BackHandler, AdapterView.OnItemSelectedListener {

	/**
	 * Client last tapped, or a fresh Cliente created by the add menu item; returned by getCliente.
	 */
	private Cliente cliente;

	private ClienteAdapter adapter;

	private ClienteLoader loader;

	private EditText pesquisaEditText;

	private Spinner filtroSpinner;

	/**
	 * Set only when the previous fragment is OrderDetailFragment; null means tapping a client
	 * opens it for editing.
	 */
	private PedidoModel pedido;

	/**
	 * Set in onCreateView and cleared by the first pesquisar call, which then searches with an
	 * empty filter instead of the spinner's selection.
	 */
	private boolean primeiraPesquisa;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The adapter survives view recreation: the first time it is created and the list hidden
		// while the loader restarts, later it is reattached and the list kept visible unless
		// selection is disabled.
		if (adapter == null) {

			adapter = new ClienteAdapter(appContext, R.layout.adapter_cliente);

			setEmptyText("");
			setListAdapter(adapter);
			setListShown(false);

			// pesquisar needs loader, which onCreateLoader assigns for this restart.
			getActivity().getLoaderManager().restartLoader(3, null, this);
		}

		else {
			if (!adapter.isSelectionEnabled())
				setListShownNoAnimation(false);
			setListAdapter(adapter);
		}

		getListView().setOnItemClickListener(this);
		// Disabled here and re-enabled at the end of pesquisar.
		pesquisaEditText.setEnabled(false);

		pesquisar();

	}

	/**
	 * Hides the keyboard and trims the text, then branches on the filter's position in
	 * filtros_clientes: the first uppercases and passes the value twice ordered by nome_empresa,
	 * the second uppercases and passes it once ordered by nome_cliente, the third strips
	 * formatting and passes it twice ordered by cpf/cnpj, anything else becomes an
	 * accent-insensitive regex with no ordering.
	 */
	private void pesquisar() {

		InputMethodManager imm = (InputMethodManager) appContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(pesquisaEditText.getApplicationWindowToken(),
				0);

		String filtro = (String) filtroSpinner.getSelectedItem();
		String valor_pesquisado = String.valueOf(pesquisaEditText.getText());

		Resources res = getResources();
		String[] filtros = res.getStringArray(R.array.filtros_clientes);

		if (primeiraPesquisa) {
			primeiraPesquisa = false;
			filtro = "";
		}

		if (valor_pesquisado.trim().isEmpty())
			valor_pesquisado = "";
		else
			valor_pesquisado = valor_pesquisado.trim();

		if (filtro.equals(filtros[0])) {
			valor_pesquisado = valor_pesquisado.toUpperCase();
			loader.setStatuses(new String[] { valor_pesquisado,
					valor_pesquisado });
			loader.setOrdenacao("nome_empresa");
		} else if (filtro.equals(filtros[1])) {
			valor_pesquisado = valor_pesquisado.toUpperCase();
			loader.setStatuses(new String[] { valor_pesquisado });
			loader.setOrdenacao("nome_cliente");
		} else if (filtro.equals(filtros[2])) {
			valor_pesquisado = AppHelper.removeFormatting(valor_pesquisado);
			loader.setStatuses(new String[] { valor_pesquisado,
					valor_pesquisado });
			loader.setOrdenacao("cpf/cnpj");
		} else {
			valor_pesquisado = AppHelper
					.toAccentInsensitiveRegex(valor_pesquisado);
			loader.setStatuses(new String[] { valor_pesquisado });
			loader.setOrdenacao("");
		}
		// The list stays hidden until onLoadFinished shows it with the reloaded data.
		setListShown(false);
		loader.forceLoad();

		pesquisaEditText.setEnabled(true);


	}

	@Override
	public boolean canPop() {
		return true;
	}

	/**
	 * Reloads when a screen above this one is popped, so edits made there show in the list.
	 */
	@Override
	public void onFragmentPopped(Fragment fragment) {

		loader.forceLoad();

	}

	public Cliente getCliente() {
		return cliente;
	}

	public PedidoModel getPedido() {
		return pedido;
	}

	@Override
	public void onLoadFinished(Loader<List<Cliente>> loader,
			List<Cliente> clientes) {

		adapter.setData(clientes);

		adapter.setSelectionEnabled(true);
		pesquisaEditText.setFocusableInTouchMode(false);
		pesquisaEditText.setFocusable(false);

		// Animates the list in only when the fragment is resumed.
		if (isResumed()) {
			setSelection(0);
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

		// An empty result shows a "no client found" message; otherwise the empty text is cleared.
		setEmptyText(clientes.size() == 0 ? "Nenhum cliente encontrado" : "");

		pesquisaEditText.setFocusableInTouchMode(true);
		pesquisaEditText.setFocusable(true);

	}

	@Override
	public Loader<List<Cliente>> onCreateLoader(int id, Bundle args) {

		loader = new ClienteLoader(appContext);

		// SQL grouping expression: rows without a cnpj group by nome, the others by nome_fantasia.
		loader.setGrupo("CASE WHEN cnpj IS NULL OR cnpj = '' THEN nome ELSE nome_fantasia END");

		return loader;

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_adicionar, menu);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		View rootView = layoutInflater.inflate(R.layout.fragment_clientes, null);

		// An order exists only when coming from OrderDetailFragment; with no order, tapping a
		// client opens it for editing.
		Fragment fragment = NavigationActivity.getPreviousFragment();
		if(fragment != null) {
			if(fragment instanceof OrderDetailFragment) {
				OrderDetailFragment clienteFragmentPedido = (OrderDetailFragment) fragment;
				pedido = clienteFragmentPedido.getOrder();
			}
		}

		if (getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle("Clientes");
		setHasOptionsMenu(true);

		pesquisaEditText = rootView.findViewById(R.id.edt_pesquisa);
		filtroSpinner = rootView.findViewById(R.id.spinner_pesquisa);

		// id that ListFragment looks up for its internal empty view
		rootView.findViewById(R.id.internalEmpty).setId(16711681);
		fadeView = rootView.findViewById(R.id.listContainer);
		contentView = rootView.findViewById(R.id.progressContainer);

		fadeShown = true;

		ArrayAdapter<CharSequence> filtroAdapter = ArrayAdapter
				.createFromResource(getActivity(), R.array.filtros_clientes,
						R.layout.spinner_text);
		filtroAdapter.setDropDownViewResource(R.layout.spinner_dropdown_text);
		filtroSpinner.setAdapter(filtroAdapter);
		filtroSpinner.setOnItemSelectedListener(this);

		pesquisaEditText.setOnKeyListener(this);

		// Tapping the field's drawable runs a search; returning false leaves the touch to the
		// field.
		pesquisaEditText
				.setOnTouchListener(new DrawableTouchListener(pesquisaEditText) {

					@Override
					public boolean onDrawableTouch(MotionEvent event) {
						pesquisaEditText.setEnabled(false);
						pesquisar();
						return false;
					}
				});

		pesquisaEditText.clearFocus();

		// Reset on each new view so the first search after it ignores the spinner.
		primeiraPesquisa = true;

		return rootView;
	}

	/**
	 * With no order, the form is opened for the tapped client. With an order, checks run in
	 * sequence: bank data (a bank id above 0 or either opt-out flag), then at least one email,
	 * address and phone, then the relative-in-office answer, then the own-office answer. Each
	 * later check runs only if the earlier passed, so at most one dialog shows; its Yes opens the
	 * client form. A complete client is set on the order and this screen popped.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

		cliente = (Cliente) adapterView.getItemAtPosition(i);
		boolean dados_completo = true;
		boolean dados_bancarios = false;
		boolean msgDadosNaoInformados = false;
		boolean msgDadosParentes = false;
		boolean msgDadosCargo = false;
		boolean msgDadosIncompletos = false;

		if(pedido != null) {
			if (!(cliente.getId_banco() > 0 || cliente.getNao_possuo_conta_bancaria() || cliente.getNao_desejo_informar_conta_bancaria())) {

				msgDadosNaoInformados = true;
				dados_completo = false;
			}
			else {
				dados_bancarios = true;
			}

			if (dados_bancarios) {
				if (!(cliente.getEmails().size() > 0
						&& cliente.getEnderecos().size() > 0
						&& cliente.getTelefones().size() > 0)) {

					msgDadosIncompletos = true;
					dados_completo = false;
				}

				if (dados_completo) {
					// A null answer means the question was never answered; false counts as
					// answered.
					if (cliente.isParente_ocupou_cargo() == null) {
						msgDadosParentes = true;
						dados_completo = false;
					}

					if (dados_completo) {
						if (cliente.isOcupou_cargo() == null) {
							msgDadosCargo = true;
							dados_completo = false;
						}
					}
				}
			}

			if (msgDadosNaoInformados) {
				new YesNoDialog(appContext, "Alerta", "Os dados bancários do cliente não foram informados! Deseja informar agora?") {

					@Override
					protected void onPositive() {
						NavigationActivity.addFragment(new ClientDataFragment());
					}
				}.show();

			}

			if (msgDadosIncompletos) {
				new YesNoDialog(appContext, "Alerta", "O cadastro do cliente está incompleto! Deseja preencher o restante dos dados agora?") {

					@Override
					protected void onPositive() {
						NavigationActivity.addFragment(new ClientDataFragment());
					}
				}.show();
			}

			if (msgDadosParentes) {
				new YesNoDialog(appContext, "Alerta", "É necessário informar se  possui parente que trabalha(ou) em funções públicas! Deseja informar agora?") {

					@Override
					protected void onPositive() {
						NavigationActivity.addFragment(new ClientDataFragment());
					}
				}.show();
			}

			if (msgDadosCargo) {
				new YesNoDialog(appContext, "Alerta", "É necessário informar se trabalha(ou) em funções públicas! Deseja informar agora?") {

					@Override
					protected void onPositive() {
						NavigationActivity.addFragment(new ClientDataFragment());
					}
				}.show();
			}
		}
		else {
			NavigationActivity.addFragment(new ClientDataFragment());
			dados_completo = false;
		}

		if(dados_completo) {
			pedido.setCliente(cliente);
			NavigationActivity.popFragment();
		}
	}

	/**
	 * Changing the filter clears the text; position 2, the third entry, allows at most 14
	 * characters of digits and "-./", while the others allow uppercase letters, digits and a few
	 * punctuation marks with no length limit.
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

		pesquisaEditText.setText("");

		if (i == 2) {
			pesquisaEditText
					.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
							14) });
			pesquisaEditText.setKeyListener(DigitsKeyListener
					.getInstance("0123456789-./"));
			pesquisaEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			pesquisaEditText.setFilters(new InputFilter[] {});
			pesquisaEditText
					.setKeyListener(DigitsKeyListener
							.getInstance("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZÇ&_-., "));
			pesquisaEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		pesquisaEditText.setRawInputType(1);

	}

	@Override
	public boolean onKey(View view, int i, KeyEvent keyEvent) {
		// Runs on any Enter action other than down, so one press searches once; returning false
		// lets the event continue.
		if (i == KeyEvent.KEYCODE_ENTER
				&& keyEvent.getAction() != KeyEvent.ACTION_DOWN)
			pesquisar();

		return false;
	}

	@Override
	public void onLoaderReset(Loader<List<Cliente>> loader) {

		// Drops the adapter's data when the loader is reset.
		adapter.setData(null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == R.id.action_adicionar) {
			Fragment fragment = new ClientDataFragment();
			// A fresh Cliente is kept so the client form can read it through getCliente.
			cliente = new Cliente();
			NavigationActivity.addFragment(fragment);
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the order is saved; the selected client is not.
		outState.putParcelable("pedido", pedido);
	}
}
