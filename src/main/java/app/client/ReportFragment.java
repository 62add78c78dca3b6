/*
 * Shows the user's orders grouped by status for an optional date period, as two bar graphs, a pie
 * chart and a summary table. onCreateView wires a read-only period field and a filter spinner; the
 * spinner, the period dialog, the Enter key and a touch on the field's drawable all end in
 * loadReport. loadReport turns the user id and the field's text into a query, fetches a JSON array
 * from PedidoReportStore and walks it four times to fill each view. edtPesquisa is the shared
 * state: its text, two brDateFormat dates joined by " até ", is written by onItemSelected and
 * parsed back by loadReport. rootView and inflaterMiolo come from onCreateView, so loadReport must
 * not run before it.
 */
package app.client;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.grafico.BarGraph;

import app.style.ShapeStyle;
import app.store.PedidoReportStore;
import app.util.DrawableTouchListener;
import app.ui.DatePeriodDialog;
import app.ui.ToastUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.achartengine.ChartFactory;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.json.JSONArray;

/**
 * Classe responsavel pelo controle da aba de Relatorios.
 */
@SuppressLint("ValidFragment")
public class ReportFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemSelectedListener {



    /**Formato padrão para valores monetários*/
    private  static final Locale locale = new Locale("pt", "BR");
    private static final DecimalFormatSymbols dfs = new DecimalFormatSymbols(locale);
    /**
     * Pattern with the ¤ currency sign, digit grouping and exactly two decimals, using pt-BR
     * symbols, so 1234.5 formats as "R$ 1.234,50". The same format is used to parse text back into
     * numbers in loadReport.
     */
    public static final DecimalFormat currencyFormat = new DecimalFormat("¤ ###,###,##0.00", dfs);

    /**Edittext para escolher o período para o relatório*/
    private EditText edtPesquisa;

    /**Inflater para replicar layout na tabela de relatórios*/
    private LayoutInflater inflaterMiolo;

    /**View raiz do fragmento*/
    private View rootView;

    /**
     * Método responsavel por definir o conteúdo relacionado a visualização dos relatórios.
     * @param inflater inflater usado
     * @param container container da view
     * @param savedInstanceState estado da instância salva
     * @return view a ser tratada dentro da classe
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // attachToRoot is false because the fragment's container adds the returned view itself.
        view = inflater.inflate(R.layout.relatorios_fragment, container, false);

        edtPesquisa = view.findViewById(R.id.edt_pesquisa);
        Spinner spnFiltrosRelatorios = view.findViewById(R.id.spinner_pesquisa);


        // A tap opens the period dialog instead of editing. Because the field cannot take focus,
        // the tap reaches the click listener.
        edtPesquisa.setOnClickListener(this);
        edtPesquisa.setHint("Busca por Período");
        edtPesquisa.setFocusable(false);

        // Kept so loadReport can inflate the summary layout and one row per status.
        inflaterMiolo = inflater;

        // loadReport looks up every graph and container through this view.
        rootView = view;

        edtPesquisa.setOnKeyListener(this);
        // A touch on the field's drawable reloads the report right away with whatever period text
        // is present.
        edtPesquisa.setOnTouchListener(new DrawableTouchListener(edtPesquisa) {
            @Override
            public boolean onDrawableTouch(final MotionEvent event) {

                loadReport();
                return false;
            }
        });

        // Essa linha serve para cancelar qualquer teclado
        edtPesquisa.setInputType(InputType.TYPE_NULL);

        // The spinner entries come from filtros_relatorios, the same array onItemSelected compares
        // against by index. Reordering that array changes which period each entry applies.
        ArrayAdapter<CharSequence> spnAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.filtros_relatorios, R.layout.spinner_text);
        spnAdapter.setDropDownViewResource(R.layout.spinner_dropdown_text);
        spnFiltrosRelatorios.setAdapter(spnAdapter);
        // A Spinner usually reports its initial selection once laid out, which triggers the first
        // loadReport through onItemSelected.
        spnFiltrosRelatorios.setOnItemSelectedListener(this);

        return view;
    }


    /**
     * Metodo para carregar os graficos e o resumo do relatorio do periodo escolhido
     */
    public void loadReport() {
        // The pie data and one renderer per slice are built in the same order, so slice i gets the
        // color of status i.
        CategorySeries pieDataSet = new CategorySeries("");
        DefaultRenderer pieRenderer = new DefaultRenderer();
        ArrayList<String> listLabels = new ArrayList<>();
        ArrayList<String> listCategories = new ArrayList<>();
        ArrayList<Double> listValues = new ArrayList<>();

        ArrayList<String> listSituacoes = new ArrayList<>();
        ArrayList<Integer> listQuantidadeSituacoes = new ArrayList<>();


        try {
            // The query is always limited to the user id read from preferences, which falls back
            // to 0 when no value is stored.
            String params = "id_usuario = ?";
            String[] args = {String.valueOf(preferences.getInt("29275abebd0118445cac2dac62cf4ff3", 0))};

            // A date filter is added only when the field has text. An empty field, as set by the
            // first spinner entry, reports across all dates.
            if(!String.valueOf(edtPesquisa.getText()).isEmpty()) {
                params +=  " AND ";
                params += "DATE(data_criacao) BETWEEN ? AND ?";
                // If the text has no " até ", index 1 does not exist and the exception goes to the
                // final catch. A date that does not parse goes there too. In both cases no view
                // has been touched yet.
                String[] dataSplit = String.valueOf(edtPesquisa.getText()).split(" até ");
                // Each date is converted from brDateFormat to isoDateFormat so it can be compared
                // with DATE(data_criacao).
                dataSplit[0] = isoDateFormat.format(brDateFormat.parse(dataSplit[0]));
                dataSplit[1] = isoDateFormat.format(brDateFormat.parse(dataSplit[1]));
                // The arguments are rebuilt in placeholder order: the user id, then the start
                // date, then the end date.
                args = new String[]{args[0], dataSplit[0], dataSplit[1]};
            }

            // Each element is read below for "status", "total" and the array "pedidos". A missing
            // key throws into the final catch.
            JSONArray relatorio = PedidoReportStore.getRelatorioPedidos(params, args);

           /*Alerta caso não tenha nenhuma informação cadastrada sobre o usuário*/
            if(relatorio.length() == 0){
                ToastUtils.show(appContext,  "Nenhuma informação encontrada para o período selecionado");
                rootView.findViewById(R.id.relatorios_fragment_container_geral).setVisibility(View.INVISIBLE);
            }else {
                rootView.findViewById(R.id.relatorios_fragment_container_geral).setVisibility(View.VISIBLE);
            }

            ArrayList<ShapeStyle> shapes = new ArrayList<>();

            for(int i = 0; i < relatorio.length(); i++) {
                double total = relatorio.getJSONObject(i).getDouble("total");
                String situacao = relatorio.getJSONObject(i).getString("status");
                // A total of 10.456 formats as "R$ 10,46", and parsing that back gives 10.46. The
                // bar width is therefore the total rounded to the two shown decimals.
                String valorPedido = currencyFormat.format(total);

                float valorGraficoBarras = 0;

                try {
                    // If the text cannot be parsed back, the bar keeps a width of 0.
                    valorGraficoBarras = currencyFormat.parse(valorPedido).floatValue();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                ShapeStyle shape = new ShapeStyle();

                // The status text is first mapped to a color index and then to a color resource.
                // An unknown status keeps -1, so setColor is never called for that bar. The same
                // mapping is repeated for the quantity bars, the pie slices and the summary
                // circles.
                int colorId = -1;
                switch (situacao){
                    case "Pendente":
                        colorId = 2;
                        break;
                    case "Enviado":
                        colorId = 1;
                        break;
                    case "Finalizado":
                        colorId = 0;
                        break;
                    case "Aguardando segunda cota":
                        colorId = 3;
                        break;
                    case "Aguardando boleto":
                        colorId = 4;
                        break;
                }

                switch (colorId){
                    case 0:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.azul_circle)));
                        break;
                    case 1:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.verde_circle)));
                        break;
                    case 2:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.amarelo)));
                        break;
                    case 3:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.preto)));
                        break;
                    case 4:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.laranja)));
                        break;
                }

                // The label is the status and the bar text is the formatted money value, so the
                // width and the text come from the same total.
                shape.setLabel(situacao);
                shape.setWidth(valorGraficoBarras);
                shape.setText(valorPedido);
                shape.setTextColor(Color.BLACK);
                shape.setOverrideColor(Color.BLACK);

                shapes.add(shape);


            }

            BarGraph bg = rootView.findViewById(R.id.grafico_total_pedido_status);
            // Replaces the bars on each load, so a new period does not add to the old one.
            bg.setBars(shapes);


            ArrayList<ShapeStyle> listShapes = new ArrayList<>();

            for (int i = 0; i < relatorio.length(); i++) {
                // The number of orders for a status is the length of its "pedidos" array.
                int qtd = relatorio.getJSONObject(i).getJSONArray("pedidos").length();
                String situacao = relatorio.getJSONObject(i).getString("status");
                String title = Integer.toString(qtd);


                // These parallel lists are filled in the same order as relatorio, so get(i) below
                // reads the current element's values.
                listQuantidadeSituacoes.add(qtd);
                listSituacoes.add(situacao);

                ShapeStyle shape = new ShapeStyle();

                int colorId = -1;
                switch (situacao){
                    case "Pendente":
                        colorId = 2;
                        break;
                    case "Enviado":
                        colorId = 1;
                        break;
                    case "Finalizado":
                        colorId = 0;
                        break;
                    case "Aguardando segunda cota":
                        colorId = 3;
                        break;
                    case "Aguardando boleto":
                        colorId = 4;
                        break;
                }

                switch (colorId){
                    case 0:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.azul_circle)));
                        break;
                    case 1:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.verde_circle)));
                        break;
                    case 2:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.amarelo)));
                        break;
                    case 3:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.preto)));
                        break;
                    case 4:
                        shape.setColor(Color.parseColor(appContext.getResources().getString(R.color.laranja)));
                        break;
                }

                shape.setLabel(listSituacoes.get(i));
                // The bar width is the order count, and the count is also shown as the bar text.
                shape.setWidth(listQuantidadeSituacoes.get(i));
                shape.setTextColor(Color.BLACK);
                shape.setOverrideColor(Color.BLACK);
                shape.setText(title);

                listShapes.add(shape);


            }

            // When only one status comes back, an empty, zero-width bar with text "0" is appended,
            // so this graph always gets at least two bars when there is data.
            if(listShapes.size() == 1) {
                ShapeStyle shape = new ShapeStyle();
                shape.setLabel("");
                shape.setWidth((float) 0);
                shape.setText("0");
                listShapes.add(shape);
            }

            BarGraph qtdGrafico = rootView.findViewById(R.id.grafico_qtd_pedidos_status);
            qtdGrafico.setBars(listShapes);

            // This pass gathers the raw totals, formatted labels and statuses for the pie chart.
            for (int i = 0; i < relatorio.length(); i++) {
                double total = relatorio.getJSONObject(i).getDouble("total");
                String situacao = relatorio.getJSONObject(i).getString("status");
                String valorPedido = currencyFormat.format(total);

                listValues.add(total);
                listLabels.add(valorPedido);
                listCategories.add(situacao);


            }

            // Slice values and the legend are hidden, so each slice shows only its percentage
            // label. The labels are black at size 24, and the background is a gray with alpha 100
            // of 255.
            pieRenderer.setDisplayValues(false);
            pieRenderer.setBackgroundColor(Color.argb(100, 50, 50, 50));
            pieRenderer.setLabelsTextSize(24);
            pieRenderer.setLabelsColor(Color.BLACK);
            pieRenderer.setShowLegend(false);

            //Calculo para abreviaturas de valores 0.0%
            double totalValues = 0;
            for(Double value : listValues) {
                totalValues += value;
            }

            for (int i = 0; i < listLabels.size(); i++) {
                // Each slice is labelled with its share of the sum, using Locale.US for a dot
                // decimal. Totals of 30 and 10 give "75.00%" and "25.00%".
                pieDataSet.add(String.format(Locale.US, "%.2f%%",(listValues.get(i) * 100)/totalValues), listValues.get(i));
                SimpleSeriesRenderer slice = new SimpleSeriesRenderer();

                int colorId = -1;
                switch (listCategories.get(i)){
                    case "Pendente":
                        colorId = 2;
                        break;
                    case "Enviado":
                        colorId = 1;
                        break;
                    case "Finalizado":
                        colorId = 0;
                        break;
                    case "Aguardando segunda cota":
                        colorId = 3;
                        break;
                    case "Aguardando boleto":
                        colorId = 4;
                        break;
                }

                switch (colorId){
                    case 0:
                        slice.setColor(Color.parseColor(appContext.getResources().getString(R.color.azul_circle)));
                        break;
                    case 1:
                        slice.setColor(Color.parseColor(appContext.getResources().getString(R.color.verde_circle)));
                        break;
                    case 2:
                        slice.setColor(Color.parseColor(appContext.getResources().getString(R.color.amarelo)));
                        break;
                    case 3:
                        slice.setColor(Color.parseColor(appContext.getResources().getString(R.color.preto)));
                        break;
                    case 4:
                        slice.setColor(Color.parseColor(appContext.getResources().getString(R.color.laranja)));
                        break;
                }

                // Each renderer is added right after its slice's data, which keeps each color
                // matched to its slice.
                pieRenderer.addSeriesRenderer(slice);
            }

            LinearLayout pie = rootView.findViewById(R.id.grafico_pizza);
            // The previous chart view is removed, so repeated loads do not stack charts.
            pie.removeAllViews();

            // A new chart view is built from the data and renderer on every load.
            View mView = ChartFactory.getPieChartView(appContext, pieDataSet, pieRenderer);

            ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            pie.addView(mView, params2);


            LinearLayout llRelatorioResumo = rootView.findViewById(R.id.relatorios_fragment_container_resumo);

            // The old summary is removed before the new one is inflated and added.
            llRelatorioResumo.removeAllViews();

            //Criando layout_resumo
            View viewResumo = inflaterMiolo.inflate(R.layout.relatorio_resumo_pedidos, null);
            LinearLayout llMioloResumo = viewResumo.findViewById(R.id.relatorio_resumo_miolo);
            llMioloResumo.removeAllViews();



            double totalPedidos = 0;
            int totalEmpresasRelatorio = 0;
            // Adds one row per status and keeps running sums of money and order counts for the
            // totals line.
            for(int i = 0; i < relatorio.length(); i++) {
                double total = relatorio.getJSONObject(i).getDouble("total");
                String situcao = relatorio.getJSONObject(i).getString("status");
                int qtd = relatorio.getJSONObject(i).getJSONArray("pedidos").length();



                View linha = inflaterMiolo.inflate(R.layout.relatorio_miolo, null);

                ImageView img = linha.findViewById(R.id.img_relatorio_resumo_status);
                // The cast requires the status image's background to be a GradientDrawable.
                // Otherwise the exception goes to the final catch, and the summary for this load
                // is never attached.
                GradientDrawable background = (GradientDrawable) img.getBackground();

                int colorId = -1;
                switch (situcao){
                    case "Pendente":
                        colorId = 2;
                        break;
                    case "Enviado":
                        colorId = 1;
                        break;
                    case "Finalizado":
                        colorId = 0;
                        break;
                    case "Aguardando segunda cota":
                        colorId = 3;
                        break;
                    case "Aguardando boleto":
                        colorId = 4;
                        break;
                }

                switch (colorId){
                    case 0:
                        background.setColor(Color.parseColor(appContext.getResources().getString(R.color.azul_circle)));
                        break;
                    case 1:
                        background.setColor(Color.parseColor(appContext.getResources().getString(R.color.verde_circle)));
                        break;
                    case 2:
                        background.setColor(Color.parseColor(appContext.getResources().getString(R.color.amarelo)));
                        break;
                    case 3:
                        background.setColor(Color.parseColor(appContext.getResources().getString(R.color.preto)));
                        break;
                    case 4:
                        background.setColor(Color.parseColor(appContext.getResources().getString(R.color.laranja)));
                        break;
                }

                TextView realizados = linha.findViewById(R.id.txt_relatorio_resumo_realizados);
                TextView valorTotal = linha.findViewById(R.id.txt_relatorio_resumo_valor_total);

                realizados.setText(String.valueOf(qtd));
                // Each row shows its status's order count and its total in currencyFormat.
                valorTotal.setText(currencyFormat.format(total));

                // This finds the same container as llMioloResumo, so each row is appended after
                // the previous one.
                LinearLayout ll = viewResumo.findViewById(R.id.relatorio_resumo_miolo);
                ll.addView(linha);

                totalPedidos += total;
                totalEmpresasRelatorio += qtd;
            }



            TextView valorTotalRelatorio = viewResumo.findViewById(R.id.txt_relatorio_resumo_total);
            TextView valorTotalRealizados = viewResumo.findViewById(R.id.txt_relatorio_resumo_total_realizado);

            // The footer shows the summed money of all statuses and the summed order counts. With
            // no rows, these are "R$ 0,00" and "0".
            valorTotalRelatorio.setText(currencyFormat.format(totalPedidos));
            valorTotalRealizados.setText(String.valueOf(totalEmpresasRelatorio));

            // The summary becomes visible only here. An exception in the loop above leaves the
            // container empty, since it was already cleared.
            llRelatorioResumo.addView(viewResumo);



        } catch (Exception e) {
            // Any JSON, parse, cast or view error is only logged. View updates made before the
            // error stay in place.
            Log.e( "erro ", e.toString() );
        }



    }


    public void showPeriodPicker() {
        // The dialog is given the period field itself.
        DatePeriodDialog datePeriodDialog = new DatePeriodDialog(appContext, edtPesquisa);
        datePeriodDialog.setCancelable(true);
        // Confirm and cancel both reload, so the views always match the field's text after the
        // dialog closes.
        datePeriodDialog.setOnConfirm(new Runnable() {
            @Override
            public void run() {
                loadReport();
            }
        });

        datePeriodDialog.setOnCancel(new Runnable() {
            @Override
            public void run() {
                loadReport();
            }
        });

        datePeriodDialog.show();
    }

    /**
     *Método responsável por tratar eventos das views clicaveis na tela.
     * @param v view tocada.
     */
    @Override
    public void onClick(View v) {
        // Only the period field is handled. Clicks on any other view are ignored.
        if(edtPesquisa == v) { showPeriodPicker(); }
    }


    /**
     * Metodo para filtrar a busca ao soltar a tecla Enter
     * @param v edit text
     * @param keyCode tecla selecionada
     * @param event evento
     * @return se foi selecionado
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Reacts to Enter on any action except ACTION_DOWN, so the report loads once when the key
        // is released rather than on both press and release. Returning false leaves the event
        // unconsumed.
        if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
            loadReport();
        }
        return false;
    }

    /**
     Metodo para selecoonar item do select

     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The selected text is compared with the entries of filtros_relatorios by index 0 to 6.
        // Each branch writes a "start até end" period that loadReport parses.
        String sSelecionado = (String) parent.getItemAtPosition(position);
        String[] sTipoBusca = this.getResources().getStringArray(R.array.filtros_relatorios);

        if(sSelecionado.equals(sTipoBusca[0])) {
            // An empty field removes the date filter in loadReport, so all of the user's orders
            // are reported.
            edtPesquisa.setText("");
        }else if(sSelecionado.equals(sTipoBusca[1])) {
            Date hoje = new Date(System.currentTimeMillis());
            // Today until today, which covers a single day.
            edtPesquisa.setText(brDateFormat.format(hoje) + " até " + brDateFormat.format(hoje));
        }else if(sSelecionado.equals(sTipoBusca[2])) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(System.currentTimeMillis());
            // Yesterday is used as both the start and the end.
            calendar.add(Calendar.DATE, -1);

            Date ontem = calendar.getTime();
            edtPesquisa.setText(brDateFormat.format(ontem) + " até " + brDateFormat.format(ontem));
        }else if(sSelecionado.equals(sTipoBusca[3])) {
            Calendar calendar = Calendar.getInstance();

            // Day 1 is Calendar.SUNDAY, so the start moves to the Sunday of the current week.
            // Which Sunday that is depends on the calendar's first day of the week. Only the date
            // part is formatted.
            calendar.set(Calendar.DAY_OF_WEEK, 1);
            Date dStartWeek = calendar.getTime();

            edtPesquisa.setText(brDateFormat.format(dStartWeek) + " até " + brDateFormat.format(new Date(System.currentTimeMillis())));
        }else if(sSelecionado.equals(sTipoBusca[4])) {
            Calendar calendar = Calendar.getInstance();

            // The start is the first day of the current month, and the end is today.
            calendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
            Date dStartMonth = calendar.getTime();

            edtPesquisa.setText(brDateFormat.format(dStartMonth) + " até " + brDateFormat.format(new Date(System.currentTimeMillis())));
        }else if(sSelecionado.equals(sTipoBusca[5])) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(System.currentTimeMillis());
            // The start is 15 days before today. Since both ends are inclusive in the query, this
            // covers 16 days.
            calendar.add(Calendar.DATE, -15);

            Date dStartMonth = calendar.getTime();
            edtPesquisa.setText(brDateFormat.format(dStartMonth) + " até " + brDateFormat.format(new Date(System.currentTimeMillis())));
        }else if(sSelecionado.equals(sTipoBusca[6])) {
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(System.currentTimeMillis());
            // The start is 30 days before today, and the end is today.
            calendar.add(Calendar.DATE, -30);

            Date dStartMonth = calendar.getTime();
            edtPesquisa.setText(brDateFormat.format(dStartMonth) + " até " + brDateFormat.format(new Date(System.currentTimeMillis())));
        }
        // Reloads on every selection. A text that matches no entry leaves the field unchanged and
        // reloads with it.
        loadReport();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


}
