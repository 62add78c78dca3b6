/*
 * Declares one callback per row action, each given the row's DocumentoAnexo so the implementer
 * knows which document it concerns.
 */
package app.listener;

import br.newm.afvconsorcio.model.DocumentoAnexo;

/** Actions of a document row: attach a file, open the attached file, remove it. */
public interface DocumentListener {
    void onAttachClicked(DocumentoAnexo doc);

    void onOpenClicked(DocumentoAnexo doc);

    void onRemoveClicked(DocumentoAnexo doc);
}
