/*
 * Outcome of a check: a ZenResult, a hook list and an end flag; both error overloads set end and
 * the result, then return this for chaining.
 */
package com.velsavan.domain;

import com.velsavan.ZenResult;
import com.velsavan.interfaces.IHook;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

//check 结果
@Data
@NoArgsConstructor
public class CheckResult {
    private ZenResult result;//结果
    private List<IHook> hooks;
    /**
     * False until an error overload is called.
     */
    private boolean end = false;

    public CheckResult error(ZenResult result) {
        this.end = true;
        this.result = result;
        return this;
    }

    public CheckResult error(String message) {
        this.end = true;
        this.result = ZenResult.fail(message);
        return this;
    }

}
