/*
 * Value record of five fields, where only data_alocacao can be reassigned after construction.
 */
package br.newm.afvconsorcio.model

data class CotaAdimplenteModel (
    var data_alocacao: String,
    val nome_consorciado: String,
    val codigo_grupo: String,
    val codigo_cota: String,
    val valor_credito: Double
)
