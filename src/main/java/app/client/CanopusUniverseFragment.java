/*
 * Fetches a list of UniversoPremiacao records when its view is created and shows each one as an
 * expandable card appended to a LinearLayout. onCreateView inflates the screen, keeps the card
 * container and loading view, and starts RemoteCalls.fetchUniverse. The success callback calls
 * populateList, which inflates one card per record and fills it. Amounts go through the shared
 * currency formatter, percentages get a "%" suffix, star icons follow the classification, and a
 * tap toggles the details section. formatMonthLabel turns the period's start and end dates into
 * month/year labels.
 */
package app.client;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.UniversoPremiacao;

import app.sync.RemoteCalls;
import app.ui.ToastUtils;
import app.util.AppHelper;
import app.util.ErrorCallback;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CanopusUniverseFragment extends BaseFragment {
	private LinearLayout container;
	/**
	 * Holds the list last passed to populateList; each call replaces it.
	 */
	private ArrayList<UniversoPremiacao> items;
	
	private View loadingView;
	/**
	 * Currency formatter from AppHelper, built once in the constructor and used for every amount
	 * on every card.
	 */
	private NumberFormat numberFormat;
	
	public CanopusUniverseFragment() {
		numberFormat = AppHelper.getCurrencyFormat();
	}

	/**
	 * Turns a dd/MM/yyyy string into a short month label, with the month shifted forward by one
	 * when addMonth is set. The year is taken from the shifted date. So "05/03/2024" with
	 * addMonth gives "abr/2024", and "10/12/2024" with addMonth gives "jan/2025". dateStr must
	 * be at least 10 characters long.
	 */
	public static String formatMonthLabel(String dateStr, boolean addMonth) {
		// A new formatter is created per call, so no formatter instance is shared between calls.
		DateFormat brDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		Date dt = null;
		try {
			dt = brDateFormat.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Only the month and year are read from the calendar, so the day of the parsed date does
		// not affect the label.
		Calendar c = Calendar.getInstance();
		c.setTime(dt);
		
		if (addMonth) {
			c.add(Calendar.MONTH, 1);
		}

		String year = String.valueOf(c.get(Calendar.YEAR));

		// getDisplayName with LONG gives the full pt-BR month name, and its first three characters
		// form the label; for March, "março" becomes "mar". The result is lowercase, and callers
		// upper-case it.
		return c.getDisplayName(Calendar.MONTH, Calendar.LONG, new Locale("pt", "BR")).substring(0,3) + "/" + year;
	}

	@SuppressLint("SetTextI18n")
	private void populateList(ArrayList<UniversoPremiacao> list) {
		items = list;
		LayoutInflater inflater = LayoutInflater.from(appContext);

		for (UniversoPremiacao u : items) {
			// The container supplies layout params, but the card is attached only by the addView
			// call at the end of the loop.
			final View view = inflater.inflate(R.layout.adapter_universo_canopus, container, false);

			final TextView txvNrFechamento = view.findViewById(R.id.txv_nr_fechamento);
			final TextView txvNrClassificaoUniverso = view.findViewById(R.id.txv_nr_classificacao_universo);
			final TextView txvPercAdimplenciaUniverso = view.findViewById(R.id.txv_perc_adimplencia_universo);
			final TextView txvVlTotalUniversoAtraso = view.findViewById(R.id.txv_vl_total_universo_atraso);
			final TextView txvVlTotalUniversoCancelamento = view.findViewById(R.id.txv_vl_total_universo_cancelamento);
			final TextView txvVlLiquidoUniverso = view.findViewById(R.id.txv_vl_liquido_universo);
			final TextView txvVlTotalUniverso = view.findViewById(R.id.txv_vl_total_universo);
			final TextView txvPrograma = view.findViewById(R.id.txv_programa);
			final TextView mesAnoFechamento = view.findViewById(R.id.txv_mes_ano_fechamento);
			final TextView btnExpand = view.findViewById(R.id.lbl_ver_mais_menos);
			final LinearLayout btnDetails = view.findViewById(R.id.ln_ver_mais_menos);
			final LinearLayout details = view.findViewById(R.id.ln_mais_detalhes);
			final TextView fimPeriodo = view.findViewById(R.id.txv_fim_universo);
			final TextView inicioPeriodo = view.findViewById(R.id.txv_inicio_universo);
			final ImageView imgDetails = view.findViewById(R.id.img_ver_mais_menos);
			final TextView txvPercPremiacao = view.findViewById(R.id.txv_perc_premiacao);
			final TextView txvCreditoVendidos = view.findViewById(R.id.txv_creditos_vendidos);
			final TextView txvCreditoCancelados = view.findViewById(R.id.txv_creditos_cancelados);
			final TextView txvCreditoAtraso = view.findViewById(R.id.txv_creditos_atraso);
			final TextView txvCreditoEmDia = view.findViewById(R.id.txv_creditos_dia);
			final TextView txvBaseCalculo = view.findViewById(R.id.txb_base_calculo_premiacao);
			final TextView txvPremiacao = view.findViewById(R.id.txv_vl_premiação);

			final ImageView imvEstrela1 = view.findViewById(R.id.imv_estrela_1);
			final ImageView imvEstrela2 = view.findViewById(R.id.imv_estrela_2);
			final ImageView imvEstrela3 = view.findViewById(R.id.imv_estrela_3);
			final ImageView imvEstrela4 = view.findViewById(R.id.imv_estrela_4);
			final ImageView imvEstrela5 = view.findViewById(R.id.imv_estrela_5);
			final ImageView imvEstrela6 = view.findViewById(R.id.imv_estrela_6);

			final TextView percAdimplenciaCanopus = view.findViewById(R.id.txv_perc_adimplencia_canopus);

			final TextView txvCreditoVendidosCaixa = view.findViewById(R.id.txv_creditos_vendidos_caixa);
			final TextView txvCreditoCanceladosCaixa = view.findViewById(R.id.txv_creditos_cancelados_caixa);
			final TextView txvcreditosEmAtrasoCaixa = view.findViewById(R.id.txv_creditos_em_atraso_caixa);
			final TextView txvCreditoEmDiaCaixa = view.findViewById(R.id.txv_creditos_em_dia_caixa);
			final TextView txvAdimplenciaCaixa = view.findViewById(R.id.txv_adimplencia_caixa);

			// Record dates come as yyyy-MM-dd. formatMonthLabel parses dd/MM/yyyy, so
			// convertDateFormat must produce that pattern.
			SimpleDateFormat sourceSdf = new SimpleDateFormat("yyyy-MM-dd");
			AppHelper.convertDateFormat(u.getDt_fim_universo(), sourceSdf, brDateFormat);

			String dtFim = formatMonthLabel(AppHelper.convertDateFormat(u.getDt_fim_universo(), sourceSdf,
					brDateFormat), false).toUpperCase();
			// Only the start label is shifted forward a month. If the start converts to
			// "05/03/2024", it becomes "ABR/2024"; an end of "31/08/2024" stays "AGO/2024".
			String dtIni = formatMonthLabel(AppHelper.convertDateFormat(u.getDt_inicio_universo(), sourceSdf,
					brDateFormat), true).toUpperCase();

			fimPeriodo.setText(dtFim);
			inicioPeriodo.setText(dtIni);

			txvNrFechamento.setText("Apuração: " + u.getMes_ano_fechamento());

			txvVlTotalUniversoCancelamento.setText(numberFormat.format(u.getVl_total_universo_cancelamento()));
			txvVlTotalUniverso.setText(numberFormat.format(u.getVl_total_universo()));
			txvVlTotalUniversoAtraso.setText(numberFormat.format(u.getVl_total_universo_atraso()));
			txvVlLiquidoUniverso.setText(numberFormat.format(u.getVl_liquido_universo()));

			mesAnoFechamento.setText(u.getMes_ano_fechamento());

			// Singular only for exactly 1; every other value, 0 included, takes the plural.
			txvNrClassificaoUniverso.setText(u.getNr_classificacao_universo() + (u.getNr_classificacao_universo() == 1 ? " estrela" : " estrelas"));
			txvPercAdimplenciaUniverso.setText(u.getPe_adimplencia_universo() + "%");
			txvPrograma.setText(u.getPrograma());
			txvPercPremiacao.setText(u.getPe_premiacao() + "%");
			txvCreditoVendidos.setText(numberFormat.format(u.getCreditos_vendidos()));
			txvCreditoCancelados.setText(numberFormat.format(u.getCreditos_cancelados()));
			txvCreditoEmDia.setText(numberFormat.format(u.getCreditos_dia()));
			txvCreditoAtraso.setText(numberFormat.format(u.getCreditos_atrasados()));
			txvBaseCalculo.setText(numberFormat.format(u.getBase_calculo_premiacao()));
			txvPremiacao.setText(numberFormat.format(u.getValor_premiacao()));
			percAdimplenciaCanopus.setText(u.getAdimplencia_canopus() + "%");

			txvCreditoVendidosCaixa.setText(numberFormat.format(u.getCreditos_vendidos_caixa()));
			txvCreditoCanceladosCaixa.setText(numberFormat.format(u.getCreditos_cancelados_caixa()));
			txvcreditosEmAtrasoCaixa.setText(numberFormat.format(u.getCreditos_atraso_caixa()));
			txvCreditoEmDiaCaixa.setText(numberFormat.format(u.getCreditos_em_dia_caixa()));
			txvAdimplenciaCaixa.setText(new StringBuilder().append(u.getAdimplencia_caixa()).append("%").toString());

			// For classifications 1 to 6 the first N stars are made visible; any other value, such
			// as 0 or 7, makes none visible here.
			switch (u.getNr_classificacao_universo()) {
				case 1:
					imvEstrela1.setVisibility(View.VISIBLE);
					break;
				case 2:
					imvEstrela1.setVisibility(View.VISIBLE);
					imvEstrela2.setVisibility(View.VISIBLE);
					break;
				case 3:
					imvEstrela1.setVisibility(View.VISIBLE);
					imvEstrela2.setVisibility(View.VISIBLE);
					imvEstrela3.setVisibility(View.VISIBLE);
					break;
				case 4:
					imvEstrela1.setVisibility(View.VISIBLE);
					imvEstrela2.setVisibility(View.VISIBLE);
					imvEstrela3.setVisibility(View.VISIBLE);
					imvEstrela4.setVisibility(View.VISIBLE);
					break;
				case 5:
					imvEstrela1.setVisibility(View.VISIBLE);
					imvEstrela2.setVisibility(View.VISIBLE);
					imvEstrela3.setVisibility(View.VISIBLE);
					imvEstrela4.setVisibility(View.VISIBLE);
					imvEstrela5.setVisibility(View.VISIBLE);
					break;
				case 6:
					imvEstrela1.setVisibility(View.VISIBLE);
					imvEstrela2.setVisibility(View.VISIBLE);
					imvEstrela3.setVisibility(View.VISIBLE);
					imvEstrela4.setVisibility(View.VISIBLE);
					imvEstrela5.setVisibility(View.VISIBLE);
					imvEstrela6.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}

			// Each listener captures only its own card's views, so each card expands and collapses
			// on its own.
			btnDetails.setOnClickListener(new View.OnClickListener() {
				@Override
				@SuppressLint("SetTextI18n")
				public void onClick(View v) {
					// The current visibility decides the direction: a GONE section expands, any
					// other state collapses to GONE.
					if (details.getVisibility() == View.GONE) {
						details.setVisibility(View.VISIBLE);
						btnExpand.setText("Ver menos");
						imgDetails.setImageDrawable(appContext.getResources().getDrawable(R.drawable.icon_ver_menos));
					}
					else {
						details.setVisibility(View.GONE);
						btnExpand.setText("Ver mais");
						imgDetails.setImageDrawable(appContext.getResources().getDrawable(R.drawable.icon_ver_mais));
					}
				}
			});

			container.addView(view);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_universo_canopus, null);

		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) actionBar.setTitle("Universo Canopus");

		this.container = view.findViewById(R.id.ln_lista_cotas);
		loadingView = view.findViewById(R.id.loading_universo_canopus);
		// The catch only covers exceptions thrown while the call starts; failures reported later
		// arrive through onError, which hides the loading view and shows the message.
		try {
			// On success the cards are built before the loading view is hidden. onError hides it
			// and shows the message.
			RemoteCalls.fetchUniverse(new ErrorCallback<ArrayList<UniversoPremiacao>>() {
				@Override
				public void onResult(ArrayList<UniversoPremiacao> cotas) {
					populateList(cotas);
					loadingView.setVisibility(View.GONE);
				}

				@Override
				public void onError(String errorMessage) {
					Log.e("erro universo canopus", errorMessage);
					loadingView.setVisibility(View.GONE);
					ToastUtils.show(appContext, errorMessage);
				}
			});
		} catch (Exception e) {
			Log.e("erro universo canopus", e.getMessage());
		}

		return view;
	}
}
