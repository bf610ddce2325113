package kd.hr.hbp.business.domain.model.newhismodel;

/** Stand-in for the platform's VersionChangeRespData; holds only what this module calls. */
public class VersionChangeRespData {
}
