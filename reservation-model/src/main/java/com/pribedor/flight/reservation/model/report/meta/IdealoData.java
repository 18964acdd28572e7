/*
 * Row bean for an Excel export through EasyExcel, where each field becomes one text column whose
 * header is its ExcelProperty value and whose width is 20. Lombok adds a getter and setter for
 * each field, plus class-level equals, hashCode and toString over all fields.
 */
package com.pribedor.flight.reservation.model.report.meta;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@EqualsAndHashCode
@ToString
public class IdealoData implements Serializable {
    /**
     * A fixed value keeps serialized rows readable after fields are added.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No index is given on any ExcelProperty, so column order follows field declaration order, and
     * moving a field moves its column.
     */
    @Getter
    @Setter
    @ExcelProperty("Booking Date")
    @ColumnWidth(20)
    private String bookingDate;
    @Getter
    @Setter
    @ExcelProperty("Booking ID")
    @ColumnWidth(20)
    private String bookingId;
    @Getter
    @Setter
    @ExcelProperty("Status")
    @ColumnWidth(20)
    private String status;
    @Getter
    @Setter
    @ExcelProperty("Type")
    @ColumnWidth(20)
    private String type;
    /**
     * One string holds both ends of the route and is written as given.
     */
    @Getter
    @Setter
    @ExcelProperty("ORI-DES")
    @ColumnWidth(20)
    private String oriAndDes;
    @Getter
    @Setter
    @ExcelProperty("Flight NO.")
    @ColumnWidth(20)
    private String flightNo;
    @Getter
    @Setter
    @ExcelProperty("WEBSITE")
    @ColumnWidth(20)
    private String website;
    @Getter
    @Setter
    @ExcelProperty("Portal")
    @ColumnWidth(20)
    private String portal;
    @Getter
    @Setter
    @ExcelProperty("CID")
    @ColumnWidth(20)
    private String cid;
    @Getter
    @Setter
    @ExcelProperty("Meta")
    @ColumnWidth(20)
    private String meta;
    @Getter
    @Setter
    @ExcelProperty("Meta Commission")
    @ColumnWidth(20)
    private String metaCommission;
    /**
     * Kept as a String, so the cell holds text rather than a number, and its currency sits in the
     * next column.
     */
    @Getter
    @Setter
    @ExcelProperty("Booking Amount")
    @ColumnWidth(20)
    private String bookingAmount;
    @Getter
    @Setter
    @ExcelProperty("Booking Currency")
    @ColumnWidth(20)
    private String bookingCurrency;
    @Getter
    @Setter
    @ExcelProperty("Meta Click ID")
    @ColumnWidth(20)
    private String metaClickId;
}
