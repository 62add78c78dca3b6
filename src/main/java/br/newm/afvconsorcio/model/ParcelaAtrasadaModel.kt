/*
 * Value record of three fields, where only no_parcela can be reassigned after construction.
 */
package br.newm.afvconsorcio.model

data class ParcelaAtrasadaModel (
    var no_parcela: Int,
    val dt_vencimento: String,
    val vl_parcela: Double
)
