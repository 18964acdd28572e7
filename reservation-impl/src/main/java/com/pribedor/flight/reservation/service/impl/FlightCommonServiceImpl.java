/*
 * Reads the parts of a flight order by order number: segments, passengers, business and supplier
 * records, ticket prices, journeys, transfers, contact and tickets. It also has two write paths:
 * caching a currency rate on the order and updating passengers' document details. Every public
 * method follows the same pattern: an anonymous ServiceCallback whose check step always passes and
 * whose action step runs a MyBatis-Plus query, copies entities into response models and turns any
 * exception into a FAILURE code. The callback runs through the inherited serviceTemplate, and its
 * outcome is unwrapped into a ReservationResult. Entities are copied either with Spring BeanUtils,
 * matching properties by name, or by a JSON round trip through GsonUtils. getOrderExchangeRate
 * both reads and writes the order business record, using its JSON rate map as a per-order cache in
 * front of the remote CurrencyConverter.
 */
package com.pribedor.flight.reservation.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.gloryfares.framework.core.log.LogUtil;
import com.gloryfares.framework.serviceframework.service.AbstractServiceImpl;
import com.gloryfares.framework.serviceframework.service.CallbackResult;
import com.gloryfares.framework.serviceframework.service.ServiceCallback;
import com.google.common.collect.ImmutableList;
import com.google.common.reflect.TypeToken;
import com.pribedor.airytrip.util.GsonUtils;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderContactService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightTransferService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderPassengerService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketPriceService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.entity.OrderGeneral;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.enums.ReservationResultEnum;
import com.pribedor.flight.reservation.model.req.UpdatePassengerInfoReq;
import com.pribedor.flight.reservation.model.resp.OrderBizAir;
import com.pribedor.flight.reservation.model.resp.OrderBizAirSupplier;
import com.pribedor.flight.reservation.model.resp.OrderContact;
import com.pribedor.flight.reservation.model.resp.OrderFlight;
import com.pribedor.flight.reservation.model.resp.OrderFlightTransfer;
import com.pribedor.flight.reservation.model.resp.OrderPassenger;
import com.pribedor.flight.reservation.model.resp.OrderSegment;
import com.pribedor.flight.reservation.model.resp.OrderTicket;
import com.pribedor.flight.reservation.model.resp.OrderTicketPrice;
import com.pribedor.flight.reservation.service.FlightCommonService;
import com.pribedor.infra.rate.CurrencyExchangeRate;
import com.pribedor.infra.service.api.CurrencyConverter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboReference;
import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * <p>
 * 机票关联信息公用服务查询
 * </p>
 */
@DubboService(version = "1.0.0")
public class FlightCommonServiceImpl extends AbstractServiceImpl implements FlightCommonService {

    /**
     * Local persistence services, one per order table; each is filtered by order number (plus
     * passenger id for the card update), so every query here touches rows of a single order.
     */
    @Autowired
    private IOrderSegmentService iOrderSegmentService;
    @Autowired
    private IOrderPassengerService iOrderPassengerService;
    @Autowired
    private IOrderBizAirService iOrderBizAirService;
    @Autowired
    private IOrderBizAirSupplierService iOrderBizAirSupplierService;
    @Autowired
    private IOrderFlightService iOrderFlightService;
    @Autowired
    private IOrderFlightTransferService iOrderFlightTransferService;
    @Autowired
    private IOrderContactService iOrderContactService;
    @Autowired
    private IOrderTicketService iOrderTicketService;
    @Autowired
    private IOrderTicketPriceService iOrderTicketPriceService;
    @Autowired
    private IOrderGeneralService iOrderGeneralService;

    /**
     * Remote currency service reached over Dubbo; check=false lets this bean start without a
     * provider present, so an unavailable provider only surfaces at call time, inside
     * getOrderExchangeRate's catch block.
     */
    @DubboReference(version = "1.0.0", check = false)
    private CurrencyConverter converter;
    /**
     * Order status codes for which a passenger document change is flagged with paxIdMod = 1 in
     * updatePassengerCardInfo; membership uses Integer equality, so a status of 7 matches while 5
     * or 10 do not.
     */
    private static final List<Integer> VALID_STATUS_LIST = ImmutableList.of(6,7,8,9);

    @Override
    public ReservationResult<List<OrderSegment>> getFlightSegmentInfo(String orderNo) {
        // The order number is logged as a JSON string before the callback runs, so the request is
        // recorded even when the lookup later fails.
        LogUtil.info(logger, "getFlightSegment orderNo request {0}", JSON.toJSONString(orderNo));
        // The template is inherited from the base class; its result carries either the business
        // object set in executeAction or the failure code returned from the catch block.
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                // No validation step: a null or blank order number is not rejected here and simply
                // reaches the query.
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    //根据订单号获取航段信息
                    List<OrderSegment> orderSegmentVOList = new ArrayList<>();
                    // All segment rows whose orderNo equals the argument; an unknown order gives
                    // an empty list, not null.
                    List<com.pribedor.flight.reservation.entity.OrderSegment> orderSegmentList = iOrderSegmentService
                            .lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderSegment::getOrderNo, orderNo)
                            .list();
                    // Each entity is copied into a new response object by matching property names,
                    // so a property present on only one side stays unset; output keeps the query's
                    // row order.
                    orderSegmentList.forEach(orderSegment -> {
                        OrderSegment orderSegmentVO = new OrderSegment();
                        BeanUtils.copyProperties(orderSegment, orderSegmentVO);
                        orderSegmentVOList.add(orderSegmentVO);
                    });
                    // An order without segments still succeeds, with an empty list as the business
                    // object.
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderSegmentVOList);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getFlightSegment orderNo: {0} error result:", orderNo, exception);
                    // Any exception from the query or the copy is logged and reported as the
                    // FAILURE code instead of propagating to the Dubbo caller.
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        // The unchecked cast holds because executeAction stores a List<OrderSegment> on success;
        // on failure only the result code is passed on and the exception itself is not returned to
        // the caller.
        return result.isSuccess() ?
                ReservationResult.success((List<OrderSegment>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderPassenger>> getFlightPassengerInfo(String orderNo) {
        LogUtil.info(logger, "getFlightPassenger orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    //根据订单号获取乘客信息
                    List<OrderPassenger> orderSegmentVOList = new ArrayList<>();
                    // All passenger rows of the order, copied one by one with BeanUtils into
                    // response objects; an order without passengers yields an empty list.
                    List<com.pribedor.flight.reservation.entity.OrderPassenger> orderPassengerList = iOrderPassengerService
                            .lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderPassenger::getOrderNo, orderNo)
                            .list();
                    orderPassengerList.forEach(orderPassenger -> {
                        OrderPassenger orderPassengerVO = new OrderPassenger();
                        BeanUtils.copyProperties(orderPassenger, orderPassengerVO);
                        orderSegmentVOList.add(orderPassengerVO);
                    });
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderSegmentVOList);
                } catch (Exception exception) {
                    // Failures are logged with the order number and reported as the FAILURE code,
                    // as in the other lookups.
                    LogUtil.warn(logger, "getFlightPassenger orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((List<OrderPassenger>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<OrderBizAir> getFlightOrderBizInfo(String orderNo) {
        LogUtil.info(logger, "getFlightOrderBizInfo orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    OrderBizAir orderBizAirVO = new OrderBizAir();
                    // one() expects at most one business row per order; with MyBatis-Plus defaults
                    // a second matching row raises an exception, which the catch below turns into
                    // FAILURE.
                    com.pribedor.flight.reservation.entity.OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderBizAir::getOrderNo, orderNo)
                            .one();
                    // Properties are copied by name from the single entity into a freshly created
                    // response object.
                    BeanUtils.copyProperties(orderBizAir, orderBizAirVO);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderBizAirVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getFlightOrderBizInfo orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((OrderBizAir) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<OrderBizAirSupplier> getFlightOrderBizSupplierInfo(String orderNo) {
        LogUtil.info(logger, "getFlightOrderBizSupplierInfo orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // Single supplier row fetched with one(); getFlightOrderBizSupplierInfos below
                    // uses list() for orders that hold several supplier rows.
                    com.pribedor.flight.reservation.entity.OrderBizAirSupplier orderBizAirSupplier = iOrderBizAirSupplierService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderBizAirSupplier::getOrderNo, orderNo)
                            .one();
                    // Converted by serialising the entity to JSON and reading it back as the
                    // response type, so fields map by their JSON names rather than through
                    // BeanUtils property copying.
                    OrderBizAirSupplier orderBizAirSupplierVO = GsonUtils.fromJson(GsonUtils.toJson(orderBizAirSupplier),
                            new TypeToken<OrderBizAirSupplier>() {
                            }.getType());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderBizAirSupplierVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getFlightOrderBizSupplierInfo orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((OrderBizAirSupplier) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderBizAirSupplier>> getFlightOrderBizSupplierInfos(String orderNo) {
        LogUtil.info(logger, "getFlightOrderBizSupplierInfos orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // All supplier rows of the order, in query order; no rows gives an empty list.
                    List<com.pribedor.flight.reservation.entity.OrderBizAirSupplier> orderBizAirSuppliers = iOrderBizAirSupplierService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderBizAirSupplier::getOrderNo, orderNo)
                            .list();
                    // The anonymous TypeToken subclass keeps the generic List<OrderBizAirSupplier>
                    // type at runtime, so Gson builds response objects as elements instead of
                    // generic maps.
                    List<OrderBizAirSupplier> orderBizAirSupplierVOs = GsonUtils.fromJson(GsonUtils.toJson(orderBizAirSuppliers),
                            new TypeToken<List<OrderBizAirSupplier>>() {
                            }.getType());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderBizAirSupplierVOs);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getFlightOrderBizSupplierInfos orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((List<OrderBizAirSupplier>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderTicketPrice>> getFlightTicketPriceInfo(String orderNo) {
        LogUtil.info(logger, "getTicketPrice orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // All ticket price rows of the order.
                    List<com.pribedor.flight.reservation.entity.OrderTicketPrice> orderTicketPrices = iOrderTicketPriceService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderTicketPrice::getOrderNo, orderNo)
                            .list();

                    // Unlike the segment, journey and transfer lookups, an order with no price
                    // rows returns success with a null business object rather than an empty list,
                    // so callers must handle null.
                    if (CollectionUtils.isEmpty(orderTicketPrices)) {
                        return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), null);
                    }

                    // Reached only with at least one row; each entity becomes one OrderTicketPrice
                    // in the same order via the JSON round trip.
                    List<OrderTicketPrice> orderTicketPriceVO = GsonUtils.fromJson(GsonUtils.toJson(orderTicketPrices),
                            new TypeToken<List<OrderTicketPrice>>() {
                            }.getType()
                    );
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderTicketPriceVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getTicketPrice orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((List<OrderTicketPrice>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderFlight>> getFlightJourneysInfo(String orderNo) {
        LogUtil.info(logger, "getFlightJourneysInfo orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    //获取飞行信息
                    List<com.pribedor.flight.reservation.entity.OrderFlight> orderFlightList = iOrderFlightService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderFlight::getOrderNo, orderNo)
                            .list();
                    // Journey rows converted through the JSON round trip; there is no emptiness
                    // check first, so an order without journeys yields an empty list.
                    List<OrderFlight> orderFlightListVO = GsonUtils.fromJson(GsonUtils.toJson(orderFlightList),
                            new TypeToken<List<OrderFlight>>() {
                            }.getType()
                    );
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderFlightListVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getFlightJourneysInfo orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((List<OrderFlight>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderFlightTransfer>> getFlightTransferInfo(String orderNo) {
        LogUtil.info(logger, "getFlightTransferInfo orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    //获取转机信息
                    List<com.pribedor.flight.reservation.entity.OrderFlightTransfer> orderFlightList = iOrderFlightTransferService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderFlightTransfer::getOrderNo, orderNo)
                            .list();
                    // Transfer rows for the order; an order without transfer rows yields an empty
                    // list through the same round trip.
                    List<OrderFlightTransfer> orderFlightTransferVO = GsonUtils.fromJson(GsonUtils.toJson(orderFlightList),
                            new TypeToken<List<OrderFlightTransfer>>() {
                            }.getType()
                    );
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderFlightTransferVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getFlightTransferInfo orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((List<OrderFlightTransfer>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<OrderContact> getOrderContact(String orderNo) {
        LogUtil.info(logger, "getOrderContact orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    //获取乘机联系人
                    com.pribedor.flight.reservation.entity.OrderContact contact = iOrderContactService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderContact::getOrderNo, orderNo)
                            .one();
                    // The target class is passed directly because the result is a single,
                    // non-generic object; one() again assumes at most one contact row per order.
                    OrderContact orderContactVO = GsonUtils.fromJson(GsonUtils.toJson(contact), OrderContact.class);
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderContactVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getOrderContact orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((OrderContact) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<List<OrderTicket>> getTicketInfo(String orderNo) {
        LogUtil.info(logger, "getTicketInfo orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    //获取机票信息
                    List<com.pribedor.flight.reservation.entity.OrderTicket> contact = iOrderTicketService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderTicket::getOrderNo, orderNo)
                            .list();

                    // Like the price lookup, no ticket rows means success with a null business
                    // object, not an empty list.
                    if (CollectionUtils.isEmpty(contact)) {
                        return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), null);
                    }
                    // Each ticket entity becomes one OrderTicket through the JSON round trip,
                    // preserving row order.
                    List<OrderTicket> orderContactVO = GsonUtils.fromJson(GsonUtils.toJson(contact),
                            new TypeToken<List<OrderTicket>>() {
                            }.getType());
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), orderContactVO);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getTicketInfo orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((List<OrderTicket>) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<BigDecimal> getOrderExchangeRate(String fromCurrency, String toCurrency, String orderNo) {
        LogUtil.info(logger, "getOrderExchangeRate orderNo request {0}", JSON.toJSONString(orderNo));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    // 订单汇率
                    com.pribedor.flight.reservation.entity.OrderBizAir orderBizAir = iOrderBizAirService.lambdaQuery()
                            .eq(com.pribedor.flight.reservation.entity.OrderBizAir::getOrderNo, orderNo)
                            .one();
                    // The stored rates form a JSON object keyed by currency pair, each value
                    // holding an exChangeRate field, as written below: for example
                    // {"USD-CNY":{"exChangeRate":"7.10"}}.
                    JSONObject exchangeRate = JSON.parseObject(orderBizAir.getOrderExchangeRate());
                    // 生成货币兑换key
                    String currencyExchange = fromCurrency + "-" + toCurrency;
                    // The key joins both codes with a hyphen, so fromCurrency "USD" and toCurrency
                    // "CNY" look up "USD-CNY"; the reverse "CNY-USD" is a separate entry and is
                    // never derived from it. An absent or empty entry counts as empty, since
                    // JSONObject is a Map, and falls through to the remote lookup.
                    if (!ObjectUtils.isEmpty(exchangeRate.getJSONObject(currencyExchange))) {
                        // Cache hit: the stored rate is returned as is and nothing is written
                        // back, so once a pair is stored on an order, later calls for that order
                        // return the same rate.
                        BigDecimal exChangeRate = exchangeRate.getJSONObject(currencyExchange).getBigDecimal("exChangeRate");
                        return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), exChangeRate);
                    }

                    // Cache miss: the remote converter is asked for the pair, and its business
                    // object supplies the rate that is both stored and returned.
                    CurrencyExchangeRate currencyExchangeRate = converter.getExchangeRate(fromCurrency, toCurrency).getBusinessObject();
                    BigDecimal exChangeRate = currencyExchangeRate.getExChangeRate();

                    // 存入订单汇率
                    JSONObject jsonObject = new JSONObject();
                    // toPlainString writes the rate without exponent notation, e.g. 1E-7 is stored
                    // as "0.0000001", so getBigDecimal above reads back the same value.
                    jsonObject.put("exChangeRate", exChangeRate.toPlainString());
                    // The new pair is added to the existing map, so rates already cached for other
                    // pairs on this order are kept.
                    exchangeRate.put(currencyExchange, jsonObject);

                    // The map must be serialised back onto the entity before the update, otherwise
                    // the new pair would not reach the database.
                    orderBizAir.setOrderExchangeRate(exchangeRate.toJSONString());
                    logger.info("new add orderBizAir.getOrderExchangeRate is : {}", JSON.toJSONString(orderBizAir.getOrderExchangeRate()));
                    // The whole entity is written back, matched by order number; the boolean
                    // result of update is ignored, and the freshly fetched rate is returned either
                    // way.
                    iOrderBizAirService.update(orderBizAir, new LambdaUpdateWrapper<com.pribedor.flight.reservation.entity.OrderBizAir>()
                            .eq(com.pribedor.flight.reservation.entity.OrderBizAir::getOrderNo, orderNo));

                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), exChangeRate);
                } catch (Exception exception) {
                    LogUtil.warn(logger, "getOrderExchangeRate orderNo: {} error result:", orderNo, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, orderNo);

        return result.isSuccess() ?
                ReservationResult.success((BigDecimal) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }

    @Override
    public ReservationResult<Boolean> updatePassengerCardInfo(UpdatePassengerInfoReq updatePassengerInfoReq) {
        LogUtil.info(logger, "updateFlightPassengerInfo request: {0}", JSON.toJSONString(updatePassengerInfoReq));
        CallbackResult result = serviceTemplate.executeWithoutTransaction(new ServiceCallback() {
            @Override
            public CallbackResult executeCheck() {
                return CallbackResult.success();
            }

            @Override
            public CallbackResult executeAction() {
                try {
                    String orderNo = updatePassengerInfoReq.getOrderNo();
                    // One general order row per order number; its status decides whether the
                    // paxIdMod flag is set for this request.
                    OrderGeneral orderGeneral = iOrderGeneralService.getOne(new LambdaQueryWrapper<OrderGeneral>().eq(OrderGeneral::getOrderNo, orderNo));
                    // Evaluated once per request, so every passenger in the request gets the same
                    // flag decision.
                    boolean contains = VALID_STATUS_LIST.contains(orderGeneral.getOrderStatus());
                    List<OrderPassenger> orderPassengers = updatePassengerInfoReq.getOrderPassengers();
                    // Each passenger triggers its own UPDATE of card type, number and expiry,
                    // matched by both order number and passenger id, so an id belonging to another
                    // order changes nothing. When contains is false, the conditional set is
                    // omitted and paxIdMod is left unchanged. update() is true when at least one
                    // row changed; allMatch stops at the first false, leaving later passengers
                    // unchanged, and an empty list yields true with no writes.
                    boolean allUpdated = orderPassengers.stream()
                            .allMatch(orderPassenger ->
                                    iOrderPassengerService.lambdaUpdate()
                                            .set(com.pribedor.flight.reservation.entity.OrderPassenger::getCardType, orderPassenger.getCardType())
                                            .set(com.pribedor.flight.reservation.entity.OrderPassenger::getCardNo, orderPassenger.getCardNo())
                                            .set(com.pribedor.flight.reservation.entity.OrderPassenger::getCardExpired, orderPassenger.getCardExpired())
                                            // 订单状态在 VALID_STATUS_LIST 中时才标记证件已修改
                                            .set(contains, com.pribedor.flight.reservation.entity.OrderPassenger::getPaxIdMod, 1)
                                            .eq(com.pribedor.flight.reservation.entity.OrderPassenger::getOrderNo, orderNo)
                                            .eq(com.pribedor.flight.reservation.entity.OrderPassenger::getPassengerId, orderPassenger.getPassengerId())
                                            .update()
                            );
                    // The Boolean says whether every attempted passenger update matched a row; a
                    // false is still returned inside a successful ReservationResult.
                    return CallbackResult.success(ReservationResultEnum.SUCCESS.getCode(), allUpdated);
                } catch (Exception exception) {
                    // The whole request object is logged with the exception, so the failed
                    // passenger data appears in the warning.
                    LogUtil.warn(logger, "updateFlightPassengerInfo: {} error result:", updatePassengerInfoReq, exception);
                    return CallbackResult.failure(ReservationResultEnum.FAILURE.getCode(), exception);
                }
            }
        }, updatePassengerInfoReq);

        // On success the Boolean from allMatch is passed through; on failure only the FAILURE code
        // reaches the caller.
        return result.isSuccess() ?
                ReservationResult.success((Boolean) result.getBusinessObject()) :
                ReservationResult.error(result.getResultCode());
    }
}
