/*
 * Builds a daily spreadsheet of issued orders for one brand and two meta channels, and mails it as
 * an attachment. The report day is yesterday unless the XXL-JOB parameter supplies a dateStr in
 * yyyyMMdd form. For each matching order row, the job reads the order's flight rows to get the
 * trip type and its segment rows to get the route and flight numbers, filling one IdealoData row
 * per order. The rows go into a single-sheet workbook held in memory, and its bytes are handed to
 * the email producer. The mail is sent even when no order matched.
 */
package com.pribedor.flight.reservation.domain.job;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pribedor.flight.reservation.domain.producer.producer.EmailProducer;
import com.pribedor.flight.reservation.domain.reservation.IOrderBizAirService;
import com.pribedor.flight.reservation.domain.reservation.IOrderFlightService;
import com.pribedor.flight.reservation.domain.reservation.IOrderSegmentService;
import com.pribedor.flight.reservation.entity.OrderBizAir;
import com.pribedor.flight.reservation.entity.OrderFlight;
import com.pribedor.flight.reservation.entity.OrderSegment;
import com.pribedor.flight.reservation.model.enums.OrderStatusEnum;
import com.pribedor.flight.reservation.model.report.meta.IdealoData;
import com.pribedor.notification.model.EmailWithAttachTemplateRequest;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IdealoReportScheduleJob {

    private static final Logger log = LoggerFactory.getLogger(IdealoReportScheduleJob.class);

    /**
     * Recipient of the report mail. The placeholder has no default, so the property must be
     * configured or the bean cannot be created.
     */
    @Value("${meta.idealo.email}")
    private String emailAddress;

    @Autowired
    private IOrderBizAirService orderBizAirService;

    @Autowired
    private IOrderFlightService orderFlightService;

    @Autowired
    private IOrderSegmentService orderSegmentService;

    @Autowired
    private EmailProducer emailProducer;

    /**
     * Formats each order's creation time for the booking date column. Inside the parameter branch,
     * a local variable with the same name hides this one only there.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Gives the dashed day used in the subject line, while DAILY_DATE_PATTERN gives the compact
     * day used in the attachment file name.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private static final String EMAIL_CC = "report.cc@mailhost.example";

    private static final String DAILY_DATE_PATTERN = "yyyyMMdd";


    @XxlJob(value = "idealoReportJob")
    public void idealoReportSchedule() {
        log.info("daily send mail and excel to idealo time :{}", LocalDateTime.now());
        try {
            LocalDate today = LocalDate.now();
            LocalDate yesterday = today.minusDays(1);
            //后台可配置日期
            String jobParam = XxlJobHelper.getJobParam();
            if (StrUtil.isNotEmpty(jobParam)) {
                // 把json格式的日期解析开
                JSONObject jsonObject = JSON.parseObject(jobParam);
                String dateStr = jsonObject.getString("dateStr");
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
                yesterday = LocalDate.parse(dateStr, formatter);
            }

            // Only orders whose meta field equals one of these two values are reported.
            List<String> metaList = new ArrayList<>();
            metaList.add("Idealo");
            metaList.add("Bfv");

            // The window runs from 00:00:00 to 23:59:59.999999999 of the report day, so a row
            // stamped exactly at midnight is picked up. Only status code 10 is selected.
            List<OrderBizAir> orderBizAirList = orderBizAirService.lambdaQuery()
                    .eq(OrderBizAir::getBrand, "Skytours")
                    .ge(OrderBizAir::getCreateTime, LocalDateTime.of(yesterday, LocalTime.MIN))
                    .le(OrderBizAir::getCreateTime, LocalDateTime.of(yesterday, LocalTime.MAX))
                    .eq(OrderBizAir::getOrderStatus, OrderStatusEnum.ISSUED.getProductOrderCode())
                    .in(OrderBizAir::getMeta, metaList)
                    .list();
            log.info("{}, 查询到的orderBizAirList :{}", LocalDateTime.now(), JSON.toJSONString(orderBizAirList));

            //则发送订单详情给idealo
            List<IdealoData> idealoDataList = new ArrayList<>();
            if (CollectionUtil.isNotEmpty(orderBizAirList)) {
                orderBizAirList.stream().forEach(orderBizAir -> {
                    IdealoData idealoData = new IdealoData();
                    idealoData.setBookingDate(orderBizAir.getCreateTime().format(formatter));
                    idealoData.setBookingId(orderBizAir.getOrderNo());
                    // The stored status code is mapped back to its enum constant, and the
                    // constant's name is written. Since the query filters on one status code,
                    // every row carries the same name.
                    idealoData.setStatus(OrderStatusEnum.fromProductOrderCode(orderBizAir.getOrderStatus()).name());

                    List<OrderFlight> orderFlightList = orderFlightService.lambdaQuery().
                            eq(OrderFlight::getOrderNo, orderBizAir.getOrderNo())
                            .list();
                    // Only the first flight row decides the trip type. An order with no flight row
                    // makes get(0) throw, which stops the whole report and ends in the catch
                    // below.
                    OrderFlight orderFlight = orderFlightList.get(0);
                    // Any trip type other than these two exact strings leaves the type column
                    // unset.
                    if (StringUtils.equals("one way", orderFlight.getTripType())) {
                        idealoData.setType("OW");
                    } else if (StringUtils.equals("round trip", orderFlight.getTripType())) {
                        idealoData.setType("RT");
                    }

                    List<OrderSegment> orderSegmentList = orderSegmentService.lambdaQuery().
                            eq(OrderSegment::getOrderNo, orderBizAir.getOrderNo())
                            .list();
                    // Sorting by departure time puts segments in travel order. For segments A to B
                    // and then B to C, the route reads A-B,B-C, and flight numbers X1 and X2 join
                    // as X1-X2.
                    orderSegmentList.sort(Comparator.comparing(OrderSegment::getDepDateTime));

                    String tripListStr = orderSegmentList.stream().map(orderSegment -> orderSegment.getDepAirportCode() + "-" + orderSegment.getArrAirportCode()).collect(Collectors.joining(","));
                    String flightNoListStr = orderSegmentList.stream().map(OrderSegment::getFlightNo).collect(Collectors.joining("-"));
                    idealoData.setOriAndDes(tripListStr);
                    idealoData.setFlightNo(flightNoListStr);

                    //写死
                    idealoData.setWebsite("Sky-tours");
                    // Portal, cid and click id are copied straight from the order row. The meta
                    // column is filled from the market field, not from the meta field used in the
                    // query.
                    idealoData.setPortal(orderBizAir.getDeviceType());

                    idealoData.setCid(orderBizAir.getCid());
                    idealoData.setMeta(orderBizAir.getMarket());
                    idealoData.setMetaCommission("CPA");

                    // toPlainString avoids scientific notation, so an amount held as 1.2E+3 is
                    // written as 1200.
                    idealoData.setBookingAmount(orderBizAir.getPayPrice().toPlainString());
                    idealoData.setBookingCurrency(orderBizAir.getPayCurrency());
                    idealoData.setMetaClickId(orderBizAir.getMetaClickId());

                    idealoDataList.add(idealoData);
                });

            }

            // 创建一个ByteArrayOutputStream对象来存放写入到Excel中的内容
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            // 创建ExcelWriter对象
            ExcelWriter excelWriter = EasyExcel.write(outputStream).build();

            // 创建Sheet对象
            WriteSheet writeSheet = EasyExcel.writerSheet("Sky-tours").head(IdealoData.class).build();

            // 将列表中的对象写入到Sheet中
            excelWriter.write(idealoDataList, writeSheet);

            // 关闭ExcelWriter对象
            excelWriter.finish();

            // 获取byte[]类型的数据
            byte[] byteArray = outputStream.toByteArray();
            // 关闭ByteArrayOutputStream
            try {
                // ByteArrayOutputStream.close has no effect, so this catch is not expected to run.
                // The bytes were already taken after finish() wrote the workbook into the stream;
                // reading them before finish() would give an incomplete file.
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            DateTimeFormatter dailyDatePattern = DateTimeFormatter.ofPattern(DAILY_DATE_PATTERN);

            //总是发邮件
            EmailWithAttachTemplateRequest emailWithAttachTemplateRequest = new EmailWithAttachTemplateRequest();
            emailWithAttachTemplateRequest.setRecipient(emailAddress);
            emailWithAttachTemplateRequest.setCc(EMAIL_CC);
            // Both the subject and the file name use the report day, not the day the job runs.
            // With a dateStr parameter, they follow that day instead.
            emailWithAttachTemplateRequest.setSubject("Sky-tours daily data " + yesterday.format(dateFormatter));
            emailWithAttachTemplateRequest.setBody("");
            emailWithAttachTemplateRequest.setAttachment(byteArray);
            //idealo_skytours_daily_data_yyyyMMdd.xlsx
            emailWithAttachTemplateRequest.setAttachmentFileName("idealo_skytours_daily_data_" + yesterday.format(dailyDatePattern) + ".xlsx");
            log.info("idealoReport send mail request : {}", JSON.toJSONString(emailWithAttachTemplateRequest));
            // Only an exception thrown by this call fails the run. Delivery beyond the producer is
            // not observed here.
            emailProducer.sendEmailAttach(emailWithAttachTemplateRequest);

            log.info("{} idealoReportScheduleJob success", LocalDateTime.now());

        } catch (Exception e) {
            // Every failure is logged here and reported to XXL-JOB, so the run is recorded as
            // failed.
            log.error("{} idealoReportScheduleJob error : ", LocalDateTime.now(), e);
            XxlJobHelper.handleFail("idealoReportScheduleJob error : " + e.getMessage());
        }
    }
}
