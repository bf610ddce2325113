package kd.swc.hsbp.business.exchangerate;

/** Stand-in for the platform's ExchangeRateInfo; holds only what this module calls. */
public class ExchangeRateInfo {
}
