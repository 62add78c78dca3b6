/*
 * Holds five read-only values, three strings and two booleans, compared by value.
 */
package br.newm.afvconsorcio.model

data class AceiteModel(
    val nome: String,
    val url: String,
    val tipo: String,
    val aceito: Boolean,
    val exibir: Boolean
)
