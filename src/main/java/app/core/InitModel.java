/*
 * Event posted at startup that AutoRsyncHandler subscribes to; it carries an optional pid.
 */
package app.core;

import lombok.Data;

@Data
public class InitModel {
    private Long pid;
}
