package com.selledor.service.api.home.reqbean;

/**
 * Body of the unused sms_verify call; no caller fills it.
 */
public class SMSVerifyReqBean {
}
