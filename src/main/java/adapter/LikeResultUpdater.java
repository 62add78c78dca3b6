/*
 * Applies a like result on the handler's thread. Any failure text is toasted and the optimistic
 * liked flag is reverted, then the list redraws and the button is re-enabled.
 */
package adapter;

import app.ui.ToastUtils;

class LikeResultUpdater implements Runnable {

	final LikeTask task;
	final StringBuilder builder;


	LikeResultUpdater(final LikeTask task, final StringBuilder builder) {
		this.task = task;
		this.builder = builder;
	}


	@Override
	public void run() {
		if (builder.length() > 0)
		{
			ToastUtils.show(task.view.getContext(), builder);
			task.message.setLiked(!task.liked);
		}

		task.adapter.notifyDataSetChanged();
		task.view.setEnabled(true);
	}

}
