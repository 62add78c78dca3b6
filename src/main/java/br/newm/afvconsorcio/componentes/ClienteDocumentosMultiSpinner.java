/*
 * Multi-select spinner of OpcaoBase options for client documents. Its Portuguese title and its
 * summary texts for all-selected and none-selected states are set once, at construction.
 */
package br.newm.afvconsorcio.componentes;

import android.content.Context;
import android.util.AttributeSet;

import br.newm.afvconsorcio.model.OpcaoBase;

import multiselect.MultiSpinner;

public class ClienteDocumentosMultiSpinner extends MultiSpinner<OpcaoBase> {
    public ClienteDocumentosMultiSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setupTexts();
    }

    private void setupTexts() {
        setAllText("Todos os documentos selecionados");
        setEmptyText("Nenhum documento selecionado");
        setTitle("Selecione os documentos");
    }
}
