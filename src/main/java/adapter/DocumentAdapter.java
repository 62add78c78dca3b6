/*
 * Shows a list of attached documents in a RecyclerView, each row with a name, a status text
 * colored by the status string and controls chosen by that status. "anexar" and "reprovado" get an
 * upload button, "reprovado" also a tappable rejection comment, and "anexado" a remove button.
 * "enviado", "anexado" and "aprovado" show the file name with an icon picked from its extension.
 * Taps are forwarded to a DocumentListener, and each forward is skipped while it is null.
 * indexOfDocument and updateDocument let callers find an entry by getIdPedidoDocs and replace it
 * in place.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import org.apache.commons.lang3.StringUtils;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.model.DocumentoAnexo;

import app.dialog2.YesNoDialog;
import app.listener.DocumentListener;
import app.util.AppHelper;

import java.util.ArrayList;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {

    private final Context context;
    private final ArrayList<DocumentoAnexo> documents;
    /**
     * Passed to each row at bind time, so a listener set later only reaches rows bound after that.
     */
    private DocumentListener listener;

    public DocumentAdapter(Context context, ArrayList<DocumentoAnexo> docs) {
        this.context = context;
        this.documents = docs;
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    public ArrayList<DocumentoAnexo> getDocuments() {
        return documents;
    }

    /**
     * Matches on getIdPedidoDocs only and returns the position of the first match, or -1 when no
     * entry has that id.
     */
    public int indexOfDocument(DocumentoAnexo doc) {
        int index = -1;
        for (DocumentoAnexo d : documents) {
            if (d.getIdPedidoDocs() == doc.getIdPedidoDocs()) {
                index = documents.indexOf(d);
                break;
            }
        }
        return index;
    }

    @Override
    public void onBindViewHolder(DocumentViewHolder holder, int i) {
        DocumentoAnexo doc = documents.get(i);
        // The listener is handed over here on every bind, and the row's click handlers capture it.
        holder.bind(doc, listener);
    }

    @Override
    public DocumentViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.documento_item, viewGroup, false);
        return new DocumentViewHolder(view, context);
    }

    public void setListener(DocumentListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the entry at index and notifies a changed range starting at that position so the
     * row rebinds.
     */
    public void updateDocument(int index, DocumentoAnexo doc) {
        this.documents.set(index, doc);
        notifyItemRangeChanged(index, documents.size());
    }

    static class DocumentViewHolder extends RecyclerView.ViewHolder {

        private final TextView nameText;
        private final TextView statusText;
        private final TextView commentText;
        private final Button uploadButton;
        private final LinearLayout fileLayout;
        private final ImageButton removeButton;
        private final TextView fileNameText;
        private final Context context;

        public DocumentViewHolder(View view, Context context) {
            super(view);
            this.nameText = view.findViewById(R.id.txv_documento_item_nome_documento);
            this.statusText = view.findViewById(R.id.txv_documento_item_status);
            this.commentText = view.findViewById(R.id.txv_documento_item_comentario);
            this.uploadButton = view.findViewById(R.id.btn_documento_item_upload);
            this.fileLayout = view.findViewById(R.id.ln_documento_item_arquivo);
            this.removeButton = view.findViewById(R.id.img_remover_arquivo);
            this.fileNameText = view.findViewById(R.id.txv_documento_item_nome_arquivo);
            this.context = context;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        private Drawable getFileIcon(String extensao) {
            Drawable icon;
            Resources res = context.getResources();

            switch (extensao.toLowerCase()) {
                default:
                case "pdf":
                    icon = res.getDrawable(R.drawable.pdf);
                    break;
                case "jpg":
                case "jpeg":
                    icon = res.getDrawable(R.drawable.jpg);
                    break;
                case "png":
                    icon = res.getDrawable(R.drawable.png);
                    break;
            }

            return icon;
        }

        private void bindDocument(final DocumentoAnexo doc, final DocumentListener listener) {
            nameText.setText(doc.getNomeDocumento());
            // Each known status gets its own text color; the label comes from the
            // DocumentoAnexo.StatusDesc map keyed by the same status string.
            switch (doc.getStatus()) {
                case "anexar":
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.amarelo));
                    break;
                case "anexado":
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.azul_passo));
                    break;
                case "enviado":
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.azul_circle));
                    break;
                case "reprovado":
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.vermelho_circle));
                    break;
                case "aprovado":
                    statusText.setTextColor(ContextCompat.getColor(context, R.color.verde_circle));
                    break;
            }
            statusText.setText(DocumentoAnexo.StatusDesc.get(doc.getStatus()));

            // Uploading is offered only to documents still to attach or rejected.
            if ("anexar".equals(doc.getStatus()) || "reprovado".equals(doc.getStatus())) {
                uploadButton.setVisibility(View.VISIBLE);
                uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAttachClicked(doc);
                        }
                    }
                });
            } else {
                uploadButton.setVisibility(View.GONE);
            }

            if ("reprovado".equals(doc.getStatus())) {
                // The comment is underlined to mark it as tappable.
                commentText.setPaintFlags(commentText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                commentText.setVisibility(View.VISIBLE);
                commentText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens a dialog titled "Motivo da reprova" with the document's
                        // getComentario. The negative button is hidden and the positive one
                        // relabeled "FECHAR", and onPositive adds no action of its own.
                        YesNoDialog modal = new YesNoDialog(context, "Motivo da reprova", doc.getComentario()) {
                            @Override
                            protected void onPositive() {
                            }
                        };
                        modal.getPositiveButton().setText("FECHAR");
                        modal.getNegativeButton().setVisibility(View.GONE);
                        modal.show();
                    }
                });
            } else {
                commentText.setVisibility(View.GONE);
            }

            // The remove button shows only for "anexado"; its click handler is set in the file
            // branch below, which that status also enters.
            if (doc.getStatus().equals("anexado")) {
                removeButton.setVisibility(View.VISIBLE);
            } else {
                removeButton.setVisibility(View.GONE);
            }

            if (doc.getStatus().equals("enviado") || doc.getStatus().equals("anexado")
                    || doc.getStatus().equals("aprovado")) {
                fileLayout.setVisibility(View.VISIBLE);
                fileNameText.setText(AppHelper.nullToEmpty(doc.getNomeArquivo()));

                // The extension is the text after the last dot, e.g. "contrato.final.PNG" gives
                // "PNG". A name without a dot or a null name becomes an empty string and falls to
                // the PDF icon.
                Drawable icon = getFileIcon(StringUtils.defaultString(StringUtils.substringAfterLast(doc.getNomeArquivo(), ".")));
                if (icon != null) {
                    fileNameText.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }

                // A blank file name hides the file row again after the icon has been set.
                if (AppHelper.isBlank(doc.getNomeArquivo())) {
                    fileLayout.setVisibility(View.GONE);
                }

                fileNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onOpenClicked(doc);
                        }
                    }
                });

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onRemoveClicked(doc);
                        }
                    }
                });

            } else {
                fileLayout.setVisibility(View.GONE);
            }
        }

        /**
         * Entry point used by onBindViewHolder.
         */
        void bind(final DocumentoAnexo doc, final DocumentListener listener) {
            bindDocument(doc, listener);
        }
    }
}
