/*
 * Shows a terms document in a WebView and lets the user accept it by entering one or more
 * comma-separated e-mail addresses. The page client gates input: the accept button and e-mail
 * field become enabled when loading finishes, unless the main frame reported an error. Submitting
 * checks the addresses on the UI thread, sends the acceptance on a new thread, and posts the
 * result back to the main thread, where success shows a toast, closes the dialog and runs the
 * reload callback. While a send is in flight, the busy flag set through setSending disables input
 * and makes dismiss do nothing.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.componentes.NewmEditText;

import app.sync.AceiteRepository;
import app.sync.Result;

import app.util.EmailValidator;
import app.util.MainThreadUtils;
import app.util.UiUtils;

import ids.ViewIds;

import app.ui.ToastUtils;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.text.StringsKt;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TermsAcceptDialog extends Dialog {
  private final WebViewClient pageClient;
  private String buttonLabel;
  /**
   * True while an acceptance is being sent; dismiss checks it, and setSending is the only place
   * that writes it.
   */
  private boolean busy;

  private final String type;
  private final Function0<Unit> reloadCallback;

  public TermsAcceptDialog(
      Context context,
      String url,
      String tipo,
      Function0<Unit> reload
  ) {
    super(context, R.style.customDialog);
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(url, "url");
    Intrinsics.checkNotNullParameter(tipo, "tipo");
    Intrinsics.checkNotNullParameter(reload, "reload");
    this.type = tipo;
    this.reloadCallback = reload;
    this.pageClient = new WebViewClient() {
      // Once set, this stays true, so accept and e-mail input remain disabled after a main page
      // load error.
      private boolean failed;

      // Runs for every finished load, including failed ones, so the spinner is hidden in either
      // case, while input is enabled only if no main-frame error was seen.
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ((ProgressBar) findViewById(ViewIds.progressBar)).setVisibility(View.GONE);
        if (!failed) {
          Button buttonAccept = findViewById(ViewIds.acceptButton);
          buttonAccept.setEnabled(true);
          ((NewmEditText) findViewById(ViewIds.emailInput)).setEnabled(true);
        }
      }

      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Errors on subresources such as images or scripts are ignored; only a failure of the page
        // itself disables acceptance.
        if (request.isForMainFrame()) {
          failed = true;
        }
      }
    };
    setContentView(R.layout.dialog_aceite);
    Button buttonAccept = findViewById(ViewIds.acceptButton);
    // Keeps the layout's original button text so setSending can restore it after the "Enviando..."
    // label.
    this.buttonLabel = buttonAccept.getText().toString();
    ((WebView) findViewById(ViewIds.webView)).getSettings().setJavaScriptEnabled(true);
    ((WebView) findViewById(ViewIds.webView)).setWebChromeClient(new WebChromeClient());
    ((WebView) findViewById(ViewIds.webView)).setWebViewClient(this.pageClient);
    // The document URL is URL-encoded as a query parameter for the embedded Google Docs viewer;
    // the only checked exception, an unsupported encoding, is rethrown unchecked through
    // sneakyThrow.
    try {
      ((WebView) findViewById(ViewIds.webView))
          .loadUrl("https://docs.google.com/viewer?embedded=true&url=" + URLEncoder.encode(url, "utf-8"));
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
    final TermsAcceptDialog dialog = this;
    buttonAccept.setOnClickListener(v -> onSubmitClicked(dialog, v));
    ImageView buttonClose = findViewById(ViewIds.closeButton);
    buttonClose.setOnClickListener(v -> onCloseClicked(dialog, v));
    // The close icon gets alpha feedback on touch from UiUtils, and that method's return value
    // decides whether the touch event is consumed.
    buttonClose.setOnTouchListener((v, event) -> handleTouch(v, event));
  }

  private static final void onSubmitClicked(TermsAcceptDialog dialog, View it) {
    Intrinsics.checkNotNullParameter(dialog, "this$0");
    dialog.submit();
  }

  private static final void onCloseClicked(TermsAcceptDialog dialog, View it) {
    Intrinsics.checkNotNullParameter(dialog, "this$0");
    dialog.dismiss();
  }

  private static final boolean handleTouch(View view, MotionEvent motionEvent) {
    return UiUtils.applyAlphaFeedback(view, motionEvent);
  }

  /**
   * Static bridge used by the posted result callback inside submit to reach the private
   * setSending.
   */
  public static final void setBusy(TermsAcceptDialog dialog, boolean busy) {
    dialog.setSending(busy);
  }

  public static final void showStatus(TermsAcceptDialog dialog, String message) {
    dialog.showToast(message);
  }

  /**
   * Checks run in order: an empty or missing list stops with one toast; otherwise the first
   * address that fails EmailValidator is named in the toast, and only when all of them pass does
   * sending begin.
   */
  private final void submit() {
    List<String> emails = collectEmails();
    if (emails == null || emails.isEmpty()) {
      String message = "Preencha corretamente os e-mails";
      showToast(message);
      return;
    }
    String invalidEmail = null;
    for (String email : emails) {
      if (!EmailValidator.isValidEmail(email)) {
        invalidEmail = email;
        break;
      }
    }
    if (invalidEmail != null) {
      String message = "E-mail \"" + invalidEmail + "\" inválido!";
      showToast(message);
      return;
    }
    // Marks the dialog busy before the thread starts, so a second tap or a close during the send
    // has no effect.
    setSending(true);

    final class SubmitTask extends Lambda implements Function0 {
      SubmitTask() {
        super(0);
      }

      @Override
      public Object invoke() {
        send();
        return Unit.INSTANCE;
      }

      public final void send() {
        final Result result = AceiteRepository.Companion.enviarAceite(getType(), CollectionsKt.joinToString(emails, ",", "", "", -1, "...", null));
        MainThreadUtils.postToMainThread(new Function0() {
          @Override
          public Object invoke() {
            // Busy must be cleared before dismiss below, because dismiss is ignored while busy and
            // the dialog would otherwise stay open after a success.
            setBusy(TermsAcceptDialog.this, false);
            if (result.isSuccess()) {
              String message = "Aceite realizado com sucesso!";
              showStatus(TermsAcceptDialog.this, message);
              dismiss();
              getReloadCallback().invoke();
            } else {
              // On failure the dialog stays open with input enabled again, so the user can retry;
              // a null message fails the not-null check.
              String mensagem = result.getMessage();
              Intrinsics.checkNotNullExpressionValue(mensagem, "res.mensagem");
              showStatus(TermsAcceptDialog.this, mensagem);
            }
            return Unit.INSTANCE;
          }
        });
      }
    }
    // The arguments start the thread at once as a non-daemon thread with the default name, class
    // loader and priority.
    kotlin.concurrent.ThreadsKt.thread(true, false, null, null, -1, new SubmitTask());
  }

  // Splits the e-mail field on commas, trims each part and drops empty ones.
  private final List<String> collectEmails() {
    boolean hasText;
    Editable text = ((NewmEditText) findViewById(ViewIds.emailInput)).getText();
    if (text == null) {
      return null;
    }
    String[] delimiters = { "," };
    Iterable parts = StringsKt.split(text, delimiters, false, 0);
    if (parts == null) {
      return null;
    }
    Iterable<String> rawParts = parts;
    Collection trimmedParts = new ArrayList(CollectionsKt.collectionSizeOrDefault((Iterable)rawParts, 10));
    for (String rawPart : rawParts) {
      String trimmed = StringsKt.trim(rawPart).toString();
      trimmedParts.add(trimmed);
    }
    Iterable<String> candidates = (List<String>)trimmedParts;
    Collection result = new ArrayList();
    for (String candidate : candidates) {
      if (candidate.length() > 0) {
        hasText = true;
      } else {
        hasText = false;
      }
      if (hasText) {
        result.add(candidate);
      }
    }
    return (List<String>)result;
  }

  /**
   * Both the button and the e-mail field follow the busy flag, so they are re-enabled after a send
   * even if the page had failed to load.
   */
  private final void setSending(boolean flag) {
    this.busy = flag;
    Button buttonAccept = findViewById(ViewIds.acceptButton);
    buttonAccept.setText(flag ? "Enviando..." : this.buttonLabel);
    buttonAccept.setEnabled(!this.busy);
    ((NewmEditText) findViewById(ViewIds.emailInput)).setEnabled(!this.busy);
  }

  private final void showToast(String message) {
    ToastUtils.show(getContext(), message);
  }

  /**
   * Applies to the close button and to the success path alike, so the dialog can't be closed
   * mid-send.
   */
  public void dismiss() {
    if (!this.busy)
      super.dismiss();
  }

  public boolean dispatchTouchEvent(MotionEvent ev) {
    Intrinsics.checkNotNullParameter(ev, "ev");
    return super.dispatchTouchEvent(ev);
  }

  public final Function0<Unit> getReloadCallback() {
    return this.reloadCallback;
  }

  public final String getType() {
    return this.type;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
