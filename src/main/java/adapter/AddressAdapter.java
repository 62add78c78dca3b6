/*
 * Shows a client's addresses in an expandable list, with one header group and one editable form
 * child per address. Edits in the form are written straight into the Endereco objects. Most text
 * fields are saved when they lose focus. The number is saved on each keystroke, the city when an
 * autocomplete entry is picked, and the spinners when an item is selected. Recycled views keep
 * their holder and current TextWatchers in view tags, and watchers are detached before any
 * programmatic setText so a rebind doesn't write one address's text into another. A CEP lookup
 * fills street, neighborhood, city and street type asynchronously, and a header's repeat button
 * hands the previous address to the AddressListener.
 */
package adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.componentes.NewmAutoCompleteTextView;
import br.newm.afvconsorcio.model.Cliente;
import br.newm.afvconsorcio.model.City;
import br.newm.afvconsorcio.model.Endereco;
import br.newm.afvconsorcio.model.OpcaoBase;
import br.newm.afvconsorcio.model.TipoEndereco;

import app.listener.AddressListener;
import app.sync.CepLookup;
import app.ui.ToastUtils;
import app.util.AppHelper;
import app.util.ErrorCallback;

import java.util.ArrayList;

public class AddressAdapter extends BaseExpandableListAdapter {

    public Context context;
    private LayoutInflater inflater;
    /**
     * Taken from client.getEnderecos() once in the constructor. Group positions index into this
     * list, and the form writes into its Endereco objects, which getEnderecos returns to callers.
     */
    public ArrayList<Endereco> enderecos;
    private final Cliente client;
    /**
     * Used only by the header's repeat button, so it has to be set before that button can be
     * tapped, which is whenever two or more addresses exist.
     */
    private AddressListener listener;

    public AddressAdapter(Context context, Cliente client) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.client = client;
        this.enderecos = client.getEnderecos();
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    public ArrayList<Endereco> getEnderecos() {
        return enderecos;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because every group has exactly one child, the form for the
        // address at groupPosition. An out-of-range position is caught and yields null instead of
        // an exception.
        try {
            return enderecos.get(groupPosition);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        AddressHolder holder;

        // Only a freshly inflated view looks up its widgets; a recycled view reuses the
        // AddressHolder stored in its tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.adapter_cliente_endereco, parent, false);

            holder = new AddressHolder();
            holder.street = view.findViewById(R.id.txt_cadastroClienteEndereco_endereco);
            holder.number = view.findViewById(R.id.txt_cadastroClienteEndereco_numero);
            holder.complement = view.findViewById(R.id.txt_cadastroClienteEnderecoEndereco_complemento);
            holder.cep = view.findViewById(R.id.txt_cadastroClienteEndereco_cep);
            holder.neighborhood = view.findViewById(R.id.txt_cadastroClienteEndereco_bairro);
            holder.fetchButton = view.findViewById(R.id.btn_cadastroClienteEndereco_preencher_cep);
            holder.progress = view.findViewById(R.id.cadastro_endereco_progress_cep);
            holder.cityField = view.findViewById(R.id.auto_cadastroClienteEndereco_cidades);
            holder.streetTypeSpinner = view.findViewById(R.id.adapter_cliente_endereco_spinner_tipo_logradouro);
            holder.addressTypeSpinner = view.findViewById(R.id.adapter_cliente_endereco_spinner_tipo_endereco);
            // Caps the CEP field at 9 characters, and that count includes whatever formatting
            // AppHelper.formatCep inserts.
            holder.cep.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
            view.setTag(holder);
        } else {
            holder = (AddressHolder) view.getTag();
        }
        // Clearing focus runs the focus-loss listeners still attached from the previous bind, so
        // pending text is saved into the address this view showed before. That must happen before
        // holder.endereco and the listeners are replaced.
        holder.clearAllFocus();
        final Endereco endereco = enderecos.get(groupPosition);
        // Records which address this recycled view now shows; the CEP lookup callback compares
        // against it to decide whether it may still touch these widgets.
        holder.endereco = endereco;
        ArrayAdapter adapter = new DropdownAdapter(context);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_text);
        holder.cityField.setAdapter(adapter);
        holder.street.setText(endereco.getLogradouro());
        // The old number watcher is taken off before setText, otherwise setting this address's
        // number would run the previous binding's watcher and overwrite that other address's
        // number.
        holder.number.removeTextChangedListener((TextWatcher) holder.number.getTag());
        holder.number.setText(endereco.getNumero());
        holder.complement.setText(endereco.getComplemento());
        holder.cep.setText(AppHelper.formatCep(AppHelper.nullToEmpty(endereco.getCep())));
        holder.neighborhood.setText(endereco.getBairro());

        // Builds the display text "city - UF": for example "CAMPINAS" and "SP" give "CAMPINAS -
        // SP", only a UF gives " - SP", and neither gives an empty field.
        StringBuilder value = new StringBuilder();
        if (endereco.getCidade() != null && !endereco.getCidade().isEmpty()) {
            value.append(endereco.getCidade());
        }
        if (endereco.getUf() != null && !endereco.getUf().isEmpty()) {
            value.append(" - ").append(endereco.getUf());
        }
        // Detached before setText so cidadeWatcher from the previous bind doesn't compare this
        // text against its own address and clear that address's city.
        holder.cityField.removeTextChangedListener((TextWatcher) holder.cityField.getTag());
        holder.cityField.setText(value.toString());

        // The offered address types depend on the client's getTipo_pessoa, and the stored id is
        // turned into a spinner position with AppHelper.indexOfId.
        ArrayList<TipoEndereco> tiposEndereco = Endereco.getTiposEndereco(client.getTipo_pessoa());
        AppHelper.createSpinnerAdapter(tiposEndereco, holder.addressTypeSpinner);
        holder.addressTypeSpinner.setSelection(AppHelper.indexOfId(tiposEndereco, endereco.getId_tipo_endereco()));

        final ArrayList<String> tiposLogradouro = Endereco.getTiposLogradouro();
        AppHelper.createSpinnerAdapter(tiposLogradouro, holder.streetTypeSpinner);
        // The street type is stored as the option string itself, so its position comes from a
        // plain indexOf on the list.
        holder.streetTypeSpinner.setSelection(tiposLogradouro.indexOf(endereco.getTipo_logradouro()));

        // Street, complement, CEP, neighborhood and number all save on focus loss rather than per
        // keystroke, which is why clearAllFocus must run before each rebind.
        holder.street.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    endereco.setLogradouro(holder.street.getText().toString());
                }
            }
        });
        holder.complement.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    endereco.setComplemento(holder.complement.getText().toString());
                }
            }
        });

        TextWatcher cepWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher removes itself while it rewrites the text, since its own setText
                // would otherwise call afterTextChanged again without end; it is re-added at the
                // end.
                holder.cep.removeTextChangedListener(this);
                String digits = AppHelper.removeFormatting(holder.cep.getText().toString());
                // Read before setText, because replacing the text resets the selection.
                int cursorPosition = holder.cep.getSelectionStart();

                // With 8 or more digits the text becomes AppHelper.formatCep(digits) and the
                // cursor moves to the end. With fewer, only the digits are shown and the old
                // cursor is clamped to their length, so a cursor at 6 over 5 remaining digits
                // lands at 5.
                if (digits.length() >= 8) {
                    String formatted = AppHelper.formatCep(digits);
                    holder.cep.setText(formatted);
                    holder.cep.setSelection(formatted.length());
                } else {
                    holder.cep.setText(digits);
                    holder.cep.setSelection(Math.min(cursorPosition, digits.length()));
                }

                holder.cep.addTextChangedListener(this);
            }
        };
        // The previous watcher is kept in the tag so a recycled view doesn't stack them.
        holder.cep.removeTextChangedListener((TextWatcher) holder.cep.getTag());
        holder.cep.setTag(cepWatcher);
        holder.cep.addTextChangedListener(cepWatcher);

        holder.cep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    endereco.setCep(AppHelper.removeFormatting(holder.cep.getText().toString()));
                }
            }
        });
        holder.neighborhood.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    endereco.setBairro(holder.neighborhood.getText().toString());
                }
            }
        });
        holder.number.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    endereco.setNumero(holder.number.getText().toString());
                }
            }
        });
        // The number is saved on every keystroke as well as on focus loss. The view's tag holds
        // this watcher so a rebind takes it off before the new text is set.
        TextWatcher numberWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                endereco.setNumero(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        holder.number.setTag(numberWatcher);
        holder.number.addTextChangedListener(numberWatcher);
        holder.cityField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int index, long row) {
                // Picking a suggestion sets the city id, name and UF together from the chosen
                // City.
                City city = (City) adapterView.getItemAtPosition(index);
                endereco.setId_cidade(city.getId_cidade());
                endereco.setCidade(city.getNome());
                endereco.setUf(city.getUf());
            }
        });
        TextWatcher cidadeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing over a chosen city clears it until one is picked again.
                String cidadeUf = endereco.getCidade() + " - " + endereco.getUf();
                // Comparison ignores case, so with a stored "CAMPINAS" and "SP" the text "campinas
                // - sp" keeps the city, while "CAMPINA - SP" clears id, name and UF.
                if (!s.toString().equalsIgnoreCase(cidadeUf)) {
                    endereco.setId_cidade(0);
                    endereco.setCidade(null);
                    endereco.setUf(null);
                }
            }
        };
        holder.cityField.removeTextChangedListener((TextWatcher) holder.cityField.getTag());
        holder.cityField.setTag(cidadeWatcher);
        holder.cityField.addTextChangedListener(cidadeWatcher);

        holder.addressTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter items are OpcaoBase entries, and only their id is stored on the
                // address.
                OpcaoBase tipoEndereco = (OpcaoBase) adapterView.getItemAtPosition(i);
                endereco.setId_tipo_endereco(tipoEndereco.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        holder.streetTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String value = (String) adapterView.getItemAtPosition(i);
                // The "SELECIONE" placeholder is stored as an empty street type rather than as
                // text.
                if (value.equals("SELECIONE")) {
                    value = "";
                }
                endereco.setTipo_logradouro(value);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        holder.fetchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input and inputs of fewer than 8 digits only show a toast; a lookup starts
                // only with at least 8 digits after formatting is removed.
                String cep = AppHelper.removeFormatting(holder.cep.getText().toString());
                final ArrayList<String> tiposLogradouroOpcoes = Endereco.getTiposLogradouro();
                if (cep.isEmpty()) {
                    ToastUtils.showMessage(context, "Digite um CEP.");
                } else if (cep.length() < 8) {
                    ToastUtils.showMessage(context, "CEP inválido.");
                } else {
                    // Locks the fields the lookup will overwrite while the request runs; number,
                    // complement and CEP stay editable.
                    holder.fetchButton.setEnabled(false);
                    holder.fetchButton.setText("BUSCANDO...");
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.street.setEnabled(false);
                    holder.neighborhood.setEnabled(false);
                    holder.cityField.setEnabled(false);
                    holder.streetTypeSpinner.setEnabled(false);

                    CepLookup.fetchAddress(cep, new ErrorCallback<Endereco>() {
                        @Override
                        public void onError(String errorMsg) {
                            ToastUtils.showMessage(context, errorMsg);
                            resetFetchButton();
                        }

                        @Override
                        public void onResult(Endereco result) {
                            // The view may have been recycled to another address while the lookup
                            // ran, so the widgets are only updated if they still show this
                            // address. The model below is updated either way.
                            if (holder.endereco == endereco) {
                                holder.street.setText(result.getLogradouro());
                                holder.neighborhood.setText(result.getBairro());
                                holder.cityField.setText(result.getCidade().toUpperCase() + " - " + result.getUf());
                                // The street type from the result is matched against the option
                                // strings loaded when the button was tapped.
                                holder.streetTypeSpinner.setSelection(tiposLogradouroOpcoes.indexOf(result.getTipo_logradouro()));
                            }

                            // The model is written after the views because setting cityField's
                            // text runs cidadeWatcher, which compares against the old city and may
                            // clear it. These assignments then store the looked-up values
                            // regardless.
                            endereco.setLogradouro(result.getLogradouro());
                            endereco.setBairro(result.getBairro());
                            // Upper-cased, like the text shown in cityField, so the display and
                            // the stored name agree.
                            endereco.setCidade(result.getCidade().toUpperCase());
                            endereco.setTipo_logradouro(result.getTipo_logradouro());
                            endereco.setUf(result.getUf());
                            endereco.setId_cidade(result.getId_cidade());
                            resetFetchButton();
                        }

                        // Runs on both error and result. It acts on the holder, so it unlocks
                        // whichever address that view shows by then.
                        private void resetFetchButton() {
                            holder.fetchButton.setEnabled(true);
                            holder.fetchButton.setText("PREENCHER");
                            holder.progress.setVisibility(View.GONE);
                            holder.street.setEnabled(true);
                            holder.neighborhood.setEnabled(true);
                            holder.cityField.setEnabled(true);
                            holder.streetTypeSpinner.setEnabled(true);
                        }
                    });
                }
            }
        });

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each address is a group with a single child: its edit form.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is just its position; the header reads enderecos directly.
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return enderecos.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        View view = convertView;

        if (convertView == null) {
            view = inflater.inflate(R.layout.group_cliente_endereco, parent, false);

            holder = new GroupHolder();
            holder.title = view.findViewById(R.id.cliente_editar_obj_entidade_endereco);
            holder.repeatButton = view.findViewById(R.id.cliente_editar_obj_entidade_repetir_end);
            view.setTag(holder);

        } else {
            holder = (GroupHolder) view.getTag();
        }
        // Headers are numbered from 1, so group 0 shows "Endereço 1".
        holder.title.setText("Endereço " + (groupPosition + 1));
        // Only headers after the first show the repeat button, because only they have a previous
        // address to copy.
        holder.repeatButton.setVisibility(groupPosition > 0 ? View.VISIBLE : View.GONE);
        // With a single address the only header is group 0, whose button is hidden, so no click
        // listener is attached.
        if (enderecos.size() > 1) {
            holder.repeatButton.setOnClickListener(sender -> repeatAddress(holder, groupPosition, sender));
        }
        return view;
    }

    // Hands the previous address to the listener so it can be copied into this one.
    private void repeatAddress(GroupHolder holder, int groupPosition, View sender) {
        // Moving focus to the button takes it from any form field, so that field's focus-loss
        // listener saves its text into the model before the copy.
        holder.repeatButton.requestFocus();
        // Uses the address just above this group; group 0 never reaches here because its button is
        // hidden.
        Endereco selected = enderecos.get(groupPosition - 1);
        listener.onCopiarEndereco(selected);
    }

    @Override
    public boolean hasStableIds() {
        // Ids are the group positions themselves.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children aren't selectable as list items; the form's own widgets still take input.
        return false;
    }

    static class GroupHolder {
        private TextView title;
        private Button repeatButton;
    }

    static class AddressHolder {
        private EditText street;
        private EditText number;
        private EditText complement;
        private EditText cep;
        private EditText neighborhood;
        private Button fetchButton;
        private ProgressBar progress;
        private NewmAutoCompleteTextView cityField;
        private Spinner streetTypeSpinner;
        private Spinner addressTypeSpinner;
        /**
         * The address this view is currently bound to, set in getChildView and read by the CEP
         * lookup callback.
         */
        private Endereco endereco;

        /**
         * Each clearFocus can fire that field's focus-loss listener, which writes its text into
         * the bound address.
         */
        public void clearAllFocus() {
            neighborhood.clearFocus();
            cep.clearFocus();
            complement.clearFocus();
            street.clearFocus();
            number.clearFocus();
        }
    }
}
