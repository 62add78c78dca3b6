/*
 * Groups a date string with a list of ProvavelContemplado entries and declares itself Parcelable
 * so it can be passed in an Android Parcel. Plain getters and setters expose both fields.
 */
package br.newm.afvconsorcio.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ProbableWinnersGroupModel implements Parcelable {
	private final static String TAG = "AFV-GrupoProvaveisContempladosModel";

	private String data;
	private ArrayList<ProvavelContemplado> provaveis_contemplads;

	/**
	 * Starts with an empty list, so getProvaveis_contemplads returns null only if the setter is
	 * given null.
	 */
	public ProbableWinnersGroupModel() {
		this.provaveis_contemplads = new ArrayList<ProvavelContemplado>();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getData() {
		return data;
	}

	public ArrayList<ProvavelContemplado> getProvaveis_contemplads() {

		return provaveis_contemplads;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setProvaveis_contemplads(
			ArrayList<ProvavelContemplado> provaveis_contemplads) {
		this.provaveis_contemplads = provaveis_contemplads;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}

}
