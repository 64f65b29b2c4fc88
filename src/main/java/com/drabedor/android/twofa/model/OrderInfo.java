/*
 * Plain serializable holder for an order's id, details text and billing category, each stored
 * without checks. Config copies these three fields into its own instance, and the SDK's validation
 * requires a non-blank order id.
 */
package com.drabedor.android.twofa.model;

import java.io.Serializable;

public class OrderInfo implements Serializable {
    private String orderId;
    private String orderDetails;
    private String billingCategory;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getBillingCategory() {
        return billingCategory;
    }

    public void setBillingCategory(String value) {
        this.billingCategory = value;
    }

    public String getOrderDetails() {
        return orderDetails;
    }

    public void setOrderDetails(String orderDetails) {
        this.orderDetails = orderDetails;
    }
}
