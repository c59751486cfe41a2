// Stand-in for the sibling module's operation log writer: one log entry per call.
package kd.macc.cad.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class WriteLogUtils {

	public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
			String formId, IDataModel model) {
		AppLogInfo info = new AppLogInfo();
		info.setOpName(opName);
		info.setOpDescription(opDescription);
		info.setBizObjID(formId);
		info.setOrgID(ctx.getOrgId());
		info.setUserID(ctx.getCurrUserId());
		logService.addLog(info);
	}
}
