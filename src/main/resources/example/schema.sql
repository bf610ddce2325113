drop table if exists t_pcs_costsetuprst;
drop table if exists t_pcs_allotdetail;
drop table if exists t_hrpi_empposorgrel;
drop table if exists t_sch_task;
create table t_pcs_costsetuprst (fid bigint, fhrorgid bigint, fcaltaskid bigint);
create table t_pcs_allotdetail (fid bigint, fpersonorgid bigint, fcaltaskid bigint);
create table t_hrpi_empposorgrel (fid bigint, femployeeid bigint, fiscurrentversion char(1), fbusinessstatus char(1),
  fdatastatus varchar(2), fisprimary char(1), fstartdate timestamp, fenddate timestamp);
create table t_sch_task (fid varchar(20), fscheduleid varchar(20), fstatus varchar(20), fruntime timestamp);
insert into t_pcs_costsetuprst values (1, 0, 3001), (2, 0, 3001);
insert into t_pcs_allotdetail values (1, 0, 3001);
insert into t_hrpi_empposorgrel values (1101, 1201, '1', '1', '1', '1', '2020-01-01', '2099-12-31'),
  (1102, 1202, '1', '1', '1', '1', '2020-01-01', '2099-12-31'), (1103, 1202, '1', '1', '1', '1', '2021-01-01', '2099-12-31');
