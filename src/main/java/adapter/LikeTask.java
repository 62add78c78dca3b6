/*
 * Sends one like or unlike of a timeline message to the setTimelineLike service on a worker
 * thread, then posts a LikeResultUpdater to the handler. On success, the in-memory message and its
 * tb_timeline row take the new flag and the server's like count. Otherwise, the builder collects a
 * failure message for the updater.
 */
package adapter;

import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

import app.sync.WebService;
import db.AppDatabase;
import json.JsonObject;

import br.newm.afvconsorcio.model.Mensagem;

class LikeTask implements Runnable {

	final TimelineAdapter adapter;
	final Mensagem message;
	final boolean liked;
	final Handler handler;
	final View view;


	LikeTask(final TimelineAdapter adapter, final Mensagem message, final boolean liked,
	         final Handler handler, final View view)
	{
		this.adapter = adapter;
		this.message = message;
		this.liked = liked;
		this.handler = handler;
		this.view = view;
	}


	@Override
	public void run() {
		final StringBuilder builder = new StringBuilder();

		try
		{
			final JsonObject result	= WebService.requestObject("setTimelineLike", new LikeParams(this));

			// Failure means a null reply, ok false, or no likes field. With liked false, the text
			// becomes Não foi possível descurtir! Verifique sua conexão.
			if (result == null || !result.getBoolean("ok") || result.has("likes") == false)
			{
				builder.append("Não foi possível ");
				builder.append(liked ? "curtir" : "descurtir");
				builder.append("! Verifique sua conexão.");
			}
			else
			{
				message.setLiked(liked);
				message.setLikes(result.getInt("likes"));

				final ContentValues values = new ContentValues();
				values.put("liked", liked);
				values.put("likes", result.getInt("likes"));

				AppDatabase.getDatabase().update("tb_timeline", values, "id_mensagem = ?",
				                                 new String[] { String.valueOf(message.getId_mensagem()) });
			}
		}
		finally
		{
			// Posted in finally, so the row redraw and the button re-enable happen even if the
			// request throws.
			handler.post(new LikeResultUpdater(this, builder));
		}
	}

}
