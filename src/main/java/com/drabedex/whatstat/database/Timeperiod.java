/*
 * Describes a named range from beginDate to endDate, with a persistent flag and a preset type that
 * defaults to CUSTOM.
 */
package com.drabedex.whatstat.database;

public class Timeperiod {
    public enum TIMEPERIODTYPE {ALLTIME, YESTERDAY, LASTWEEK, LASTMONTH, LASTYEAR, CUSTOM}
    public String name;
    public long beginDate;
    public long endDate;
    public boolean persistent;
    public TIMEPERIODTYPE timeperiodtype = TIMEPERIODTYPE.CUSTOM;
}
