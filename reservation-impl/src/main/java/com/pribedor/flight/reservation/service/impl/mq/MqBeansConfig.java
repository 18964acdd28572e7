/*
 * Registers five message-queue consumer beans under fixed names, each created with its no-argument
 * constructor. Spring calls each bean's init method after creating it and its destroy method when
 * the context shuts down, so the consumers start and stop along with the application.
 */
package com.pribedor.flight.reservation.service.impl.mq;

import com.pribedor.flight.reservation.service.impl.mq.consumer.AdpaymentConsumer;
import com.pribedor.flight.reservation.service.impl.mq.consumer.ChangeOrderConsumer;
import com.pribedor.flight.reservation.service.impl.mq.consumer.FlightOrderStatusConsumer;
import com.pribedor.flight.reservation.service.impl.mq.consumer.OrderPayAmountConsumer;
import com.pribedor.flight.reservation.service.impl.mq.consumer.PaymentConsumer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqBeansConfig {

    @Bean(name = "PaymentConsumer", initMethod = "init", destroyMethod = "destroy")
    public PaymentConsumer paymentConsumer() {
        return new PaymentConsumer();
    }

    @Bean(name = "FlightOrderStatusConsumer",initMethod = "init", destroyMethod = "destroy")
    public FlightOrderStatusConsumer flightOrderStatusConsumer() {
        return new FlightOrderStatusConsumer();
    }

    @Bean(name = "OrderPayAmountConsumer",initMethod = "init", destroyMethod = "destroy")
    public OrderPayAmountConsumer orderPayAmountConsumer() {
        return new OrderPayAmountConsumer();
    }

    @Bean(name = "AdpaymentConsumer",initMethod = "init", destroyMethod = "destroy")
    public AdpaymentConsumer adpaymentConsumer() {
        return new AdpaymentConsumer();
    }

    @Bean(name = "ChangeOrderConsumer",initMethod = "init", destroyMethod = "destroy")
    public ChangeOrderConsumer changeOrderConsumer() {
        return new ChangeOrderConsumer();
    }
}
