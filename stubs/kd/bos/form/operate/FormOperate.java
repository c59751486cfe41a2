// Stand-in for the platform's form operation: its key.
package kd.bos.form.operate;

public class FormOperate {

	private final String operateKey;

	public FormOperate(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getOperateKey() {
		return operateKey;
	}
}
