/*
 * Request parameters for one like call, holding the message id and the new liked flag.
 */
package adapter;

import java.util.HashMap;

class LikeParams extends HashMap<String, Object> {

	final LikeTask task;


	LikeParams(final LikeTask task) {
		this.task = task;

		put("id_mensagem", task.message.getId_mensagem());
		put("like", task.liked);
	}

}
