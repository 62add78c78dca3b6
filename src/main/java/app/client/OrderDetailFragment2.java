/*
 * Shows one sales order passed in under the key "pedido", with labels for the client and plan and
 * input fields for contact method, income proof, reservation, commission code and extra notes.
 * onCreateView loads the contact-method and income-proof options from local SQLite tables into two
 * spinners. It then builds an editable screen when the status is "Pendente" and a read-only screen
 * for any other status. One onClick handler serves all five buttons. Save and finish first copy
 * the field values into the order. Finish checks the data, stores the order and opens
 * showEmailDialog, which marks the order "Finalizado" and, when online, sends orders on a worker
 * thread and reports by notification and toast. The signature buttons push AssinaturaFragment with
 * the order. The order and the range values from applySignatureRange are shared by every method,
 * so onCreateView must run before any click.
 */
package app.client;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import org.apache.commons.lang3.StringUtils;

import br.newm.afvconsorcio.R;

import br.newm.afvconsorcio.app.NavigationActivity;
import br.newm.afvconsorcio.model.EmailPedido;
import br.newm.afvconsorcio.model.OpcaoBase;
import br.newm.afvconsorcio.model.PedidoModel;

import app.store.AppDataStore;
import app.util.AppHelper;
import app.util.AuthUtils;
import app.sync.AuthService;
import app.sync.Result;
import app.sync.WebService;
import app.sync.PedidoSender;
import app.sync.TokenRefresher;
import app.dialog2.CustomTabLauncher;
import app.ui.ToastUtils;
import db.AppDatabase;

import java.util.ArrayList;

/**
 * Implements both the click listener for its own buttons and the navigation back-handler hooks:
 * canPop, isFadeEnabled and onFragmentPopped.
 */
public class OrderDetailFragment2 extends BaseFragment implements View.OnClickListener, NavigationActivity.BackHandler {

    /**
     * Set in onCreateView from the fragment arguments or, failing that, from the saved-state
     * bundle. Every other method dereferences it without a null check.
     */
    private PedidoModel order;
    private Button saveButton, finishButton, resendButton, signClientButton, signPartnerButton;
    private EditText commissionCodeField, reserveCodeField, contactMethodField, incomeProofField, additionalInfoField;
    private Spinner contactMethodSpinner, incomeProofSpinner;
    /**
     * Role last sent to the signature screen, "Cliente" or "Parceiro". It is written to the saved
     * state under "assinatura".
     */
    private String signatureRole;
    /**
     * Filled by applySignatureRange and read again by the finish checks in onClick. With no range
     * stored, rangeStart and rangeEnd stay 0, and a userCode read from the "0" default falls
     * inside 0..0.
     */
    private int userCode, rangeStart = 0, rangeEnd = 0;
    /**
     * Raw preference text, expected as "start,end".
     */
    private String rangeText;

    /**
     * Reads the user code and the stored range from preferences and shows both signature buttons
     * only for a user inside the inclusive range, or when a second preference equals "2550".
     * Example: range "10,20" with user 20 gives VISIBLE, and user 21 gives GONE unless that
     * preference matches. When the range text is empty, the method still parses userCode but
     * leaves the buttons and the previous range untouched.
     */
    private void applySignatureRange() {
        // Integer.parseInt throws NumberFormatException if the stored code is not a plain integer.
        // The "0" default covers a missing key.
        userCode = Integer.parseInt(preferences.getString("74aaea3b97c7cebe2a27762d100f6aec", "0"));
        rangeText = preferences.getString("ea2dabbc06f16d7aa1866afc67ff74a8", "");
        if (!rangeText.isEmpty()) {
            // Only the first two comma-separated parts are used. A text without a comma makes
            // parts[1] throw ArrayIndexOutOfBoundsException.
            String[] parts = rangeText.split(",");
            rangeStart = Integer.parseInt(parts[0]);
            rangeEnd = Integer.parseInt(parts[1]);
            int visible = (userCode >= rangeStart && userCode <= rangeEnd)
                    || preferences.getString("18ae9c3acb3f14b9881961099173967d", "").equals("2550") ? View.VISIBLE : View.GONE;
            signClientButton.setVisibility(visible);
            signPartnerButton.setVisibility(visible);
        }
    }

    /**
     * Posts the sales report as notification id 1 on channel "1". The expanded text is the error
     * list joined with newlines, or mainMessage when the list is empty. The summary, ticker and
     * subtext always carry mainMessage. Example: errors ["A", "B"] expand to "A\nB" under the
     * summary mainMessage.
     */
    private void sendSalesNotification(ArrayList<String> errors, String mainMessage) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "default");
        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle("Envio de vendas");
        style.bigText(errors.size() < 1 ? mainMessage : StringUtils.join(errors, "\n"));
        style.setSummaryText(mainMessage);
        // Builds an android.resource URI to the raw sound bundled with this app's package. It is
        // used both on the builder and on the channel.
        Uri sound = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.som_notificacao);
        builder.setAutoCancel(true).setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.icon_afv_notification)
                .setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), R.drawable.icon_afv))
                .setTicker(mainMessage)
                .setSubText(mainMessage)
                .setContentTitle("Envio de vendas")
                .setStyle(style)
                .setSound(sound)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE | NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(5)
                .setChannelId("1");
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel needs API 26 or later. On Android 8 and above, the sound of a
        // channel is fixed once the channel exists, so later calls with id "1" cannot change it.
        NotificationChannel notificationChannel = new NotificationChannel("1", "Name", NotificationManager.IMPORTANCE_DEFAULT);
        if (sound != null) {
            // setDefaults replaces the earlier flags, so only vibration stays a default and the
            // sound comes from the explicit URI.
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            notificationChannel.setSound(sound, audioAttributes);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.createNotificationChannel(notificationChannel);
        // Cancelling id 1 first means each report replaces the previous one instead of stacking.
        notificationManager.cancel(1);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Loads the check icon and scales it so its width equals the icon_size_default dimension in
     * pixels, keeping the aspect ratio. Example: a 48x36 icon with a 24 px default gives a factor
     * of 0.5 and bounds of 24x18. Explicit bounds are required because the caller uses
     * setCompoundDrawables, which does not size the drawable itself.
     */
    private Drawable scaleIconForButton(Button button) {
        Drawable icon = ContextCompat.getDrawable(appContext, R.drawable.icon_ok);
        int defaultIconSize = appContext.getResources().getDimensionPixelSize(R.dimen.icon_size_default);
        float scaleFactor = (float) defaultIconSize / icon.getIntrinsicWidth();
        int scaledWidth = (int) (icon.getIntrinsicWidth() * scaleFactor);
        int scaledHeight = (int) (icon.getIntrinsicHeight() * scaleFactor);
        icon.setBounds(0, 0, scaledWidth, scaledHeight);
        // A negative padding equal to the icon width lets the icon and label overlap by that width
        // instead of the icon pushing the text aside.
        button.setCompoundDrawablePadding(-scaledWidth);
        return icon;
    }

    /**
     * Puts the check icon on the right of each signature button only while the order is "Pendente"
     * and that signature exists. Otherwise it passes null, which removes any icon set earlier. It
     * runs at the end of onCreateView and again whenever a fragment above this one is popped.
     */
    private void refreshButtonIcons() {
        Drawable clientIcon = null;
        if (order.getStatus().equals("Pendente") && order.getAssinatura() != null)
            clientIcon = scaleIconForButton(signClientButton);
        signClientButton.setCompoundDrawables(null, null, clientIcon, null);
        Drawable partnerIcon = null;
        if (order.getStatus().equals("Pendente") && order.getAssinaturaParceiro() != null)
            partnerIcon = scaleIconForButton(signPartnerButton);
        signPartnerButton.setCompoundDrawables(null, null, partnerIcon, null);
    }

    @Override
    public boolean canPop() {
        // Back navigation is never blocked by this screen.
        return true;
    }

    @Override
    public boolean isFadeEnabled() {
        return false;
    }

    @Override
    public void onFragmentPopped(Fragment fragment) {
        // Re-evaluates the signature check icons from the current order after a fragment above
        // this one, such as the signature screen, is removed.
        refreshButtonIcons();
    }

    /**
     * Opened after a successful finish. The email field is prefilled with the addresses stored for
     * this order, and the dialog shows the client's first email and the configured partner email.
     * The partner row is hidden in seller mode. OK accepts an empty field or a comma-separated
     * list in which every trimmed entry is valid. It then stores the list, marks the order
     * "Finalizado" and, when online, sends on a worker thread. In both the online and offline
     * cases it returns to SalesFragment.
     */
    @SuppressLint("SetTextI18n")
    public void showEmailDialog() {

        final Dialog mDialog = new Dialog(appContext, R.style.customDialog);
        mDialog.setContentView(R.layout.dialog_email);

        Button btnOk = mDialog.findViewById(R.id.dialog_email_btn_ok);
        Button btnNao = mDialog.findViewById(R.id.dialog_email_btn_nao);

        btnNao.setText("FECHAR");
        btnNao.setVisibility(View.VISIBLE);

        final EditText edtEmails = mDialog.findViewById(R.id.dialog_email_edt_emails);
        edtEmails.setText(EmailPedido.getEmailsPedidos(this.order.getId_pedido()));

        TextView txtClienteEmail = mDialog.findViewById(R.id.dialog_email_txt_cliente_email_cli);
        // get(0) requires the client to have at least one email. An empty list throws
        // IndexOutOfBoundsException here and again in the OK handler.
        txtClienteEmail.setText(this.order.getCliente().getEmails().get(0).toString());

        // A null configured email becomes "" so the text view and the later equality test work.
        final String emailConf = AppDataStore.getConfiguracao().getEmail_conf() != null ? AppDataStore.getConfiguracao().getEmail_conf() : "";
        TextView txtParceiroEmail = mDialog.findViewById(R.id.dialog_email_txt_parceiro_email_par);
        txtParceiroEmail.setText(emailConf);

        if (AppHelper.isSellerMode()) {
            LinearLayout ln_parceiro_email = mDialog.findViewById(R.id.ln_dialog_email_parceiro);
            ln_parceiro_email.setVisibility(View.GONE);
        }

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String emails = edtEmails.getText().toString();
                boolean emailsValidos = true;
                if (!emails.isEmpty()) {
                    for (String email : emails.split(",")) {
                        if (!AppHelper.isValidEmail(email.trim())) {
                            emailsValidos = false;
                            break;
                        }
                    }

                }
                if (emailsValidos) {
                    // The client's first email must differ from the partner email. When they
                    // match, the dialog stays open with a toast and nothing is saved.
                    if (OrderDetailFragment2.this.order.getCliente().getEmails().get(0).toString()
                            .equals(emailConf)) {
                        ToastUtils.show(appContext, "O e-mail do cliente não pode ser igual ao e-mail do parceiro");
                    } else {
                        mDialog.dismiss();

                        EmailPedido.inserirEmailPedido(OrderDetailFragment2.this.order.getId_pedido(), emails);

                        // The status change happens before the connectivity check, so the order is
                        // finished locally even when no network is available and nothing is sent.
                        OrderDetailFragment2.this.order.mudarStatus("Finalizado", "");

                        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                        if (activeNetwork != null && activeNetwork.isConnected()) {

                            ToastUtils.show(appContext, "Enviando vendas...");
                            // Network work runs off the main thread. Every toast and the custom
                            // tab are posted back through handler, while the notification is
                            // posted directly from this thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    WebService.runIfFree(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Login runs first, but its result is only checked
                                            // after the token refresh. A failed refresh outside
                                            // direct mode opens the authorization page in a custom
                                            // tab and returns without any sales report.
                                            Result login = AuthService.loginWithPrefs(false);
                                            if (!TokenRefresher.refreshToken(false).isSuccess() && !AppHelper.isDirectMode()) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        new CustomTabLauncher(appContext, AuthUtils.getAuthorizationUrl(), true);
                                                    }
                                                });
                                                return;
                                            }
                                            if (login.isSuccess()) {
                                                // The zero second argument is passed as an order id,
                                                // in contrast to the resend path, which passes this
                                                // order's id.
                                                final ArrayList<Result> result = PedidoSender.sendPedidosSilently(false, 0);

                                                boolean aguardandoSegundaCota = false;
                                                boolean erroEnviarEmail = false;
                                                ArrayList<String> errors = new ArrayList<String>();

                                                // Results flagged "aguardando_segunda_cota" are
                                                // neither errors nor email failures. For the others,
                                                // a failure adds its message to errors. Any result
                                                // that does not reach continue, whether failed or
                                                // flagged "erro_email", ends up setting
                                                // erroEnviarEmail, so only a plain success leaves it
                                                // unchanged.
                                                for (Result retorno : result) {
                                                    if (retorno.extras.containsKey("aguardando_segunda_cota"))
                                                        aguardandoSegundaCota = true;
                                                    else {
                                                        if (!retorno.isSuccess()) errors.add(retorno.getMessage());
                                                        else if (retorno.extras.containsKey("erro_email")) erroEnviarEmail = true;
                                                        else continue;
                                                        erroEnviarEmail = true;
                                                    }
                                                }


                                                // Sent count is every result minus the failures, so
                                                // second-quota results count as sent. Example: three
                                                // results with one failure give 2.
                                                int enviados = result.size() - errors.size();

                                                // The plural "s" is used for every count except 1,
                                                // including 0.
                                                String plural1 = enviados == 1 ? ""
                                                        : "s";
                                                String plural2 = errors.size() == 1 ? ""
                                                        : "s";

                                                String msg;
                                                // The short second-quota message applies only when a
                                                // result asked for the second quota and exactly one
                                                // order counts as sent.
                                                if (aguardandoSegundaCota && enviados == 1)
                                                    msg = "Primeira venda enviada com sucesso, aguardando segunda cota";
                                                else {
                                                    // Collects the text after the first colon of every
                                                    // non-empty result message, successes included. Each
                                                    // such message is expected to contain a colon,
                                                    // because sp[1] is read unconditionally.
                                                    StringBuilder errorBuilder = new StringBuilder();
                                                    for (int i = 0; i < result.size(); i++) {
                                                        if (!result.get(i).getMessage().equals("")) {
                                                            String[] sp = result.get(i).getMessage().split(":", 2);
                                                            if (i == 0) errorBuilder.append(sp[1]);
                                                            else errorBuilder.append(", ").append(sp[1]);
                                                        }
                                                    }
                                                    // Example: results [failure "E1:falha", success "",
                                                    // success ""] give enviados 2, one error and reasons
                                                    // "falha", so msg is "2 vendas enviadas com 1 erro!
                                                    // Motivo: falha". The email notice is dropped
                                                    // because the failure set erroEnviarEmail.
                                                    String report = errors.size() < 1 ? "sucesso!" : errors.size() + " erro" + plural2 + "! Motivo" + plural2 + ": " + errorBuilder;
                                                    String emailMsg = erroEnviarEmail ? "" : "\nOs e-mails serão encaminhados";
                                                    msg = enviados + " venda" + plural1 + " enviada" + plural1 + " com " + report + emailMsg;
                                                }
                                                // Copied into a final local so the posted Runnable
                                                // can capture it.
                                                String finalMsg = msg;
                                                sendSalesNotification(errors, finalMsg);
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        ToastUtils.show(appContext, finalMsg);
                                                    }
                                                });

                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtils.show(appContext, login.getMessage());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }).start();
                        }
                        // Runs right after the worker thread is started, so sending continues
                        // after this fragment is replaced. The worker then touches only
                        // appContext, handler and the order object, not this fragment's views.
                        NavigationActivity.replaceFragment(new SalesFragment());

                    }
                } else {
                    ToastUtils.show(appContext, "Digite apenas e-mails válidos");
                }
            }
        });

        btnNao.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }

    /**
     * Dispatches on which button was clicked, and the order of the branches matters. The partner
     * signature button opens the signature screen at once only for a bank-slip reissue order.
     * Otherwise it falls into the save/finish branch, which first copies the field values into the
     * order and then opens the same screen in its final else.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {

        Bundle bundle;

        if (v == signClientButton) {

            bundle = new Bundle();
            // AssinaturaFragment receives the order under "pedido" and the role under
            // "assinatura", the same keys this fragment saves in onSaveInstanceState.
            bundle.putParcelable("pedido", order);
            signatureRole = "Cliente";
            bundle.putString("assinatura", signatureRole);

            NavigationActivity.addFragmentWithArgs(new AssinaturaFragment(), bundle);

        } else if (v == signPartnerButton && order.isReemissao_boleto()) {

            bundle = new Bundle();
            bundle.putParcelable("pedido", order);
            signatureRole = "Parceiro";
            bundle.putString("assinatura", signatureRole);

            NavigationActivity.addFragmentWithArgs(new AssinaturaFragment(), bundle);

        } else if (v == saveButton || v == finishButton || v == signPartnerButton) {

            // An empty field stores 0. Text that is not a plain int, including values beyond int
            // range, makes Integer.parseInt throw. The commission field shows a zero-padded value,
            // so "000123" is stored as 123.
            order.setId_reserva(reserveCodeField.length() > 0 ? Integer.parseInt(reserveCodeField.getText().toString()) : 0);
            order.setCodigo_comissionado(commissionCodeField.length() > 0 ? Integer.parseInt(commissionCodeField.getText().toString()) : 0);

            // Filled only while the order's contact-method text is empty. A selected option with
            // an id above zero supplies its name, and any other id takes the free text typed into
            // the field.
            if (order.getForma_contato().equals("")) {
                OpcaoBase formaContato = (OpcaoBase) contactMethodSpinner.getSelectedItem();
                order.setId_forma_contato(formaContato.getId());
                order.setForma_contato(formaContato.getId() > 0 ? formaContato.getNome() : contactMethodField.getText().toString());
            }
            // Same rule as the contact method, applied to the income-proof spinner and its
            // free-text field.
            if (order.getComprovante_renda().equals("")) {
                OpcaoBase comprovanteRenda = (OpcaoBase) incomeProofSpinner.getSelectedItem();
                order.setId_comprovante_renda(comprovanteRenda.getId());
                order.setComprovante_renda(comprovanteRenda.getId() > 0 ? comprovanteRenda.getNome() : incomeProofField.getText().toString());
            }

            order.setInformacoes_adicionais(additionalInfoField.getText().toString());

            // The save path replaces the screen and persists the order with inserir, but runs none
            // of the finish checks.
            if (v == saveButton) {
                NavigationActivity.replaceFragment(new SalesFragment());
                order.inserir();
            } else if (v == finishButton) {
                // Checks run in order and stop at the first failure, which shows a toast and keeps
                // the order pending. Example: with reservations allowed and the field holding "0",
                // the message reads "Especifique um número de reserva maior que zero para
                // finalizar a venda".
                if (order.getForma_contato().trim().isEmpty())
                    ToastUtils.show(appContext, "Especifique uma forma de contato para finalizar a venda");
                else if (order.getComprovante_renda().trim().isEmpty())
                    ToastUtils.show(appContext, "Especifique um comprovante de renda para finalizar a venda");
                else if (order.getPermite_reserva() && (reserveCodeField.length() == 0 || Integer.parseInt(reserveCodeField.getText().toString()) == 0))
                    ToastUtils.show(appContext, "Especifique um número de reserva " + (reserveCodeField.length() != 0 ? "maior que zero" : "") + " para finalizar a venda");
                else if (order.getAssinatura() == null && ((userCode >= rangeStart && userCode <= rangeEnd) || preferences.getString("18ae9c3acb3f14b9881961099173967d", "").equals("2550")))
                    ToastUtils.show(appContext, "Realize a assinatura do cliente para finalizar a venda");
                else if (order.getAssinaturaParceiro() == null && ((userCode >= rangeStart && userCode <= rangeEnd) || preferences.getString("18ae9c3acb3f14b9881961099173967d", "").equals("2550")))
                    ToastUtils.show(appContext, "Realize a assinatura do parceiro para finalizar a venda");
                else {
                    // The order is stored before the dialog opens, so cancelling the dialog with
                    // FECHAR leaves it saved but still "Pendente".
                    order.inserir();
                    showEmailDialog();
                }
            } else { // CASE 'signPartnerButton'

                // Reached only by the partner signature button on an order that is not a bank-slip
                // reissue, after the field values above have been written into the order.
                bundle = new Bundle();
                bundle.putParcelable("pedido", order);
                signatureRole = "Parceiro";
                bundle.putString("assinatura", signatureRole);

                NavigationActivity.addFragmentWithArgs(new AssinaturaFragment(), bundle);
            }
        } else if (v == resendButton) {
            // Resend dialog with the same layout as showEmailDialog. It does not compare the
            // client and partner emails and does not change the status before the network check.
            // When offline it keeps the user here with an error toast. In this dialog the partner
            // row is hidden in direct mode.
            final Dialog mDialog = new Dialog(appContext, R.style.customDialog);
            mDialog.setContentView(R.layout.dialog_email);

            Button btnOk = mDialog.findViewById(R.id.dialog_email_btn_ok);
            Button btnNao = mDialog.findViewById(R.id.dialog_email_btn_nao);

            btnNao.setText("FECHAR");
            btnNao.setVisibility(View.VISIBLE);

            final EditText edtEmails = mDialog.findViewById(R.id.dialog_email_edt_emails);
            edtEmails.setText(EmailPedido.getEmailsPedidos(OrderDetailFragment2.this.order.getId_pedido()));

            TextView txtClienteEmail = mDialog.findViewById(R.id.dialog_email_txt_cliente_email_cli);
            txtClienteEmail.setText(OrderDetailFragment2.this.order.getCliente().getEmails().get(0).toString());

            final String emailConf = AppDataStore.getConfiguracao().getEmail_conf() != null ? AppDataStore.getConfiguracao().getEmail_conf() : "";
            TextView txtParceiroEmail = mDialog.findViewById(R.id.dialog_email_txt_parceiro_email_par);
            txtParceiroEmail.setText(emailConf);

            if (AppHelper.isDirectMode()) {
                LinearLayout ln_parceiro_email = mDialog.findViewById(R.id.ln_dialog_email_parceiro);
                ln_parceiro_email.setVisibility(View.GONE);
            }

            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String emails = edtEmails.getText().toString();
                    boolean emailsValidos = true;
                    if (!emails.isEmpty()) {
                        for (String email : emails.split(",")) {
                            if (!AppHelper.isValidEmail(email.trim())) {
                                emailsValidos = false;
                                break;
                            }
                        }

                    }
                    // The email list is stored before the connectivity check, so it is kept even
                    // when nothing can be sent.
                    if (emailsValidos) {
                        mDialog.dismiss();

                        EmailPedido.inserirEmailPedido(OrderDetailFragment2.this.order.getId_pedido(), emails);

                        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            // Only a bank-slip reissue leaves this screen at once. A plain email
                            // resend stays here while the worker runs.
                            if (OrderDetailFragment2.this.order.isReemissao_boleto()) {
                                ToastUtils.show(appContext, "Reemitindo boleto...");
                                NavigationActivity.replaceFragment(new SalesFragment());
                            }

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    WebService.runIfFree(new Runnable() {
                                        @Override
                                        public void run() {

                                            Result login = AuthService.loginWithPrefs(false);
                                            // Same login and refresh gate as the finish path. A
                                            // failed refresh outside direct mode opens the
                                            // authorization page and sends nothing.
                                            if (!TokenRefresher.refreshToken(false).isSuccess() && !AppHelper.isDirectMode()) {
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        new CustomTabLauncher(appContext, AuthUtils.getAuthorizationUrl(), true);
                                                    }
                                                });
                                                return;
                                            }
                                            if (login.isSuccess()) {
                                                if (OrderDetailFragment2.this.order.isReemissao_boleto()) {
                                                    String msg = "Reemissão do boleto efetuada";
                                                    // The reissue is marked "Finalizado" on the worker
                                                    // thread just before only this order's id is sent.
                                                    OrderDetailFragment2.this.order.mudarStatus("Finalizado", "");

                                                    final ArrayList<Result> result = PedidoSender.sendPedidosSilently(false, OrderDetailFragment2.this.order.getId_pedido());

                                                    ArrayList<String> errors = new ArrayList<String>();
                                                    for (Result retorno : result) {
                                                        if (!retorno.isSuccess()) errors.add(retorno.getMessage());
                                                    }
                                                    // Example: no failures give "Reemissão do boleto
                                                    // efetuada com sucesso!". Any failure leaves the
                                                    // text without the suffix, and the notification body
                                                    // lists the failure messages.
                                                    msg = msg + (errors.size() <= 0 ? " com sucesso!" : "");
                                                    String finalMsg = msg;
                                                    sendSalesNotification(errors, finalMsg);
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            ToastUtils.show(appContext, finalMsg);
                                                        }
                                                    });
                                                } else {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ToastUtils.show(appContext, "Os e-mails serão encaminhados em instantes");
                                                        }
                                                    });
                                                    // For an email-only resend the toast is posted
                                                    // first, and this call passes true and this order's
                                                    // id.
                                                    PedidoSender.sendPedidosSilently(true, OrderDetailFragment2.this.order.getId_pedido());
                                                }
                                            } else {
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ToastUtils.show(appContext, login.getMessage());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            // The offline message depends on whether the order is a bank-slip
                            // reissue.
                            String errorMessage = OrderDetailFragment2.this.order.isReemissao_boleto() ?
                                    "Sem conexão com a internet, impossível reemitir o boleto"
                                    : "Sem conexão com a internet, impossível enviar os e-mails";
                            ToastUtils.show(appContext, errorMessage);
                        }
                    } else
                        ToastUtils.show(appContext, "Digite apenas e-mails válidos");


                }
            });

            btnNao.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mDialog.dismiss();
                }
            });

            mDialog.show();
        }
    }

    /**
     * Builds the screen for the current order. The layout is inflated with no parent, the activity
     * is locked to portrait and the action bar is titled. The arguments or the saved state must
     * carry "pedido", because the order is dereferenced right after the views are found.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle arg2) {
        View v = inflater.inflate(R.layout.fragment_detalhe_pedido2, null);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle("Detalhes da Venda");
            getActivity().getActionBar().show();
        }

        // Arguments take priority. The saved-state bundle written by onSaveInstanceState is used
        // only when the fragment has none.
        if (getArguments() != null) {
            final Bundle args = getArguments();
            order = args.getParcelable("pedido");
        } else if (arg2 != null) {
            order = arg2.getParcelable("pedido");
        }

        TextView txtCliente = v.findViewById(R.id.txv_detalhe_pedido2_cliente);
        TextView txtProduto = v.findViewById(R.id.txv_detalhe_pedido2_produto);
        TextView txtCodigo = v.findViewById(R.id.txv_detalhe_pedido2_codigo);
        TextView txtMarca = v.findViewById(R.id.txv_detalhe_pedido2_marca);
        TextView txtMarcaLabel = v.findViewById(R.id.lbl_detalhe_pedido2_marca);
        TextView txtlblContrato = v.findViewById(R.id.lbl_contrato);
        TextView txtContrato = v.findViewById(R.id.txv_detalhe_pedido2_contrato);
        TextView txtPart = v.findViewById(R.id.txv_detalhe_pedido2_participantes);
        TextView txtPrazo = v.findViewById(R.id.txv_detalhe_pedido2_prazo_grupo);
        TextView txtPrazoPc = v.findViewById(R.id.txv_detalhe_pedido2_prazo_cota);

        LinearLayout ln_input_area = v.findViewById(R.id.ln_input_area);

        contactMethodSpinner = v.findViewById(R.id.spn_forma_contato);
        contactMethodField = v.findViewById(R.id.edt_forma_contato);
        TextView lbl_forma_contato = v.findViewById(R.id.lbl_forma_contato);
        TextView txtFormContato = v.findViewById(R.id.txv_forma_contato);
        LinearLayout ln_forma_contato = v.findViewById(R.id.ln_forma_contato);

        incomeProofSpinner = v.findViewById(R.id.spn_comprovante_renda);
        incomeProofField = v.findViewById(R.id.edt_comprovante_renda);
        TextView lbl_comprovante_renda = v.findViewById(R.id.lbl_comprovante_renda);
        TextView txtComprRenda = v.findViewById(R.id.txv_comprovante_renda);
        LinearLayout ln_comprovante_renda = v.findViewById(R.id.ln_comprovante_renda);

        commissionCodeField = v.findViewById(R.id.edt_codigo_comissionado);
        TextView lbl_codigo_comissionado = v.findViewById(R.id.lbl_codigo_comissionado);
        LinearLayout ln_codigo_comissionado = v.findViewById(R.id.ln_codigo_comissionado);

        reserveCodeField = v.findViewById(R.id.edt_codigo_reserva);
        TextView lbl_codigo_reserva = v.findViewById(R.id.lbl_codigo_reserva);
        LinearLayout ln_codigo_reserva = v.findViewById(R.id.ln_codigo_reserva);

        additionalInfoField = v.findViewById(R.id.edt_informacoes_adicionais);
        TextView lbl_informacoes_adicionais = v.findViewById(R.id.lbl_informacoes_adicionais);
        TextView txtInformacoesAdicionais = v.findViewById(R.id.txv_informacoes_adicionais);
        LinearLayout ln_informacoes_adicionais = v.findViewById(R.id.ln_informacoes_adicionais);

        signClientButton = v.findViewById(R.id.btn_assinar);
        signPartnerButton = v.findViewById(R.id.btn_assinar_atestado);
        saveButton = v.findViewById(R.id.btn_salvar);
        finishButton = v.findViewById(R.id.btn_finalizar);
        resendButton = v.findViewById(R.id.btn_reenvio);

        saveButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        signClientButton.setOnClickListener(this);
        signPartnerButton.setOnClickListener(this);

        // Decides both the displayed client name (person name or company name) and the PF or PJ
        // filter for the income-proof options.
        boolean pf = order.getCliente().getTipo_pessoa().equals("fisica");

        if (AppHelper.isSellerMode()) {
            signClientButton.setText("Ass. Cliente");
            signPartnerButton.setText("Ass. Vendedor");
        }

        // The resend button appears for sent orders and for bank-slip reissues, and a reissue also
        // gets its own label and the signature range applied here.
        if (order.getStatus().equals("Enviado") || order.isReemissao_boleto()) {
            resendButton.setVisibility(View.VISIBLE);
            if (order.isReemissao_boleto()) {
                resendButton.setText("Reemissão de Boleto");
                applySignatureRange();
            }
        } else
            resendButton.setVisibility(View.GONE);

        SQLiteDatabase db = AppDatabase.getDatabase();

        // Sentinel option with id -1, appended last in both spinners. Selecting it shows the
        // free-text field, and an order whose text has no matching id is preselected onto it.
        final OpcaoBase outroOpt = new OpcaoBase() {{ setId(-1); setNome("OUTRO..."); }};
        // Placeholder placed first in both option lists, ahead of the database rows.
        OpcaoBase selecione = new OpcaoBase.OpcaoSelecione();

        ArrayList<OpcaoBase> formaContatos = new ArrayList<OpcaoBase>();
        Cursor formaContatoCursor;
        formaContatos.add(selecione);

        // Options keep the table's id order, between the placeholder and the "OUTRO..." entry.
        formaContatoCursor = db.rawQuery("SELECT id_forma_contato, descricao" +
                " FROM tb_forma_contato ORDER BY id_forma_contato", null);

        if (formaContatoCursor != null) {
            while (formaContatoCursor.moveToNext()) {
                OpcaoBase base = new OpcaoBase();
                base.setId(formaContatoCursor.getInt(formaContatoCursor.getColumnIndex("id_forma_contato")));
                base.setNome(formaContatoCursor.getString(formaContatoCursor.getColumnIndex("descricao")));
                formaContatos.add(base);
            }
            formaContatoCursor.close();
        }

        formaContatos.add(outroOpt);
        AppHelper.createSpinnerAdapter(formaContatos, contactMethodSpinner);

        // An order with free text but no positive id is shown on "OUTRO..." with its text field
        // visible. Example: id 0 with text "Telefone" selects id -1.
        int id_forma_contato = order.getId_forma_contato();
        if (id_forma_contato <= 0 && !order.getForma_contato().isEmpty()) {
            id_forma_contato = -1;
            contactMethodField.setVisibility(View.VISIBLE);
        }

        contactMethodSpinner.setSelection(AppHelper.indexOfId(formaContatos, id_forma_contato));

        // The contract label and value are always hidden, even though the value is filled further
        // down.
        txtlblContrato.setVisibility(View.GONE);
        txtContrato.setVisibility(View.GONE);

        if (AppHelper.isSellerMode()) {
            ln_codigo_comissionado.setVisibility(View.GONE);
        }

        if (!order.getPermite_reserva())
            ln_codigo_reserva.setVisibility(View.GONE);

        Cursor comprRendaCursor;
        int id_comprovante_renda;

        ArrayList<OpcaoBase> comprRendas = new ArrayList<OpcaoBase>();
        comprRendas.add(selecione);

        // Income-proof options are filtered by person type using a bound parameter.
        comprRendaCursor = db.rawQuery("SELECT id_comprovante_renda, descricao FROM tb_comprovante_renda" +
                " WHERE tipo_pessoa = ? ORDER BY id_comprovante_renda", new String[]{pf ? "PF" : "PJ"});

        if (comprRendaCursor != null) {
            while (comprRendaCursor.moveToNext()) {
                OpcaoBase base = new OpcaoBase();
                base.setId(comprRendaCursor.getInt(comprRendaCursor.getColumnIndex("id_comprovante_renda")));
                base.setNome(comprRendaCursor.getString(comprRendaCursor.getColumnIndex("descricao")));
                comprRendas.add(base);
            }
            comprRendaCursor.close();
        }

        comprRendas.add(outroOpt);
        AppHelper.createSpinnerAdapter(comprRendas, incomeProofSpinner);

        id_comprovante_renda = order.getId_comprovante_renda();
        if (id_comprovante_renda <= 0 && !order.getComprovante_renda().isEmpty()) {
            id_comprovante_renda = -1;
            incomeProofField.setVisibility(View.VISIBLE);
        }

        incomeProofSpinner.setSelection(AppHelper.indexOfId(comprRendas, id_comprovante_renda));

        // Any status other than "Pendente" gets a read-only view: inputs and actions are hidden or
        // disabled, labels are right-aligned and the stored values appear in text views.
        if (!order.getStatus().equals("Pendente")) {
            finishButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);

            commissionCodeField.setEnabled(false);
            commissionCodeField.setBackgroundResource(R.drawable.background_transparent);

            reserveCodeField.setEnabled(false);
            reserveCodeField.setBackgroundResource(R.drawable.background_transparent);

            contactMethodSpinner.setVisibility(View.GONE);
            incomeProofSpinner.setVisibility(View.GONE);
            contactMethodField.setVisibility(View.GONE);
            additionalInfoField.setVisibility(View.GONE);

            ln_codigo_reserva.setVisibility(View.GONE);
            ln_informacoes_adicionais.setVisibility(View.GONE);

            lbl_codigo_reserva.setGravity(Gravity.RIGHT);
            lbl_codigo_comissionado.setGravity(Gravity.RIGHT);
            lbl_forma_contato.setGravity(Gravity.RIGHT);
            lbl_comprovante_renda.setGravity(Gravity.RIGHT);
            lbl_informacoes_adicionais.setGravity(Gravity.RIGHT);

            // The range is applied before the check below, so missing signatures or another status
            // still hide both buttons afterwards.
            applySignatureRange();

            // Signature buttons stay usable for viewing only on finished, sent or reissue orders
            // that already have both signatures. In that case they are relabelled by mode.
            if ((order.getStatus().equals("Finalizado") || order.getStatus().equals("Enviado") || order.isReemissao_boleto())
                    && order.getAssinatura() != null && order.getAssinaturaParceiro() != null) {
                String text = AppHelper.isSellerMode() ? "Ass. Cliente" : "Assinatura";
                signClientButton.setText(text);
                text = AppHelper.isSellerMode() ? "Ass. Vendedor" : "ASSINAR ATESTADO";
                signPartnerButton.setText(text);
            } else {
                signClientButton.setVisibility(View.GONE);
                signPartnerButton.setVisibility(View.GONE);
            }

            // Free text stored on the order takes precedence over the id lookup.
            String formaContato;
            if (order.getForma_contato().isEmpty()) {
                // The name is looked up by id among the database rows. An id with no matching
                // row leaves the text empty.
                formaContato = "";
                for (OpcaoBase opcao : formaContatos)
                    if (opcao.getId() > 0 && opcao.getId() == order.getId_forma_contato()) {
                        formaContato = opcao.getNome();
                        break;
                    }
            } else {
                formaContato = order.getForma_contato();
            }
            txtFormContato.setText(formaContato);

            // Here the order of precedence is reversed. The stored text is shown first and then
            // replaced by the database name when the id matches a row above zero. Example: id 3
            // matching row "X" shows "X" even if the order text differs.
            txtComprRenda.setText(order.getComprovante_renda());
            for (OpcaoBase comprRenda : comprRendas)
                if (comprRenda.getId() > 0 && comprRenda.getId() == order.getId_comprovante_renda()) {
                    txtComprRenda.setText(comprRenda.getNome());
                    break;
                }
            txtInformacoesAdicionais.setText(order.getInformacoes_adicionais());

        } else {
            // The listeners clear and refill the text fields on every selection. They are
            // registered in a posted Runnable, which runs after this method has set the initial
            // selections and filled the fields below.
            new Handler().post(new Runnable() {
                public void run() {
                    contactMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            OpcaoBase formaContatoOpt = (OpcaoBase) parent.getSelectedItem();
                            contactMethodField.setText("");
                            // Ids of zero or above hide the free-text field, and only ids above
                            // zero copy the option name into it. The field is cleared first in
                            // every case, so switching to "OUTRO..." starts empty.
                            if (formaContatoOpt.getId() >= 0) {
                                contactMethodField.setVisibility(View.GONE);
                                if (formaContatoOpt.getId() > 0) {
                                    contactMethodField.setText(formaContatoOpt.getNome());
                                }
                            } else {
                                contactMethodField.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // Mirrors the contact-method listener for the income-proof spinner and its
                    // free-text field.
                    incomeProofSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                            OpcaoBase comprovanteOpt = (OpcaoBase) parent.getSelectedItem();
                            incomeProofField.setText("");
                            if (comprovanteOpt.getId() >= 0) {
                                incomeProofField.setVisibility(View.GONE);
                                if (comprovanteOpt.getId() > 0) {
                                    incomeProofField.setText(comprovanteOpt.getNome());
                                }
                            } else {
                                incomeProofField.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });
            // Prefills the editable fields with the stored text before the posted listeners are
            // attached.
            contactMethodField.setText(order.getForma_contato());
            incomeProofField.setText(order.getComprovante_renda());
            additionalInfoField.setText(order.getInformacoes_adicionais());

            applySignatureRange();
        }

        // Person type picks between the client's name and company name. A null becomes empty text.
        txtCliente.setText(AppHelper.nullToEmpty(pf ? order.getCliente().getNome() : order.getCliente().getRazao_social()));
        txtProduto.setText(AppHelper.nullToEmpty(order.getPlano().getNome()));
        txtCodigo.setText(AppHelper.nullToEmpty(order.getCodigo_produto()));
        txtMarca.setText(AppHelper.nullToEmpty(order.getMarca()));
        // The brand row is hidden when the order has no brand.
        if (txtMarca.getText().length() == 0) {
            txtMarcaLabel.setVisibility(View.GONE);
            txtMarca.setVisibility(View.GONE);
        }
        txtContrato.setText(String.valueOf(order.getId_contrato()));
        txtPart.setText(AppHelper.nullToEmpty(String.valueOf(order.getParticipantes())));
        txtPrazo.setText(AppHelper.nullToEmpty(String.valueOf(order.getPrazo_grupo())));
        txtPrazoPc.setText(AppHelper.nullToEmpty(String.valueOf(order.getPrazo())));

        // A reservation id of zero or less leaves the field empty.
        if (order.getId_reserva() > 0) {
            reserveCodeField.setText(AppHelper.nullToEmpty(String.valueOf(order.getId_reserva())));
        }
        // Uses the order's commission code, otherwise a stored preference, otherwise 0. A positive
        // value is shown left-padded to six digits: 123 becomes "000123", and longer numbers stay
        // unchanged.
        int commissionCode = order.getCodigo_comissionado() > 0 ? order.getCodigo_comissionado()
                : preferences.getInt("7ca87eccc7423b1fdb670f116a848a30", 0);
        if (commissionCode > 0) {
            commissionCodeField.setText(StringUtils.leftPad(String.valueOf(commissionCode), 6, '0'));
        }

        // Runs last, after the status and signatures are known, so the check icons match the
        // order.
        refreshButtonIcons();

        return v;
    }

    /**
     * Saves the order under "pedido", the key onCreateView falls back to, along with the last
     * signature role.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("pedido", order);
        outState.putString("assinatura", signatureRole);
    }
}
