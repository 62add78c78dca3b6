package app.util;

//Interafface que permite a execução de trabalho em background
public interface TaskCallback {

	/**
	 * Called on the main thread, and only after doWork has finished without throwing.
	 */
	public void onSuccess();
	/**
	 * Runs on a background thread.
	 */
	public void doWork();
}
