/*
 * Exposes HTTP endpoints under /test that run internal jobs, domain services and message consumers
 * on demand, using the request's own data. Each handler reads its input from query parameters or a
 * JSON body. It passes that input to one injected bean, or to two in the Gordian baggage case, and
 * returns either a fixed string or the delegate's response. The handlers share nothing except the
 * injected singleton beans. They can be called in any order.
 */
package com.pribedor.flight.reservation.service.impl;

import com.pribedor.flight.reservation.domain.TicketReservationDomain;
import com.pribedor.flight.reservation.domain.ancillary.BaggageDomain;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderItemService;
import com.pribedor.flight.reservation.domain.ancillary.ICheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatItemService;
import com.pribedor.flight.reservation.domain.ancillary.IMerchantCheckinSeatOrderService;
import com.pribedor.flight.reservation.domain.ancillary.impl.GordianBaggageServiceImpl;
import com.pribedor.flight.reservation.domain.factory.InsuranceProductFactory;
import com.pribedor.flight.reservation.domain.job.IdealoReportScheduleJob;
import com.pribedor.flight.reservation.domain.message.BaggageMessage;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirSupplierService;
import com.pribedor.flight.reservation.domain.reservation.IOrderBookingService;
import com.pribedor.flight.reservation.domain.reservation.IOrderGeneralService;
import com.pribedor.flight.reservation.domain.reservation.IOrderTicketService;
import com.pribedor.flight.reservation.model.ReservationResult;
import com.pribedor.flight.reservation.model.req.refund.RefundInfoRequest;
import com.pribedor.flight.reservation.model.resp.InsurancePurchaseResp;
import com.pribedor.flight.reservation.model.resp.PackageTicketOrder;
import com.pribedor.flight.reservation.service.AfterSaleService;
import com.pribedor.flight.reservation.service.AncillaryBookingService;
import com.pribedor.flight.reservation.service.impl.mq.consumer.CheckInSeanSecondOrderConsumer;
import com.pribedor.flight.reservation.service.impl.mq.consumer.TripAddOrderConsumer;
import com.pribedor.flight.reservation.service.impl.mq.consumer.TripaddBRBOrderConsumer;
import com.pribedor.payment.mq.PaymentNotification;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Every handler runs its delegate synchronously on the request thread. An exception thrown by a
 * delegate propagates to Spring's error handling instead of producing the handler's fixed reply.
 */
@RestController
@RequestMapping("/test")
public class TestController {

    /**
     * Only the idealo report handler writes to this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private IdealoReportScheduleJob idealoReportScheduleJob;
    
    @Autowired
    private IOrderGeneralService orderGeneralService;
    @Autowired
    private IOrderBizAirService orderBizAirService;
    @Autowired
    private IOrderBizAirSupplierService orderBizAirSupplierService;

    @Autowired
    private ICheckinSeatOrderItemService checkinSeatOrderItemService;
    @Autowired
    private ICheckinSeatOrderService checkinSeatOrderService;
    @Autowired
    private IMerchantCheckinSeatOrderService merchantCheckinSeatOrderService;
    @Autowired
    private IMerchantCheckinSeatItemService merchantCheckinSeatItemService;
    @Autowired
    private IOrderTicketService orderTicketService;
    @Autowired
    private AncillaryBookingService ancillaryBookingService;

    @Autowired
    InsuranceProductFactory insuranceProductFactory;

    @Autowired
    private GordianBaggageServiceImpl gordianBaggageDomain;

    @Autowired
    private TicketReservationDomain ticketReservationDomain;

    @Autowired
    private BaggageDomain baggageDomain;

    @Autowired
    private CheckInSeanSecondOrderConsumer checkInSeanSecondOrderConsumer;

    @Autowired
    private TripAddOrderConsumer tripAddOrderConsumer;

    @Autowired
    private TripaddBRBOrderConsumer tripaddBRBOrderConsumer;

    @Autowired
    private AfterSaleService afterSaleService;

    @Autowired
    private IOrderBookingService iOrderBookingService;

    /**
     * The unannotated orderNo is bound from the query parameter of the same name, so a request
     * without it passes null. The factory is asked for the product keyed by the literal "AirHelp",
     * and that product's purchase response is returned to the caller as the body.
     */
    @GetMapping("/airhelp")
    public InsurancePurchaseResp airHelpTest(String orderNo){
        InsurancePurchaseResp resp = insuranceProductFactory.booking("AirHelp").purchaseInsurance(orderNo);
        return resp;
    }

    /**
     * Runs the idealo report job once, immediately, instead of waiting for its schedule. The reply
     * "hello" is sent only after the job returns.
     */
    @PostMapping("/idealoReport")
    public String hello(){
        log.info("hello");
        //测试idealo
        idealoReportScheduleJob.idealoReportSchedule();
        return "hello";
    }

    /**
     * Both query parameters are required, so Spring rejects a request that lacks either one before
     * this code runs.
     */
    @PostMapping("/dealGordianBaggage")
    public String dealGordianBaggage(@RequestParam("orderNo") String orderNo, @RequestParam("currency") String currency){
        // The order detail is loaded first because the baggage handler needs the package ticket
        // orders held in its business object. The second argument is passed as null.
        ReservationResult<List<PackageTicketOrder>> detail = ticketReservationDomain.getDetail(orderNo, null);
        gordianBaggageDomain.dealGordianBaggage(orderNo, currency, detail.getBusinessObject());
        return "ok";
    }

    @PostMapping("/dealSzjzBaggage")
    public String dealSzjzBaggage(@RequestBody BaggageMessage baggageMessage){
        // The posted BaggageMessage is handed unchanged to the baggage supplier ordering step. The
        // reply is "ok" whenever that call returns without throwing.
        baggageDomain.baggageSupplierOrder(baggageMessage);
        return "ok";
    }

    @PostMapping("/checkinSplit")
    public String checkinSplit(@RequestBody PaymentNotification paymentNotification){
        // Calls the consumer's onMessage directly with the posted PaymentNotification, so its
        // handling can be repeated with any chosen payload.
        checkInSeanSecondOrderConsumer.onMessage(paymentNotification);
        return "ok";
    }
    @PostMapping("/tripAddOrderConsumer")
    public String tripAddOrderConsumer(@RequestBody PaymentNotification paymentNotification){
        // Same pattern as the check-in handler above, applied to the trip add-on order consumer.
        tripAddOrderConsumer.onMessage(paymentNotification);
        return "ok";
    }

    @PostMapping("/tripAddOrderBRBConsumer")
    public String tripAddOrderBRBConsumer(@RequestBody PaymentNotification paymentNotification){
        // Same pattern again, applied to the BRB variant of the trip add-on consumer.
        tripaddBRBOrderConsumer.onMessage(paymentNotification);
        return "ok";
    }

    @PostMapping("/autoRefundCalculatePrice")
    public String autoRefundCalculatePrice(@RequestBody RefundInfoRequest refundInfoRequest){
        // Runs the automatic refund price calculation for the posted request. Whatever the
        // calculation produces is not sent back; the caller only ever sees "ok".
        afterSaleService.autoRefundCalculatePrice(refundInfoRequest);
        return "ok";
    }

    @PostMapping("/autoRefund")
    public String autoRefund(@RequestBody RefundInfoRequest refundInfoRequest){
        // Runs the automatic refund itself with the same request type as the calculation endpoint.
        // The two endpoints are independent, and neither calls the other.
        afterSaleService.autoRefund(refundInfoRequest);
        return "ok";
    }

    @GetMapping("/isSupportSecondBaggage")
    public String isSupportSecondBaggage(@RequestParam("orderNo")String orderNo){
        // The answer to whether a second baggage is supported is not included in the reply. The
        // response is "ok" whenever the check finishes without throwing.
        iOrderBookingService.isSupportSecondBaggage(orderNo);
        return "ok";
    }

}
