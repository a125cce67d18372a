/*
 * Static facade over PayDao for payment records: every method makes one DAO call with its
 * arguments and returns its result, so this class holds no state of its own. Status changes are
 * plain integer writes: finish stores 2, fail 3 and affirm 4, while updateStatus passes through
 * whatever value it is given.
 */
package com.velsavan.kit;

import com.velsavan.domain.PayDO;

import java.util.List;
import java.util.Map;

import app.core.PayDao;

public class PayKit {
    /**
     * Delete a billing record
     *
     * @param id Transaction id
     */
    static public void remove(String id) {
        PayDao.deleteById(id);
    }

    static public PayDO get(String id) {
        return PayDao.findById(id);
    }

    static public PayDO getByOrderId(String orderId, int type) {
        return PayDao.findByOrderIdAndType(orderId, type);
    }

    static public boolean isFinished(String payId) {
        return PayDao.isPaid(payId);
    }

    /**
     * This overload returns the ids that PayDao.findPaidIds reports as paid, not a single boolean.
     */
    static public List<String> isFinished(List<String> payIds) {
        return PayDao.findPaidIds(payIds);
    }

    static public void finish(String id) {
        PayDao.updateStatus(id, 2);
    }

    /**
     * Stores the result map and, like the one-argument overload, sets status 2.
     */
    static public void finish(String id, Map<String, Object> result) {
        // Only PayDao.updateResult is called here with the id and map; this method passes no
        // status value of its own.
        PayDao.updateResult(id, result);
    }

    static public void setTradeId(String id, String tradeId) {
        PayDao.updateTradeId(id, tradeId);
    }

    static public void fail(String id) {
        PayDao.updateStatus(id, 3);
    }

    static public void affirm(String id) {
        PayDao.updateStatus(id, 4);
    }

    static public List<PayDO> queue() {
        return PayDao.findPendingToProcess();
    }

    static public List<PayDO> queryByStatus(int status) {
        return PayDao.listByStatus(status);
    }

    static public List<PayDO> unaffirm() {
        return PayDao.listUnfinished();
    }

    /**
     * No range check is made, so any int reaches the same DAO call that finish, fail and affirm
     * use with fixed codes.
     */
    static public void updateStatus(String id, int status) {
        PayDao.updateStatus(id, status);
    }


    /**
     * Private so the class is used only through its static methods.
     */
    private PayKit() {
    }
}
