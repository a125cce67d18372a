package app.core;

import java.text.ParseException;
import java.util.Date;

/**
 * 定时任务表达式，交给 Quartz 的 CronExpression 解析(秒 分 时 日 月 周 [年])
 */
public class CronExpression {

    private final org.quartz.CronExpression expression;

    public CronExpression(String cronExpression) throws ParseException {
        this.expression = new org.quartz.CronExpression(cronExpression);
    }

    public CronExpression(CronExpression other) {
        this.expression = new org.quartz.CronExpression(other.expression);
    }

    public Date getNextValidTimeAfter(Date date) {
        return expression.getNextValidTimeAfter(date);
    }
}
