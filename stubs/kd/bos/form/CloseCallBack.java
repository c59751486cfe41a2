// Stand-in for the platform's call back of a closed form; the host here reads nothing of it.
package kd.bos.form;

public class CloseCallBack {

	/**
	 * Keeps neither argument, unlike the platform's, which holds both.
	 */
	public CloseCallBack(Object plugin, String actionId) {
	}
}
