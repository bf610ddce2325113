/*
 * Numbers are the prefix, the date as yyyyMMdd and one process-wide counter.
 */
package kd.swc.hsbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's SWCNumberGenerater: prefix, date and a running number. */
public class SWCNumberGenerater {

    private static final SWCNumberGenerater INSTANCE = new SWCNumberGenerater();
    private final AtomicLong seq = new AtomicLong();

    public static SWCNumberGenerater getInstance() {
        return INSTANCE;
    }

    public String generaterNextNumber(Date date, String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd").format(date) + String.format("%06d", seq.incrementAndGet());
    }
}
