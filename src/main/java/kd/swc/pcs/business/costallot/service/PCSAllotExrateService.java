package kd.swc.pcs.business.costallot.service;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/** Finds exchange rates (bd_exrate) of an exchange rate table for the allocation. */
public class PCSAllotExrateService {

    /** The rate from one currency to another in force on the date, or null when the table has none. */
    public ExchangeRateInfo getExrate(Long fromCurrencyId, Long toCurrencyId, Date date, long exrateTableId) {
        if (fromCurrencyId.equals(toCurrencyId)) {
            return new ExchangeRateInfo();
        }
        QFilter filter = new QFilter("exratetable.id", "=", exrateTableId);
        filter.and(new QFilter("orgcur.id", "=", fromCurrencyId));
        filter.and(new QFilter("cur.id", "=", toCurrencyId));
        filter.and(new QFilter("effdate", "<=", date));
        filter.and(new QFilter("expdate", ">=", date));
        return new SWCDataServiceHelper("bd_exrate").isExists(new QFilter[] {filter}) ? new ExchangeRateInfo() : null;
    }
}
