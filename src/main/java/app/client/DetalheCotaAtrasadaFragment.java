/*
 * Shows one overdue quota passed in the arguments, loads its overdue installments from the server
 * and lets the user pick installments for a payment slip. The checkboxes kept in
 * parcelaCheckBoxes, each tagged with its installment model, are the shared state that
 * updateValorSelecionado, gerarBoleto and the select-all box read. A successful slip request fills
 * boletoUrl and boletoEmailUrl, which the share and e-mail actions read afterwards; both stay null
 * until then. The screen can also copy the formatted barcode to the clipboard and open the dialer
 * with the shown phone number.
 */
package app.client;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;

import app.sync.RemoteCalls;
import app.util.AppHelper;
import app.util.ErrorCallback;
import app.util.MaskUtils;
import app.ui.ToastUtils;

import br.newm.afvconsorcio.model.CotaAtrasadaModel;
import br.newm.afvconsorcio.model.ParcelaAtrasadaModel;

import java.text.NumberFormat;
import java.util.ArrayList;

public class DetalheCotaAtrasadaFragment extends BaseFragment {

	private CotaAtrasadaModel cota;
	private LinearLayout parcelasLayout;
	private TextView valorParcelasAtrasadasView;
	private TextView valorSelecionadoView;
	private Button gerarBoletoButton;
	private LinearLayout boletoGeradoLayout;
	private LinearLayout gerarBoletoLayout;
	private TextView cdBarrasView;
	private LinearLayout copiarCdBarrasLayout;
	private Button enviarEmailButton;
	private Button compartilharButton;
	private ImageView ligarImage;
	private String boletoEmailUrl;
	private String boletoUrl;
	private CheckBox todasParcelasCheckBox;
	private NumberFormat currencyFormat = AppHelper.getCurrencyFormat();
	private ArrayList<CheckBox> parcelaCheckBoxes = new ArrayList<CheckBox>();

	/**
	 * Sums the value of every checked installment, e.g. rows of 150.00 and 200.50 checked give
	 * 350.50, and shows it with the shared currency format.
	 */
	private void updateValorSelecionado() {
		double valorTotal = 0;
		for (CheckBox checkBox : parcelaCheckBoxes) {
			ParcelaAtrasadaModel parcela = (ParcelaAtrasadaModel) checkBox.getTag();

			if (checkBox.isChecked())
				valorTotal += parcela.getVl_parcela();
		}

		valorSelecionadoView.setText("Valor total selecionado: " + currencyFormat.format(valorTotal));
	}

	private void compartilharCota() {
		SharedPreferences sharedPrefs = AFVApplication.getPreferences();
		String baseUrl = sharedPrefs.getString("ded336177cf0e23e79a8f60a841fd3e5", null);
		// Every occurrence of "WebService" is removed from the stored base address before the
		// document path and boletoUrl are appended; a missing preference makes replace throw here.
		baseUrl = baseUrl.replace("WebService", "") + "EnviarEmail/gerarDocumento-cota-" + boletoUrl;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.parse(baseUrl));
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The same link goes in subject and body so that chooser targets reading either one
		// receive it.
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, baseUrl);
		sendIntent.putExtra(Intent.EXTRA_TEXT, baseUrl);
		startActivity(Intent.createChooser(sendIntent, "Compartilhar"));
	}

	/**
	 * The boletoUrl parameter shadows the field; the caller passes boletoEmailUrl as the text that
	 * prefills the address box.
	 */
	private void showEmailDialog(final String boletoUrl, String emails) {
		final Dialog dialog = new Dialog(appContext, R.style.customDialogEmail);
		dialog.setContentView(R.layout.dialog_email_plano);
		dialog.setCanceledOnTouchOutside(true);

		Button btnOk = dialog.findViewById(R.id.dialog_email_plano_btn_ok);
		Button btnCancelar = dialog.findViewById(R.id.dialog_email_plano_btn_fechar);
		final EditText edtEmails = dialog.findViewById(R.id.dialog_email_plano_edt_emails);

		edtEmails.setText(emails);

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean ok = true;
				for (String email : edtEmails.getText().toString().split(",")) {
					// Each comma-separated piece is trimmed and checked; one bad piece keeps the
					// dialog open with a toast.
					if (!AppHelper.isValidEmail(email.trim()))
						ok = false;
				}

				if (ok) {
					try {
						RemoteCalls.sendBoletoEmail(boletoUrl, edtEmails.getText().toString(), new ErrorCallback<String>() {
							@Override
							public void onError(String errorMessage) {
								ToastUtils.show(appContext, errorMessage);
							}

							@Override
							public void onResult(String result) {
								ToastUtils.show(appContext, result);
							}
						});
					} catch (Exception e) {
					}

					// The dialog closes right after the request is started; the outcome arrives
					// later as a toast from the callback.
					dialog.dismiss();
				} else
					ToastUtils.show(appContext, "Digite apenas e-mails válidos");
			}
		});

		btnCancelar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	private void gerarBoleto() {
		ArrayList<Integer> parcelas = new ArrayList<Integer>();
		for (CheckBox checkBox : parcelaCheckBoxes) {
			ParcelaAtrasadaModel parcela = (ParcelaAtrasadaModel) checkBox.getTag();

			if (checkBox.isChecked())
				parcelas.add(parcela.getNo_parcela());
		}

		// With no installment checked, no request is made.
		if (parcelas.size() == 0) {
			ToastUtils.show(appContext, "Selecione ao menos uma parcela para gerar o boleto");
			return;
		}

		try {
			// The result list is read by position: index 0 the barcode digits, index 1 the slip
			// path used for sharing, index 2 the value later used to prefill the e-mail dialog.
			RemoteCalls.fetchBoletoCota(cota.getId_cota(), parcelas, new ErrorCallback<ArrayList<String>>() {
				@Override
				public void onError(String errorMessage) {
					ToastUtils.show(appContext, errorMessage);
					gerarBoletoButton.setText("GERAR BOLETO");
				}

				@Override
				public void onResult(ArrayList<String> result) {
					// An empty slip path counts as failure and only restores the button label.
					if (!result.get(1).isEmpty()) {
						gerarBoletoButton.setVisibility(View.GONE);
						boletoGeradoLayout.setVisibility(View.VISIBLE);
						// The mask inserts dots and spaces, grouping the digits into blocks of 5,
						// 5, 5, 6, 4, 5, 1 and 16.
						cdBarrasView.setText(MaskUtils.applyMask(result.get(0), "#####.##### #####.###### ####.##### # ################"));
						boletoUrl = result.get(1);
						boletoEmailUrl = result.get(2);
					} else
						gerarBoletoButton.setText("GERAR BOLETO");
				}
			});
		} catch (Exception e) {
		}
	}

	private void ligar(String telefone_contato) {
		String url = "tel:" + telefone_contato;
		if (url.startsWith("tel:")) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			startActivity(intent);
		}
	}

	private void showParcelas(ArrayList<ParcelaAtrasadaModel> parcelas) {
		LayoutInflater inflater = LayoutInflater.from(appContext);

		// Clears earlier rows so a repeated load does not stack them.
		parcelasLayout.removeAllViews();

		for (final ParcelaAtrasadaModel parcela : parcelas) {
			View cell = inflater.inflate(R.layout.parcelas_atrasadas_cell, parcelasLayout, false);

			final CheckBox checkBox = cell.findViewById(R.id.chk_parcela_atrasada);
			TextView numeroParcelaView = cell.findViewById(R.id.txv_numero_parcela);
			TextView dtVencimentoParcelaView = cell.findViewById(R.id.txv_data_vencimento_parcela);
			TextView vlParcelaView = cell.findViewById(R.id.txv_vl_parcela_atrasada);

			vlParcelaView.setText(currencyFormat.format(parcela.getVl_parcela()));
			numeroParcelaView.setText(String.valueOf(parcela.getNo_parcela()));
			dtVencimentoParcelaView.setText(parcela.getDt_vencimento());

			checkBox.setChecked(false);
			cell.setClickable(true);
			checkBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unchecking any single row also unchecks select-all so the two stay
					// consistent.
					if (!checkBox.isChecked())
						todasParcelasCheckBox.setChecked(false);

					updateValorSelecionado();
				}
			});

			// The tag links the checkbox back to its installment for the total and the slip
			// request.
			checkBox.setTag(parcela);
			parcelaCheckBoxes.add(checkBox);

			parcelasLayout.addView(cell);
		}

		todasParcelasCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				for (CheckBox checkBox : parcelaCheckBoxes) {
					// setChecked does not fire the click listeners, so the selected total is
					// updated once after the loop.
					checkBox.setChecked(todasParcelasCheckBox.isChecked());
				}
				updateValorSelecionado();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detalhe_cota_atrasada, container, false);

		String strTitle = "Cotas Atrasadas - Detalhes";
		if (getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle(strTitle);

		// Arguments win over saved state; the code below needs cota to be non-null after this.
		if (getArguments() != null)
			cota = getArguments().getParcelable("cota");
		else if (savedInstanceState != null)
			cota = savedInstanceState.getParcelable("cota");

		TextView codigoGrupoView = rootView.findViewById(R.id.txv_codigo_grupo);
		TextView codigoCotaView = rootView.findViewById(R.id.txv_codigo_cota);
		TextView nomeConsorciadoView = rootView.findViewById(R.id.txv_nome_consorciado);
		TextView nomeCidadeView = rootView.findViewById(R.id.txv_nome_cidade);
		final TextView telefoneView = rootView.findViewById(R.id.txv_telefone);
		todasParcelasCheckBox = rootView.findViewById(R.id.chk_todas_parcela_atrasada);
		valorParcelasAtrasadasView = rootView.findViewById(R.id.txv_valor_parcelas_atrasadas);
		gerarBoletoButton = rootView.findViewById(R.id.btn_gerar_boleto);
		boletoGeradoLayout = rootView.findViewById(R.id.ln_boleto_gerado);
		gerarBoletoLayout = rootView.findViewById(R.id.ln_botao_gerar_boleto);
		cdBarrasView = rootView.findViewById(R.id.txv_cd_barras);
		copiarCdBarrasLayout = rootView.findViewById(R.id.ln_copiar_cd_barras);
		enviarEmailButton = rootView.findViewById(R.id.btn_enviar_email);
		parcelasLayout = rootView.findViewById(R.id.ln_parcelas_atrasadas);
		compartilharButton = rootView.findViewById(R.id.btn_compartilhar);
		ligarImage = rootView.findViewById(R.id.img_ligar);
		valorSelecionadoView = rootView.findViewById(R.id.txv_valor_selecionado);

		codigoGrupoView.setText(cota.getCd_grupo());
		codigoCotaView.setText(cota.getCd_cota());
		nomeConsorciadoView.setText(cota.getNm_consorciado());
		nomeCidadeView.setText(cota.getNm_cidade());
		telefoneView.setText(cota.getTelefone());
		valorParcelasAtrasadasView.setText(currencyFormat.format(cota.getParcelas_atrasadas()));
		// The selected total starts at the full overdue amount, although every row starts
		// unchecked once loaded.
		valorSelecionadoView.setText("Valor total selecionado: " + currencyFormat.format(cota.getParcelas_atrasadas()));
		todasParcelasCheckBox.setChecked(false);

		copiarCdBarrasLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies the masked text as shown, with its dots and spaces, as both label and
				// content.
				ClipData clip = ClipData.newPlainText(cdBarrasView.getText(), cdBarrasView.getText());
				clipboard.setPrimaryClip(clip);
			}
		});

		enviarEmailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmailDialog(boletoUrl, boletoEmailUrl);
			}
		});

		try {
			// Errors are ignored, so on failure the installment list simply stays empty.
			RemoteCalls.fetchDelinquentQuotaDetails(cota.getId_cota(), new ErrorCallback<ArrayList<ParcelaAtrasadaModel>>() {
				@Override
				public void onError(String errorMessage) {
				}

				@Override
				public void onResult(ArrayList<ParcelaAtrasadaModel> result) {
					showParcelas(result);
				}
			});
		} catch (Exception e) {
		}

		gerarBoletoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gerarBoleto();
				// The label changes after gerarBoleto returns; the callbacks set it back to "GERAR
				// BOLETO" on failure.
				gerarBoletoButton.setText("Gerando boleto");
			}
		});

		compartilharButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				compartilharCota();
			}
		});

		ligarImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dials whatever text the phone view shows, which is the quota's phone set above.
				ligar(String.valueOf(telefoneView.getText()));
			}
		});

		return rootView;
	}

}
