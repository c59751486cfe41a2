/*
 * Query parameters for the real-time calculation result report. It adds production order numbers,
 * an order business status and a material detail flag to the inherited calculation result
 * parameters.
 */
package kd.macc.aca.report.realtime;

import java.util.List;

import kd.macc.aca.report.calc.model.CalcResultParam;

/**
 * 实时核算结果查询参数
 */
public class RealTimeCalcResultParam extends CalcResultParam {

    private static final long serialVersionUID = 1L;

    /** 工单编号 */
    private List<String> proBillNumbers;
    /** 工单业务状态：C 只取该状态，A 取其余 */
    private String bizStatus;
    private boolean showMatDetail;

    /**
     * The report source turns these numbers into order entry ids and then into cost objects. An
     * empty list leaves the cost objects unnarrowed by order.
     */
    public List<String> getProBillNumbers() {
        return proBillNumbers;
    }

    public void setProBillNumbers(List<String> proBillNumbers) {
        this.proBillNumbers = proBillNumbers;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public boolean isShowMatDetail() {
        return showMatDetail;
    }

    public void setShowMatDetail(boolean showMatDetail) {
        this.showMatDetail = showMatDetail;
    }
}
