/*
 * Shows a settings screen where the user edits a confirmation e-mail, a comma-separated list of
 * copy e-mails and a connection checkbox. onCreateView fills the checkbox from the preferences
 * field and the e-mail from AppDataStore, and in debug mode hides the e-mail section. onClick
 * checks the text with validateEmails and the blocked-term list. Only if both checks pass does it
 * write the configuration object and two preference entries. The preferences and appContext fields
 * it uses are not declared in this class.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.newm.afvconsorcio.R;

import app.store.AppDataStore;
import app.store.BlockedTermsRepository;
import app.util.AppHelper;
import app.util.EmailValidator;

import br.newm.afvconsorcio.model.ConfiguracaoEmail;

import org.apache.commons.lang3.StringUtils;
import app.ui.ToastUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class ConfiguracoesFragment extends BaseFragment implements View.OnClickListener {

	private String logTag = "AFV-ConfiguracoesFragment";
	private EditText emailField;
	private CheckBox check3gBox;
	
	public JSONObject validateEmails(String str_emails_validar) {
		JSONObject objResponse = new JSONObject();
		str_emails_validar = str_emails_validar.trim();
		try {
			objResponse.put("ok", false);
			String[] arrEmails = TextUtils.split(str_emails_validar, ",");
			HashSet<String> hsEmails = new HashSet<String>();
			ArrayList<String> arrListEmails = new ArrayList<String>();
			boolean ok = true;
			for (String email : arrEmails) {
				//GUARDA SOMENTE E-MAILS NAO REPETIDOS
				if (hsEmails.add(email)) {
					// An empty entry, as between two adjacent commas, fails the whole list.
					if (email.isEmpty() || !EmailValidator.isValidEmail(email.trim())) {
						ok = false;
					} else {
						arrListEmails.add(email.trim());
					}
				}
			}
			
			if (ok) {
				objResponse.put("ok", true);
				objResponse.put("emails", TextUtils.join(",", arrListEmails));
			} else {
				objResponse.put("mensagem", "Digite os E-mails corretamente, Ex: mail@email.com");
				objResponse.put("ok", false);
			}
		} catch (Exception e) {
			// A JSON error is only logged; the caller then gets "ok" false and no "mensagem".
			Log.e(logTag, e.getMessage());
		}

		return objResponse;
	}

	@Override
	public void onClick(View v) {
		try {
			String strEmail = emailField.getText().toString();
			String strMensagem;
			Context context = appContext;

			// Every address in the comma-separated list must pass the check before anything is
			// saved.
			if (!AppHelper.isBlank(strEmail.trim()) && validateEmails(strEmail).optBoolean("ok")) {
				List<String> arrUsedTerms = new ArrayList<String>();
				// Matching is a case-sensitive substring search on the raw field text, so a term
				// anywhere in any address blocks the save.
				List<String> arrBlockedTerms = BlockedTermsRepository.getBlockedTerms();
				for (String strBlockedTerm : arrBlockedTerms) {
					if (strEmail.contains(strBlockedTerm))
						arrUsedTerms.add(strBlockedTerm);
				}

				if (arrUsedTerms.size() > 0) {
					strMensagem = "O e-mail do cliente possui termo(s) não permitido(s): " + StringUtils.join(arrUsedTerms, ", ");
					ToastUtils.show(appContext, strMensagem);
					// Returning here skips the final toast and saves nothing.
					return;
				}

				// Called again to read the normalized "emails" list that the condition above
				// discarded.
				JSONObject objResponse = validateEmails(strEmail);

				if (objResponse.getBoolean("ok")) {
					SharedPreferences.Editor editor = preferences.edit();

					// SALVA O EMAIL DE CONFIRMACAO
					ConfiguracaoEmail config = AppDataStore.getConfiguracao();
					// The configuration keeps the raw field text, while the preference below keeps
					// the deduplicated list.
					config.setEmail_conf(emailField.getText().toString());
					AppDataStore.saveConfiguracao(config);

					// SALVA O EMAIL DE COPIA
					editor.putString("f239fd3fcf57311b799c24c8ec2f1316", objResponse.getString("emails"));

					// SALVA AS CONFIGURACOES DE CONEXAO
					editor.putBoolean("414bf139bbe37bf3f24f9465db404abd", this.check3gBox.isChecked());
					// apply writes in the background, so the success toast can show before the
					// values reach disk.
					editor.apply();

					strMensagem = getResources().getString(R.string.config_salva);
				} else {
					strMensagem = objResponse.getString("mensagem");
					context = appContext;
				}

			} else {
				strMensagem = AppHelper.isBlank(strEmail) ? "Digite o e-mail para a cópia do parceiro" : "Digite apenas e-mail válido";
				context = appContext;
			}

			ToastUtils.show(context, strMensagem);
		} catch (Exception e) {
			AppHelper.buildErrorResponse(logTag, e);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_configuracoes, container, false);

		String strTitle = "Configurações";
		if (getActivity().getActionBar() != null)
			getActivity().getActionBar().setTitle(strTitle);

		Button btnSalvar = rootView.findViewById(R.id.btn_configuracoes_sistema_salvar);
		this.emailField = rootView.findViewById(R.id.txt_configuracoes_sistema_email_confirmacao);
		this.check3gBox = rootView.findViewById(R.id.txt_configuracoes_sistema_check_3g);

		btnSalvar.setOnClickListener(this);

		// Defaults to unchecked when nothing has been saved yet.
		this.check3gBox.setChecked(preferences.getBoolean("414bf139bbe37bf3f24f9465db404abd", false));
		emailField.setText(AppDataStore.getConfiguracao().getEmail_conf());

		if (AppHelper.isDebugMode()) {
			LinearLayout layout = rootView.findViewById(R.id.ln_configuracoes_email);
			layout.setVisibility(View.GONE);
		}

		return rootView;
	}

}
