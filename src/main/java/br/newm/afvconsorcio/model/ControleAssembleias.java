/*
 * Groups a list of AssemblyModel entries under one control id and declares itself Parcelable. The
 * list starts empty rather than null, but setAssembleias can replace it with any reference,
 * including null.
 */
package br.newm.afvconsorcio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ControleAssembleias implements Parcelable {

    // variables
    private int id_controle;
    private ArrayList<AssemblyModel> assembleias = new ArrayList<>();


    public ArrayList<AssemblyModel> getAssembleias() {
        return assembleias;
    }

    public int getId_controle() {
        return id_controle;
    }

    public void setAssembleias(ArrayList<AssemblyModel> assembleias) {
        this.assembleias = assembleias;
    }

    public void setId_controle(int id_controle) {
        this.id_controle = id_controle;
    }

    /**
     * Returning 0 declares that the parcel carries no special objects such as file descriptors.
     */
    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
    }
}
