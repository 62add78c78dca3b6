/*
 * Lets the user pick a product, readjustment index, reserve option, value range and optionally
 * brand, model and group, then opens the plan list with those filters packed into a PlanQuery.
 * onCreateView binds the views, restores the query and order from arguments or saved state, fills
 * the product spinner and runs the LGPD acceptance check. Spinner selections, radio groups and the
 * value watchers all funnel into refreshGrupos, which rebuilds the group list from the current
 * selections. The query and the reajuste, valorMinimo and valorMaximo fields are the state these
 * handlers share, and onClick copies the final selections into the query.
 */
package app.client;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.componentes.NewmRadioGroup;
import br.newm.afvconsorcio.model.OpcaoBase;
import br.newm.afvconsorcio.model.PedidoModel;

import filter.PlanQuery;
import app.ui.ToastUtils;
import app.dialog2.YesNoDialog;
import app.util.AppHelper;
import app.util.CurrencyTextWatcher;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Acts as both spinner and click listener itself; onItemSelected and onClick tell sources apart by
 * comparing the view with the stored fields.
 */
public class ProductSelectFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	private LinearLayout caracteristicasContainer, reajusteContainer, gruposContainer;
	private Spinner gruposSpinner;

	// consulta
	private PlanQuery consulta;

	private NewmRadioGroup reajusteGroup;
	private RadioButton ipcaRadio, inccRadio, fabricanteRadio, comReservaRadio;
	/**
	 * Mirror of the query's readjustment, re-read after each radio or product change and passed to
	 * the groups lookup.
	 */
	private String reajuste;
  private ImageView simuladorImage;

	private Spinner produtoSpinner, marcaSpinner, modeloSpinner;

	private Button consultarButton;

	// Pedido selecionado
	private PedidoModel pedido;

	/**
	 * Product type for brand and model lookups: the selected product id, except that 1004 becomes
	 * 101; stays 0 until a product is picked.
	 */
	int tipoProduto = 0;
	
	private EditText valorMinimoText, valorMaximoText;
	/**
	 * Live bounds kept by ValorTextWatcher for the groups lookup; the query's own bounds are set
	 * only in onClick from the field text.
	 */
	private double valorMinimo, valorMaximo;

	/**
	 * Returns the selected id as text, or an empty string when nothing is selected, the id is zero
	 * or less, or the spinner sits directly in the characteristics container while that container
	 * is hidden. So once the container is gone, brand and model drop out of every filter even if
	 * they still hold a choice.
	 */
	private String selectedId(Spinner spinner) {
		OpcaoBase selected = (OpcaoBase) spinner.getSelectedItem();

		String retorno = "";
		if (selected != null && selected.getId() > 0 && (spinner.getParent() != caracteristicasContainer || caracteristicasContainer.getVisibility() == View.VISIBLE))
			retorno = String.valueOf(selected.getId());

		return retorno;
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_planos_filtro, null);
		setHasOptionsMenu(true);

		// restaurando os dados salvos
		if (getArguments() != null) {
			// Arguments win over saved state: when both exist the saved bundle is ignored and the
			// parameter is reassigned to the arguments.
			savedInstanceState = getArguments();
			consulta = savedInstanceState.getParcelable("consulta");
			pedido = getArguments().getParcelable("pedido");
		} else if (savedInstanceState != null) {
			consulta = savedInstanceState.getParcelable("consulta");
			pedido = savedInstanceState.getParcelable("pedido");
		}

		// Neither source held a query, so an empty one is started.
		if (consulta == null)
			consulta = new PlanQuery();

		if (getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle("Consulta de planos");

    caracteristicasContainer = v.findViewById(R.id.ln_container_caracteristicas_produto);
		reajusteContainer = v.findViewById(R.id.ln_reajuste);
		gruposContainer = v.findViewById(R.id.ln_grupos);

		reajusteGroup = v.findViewById(R.id.rdg_reajuste);
		fabricanteRadio = v.findViewById(R.id.rdb_reajuste_fabricante);
		inccRadio = v.findViewById(R.id.rdb_reajuste_incc);
		ipcaRadio = v.findViewById(R.id.rdb_reajuste_ipca);

		comReservaRadio = v.findViewById(R.id.rdb_com_reserva);
		// Hiding the with-reserve option does not change its checked state, which refreshGrupos
		// and onClick still read.
		if (AppHelper.isDebugMode())
			comReservaRadio.setVisibility(View.GONE);
		else
			comReservaRadio.setVisibility(View.VISIBLE);

		produtoSpinner = v.findViewById(R.id.spn_escolher_produto);
		marcaSpinner = v.findViewById(R.id.spn_marca_pedido);
		modeloSpinner = v.findViewById(R.id.spn_modelo_pedido);

		valorMinimoText = v.findViewById(R.id.txt_valor_minimo);
		// Each field gets its own watcher, which tells the two fields apart by view id.
		valorMinimoText.addTextChangedListener(new ValorTextWatcher(valorMinimoText));

		valorMaximoText = v.findViewById(R.id.txt_valor_maximo);
		valorMaximoText.addTextChangedListener(new ValorTextWatcher(valorMaximoText));

		produtoSpinner.setOnItemSelectedListener(this);
		marcaSpinner.setOnItemSelectedListener(this);
		modeloSpinner.setOnItemSelectedListener(this);

    simuladorImage = v.findViewById(R.id.imageSimulador);

    simuladorImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://simulator.example/"));
            startActivity(browserIntent);
        }
    });

		gruposSpinner = v.findViewById(R.id.spn_escolher_grupos);

		// consultar
		consultarButton = v.findViewById(R.id.btn_consultar);

    int statusCod = Integer.parseInt(preferences.getString("74aaea3b97c7cebe2a27762d100f6aec", "0"));
    String statusRange = preferences.getString("b253e9d7efa3b43f011b11e4a668ec4f", "");
    String tipos = "1002,1003";

    // The stored range must be two comma-separated integers, e.g. "10,20": status 15 lies inside
    // (bounds inclusive) and switches tipos to "0", while 25 keeps "1002,1003". A non-numeric
    // value or a range without a comma throws out of onCreateView.
    if (statusRange != null && !statusRange.isEmpty()) {
      String[] ranges = statusRange.split(",");
      int start = Integer.parseInt(ranges[0]);
      int end = Integer.parseInt(ranges[1]);
      if(statusCod >= start && statusCod <= end)
        tipos = "0";
    }

		AppHelper.createSpinnerAdapter(PedidoModel.getTiposProduto(tipos), produtoSpinner);

		NewmRadioGroup valor_group = v.findViewById(R.id.rdg_valor);
		valor_group.setChangeListener(new NewmRadioGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(RadioButton button) {
				onValorChanged(button);
			}
		});

		reajusteGroup.setChangeListener(new NewmRadioGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(RadioButton button) {
				onReajusteChanged(button);
			}
		});

		NewmRadioGroup reserva_group = v.findViewById(R.id.rdg_reserva);
		reserva_group.setChangeListener(new NewmRadioGroup.OnButtonCheckedListener() {
			@Override
			public void onButtonChecked(RadioButton button) {
				onReservaChanged(button);
			}
		});

		consultarButton.setOnClickListener(this);

		// Set on every creation, so a tipo_valor restored with the query is replaced by the
		// total-value default.
		consulta.setTipo_valor("valor_total");

		// Runs on each view creation, so the LGPD notice can reappear whenever this screen is
		// rebuilt.
		checkLgpd();

		return v;
	}

	/**
	 * Maps the checked radio to the readjustment name in the query, mirrors it into reajuste and
	 * reloads groups; an unknown id leaves both unchanged but still reloads.
	 */
	private void onReajusteChanged(RadioButton button) {
		switch (button.getId()) {
			case R.id.rdb_reajuste_fabricante:
				consulta.setReajuste("FABRICANTE");
				reajuste = consulta.getReajuste();
				break;
			case R.id.rdb_reajuste_incc:
				consulta.setReajuste("INCC");
				reajuste = consulta.getReajuste();
				break;
			case R.id.rdb_reajuste_ipca:
				consulta.setReajuste("IPCA");
				reajuste = consulta.getReajuste();
				break;
		}
		refreshGrupos();
	}

	/**
	 * The reserve group's choice is copied onto comReservaRadio's checked state, which is what
	 * refreshGrupos and onClick read; reajuste is only re-read to keep the mirror current.
	 */
	private void onReservaChanged(RadioButton button) {
		switch (button.getId()) {
			case R.id.rdb_com_reserva:
				comReservaRadio.setChecked(true);
				reajuste = consulta.getReajuste();
				break;
			case R.id.rdb_sem_reserva:
				comReservaRadio.setChecked(false);
				reajuste = consulta.getReajuste();
				break;
		}
		refreshGrupos();
	}

	/**
	 * Only records the value type; the groups list picks it up on its next refresh.
	 */
	private void onValorChanged(RadioButton button) {
		switch (button.getId()) {
			case R.id.rdb_valor_bem:
				consulta.setTipo_valor("valor_total");
				break;
			case R.id.rdb_valor_parcela:
				consulta.setTipo_valor("valor_mes");
				break;
		}
	}

	/**
	 * Hides all readjustment options and clears the checked button and the query's readjustment so
	 * a product can show only its own options. The reajuste field is not cleared here; it is
	 * re-read once a product with a positive id is set up.
	 */
	private void resetReajuste() {
		fabricanteRadio.setVisibility(View.GONE);
		inccRadio.setVisibility(View.GONE);
		ipcaRadio.setVisibility(View.GONE);
		reajusteGroup.setButtonChecked(null);
		consulta.setReajuste("");
	}
	
	/**
	 * Rebuilds the groups spinner from product, brand and model (empty when unselected or hidden),
	 * reserve flag, readjustment, value type and live value bounds.
	 */
	private void refreshGrupos() {
		AppHelper.createSpinnerAdapter(PedidoModel.getGrupos(selectedId(produtoSpinner), selectedId(marcaSpinner), selectedId(modeloSpinner)
				, comReservaRadio.isChecked(), reajuste, consulta.getTipo_valor(), valorMinimo, valorMaximo), gruposSpinner);
	}

	/**
	 * One-element arrays act as mutable holders: a write to slot 0 through any reference is seen
	 * by every holder of the same array, and these are handed to the background task. Without
	 * network the check falls back to stored flags and a stored limit date.
	 */
	private void checkLgpd() {
		final boolean[] ok = {true};
		final boolean[] aceiteLgpd = {true};
		final String[] titulo = {""};
		final String[] msg = {""};
		final String[] gruposExibidos = {""};

		if (AppHelper.hasNetwork())
			new Thread(new ProductLgpdCheckTask(this, ok, aceiteLgpd, titulo, msg, gruposExibidos)).start();
		else {
			try {
				// Both flags default to true, so absent flags only trigger a dialog through the
				// date test.
				boolean lgpdOk = preferences.getBoolean("54810ac95c1464a1f461dfc8a0d4e615", true);
				boolean lgpdOkBloqueio = preferences.getBoolean("107348c56e2e79623acfd16bc31faebe", true);

				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat f2 = new SimpleDateFormat("dd/MM/yyyy");

				// The limit date is stored as yyyy-MM-dd and shown as dd/MM/yyyy; a missing or
				// malformed value makes parse throw, the catch logs it and no dialog appears.
				String stringData = preferences.getString("25963808374a100b866b26ec5977f907", "");
				String dataLimiteLgpd = f2.format(f.parse(stringData));

				Date data = new Date();
				Date limite = f.parse(stringData);

				// The parsed limit is the midnight starting that day, so any later moment on the
				// limit day already counts as after it. Otherwise a false blocking flag alone
				// shows a plain warning.
				if (data.after(limite) || (data.equals(limite) && !lgpdOk && !lgpdOkBloqueio)) {
					YesNoDialog dialog = new YesNoDialog(appContext,
							"Leia o Aceite LGPD no AFV Web",
							"Leia o Aceite LGPD no AFV Web. É necessário concordar com o Aditivo ao Contrato de Parceria - LGPD. A partir do dia "
									+ dataLimiteLgpd + " o acesso ao sistema será bloqueado, se o aditivo não estiver sido assinado") {
						@Override
						protected void onPositive() {
							NavigationActivity.replaceFragment(new AceitesFragment());
						}
					};
					// OK leads to the acceptances screen and the negative choice is hidden,
					// leaving one button.
					dialog.getPositiveButton().setText("OK");
					dialog.getNegativeButton().setVisibility(View.GONE);
					dialog.show();
				} else if (!lgpdOkBloqueio)
					AppHelper.showOkDialog(appContext,
							"Leia o Aceite LGPD no AFV Web",
							"Leia o Aceite LGPD no AFV Web. É necessário concordar com o Aditivo ao Contrato de Parceria - LGPD. A partir do dia "
									+ dataLimiteLgpd + " o acesso ao sistema será bloqueado, se o aditivo não estiver sido assinado");
			} catch (Exception e) {
				Log.e(tag, "Erro " + e.toString());
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == consultarButton) {
			// Position 0 is the placeholder row, so a real product must be picked.
			if (produtoSpinner.getSelectedItemPosition() < 1)
				ToastUtils.show(appContext, "Escolha ao menos um produto");
			else {
				String valor_minimo_str = valorMinimoText.getText().toString();
				String valor_maximo_str = valorMaximoText.getText().toString();
				
				double ret_min = 0.0;
				double ret_max = 0.0;
				
				// Empty fields stay 0.0 instead of being parsed.
				if (!valorMinimoText.getText().toString().isEmpty())
					ret_min = AppHelper.parseLocalizedDouble(valor_minimo_str);
				
				if (!valorMaximoText.getText().toString().isEmpty())
					ret_max = AppHelper.parseLocalizedDouble(valor_maximo_str);
				
				consulta.setValor_minimo(ret_min);
				consulta.setValor_maximo(ret_max);

				// Hidden brand and model resolve to empty strings through selectedId and so drop
				// out of the query.
				consulta.setTipo_produto(selectedId(produtoSpinner));
				consulta.setMarca(selectedId(marcaSpinner));
				consulta.setModelo(selectedId(modeloSpinner));
				consulta.setGrupo(selectedId(gruposSpinner));
				consulta.setReserva(comReservaRadio.isChecked());
				
				// Empacotando os extras
				Bundle bundle = new Bundle();
				bundle.putParcelable("consulta", consulta);
				
				if (pedido != null)
					bundle.putParcelable("pedido", pedido);

				NavigationActivity.addFragmentWithArgs(new PlanListFragment(), bundle);
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_aceites, menu);

		View view = menu.findItem(R.id.action_aceites)
				.getActionView();

		View botao = view.findViewById(R.id.btn_top_aceites);
		botao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The acceptances screen opens only when network is available; offline only a
				// toast shows.
				if (AppHelper.hasNetwork())
					NavigationActivity.addFragment(new AceitesFragment());
				else
					ToastUtils.show(appContext, "É necessário conexão com a internet");
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		OpcaoBase selected = (OpcaoBase) parent.getSelectedItem();

		int selectedId = selected.getId();
		if (parent == produtoSpinner) {
			// Product 1004 is looked up as type 101 for brands and models.
			if (selectedId == 1004)
				tipoProduto = 101;
			else
				tipoProduto = selectedId;

			// Every product change starts blank: options and query readjustment cleared,
			// characteristics, groups and simulator hidden, readjustment section shown.
			resetReajuste();

			caracteristicasContainer.setVisibility(View.GONE);
			gruposContainer.setVisibility(View.GONE);
			reajusteContainer.setVisibility(View.VISIBLE);
			simuladorImage.setVisibility(View.GONE);

			// id is the row id; zero or less means the placeholder row, so readjustment and
			// groups stay hidden.
			if (id > 0) {
				// Product 103 offers INCC only, checked by default.
				if (selected.getId() == 103) {
					gruposContainer.setVisibility(View.VISIBLE);
					inccRadio.setVisibility(View.VISIBLE);
					reajusteGroup.setButtonChecked(inccRadio);
				} else if (selected.getId() == 1002 || selected.getId() == 1003) {
					gruposContainer.setVisibility(View.VISIBLE);
					this.gruposSpinner.setVisibility(View.VISIBLE);
					fabricanteRadio.setVisibility(View.VISIBLE);
					reajusteGroup.setButtonChecked(fabricanteRadio);
					ipcaRadio.setVisibility(View.VISIBLE);
		    } else if (selected.getId() == 106) {
						gruposContainer.setVisibility(View.VISIBLE);
						reajusteContainer.setVisibility(View.GONE);
						this.gruposSpinner.setVisibility(View.VISIBLE);
				} else if (selected.getId() == 107 || selected.getId() == 108 || selected.getId() == 113) {
					gruposContainer.setVisibility(View.VISIBLE);
					this.gruposSpinner.setVisibility(View.VISIBLE);
          if (selected.getId() == 113)
            simuladorImage.setVisibility(View.VISIBLE);
					ipcaRadio.setVisibility(View.VISIBLE);
					reajusteGroup.setButtonChecked(ipcaRadio);
				} else {
					// Any other product shows characteristics, loads brands for tipoProduto and
					// defaults to manufacturer; 101, 104, 102 and 1001 add IPCA.
					caracteristicasContainer.setVisibility(View.VISIBLE);
					gruposContainer.setVisibility(View.VISIBLE);
					AppHelper.createSpinnerAdapter(PedidoModel.getMarcas(tipoProduto), marcaSpinner);
					fabricanteRadio.setVisibility(View.VISIBLE);
					reajusteGroup.setButtonChecked(fabricanteRadio);
					if (selected.getId() == 101 || selected.getId() == 104
							|| selected.getId() == 102 || selected.getId() == 1001
              || selected.getId() == 113) {
						ipcaRadio.setVisibility(View.VISIBLE);
					}
				}

				// 1004 first passes the default branch above, loading brands as type 101, then
				// drops manufacturer and switches to IPCA.
				if (selected.getId() == 1004) {
					fabricanteRadio.setVisibility(View.GONE);
					ipcaRadio.setVisibility(View.VISIBLE);
					reajusteGroup.setButtonChecked(ipcaRadio);
				}

				// Debug mode removes manufacturer for every product and checks IPCA, even where
				// IPCA stays hidden, as for 103.
				if (AppHelper.isDebugMode()) {
					fabricanteRadio.setVisibility(View.GONE);
					reajusteGroup.setButtonChecked(ipcaRadio);
				}

				// Reads back the query's readjustment after the defaults above so the groups
				// lookup uses it.
				reajuste = consulta.getReajuste();
				refreshGrupos();

				gruposSpinner.setVisibility(View.VISIBLE);
			} else {
				// Placeholder product: readjustment section and groups spinner hidden, with the
				// query's readjustment left cleared.
				reajusteContainer.setVisibility(View.GONE);
				gruposSpinner.setVisibility(View.GONE);
			}

			// In debug mode characteristics stay hidden, so selectedId ignores brand and model for
			// every product.
			if (AppHelper.isDebugMode()) {
				caracteristicasContainer.setVisibility(View.GONE);
			}

		} else if (parent == marcaSpinner) {
			// A brand change reloads that brand's models; a tipoProduto of 0 or less is sent as
			// -1.
			OpcaoBase marca = (OpcaoBase) marcaSpinner.getSelectedItem();
			AppHelper.createSpinnerAdapterWithLayouts(
					PedidoModel.getModelos(marca.getId(), tipoProduto > 0 ? tipoProduto : -1),
					modeloSpinner, R.layout.spinner_text, R.layout.spinner_dropdown_multiline_text);

			refreshGrupos();
		} else if (parent == modeloSpinner) {
			refreshGrupos();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("consulta", consulta);
		// Read back in onCreateView only when no arguments are present.
		outState.putParcelable("pedido", pedido);
	}
	
	/**
	 * Reads its field through a weak reference and does nothing once the field has been collected.
	 */
	private class ValorTextWatcher extends CurrencyTextWatcher {
		private final WeakReference<EditText> editTextWeakReference;
		ValorTextWatcher(EditText editText) {
			super(editText, true);
			editTextWeakReference = new WeakReference<>(editText);
		}
		@Override
		public void afterTextChanged(Editable editable) {
			// Base formatting runs first, so the parse below sees the formatted text.
			super.afterTextChanged(editable);
			EditText editText = editTextWeakReference.get();
			if (editText == null) return;
			double valor = AppHelper.parseLocalizedDouble(editable.toString());
			// A value of 0.0 empties the field; the listener is detached during setText so the
			// clearing does not re-enter this method.
			if (valor == 0.0) {
				editText.removeTextChangedListener(this);
				editText.setText("");
				editText.addTextChangedListener(this);
			}

			// The view id decides which live bound to update before groups are reloaded with it.
			if (editText.getId() == R.id.txt_valor_maximo) {
				valorMaximo = AppHelper.parseLocalizedDouble(editText.getText().toString());
			} else if (editText.getId() == R.id.txt_valor_minimo) {
				valorMinimo = AppHelper.parseLocalizedDouble(editText.getText().toString());
			}

			refreshGrupos();
		}
	}

}
