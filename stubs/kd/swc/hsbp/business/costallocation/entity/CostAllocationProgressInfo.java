/*
 * A plain holder of start date, status and total; the setters check nothing.
 */
package kd.swc.hsbp.business.costallocation.entity;

import java.io.Serializable;
import java.util.Date;

/** Stand-in for the platform's CostAllocationProgressInfo: the progress of an allocation run. */
public class CostAllocationProgressInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private Date startDate;
    private int status;
    private int total;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
