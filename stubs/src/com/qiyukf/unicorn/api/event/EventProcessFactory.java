// Stand-in for the Qiyu (NetEase) customer-service SDK: a plain stand-in, no chat service is reached.
package com.qiyukf.unicorn.api.event;

public interface EventProcessFactory {
    UnicornEventBase eventOf(int eventType);
}
