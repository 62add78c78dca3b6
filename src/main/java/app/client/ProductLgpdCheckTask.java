/*
 * Runs off the main thread, fetches the settings response once, and turns its LGPD and block
 * sections into dialogs and stored flags. The caller creates the single-slot arrays and passes
 * them in. The runnables this task posts read those same slots on the owner's handler thread, so
 * each slot is written before its runnable is posted. Only element 0 of each array and only the
 * first object of each server array are used.
 */
package app.client;

import android.content.SharedPreferences;

import br.newm.afvconsorcio.app.AFVApplication;

import json.JsonObject;
import app.sync.AuthService;
import app.sync.WebService;

/**
 * Background check of server-side acceptance state. Results go through single-slot arrays shared
 * with the dialog runnables, and UI work is posted to the owner's handler.
 */
class ProductLgpdCheckTask implements Runnable {

	final ProductSelectFragment owner;
	final boolean[] ok;
	final boolean[] aceiteLgpd;
	final String[] titulo;
	final String[] msg;
	final String[] gruposExibidos;

	/**
	 * Keeps references to the caller's arrays, so writes made here are visible to the caller and
	 * to the posted runnables.
	 */
	ProductLgpdCheckTask(ProductSelectFragment owner, boolean[] ok, boolean[] aceiteLgpd, String[] titulo, String[] msg, String[] gruposExibidos) {
		this.owner = owner;
		this.ok = ok;
		this.aceiteLgpd = aceiteLgpd;
		this.titulo = titulo;
		this.msg = msg;
		this.gruposExibidos = gruposExibidos;
	}

	@Override
	public void run() {
		// Nothing happens unless automatic login succeeds; without it no flags are stored and no
		// dialog opens.
		if (AuthService.autoLogin().isSuccess()) {
			JsonObject response = WebService.requestObject("getConfiguracoes", null);

			JsonObject item;
			if (response.has("lgpd")) {
				item = response.getArray("lgpd").getObject(0);
				ok[0] = item.getBoolean("ok");
				aceiteLgpd[0] = item.getBoolean("aceite_lgpd");
				titulo[0] = item.getString("titulo");
				msg[0] = item.getString("msg");
				// A message shows only when the server says ok, acceptance is still missing and
				// the message is not empty; not ok means blocked.
				if (!"".equals(msg[0]) && ok[0] && !aceiteLgpd[0]) {
					owner.handler.post(new LgpdMessageRunnable(this));
				} else if (!ok[0]) {
					owner.handler.post(new LgpdBlockedRunnable(this));
				}
			}

			SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();

			// Stores the block flags in preferences so other screens can read them without a
			// request.
			if (response.has("aceite_imovel_50")) {
				boolean bloqueio = response.getArray("aceite_imovel_50").getObject(0).getBoolean("bloqueio");
				// The flag is stored under a fixed preference key, so the same key must be used
				// wherever it is read.
				editor.putBoolean("8b8448ef2e0978b03034a4ab348f9462", bloqueio);
				editor.apply();
			}

			if (response.has("aceite_grupo_3000_participantes")) {
				item = response.getArray("aceite_grupo_3000_participantes").getObject(0);
				boolean bloqueio = item.getBoolean("bloqueio");
				editor.putBoolean("bc43826d05c2dfbdcbe874a1304a1143", bloqueio);
				editor.apply();
				// Fill the message before posting, since the runnable reads it from the shared
				// slot.
				gruposExibidos[0] = item.getString("msg");
				// The message slot is filled even when there is no block, but the dialog is posted
				// only on a block.
				if (bloqueio) {
					owner.handler.post(new GruposAceiteRunnable(this));
				}
			}
		}
	}
}
