/*
 * Shows a searchable list of overdue consortium quotas, with a footer that totals their overdue
 * installments. When the view is created, it reads the filter lists and flags from the arguments
 * and wires a spinner that picks which field to search, changing how the text field accepts input.
 * It then loads the data on a worker thread after an automatic login. The loaded rows stay in
 * overdueQuotasFull, and each search filters that full copy rather than the rows on screen, so an
 * empty search restores every row.
 */
package app.client

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.DigitsKeyListener
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import ids.ViewIds
import app.sync.AuthService
import app.sync.CarteiraCotasService
import app.ui.ToastUtils
import app.util.AppHelper
import app.util.DrawableTouchListener
import app.util.MainThreadUtils
import adapter.OverdueQuotaAdapter
import br.newm.afvconsorcio.R
import br.newm.afvconsorcio.app.NavigationActivity
import br.newm.afvconsorcio.componentes.NewmEditText
import br.newm.afvconsorcio.componentes.NewmTextView
import br.newm.afvconsorcio.model.CotaAtrasadaModel
import java.text.NumberFormat
import kotlin.concurrent.thread

/**
 * Implements View.OnKeyListener so the search field can register the fragment itself as its key
 * listener in onViewCreated.
 */
class OverdueQuotasFragment : ListFadeFragment(), View.OnKeyListener {

    private lateinit var adapter: OverdueQuotaAdapter
    private lateinit var searchEditText: NewmEditText
    private lateinit var searchSpinner: Spinner
    private lateinit var totalValueView: TextView

    private var isParceiro = false
    private var isComissionado = false
    private var includeLoggedPv = false
    /**
     * Written only inside the main-thread block posted by loadQuotas and only read by
     * filterQuotas, so both run on the main thread; it stays empty until a load succeeds.
     */
    private var overdueQuotasFull: List<CotaAtrasadaModel> = emptyList()

    /**
     * These labels fill the spinner and are also the keys compared against the selected item in
     * the selection listener and in filterQuotas, so a label must match in all three places.
     */
    private val groupOption = "Grupo"
    private val consorciadoNameOption = "Nome do consorciado"
    private val cityOption = "Cidade / Estado"
    private val statusOption = "Status"

    /**
     * Passed unchanged to fetchAtrasos; they stay empty when the fragment has no arguments.
     */
    private var credenciadores: ArrayList<String> = ArrayList()
    private var parceiros: ArrayList<String> = ArrayList()
    private var comissionados: ArrayList<String> = ArrayList()

    private val moneyFormat: NumberFormat = AppHelper.getCurrencyFormat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so it already exists when onViewCreated installs it as the list adapter and
        // loadQuotas fills it.
        adapter = OverdueQuotaAdapter(appContext)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lista_cotas_atrasadas, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            // The non-null assertions mean that, when arguments exist, all three list keys must be
            // present or this throws.
            credenciadores = arguments.getStringArrayList("credenciadores")!!
            parceiros = arguments.getStringArrayList("parceiros")!!
            comissionados = arguments.getStringArrayList("comissionados")!!
            isParceiro = arguments.getBoolean("isParceiro")
            isComissionado = arguments.getBoolean("isComissionado")
            includeLoggedPv = arguments.getBoolean("detalhes_deve_incluir_pv_logado")
        }

        activity?.actionBar?.title = "Cotas Atrasadas"
        // Give the empty-text view the id ListFragment looks up for it
        (view!!.findViewById<View>(ViewIds.emptyText) as NewmTextView).id = 0x00ff0001
        fadeView = view.findViewById(ViewIds.fadeLayout)
        contentView = view.findViewById(ViewIds.contentLayout)
        listAdapter = adapter
        searchEditText = view.findViewById(ViewIds.edt_pesquisa)!!
        searchSpinner = view.findViewById(ViewIds.spinner_pesquisa)!!
        // Looks the footer up through the fragment's view rather than the view parameter; onViewCreated
        // runs after onCreateView returned, so the fragment's view is already set here.
        totalValueView = this.view!!.findViewById(ViewIds.txv_valor_total_footer)!!
        val options = mutableListOf<String>()
        options.add(groupOption)
        options.add(consorciadoNameOption)
        options.add(cityOption)
        options.add(statusOption)
        AppHelper.createSpinnerAdapter(options, searchSpinner)
        searchSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Each selection clears the text and input filters and then picks an input mode. The
            // group option accepts digits plus "-./" on a numeric keyboard; setRawInputType
            // changes only the keyboard, so the digit listener stays in force. The other three
            // options set a text input type after the listener.
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                searchEditText.setText("")
                searchEditText.hint = "Buscar"
                searchEditText.isFocusableInTouchMode = true
                searchEditText.isFocusable = true
                val selectedOption = searchSpinner.selectedItem.toString()
                if (selectedOption == groupOption) {
                    searchEditText.filters = arrayOfNulls<InputFilter>(0)
                    searchEditText.keyListener = DigitsKeyListener.getInstance("0123456789-./")
                    searchEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
                } else if (selectedOption == statusOption) {
                    searchEditText.filters = arrayOfNulls<InputFilter>(0)
                    searchEditText.keyListener = DigitsKeyListener.getInstance("")
                    searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    searchEditText.inputType = InputType.TYPE_CLASS_TEXT
                } else if (selectedOption == cityOption) {
                    searchEditText.filters = arrayOfNulls<InputFilter>(0)
                    searchEditText.keyListener = DigitsKeyListener.getInstance("")
                    searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    searchEditText.inputType = InputType.TYPE_CLASS_TEXT
                } else if (selectedOption == consorciadoNameOption) {
                    searchEditText.filters = arrayOfNulls<InputFilter>(0)
                    searchEditText.keyListener = DigitsKeyListener.getInstance("")
                    searchEditText.setRawInputType(InputType.TYPE_CLASS_TEXT)
                    searchEditText.inputType = InputType.TYPE_CLASS_TEXT
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        searchEditText.setOnKeyListener(this)
        // The field is disabled before filtering and re-enabled at the end of filterQuotas, which
        // runs synchronously here.
        searchEditText.setOnTouchListener(object : DrawableTouchListener(searchEditText) {
            @SuppressLint("ClickableViewAccessibility")
            override fun onDrawableTouch(event: MotionEvent): Boolean {
                searchEditText.isEnabled = false
                filterQuotas()
                return false
            }
        })
        loadQuotas()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Key down and key up both arrive here, and only the non-down event triggers filtering, so one
     * Enter press filters once. Returning false leaves the event unconsumed.
     */
    override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event!!.action != KeyEvent.ACTION_DOWN) {
                filterQuotas()
            }
        }
        return false
    }

    /**
     * Matches are substring matches. The group code is case-sensitive and the other fields ignore
     * case. Empty text keeps every row. For example, "12" on the group option keeps "0123" and
     * "1200" but not "1020". A null in the searched field of any row throws because of the
     * non-null assertion.
     */
    private fun filterQuotas() {
        hideKeyboardFromFragment()
        val searchText = searchEditText.text.toString()
        val selectedOption = searchSpinner.selectedItem as String
        var filteredQuotas: List<CotaAtrasadaModel> = emptyList()
        // If the selected item matched none of the labels, no branch would run and the list would
        // be cleared.
        when {
            selectedOption == groupOption -> {
                filteredQuotas = overdueQuotasFull.filter { it.cd_grupo!!.contains(searchText) }
            }
            selectedOption == consorciadoNameOption -> {
                filteredQuotas = overdueQuotasFull.filter { it.nm_consorciado!!.contains(searchText, ignoreCase = true) }
            }
            selectedOption == statusOption -> {
                filteredQuotas = overdueQuotasFull.filter { it.status!!.contains(searchText, ignoreCase = true) }
            }
            selectedOption == cityOption -> {
                filteredQuotas = overdueQuotasFull.filter { it.nm_cidade!!.contains(searchText, ignoreCase = true) }
            }
        }
        adapter.setData(filteredQuotas, true)
        adapter.notifyDataSetChanged()
        // The empty message appears only when no row matches; otherwise it is blanked so it does
        // not linger from an earlier search.
        val emptyText = if (filteredQuotas.isEmpty()) "Nenhuma cota atrasada encontrada" else ""
        setEmptyText(emptyText)
        updateTotalValue(filteredQuotas)
        searchEditText.isEnabled = true
    }

    private fun loadQuotas() {
        // Hides the list while the worker thread logs in and fetches.
        setListShown(false)
        thread {
            // Runs on the worker thread; the fetch is attempted only after a successful login.
            val result = AuthService.autoLogin()
            if (result.isSuccess) {
                // Fetched on the worker thread and stored on the main thread in the posted block
                // below; a search before then filters the empty list.
                val quotas = CarteiraCotasService.instance.fetchAtrasos(
                    isComissionado,
                    isParceiro,
                    includeLoggedPv,
                    credenciadores,
                    parceiros,
                    comissionados
                ) ?: run {
                    // A missing result closes this screen, as in the performing quotas' list.
                    MainThreadUtils.postToMainThread {
                        NavigationActivity.popFragment()
                        ToastUtils.showMessage(appContext, R.string.conexao_indisponivel)
                    }
                    return@thread
                }
                // Assignment and UI updates are posted together, so the full list, the adapter,
                // the footer and the empty text change in one main-thread step.
                MainThreadUtils.postToMainThread {
                    overdueQuotasFull = quotas
                    setListShown(true)
                    adapter.setData(overdueQuotasFull, true)
                    updateTotalValue(overdueQuotasFull)
                    val emptyText = if (overdueQuotasFull.isEmpty()) "Nenhuma cota atrasada encontrada" else ""
                    setEmptyText(emptyText)
                }
            } else {
                // A failed login closes the screen and shows the message carried by the login
                // result.
                MainThreadUtils.postToMainThread {
                    NavigationActivity.popFragment()
                    ToastUtils.showToast(appContext, result.message)
                }
            }
        }
    }

    /**
     * Sums parcelas_atrasadas over the given rows and formats the sum as currency. For example,
     * rows with 150 and 75 show the formatted 225, and an empty list shows the formatted zero.
     */
    private fun updateTotalValue(quotas: List<CotaAtrasadaModel>) {
        val totalValue = quotas.sumOf { quota ->
            quota.parcelas_atrasadas
        }
        totalValueView.text = moneyFormat.format(totalValue)
    }

    fun hideKeyboardFromFragment() {
        // Does nothing if the fragment's view or activity is already gone, for example after
        // onDestroyView.
        view?.let { activity?.hideSoftInput(it) }
    }

    /**
     * Declared as a member extension, so it can only be called from inside this fragment. It hides
     * the keyboard for whatever window the given view's token belongs to.
     */
    fun Context.hideSoftInput(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
