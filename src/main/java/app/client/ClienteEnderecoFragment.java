/*
 * Edits a client's addresses as one step of a client registration flow, taking the client and
 * order from the screen that opened it (an order detail or the client list). onCreateView fills
 * the adapter's list with blank residential or commercial entries depending on whether the client
 * is a natural person ("fisica"), may validate at once, and trims the list of other clients down
 * toward one commercial address. The continue and header buttons reject two addresses with the
 * same chosen type, write the adapter's list back into the client, then swap screens. The
 * adapter's copy callback duplicates a complete address under the opposite type, and back presses
 * are refused in favour of an exit confirmation.
 */
package app.client;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import androidx.core.content.ContextCompat;

import adapter.AddressAdapter;
import app.listener.AddressListener;
import app.util.AppHelper;
import org.apache.commons.lang3.StringUtils;
import app.ui.ToastUtils;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.Endereco;
import br.newm.afvconsorcio.model.PedidoModel;
import br.newm.afvconsorcio.model.TipoEndereco;

import java.util.ArrayList;

public class ClienteEnderecoFragment extends BaseFragment implements View.OnClickListener, NavigationActivity.BackHandler {

    /**
     * Holds the editable address list; its getEnderecos result is written back into cliente before
     * validation and before every navigation, so the next screen sees the edits.
     */
    private AddressAdapter addressAdapter;

    private FrameLayout btnContinuar;

    private Button bntDadosCliente, btnDadosInfComplementares;

    private Cliente cliente;

    /**
     * Natural persons must end with at least two addresses, one of them commercial; for any other
     * kind of client onCreateView removes one address when more than one exists.
     */
    private boolean is_pessoa_fisica;

    /**
     * Only stored here and saved into the instance state bundle.
     */
    private PedidoModel pedido;

    public ClienteEnderecoFragment() {
    }

    /**
     * Copies postal code, street type, street, number, complement, district, city id, city and
     * state into a new address; no other field of the source is carried over.
     */
    private Endereco copiarEndereco(Endereco o) {

        Endereco d = new Endereco();
        // the copy takes the other of the address types 1 and 2
        d.setId_tipo_endereco(o.getId_tipo_endereco() == 1 ? 2 : (o.getId_tipo_endereco() == 2 ? 1: o.getId_tipo_endereco()));
        d.setCep(o.getCep());
        d.setTipo_logradouro(o.getTipo_logradouro());
        d.setLogradouro(o.getLogradouro());
        d.setNumero(o.getNumero());
        d.setComplemento(o.getComplemento());
        d.setBairro(o.getBairro());
        d.setId_cidade(o.getId_cidade());
        d.setCidade(o.getCidade());
        d.setUf(o.getUf());

        return d;
    }

    /**
     * Gate for the copy action: complete only when postal code, street type, street, number and
     * district are non-blank and a city id is set; complement, state and type are not checked.
     */
    private boolean enderecoCompleto(Endereco e) {

        if(AppHelper.isBlank(e.getCep())) return false;
        if(AppHelper.isBlank(e.getTipo_logradouro())) return false;
        if(AppHelper.isBlank(e.getLogradouro())) return false;
        if(AppHelper.isBlank(e.getNumero())) return false;
        if(AppHelper.isBlank(e.getBairro())) return false;
        if(e.getId_cidade() == 0) return false;

        return true;

    }

    /**
     * Returns "" when valid, else one message. Addresses are checked in order and the first with
     * any faulty field stops the loop, its 1-based index and the fields joined by " / " forming
     * the message, e.g. a second address lacking number and CEP gives "...Endereço: 2 - Número /
     * CEP".
     */
    private String validarEnderecos() {

        cliente.setEnderecos(addressAdapter.getEnderecos());

        ArrayList<String> campos = new ArrayList<String>();

        String mensagem = "";

        boolean existe_erro = false;

        // An empty list skips every per-address and type rule and returns only the "fill at least
        // one address" message.
        if(cliente.getEnderecos().size() > 0) {
            mensagem = "Digite corretamente os seguintes campos do Endereço: ";
            for(int i = 0; i < cliente.getEnderecos().size(); i++) {
                // The prefix is rebuilt for each address so the index in the message is the
                // address actually reported.
                mensagem = "Digite corretamente os seguintes campos do Endereço: " + (i + 1) + " - ";
                Endereco end = cliente.getEnderecos().get(i);
                if(end.getId_tipo_endereco() == 0) {
                    campos.add("Tipo do endereço");
                    existe_erro = true;
                }
                if(AppHelper.nullToEmpty(end.getTipo_logradouro()).isEmpty()) {
                    campos.add("Tipo do logradouro");
                    existe_erro = true;
                }
                if(AppHelper.nullToEmpty(end.getLogradouro()).isEmpty()) {
                    campos.add("Endereço");
                    existe_erro = true;
                }
                if(AppHelper.nullToEmpty(end.getNumero()).isEmpty()) {
                    campos.add("Número");
                    existe_erro = true;
                }
                if(AppHelper.nullToEmpty(end.getBairro()).isEmpty()) {
                    campos.add("Bairro");
                    existe_erro = true;
                }
                if(end.getId_cidade() == 0) {
                    campos.add("Cidade");
                    existe_erro = true;
                }
                // CEP is judged by length only: fewer than 8 characters, with null treated as "",
                // counts as missing, so "1234-56" fails.
                if(AppHelper.nullToEmpty(end.getCep()).length() < 8) {
                    campos.add("CEP");
                    existe_erro = true;
                }
                if(existe_erro) {
                    mensagem += StringUtils.join(campos, " / ");
                    break;
                }
            }
            // These rules run after the field loop and overwrite its message, so the last failing
            // rule wins: a missing commercial address beats the count, which beats the field list.
            if(is_pessoa_fisica) {
                if(cliente.getEnderecos().size() < 2) {
                    mensagem = "Informe ao menos 2 endereços";
                    existe_erro = true;
                }
                ArrayList<TipoEndereco> tiposEndereco = Endereco.getTiposEndereco(cliente.getTipo_pessoa());
                int id_tipo_comercial = 0;
                // No early exit here, so the last commercial type in the list is used; if none is
                // commercial the id stays 0.
                for(int i = 0; i<tiposEndereco.size(); i++) {
                    if(tiposEndereco.get(i).isTipo_comercial()) id_tipo_comercial = tiposEndereco.get(i).getId();
                }
                boolean existe_comercial = false;
                for(int i = 0; i < cliente.getEnderecos().size(); i++) {
                    if(cliente.getEnderecos().get(i).getId_tipo_endereco() == id_tipo_comercial) existe_comercial = true;
                }
                if(!existe_comercial) {
                    mensagem = "Informe ao menos 1 endereço comercial";
                    existe_erro = true;
                }
            }
        }
        else {
            mensagem = "Preencha ao menos um endereço";
            existe_erro = true;
        }

        if(existe_erro) return mensagem;
        else return "";
    }

    /**
     * Back never pops this screen directly; it shows the exit confirmation and returns false.
     */
    @Override
    public boolean canPop() {
        ClientDataFragment.showExitConfirm();
        return false;
    }

    @Override
    public void onFragmentPopped(Fragment f) {
    }

    /**
     * Gives a blank address typed with the first commercial type for the client's person type, or
     * 0 when none exists; the loop condition stops at the first match.
     */
    public Endereco novoEnderecoComercial() {

        ArrayList<TipoEndereco> tiposEndereco = Endereco.getTiposEndereco(cliente.getTipo_pessoa());

        int id_tipo = 0;
        for(int i = 0; i < tiposEndereco.size() && id_tipo == 0; i++) {
            if(tiposEndereco.get(i).isTipo_comercial()) id_tipo = tiposEndereco.get(i).getId();
        }

        Endereco e = new Endereco();
        e.setId_tipo_endereco(id_tipo);

        return e;
    }

    /**
     * Same as novoEnderecoComercial but picks the first non-commercial type.
     */
    public Endereco novoEnderecoResidencial() {

        ArrayList<TipoEndereco> tiposEndereco = Endereco.getTiposEndereco(cliente.getTipo_pessoa());

        int id_tipo = 0;
        for(int i = 0; i < tiposEndereco.size() && id_tipo == 0; i++) {
            if(!tiposEndereco.get(i).isTipo_comercial()) id_tipo = tiposEndereco.get(i).getId();
        }

        Endereco e = new Endereco();
        e.setId_tipo_endereco(id_tipo);

        return e;
    }

    /**
     * All three buttons first pass a duplicate check over every ordered pair of addresses,
     * ignoring type 0 (nothing chosen): types [1, 1] are blocked, [1, 0, 0] pass. A duplicate
     * shows a toast and returns before any navigation.
     */
    @Override
    public void onClick(View view) {

        if(btnContinuar == view || btnDadosInfComplementares == view || view == bntDadosCliente) {

            boolean id_tipo_permitido = true;
            ArrayList<Endereco> arrayList = addressAdapter.getEnderecos();

            if(arrayList.size()>1) {
                for (int i = 0; i < arrayList.size(); i++) {
                    int id_tipo_i = arrayList.get(i).getId_tipo_endereco();
                    for (int j = 0; j < arrayList.size(); j++) {

                        if (i != j) {
                            int id_tipo_j = arrayList.get(j).getId_tipo_endereco();
                            if (id_tipo_j == id_tipo_i && id_tipo_j != 0 && id_tipo_i != 0) {
                                id_tipo_permitido = false;
                            }
                        }

                    }
                }

                if (!id_tipo_permitido) {
                    ToastUtils.show(appContext, "Este tipo de endereço já foi selecionado");
                    return;
                }
            }
        }

        // Continue and the complementary-info header both go forward to ClienteInfComplFragment.
        if(view == btnContinuar || btnDadosInfComplementares == view) {

            cliente.setEnderecos(addressAdapter.getEnderecos());
            Fragment cliFragment = new ClienteInfComplFragment();
            NavigationActivity.swapFragment(cliFragment, false);
        }
        else if(view == bntDadosCliente) {

            cliente.setEnderecos(addressAdapter.getEnderecos());
            NavigationActivity.swapFragment(new ClientDataFragment(), false);

        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        View rootView = layoutInflater.inflate(R.layout.fragment_cadastro_cliente_endereco, null);

        // Marks this step's header button as the selected one.
        Button button = rootView.findViewById(R.id.btn_header_cliente_enderecos);
        button.setBackgroundResource(R.drawable.shape_btn_selecionado);
        button.setTextColor(ContextCompat.getColor(appContext, R.color.font_default_color));

        // Anything other than OrderDetailFragment is cast to ClientesFragment, so only these two
        // may open this screen.
        Fragment previousFragment = NavigationActivity.getPreviousFragment();
        if(previousFragment instanceof OrderDetailFragment) {
            OrderDetailFragment clienteFragmentPedido = (OrderDetailFragment) previousFragment;
            pedido = clienteFragmentPedido.getOrder();
            cliente = clienteFragmentPedido.getOrder().getCliente();
        }
        else {
            ClientesFragment clientesQueryIterator = (ClientesFragment) previousFragment;
            pedido = clientesQueryIterator.getPedido();
            cliente = clientesQueryIterator.getCliente();
        }

        is_pessoa_fisica = cliente.getTipo_pessoa().equals("fisica");

        btnContinuar = rootView.findViewById(R.id.btn_continuar);
        bntDadosCliente = rootView.findViewById(R.id.btn_header_cliente_dados);
        btnDadosInfComplementares = rootView.findViewById(R.id.btn_header_cliente_informacoes);

        ExpandableListView listView = rootView.findViewById(R.id.expandable_list);

        btnContinuar.setOnClickListener(this);
        bntDadosCliente.setOnClickListener(this);
        btnDadosInfComplementares.setOnClickListener(this);

        btnContinuar.setOnTouchListener(this);

        listView.setDividerHeight(1);

        addressAdapter = new AddressAdapter(appContext, cliente);

        ArrayList<Endereco> enderecos = cliente.getEnderecos();

        // With no addresses, the adapter list is created if missing and linked into the client;
        // natural persons get a residential entry then a commercial one, others only a commercial
        // one.
        if(enderecos.size() == 0) {

            if(addressAdapter.enderecos == null) {
                addressAdapter.enderecos = new ArrayList<>();
                cliente.setEnderecos(addressAdapter.enderecos);
            }

            if(is_pessoa_fisica) addressAdapter.enderecos.add(novoEnderecoResidencial());
            addressAdapter.enderecos.add(novoEnderecoComercial());
        }
        else {
            // A natural person with one address gets the other kind: if it is commercial a
            // residential entry is inserted in front, otherwise a commercial one is appended, so
            // [commercial] becomes [residential, commercial].
            if(is_pessoa_fisica) {
                if (enderecos.size() < 2) {
                    Endereco novoEnderecoComercial = novoEnderecoComercial();
                    if(enderecos.get(0).getId_tipo_endereco() == novoEnderecoComercial.getId_tipo_endereco()) addressAdapter.enderecos.add(0, novoEnderecoResidencial());
                    else addressAdapter.enderecos.add(novoEnderecoComercial);
                }
            }
        }

        listView.setAdapter(addressAdapter);

        // The verification flag is cleared before validating, so its message is shown for this one
        // view creation only.
        if(cliente != null) {
            if (cliente.isVerifica_cliente()) {
                cliente.setVerifica_cliente(false);
                String mensagem = validarEnderecos();
                if (!mensagem.isEmpty())
                    ToastUtils.show(appContext, mensagem);
            }
        }

        // Two groups are expanded because the list prepared above holds at least two entries for
        // natural persons.
        if(is_pessoa_fisica) {
            listView.expandGroup(0);
            listView.expandGroup(1);
        }
        else {

            // Keeps the commercial entry: if index 1 is commercial index 0 is removed, else index
            // 1 is. Then an untyped first entry takes the commercial type, e.g. [untyped,
            // residential] becomes [commercial].
            if(enderecos.size() > 1) {
                Endereco enderecoComercial = novoEnderecoComercial();
                enderecos.remove(enderecos.get(1).getId_tipo_endereco() == enderecoComercial.getId_tipo_endereco() ? 0 : 1);
                if(enderecos.get(0).getId_tipo_endereco() == 0) enderecos.get(0).setId_tipo_endereco(enderecoComercial.getId_tipo_endereco());
            }
            listView.expandGroup(0);
        }

        // On copy, a complete address is duplicated with the opposite type: the entry at index 1
        // is removed and the copy appended, making it the second address when two exist.
        addressAdapter.setListener(new AddressListener() {
            @Override
            public void onCopiarEndereco(Endereco o) {

                if(enderecoCompleto(o)) {
                    if(enderecos.size()>0) enderecos.remove(1);
                    enderecos.add(copiarEndereco(o));

                    ToastUtils.show(appContext, "Endereço copiado!");
                    addressAdapter.notifyDataSetChanged();
                }
                else ToastUtils.show(appContext, "Endereço 1 está incompleto. Termine de preenchê-lo.");

            }
        });

        // Refreshes once after all the list changes made above.
        addressAdapter.notifyDataSetChanged();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Client and order are stored as parcelables under the keys "cliente" and "pedido".
        super.onSaveInstanceState(outState);

        outState.putParcelable("cliente", cliente);

        outState.putParcelable("pedido", pedido);

    }
}
