package com.selledor.service.api.home.resbean;

/**
 * Answer of report_missed_test; callers read only the status code.
 */
public class ReportMissedTestResponse {
}
