/*
 * Lombok bean for one config entry: code, value, label and color.
 */
package com.velsavan.domain;

import lombok.Data;

@Data
public class CfgDO {
    private String id; //code
    private String value;
    private String label;
    private String color;
}
