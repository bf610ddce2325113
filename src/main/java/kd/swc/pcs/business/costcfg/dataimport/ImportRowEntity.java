package kd.swc.pcs.business.costcfg.dataimport;


public class ImportRowEntity {
}
