// Stand-in for the Qiyu (NetEase) customer-service SDK: a plain stand-in, no chat service is reached.
package com.qiyukf.unicorn.api;

import com.qiyukf.unicorn.api.event.EventProcessFactory;

public class SDKEvents {
    public EventProcessFactory eventProcessFactory;
}
