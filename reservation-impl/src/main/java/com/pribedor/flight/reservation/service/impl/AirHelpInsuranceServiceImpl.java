/*
 * Prices AirHelp flight-delay insurance products for an order and exposes them as a Dubbo service.
 * Both methods read the first adult passenger's first ticket price row (fare plus tax) and convert
 * it into each product's threshold currency. From that they pick the high or normal sale price,
 * then ask the markup service for a final price using the customer id from the general order.
 * getAirHelpProduct does this for every stored product and converts sale, cost and compensation
 * amounts into the caller's currency, while getAirHelpProductInfo handles one product number and
 * keeps the product's own currencies. Each runs in the service template without a transaction, and
 * any exception becomes a FAILURE result.
 */
package com.pribedor.flight.reservation.service.impl;

import cn.hutool.core.bean.BeanUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.pribedor.airytrip.util.DealPriceUtil;
import com.pribedor.ancillary.model.AncillaryResult;
import com.pribedor.ancillary.model.dto.MarkUpReqInfo;
import com.pribedor.ancillary.model.enums.AncillaryResultEnum;
import com.pribedor.ancillary.model.resp.MarkUpResp;
import com.pribedor.ancillary.service.MarkUpService;
import com.pribedor.flight.reservation.dao.AirHelpProductMapper;
import com.pribedor.flight.reservation.dao.OrderPassengerMapper;
import com.pribedor.flight.reservation.dao.OrderTicketPriceMapper;
import com.pribedor.flight.reservation.entity.AirHelpProduct;
import com.pribedor.flight.reservation.entity.OrderPassenger;
import com.pribedor.flight.reservation.entity.OrderTicketPrice;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.resp.AirHelpQueryDto;
import com.pribedor.flight.reservation.model.resp.GeneralOrder;
import com.pribedor.flight.reservation.service.AirHelpInsuranceService;
import com.pribedor.flight.reservation.service.PackageBookingService;
import com.pribedor.infra.client.exchangerate.ExchangeRateClient;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.quotation.model.context.enums.CurrenyCarryEnum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * AirHelp航延险产品查询
 */
@DubboService(version = "1.0.0")
public class AirHelpInsuranceServiceImpl extends AbstractServiceImpl implements AirHelpInsuranceService {

    private static final Logger log = LoggerFactory.getLogger(AirHelpInsuranceServiceImpl.class);

    /**
     * Read for the product list or a single product, and also passed to the service template as
     * the second argument of each execute call.
     */
    @Autowired
    AirHelpProductMapper airHelpProductMapper;


    /**
     * Gives the rate from one currency to another; every conversion here multiplies an amount by
     * the returned rate.
     */
    @Autowired
    ExchangeRateClient exchangeRateClient;

    /**
     * Used only to fetch the general order for its customer id; check = false lets this service
     * start without a provider present.
     */
    @DubboReference(version = "1.0.0", check = false)
    private PackageBookingService packageBookingService;

    /**
     * Only adult rows (ADT) of the order are read, and only the first one is used.
     */
    @Autowired
    OrderPassengerMapper orderPassengerMapper;

    /**
     * Price rows are read for one passenger id, and the first row's price, tax and currency form
     * the ticket price.
     */
    @Autowired
    OrderTicketPriceMapper orderTicketPriceMapper;

    /**
     * Applies markup to a sale price; a result with a null business object leaves the unmarked
     * price in place.
     */
    @DubboReference(version = "1.0.0", check = false)
    private MarkUpService markUpService;

    /**
     * 根据 AirHelp 保险最低上车订单金额，查询不同保险金额产品
     */
    @Override
    public ReservationResult<List<AirHelpQueryDto>> getAirHelpProduct(String currency, String orderNo) {

        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                // No input check: a null or unknown currency or orderNo goes straight into the
                // queries and rate lookups.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {


                // An empty passenger or price list makes get(0) throw IndexOutOfBoundsException,
                // and the catch below turns it into a FAILURE result; a null from a rate lookup or
                // remote call ends the same way.
                try {

                    // 获取当前订单获取当前订单的 机票价格
                    List<OrderPassenger> orderPassengers = orderPassengerMapper.selectList((new LambdaQueryWrapper<OrderPassenger>().
                            eq(OrderPassenger::getOrderNo, orderNo)
                    ).eq(OrderPassenger::getPassengerType, "ADT"));

                    // 查询机票 价格表
                    List<OrderTicketPrice> orderTicketPrices = orderTicketPriceMapper.selectList(new LambdaQueryWrapper<OrderTicketPrice>().eq(OrderTicketPrice::getPassengerId, orderPassengers.get(0).getPassengerId()));
                    // 机票价格
                    BigDecimal ticketPrice = orderTicketPrices.get(0).getOrderPrice().add(orderTicketPrices.get(0).getOrderTax());
                    // 机票币种
                    String ticketCurrency = orderTicketPrices.get(0).getOrderCurrency();

                    // A null wrapper selects every product row, so one DTO is built per stored
                    // product with no filtering, and an empty table yields an empty success list.
                    List<AirHelpProduct> airHelpProducts = airHelpProductMapper.selectList(null);

                    List<AirHelpQueryDto> airHelpQueryDtos = new ArrayList<>();

                    // Each iteration makes four rate lookups, one general-order call and one
                    // markup call, so remote traffic grows with the product count.
                    airHelpProducts.forEach(airHelpProduct -> {

                        AirHelpQueryDto dto = new AirHelpQueryDto();
                        // Same-named properties are copied first; the sale, cost and compensation
                        // amounts set below replace any copied values.
                        BeanUtil.copyProperties(airHelpProduct, dto);

                        // 保险最低金额
                        BigDecimal orderPriceThreshold = airHelpProduct.getOrderPriceThreshold();
                        // 保险最低金额币种
                        String orderPriceThresholdCurrency = airHelpProduct.getOrderPriceThresholdCurrency();

                        // 机票价格转换成保险阈值的币种，与保险的最低阈值作比较
                        CurrencyExchangeRate orderExchangeRate = exchangeRateClient.getExchangeRate(ticketCurrency, orderPriceThresholdCurrency);
                        // Rate times ticket price gives the ticket in threshold currency. For
                        // example, 400 fare plus 100 tax is 500 USD, and at a USD to EUR rate of
                        // 0.9 that becomes 450 EUR.
                        BigDecimal orderExchangePrice = orderExchangeRate.getExChangeRate().multiply(ticketPrice);

                        // 设置售价
                        BigDecimal salePrice = new BigDecimal("0.00");

                        // Both initial values are always replaced by one of the two branches
                        // below.
                        String salePriceCurrency = "";

                        // 判断保险适合的价格
                        if (orderExchangePrice.compareTo(orderPriceThreshold) > 0) {
                            // The comparison is strict: with a 300 EUR threshold, 450 EUR takes
                            // the high price, while exactly 300 EUR still takes the normal price.
                            salePrice = airHelpProduct.getHighSalePrice();
                            salePriceCurrency = airHelpProduct.getHighSalePriceCurrency();
                        } else {
                            salePrice = airHelpProduct.getNormalSalePrice();
                            salePriceCurrency = airHelpProduct.getNormalSalePriceCurrency();
                        }

                        // 输出 计算售价
                        CurrencyExchangeRate exchangeSalePriceRate = exchangeRateClient.getExchangeRate(salePriceCurrency, currency);
                        // The sale price is converted into the caller's currency and rounded by
                        // DealPriceUtil with that currency's carry rule; for example, 20 EUR at a
                        // rate of 1.1 gives 22 before rounding.
                        BigDecimal exchangeSalePrice = exchangeSalePriceRate.getExChangeRate().multiply(salePrice);
                        dto.setSalePrice(DealPriceUtil.dealPrice(exchangeSalePrice, CurrenyCarryEnum.getByCurrey(currency)));


                        // Fetched inside the loop, once per product; only the customer id is read,
                        // and a null business object throws here and fails the whole call.
                        ReservationResult<GeneralOrder> generalOrderResult = packageBookingService.getGeneralOrder(orderNo);
                        GeneralOrder generalOrder = generalOrderResult.getBusinessObject();

                        MarkUpReqInfo markUpReqInfo = new MarkUpReqInfo();
                        markUpReqInfo.setCid(generalOrder.getCid());
                        // Markup receives the already converted and rounded price, with
                        // searchCurrency set to the caller's currency to match it.
                        markUpReqInfo.setPrice(dto.getSalePrice());
                        markUpReqInfo.setSearchCurrency(currency);
                        log.info("orderNo: {} MarkUp params {}", orderNo, JSONObject.toJSONString(markUpReqInfo));
                        AncillaryResult<MarkUpResp> respAncillaryResult = markUpService.search(markUpReqInfo);

                        // When markup returns nothing, the DTO keeps the converted, rounded sale
                        // price set above instead of failing.
                        if (respAncillaryResult.getBusinessObject() != null) {
                            log.info("orderNo: {} MarkUpResp result {}", orderNo, JSONObject.toJSONString(respAncillaryResult.getBusinessObject()));
                            MarkUpResp markUpResp = respAncillaryResult.getBusinessObject();
                            // finalPrice is stored as returned, without the DealPriceUtil rounding
                            // that the other amounts get.
                            dto.setSalePrice(markUpResp.getFinalPrice());
                        } else {
                            log.error("MarkUpResp is null");
                        }


                        // 设置成本价
                        CurrencyExchangeRate exchangeCostRate = exchangeRateClient.getExchangeRate(airHelpProduct.getCostPriceCurrency(), currency);
                        // Cost price goes through the same convert-then-round path as the sale
                        // price but gets no markup.
                        BigDecimal exchangeCostPrice = exchangeCostRate.getExChangeRate().multiply(airHelpProduct.getCostPrice());
                        dto.setInsuranceCostPrice(DealPriceUtil.dealPrice(exchangeCostPrice, CurrenyCarryEnum.getByCurrey(currency)));

                        // 计算赔偿金额价格
                        CurrencyExchangeRate exchangeRateClaims = exchangeRateClient.getExchangeRate(airHelpProduct.getCompensationCurrency(), currency);
                        // The compensation amount is converted and rounded into the caller's
                        // currency the same way.
                        BigDecimal exchangeCompensationPrice = exchangeRateClaims.getExChangeRate().multiply(airHelpProduct.getCompensationAmount());
                        dto.setCompensationAmount(DealPriceUtil.dealPrice(exchangeCompensationPrice, CurrenyCarryEnum.getByCurrey(currency)));

                        airHelpQueryDtos.add(dto);
                    });
                    // The list holds one DTO per product row, in the order the query returned
                    // them.
                    return CallbackResult.success(AncillaryResultEnum.SUCCESS.getCode(), airHelpQueryDtos);
                } catch (Exception e) {
                    // Any exception from a query, rate lookup or remote call lands here, so one
                    // failing product fails the whole list instead of being skipped.
                    LogUtil.error(logger, "checkInAndSeatedInfo error result:{0}", e.getMessage(), e);
                    return CallbackResult.failure(AncillaryResultEnum.FAILURE.getCode(), e);
                }
            }
        }, airHelpProductMapper);

        // On success the business object is cast back to the DTO list; on failure only the result
        // code is passed on.
        return result.isSuccess() ?
                ReservationResult.success((List<AirHelpQueryDto>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    /**
     * 根据 具体的保险方案 获取保险方案信息
     */
    @Override
    public ReservationResult<AirHelpQueryDto> getAirHelpProductInfo(String productNo, String orderNo) {
        // Same template and pricing rule as getAirHelpProduct, but for a single product number and
        // without converting amounts to a caller currency.
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {

            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {


                try {
                    // 根据产品方案号，查询最真实数据
                    AirHelpProduct airHelpProduct = airHelpProductMapper.selectOne((new LambdaQueryWrapper<AirHelpProduct>().eq(AirHelpProduct::getProductNo, productNo)));

                    AirHelpQueryDto airHelpQueryDto = new AirHelpQueryDto();

                    // Copied before pricing, so the sale and cost fields set later replace the
                    // copied values.
                    BeanUtil.copyProperties(airHelpProduct, airHelpQueryDto);

                    // 获取当前订单获取当前订单的 机票价格
                    List<OrderPassenger> orderPassengers = orderPassengerMapper.selectList((new LambdaQueryWrapper<OrderPassenger>().
                            eq(OrderPassenger::getOrderNo, orderNo)
                    ).eq(OrderPassenger::getPassengerType, "ADT"));

                    // 查询机票 价格表
                    List<OrderTicketPrice> orderTicketPrices = orderTicketPriceMapper.selectList(new LambdaQueryWrapper<OrderTicketPrice>().eq(OrderTicketPrice::getPassengerId, orderPassengers.get(0).getPassengerId()));
                    // 机票价格
                    BigDecimal ticketPrice = orderTicketPrices.get(0).getOrderPrice().add(orderTicketPrices.get(0).getOrderTax());
                    // 机票币种
                    String ticketCurrency = orderTicketPrices.get(0).getOrderCurrency();

                    // 保险最低金额
                    BigDecimal orderPriceThreshold = airHelpProduct.getOrderPriceThreshold();
                    // 保险最低金额币种
                    String orderPriceThresholdCurrency = airHelpProduct.getOrderPriceThresholdCurrency();

                    // 机票价格转换成保险阈值的币种，与保险的最低阈值作比较
                    CurrencyExchangeRate orderExchangeRate = exchangeRateClient.getExchangeRate(ticketCurrency, orderPriceThresholdCurrency);
                    // Same conversion as the list method: fare plus tax times the
                    // ticket-to-threshold rate.
                    BigDecimal orderExchangePrice = orderExchangeRate.getExChangeRate().multiply(ticketPrice);

                    // 设置售价
                    BigDecimal salePrice = new BigDecimal("0.00");

                    String salePriceCurrency = "";

                    // 判断保险适合的价格
                    if (orderExchangePrice.compareTo(orderPriceThreshold) > 0) {
                        // Again strict: a converted ticket price equal to the threshold takes the
                        // normal price.
                        salePrice = airHelpProduct.getHighSalePrice();
                        salePriceCurrency = airHelpProduct.getHighSalePriceCurrency();
                    } else {
                        salePrice = airHelpProduct.getNormalSalePrice();
                        salePriceCurrency = airHelpProduct.getNormalSalePriceCurrency();
                    }


                    // Only the customer id is read; a null business object throws and yields the
                    // FAILURE result.
                    ReservationResult<GeneralOrder> generalOrderResult = packageBookingService.getGeneralOrder(orderNo);
                    GeneralOrder generalOrder = generalOrderResult.getBusinessObject();

                    MarkUpReqInfo markUpReqInfo = new MarkUpReqInfo();
                    markUpReqInfo.setCid(generalOrder.getCid());
                    // Unlike the list method, markup receives the unconverted product sale price
                    // together with that price's own currency.
                    markUpReqInfo.setPrice(salePrice);
                    markUpReqInfo.setSearchCurrency(salePriceCurrency);
                    log.info("orderNo: {} MarkUp params {}", orderNo, JSONObject.toJSONString(markUpReqInfo));
                    AncillaryResult<MarkUpResp> respAncillaryResult = markUpService.search(markUpReqInfo);

                    // Final price and sale currency are set together only when markup answers;
                    // otherwise neither is set here and the DTO holds only what copyProperties
                    // gave it.
                    if (respAncillaryResult.getBusinessObject() != null) {
                        log.info("orderNo: {} MarkUpResp result {}", orderNo, JSONObject.toJSONString(respAncillaryResult.getBusinessObject()));
                        MarkUpResp markUpResp = respAncillaryResult.getBusinessObject();
                        airHelpQueryDto.setSalePrice(markUpResp.getFinalPrice());
                        airHelpQueryDto.setSalePriceCurrency(salePriceCurrency);
                    } else {
                        log.error("MarkUpResp is null");
                    }

                    // Cost price and its currency are passed on as stored, with no conversion or
                    // rounding.
                    airHelpQueryDto.setInsuranceCostPrice(airHelpProduct.getCostPrice());
                    airHelpQueryDto.setCostCurrency(airHelpProduct.getCostPriceCurrency());

                    return CallbackResult.success(AncillaryResultEnum.SUCCESS.getCode(), airHelpQueryDto);
                } catch (Exception e) {
                    // Any exception, including a missing product or empty order rows, ends here as
                    // a FAILURE result.
                    LogUtil.error(logger, "checkInAndSeatedInfo error result:{0}", e.getMessage(), e);
                    return CallbackResult.failure(AncillaryResultEnum.FAILURE.getCode(), e);
                }
            }
        }, airHelpProductMapper);

        // On success the single DTO is cast back; on failure only the result code leaves this
        // method.
        return result.isSuccess() ?
                ReservationResult.success((AirHelpQueryDto) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

}
