// Stand-in for the platform's operation log entry.
package kd.bos.log.api;

public class AppLogInfo {

	private String opName;
	private String opDescription;
	private String bizObjID;
	private Long orgID;
	private Long userID;

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public void setOpDescription(String opDescription) {
		this.opDescription = opDescription;
	}

	public void setBizObjID(String bizObjID) {
		this.bizObjID = bizObjID;
	}

	public void setOrgID(Long orgID) {
		this.orgID = orgID;
	}

	public void setUserID(Long userID) {
		this.userID = userID;
	}

	@Override
	public String toString() {
		return "op log: " + opName + " | " + opDescription + " | form " + bizObjID + " | org " + orgID + " | user " + userID;
	}
}
