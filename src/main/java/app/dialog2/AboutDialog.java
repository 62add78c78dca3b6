/*
 * Shows a title-less, custom-styled about dialog whose OK button dismisses it and dims through
 * UiUtils touch feedback. The constructor inflates the layout, wires the button and then fills up
 * to four text views once from a string-array resource. A non-empty stored custom text replaces
 * the last array entry, and that last entry also gets the device id and app version appended.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import app.util.AppHelper;
import app.util.UiUtils;

public class AboutDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Static, so it is read once when the class is initialised and shared by every instance.
	 */
	private static SharedPreferences preferences = AFVApplication.getPreferences();
	private Context context;

	public AboutDialog(Context context) {
		super(context, R.style.customDialog);

		this.context = context;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_sobre);

		Button btnOk = findViewById(R.id.dialog_sobre_ok);
		btnOk.setOnClickListener(this);
		btnOk.setOnTouchListener(this);

		// Texts are filled only here, so a later change to the stored custom text shows only in a
		// newly built dialog.
		populateTexts();
	}

	private void populateTexts() {
		TextView text1 = findViewById(R.id.text_SobreTexto1);
		TextView text2 = findViewById(R.id.text_SobreTexto2);
		TextView text3 = findViewById(R.id.text_SobreTexto3);
		TextView text4 = findViewById(R.id.text_SobreTexto4);

		try {
			PackageInfo info;
			PackageManager manager = context.getPackageManager();
			info = manager.getPackageInfo(context.getPackageName(), 0);
			// The prefix is added only when no "v" occurs anywhere in the name: "1.4.2" becomes
			// "v1.4.2", while "v1.4.2" is left as is.
			if (info.versionName.indexOf("v") < 0) {
				info.versionName = "v" + info.versionName;
			}
			String deviceInfo = "Endereço Mac:\n" + AppHelper.getDeviceId() + "\n" +
					"Versão do sistema: " + info.versionName;

			// The empty default means no override, so the resource text is kept.
			String customText = preferences.getString("1fbe831f6a936eacbf5f1b281411aed0", "");

			String[] textos = context.getResources().getStringArray(R.array.textos_sobre);

			// A stored custom text replaces the last default text
			if (!customText.isEmpty()) {
				textos[textos.length - 1] = customText;
			}

			for (int i = 0; i < textos.length; i++) {
				// With a four-entry array, index 3 gets its text plus two newlines and the device
				// block, and indexes 0 to 2 get their text unchanged.
				String value = (i == textos.length - 1) ? textos[i] + "\n\n" + deviceInfo : textos[i];

				switch (i) {
					case 0:
						text1.setText(value);
						break;
					case 1:
						text2.setText(value);
						break;
					case 2:
						text3.setText(value);
						break;
					case 3:
						text4.setText(value);
						break;
					// Array entries past the fourth have no text view and are skipped.
					default:
						break;
				}
			}
		} catch (Exception ex) {
			// Any failure stops the filling at that point, so the remaining text views keep their
			// layout defaults.
			Log.e("AFV-DialogSobre", "setData: " + ex.toString());
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_sobre_ok:
				dismiss();
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return UiUtils.applyAlphaFeedback(v, event);
	}

}
