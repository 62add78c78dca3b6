/*
 * Declares a single callback; the implementer decides what copying the passed address means.
 */
package app.listener;

import br.newm.afvconsorcio.model.Endereco;

/** Receives the address before the one whose "repeat" button was pressed, to copy it. */
public interface AddressListener {
    void onCopiarEndereco(Endereco endereco);
}
