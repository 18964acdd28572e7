/*
 * Chainable Lombok bean of a contact's name, email and mobile, whose equals and hashCode also
 * include BaseModel's state.
 */
package com.pribedor.flight.reservation.model.basic;

import com.gloryfares.framework.core.runtime.BaseModel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * 联系人信息; mobile comes in as "area-number", e.g. "86-13800000000".
 */
@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Contact extends BaseModel {

    private String name;

    private String email;

    private String mobile;
}
