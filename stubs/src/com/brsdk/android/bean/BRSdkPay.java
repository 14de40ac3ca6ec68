// Stand-in for the login/pay SDK's BRSdkPay (sign-in and billing are not rebuilt here): holds an order's fields.
package com.brsdk.android.bean;

/**
 * Each setter stores its argument as given and returns this, so one chained expression can fill an
 * order, with price an int and all other fields strings.
 */
public class BRSdkPay {
    public String extInfo;
    public String productId;
    public String productName;
    public String productDesc;
    public String productCount;
    public int productPrice;
    public String currencyName;
    public String exchangeRate;
    public String roleId;
    public String roleName;
    public String serverId;
    public String serverName;

    public BRSdkPay setExtInfo(String extInfo) { this.extInfo = extInfo; return this; }

    public BRSdkPay setProductId(String productId) { this.productId = productId; return this; }

    public BRSdkPay setProductName(String productName) { this.productName = productName; return this; }

    public BRSdkPay setProductDesc(String productDesc) { this.productDesc = productDesc; return this; }

    public BRSdkPay setProductCount(String productCount) { this.productCount = productCount; return this; }

    public BRSdkPay setProductPrice(int productPrice) { this.productPrice = productPrice; return this; }

    public BRSdkPay setCurrencyName(String currencyName) { this.currencyName = currencyName; return this; }

    public BRSdkPay setExchangeRate(String exchangeRate) { this.exchangeRate = exchangeRate; return this; }

    public BRSdkPay setRoleId(String roleId) { this.roleId = roleId; return this; }

    public BRSdkPay setRoleName(String roleName) { this.roleName = roleName; return this; }

    public BRSdkPay setServerId(String serverId) { this.serverId = serverId; return this; }

    public BRSdkPay setServerName(String serverName) { this.serverName = serverName; return this; }
}
