/*
 * Runs data sync from a modal dialog that the user can close only through its own buttons. Receive
 * and send each build a SyncTask that shares this dialog's progress, message and button layouts
 * and its options adapter. Receive must pass checks for network, a pending-send flag and at least
 * one checked option before it runs. It may then go through an APK-install prompt or an update
 * check first. Send needs network, no running send and at least one finished order, and it skips
 * the update check. Close may open email and sales-point prompts, records the close time, notifies
 * the listener and rebuilds the home drawer.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.newm.afvconsorcio.R;
import adapter.SyncOptionsAdapter;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.DocumentoNotificacaoReceiver;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.app.NavigationActivity;
import app.ui.ToastUtils;
import app.store.AppDataStore;
import app.sync.PedidoSender;
import app.sync.SyncTask;
import app.util.AppHelper;
import app.util.ResultCallback;
import app.util.UiUtils;
import db.AppDatabase;
import br.newm.afvconsorcio.model.PedidoModel;

import java.io.File;
import java.util.Calendar;

public class SyncDialog extends Dialog implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Static and reassigned by every constructor, so all instances share the same preferences
	 * object.
	 */
	public static SharedPreferences preferences;
	private Context context;

	/**
	 * These three layouts are handed to every SyncTask. checkUpdatesThenRun also switches between
	 * buttons and progress itself.
	 */
	private LinearLayout layoutButtons;
	private LinearLayout layoutMessages;

	private LinearLayout layoutProgress;
	private final TextView progressText;
	private final ProgressBar progressBar;

	private SyncOptionsAdapter adapter;

	private DismissListener dismissListener;
	private HomeActivity homeActivity;

	/**
	 * Called only from the close-button path. Dismissing through back press or a finished task
	 * does not call it.
	 */
	public interface DismissListener {
		void onDismiss();
	}

	private void notifyDismissed() {
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	/**
	 * Every option is enabled or disabled, then the list is refreshed. This locks the options
	 * while the update check runs and unlocks them when an update is found.
	 */
	private void setAllChecked(boolean checked) {
		for (int i = 0; i < adapter.getCount(); i++) {
			adapter.getItem(i).setEnabled(checked);
		}

		adapter.notifyDataSetChanged();
	}

	public SyncDialog(Context context) {
		super(context, R.style.customDialog);
		this.context = context;
		preferences = AFVApplication.getPreferences();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(false);
		// Not cancelable, so Dialog's default onBackPressed leaves it open and only the overridden
		// steps below take effect.
		setCancelable(false);

		setContentView(R.layout.dialog_sincronizacao);

		layoutButtons = findViewById(R.id.dialog_sincronizacao_linear_botoes_acao);
		layoutMessages = findViewById(R.id.dialog_sincronizacao_linear_mensagens);

		layoutProgress = findViewById(R.id.dialog_sincronizacao_linear_progresso);
		progressText = layoutProgress.findViewById(R.id.dialog_sincronizacao_txt_progresso);
		progressBar = layoutProgress.findViewById(R.id.dialog_sincronizacao_progresso);

		ListView optionsList = findViewById(R.id.dialog_sincronizacao_list_options);

		Button btnReceber = findViewById(R.id.dialog_sincronizacao_btn_receber);
		Button btnEnviar = findViewById(R.id.dialog_sincronizacao_btn_enviar);
		Button btnFechar = findViewById(R.id.dialog_sincronizacao_btn_fechar);

		Button btnReset = findViewById(R.id.dialog_sincronizacao_btn_reset);


		// The current NavigationActivity instance must be a HomeActivity, or this cast throws.
		homeActivity = (HomeActivity) NavigationActivity.getInstance();

		btnReceber.setOnClickListener(this);
		btnEnviar.setOnClickListener(this);
		btnFechar.setOnClickListener(this);

		btnReceber.setOnTouchListener(this);
		btnEnviar.setOnTouchListener(this);
		btnFechar.setOnTouchListener(this);

		// Only receiving is allowed here; a previously downloaded APK is discarded
		if (preferences.getBoolean("d06f137dade37b7991eebb6f5f59fa11", true) ||
				preferences.getBoolean("866230210021225ee9a0ad70849a37db", false)) {
			btnEnviar.setVisibility(View.GONE);
			btnFechar.setVisibility(View.GONE);
			File file = new File(preferences.getString("58d3665f407399b4e759fbe286644b92", "") + "/APK/APPAFV.apk");
			if (file.exists()) {
				file.delete();
			}
		}

		adapter = new SyncOptionsAdapter(context);
		// The checked state of these items decides whether receive may run, through
		// hasCheckedItems.
		adapter.replaceAll(SyncTask.createSyncItems());
		optionsList.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		homeActivity.setupDrawerMenu();
		// A null configured email counts as empty and leads to the partner-email dialog.
		String email = AppDataStore.getConfiguracao().getEmail_conf() != null ? AppDataStore.getConfiguracao().getEmail_conf() : "";
		if(email.isEmpty()){
			new PartnerEmailDialog(context);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.dialog_sincronizacao_btn_receber:
				boolean canReceive = canReceive();
				// canReceive has already shown the reason as a toast, so nothing more is done
				// here.
				if (!canReceive) {
					break;
				}
				// Runs before the task exists, so it happens even when the task is never executed.
				PedidoModel.deletarAssinaturas();
				final SyncTask task = new SyncTask(getContext(), layoutProgress, layoutMessages, layoutButtons, adapter);
				task.setAction("receber");

				// With an APK ready, the DownloadReadyDialog result decides. False runs the task
				// at once without the update check, and true leaves it unrun.
				if (AppHelper.isApkReadyToInstall()) {
					new DownloadReadyDialog(getContext(), new ResultCallback<Boolean>() {
						@Override
						public void onResult(Boolean value) {
							if (!value) {
								task.execute();
							}
						}
					}).show();
				} else {
					checkUpdatesThenRun(task);
				}
				break;
			case R.id.dialog_sincronizacao_btn_enviar:
				boolean hasOrdersToSend = hasOrdersToSend();
				if (!hasOrdersToSend) {
					break;
				}
				SyncTask task2 = new SyncTask(getContext(), layoutProgress, layoutMessages, layoutButtons, adapter);
				task2.setAction("enviar");
				// Sending goes through runTaskInBackground, not checkUpdatesThenRun.
				runTaskInBackground(task2);
				break;
			case R.id.dialog_sincronizacao_btn_fechar:
				SyncDialog.this.dismiss();

				String email = AppDataStore.getConfiguracao().getEmail_conf() != null ? AppDataStore.getConfiguracao().getEmail_conf() : "";
				if(email.isEmpty()){
					new PartnerEmailDialog(context);
				}
				// A blank stored sales point opens the sales-point picker. Otherwise the document
				// notification receiver is scheduled.
				if (AppHelper.isBlank(preferences.getString("74aaea3b97c7cebe2a27762d100f6aec", ""))) {
					new SalesPointDialog(getContext(), false).show();
				} else {
					SyncDialog.this.dismiss();
					DocumentoNotificacaoReceiver notificacaoReceiver = new DocumentoNotificacaoReceiver();
					notificacaoReceiver.schedule();
				}
				// Stores the close time as epoch milliseconds.
				preferences.edit()
						.putLong("31ec5ec06273db4ccbf4b44db3a1b428", Calendar.getInstance().getTimeInMillis())
						.apply();
				notifyDismissed();
				homeActivity.setupDrawerMenu();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return UiUtils.applyAlphaFeedback(view, event);
	}

	/**
	 * The worker thread only posts execute back to the Handler's thread, which is the thread that
	 * called this method, so the task starts there and not on the worker.
	 */
	private void runTaskInBackground(final SyncTask syncTask) {
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.post(new Runnable() {
						@Override
						public void run() {
							syncTask.execute();
						}
					});
				} catch (Exception e) {
					Log.e("DialogSincronizacao", "", e);
				}
			}
		}).start();
	}

	/**
	 * Checks run in order: network, then PedidoSender.isSending, then one matching order row. Each
	 * failed check shows its own toast, except a null cursor, which returns false without a
	 * message. The cursor is closed in finally even after the early return.
	 */
	private boolean hasOrdersToSend() {
		if (AppHelper.hasNetwork()) {
			boolean sending = PedidoSender.isSending();
			if (!sending) {
				String table = "tb_pedido";
				String where = "status = ? OR status = ?";
				String[] whereArgs = {"Finalizado", "Aguardando boleto"};
				// Selecting only id_pedido is enough, because a single row with either status
				// makes the method return true.
				Cursor cursor = AppDatabase.getDatabase().query(table, new String[]{"id_pedido"}, where, whereArgs, null, null, null, null);
				try {
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							return true;
						} else {
							String msg = "Não existem vendas finalizadas ou aguardando boleto para serem enviadas";
							ToastUtils.showMessage(getContext(), msg);
							return false;
						}
					} else {
						return false;
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				String msg = "Aguarde, existem vendas em processo de geração e / ou envio";
				ToastUtils.showMessage(getContext(), msg);
				return false;
			}
		} else {
			String msg = "Conexão indisponível";
			ToastUtils.showMessage(getContext(), msg);
			return false;
		}
	}

	private boolean canReceive() {
		if (AppHelper.hasNetwork()) {
			// Unlike hasOrdersToSend, the busy state here comes from a stored preference flag and
			// not from PedidoSender.
			boolean sending = preferences.getBoolean("84a1a71e407f34abc11b0523df9332ff", false);
			if (!sending) {
				if (hasCheckedItems()) {
					return true;
				} else {
					ToastUtils.showMessage(getContext(), getContext().getResources().getString(R
							.string.mensagem_sincronizacao_nao_permitida));
					return false;
				}
			} else {
				String msg = "Aguarde, existem vendas em processo de envio";
				ToastUtils.showMessage(getContext(), msg);
				return false;
			}
		} else {
			String msg = "Conexão indisponível";
			ToastUtils.showMessage(getContext(), msg);
			return false;
		}
	}

	private boolean hasCheckedItems() {
		boolean checked = false;
		// Scans every item without stopping early. Any checked item gives true, and an empty
		// adapter gives false.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).isChecked()) {
				checked = true;
			}
		}
		return checked;
	}

	/**
	 * Swaps the buttons for the progress view and disables all options before checking for updates
	 * off the calling thread. Both outcomes are posted back through the Handler. With no update
	 * the task simply runs. With an update the buttons and options are restored and
	 * ConfirmUpdateDialog asks the user.
	 */
	private void checkUpdatesThenRun(final SyncTask syncTask) {
		progressText.setText("Verificando se há atualizações...");
		progressBar.setProgress(0);
		layoutButtons.setVisibility(View.GONE);
		layoutProgress.setVisibility(View.VISIBLE);

		setAllChecked(false);
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (AppHelper.isUpdateAvailable(context)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								layoutButtons.setVisibility(View.VISIBLE);
								layoutProgress.setVisibility(View.GONE);
								setAllChecked(true);
								new ConfirmUpdateDialog(context, new ResultCallback<Boolean>() {
									@Override
									public void onResult(Boolean value) {
										// Update declined: continue with the sync
										if (!value) {
											if (syncTask != null) {
												// Tasks whose action is "enviar" are not run from
												// this path. From onClick the action is always
												// "receber".
												if (!syncTask.getAction().equals("enviar")) {
													syncTask.execute();
												}
											}
										}
									}
								}).show();
							} catch (Exception e) {
								// An error while restoring the views or showing the dialog is
								// passed to buildErrorResponse.
								AppHelper.buildErrorResponse("Sincronizar-DialogAtualizar", e);
							}
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							syncTask.execute();
						}
					});
				}
			}
		}).start();
	}
}
