/*
 * Robolectric tests of the report screen opened from the home menu. Setup starts the servers, logs
 * in and receives a full sync. It then saves four orders created today (two), 10 days back and 40
 * days back, and only after that builds HomeActivity and settles it. The helpers read a summary
 * text view, read the bars of a graph view as "label text" strings, and confirm a date in the
 * latest date picker. The first test checks the totals over all orders and then over a range
 * picked in two dialogs. The second test walks every choice of the period spinner.
 */
package app.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.style.ShapeStyle;
import app.sync.ReceivedData;
import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.model.PedidoModel;
import support.TestApp;

/** Sales report from the home menu: totals by status of the user's orders in the chosen period. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReportFragmentTest {
    private HomeActivity home;
    /**
     * Totals of the two orders dated today, kept to build the expected currency texts. The order
     * dated 10 days back uses the same sale row as first, so the test takes its total to be first
     * as well.
     */
    private double first;
    private double second;

    @Before
    public void open() throws Exception {
        TestApp.startServers();
        TestApp.login();
        ReceivedData.syncAll();
        // Orders as the sales screens save them: two of today, one of 10 days ago, one of 40 days ago.
        first = order(0, "Finalizado", 0);
        second = order(1, "Pendente", 0);
        order(0, "Finalizado", 10);
        order(1, "Enviado", 40);
        // The activity is built after the four orders are saved. Because the looper is paused,
        // settle runs the work it queued before anything is read.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestApp.settle();
    }

    @After
    public void stop() {
        // Stops the servers that open started, after every test.
        TestApp.stopServers();
    }

    /**
     * Loads the sale row at index venda of the servers' "vendas" store into a new order. It dates
     * the order daysAgo days before today, inserts it, and only then sets its status. For example,
     * order(1, "Enviado", 40) gives a creation date 40 calendar days back with status Enviado. The
     * insert must succeed, or the assertion stops setup.
     */
    private static double order(int venda, String status, int daysAgo) {
        PedidoModel order = new PedidoModel();
        order.loadHash(TestApp.company().store().rows("vendas").get(venda).optString("_hash_"));
        Calendar day = Calendar.getInstance();
        // Calendar carries the negative day count across month and year boundaries.
        day.add(Calendar.DATE, -daysAgo);
        // Locale.US keeps the digits ASCII in the yyyy-MM-dd text, whatever the default locale.
        order.setData_criacao(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
        assertTrue(order.inserir());
        order.mudarStatus(status, "");
        return order.getValor_total();
    }

    private ReportFragment report() {
        return TestApp.open(home, "Relatório", ReportFragment.class);
    }

    private static String text(ReportFragment report, int id) {
        return ((TextView) report.getView().findViewById(id)).getText().toString();
    }

    private static List<String> bars(ReportFragment report, int graph) {
        List<String> bars = new ArrayList<>();
        // The graph view keeps its bars in a private field named "bars", read here by reflection
        // in drawing order. Each bar becomes, for example, "Finalizado 2".
        for (ShapeStyle bar : ReflectionHelpers.<ArrayList<ShapeStyle>>getField(report.getView().findViewById(graph), "bars")) {
            bars.add(bar.getLabel() + " " + bar.getText());
        }
        return bars;
    }

    private static void pick(Calendar day) {
        // The latest dialog must be the date picker that the previous click or confirmation
        // opened, or the cast throws.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Only the positive button hands the date to the screen. In the first test the first call
        // sets the start date, and the second call works on the picker shown after that
        // confirmation.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.settle();
    }

    @Test
    public void totalsByStatus_ofAllOrders_thenOfThePeriodChosenInTheDialog() {
        ReportFragment report = report();
        // With no period chosen, all four saved orders are counted.
        assertEquals("4", text(report, R.id.txt_relatorio_resumo_total_realizado));
        // Finalizado counts the order of today and the order of 10 days back. Pendente and Enviado
        // count one order each.
        assertEquals(List.of("Finalizado 2", "Pendente 1", "Enviado 1"), bars(report, R.id.grafico_qtd_pedidos_status));
        // Index 1 of the value graph is the Pendente bar, whose text is second formatted by the
        // screen's own currencyFormat.
        assertEquals("Pendente " + ReportFragment.currencyFormat.format(second), bars(report, R.id.grafico_total_pedido_status).get(1));
        assertEquals(1, ((ViewGroup) report.getView().findViewById(R.id.grafico_pizza)).getChildCount());

        report.getView().findViewById(R.id.edt_pesquisa).performClick();
        Calendar start = Calendar.getInstance();
        // A start 15 days back keeps both orders of today and the one of 10 days back, but drops
        // the Enviado order of 40 days back. That gives a count of 3, a total of first * 2 +
        // second, and no Enviado bar.
        start.add(Calendar.DATE, -15);
        pick(start);
        pick(Calendar.getInstance());
        String period = ((EditText) report.getView().findViewById(R.id.edt_pesquisa)).getText().toString();
        // The field must read "dd/dd/dddd até dd/dd/dddd". The actual text is the failure message.
        assertTrue(period, period.matches("\\d\\d/\\d\\d/\\d{4} até \\d\\d/\\d\\d/\\d{4}"));
        assertEquals("3", text(report, R.id.txt_relatorio_resumo_total_realizado));
        assertEquals(ReportFragment.currencyFormat.format(first * 2 + second), text(report, R.id.txt_relatorio_resumo_total));
        assertEquals(List.of("Finalizado 2", "Pendente 1"), bars(report, R.id.grafico_qtd_pedidos_status));
    }

    @Test
    public void eachPeriodChoice_coversItsDays_andAnEmptyPeriodSaysSo() {
        ReportFragment report = report();
        Spinner periods = report.getView().findViewById(R.id.spinner_pesquisa);
        // Expected counts by spinner position. Position 0 is never selected, since the loop starts
        // at 1. Position 2 is handled by its own branch, and null positions are selected but not
        // checked. For example, position 1 expects "4", and positions 5 and 6 expect "3".
        String[] expected = {"4", "2", null, null, null, "3", "3"};
        for (int i = 1; i < periods.getCount(); i++) {
            // Passing false selects the item without animation. The settle that follows runs the
            // reload the selection queued.
            periods.setSelection(i, false);
            TestApp.settle();
            View all = report.getView().findViewById(R.id.relatorios_fragment_container_geral);
            if (i == 2) {
                // Yesterday: no order.
                assertEquals("Nenhuma informação encontrada para o período selecionado", ShadowToast.getTextOfLatestToast());
                assertEquals(View.INVISIBLE, all.getVisibility());
            } else if (expected[i] != null) {
                // The spinner item's text labels any failure, so a mismatch names the period.
                assertEquals(periods.getItemAtPosition(i).toString(), expected[i], text(report, R.id.txt_relatorio_resumo_total_realizado));
                assertEquals(View.VISIBLE, all.getVisibility());
            }
        }
    }
}
