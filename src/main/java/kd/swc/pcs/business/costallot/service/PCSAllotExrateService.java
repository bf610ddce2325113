package kd.swc.pcs.business.costallot.service;


public class PCSAllotExrateService {
}
