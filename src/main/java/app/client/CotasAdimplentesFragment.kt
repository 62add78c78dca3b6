/*
 * Loads compliant quotas on a background thread after an automatic login, shows them newest
 * allocation first with a footer total of their credit values, and lets the user filter the loaded
 * list by group, consortium member name or allocation date. onCreate builds the adapter.
 * onViewCreated reads the arguments, wires the views and listeners, then calls loadCotas.
 * loadCotas stores the fetched list in cotas, which filterCotas searches in memory and hands to
 * showCotas for display, so the search never calls the service again. Choosing a spinner option
 * clears the query and changes what the field accepts.
 */
package app.client

import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnKeyListener
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView

import adapter.CompliantQuotaAdapter
import app.sync.AuthService
import app.sync.CarteiraCotasService
import app.util.AppHelper
import app.util.DrawableTouchListener
import app.util.MainThreadUtils
import br.newm.afvconsorcio.R
import br.newm.afvconsorcio.app.NavigationActivity
import br.newm.afvconsorcio.componentes.NewmEditText
import br.newm.afvconsorcio.componentes.NewmTextView
import br.newm.afvconsorcio.model.CotaAdimplenteModel
import ids.ViewIds
import app.ui.ToastUtils

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import kotlin.concurrent.thread

class CotasAdimplentesFragment : ListFadeFragment(), OnKeyListener {

    private lateinit var adapter: CompliantQuotaAdapter
    private lateinit var searchEditText: NewmEditText
    private lateinit var searchSpinner: Spinner
    private lateinit var totalView: TextView

    /**
     * Read from the fragment arguments and passed unchanged, with the three lists below, to
     * fetchAdimplentes.
     */
    private var isParceiro = false
    private var isComissionado = false
    private var incluirPvLogado = false
    private val moneyFormat: NumberFormat = AppHelper.getCurrencyFormat()
    private val groupLabel = "Grupo"
    private val nameLabel = "Nome do consorciado"
    private val dateLabel = "Data da alocação"
    /**
     * Parses the stored data_alocacao strings. Locale.US keeps the digits ASCII, whatever the
     * device locale.
     */
    private val dateFormatBr = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    /**
     * Used only to build sort keys, because yyyy-MM-dd strings sort in date order as plain text.
     */
    private val dateFormatIso = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    private var credenciadores = arrayListOf<String>()
    private var parceiros = arrayListOf<String>()
    private var comissionados = arrayListOf<String>()
    /**
     * The full list from the last successful fetch. Filters always run against it, never against
     * the rows currently shown.
     */
    private var cotas: List<CotaAdimplenteModel> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = CompliantQuotaAdapter(appContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lista_cotas_adimplentes, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Filters when ENTER is not ACTION_DOWN, so it runs once on key release rather than twice per
     * press. Returning false leaves the event to the default handling.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event!!.action != KeyEvent.ACTION_DOWN) {
                filterCotas()
            }
        }
        return false
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments
        if (arguments != null) {
            credenciadores = arguments.getStringArrayList("credenciadores") as ArrayList<String>
            parceiros = arguments.getStringArrayList("parceiros") as ArrayList<String>
            comissionados = arguments.getStringArrayList("comissionados") as ArrayList<String>
            isParceiro = arguments.getBoolean("isParceiro")
            isComissionado = arguments.getBoolean("isComissionado")
            incluirPvLogado = arguments.getBoolean("detalhes_deve_incluir_pv_logado")
        }

        activity?.actionBar?.title = "Cotas Adimplentes"
        // the id ListFragment looks up for its empty-text view
        view!!.findViewById<NewmTextView>(ViewIds.txv_empty)!!.id = 0xFF0001
        fadeView = view.findViewById(ViewIds.fade_container)
        contentView = view.findViewById(ViewIds.content_container)
        setListAdapter(adapter)
        searchEditText = view.findViewById(ViewIds.edt_pesquisa)!!
        searchSpinner = view.findViewById(ViewIds.spinner_pesquisa)!!
        totalView = this.view!!.findViewById<NewmTextView>(ViewIds.txv_valor_total_footer)!!

        val filterOptions = arrayListOf<String>()
        filterOptions.add(groupLabel)
        filterOptions.add(nameLabel)
        filterOptions.add(dateLabel)
        // The listener and filterCotas compare the selected text with these labels, so a label
        // change must stay in step with those comparisons.
        AppHelper.createSpinnerAdapter(filterOptions, searchSpinner)

        // Spinner also delivers the initial selection, so the field is set up for the group mode
        // before the user touches it.
        searchSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                searchEditText.setText("")
                searchEditText.hint = "Buscar"
                searchEditText.isFocusableInTouchMode = true
                searchEditText.isFocusable = true

                val selected = searchSpinner.selectedItem.toString()
                when {
                    selected == groupLabel -> {
                        searchEditText.filters = arrayOf()
                        searchEditText.keyListener = DigitsKeyListener.getInstance("0123456789")
                        // Raw input type 2 is the number class, which requests a numeric keyboard
                        // along with the digits-only listener.
                        searchEditText.setRawInputType(2)
                    }
                    selected == nameLabel -> {
                        searchEditText.filters = arrayOf()
                        searchEditText.keyListener = DigitsKeyListener.getInstance("")
                        searchEditText.setRawInputType(1)
                        searchEditText.inputType = 1
                    }
                    selected == dateLabel -> {
                        // A limit of 10 characters fits one full dd/MM/yyyy date.
                        searchEditText.filters = arrayOf(InputFilter.LengthFilter(10))
                        searchEditText.keyListener = DigitsKeyListener.getInstance("0123456789/")
                        searchEditText.setRawInputType(1)
                        searchEditText.inputType = 4
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        searchEditText.setOnKeyListener(this)
        // Tapping the field's drawable disables the field while filtering. filterCotas enables it
        // again at its end. Returning false lets the touch continue normally.
        searchEditText.setOnTouchListener(object : DrawableTouchListener(searchEditText) {
            override fun onDrawableTouch(event: MotionEvent): Boolean {
                searchEditText.isEnabled = false
                filterCotas()
                return false
            }
        })

        loadCotas()
    }

    private fun loadCotas() {
        // Without a network nothing is fetched. The list keeps its current state and only the
        // empty text is set.
        if (!AppHelper.hasNetwork()) {
            ToastUtils.showMessage(appContext, R.string.conexao_indisponivel)
            setEmptyText("Nenhuma cota adimplente encontrada")
            return
        }

        // Hides the list until the posted callback shows it again.
        setListShown(false)
        // autoLogin and the fetch run off the main thread. Every view change after them is posted
        // back to the main thread.
        thread {
            val authResult = AuthService.autoLogin()
            if (authResult.isSuccess) {
                val result = CarteiraCotasService.instance.fetchAdimplentes(
                    isComissionado,
                    isParceiro,
                    incluirPvLogado,
                    credenciadores,
                    parceiros,
                    comissionados
                )
                // A null result leaves any earlier cotas in place. The UI then closes this screen
                // instead of showing stale data.
                if (result != null) cotas = result
                MainThreadUtils.postToMainThread {
                    setListShown(true)
                    val list = if (result != null) cotas else null
                    if (list != null) {
                        showCotas(list)
                    } else {
                        NavigationActivity.popFragment()
                        ToastUtils.showMessage(appContext, R.string.conexao_indisponivel)
                    }
                }
            } else {
                // A failed login closes the screen and shows the message returned by the login
                // attempt.
                MainThreadUtils.postToMainThread {
                    NavigationActivity.popFragment()
                    ToastUtils.showText(appContext, authResult.message)
                }
            }
        }
    }

    /**
     * Sums valor_credito over whatever list it receives, so after a filter the footer shows the
     * filtered total. For example, 1000.0 and 2500.5 give 3500.5, formatted as currency.
     */
    private fun showCotas(cotas: List<CotaAdimplenteModel>) {
        var totalValue = 0.0
        for (cota in cotas) {
            totalValue += cota.valor_credito
        }
        totalView.text = moneyFormat.format(totalValue)

        // An empty message when rows exist keeps the empty view blank.
        val emptyMessage = if (cotas.isEmpty()) "Nenhuma cota adimplente encontrada" else ""
        setEmptyText(emptyMessage)

        // most recent allocation date first
        val sortedCotas = cotas.sortedByDescending {
            // Converts each date to ISO so the text comparison matches the calendar. For example,
            // 31/12/2022 becomes 2022-12-31 and 15/01/2023 becomes 2023-01-15, so the 2023 row
            // comes first.
            dateFormatIso.format(dateFormatBr.parse(it.data_alocacao))
        }
        adapter.setData(sortedCotas, true)
    }

    /**
     * Empty query text matches every row, because contains("") is true, so the full list comes
     * back. Group and date use substring matching. For example, 12 matches groups 0123 and 1200,
     * and 03/2023 matches any March 2023 date.
     */
    private fun filterCotas() {
        hideKeyboard()

        val query = searchEditText.text
        val selected = searchSpinner.selectedItem as String
        // Stays empty if the selected text matches none of the labels.
        var results: List<CotaAdimplenteModel> = emptyList()

        when {
            selected == groupLabel -> {
                results = cotas.filter { cota ->
                    cota.codigo_grupo.contains(query)
                }
            }
            selected == nameLabel -> {
                results = cotas.filter { cota ->
                    cota.nome_consorciado.lowercase(Locale.getDefault())
                        .contains(query.toString().lowercase(Locale.getDefault()))
                }
            }
            selected == dateLabel -> {
                results = cotas.filter { cota ->
                    cota.data_alocacao.contains(query)
                }
            }
        }

        showCotas(results)
        searchEditText.isEnabled = true
    }

    /**
     * Does nothing when the fragment has no view or is not attached to an activity.
     */
    fun CotasAdimplentesFragment.hideKeyboard() {
        val root = view
        if (root != null) {
            val activityInstance = activity
            if (activityInstance != null) {
                activityInstance.hideKeyboardFrom(root)
            }
        }
    }

    fun Context.hideKeyboardFrom(view: View) {
        // The string is the value of Context.INPUT_METHOD_SERVICE. Passing 0 as flags hides the
        // keyboard no matter how it was opened.
        val imm = getSystemService("input_method") as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
