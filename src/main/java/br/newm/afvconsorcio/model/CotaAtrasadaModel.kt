/*
 * Carries one record of ten fields that Android can pass between components inside a Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order and with the
 * same types, because a Parcel is read back sequentially.
 */
package br.newm.afvconsorcio.model

import android.os.Parcel
import android.os.Parcelable

data class CotaAtrasadaModel (
    val status: String?,
    val id_cota: Int,
    val nm_consorciado: String?,
    val cd_grupo: String?,
    val cd_cota: String?,
    val telefone: String?,
    val nm_cidade: String?,
    val vl_bem_atual: Double,
    val parcelas_atrasadas: Double,
    val valor_total: Double,
): Parcelable {

    /**
     * Reads values in exactly the order writeToParcel writes them, so reordering either side
     * shifts every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(status)
        parcel.writeInt(id_cota)
        parcel.writeString(nm_consorciado)
        parcel.writeString(cd_grupo)
        parcel.writeString(cd_cota)
        parcel.writeString(telefone)
        parcel.writeString(nm_cidade)
        parcel.writeDouble(vl_bem_atual)
        parcel.writeDouble(parcelas_atrasadas)
        parcel.writeDouble(valor_total)
    }

    /**
     * Zero means the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android finds the static field it needs to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<CotaAtrasadaModel> {
        override fun createFromParcel(parcel: Parcel): CotaAtrasadaModel {
            return CotaAtrasadaModel(parcel)
        }

        override fun newArray(size: Int): Array<CotaAtrasadaModel?> {
            return arrayOfNulls(size)
        }
    }
}
