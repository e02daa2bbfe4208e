package cn.thinkingdata.dao;

/**
 * One single-value range partition of a Kudu event table, as KuduUtil.getExistedEventPartitions
 * reads it: the event, the date and the kudu pt keys.
 */
public class KuduPartitionDo {

    private String partEvent;
    private String partDate;
    private String kuduPt;

    public String getPartEvent() {
        return partEvent;
    }

    public void setPartEvent(String partEvent) {
        this.partEvent = partEvent;
    }

    public String getPartDate() {
        return partDate;
    }

    public void setPartDate(String partDate) {
        this.partDate = partDate;
    }

    public String getKuduPt() {
        return kuduPt;
    }

    public void setKuduPt(String kuduPt) {
        this.kuduPt = kuduPt;
    }
}
