/*
 * Holds one configuration value with its creation time; Lombok generates the accessors.
 */
package app.core;

import lombok.Data;

/**
 * 配置数据
 */
@Data
public final class ConfigDO {
    private Long created;

    private Object data;
}
