// Stand-in for the platform's event after an operation ran.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;
	private final String operateKey;

	public AfterDoOperationEventArgs(Object source, String operateKey) {
		super(source);
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
