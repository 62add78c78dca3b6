/*
 * Shows the salesperson's orders as an expandable list grouped by customer, loaded through a
 * PedidoLoader and narrowed by a search spinner, a text field, a date-period dialog and a filter
 * popup. applyFilters turns the current choices into a SQL condition string plus positional
 * arguments, hands both to the loader and forces a reload. onLoadFinished then fills the adapter
 * and expands every group. A timer started in onCreateView refreshes document statuses from the
 * server at most every ten minutes, using a timestamp kept in shared preferences, and onDestroy
 * cancels it. Tapping an order syncs its documents before opening its detail screen, and a long
 * press offers document links built from an MD5 of the contract id.
 */
package app.client;

import android.app.Dialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.PedidosCliente;

import app.sync.PedidoDocumentoSync;
import app.sync.WebService;
import app.util.AppHelper;
import app.util.BackupUtils;
import app.util.DrawableTouchListener;
import app.util.OrderFilterPopup;
import app.util.ResultCallback;
import app.loader.PedidoLoader;
import app.dialog2.YesNoDialog;
import adapter.OrderAdapter;
import filter.OrderFilter;
import app.ui.DatePeriodDialog;
import app.ui.ToastUtils;

import com.melnykov.fab.FloatingActionButton;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment de Vendas.
 */
public class SalesFragment extends BaseFragment
	implements LoaderManager.LoaderCallbacks<List<PedidosCliente>>,
		ExpandableListView.OnChildClickListener, View.OnKeyListener {
	private ExpandableListView orderList;
	private Spinner searchSpinner;
	private Spinner docStatusSpinner;
	private EditText searchField;
	private TextView emptyView;
	private PedidoLoader loader;
	private DatePeriodDialog dateDialog;
	private FloatingActionButton fab;
	private OrderAdapter adapter;

	/**
	 * Created once per fragment instance and cancelled in onDestroy.
	 */
	private Timer refreshTimer = new Timer();
	private OrderFilterPopup filterPopup;

	/**
	 * Shared by the periodic refresh and the child-click flow; each flow assigns it on the main
	 * thread and later dismisses whatever dialog the field holds when its background work ends.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Runs on the Timer's background thread, so all UI work is posted to handler; the stored
	 * last-update time is read under a fixed preference key, with 0 meaning never updated.
	 */
	private TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			final long lastUpdate = preferences.getLong("a617d362eccad2bd5a06fb97e743a293", 0);

			// Skips the refresh while a plan, contract, detail, upload or product screen is
			// current, so the progress dialog does not appear over those screens.
			if(hasSubFragment()) {
				return;
			}

			// Verifica se a última atualização foi há mais de 10 minutos
			if (lastUpdate <= 0 ||
					lastUpdate + (10 * 60 * 1000) < Calendar.getInstance().getTimeInMillis()) {
				// 10 * 60 * 1000 is 600000 ms, so a last update at time T is refreshed only on a
				// run after T + 600000. The timestamp is written before the sync starts, so a
				// failed sync still counts as an update and the next attempt waits another ten
				// minutes.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog = ProgressDialog.show(appContext, "", "Atualizando status de documentos..."); // Show dialog

						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong("a617d362eccad2bd5a06fb97e743a293",
								Calendar.getInstance().getTimeInMillis());
						editor.apply();

						// The network call runs on its own thread to keep it off the main thread;
						// its result message is posted back to handler for the toast and the
						// dismissal.
						Thread saveThread = new Thread(new Runnable() {
							@Override
							public void run() {
								// An empty message means success, and no toast is shown.
								String erro = "";

								if (AppHelper.hasNetwork()) {
									if (!PedidoDocumentoSync.getDocumentosPedidos().isSuccess()) {
										erro = "Sistema indisponível. Status dos documentos não foram atualizados";
									}
								} else
									erro = "Conexão indisponível. Status dos documentos não foram atualizados";

								final String message = erro;
								handler.post(new Runnable() {
									@Override
									public void run() {
										if(!AppHelper.isBlank(message)) {
											ToastUtils.show(appContext, message);
										}

										progressDialog.dismiss(); // Hide dialog
									}
								});
								}
						});

						saveThread.start();
					}
				});
			}
		}
	};

	/**
	 * True when the navigation activity's current fragment is one of the screens opened from this
	 * list; only the refresh task uses it.
	 */
	private boolean hasSubFragment() {
		Fragment f = NavigationActivity.getCurrentFragment();

		return f instanceof PlanListFragment
				|| f instanceof ContractFragment
				|| f instanceof OrderDetailFragment
				|| f instanceof OrderDetailFragment2
				|| f instanceof DocumentUploadFragment
				|| f instanceof ProductSelectFragment;
	}

	/**
	 * Opens a dialog of document links for the long-pressed order, but only when its contract id
	 * is above zero; otherwise nothing is shown. The result is always true, and the long-click
	 * listener ignores it.
	 */
	private boolean showBoletoDialog(int groupPosition, int childPosition) {
		final PedidoModel pedido = adapter.getChild(groupPosition, childPosition);

		if (pedido.getId_contrato() > 0) {
			final Dialog dialog = new Dialog(appContext, R.style.customDialogPedido);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(R.layout.dialog_boleto_proposta);

			Button btnBoleto = dialog.findViewById(R.id.dialog_boleto_proposta_btn_boleto);
			Button btnProposta = dialog.findViewById(R.id.dialog_boleto_proposta_btn_proposta);
			Button btnAtestado = dialog.findViewById(R.id.dialog_boleto_proposta_btn_atestado);

			// Orders created more than three months ago offer only the proposal link; the
			// payment-slip and certificate buttons are hidden and get no listeners.
			if (AppHelper.monthsSince(pedido.getData_criacao()) > 3) {
				btnBoleto.setVisibility(View.GONE);
				btnAtestado.setVisibility(View.GONE);
			} else {
				btnBoleto.setVisibility(View.VISIBLE);
				btnAtestado.setVisibility(View.VISIBLE);

				btnBoleto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// Each link is the web service host plus a document type and the MD5 hex
						// of "pedido-id-" joined with the contract id, handed to an external
						// viewer through ACTION_VIEW; for example, contract 57 hashes the string
						// pedido-id-57.
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://docs.google.com/viewerng/viewer?url=" +
										WebService.getHost() + "/../EnviarEmail/gerarDocumento-boleto-" + md5("pedido-id-" + pedido.getId_contrato())));

						startActivity(i);
					}
				});

				btnAtestado.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://docs.google.com/viewerng/viewer?url=" +
										WebService.getHost() + "/../EnviarEmail/gerarDocumento-atestado-" + md5("pedido-id-" + pedido.getId_contrato())));

						startActivity(i);
					}
				});

			}
			// The proposal link is wired whatever the order's age.
			btnProposta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent i = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://docs.google.com/viewerng/viewer?url=" +
									WebService.getHost() + "/../EnviarEmail/gerarDocumento-proposta-" + md5("pedido-id-" + pedido.getId_contrato())));

					startActivity(i);
				}
			});

			dialog.show();
		}

		return true;
	}

	/**
	 * Hashes the string's default-charset bytes and returns 32 lowercase hex characters, or null
	 * when the MD5 algorithm is unavailable.
	 */
	public static String md5(String s) {

		String digest = null;

		try {

			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(s.getBytes(), 0, s.length());
			// Signum 1 makes BigInteger treat the digest as positive, and toString(16) drops
			// leading zeros, so a digest whose first byte is 0x0A yields only 31 characters here.
			digest = new BigInteger(1, md.digest()).toString(16);

			// Left-pads with zeros back to 32 characters, the fixed width of a 128-bit digest in
			// hex.
			while (digest.length() < 32) {
				digest = "0" + digest;
			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * The popup opens from the floating button only while no popup filter is active.
	 */
	private void showFilterPopup(View anchor) {
		if (!filterPopup.isFiltered()) {
			filterPopup.showAsDropDown(anchor, 0, 0);
		}
	}

	/**
	 * With a network, the check goes to LgpdCheckTask on a new thread, which receives the
	 * one-element arrays and the preference editor so it can read and write them; offline, the
	 * decision comes from values cached in preferences.
	 */
	private void checkLgpdAcceptance() {
		final boolean[] ok = {true};
		final boolean[] aceite = {true};
		final String[] titulo = {""};
		final String[] msg = {""};
		SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();

		if(AppHelper.hasNetwork()) {
			Thread saveThread = new Thread(new LgpdCheckTask(this, ok, aceite, titulo, msg, editor));

			saveThread.start();
		} else {
			try {
				// Both flags default to true when missing; the deadline is stored as yyyy-MM-dd,
				// and any parse failure is caught below and only logged, so no dialog appears.
				boolean isOffLine = preferences.getBoolean("54810ac95c1464a1f461dfc8a0d4e615", true);
				boolean isLgpdAssinar = preferences.getBoolean("107348c56e2e79623acfd16bc31faebe", true);
				DateFormat dateOriginal = new SimpleDateFormat("yyyy-MM-dd");
				DateFormat dateTraduzida = new SimpleDateFormat("dd/MM/yyyy");
				String strDataPrazo = preferences.getString("25963808374a100b866b26ec5977f907", "");
				String dataPrazoTraduzida = dateTraduzida.format(dateOriginal.parse(strDataPrazo));
				Date dataAtual = new Date();
				Date dataPrazoReal = dateOriginal.parse(strDataPrazo);
				// new Date() carries the time of day while the parsed deadline is midnight, so
				// after() is already true during the deadline day itself; for example, at noon on
				// that day the blocking dialog shows.
				if (dataAtual.after(dataPrazoReal) || (dataAtual.equals(dataPrazoReal) && !isOffLine && !isLgpdAssinar)) {
					YesNoDialog dialog = new YesNoDialog(appContext, "Leia o Aceite LGPD no AFV Web", "Leia o Aceite LGPD no AFV Web. É necessário concordar com o Aditivo ao Contrato de Parceria - LGPD. A partir do dia " + dataPrazoTraduzida + " o acesso ao sistema será bloqueado, se o aditivo não estiver sido assinado") {
						@Override
						protected void onPositive() {
							NavigationActivity.replaceFragment(new TimelineFragment());
						}
					};
					// The dialog is reduced to a single OK button that navigates away to
					// TimelineFragment.
					dialog.getPositiveButton().setText("OK");
					dialog.getNegativeButton().setVisibility(View.GONE);
					dialog.show();

				} else if (!isLgpdAssinar) {
					AppHelper.showOkDialog(appContext, "Leia o Aceite LGPD no AFV Web", "Leia o Aceite LGPD no AFV Web. É necessário concordar com o Aditivo ao Contrato de Parceria - LGPD. A partir do dia " + dataPrazoTraduzida + " o acesso ao sistema será bloqueado, se o aditivo não estiver sido assinado");

				}
			} catch (Exception ex) {
				Log.e("AFV-VendasFragment", "Erro " + ex.toString());
			}
		}
	}

	/**
	 * On first creation, builds an empty adapter and starts the loader; restartLoader discards any
	 * earlier loader with that id, so onCreateLoader runs again. When the adapter survives, the
	 * existing data is reattached without reloading.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (adapter == null) {
			adapter = new OrderAdapter(appContext);
			adapter.setGroups(new ArrayList<PedidosCliente>());
			emptyView.setText("");
			orderList.setAdapter(adapter);
			setFaded(false);
			getActivity().getLoaderManager().restartLoader(4, null, this);
		} else {
			// If data was never loaded and expanded, the list stays hidden behind the progress
			// view, without animation.
			if (!adapter.isExpanded()) {
				setFadedInstant(false);
			}

			orderList.setAdapter(adapter);
		}
		// Ties the floating button's hiding and showing to scrolling of the list.
		fab.attachToListView(orderList);
	}

	/**
	 * Builds a new PedidoModel from only the clicked row's id and passes that object, not the
	 * adapter row, to the detail screen.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
								int childPosition, long id) {
		PedidoModel pedido = adapter.getChild(groupPosition, childPosition);
		final PedidoModel pedidoClick = new PedidoModel(pedido.getId_pedido());

		// Pending orders get the commission code from a cached preference, defaulting to 0 when
		// missing.
		if (pedidoClick.getStatus().equals("Pendente")) {
			pedidoClick.setCodigo_comissionado(preferences.getInt("7ca87eccc7423b1fdb670f116a848a30", 0));
		}

		// The progress dialog shows on the main thread, the document sync runs on a worker thread,
		// and its callback posts back to dismiss the dialog and open OrderDetailFragment; the
		// detail screen opens whatever the Boolean result is.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(appContext, "", "Atualizando status do documento..."); // Show dialog

				Thread saveThread = new Thread(new Runnable() {
					@Override
					public void run() {
						PedidoDocumentoSync.syncDocumentosPedido(pedidoClick.getId_contrato(), new ResultCallback<Boolean>() {
									@Override
									public void onResult(Boolean result) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												progressDialog.dismiss(); // Hide dialog

												Bundle args = new Bundle();
												args.putParcelable("pedido", pedidoClick);
												NavigationActivity.addFragmentWithArgs(new OrderDetailFragment(), args);
											}
										});
									}
								}
						);
					}
				});

				saveThread.start();
			}
		});

		// Returning false leaves the click unconsumed.
		return false;
	}

	/**
	 * Keeps the loader in a field because applyFilters and getLoader reconfigure this same
	 * instance rather than restarting it.
	 */
	@Override
	public Loader<List<PedidosCliente>> onCreateLoader(int id, Bundle args) {
		loader = new PedidoLoader(appContext);
		loader.setContratoId(200);
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_adicionar, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pedidos, container, false);

		if (getActivity().getActionBar() != null) {
			getActivity().getActionBar().setTitle("Vendas");
		}

		setHasOptionsMenu(true);

		// The database and preferences are copied on a background thread each time the view is
		// created, so building the screen does not wait for them.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BackupUtils.backupDatabase("bancodedados_atual");
				BackupUtils.backupPreferences("prefs_atual");
			}
		}).start();

		filterPopup = new OrderFilterPopup(
				inflater.inflate(R.layout.popup_filtro_pedidos, null, false),
				getActivity(),
				this
		);

		emptyView = view.findViewById(R.id.internalEmpty);
		searchField = view.findViewById(R.id.edt_pesquisa);
		searchSpinner = view.findViewById(R.id.spinner_pesquisa);
		docStatusSpinner = view.findViewById(R.id.spinner_pesquisa_2);
		orderList = view.findViewById(R.id.expandable_list);
		fadeView = view.findViewById(R.id.listContainer);
		contentView = view.findViewById(R.id.progressContainer);
		// fadeView, contentView and fadeShown are inherited state that setFaded and
		// setFadedInstant use to switch between the list and the progress view.
		fadeShown = true;

		orderList.setGroupIndicator(null);
		orderList.setDivider(null);

		// Turns the flat list position into group and child; only child rows open the document
		// dialog, and returning true consumes the press so no click follows.
		orderList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				long packedPosition = orderList.getExpandableListPosition(position);
				int itemType = ExpandableListView.getPackedPositionType(packedPosition);

				int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
				int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);

				if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					showBoletoDialog(groupPosition, childPosition);
				}

				return true;
			}
		});

		orderList.setOnChildClickListener(this);

		fab = view.findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterPopup(v);
			}
		});

		searchField.setOnKeyListener(this);
		// Touching the field's drawable disables the field and runs the search; applyFilters
		// enables it again at its end.
		searchField.setOnTouchListener(new DrawableTouchListener(searchField) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				searchField.setEnabled(false);

				applyFilters();

				return false;
			}
		});

		// Each selection resets the field and configures it for the chosen criterion without
		// searching, except that the Status Doc spinner searches on each of its own selections.
		searchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				searchField.setVisibility(View.VISIBLE);
				docStatusSpinner.setVisibility(View.GONE);

				searchField.setText("");
				searchField.setHint("Buscar");

				String selectedItem = searchSpinner.getSelectedItem().toString();

				// Período blocks typing so that a click on the field only opens the date dialog,
				// and it closes the keyboard.
				if (selectedItem.equals("Período")) {
					searchField.setFocusableInTouchMode(false);
					searchField.setFocusable(false);
					searchField.setHint("Informe o Período");

					// Teclado
					InputMethodManager inputManager = (InputMethodManager)
							getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(searchField.getWindowToken(),
							0);
				} else {
					searchField.setFocusableInTouchMode(true);
					searchField.setFocusable(true);
				}


				// Adicionando o set específico de FILTROS ( Spinner )
				switch (selectedItem) {
					case "Status Doc":
						searchField.setVisibility(View.GONE);
						docStatusSpinner.setVisibility(View.VISIBLE);

						ArrayList<String> docStatusOptions = new ArrayList<>();
						docStatusOptions.add("Aprovado");
						docStatusOptions.add("Reprovado");
						docStatusOptions.add("Pendente");
						docStatusOptions.add("Aguardando Aprovação");

						AppHelper.createSpinnerAdapter(docStatusOptions, docStatusSpinner);

						docStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								applyFilters();
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
						break;
					// Contract numbers accept digits only, and any length filter left from an
					// earlier criterion is cleared.
					case "Número do contrato":
						searchField.setFilters(new InputFilter[0]);
						searchField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
						searchField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					// Accepts digits and document punctuation, up to 14 characters; applyFilters
					// strips the formatting again before matching.
					case "CPF/CNPJ":
						searchField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(14)});
						searchField.setKeyListener(DigitsKeyListener.getInstance("0123456789" + "-./"));
						searchField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					// Product names, and any unlisted item, accept digits, upper-case letters, Ç
					// and the listed punctuation.
					case "Nome do produto":
					default:
						searchField.setFilters(new InputFilter[0]);
						String digits = "0123456789" + "ABCDEFGHIJKLMNOPQRSTUVWXYZÇ" + "&_-., ";
						searchField.setKeyListener(DigitsKeyListener.getInstance(digits));
						searchField.setRawInputType(InputType.TYPE_CLASS_TEXT);

						searchField.setInputType(InputType.TYPE_CLASS_TEXT);
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		searchField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchSpinner.getSelectedItem().toString().equals("Período")) {
					showDatePicker();
				}
			}
		});

		// Entries appear in this order, and the first is selected by default.
		ArrayList<String> listaSpinner = new ArrayList<>();
		listaSpinner.add("Período");
		listaSpinner.add("Nome do produto");
		listaSpinner.add("Número do contrato");
		listaSpinner.add("CPF/CNPJ");
		listaSpinner.add("Status Doc");

		AppHelper.createSpinnerAdapter(listaSpinner, searchSpinner);

		searchField.requestFocus();
		// Resets a stored flag under a fixed preference key each time the view is built.
		preferences.edit().putBoolean("84a1a71e407f34abc11b0523df9332ff", false).apply();

		// The first run is immediate (delay 0), then one every 600000 ms; the ten-minute check
		// inside the task decides whether a sync happens.
		refreshTimer.scheduleAtFixedRate(refreshTask, 0, 10 * 60 * 1000);

		checkLgpdAcceptance();

		return view;
	}

	/**
	 * Stops the periodic refresh so the Timer's thread does not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		refreshTimer.cancel();

		super.onDestroy();
	}


	/**
	 * Searches once per Enter press, on release, since ACTION_DOWN is skipped; returning false
	 * lets the field handle the key as well.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
			applyFilters();
		}

		return false;
	}

	/**
	 * Drops the adapter's groups once the loader's data is no longer valid.
	 */
	@Override
	public void onLoaderReset(Loader<List<PedidosCliente>> loader) {
		adapter.setGroups(null);
	}

	/**
	 * The add action replaces this screen with product selection; returning false leaves the item
	 * for other handlers.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_adicionar) {
			NavigationActivity.replaceFragment(new ProductSelectFragment());
		}
		return false;
	}

	public PedidoLoader getLoader() {
		return loader;
	}

	/**
	 * The dialog is built once and reused, so the chosen range survives reopening and is read
	 * later by applyFilters; confirming or clearing reruns the search.
	 */
	public void showDatePicker() {
		if (dateDialog == null) {
			dateDialog = new DatePeriodDialog(appContext, searchField);
			dateDialog.setRangeEnabled(true);
			dateDialog.setTimeEnabled(false);
			dateDialog.setOnConfirm(new Runnable() {
				@Override
				public void run() {
					applyFilters();
				}
			});
			dateDialog.setOnCleared(new Runnable() {
				@Override
				public void run() {
					applyFilters();
				}
			});
		}

		dateDialog.show();
	}

	/**
	 * Marks the adapter expanded, which onActivityCreated later checks, reattaches it to redraw
	 * the list, and expands each group.
	 */
	@Override
	public void onLoadFinished(Loader<List<PedidosCliente>> loader, List<PedidosCliente> data) {
		adapter.setGroups(data);
		adapter.setExpanded(true);
		orderList.setAdapter(adapter);

		for (int i = 0; i < adapter.getGroupCount(); i++) {
			orderList.expandGroup(i);
		}

		// Fades the list in with animation only when resumed; otherwise it switches at once.
		if (isResumed()) {
			setFaded(true);
		} else {
			setFadedInstant(true);
		}

		// data.size() counts customer groups, so the empty message appears only when no group came
		// back.
		int count = data.size();
		emptyView.setText(count == 0 ? "Nenhuma Venda Encontrada" : "");
	}

	/**
	 * Builds a WHERE fragment starting with "1", which is always true, so each condition can be
	 * appended with AND; values go into query in the order of their ? marks. For example, status
	 * Aprovado plus contract 12 gives "1 AND status = ? AND id_contrato LIKE ? " with the
	 * arguments Aprovado and %12%.
	 */
	public void applyFilters() {
		InputMethodManager imm = (InputMethodManager)
				appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 0);

		OrderFilter filter = filterPopup.getFilter();
		String searchText = "1";
		ArrayList<String> query = new ArrayList<>();

		// An empty status or Selecione adds no condition.
		if (!AppHelper.nullToEmpty(filter.getStatus_venda()).isEmpty() &&
				!AppHelper.nullToEmpty(filter.getStatus_venda()).equals("Selecione")) {
			searchText = searchText + " AND status = ?";
			query.add(filter.getStatus_venda());
		}

		// GLOB matches against the pattern returned by toAccentInsensitiveRegex; in SQLite, GLOB
		// is case-sensitive, unlike LIKE.
		if (!AppHelper.nullToEmpty(filter.getNome()).isEmpty()) {
			searchText = searchText + " AND nome_cliente GLOB ? ";
			query.add(AppHelper.toAccentInsensitiveRegex(filter.getNome()));
		}

		switch (searchSpinner.getSelectedItem().toString()) {
			case "Número do contrato":
				// Percent signs on both sides match the typed digits anywhere in the contract id;
				// an empty field gives %% and matches every row.
				searchText = searchText + " AND id_contrato LIKE ? ";
				query.add("%" + String.valueOf(searchField.getText()) + "%");
				break;
			case "CPF/CNPJ":
				// Strips formatting before matching against cliente_doc.
				String searchTextInput = AppHelper.removeFormatting(String.valueOf(searchField.getText()));

				searchText = searchText + " AND cliente_doc LIKE ? ";
				query.add("%" + searchTextInput + "%");
				break;
			case "Nome do produto":
				String text = AppHelper.toAccentInsensitiveRegex(String.valueOf(searchField.getText()));

				searchText = searchText + " AND produto GLOB ? ";
				query.add(text);
				break;
			// Without a dialog, or with either date missing, no period condition is added.
			case "Período":
				if (dateDialog == null || dateDialog.getStartDate() == null || dateDialog.getEndDate() == null) {
					break;
				}

				// DATE() drops the time so both ends count as whole days, compared as yyyy-MM-dd
				// strings.
				searchText = searchText + " AND DATE(data_criacao) BETWEEN ? AND ? ";
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

				query.add(df.format(dateDialog.getStartDate()));
				query.add(df.format(dateDialog.getEndDate()));
				break;

			// Counts the contract's documents: Aprovado needs every document approved, Reprovado
			// any rejected, Pendente none approved or rejected and not all sent, and Aguardando
			// Aprovação all sent. Each case except Reprovado also requires at least one document,
			// and a contract with no documents matches none of them. The subqueries refer to
			// ped.id_contrato from the outer query and bind no arguments.
			case "Status Doc":
				String tipoStatus = docStatusSpinner.getSelectedItem().toString();
				String statusQuery = "";
				switch (tipoStatus) {
					case "Aprovado":
						statusQuery = " AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato " +
								"and status = 'aprovado') = (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato ) " +
								"AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato ) > 0";
						break;
					case "Reprovado":
						statusQuery = " AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato and status = 'reprovado') > 0";
						break;
					case "Pendente":
						statusQuery = " AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato and status = 'aprovado') = 0 " +
								"AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato and status = 'reprovado') = 0 AND (Select count(*) from " +
								"tb_pedido_docs where id_contrato = ped.id_contrato and status = 'enviado') != (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato )  AND " +
								"(Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato ) > 0";
						break;
					case "Aguardando Aprovação":
						statusQuery = " AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato and status = 'enviado') = " +
								"(Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato ) AND (Select count(*) from tb_pedido_docs where id_contrato = ped.id_contrato ) > 0";
						break;
				}
				searchText = searchText + statusQuery;

				break;
		}

		// The array is sized to the list so the argument order matches the placeholders; the
		// loader keeps this condition until the next call.
		int size = query.size();

		loader.setSearchText(searchText);
		loader.setStatuses(query.toArray(new String[size]));

		// The list fades to the progress view until onLoadFinished brings it back.
		setFaded(false);
		loader.forceLoad();
		// Re-enables the field that the drawable-touch search disabled.
		searchField.setEnabled(true);
	}
}
