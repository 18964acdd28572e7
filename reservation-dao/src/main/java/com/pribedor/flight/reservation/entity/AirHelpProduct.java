/*
 * Holds one row of the air_help_product table as a mutable MyBatis-Plus entity. Its seventeen
 * fields include a product number and several amounts, each stored as a BigDecimal beside a
 * separate currency string. Values go in and out through plain getters and chainable setters that
 * return the same instance. Equality and hashing compare all seventeen fields by value, id
 * included, so two objects match only when every field matches, nulls included. A few string
 * constants name table columns for use in query conditions.
 */
package com.pribedor.flight.reservation.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Binds the entity to the air_help_product table. The ApiModel annotation only feeds API
 * documentation and plays no part in persistence.
 */
@TableName(value = "air_help_product")
@ApiModel(value = "AirHelpProduct对象", description = "")
public class AirHelpProduct implements Serializable {

    /**
     * Fixing the serial version keeps it unchanged when fields are added or removed, instead of
     * letting the JVM compute one from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves key generation to the database's auto-increment column, so a freshly
     * built object carries a null id.
     */
    @ApiModelProperty(value = "主键")
    @TableId(value = "id", type = IdType.AUTO)
    private Long id;
    /**
     * Has no Swagger description and no column-name constant below. Like every other instance
     * field, it still takes part in toString, equals and hashCode.
     */
    private String productNo;

    /**
     * airHelp保险赔偿金额
     */
    @ApiModelProperty(value = "airHelp保险赔偿金额")
    private BigDecimal compensationAmount;

    /**
     * airHelp保险赔偿金额币种
     */
    @ApiModelProperty(value = "airHelp保险赔偿金额币种")
    private String compensationCurrency;

    /**
     * 保险价格
     */
    @ApiModelProperty(value = "保险价格")
    private BigDecimal insurancePrice;

    /**
     * 保险价格币种
     */
    @ApiModelProperty(value = "保险价格币种")
    private String currency;

    /**
     * airHep保险版本
     */
    @ApiModelProperty(value = "airHep保险版本")
    private String insuranceVersion;
    /**
     * This field and the next are opaque strings without Swagger descriptions. Nothing in this
     * class parses or checks them.
     */
    private String insuranceEquity;
    private String textLanguage;

    /**
     * 成本价
     */
    @ApiModelProperty(value = "成本价")
    private BigDecimal costPrice;

    /**
     * 成本价币种
     */
    @ApiModelProperty(value = "成本价币种")
    private String costPriceCurrency;

    /**
     * 大额机票金额售价
     */
    @ApiModelProperty(value = "大额机票金额售价")
    private BigDecimal highSalePrice;

    /**
     * 大额机票金额售价币种
     */
    @ApiModelProperty(value = "大额机票金额售价币种")
    private String highSalePriceCurrency;

    /**
     * 普通机票金额售价
     */
    @ApiModelProperty(value = "普通机票金额售价")
    private BigDecimal normalSalePrice;

    /**
     * 普通机票金额售价币种
     */
    @ApiModelProperty(value = "普通机票金额售价币种")
    private String normalSalePriceCurrency;

    /**
     * 单人机票价格金额阈值
     */
    @ApiModelProperty(value = "单人机票价格金额阈值")
    private BigDecimal orderPriceThreshold;

    /**
     * 单人机票价格阈值币种
     */
    @ApiModelProperty(value = "单人机票价格阈值币种")
    private String orderPriceThresholdCurrency;

    /**
     * Column-name constants let query wrappers avoid repeating string literals. They cover only
     * these six columns, and each is the snake_case spelling of its field.
     */
    public static final String ID = "id";

    public static final String COMPENSATION_AMOUNT = "compensation_amount";

    public static final String COMPENSATION_CURRENCY = "compensation_currency";

    public static final String INSURANCE_PRICE = "insurance_price";

    public static final String CURRENCY = "currency";

    public static final String INSURANCE_VERSION = "insurance_version";

    /**
     * Getters return the stored reference directly. The BigDecimal and String values they hand out
     * are immutable, so callers cannot change the entity through them.
     */
    public Long getId() {
        return this.id;
    }

    public String getProductNo() {
        return this.productNo;
    }

    /**
     * Amounts come back exactly as stored, with their scale unchanged. A value set as 9.90 returns
     * with scale 2, not as 9.9.
     */
    public BigDecimal getCompensationAmount() {
        return this.compensationAmount;
    }

    public String getCompensationCurrency() {
        return this.compensationCurrency;
    }

    public BigDecimal getInsurancePrice() {
        return this.insurancePrice;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getInsuranceVersion() {
        return this.insuranceVersion;
    }

    public String getInsuranceEquity() {
        return this.insuranceEquity;
    }

    public String getTextLanguage() {
        return this.textLanguage;
    }

    public BigDecimal getCostPrice() {
        return this.costPrice;
    }

    public String getCostPriceCurrency() {
        return this.costPriceCurrency;
    }

    public BigDecimal getHighSalePrice() {
        return this.highSalePrice;
    }

    public String getHighSalePriceCurrency() {
        return this.highSalePriceCurrency;
    }

    public BigDecimal getNormalSalePrice() {
        return this.normalSalePrice;
    }

    public String getNormalSalePriceCurrency() {
        return this.normalSalePriceCurrency;
    }

    public BigDecimal getOrderPriceThreshold() {
        return this.orderPriceThreshold;
    }

    public String getOrderPriceThresholdCurrency() {
        return this.orderPriceThresholdCurrency;
    }

    /**
     * Setters assign without any check and return this, so calls can be chained, e.g. new
     * AirHelpProduct().setInsurancePrice(new BigDecimal("9.90")).setCurrency("USD").
     */
    public AirHelpProduct setId(Long id) {
        this.id = id;
        return this;
    }

    public AirHelpProduct setProductNo(String productNo) {
        this.productNo = productNo;
        return this;
    }

    /**
     * Each amount setter works alone. Nothing here sets an amount and its paired currency
     * together, so one can be null while the other is set.
     */
    public AirHelpProduct setCompensationAmount(BigDecimal compensationAmount) {
        this.compensationAmount = compensationAmount;
        return this;
    }

    public AirHelpProduct setCompensationCurrency(String compensationCurrency) {
        this.compensationCurrency = compensationCurrency;
        return this;
    }

    public AirHelpProduct setInsurancePrice(BigDecimal insurancePrice) {
        this.insurancePrice = insurancePrice;
        return this;
    }

    public AirHelpProduct setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public AirHelpProduct setInsuranceVersion(String insuranceVersion) {
        this.insuranceVersion = insuranceVersion;
        return this;
    }

    public AirHelpProduct setInsuranceEquity(String insuranceEquity) {
        this.insuranceEquity = insuranceEquity;
        return this;
    }

    public AirHelpProduct setTextLanguage(String textLanguage) {
        this.textLanguage = textLanguage;
        return this;
    }

    public AirHelpProduct setCostPrice(BigDecimal costPrice) {
        this.costPrice = costPrice;
        return this;
    }

    public AirHelpProduct setCostPriceCurrency(String costPriceCurrency) {
        this.costPriceCurrency = costPriceCurrency;
        return this;
    }

    public AirHelpProduct setHighSalePrice(BigDecimal highSalePrice) {
        this.highSalePrice = highSalePrice;
        return this;
    }

    public AirHelpProduct setHighSalePriceCurrency(String highSalePriceCurrency) {
        this.highSalePriceCurrency = highSalePriceCurrency;
        return this;
    }

    public AirHelpProduct setNormalSalePrice(BigDecimal normalSalePrice) {
        this.normalSalePrice = normalSalePrice;
        return this;
    }

    public AirHelpProduct setNormalSalePriceCurrency(String normalSalePriceCurrency) {
        this.normalSalePriceCurrency = normalSalePriceCurrency;
        return this;
    }

    /**
     * The threshold is only stored here. This class never compares any price against it.
     */
    public AirHelpProduct setOrderPriceThreshold(BigDecimal orderPriceThreshold) {
        this.orderPriceThreshold = orderPriceThreshold;
        return this;
    }

    public AirHelpProduct setOrderPriceThresholdCurrency(String orderPriceThresholdCurrency) {
        this.orderPriceThresholdCurrency = orderPriceThresholdCurrency;
        return this;
    }

    /**
     * Prints all seventeen fields in declaration order, with null fields shown as null. Amounts
     * use BigDecimal.toString, which can switch to exponent form: unscaled value 1 with scale -3
     * prints as 1E+3.
     */
    public String toString() {
        return "AirHelpProduct(id=" + getId() + ", productNo=" + getProductNo() + ", compensationAmount=" + getCompensationAmount() + ", compensationCurrency=" + getCompensationCurrency() + ", insurancePrice=" + getInsurancePrice() + ", currency=" + getCurrency() + ", insuranceVersion=" + getInsuranceVersion() + ", insuranceEquity=" + getInsuranceEquity() + ", textLanguage=" + getTextLanguage() + ", costPrice=" + getCostPrice() + ", costPriceCurrency=" + getCostPriceCurrency() + ", highSalePrice=" + getHighSalePrice() + ", highSalePriceCurrency=" + getHighSalePriceCurrency() + ", normalSalePrice=" + getNormalSalePrice() + ", normalSalePriceCurrency=" + getNormalSalePriceCurrency() + ", orderPriceThreshold=" + getOrderPriceThreshold() + ", orderPriceThresholdCurrency=" + getOrderPriceThresholdCurrency() + ")";
    }

    /**
     * Compares fields in declaration order and stops at the first difference. A pair counts as
     * equal when both are null or when equals() holds between them.
     */
    public boolean equals(Object o) {
        if (o == this) return true;
        // The instanceof check rejects null and unrelated types before the cast.
        if (!(o instanceof AirHelpProduct)) return false;
        AirHelpProduct other = (AirHelpProduct) o;
        // Asking the other object's canEqual keeps the relation symmetric when a subclass
        // overrides canEqual to refuse plain instances.
        if (!other.canEqual(this)) return false;
        // Values are read through the getters rather than the fields, so a subclass that overrides
        // a getter changes what gets compared.
        Object thisId = getId(), otherId = other.getId();
        // Id takes part in equality. An unsaved object with a null id therefore never equals the
        // same product loaded back with its generated id.
        if ((thisId == null) ? (otherId != null) : !thisId.equals(otherId)) return false;
        Object thisProductNo = getProductNo(), otherProductNo = other.getProductNo();
        if ((thisProductNo == null) ? (otherProductNo != null) : !thisProductNo.equals(otherProductNo)) return false;
        Object thisCompensationAmount = getCompensationAmount(), otherCompensationAmount = other.getCompensationAmount();
        // BigDecimal.equals checks scale as well as value. So 10.0 and 10.00 compare unequal here,
        // and an amount read back with a different scale breaks equality.
        if ((thisCompensationAmount == null) ? (otherCompensationAmount != null) : !thisCompensationAmount.equals(otherCompensationAmount))
            return false;
        Object thisCompensationCurrency = getCompensationCurrency(), otherCompensationCurrency = other.getCompensationCurrency();
        if ((thisCompensationCurrency == null) ? (otherCompensationCurrency != null) : !thisCompensationCurrency.equals(otherCompensationCurrency))
            return false;
        Object thisInsurancePrice = getInsurancePrice(), otherInsurancePrice = other.getInsurancePrice();
        if ((thisInsurancePrice == null) ? (otherInsurancePrice != null) : !thisInsurancePrice.equals(otherInsurancePrice))
            return false;
        Object thisCurrency = getCurrency(), otherCurrency = other.getCurrency();
        if ((thisCurrency == null) ? (otherCurrency != null) : !thisCurrency.equals(otherCurrency)) return false;
        Object thisInsuranceVersion = getInsuranceVersion(), otherInsuranceVersion = other.getInsuranceVersion();
        if ((thisInsuranceVersion == null) ? (otherInsuranceVersion != null) : !thisInsuranceVersion.equals(otherInsuranceVersion))
            return false;
        Object thisInsuranceEquity = getInsuranceEquity(), otherInsuranceEquity = other.getInsuranceEquity();
        if ((thisInsuranceEquity == null) ? (otherInsuranceEquity != null) : !thisInsuranceEquity.equals(otherInsuranceEquity))
            return false;
        Object thisTextLanguage = getTextLanguage(), otherTextLanguage = other.getTextLanguage();
        if ((thisTextLanguage == null) ? (otherTextLanguage != null) : !thisTextLanguage.equals(otherTextLanguage))
            return false;
        Object thisCostPrice = getCostPrice(), otherCostPrice = other.getCostPrice();
        if ((thisCostPrice == null) ? (otherCostPrice != null) : !thisCostPrice.equals(otherCostPrice)) return false;
        Object thisCostPriceCurrency = getCostPriceCurrency(), otherCostPriceCurrency = other.getCostPriceCurrency();
        if ((thisCostPriceCurrency == null) ? (otherCostPriceCurrency != null) : !thisCostPriceCurrency.equals(otherCostPriceCurrency))
            return false;
        Object thisHighSalePrice = getHighSalePrice(), otherHighSalePrice = other.getHighSalePrice();
        if ((thisHighSalePrice == null) ? (otherHighSalePrice != null) : !thisHighSalePrice.equals(otherHighSalePrice))
            return false;
        Object thisHighSalePriceCurrency = getHighSalePriceCurrency(), otherHighSalePriceCurrency = other.getHighSalePriceCurrency();
        if ((thisHighSalePriceCurrency == null) ? (otherHighSalePriceCurrency != null) : !thisHighSalePriceCurrency.equals(otherHighSalePriceCurrency))
            return false;
        Object thisNormalSalePrice = getNormalSalePrice(), otherNormalSalePrice = other.getNormalSalePrice();
        if ((thisNormalSalePrice == null) ? (otherNormalSalePrice != null) : !thisNormalSalePrice.equals(otherNormalSalePrice))
            return false;
        Object thisNormalSalePriceCurrency = getNormalSalePriceCurrency(), otherNormalSalePriceCurrency = other.getNormalSalePriceCurrency();
        if ((thisNormalSalePriceCurrency == null) ? (otherNormalSalePriceCurrency != null) : !thisNormalSalePriceCurrency.equals(otherNormalSalePriceCurrency))
            return false;
        Object thisOrderPriceThreshold = getOrderPriceThreshold(), otherOrderPriceThreshold = other.getOrderPriceThreshold();
        if ((thisOrderPriceThreshold == null) ? (otherOrderPriceThreshold != null) : !thisOrderPriceThreshold.equals(otherOrderPriceThreshold))
            return false;
        Object thisOrderPriceThresholdCurrency = getOrderPriceThresholdCurrency(), otherOrderPriceThresholdCurrency = other.getOrderPriceThresholdCurrency();
        if ((thisOrderPriceThresholdCurrency == null) ? (otherOrderPriceThresholdCurrency != null) : !thisOrderPriceThresholdCurrency.equals(otherOrderPriceThresholdCurrency))
            return false;
        // Reached only when all seventeen pairs matched.
        return true;
    }

    /**
     * Lets a subclass narrow which objects may equal it. In this class, any instance of the type
     * qualifies.
     */
    protected boolean canEqual(Object other) {
        return other instanceof AirHelpProduct;
    }

    /**
     * Hashes the same seventeen fields that equals compares, so equal objects always produce equal
     * hashes.
     */
    public int hashCode() {
        // Each step multiplies the running value by 59 and adds the field's hash, or 43 for null.
        // With id and productNo both null, the first two steps give 1*59+43 = 102, then 102*59+43
        // = 6061.
        final int PRIME = 59;
        int result = 1;
        Object id = getId();
        // Int arithmetic wraps silently on overflow. That happens within a few steps, and the
        // result stays deterministic.
        result = result * PRIME + ((id == null) ? 43 : id.hashCode());
        Object productNo = getProductNo();
        result = result * PRIME + ((productNo == null) ? 43 : productNo.hashCode());
        Object compensationAmount = getCompensationAmount();
        result = result * PRIME + ((compensationAmount == null) ? 43 : compensationAmount.hashCode());
        Object compensationCurrency = getCompensationCurrency();
        result = result * PRIME + ((compensationCurrency == null) ? 43 : compensationCurrency.hashCode());
        Object insurancePrice = getInsurancePrice();
        result = result * PRIME + ((insurancePrice == null) ? 43 : insurancePrice.hashCode());
        Object currency = getCurrency();
        result = result * PRIME + ((currency == null) ? 43 : currency.hashCode());
        Object insuranceVersion = getInsuranceVersion();
        result = result * PRIME + ((insuranceVersion == null) ? 43 : insuranceVersion.hashCode());
        Object insuranceEquity = getInsuranceEquity();
        result = result * PRIME + ((insuranceEquity == null) ? 43 : insuranceEquity.hashCode());
        Object textLanguage = getTextLanguage();
        result = result * PRIME + ((textLanguage == null) ? 43 : textLanguage.hashCode());
        Object costPrice = getCostPrice();
        result = result * PRIME + ((costPrice == null) ? 43 : costPrice.hashCode());
        Object costPriceCurrency = getCostPriceCurrency();
        result = result * PRIME + ((costPriceCurrency == null) ? 43 : costPriceCurrency.hashCode());
        Object highSalePrice = getHighSalePrice();
        // BigDecimal.hashCode also depends on scale, which keeps it consistent with equals. So
        // 10.0 and 10.00 can hash differently.
        result = result * PRIME + ((highSalePrice == null) ? 43 : highSalePrice.hashCode());
        Object highSalePriceCurrency = getHighSalePriceCurrency();
        result = result * PRIME + ((highSalePriceCurrency == null) ? 43 : highSalePriceCurrency.hashCode());
        Object normalSalePrice = getNormalSalePrice();
        result = result * PRIME + ((normalSalePrice == null) ? 43 : normalSalePrice.hashCode());
        Object normalSalePriceCurrency = getNormalSalePriceCurrency();
        result = result * PRIME + ((normalSalePriceCurrency == null) ? 43 : normalSalePriceCurrency.hashCode());
        Object orderPriceThreshold = getOrderPriceThreshold();
        result = result * PRIME + ((orderPriceThreshold == null) ? 43 : orderPriceThreshold.hashCode());
        Object orderPriceThresholdCurrency = getOrderPriceThresholdCurrency();
        result = result * PRIME + ((orderPriceThresholdCurrency == null) ? 43 : orderPriceThresholdCurrency.hashCode());
        // The result changes whenever a setter changes a field. An instance used as a HashMap key
        // or HashSet element must not be modified while it is stored there.
        return result;
    }
}
