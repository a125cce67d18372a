/*
 * Mutable bean of display settings; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package com.velsavan.domain;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public
class App {

    private String title;
    private String desc;
    private String logo;
    private String color;
    private String icp;
    private String bg;
    private String copyright;
    private int theme;

    public App() {

    }

    /**
     * Sets only title and desc; other strings stay null and theme stays 0.
     */
    public App(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }
}
