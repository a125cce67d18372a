/*
 * start() runs sendAll on a single daemon thread, first after 3 seconds and then 3 seconds after
 * each run ends. sendAll walks MessageDao's unsent list and updates each message's status twice.
 */
package app.core;

import com.velsavan.domain.MessageDO;
import com.velsavan.kit.StringKit;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * 消息发送：每3秒取一批未发送(0)或长时间发送中(1)的消息，标记为发送中(1)，送出后标记为已发送(2)。
 * 站内消息以记录本身送达；带手机号的消息同时是短信，短信服务商不在此实现，只记入日志
 */
@Slf4j
public class MessageSender {

    public static void start() {
        new SchedulerPool(1, new NamedThreadFactory("ZenMessage"))
                .scheduleWithFixedDelay(MessageSender::sendAll, 3, 3, TimeUnit.SECONDS);
    }

    private static void sendAll() {
        // 安装前没有数据库
        if (DbConnection.getPool() == null && !DbConnection.hasZenPool()) {
            return;
        }
        try {
            for (MessageDO message : MessageDao.listUnsent()) {
                MessageDao.updateStatus(message.getId(), 1);
                if (StringKit.isNotEmpty(message.getMobile())) {
                    log.info("短信 " + message.getMobile() + " 模板 " + message.getTemplateName());
                }
                // Any exception stops the rest of the batch; a message already set to 1 stays
                // there until a later pass picks it up again.
                MessageDao.updateStatus(message.getId(), 2);
            }
        } catch (Exception e) {
            log.error("message", e);
        }
    }
}
