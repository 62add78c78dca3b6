/*
 * Shows sync options as rows with a name, a colored status and a checkbox, and keeps option
 * dependencies consistent as the user checks boxes. The rows drawn are the adapter's own contents,
 * set by replaceAll. The separate items list, set by setItems, names options that getView forces
 * checked and locked; when it is empty, two saved preferences decide the locking instead. Every
 * bind applies the model to the checkbox silently, then attaches a listener that updates the
 * model, cascades to dependent options and redraws the list.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncOptionsAdapter extends ArrayAdapter<SyncOptionsAdapter.SyncOption> {

	/**
	 * Options to force checked and disabled on bind. They are matched by name, and the checkbox
	 * listener removes entries from this list.
	 */
	private List<SyncOption> items = new ArrayList<>();
	private LayoutInflater inflater;

	private int layoutId;


	public SyncOptionsAdapter(final Context context) {
		super(context, R.layout.adapter_sincronizacao_opcoes);
		inflater	= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId	= R.layout.adapter_sincronizacao_opcoes;
	}


	/**
	 * Replaces the rows shown; null leaves the adapter empty.
	 */
	public void replaceAll(final List<SyncOption> options) {
		clear();
		if (options != null)
		{
			addAll(options);
		}
	}


	/**
	 * Stores the list by reference, so later removals by the checkbox listener also change the
	 * caller's list.
	 */
	public void setItems(final List<SyncOption> options) { items = options; }


	@Override
	public View getView(final int i, View view, final ViewGroup viewGroup) {
		OptionHolder holder;

		if (view == null)
		{
			view = inflater.inflate(layoutId, viewGroup, false);
			holder = new OptionHolder();
			holder.optionText	= view.findViewById(R.id.adapter_sincronizacao_opcoes_txt_opcao);
			holder.statusText	= view.findViewById(R.id.adapter_sincronizacao_opcoes_txt_status);
			holder.checkBox		= view.findViewById(R.id.adapter_sincronizacao_opcoes_chk_opcao);

			view.setTag(holder);
		}
		else
		{
			// For a recycled row, reuses the holder saved in the tag instead of searching again.
			holder = (OptionHolder) view.getTag();
		}

		final SyncOption current = getItem(i);
		holder.optionText.setText(current.getName());

		// Set silently so that binding the model state does not fire the listener left from the
		// row's previous use and start a cascade.
		setCheckedSilently(holder.checkBox, current.isChecked());
		holder.checkBox.setEnabled(current.isEnabled());

		// A null or empty status hides the text but keeps its space (INVISIBLE, not GONE). Known
		// statuses get fixed colors, and any other status gets the inactive color.
		if (current.getStatus() != null && !current.getStatus().isEmpty())
		{
			holder.statusText.setText(current.getStatus());
			holder.statusText.setVisibility(View.VISIBLE);

			switch (current.getStatus())
			{
				case "Atualizado":
					holder.statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.verde_circle));
					break;
				case "Enviado":
					holder.statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.azul_circle));
					break;
				case "Erro":
					holder.statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.vermelho_circle));
					break;
				default:
					holder.statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.font_inative_color));
					break;
			}
		}
		else
		{
			holder.statusText.setVisibility(View.INVISIBLE);
		}

		final SharedPreferences preferences	= AFVApplication.getPreferences();

		// Opcoes presentes na lista recebida ficam marcadas e bloqueadas, exceto "Assembleias"
		if (items.size() > 0)
		{
			// Matching is by name, so an entry from another list with the same name counts. Each
			// match also writes checked into the model, so the option stays checked along with the
			// lock.
			for (int i1 = 0; i1 < items.size(); i1++)
			{
				final SyncOption item = items.get(i1);
				if (current.getName().equals(item.getName()) && !current.getName().equals("Assembleias"))
				{
					current.setChecked(true);
					setCheckedSilently(holder.checkBox, true);
					holder.checkBox.setEnabled(false);
				}
			}
		}
		else
		{
			// With no forced list, these four options are never locked here. Any other option is
			// locked when the first preference is true (its default when unset), or when the
			// second is true and the option is not Info. Cadastro.
			final String[] elements = new String[]{"Assembleias", "Clientes", "Vendas", "Planos com Reserva"};
			if (!Arrays.asList(elements).contains(current.getName()))
			{
				if (preferences.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true) || (preferences.getBoolean(
						"866230210021225ee9a0ad70849a37db", false) && !current.getName().equals("Info. Cadastro")))
				{
					// Marca e bloqueia a opcao conforme as preferencias salvas
					current.setChecked(true);
					setCheckedSilently(holder.checkBox, true);
					holder.checkBox.setEnabled(false);
				}
			}
		}

		// Listener nao-silencioso para ver quando o usuario selecionar outras opcos que dependem
		// daquela que acabou de ser selecionada.
		final CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
				(compoundButton, checked) -> {
					// Removes this exact object from items, because SyncOption keeps Object's
					// equals; an instance from another list with the same name stays.
					items.remove(current);
					current.setChecked(checked);
					final String selectedItem = current.getName();

					// Only the models of other rows change here. notifyDataSetChanged redraws
					// them, and the silent binding applies the new states without re-entering this
					// listener. The rules run one level deep: unchecking Produtos unchecks Vendas
					// and nothing more. The locking rules above run again on the redraw.
					for (int i2 = 0; i2 < getCount(); i2++)
					{
						final SyncOption item		= getItem(i2);
						final String currentItem	= item.getName();

						if (checked)
						{
							// Se for "Vendas", marca "Info. Cadastro", "Clientes" e "Produtos"
							if (selectedItem.equals("Vendas"))
							{
								if (currentItem.equals("Info. Cadastro") || currentItem.equals("Clientes") || currentItem.equals(
										"Produtos"))
								{
									item.setChecked(true);
								}
							}
							// Se for "Clientes", marca "Info. Cadastro"
							else if (selectedItem.equals("Clientes") && currentItem.equals("Info. Cadastro"))
							{
								item.setChecked(true);
							}
						}
						else
						{
							// Se for "Info. Cadastro", desmarca "Clientes" e "Vendas"
							if (selectedItem.equals("Info. Cadastro") && (currentItem.equals("Clientes") || currentItem.equals(
									"Vendas")))
							{
								item.setChecked(false);
							}
							// Se for "Clientes" ou "Produtos", desmarca "Vendas"
							else if ((selectedItem.equals("Clientes") || selectedItem.equals("Produtos")) && currentItem.equals(
									"Vendas"))
							{
								item.setChecked(false);
							}
						}
					}
					notifyDataSetChanged();
				};

		// Attached after the silent binding. The tag copy lets setCheckedSilently restore this
		// listener on later binds.
		holder.checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
		holder.checkBox.setTag(onCheckedChangeListener);

		return view;
	}


	/**
	 * Detaches the listener kept in the checkbox tag, sets the state, then reattaches it. If the
	 * tag holds no listener, the checkbox stays without one until getView attaches one.
	 */
	private void setCheckedSilently(final CheckBox checkBox, final boolean checked) {
		final CompoundButton.OnCheckedChangeListener listener =
				(CompoundButton.OnCheckedChangeListener) checkBox.getTag();

		checkBox.setOnCheckedChangeListener(null);
		checkBox.setChecked(checked);
		checkBox.setOnCheckedChangeListener(listener);
	}


	private static class OptionHolder {
		TextView	optionText;
		TextView	statusText;
		CheckBox	checkBox;
	}


	/** Estrutura principal de dados que contem as informacoes de Sincronizacao. */
	public static class SyncOption {
		private String		name;

		private String		status;

		private boolean		checked;

		private boolean		enabled;

		private String[]	options;


		public SyncOption() {
			this.checked	= false;
			this.enabled	= true;
		}


		public String getName() { return name; }

		public String getStatus() { return status; }

		public String[] getOptions() { return options; }

		public boolean isEnabled() { return enabled; }

		public boolean isChecked() { return checked; }

		public void setEnabled(final boolean value) { enabled = value; }

		public void setName(final String value) { name = value; }

		public void setChecked(final boolean value) { checked = value; }

		public void setStatus(final String value) { status = value; }

		public void setOptions(final String[] value) { options = value; }

	}

}
