/*
 * Builds the user identity and the product card handed to the customer-service SDK.
 */
package com.velnodor.suregna.framework.unicorn;

import com.qiyukf.unicorn.api.ProductDetail;
import com.qiyukf.unicorn.api.YSFUserInfo;

public interface IUnicornDataFactory {

    /**
     * 设置用户信息
     */
    YSFUserInfo getUserInfo();

    ProductDetail getProduct();
}
